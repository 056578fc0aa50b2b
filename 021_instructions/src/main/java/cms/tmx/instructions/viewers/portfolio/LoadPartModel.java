/*
 * Holds no state; the injection container creates one shared instance on demand.
 */
package cms.tmx.instructions.viewers.portfolio;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {


    public LoadPartModel() {
    }

}

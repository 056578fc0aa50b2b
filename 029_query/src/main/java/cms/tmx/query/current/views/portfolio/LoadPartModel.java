/*
 * An empty class that the injector creates once and shares as a singleton.
 */
package cms.tmx.query.current.views.portfolio;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

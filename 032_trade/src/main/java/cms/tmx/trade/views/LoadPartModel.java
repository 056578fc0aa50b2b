/*
 * An empty class that the injector creates on demand and shares as one instance.
 */
package cms.tmx.trade.views;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

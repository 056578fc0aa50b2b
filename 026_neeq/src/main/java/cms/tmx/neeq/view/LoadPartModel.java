/*
 * Declares an empty class that the injection container creates on demand and shares as one
 * singleton.
 */
package cms.tmx.neeq.view;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

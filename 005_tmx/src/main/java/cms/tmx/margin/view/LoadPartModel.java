/*
 * An empty singleton that the injection container can create on demand and share as a single
 * instance.
 */
package cms.tmx.margin.view;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

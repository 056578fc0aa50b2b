/*
 * Empty type that e4 dependency injection may create on demand and keep as one shared instance.
 */
package cms.tmx.algorithm.viewers;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

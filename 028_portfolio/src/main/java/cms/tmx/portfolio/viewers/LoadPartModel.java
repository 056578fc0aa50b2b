/*
 * Empty type that e4 injection creates on request and shares as a singleton.
 */
package cms.tmx.portfolio.viewers;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {
}

/*
 * An injectable singleton with no fields or methods, so it carries no state.
 */
package cms.tmx.margin.view.xt;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {
}

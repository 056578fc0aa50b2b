/*
 * Empty type with no state, injected as one shared singleton.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class LoadPartModel {
}

/*
 * An empty type that e4 injection creates once and shares.
 */
package cms.tmx.instructions.viewers.hkwolun;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {
}

/*
 * Empty class that Eclipse DI can create on demand and keeps as one shared instance.
 */
package cms.tmx.instructions.viewers.fix;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {
}

/*
 * Empty class that the injection framework creates on demand and keeps as a single instance.
 */
package cms.tmx.futures.instructions.viewers;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {
}

/*
 * An empty singleton that the e4 injector can create on demand.
 */
package cms.tmx.instructions.viewers.abroad;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

	public LoadPartModel() {
	}
}

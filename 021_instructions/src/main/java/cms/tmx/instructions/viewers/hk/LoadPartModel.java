/*
 * An empty injectable singleton whose class is used as the anchor for FXML resource lookups.
 */
package cms.tmx.instructions.viewers.hk;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

/*
 * Empty injectable singleton; the passive form uses its class as the anchor for loading FXML
 * resources.
 */
package cms.tmx.stock.views;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel {

}

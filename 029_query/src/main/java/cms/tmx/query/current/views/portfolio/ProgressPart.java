/*
 * Injectable EntrustDetailPart whose only addition is loading its FXML after injection; all other
 * behaviour comes from the superclass.
 */
package cms.tmx.query.current.views.portfolio;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
class ProgressPart extends EntrustDetailPart {
	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

}

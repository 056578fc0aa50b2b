/*
 * Reuses the historical algo deal view in this package: it loads that view's FXML after injection
 * and, when the default lookup fails, resolves the parent class's simple name plus ".fxml" next to
 * that parent class.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.query.history.views.AlgoHisDealPart;

import java.io.IOException;
import java.net.URL;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
class DealHisPart extends AlgoHisDealPart {

	public DealHisPart() {
		this.path = "AlgoHisDealPart.fxml";
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
			// 忽略
		}
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = AlgoHisDealPart.class.getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

}

/*
 * Injectable history order part that reuses the AlgoHisOrderPart layout and loads it after
 * injection. When the normal FXML lookup finds nothing, getFXMLLocation falls back to the history
 * views package.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.query.history.views.AlgoHisDealPart;
import cms.tmx.query.history.views.AlgoHisOrderPart;

import java.io.IOException;
import java.net.URL;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
class OrderHisPart extends AlgoHisOrderPart {
	public OrderHisPart() {
		super();
		path = "AlgoHisOrderPart.fxml";
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}
	
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			// Resolves AlgoHisOrderPart.fxml, named after the direct superclass, relative to
			// AlgoHisDealPart's package, which is cms.tmx.query.history.views.
			url = AlgoHisDealPart.class.getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}
}

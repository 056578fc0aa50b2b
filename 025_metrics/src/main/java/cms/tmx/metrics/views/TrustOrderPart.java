/*
 * After construction, resolves the TrustOrder flow page through getPath, stores it with setPath,
 * then initializes from the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

public class TrustOrderPart extends CreditWebBrowserPart {

	private String PATH = "/Flow/FlowIndex.html?class=CMSecStartProjectMenu_TrustOrder";
	
	@PostConstruct
	public void initialize(){
		this.setPath(getPath(PATH));
		super.initialize(path);
	}

}

/*
 * After construction, resolves the flow model list page through getPath, hands it to setPath, then
 * initializes the browser with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:模板管理
 */
public class RedirectFlowTempPart extends CreditWebBrowserPart {

	private String PATH = "/Flow/Config/ModelList.html";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

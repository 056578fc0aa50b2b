/*
 * After construction, resolves the flow index page with its class parameter via getPath, stores it
 * with setPath, then initializes the browser using path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:内部流程配置
 */
public class RedirectResaleFlowPart extends CreditWebBrowserPart {

	private String PATH = "/Flow/FlowIndex.html?class=CMSecStartProjectMenu_BackSell";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves the lowercase flow index page with its class parameter through
 * getPath, sets it, then initializes the browser with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:内部流程配置
 */
public class RedirectZqPoolFlowJgPart extends CreditWebBrowserPart {

	private String PATH = "/flow/FlowIndex.html?class=CMSecStartProjectMenu_TradeManageAdjPool";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

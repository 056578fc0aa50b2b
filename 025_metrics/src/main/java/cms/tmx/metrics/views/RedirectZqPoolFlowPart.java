/*
 * After construction, resolves the lowercase flow index page with its own class parameter via
 * getPath, sets it, then initializes using path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:调整包流程配置
 */
public class RedirectZqPoolFlowPart extends CreditWebBrowserPart {

	private String PATH = "/flow/FlowIndex.html?class=CMSecStartProjectMenu_AdjPool";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

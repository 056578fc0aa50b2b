/*
 * After construction, resolves the flow index page with its class parameter through getPath,
 * stores it via setPath, then initializes the browser with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:内部流程配置
 */
public class RedirectHolderMtFlowPart extends CreditWebBrowserPart {

	private String PATH = "/Flow/FlowIndex.html?class=CMSecStartProjectMenu_Holder";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

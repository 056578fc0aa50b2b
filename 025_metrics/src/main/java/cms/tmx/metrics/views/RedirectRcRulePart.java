/*
 * After construction, resolves the rule list page with objType=902 through getPath, sets it, then
 * initializes the browser part with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:常规条款规则维护(风险计量)
 */
public class RedirectRcRulePart extends CreditWebBrowserPart {

	private String PATH = "/BasicConfig/BaseConfig/RuleList.html?objType=902";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

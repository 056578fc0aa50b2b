/*
 * After construction, assigns getPath of the rule list page with objType=901 straight to the
 * inherited path field, then initializes the browser with that value.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @ClassName: RedirectRuleListPart 
 * @Description:风控规则维护
 */
public class RedirectRuleListPart extends CreditWebBrowserPart {
	private static final String PATH = "/BasicConfig/BaseConfig/RuleList.html?objType=901";

	@PostConstruct
	public void initialize() {
		path = getPath(PATH);
		super.initialize(path);
	}
}

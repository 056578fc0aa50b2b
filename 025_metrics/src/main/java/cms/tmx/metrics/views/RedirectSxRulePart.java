/*
 * After construction, writes getPath of the rule list page with objType=901 directly into the
 * inherited path field, then passes that value to initialize.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @ClassName: RedirectSxRulePart 
 * @Description:授信规则维护
 */
public class RedirectSxRulePart extends CreditWebBrowserPart {
	private static final String PATH = "/BasicConfig/BaseConfig/RuleList.html?objType=901";

	@PostConstruct
	public void initialize() {
		path = getPath(PATH);
		super.initialize(path);
	}
}

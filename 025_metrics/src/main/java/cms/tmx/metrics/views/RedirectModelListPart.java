/*
 * After construction, resolves the flow model list page through getPath, hands the result to
 * setPath, then initializes the browser part with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @Title:RedirectModelListPart.java
 * @Description:公共部分(模板管理)
 */
public class RedirectModelListPart extends CreditWebBrowserPart {

	private String PATH = "/Flow/Config/ModelList.html";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}
}

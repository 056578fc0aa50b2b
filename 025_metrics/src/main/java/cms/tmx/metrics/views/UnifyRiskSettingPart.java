/*
 * After construction, initializes the inherited web browser part with the /unify-risk-setting
 * path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class UnifyRiskSettingPart extends WebBrowserPart {

	private String path="/unify-risk-setting";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}
}

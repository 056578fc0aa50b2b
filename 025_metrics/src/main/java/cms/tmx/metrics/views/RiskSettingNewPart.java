/*
 * Once constructed, opens the browser part on the fixed route /risk-setting-new through the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RiskSettingNewPart.java
 */
public class RiskSettingNewPart extends WebBrowserPart {


	private String path = "/risk-setting-new";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

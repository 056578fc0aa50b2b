/*
 * Once constructed, opens the browser part on the fixed route /risk-log-new through the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RiskLogNewPart.java
 * @Description:风控日志
 */
public class RiskLogNewPart extends WebBrowserPart {


	private String path = "/risk-log-new";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

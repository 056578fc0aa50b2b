/*
 * Once constructed, opens the browser part on the fixed route /risk-log by calling the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RiskLogPart.java
 * @Description:风控日志
 */
public class RiskLogPart extends WebBrowserPart {


	private String path = "/risk-log";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

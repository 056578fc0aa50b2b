/*
 * Once constructed, opens the browser part on the fixed route /repo-rate-monitor by calling the
 * one-argument inherited initialize with no further setup.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RepoRateMonitorPart.java
 * @Description:买入返售/逆回购利率监控
 */
public class RepoRateMonitorPart extends WebBrowserPart {


	private String path = "/repo-rate-monitor";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

/*
 * Web part that calls the inherited initialize with "/capital-dashboard" after injection
 * completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 监管指标总体概览
 */
public class CapitalDashboardPart extends WebBrowserPart {

	private String path = "/capital-dashboard";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

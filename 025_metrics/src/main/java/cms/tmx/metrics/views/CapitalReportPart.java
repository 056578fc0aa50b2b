/*
 * Web part that passes "/capital-report" to WebBrowserPart.initialize after injection completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 *  资产分布/风控指标
 */
public class CapitalReportPart extends WebBrowserPart {

	private String path = "/capital-report";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

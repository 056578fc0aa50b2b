/*
 * Web part that passes "/valuation-report" to the inherited initialize once injection completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 估值报告
 */
public class AluationReportPart extends WebBrowserPart {

	private String path = "/valuation-report";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

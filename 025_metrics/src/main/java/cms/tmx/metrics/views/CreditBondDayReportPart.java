/*
 * Web part that sets the REPORT browser type before initializing with "/credit-bond-day-report".
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 会计核算 - 三改二变无市债券估值
 */
public class CreditBondDayReportPart extends WebBrowserPart {
	private String path = "/credit-bond-day-report";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}

}

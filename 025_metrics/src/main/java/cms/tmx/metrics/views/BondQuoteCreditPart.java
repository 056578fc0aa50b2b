/*
 * Web part that calls the two-argument initialize with its path and null after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券报价-债券信用
 */
public class BondQuoteCreditPart extends WebBrowserPart {

	private String path = "/credit-debt-statistics";
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

}

/*
 * Web part that calls the inherited initialize with "/bond-deal-quote" after injection completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券成交报价
 */
public class BondDealQuotePart extends WebBrowserPart {

	private String path = "/bond-deal-quote";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

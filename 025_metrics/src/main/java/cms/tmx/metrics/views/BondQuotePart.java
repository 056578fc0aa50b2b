/*
 * Calls the two-argument WebBrowserPart.initialize with "/bond-quote" and null after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券报价
 */
public class BondQuotePart extends WebBrowserPart {

	private String path = "/bond-quote";
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

}

/*
 * Web part that initializes the inherited browser with "/bond-quote-search" after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券报价搜索
 */
public class BondQuoteSearchPart extends WebBrowserPart {
	private String path = "/bond-quote-search";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}
}

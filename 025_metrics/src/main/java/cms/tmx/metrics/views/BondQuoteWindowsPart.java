/*
 * Web part that passes "/bond-quote-windows" to the inherited initialize after injection
 * completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 报价窗口
 */
public class BondQuoteWindowsPart extends WebBrowserPart {

	private String path = "/bond-quote-windows";
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

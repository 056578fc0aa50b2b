/*
 * Web part that initializes the inherited browser with "/cash-dividends" after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class CashDividends extends WebBrowserPart {
	private String path = "/cash-dividends";


	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}
	
}

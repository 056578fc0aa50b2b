/*
 * Web part that hands "/account-statement" to WebBrowserPart.initialize after injection completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class AccountStatement extends WebBrowserPart {
	private String path = "/account-statement";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

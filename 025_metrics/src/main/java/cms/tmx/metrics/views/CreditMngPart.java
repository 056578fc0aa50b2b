/*
 * Web part that sets the XUN browser type before initializing with its ins-manage path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class CreditMngPart extends WebBrowserPart {
	private String path = "/xuncetech/ins-manage";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.XUN);
		super.initialize(path);
	}
}

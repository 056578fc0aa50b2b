/*
 * Web part that sets the CREDIT browser type, then initializes with the "/blank" path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class CreditNewTabPanePart extends WebBrowserPart {
	private String path = "/blank";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.CREDIT);
		super.initialize(path);
	}

}

/*
 * After construction, sets the REPORT browser type first, then initializes the inherited part with
 * /security-type-stat.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class SecurityTypeStatPart extends WebBrowserPart {
	private String path="/security-type-stat";
	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}

}

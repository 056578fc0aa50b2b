/*
 * Web part that sets the QUOTE browser type before initializing with the comprehensivePlate path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class ComprehensiveLookPart extends WebBrowserPart {
	private String path = "/quotes/comprehensivePlate";
	@PostConstruct
	public void initialize() {
		setType(BrowserType.QUOTE);
		super.initialize(path);
	}
	
}

/*
 * Web part that sets the QUOTE browser type before initializing with the quotes customize path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 自定义报价
 */
public class CustomPanePart extends WebBrowserPart {
	private String path = "/quotes/customize";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.QUOTE);
		super.initialize(path);
	}
}

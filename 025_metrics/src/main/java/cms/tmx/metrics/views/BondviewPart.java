/*
 * Sets the CREDIT browser type, then initializes the inherited browser with "/bondview".
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券视图
 */
public class BondviewPart extends WebBrowserPart {

	private String path = "/bondview";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.CREDIT);
		super.initialize(path);
	}

}

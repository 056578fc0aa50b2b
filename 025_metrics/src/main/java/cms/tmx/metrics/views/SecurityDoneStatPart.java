/*
 * Once constructed, sets the browser type to REPORT first, then calls the inherited initialize on
 * /security-done-stat, so the route opens with that type in effect.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityDoneStatPart.java
 * @Description:当日成交统计
 */
public class SecurityDoneStatPart extends WebBrowserPart {


	private String path = "/security-done-stat";
	
	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}

	
}

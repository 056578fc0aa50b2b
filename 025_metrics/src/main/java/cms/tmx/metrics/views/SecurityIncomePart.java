/*
 * Once constructed, sets the browser type to REPORT before the inherited initialize runs, so the
 * /security-income route opens with that type already set.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityIncomePart.java
 * @Description:持仓损益统计表
 */
public class SecurityIncomePart extends WebBrowserPart {


	private String path = "/security-income";
	
	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}

	
}

/*
 * Once constructed, sets the browser type to REPORT before calling the inherited initialize, so
 * the /risk-security-monitor route opens with that type already in effect.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RiskSecurityMonitorPart.java
 * @Description:证券债券投资穿透式监管情况
 */
public class RiskSecurityMonitorPart extends WebBrowserPart {


	private String path = "/risk-security-monitor";
	
	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}

	
}

/*
 * Once constructed, sets the browser type to REPORT and only then calls the inherited initialize
 * on the /return-asset route, so the type applies from the start.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:ReturnAssetPart.java
 * @Description:归还价将率
 */
public class ReturnAssetPart extends WebBrowserPart {


	private String path = "/return-asset";
	
	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}
	
}

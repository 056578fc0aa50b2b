/*
 * Sets the REPORT browser type first, then initializes the inherited browser with its path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 博瑞森报表
 */
public class BrisonAnalysisPart extends WebBrowserPart {

	private String path = "/brison-analysis";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.REPORT);
		super.initialize(path);
	}

}

/*
 * Once constructed, opens the fixed route /risk-analysis through the two-argument inherited
 * initialize, supplying null in place of the second argument.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RiskAnalysisPart.java
 * @Description:风险分析
 */
public class RiskAnalysisPart extends WebBrowserPart {


	private String path = "/risk-analysis";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

	
}

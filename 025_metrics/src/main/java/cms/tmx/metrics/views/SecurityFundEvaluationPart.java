/*
 * Once constructed, opens the fixed route /security-fund-valuation by passing its path field to
 * the one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityFundEvaluationPart.java
 * @Description:基金重新估值
 */
public class SecurityFundEvaluationPart extends WebBrowserPart {


	private String path = "/security-fund-valuation";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

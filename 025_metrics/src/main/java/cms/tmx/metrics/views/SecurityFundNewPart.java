/*
 * Once constructed, opens the fixed route /security-fund-new through the two-argument inherited
 * initialize, with null as the second argument.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityFundNewPart.java
 * @Description:基金关联指数
 */
public class SecurityFundNewPart extends WebBrowserPart {


	private String path = "/security-fund-new";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

	
}

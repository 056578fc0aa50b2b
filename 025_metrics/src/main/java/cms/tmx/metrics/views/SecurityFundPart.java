/*
 * Once constructed, opens the browser part on the fixed route /security-fund through the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityFundPart.java
 * @Description:基金数据
 */
public class SecurityFundPart extends WebBrowserPart {


	private String path = "/security-fund";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

/*
 * Once constructed, opens the browser part on the fixed route /security-fut by calling the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityFutPart.java
 * @Description:期货每日结算价
 */
public class SecurityFutPart extends WebBrowserPart {


	private String path = "/security-fut";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

/*
 * Once constructed, opens the browser part on the fixed route /security-bond by passing its path
 * field to the inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityBondPart.java
 * @Description:投后管理
 */
public class SecurityBondPart extends WebBrowserPart {


	private String path = "/security-bond";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

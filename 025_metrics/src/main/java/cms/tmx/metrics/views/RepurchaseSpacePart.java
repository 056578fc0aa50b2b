/*
 * Once constructed, opens the browser part on the fixed route /repurchase-space through the
 * two-argument initialize, passing null as the second argument.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RepurchaseSpacePart.java
 * @Description:可质押标的列表
 */
public class RepurchaseSpacePart extends WebBrowserPart {


	private String path = "/repurchase-space";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

	
}

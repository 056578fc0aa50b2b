/*
 * Once constructed, opens the fixed route /security-CBValuation through the two-argument inherited
 * initialize, passing null as its second argument.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecurityCBValuationPart.java
 * @Description:可转债重新估值
 */
public class SecurityCBValuationPart extends WebBrowserPart {


	private String path = "/security-CBValuation";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

	
}

/*
 * Calls the two-argument inherited initialize with "/custom-contract" and null after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 自定义集护
 */
public class CustomContractPart extends WebBrowserPart {

	private String path = "/custom-contract";
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

}

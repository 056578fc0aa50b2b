/*
 * Calls the two-argument inherited initialize with "/combination" and null after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券组合
 */
public class CombinationPart extends WebBrowserPart {

	private String path = "/combination";
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

}

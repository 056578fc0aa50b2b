/*
 * Web part that initializes the inherited browser with "/capital-liability" after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 净资本表/负债表
 */
public class CapitalLiabilityPart extends WebBrowserPart {

	private String path = "/capital-liability";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

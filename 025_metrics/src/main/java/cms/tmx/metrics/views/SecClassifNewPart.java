/*
 * Once constructed, opens the browser part on the fixed route /sec-classify-new through the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecClassifNewPart.java
 */
public class SecClassifNewPart extends WebBrowserPart {


	private String path = "/sec-classify-new";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

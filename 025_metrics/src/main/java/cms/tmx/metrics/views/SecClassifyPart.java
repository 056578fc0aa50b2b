/*
 * Once constructed, opens the browser part on the fixed route /secClassify by calling the
 * one-argument inherited initialize.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SecClassifyPart.java
 */
public class SecClassifyPart extends WebBrowserPart {


	private String path = "/secClassify";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

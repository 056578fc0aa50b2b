/*
 * Once constructed, opens the browser part on the fixed route /restricted-position by calling the
 * one-argument inherited initialize with its path field.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:RestrictedPositionPart.java
 * @Description:限仓管理
 */
public class RestrictedPositionPart extends WebBrowserPart {


	private String path = "/restricted-position";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

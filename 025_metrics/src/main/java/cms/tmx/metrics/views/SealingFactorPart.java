/*
 * Once constructed, opens the fixed route /fluctuation-strength by passing its path field to the
 * one-argument inherited initialize; the route differs from the class name.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * @Title:SealingFactorPart.java
 * @Description:利差波动强度监控
 */
public class SealingFactorPart extends WebBrowserPart {


	private String path = "/fluctuation-strength";
	
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

	
}

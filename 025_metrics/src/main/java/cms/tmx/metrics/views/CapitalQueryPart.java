/*
 * Web part that hands "/capital-query" to the inherited initialize after injection completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 资本查询
 */
public class CapitalQueryPart extends WebBrowserPart {

	private String path = "/capital-query";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

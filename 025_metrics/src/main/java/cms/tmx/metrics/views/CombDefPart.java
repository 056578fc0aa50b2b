/*
 * Builds a getGAPath login URL for "/AA1", stores it, then starts the browser.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 大宗组合收益
 */
public class CombDefPart extends CreditWebBrowserPart {
	private String PATH = "/AA1";

	@PostConstruct
	public void initialize() {
		setPath(getGAPath(PATH));
		super.initialize(path);
	}
}

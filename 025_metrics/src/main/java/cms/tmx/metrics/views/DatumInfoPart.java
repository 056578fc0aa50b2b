/*
 * Builds a getGAPath login URL for "/AA3", stores it, then starts the browser.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 基础信息
 */
public class DatumInfoPart extends CreditWebBrowserPart {
	private String PATH = "/AA3";

	@PostConstruct
	public void initialize() {
		setPath(getGAPath(PATH));
		super.initialize(path);
	}
}

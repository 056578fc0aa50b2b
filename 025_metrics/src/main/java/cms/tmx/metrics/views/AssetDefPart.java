/*
 * Builds a loginCms URL with getGAPath for "/AA2", stores it, then starts the browser.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 资产化定义
 */
public class AssetDefPart extends CreditWebBrowserPart {
	private String PATH = "/AA2";

	@PostConstruct
	public void initialize() {
		setPath(getGAPath(PATH));
		super.initialize(path);
	}
}

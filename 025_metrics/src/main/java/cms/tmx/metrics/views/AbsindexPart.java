/*
 * Loads the credit page at the absindex hash route, reached through getPath's token redirect.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 资产化定义
 */
public class AbsindexPart extends CreditWebBrowserPart {
	private String PATH = "/CMSec/cirp/#/project/absindex";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

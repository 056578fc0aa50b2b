/*
 * Loads the CMSecInduManage HTML page through the token redirect URL that getPath builds.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 重点领域
 */
public class CMSecInduManagePart extends CreditWebBrowserPart {
	private String PATH = "/ProjIndiv/CMSec/cirp/CorpManage/CMSecInduManage.html";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

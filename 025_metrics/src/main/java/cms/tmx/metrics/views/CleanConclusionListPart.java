/*
 * Loads the CleanConclusionList HTML page through the token redirect URL that getPath assembles.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 非标清算结论录入
 */
public class CleanConclusionListPart extends CreditWebBrowserPart {
	private String PATH = "/ProjIndiv/CMSec/cirp/Trust/CleanConclusionList.html";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

/*
 * Loads the bond pool history HTML page through the token redirect that getPath builds.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 历史债券池
 */
public class BondPoolHistoryListPart extends CreditWebBrowserPart {
	private String PATH = "/ProjIndiv/CMSec/cirp/poolManage/bondPoolHistoryList.html";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

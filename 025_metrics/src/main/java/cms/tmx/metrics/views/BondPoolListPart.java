/*
 * Wraps the bond pool list HTML page in a getPath token redirect before loading it.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 债券池管理
 */
public class BondPoolListPart extends CreditWebBrowserPart {
	private String PATH = "/ProjIndiv/CMSec/cirp/poolManage/bondPoolList.html";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

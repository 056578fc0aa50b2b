/*
 * Opens CleanManageList with userRole=RESEARCH, which getPath encodes into the redirect's uri
 * parameter.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 非标清算结论管理(研究员)
 */
public class CleanManageListRePart extends CreditWebBrowserPart {
	private String PATH = "/ProjIndiv/CMSec/cirp/ForeignBond/CleanManageList.html?userRole=RESEARCH";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

/*
 * Opens CleanManageList with userRole=INVSET_MANAGER in its query, encoded inside getPath's
 * redirect uri parameter.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 非标清算结论管理(固收大宗经营管理总部)
 */
public class CleanManageListMaPart extends CreditWebBrowserPart {
	private String PATH = "/ProjIndiv/CMSec/cirp/ForeignBond/CleanManageList.html?userRole=INVSET_MANAGER";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}

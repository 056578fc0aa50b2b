/*
 * After construction, resolves a query list address with a fixed id through getPath, stores it
 * with setPath, then initializes the browser part using path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:投行持仓管理二级Tab清单
 */
public class RedirectPosiManageQueryListPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=984DF4FD34DA018C203EC62DCA09F685";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

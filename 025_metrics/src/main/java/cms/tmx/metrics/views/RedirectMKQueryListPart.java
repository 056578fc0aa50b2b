/*
 * After construction, resolves a query list address with its own fixed id through getPath, sets
 * it, then passes the inherited path to initialize.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:并购贷款项目管理
 */
public class RedirectMKQueryListPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=F1067D667C9EEFDB70C89F6B90B3280A";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves a query list address with a fixed id via getPath, sets it with
 * setPath, then runs the inherited initialize on path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:标准化项目流程登记
 */
public class RedirectLayoutQueryListPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=7D3195150303A74F8ABE6593798B2C22";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

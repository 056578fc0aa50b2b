/*
 * After construction, resolves the bond data page via getPath, stores it with setPath, then starts
 * the browser part by calling initialize with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:主体数据管理(债券列表)
 */
public class RedirectZqDataManagePart extends CreditWebBrowserPart {

	private String PATH = "/DataManage/Bond/BondDataManage.html";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

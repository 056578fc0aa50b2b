/*
 * After construction, resolves a query list address with a fixed id via getPath, sets the result
 * with setPath, then initializes the browser with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:省排年指标表
 */
public class RedirectProvinceTablePart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=7E08C9674C6B8ED3B5FA747ACDA301BA";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

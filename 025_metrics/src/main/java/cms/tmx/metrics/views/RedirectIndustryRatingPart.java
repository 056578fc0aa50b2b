/*
 * After construction, resolves a query list address carrying a fixed id through getPath, sets it
 * with setPath, then initializes the browser part using path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:行业评级信息
 */
public class RedirectIndustryRatingPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=856D734258931F7BC0CF3F9C5D2766D2";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

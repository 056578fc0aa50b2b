/*
 * After construction, resolves the table index list page via getPath, applies it with setPath, and
 * opens it through the inherited initialize on path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:指标表配置
 */
public class RedirectIndiTableConfPart extends CreditWebBrowserPart {

	private String PATH = "/RatingModel/BaseData/TableIndexList.aspx";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves the industry tree page via getPath, applies it with setPath, then
 * calls the superclass initialize with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:行业树配置
 */
public class RedirectIndustryConfPart extends CreditWebBrowserPart {

	private String PATH = "/DataManage/IndustryTree/IndustryTrees.aspx";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves the corporation data page through getPath, applies it via setPath,
 * then starts the browser part on the inherited path field.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:主体数据管理(公司列表)
 */
public class RedirectMainDataManagePart extends CreditWebBrowserPart {

	private String PATH = "/DataManage/CorpDataManage/CorporationMannger.html";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

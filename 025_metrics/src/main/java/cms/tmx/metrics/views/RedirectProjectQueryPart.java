/*
 * After construction, resolves the project query page through getPath, applies it with setPath,
 * then opens it by calling the inherited initialize on path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:项目管理【内核流程】
 */
public class RedirectProjectQueryPart extends CreditWebBrowserPart {

	private String PATH = "/ProjIndiv/CMSec/Flow/ProjectQuery.html";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves the layout index page with its code parameter via getPath, sets it
 * with setPath, then initializes the browser part using path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @Title:RedirectLayoutIndexPart.java
 */
public class RedirectLayoutIndexPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/LayoutIndex.aspx?code=PROJ_ZSGS";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves the user list page through getPath, applies the result with
 * setPath, then initializes the browser part on the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @ClassName: RedirectUserListPart 
 * @Description:用户管理
 */
public class RedirectUserListPart extends CreditWebBrowserPart {
	private String PATH = "/Right/UserList.aspx";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}
}

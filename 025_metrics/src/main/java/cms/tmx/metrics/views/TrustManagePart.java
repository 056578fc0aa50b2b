/*
 * After construction, resolves the TrustManage page through getPath, stores it with setPath, then
 * initializes from the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

public class TrustManagePart extends CreditWebBrowserPart {

	private String PATH = "/ProjIndiv/CMSec/cirp/Trust/TrustManage.html";
	
	@PostConstruct
	public void initialize(){
		this.setPath(getPath(PATH));
		super.initialize(path);
	}
}

/*
 * After construction, resolves the risk workbench route through getPath, stores it with setPath,
 * then initializes from the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

public class WorkbenchRiskPart extends CreditWebBrowserPart {

	private String PATH = "/CMSec/cirp/#/workbench/risk";
	
	@PostConstruct
	public void initialize(){
		this.setPath(getPath(PATH));
		super.initialize(path);
	}
	
}

/*
 * After construction, resolves a hash-routed roster page via getPath, sets it with setPath, then
 * calls the superclass initialize with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:禁止投资对象
 */
public class RosterMaintenancePart extends CreditWebBrowserPart {

	private String PATH = "/CMSec/cirp/#/rosterMaintenance";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

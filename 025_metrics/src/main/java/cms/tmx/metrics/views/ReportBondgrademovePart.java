/*
 * After construction, resolves a hash-routed report page through getPath, applies it with setPath,
 * then calls the superclass initialize with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:评级债券异动统计表
 */
public class ReportBondgrademovePart extends CreditWebBrowserPart {

	private String PATH = "/CMSec/cirp/#/report/bondgrademove";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, passes the compliance list page through getPath and setPath, then starts the
 * browser part on the inherited path field.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:常规条款配置
 */
public class RedirectGenTermsConfPart extends CreditWebBrowserPart {

	private String PATH = "/ComplianceWarning/ComplianceList.aspx";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

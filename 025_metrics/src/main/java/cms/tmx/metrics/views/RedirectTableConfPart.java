/*
 * After construction, resolves the flow form list page via getPath, hands it to setPath, then
 * calls the superclass initialize with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:表单配置
 */
public class RedirectTableConfPart extends CreditWebBrowserPart {

	private String PATH = "/Flow/Config/FormList.html";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

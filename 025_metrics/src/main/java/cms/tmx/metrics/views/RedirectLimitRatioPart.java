/*
 * After construction, resolves a fixed-id query list address via getPath, applies it with setPath,
 * then initializes the browser part with the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:限比列列表
 */
public class RedirectLimitRatioPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=12BDEFD15247AC1B0A8CA10270D4C266";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

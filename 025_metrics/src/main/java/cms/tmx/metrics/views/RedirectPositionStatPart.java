/*
 * After construction, resolves a query list address with a fixed id via getPath, applies it using
 * setPath, then starts the browser part on path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:投资交易持仓统计
 */
public class RedirectPositionStatPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=B54B4D7EB88782663AAFCADC9719B224";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

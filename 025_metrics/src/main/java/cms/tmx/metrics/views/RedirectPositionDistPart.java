/*
 * After construction, resolves a query list address carrying its own fixed id via getPath, applies
 * it with setPath, then calls initialize with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:投行持仓管理一级Tab清单
 */
public class RedirectPositionDistPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=EA1A1AD45CA17B7CE106E6E4177F3B8A";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

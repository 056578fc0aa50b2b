/*
 * After construction, turns the query list address with its fixed id into a full path via getPath,
 * sets it, then calls the inherited initialize with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:历史数据表(默认Q则表)
 */
public class RedirectHisDataTablePart extends CreditWebBrowserPart {

	private String PATH = "/common/Layout/QueryList.aspx?id=2F7BB6EDCD151E4A48AE5B4CE8BE976A";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

/*
 * After construction, resolves a fixed-id query list address through getPath, sets the result with
 * setPath, then runs the inherited initialize on path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:投资交易持仓排名
 */
public class RedirectPositionRankPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=3EB90CC439769FC09C52F74150FB59F3";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}

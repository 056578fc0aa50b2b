/*
 * After construction, initializes the inherited web browser part with the /stock-increase path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class StockIncrease extends WebBrowserPart {
	private String path="/stock-increase";
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

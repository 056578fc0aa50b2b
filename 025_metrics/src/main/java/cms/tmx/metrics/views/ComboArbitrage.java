/*
 * Web part that initializes the inherited browser with "/combo-arbitrage" after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class ComboArbitrage extends WebBrowserPart {
	private String path = "/combo-arbitrage";


	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}


}

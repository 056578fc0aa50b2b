/*
 * Web part that initializes the inherited browser with "/bond-warning" after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class BondWarning extends WebBrowserPart {
	private String path = "/bond-warning";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}


}

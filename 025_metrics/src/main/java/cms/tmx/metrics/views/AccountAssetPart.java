/*
 * Web part that initializes the inherited browser with the "/manage-account" path once injection
 * finishes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class AccountAssetPart extends WebBrowserPart {
	private String path = "/manage-account";

	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

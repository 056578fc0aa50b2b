/*
 * After construction, initializes the inherited part with /operation-user and null as its second
 * argument.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class UserStatisticsPart extends WebBrowserPart {
	private String path="/operation-user";
	@PostConstruct
	public void initialize() {
		super.initialize(path, null);
	}

}

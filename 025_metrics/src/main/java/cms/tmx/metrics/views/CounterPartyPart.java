/*
 * Calls the two-argument inherited initialize with "/counter-party" and null after injection.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 交易对手
 */
public class CounterPartyPart extends WebBrowserPart {

	private String path = "/counter-party";
	@PostConstruct
	public void initialize() {
		super.initialize(path,null);
	}

}

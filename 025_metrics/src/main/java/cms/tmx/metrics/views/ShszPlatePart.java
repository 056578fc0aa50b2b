/*
 * After construction, sets the QUOTE browser type before initializing the inherited part with
 * /quotes/boardQuotes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class ShszPlatePart extends WebBrowserPart {
	private String path="/quotes/boardQuotes";
	@PostConstruct
	public void initialize() {
		setType(BrowserType.QUOTE);
		super.initialize(path);
	}

}

/*
 * After construction, sets the XUN browser type before initializing the inherited part with
 * /xuncetech/instruction-outright-advise.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class TzInstructionOutrightPart extends WebBrowserPart {
	private String path="/xuncetech/instruction-outright-advise";
	@PostConstruct
	public void initialize() {
		setType(BrowserType.XUN);
		super.initialize(path);
	}

}

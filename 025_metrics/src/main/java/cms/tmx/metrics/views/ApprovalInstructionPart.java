/*
 * Web part that sets the XUN browser type before initializing with its path, so the type is set
 * first.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 合规审批
 */
public class ApprovalInstructionPart extends WebBrowserPart {
	private String path = "/xuncetech/approval-instruction";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.XUN);
		super.initialize(path);
	}
}

/*
 * Web part that passes "/credit-debt-warning" to the inherited initialize after injection
 * completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 债券预警
 */
public class CreditDebtWarningPart extends WebBrowserPart {

	private String path = "/credit-debt-warning";
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}

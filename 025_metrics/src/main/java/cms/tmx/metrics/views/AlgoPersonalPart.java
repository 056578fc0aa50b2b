/*
 * Web part that selects the ALGOWEB browser type before initializing with its path, and replaces
 * the hash change.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class AlgoPersonalPart extends WebBrowserPart {
	private String path = "/algo-perosnal";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.ALGOWEB);
		super.initialize(path);
	}

	/**
	 * Instead of changing the hash, this starts the page's ALGO_WEB object by calling its start
	 * method.
	 */
	@Override
	public void changeHash() {
		System.err.println("change hash =====================================");
		this.browser.executeJavaScript("window.ALGO_WEB.start()");
	}

}

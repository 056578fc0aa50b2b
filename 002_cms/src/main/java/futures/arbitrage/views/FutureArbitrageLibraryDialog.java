/*
 * Browser view whose initialize loads the URL stored by setUrl, so setUrl must come first.
 */
package futures.arbitrage.views;

import cms.tmx.jxb.WebBrowserPart;

public class FutureArbitrageLibraryDialog extends WebBrowserPart {
	
	private String url = "";
	
	public void initialize() {
		initialize(url);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}

/*
 * Browser part whose initialize loads the url set through setUrl, empty by default.
 */
package cms.tmx.app.parts;

import cms.tmx.jxb.WebBrowserPart;

public class SettingDialog extends WebBrowserPart {

	private String url = ""; // 地址

	public void initialize() {
		initialize(url);
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

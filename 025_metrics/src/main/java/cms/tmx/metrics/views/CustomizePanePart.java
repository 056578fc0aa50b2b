/*
 * QUOTE-type part for the customize page whose hash change can target an id held in a field.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;
import cms.tmx.utils.StringUtils;

import javax.annotation.PostConstruct;

/**
 * 自定义报价页面
 */
public class CustomizePanePart extends WebBrowserPart {
	private String path = "/quotes/customizePage";
	private String id = "";

	@PostConstruct
	public void initialize() {
		setType(BrowserType.QUOTE);
		super.initialize(path);
	}

	/**
	 * Sets window.location.hash to getUrl(), appending "/" + id unless isEmpty reports id empty,
	 * as it is for the initial "". With getUrl() returning U and id "42", the hash becomes "U/42".
	 */
	@Override
	public void changeHash() {
		if (StringUtils.isEmpty(id)) {
			getBrowser().executeJavaScript("window.location.hash='" + getUrl() + "'");
		} else {
			getBrowser().executeJavaScript("window.location.hash='" + getUrl() + "/" + id + "'");
		}

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}

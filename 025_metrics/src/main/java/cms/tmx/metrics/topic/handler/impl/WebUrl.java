/*
 * Holds the url, tab name, file name and type of a page's request to open a tab or download a
 * file.
 */
package cms.tmx.metrics.topic.handler.impl;

/**
 * Web form of a page or file request: the url, the tab or file name and the page type.
 */
class WebUrl {

	/**
	 * The class has no setters or constructor, so the four fields stay null unless they are filled
	 * from outside the class.
	 */
	private String url;
	private String tabName;
	private String fileName;
	private String type;

	public String getUrl() {
		return url;
	}

	public String getTabName() {
		return tabName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getType() {
		return type;
	}
}

/*
 * Copies a RefItem's market, code, name and type into public string fields for the pages.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.entity.data.RefItem;

/**
 * Web form of one reference data item: market, code, name and type.
 */
class WebRefItem {
	public String market = "";
	public String code = "";
	public String name = "";
	public String type = "";

	/**
	 * Each "" default is replaced by the item's value, so a null from the item ends up in the
	 * field.
	 */
	public WebRefItem(RefItem item) {
		this.market = item.getMarket();
		this.code = item.getCode();
		this.name = item.getName();
		this.type = item.getType();
	}
}

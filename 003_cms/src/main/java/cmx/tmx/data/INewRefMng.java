/*
 * Looks up RefItem reference data by source, security type and code, exposes a change property,
 * and requests fund or stock details for an item.
 */
package cmx.tmx.data;

import cms.tmx.entity.data.RefItem;

import java.util.Collection;

import javafx.beans.property.BooleanProperty;

public interface INewRefMng {
	int REQ_TYPE_SECTYPE = 1;
	int REQ_TYPE_ALL = 4;//中港
	 
	RefItem getItem(String source,String secType, String code);
	Collection<RefItem> getItems(String... codes);
	BooleanProperty changedProperty();
	void queryFundInfo(RefItem item);
	void queryStockInfo(RefItem item);
}

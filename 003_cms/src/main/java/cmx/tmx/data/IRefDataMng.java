/*
 * Reference data contract: loadRefData takes one of the REQ_TYPE_ constants with exchange,
 * security type and id filters, and the lookups resolve items by sid and source.
 */
package cmx.tmx.data;

import cms.tmx.entity.data.RefItem;

import java.util.Collection;

import javafx.beans.property.BooleanProperty;

public interface IRefDataMng {
	int REQ_TYPE_SECTYPE = 1;
	int REQ_TYPE_ALL = 4;
	int REQ_TYPE_HKWOLUN = 6;
	int REQ_TYPE_HK_RATE = 10;
	int REQ_TYPE_HK_UNIT = 11;
	boolean loadRefData(int reqType, String exc, String secType, String secId);
	RefItem getItem(String sid, String source);
	RefItem getItem(String sid, String source, String secType);
	Collection<RefItem> getItems(String... sids);
	BooleanProperty changedProperty();
	BooleanProperty doneProperty();
	BooleanProperty changedHkRateProperty();
	/**
	 * Another request type for loadRefData, declared after the methods.
	 */
	int REQ_TYPE_NAME = 12;
}

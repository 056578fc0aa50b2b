/*
 * Declares operations on MarketItem objects keyed by RefItem: creating, looking up, dyeing and
 * refreshing items, querying them, and subscribing to them. Gears sets the depth level for the
 * bulk query and subscription calls.
 */
package cmx.tmx.data;

import cms.tmx.api.data.IRefItem;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IMarketDataMng {
	
	MarketItem createItem(int level);
	MarketItem getItem(RefItem ref);
	Collection<MarketItem> getItems(List<RefItem> listRef);
	Collection<MarketItem> getItems(List<RefItem> listRef, boolean createNew);
	void dye(MarketItem item);
	void dyeSyc(MarketItem item);
	MarketItem getInfo(IRefItem item);
	void query(List<RefItem> listSecs, Gears level);
	
	Map<RefItem,MarketItem> getMap();
	
	void refreshMarket(MarketItem item);
	void subMarketItems(List<RefItem> listSecs, Gears level);
	void queryMarket(MarketItem item);
	void refreshMarketWithoutQuery(MarketItem item);
	void queryNewPriceIn5Seconds(List<RefItem> listSecs, Gears level);
	
}

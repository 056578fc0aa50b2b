/*
 * Subscription contract: sub returns market items for the given references, and callers are
 * expected to release them through one of the unsub overloads.
 */
package cmx.tmx.data;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import java.util.Collection;
import java.util.List;

public interface INewMarketDataMng {
	/**获取行情数据
	 * 会向trader.primary.id订阅
	 * 请注意取消订阅！
	 * @param refs
	 * @return
	 */
	Collection<MarketItem> sub(List<RefItem> refs);

	void unsub(List<RefItem> refs);
	
	void unsub();
}

/*
 * Reads list orders from history through a page info, then the legs of one list on one order date.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;

import java.util.List;
import java.util.Set;

/**
 * Remote calls implemented by BasketHisQueryApiImpl.
 */
public interface IBasketHisQueryApi<T> {
	List<POrderService.ListOrder> queryHisListOrders(IHisQueryPageInfo<T> pageInfo, Integer processType) throws MException;

	/**
	 * Leg ids come as a Set, so duplicates cannot be requested.
	 */
	List<POrderService.ListOrderLeg> queryHisLegOrders(String listId, String orderDate, Set<String> legIdList) throws MException;
}

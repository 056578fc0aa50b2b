/*
 * Declares queries for basket orders: listing orders by client order ids and statuses, fetching
 * the legs of one list filtered by status, looking up one order or several by client order ids,
 * and paging through legs through an IPageInTurn argument.
 */
package cms.tmx.api.basket;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;

import java.util.List;
import java.util.Set;

public interface IQueryBasketOrderApi {

	List<POrderService.ListOrder> queryOrders(List<String> clOrdId, List<String> ordStatusList) throws MException;

       List<POrderService.ListOrderLeg> queryListOrderLegs(String listId, Set<String> ordStatusList) throws MException;

       POrderService.ListOrder queryOrder(String clOrdId) throws MException;

       List<POrderService.ListOrder> queryOrderByResource(List<String> clOrdId) throws MException;

       void queryListOrderLegsByPage(IPageInTurn<Object, String, POrderService.ListOrderLeg> page) throws MException;
}

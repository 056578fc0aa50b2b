/*
 * Reads historical single orders, ETF cross orders, the child orders of one parent and the orders
 * of an algorithm, mostly through a page info. One call takes its filters directly.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;

import java.util.List;

/**
 * Remote calls implemented by OrderHisQueryApiImpl.
 */
public interface IOrderHisQueryApi<T> {
	List<POrderService.SingleOrder> queryHisOrders(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException;

	/**
	 * Filters come as plain arguments: account ids, dimension, market group, resourceld, reference
	 * and a date range.
	 */
	List<POrderService.SingleOrder> queryHisInstructionOrders(List<String> exAcntId, String dimension, String marketGrp, String resourceld, String reference, String beginDate, String endDate) throws MException;

	List<POrderService.CrossOrder> queryEtfHisOrders(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException;

	/**
	 * Limits the result to orders under parentId.
	 */
	List<POrderService.SingleOrder> queryOneHisOrders(IHisQueryPageInfo<T> orderPage, String parentId) throws MException;

	List<POrderService.SingleOrder> queryAlgoOrders(IHisQueryPageInfo<T> info) throws MException;
}

/*
 * Reads current orders. Single orders are read by account, sub account, resource and reference, or
 * by order ids. ETF and futures cross orders are read by account, optionally only those that are
 * subscribed, and singly by cross id. Paged variants deliver single orders or hedge orders through
 * an IPageInTurn.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.strategy.PStrategy;

import java.util.List;

/**
 * Remote calls implemented by QueryOrderApiImpl.
 */
public interface IQueryOrderApi {
	List<POrderService.SingleOrder> queryOrders(String marketGrp, String extAccntId, String subAccId, String resourceId, String reference) throws MException;

	List<POrderService.SingleOrder> queryOrders(String marketGrp, String extAccntId, List<String> listOrderIds) throws MException;

	List<POrderService.CrossOrder> queryEtfOrders(boolean isSubscribe, String extAccntId) throws MException;

	List<POrderService.CrossOrder> queryFutureCrossOrder(String extAccntId, String extSecAccntId, boolean isSubscribe) throws MException;

	List<POrderService.CrossOrder> queryOneFutureCrossOrder(List<String> crossId, boolean isSubscribe, String extAccntId, String extSecAccntId) throws MException;

	POrderService.CrossOrder queryOneEtfOrder(String crossId, boolean isSubscribe, String extAccntId) throws MException;

	/**
	 * Delivers its rows through the page rather than returning them. isUnfinishedOrder is passed
	 * along with the other filters.
	 */
	void queryOrdersInTurn(IPageInTurn<String,String,POrderService.SingleOrder> page, String marketGrp, String extAccntId, String subAccId, String resourceId, String reference, boolean isUnfinishedOrder) throws MException;

	/**
	 * Rows are PStrategy single orders chosen by security accounts and a selectFlag.
	 */
	void queryHedgeOrdersInTurn(IPageInTurn<String, String, PStrategy.SingleOrder> page, List<String> extSecAcct, int selectFlag) throws MException;
}

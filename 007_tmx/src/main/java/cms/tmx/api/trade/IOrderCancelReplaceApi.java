/*
 * Cancel-replaces a single order, or an ETF cross order with new buy and sell prices and
 * quantities.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;

/**
 * Remote calls implemented by OrderCancelReplaceApiImpl.
 */
public interface IOrderCancelReplaceApi {
	void submit(PMessage.OrderCancelReplaceRequest orderCancelReplace) throws MException;

	/**
	 * Takes the existing cross order together with the new values, and returns an int.
	 */
	int etfCancelReplaceOrder(String accntId, String secAccntId, double buyprice, int buynum, double sellprice, int sellnum, PComponent.Instrument instrument, POrderService.CrossOrder order, PComponent.ExecMode mode) throws MException;
}

/*
 * Sends new single orders, order batches, ETF paired orders and futures cross orders, and
 * cancel-replaces a cross order.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;

/**
 * Remote calls implemented by NewOrderSingleApiImpl.
 */
public interface INewOrderSingleApi {
	/**
	 * Returns a String from the submitted order.
	 */
	String submit(PMessage.NewOrderSingle newOrder) throws MException;

	void batchSubmit(PMessage.NewOrderBatchRequest newOrder) throws MException;

	/**
	 * Places a buy side and a sell side, each with its own price and quantity, for one instrument
	 * and exec mode.
	 */
	void etfNewOrder(String accntId, String secAccntId, double buyprice, int buynum, double sellprice, int sellnum, PComponent.Instrument instrument, PComponent.ExecMode mode) throws MException;

	void newFutureOrder(PMessage.NewOrderCross req) throws MException;

	void CancelReplaceFutureOrder(PMessage.CrossOrderCancelReplaceRequest req) throws MException;

	void newFutureOrder(PMessage.NewOrderSingle req) throws MException;
}

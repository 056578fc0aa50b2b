/*
 * Cancels a single order from a built request.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;

/**
 * Remote calls implemented by CancelOrderApiImpl.
 */
public interface ICancelOrderApi {
	void submit(PMessage.OrderCancelRequest orderCancel) throws MException;

	/**
	 * Cancels an ETF cross order for the given fund and security accounts, returning an int.
	 */
	int etfCancelOrder(String accntId, String secAccntId, int buynum, POrderService.CrossOrder order, PComponent.Instrument instrument) throws MException;
}

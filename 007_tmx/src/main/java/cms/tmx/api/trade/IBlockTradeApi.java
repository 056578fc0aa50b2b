/*
 * Sends one trade capture report.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPostTrade;

/**
 * Remote calls implemented by BlockTradeApiImpl.
 */
public interface IBlockTradeApi {
	void submitOrder(PPostTrade.TradeCaptureReport tc) throws MException;
}

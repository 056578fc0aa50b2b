/*
 * Takes a built trade-capture-report request and returns the whole reply.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMarketService;

/**
 * Remote calls implemented by BlockQueryApiImpl.
 */
public interface IBlockQueryApi {
	PMarketService.GetTradeCaptureReportsResp queryOrders(PMarketService.GetTradeCaptureReportsReq gt) throws MException;
}

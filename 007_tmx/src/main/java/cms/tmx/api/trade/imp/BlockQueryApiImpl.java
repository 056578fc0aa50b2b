/*
 * Sends a caller-built trade capture report query through the block query define with code "402".
 * After checking its status, it returns the typed GetTradeCaptureReportsResp.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.trade.IBlockQueryApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMarketService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class BlockQueryApiImpl extends CallApi implements IBlockQueryApi {

	@Inject
	private TradeServiceDefines.BlockQueryDefine define;

	/** query trade capture reports
	 * @throws MException */
	@Override
	public PMarketService.GetTradeCaptureReportsResp queryOrders(PMarketService.GetTradeCaptureReportsReq gt) throws MException {
		MEvent me = new MEvent();
		me.setObj(gt);
		action(define, "402", me);
		// The reply is read back from the same event and returned whole, so the caller sees every
		// field of the response, not just the reports.
		PMarketService.GetTradeCaptureReportsResp resp=me.getObj(PMarketService.GetTradeCaptureReportsResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}
}

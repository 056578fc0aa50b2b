/*
 * Submits a trade capture report to the post service define with code "213". Nothing is returned;
 * only the status carried back in the event is checked.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.trade.IBlockTradeApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPostTrade;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BlockTradeApiImpl extends CallApi implements IBlockTradeApi {
	@Inject
	private TradeServiceDefines.PostServiceDefine postSD;

	/** submit trade capture report, send to post service */
	@Override
	public void submitOrder(PPostTrade.TradeCaptureReport tc) throws MException {
		MEvent me=new MEvent();
		me.setObj(tc);
		action(postSD, "213", me);
		// The raw event object goes straight to checkStatus, so the service's reply here is the
		// status itself rather than a wrapping response.
		checkStatus(me.getObj());
	}
}

/*
 * Forwards futures and options strategy requests to a remote strategy service, one
 * FutureStrategyServiceDefine method per public method, through call, which sends the request and
 * leaves the reply in the same event. Typed replies are status-checked before their contents are
 * read, while setting changes and hedge pass the bare reply to checkStatus. Start, stop and resume
 * use failed to cut the per-strategy statuses down to only the strategies that did not change. An
 * empty map therefore means every strategy in the request succeeded.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.trade.IFutureMarketMakingApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PStrategy;

import com.google.protobuf.Message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Futures and options strategies on FutureStrategyServiceDefine. Settings changes and the hedge
 * mark are answered with an OpStatus; start, stop and resume with each strategy's status.
 */
@Creatable
@Singleton
public class FutureMarketMakingApiImpl extends CallApi implements IFutureMarketMakingApi {
	/** The status of a strategy that changed as asked. */
	private static final int OK = 1;

	@Inject
	private TradeServiceDefines.FutureStrategyServiceDefine sd;

	/**
	 * The request rides in the event, action sends it over sd under the method name, and the reply
	 * is read back from the same event.
	 */
	private MEvent call(String method, Message req) throws MException {
		MEvent event = new MEvent();
		event.setObj(req);
		action(sd, method, event);
		return event;
	}

	/** The strategies whose status is not OK, by context id, with the error code as reason. */
	private static Map<String, String> failed(List<PStrategy.CtxStatus> list) {
		// LinkedHashMap keeps the reply's order; a context id listed twice keeps its first
		// position but takes the later reason.
		Map<String, String> map = new LinkedHashMap<>();
		for (PStrategy.CtxStatus s : list) {
			// Any status other than 1 counts as failed. For example, statuses [a:1, b:3] give {b:
			// the error code prefix followed by 3}, and an empty list gives an empty map.
			if (s.getStatus() != OK) {
				map.put(s.getContextId(), "错误码：" + s.getStatus());
			}
		}
		return map;
	}

	@Override
	public List<PStrategy.ContextSettings> getStrategy(PStrategy.GetCtxSettingsReq.Builder req) throws MException {
		// The caller passes a builder, and it is built only at the moment of sending.
		PStrategy.GetCtxSettingsResp resp = call(TradeServiceDefines.FutureStrategyServiceDefine.GET_CTX_SETTING, req.build())
				.getObj(PStrategy.GetCtxSettingsResp.class);
		checkStatus(resp.getStatus());
		return resp.getSettingsList();
	}

	@Override
	public void addStrategy(PStrategy.NewCtxSettingsReq req) throws MException {
		checkStatus(call(TradeServiceDefines.FutureStrategyServiceDefine.NEW_CTX_SETTING, req).getObj());
	}

	@Override
	public void updateStrategy(PStrategy.UpdateCtxSettingsReq req) throws MException {
		checkStatus(call(TradeServiceDefines.FutureStrategyServiceDefine.UPDATE_CTX_SETTING, req).getObj());
	}

	@Override
	public void delStrategy(PStrategy.DeleteCtxSettingsReq req) throws MException {
		checkStatus(call(TradeServiceDefines.FutureStrategyServiceDefine.DELETE_CTX_SETTING, req).getObj());
	}

	@Override
	public Map<String, String> startStrategy(PStrategy.StartContextReq req) throws MException {
		PStrategy.StartContextResp resp = call(TradeServiceDefines.FutureStrategyServiceDefine.START_CTX_SETTING, req)
				.getObj(PStrategy.StartContextResp.class);
		// A call refused as a whole throws here before failed runs; only an accepted call has its
		// per-strategy statuses sorted into failures.
		checkStatus(resp.getStatus());
		return failed(resp.getCtxStatusList());
	}

	@Override
	public Map<String, String> stopStrategy(PStrategy.StopContextReq req) throws MException {
		PStrategy.StopContextResp resp = call(TradeServiceDefines.FutureStrategyServiceDefine.STOP_CTX_SETTING, req)
				.getObj(PStrategy.StopContextResp.class);
		checkStatus(resp.getStatus());
		// Same reduction as start: the strategies that did not stop, by context id.
		return failed(resp.getCtxStatusList());
	}

	@Override
	public Map<String, String> resumeStrategy(PStrategy.ResumeContextReq req) throws MException {
		PStrategy.ResumeContextResp resp = call(TradeServiceDefines.FutureStrategyServiceDefine.RESUME_CTX_SETTING, req)
				.getObj(PStrategy.ResumeContextResp.class);
		checkStatus(resp.getStatus());
		return failed(resp.getCtxStatusList());
	}

	@Override
	public List<PStrategy.CrossOrder> getCrossOrder(PStrategy.GetCrossOrdersReq req) throws MException {
		PStrategy.GetCrossOrdersResp resp = call(TradeServiceDefines.FutureStrategyServiceDefine.GET_CROSS_ORDER, req)
				.getObj(PStrategy.GetCrossOrdersResp.class);
		checkStatus(resp.getStatus());
		// The cross orders are returned only after the reply's status has passed.
		return resp.getCrossOrderList();
	}

	@Override
	public List<PStrategy.SingleOrder> getSingleOrder(PStrategy.GetSingleOrdersReq req) throws MException {
		PStrategy.GetSingleOrdersResp resp = call(TradeServiceDefines.FutureStrategyServiceDefine.GET_SINGLE_ORDER, req)
				.getObj(PStrategy.GetSingleOrdersResp.class);
		return resp.getSingleOrderList();
	}

	@Override
	public void hedge(PStrategy.UpdateSingleOrdersReq req) throws MException {
		// Hedge sends UPDATE_SINGLE_ORDER, whose reply is a bare status; success returns nothing.
		checkStatus(call(TradeServiceDefines.FutureStrategyServiceDefine.UPDATE_SINGLE_ORDER, req).getObj());
	}
}

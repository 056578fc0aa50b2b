/*
 * Forwards ETF market-making strategy requests to a remote service. Every public method hands its
 * protobuf request to call with one of EtfMarketMakerServiceDefine's method names, then reads the
 * reply from the same event. Queries and start, stop, pause and resume unwrap a typed reply, check
 * its status and return its list. Add, update and delete pass the bare reply to checkStatus, so
 * they return nothing and can only throw.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.trade.IEtfMarketMakerApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PStrategy;

import com.google.protobuf.Message;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * ETF market-making strategies on EtfMarketMakerServiceDefine. Settings changes are answered with
 * an OpStatus; start, stop, pause and resume with each strategy's status.
 */
@Creatable
@Singleton
public class EtfMarketMakerApiImpl extends CallApi implements IEtfMarketMakerApi {
	/**
	 * The injected service define that call routes every request through; no method works until
	 * the context has set it.
	 */
	@Inject
	private TradeServiceDefines.EtfMarketMakerServiceDefine sd;

	/**
	 * Sends one request and waits for it: the request goes in as the event's object, action
	 * carries it over sd under the given method name, and the caller reads the reply from the same
	 * event afterwards.
	 */
	private MEvent call(String method, Message req) throws MException {
		MEvent event = new MEvent();
		event.setObj(req);
		action(sd, method, event);
		return event;
	}

	@Override
	public List<PStrategy.ContextSettings> getStrategy(PStrategy.GetCtxSettingsReq req) throws MException {
		PStrategy.GetCtxSettingsResp resp = call(TradeServiceDefines.EtfMarketMakerServiceDefine.GET_STRATEGY, req)
				.getObj(PStrategy.GetCtxSettingsResp.class);
		// The status is checked before the list is read, so a refused query surfaces as MException
		// rather than as an empty settings list.
		checkStatus(resp.getStatus());
		return resp.getSettingsList();
	}

	@Override
	public void addStrategy(PStrategy.NewCtxSettingsReq req) throws MException {
		// Here the reply is a status by itself, so the event's object goes to checkStatus untyped,
		// and success returns nothing.
		checkStatus(call(TradeServiceDefines.EtfMarketMakerServiceDefine.ADD_STRATEGY, req).getObj());
	}

	@Override
	public void updateStrategy(PStrategy.UpdateCtxSettingsReq req) throws MException {
		checkStatus(call(TradeServiceDefines.EtfMarketMakerServiceDefine.UPDATE_STRATEGY, req).getObj());
	}

	@Override
	public void delStrategy(PStrategy.DeleteCtxSettingsReq req) throws MException {
		checkStatus(call(TradeServiceDefines.EtfMarketMakerServiceDefine.DELETE_STRATEGY, req).getObj());
	}

	@Override
	public List<PStrategy.CtxStatus> startStrategy(PStrategy.StartContextReq req) throws MException {
		PStrategy.StartContextResp resp = call(TradeServiceDefines.EtfMarketMakerServiceDefine.START_STRATEGY, req)
				.getObj(PStrategy.StartContextResp.class);
		// This status covers the request as a whole; each strategy's own outcome stays in the
		// returned CtxStatus list, which is handed back unfiltered.
		checkStatus(resp.getStatus());
		return resp.getCtxStatusList();
	}

	@Override
	public List<PStrategy.CtxStatus> stopStrategy(PStrategy.StopContextReq req) throws MException {
		PStrategy.StopContextResp resp = call(TradeServiceDefines.EtfMarketMakerServiceDefine.STOP_STRATEGY, req)
				.getObj(PStrategy.StopContextResp.class);
		checkStatus(resp.getStatus());
		return resp.getCtxStatusList();
	}

	@Override
	public List<PStrategy.CtxStatus> pauseStrategy(PStrategy.PauseContextReq req) throws MException {
		PStrategy.PauseContextResp resp = call(TradeServiceDefines.EtfMarketMakerServiceDefine.PAUSE_STRATEGY, req)
				.getObj(PStrategy.PauseContextResp.class);
		checkStatus(resp.getStatus());
		return resp.getCtxStatusList();
	}

	@Override
	public List<PStrategy.CtxStatus> resumeStrategy(PStrategy.ResumeContextReq req) throws MException {
		PStrategy.ResumeContextResp resp = call(TradeServiceDefines.EtfMarketMakerServiceDefine.RESUME_STRATEGY, req)
				.getObj(PStrategy.ResumeContextResp.class);
		checkStatus(resp.getStatus());
		return resp.getCtxStatusList();
	}
}

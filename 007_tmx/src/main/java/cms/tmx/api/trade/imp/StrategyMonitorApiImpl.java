/*
 * Fetches live monitor indicators for one market, account and security in market-making exec mode.
 * The single method puts the injected base API's operation user on the request, sends it through
 * the inherited action call on the strategy monitor service, then reads the reply from the same
 * event and checks its status before returning the indicators.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IStrategyMonitorApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Each call builds its own event and request, and the fields hold only injected services, so one
 * shared instance can serve every call.
 */
@Creatable
@Singleton
public class StrategyMonitorApiImpl extends CallApi implements IStrategyMonitorApi {
	@Inject
	private IBaseApi baseApi;

	@Inject
	private TradeServiceDefines.StrategyMonitorServiceDefine ms;

	@Override
	public List<PStrategyMonitor.Indicator> GetRealTimeMonitior(String market, String accountId, String securityId) throws MException {

		MEvent event = new MEvent();

		// getting the operation user
		PBase.OpUser opUser = baseApi.getOpUser();

		PStrategyMonitor.GetRealTimeMonitiorValueReq.Builder builder = PStrategyMonitor.GetRealTimeMonitiorValueReq.newBuilder();

		builder.setOpUser(opUser);

		// setting the market, account, security and market making exec mode
		builder.setAccountId(accountId);
		builder.setMarket(market);
		builder.setSecurityId(securityId);
		builder.setExecModeType(PField.ExecModeType.EXEC_MODE_TYPE_MARKETMAKING);

		PStrategyMonitor.GetRealTimeMonitiorValueReq req = builder.build();

		// setting req as obj of the event
		event.setObj(req);

		// The reply replaces the request in the event, so it is read back from the same event
		// below.
		action(ms, "056", event);

		// extracting the response from the event object
		PStrategyMonitor.GetRealTimeMonitiorValueResp resp = event.getObj(PStrategyMonitor.GetRealTimeMonitiorValueResp.class);

		// The op status is checked before the indicator list is handed back.
		checkStatus(resp.getOpStatus());

		return resp.getIndicatorList();
	}
}

package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ITradePushApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.MxTopic;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TradePushApiImpl extends CallApi implements ITradePushApi {

	@Inject
	private IBaseApi baseApi;

	@Inject
	private TradeServiceDefines.TradePushServiceDefine tps;

	/**
	 * Subscribes the current operator user to trade pushes.
	 */
	@Override
	public void subscribe() throws MException {

		// 1. new event object creation to capture data.
		MEvent eSub = new MEvent();

		// 2. subscribe request builder initialisation
		PMisc.SubscribeReq.Builder builder = PMisc.SubscribeReq.newBuilder();

		// 3. putting the operation user into the subscribe request
		builder.setOpUser(baseApi.getOpUser());

		// 4. update the event with the subscribe request object.
		eSub.setObj(builder.build());

		// 5. sending out the subscribe request
		subscribe(tps, "101", eSub);

		// 6. check status code
		checkStatus(eSub.getObj());
	}

	@Override
	public String getItemPushTopic() {

		// topic built from the push service server code
		return new StringBuilder(MxTopic.UAP_PUSH).append(tps.getServerCode()).append("192").toString();
	}

}

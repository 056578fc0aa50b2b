/*
 * Loads the mappings between inner and external users under service code "803" on pssd. The
 * current operator's user id fills both the external and the inner user fields of the request and
 * is also set on the event under USER_ID. Market group "IB" is sent. checkStatus runs on the
 * response before its user data list is returned.
 */
package cms.tmx.api.data.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.data.IPartySubIDApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPartiesService;
import cms.tmx.define.MxDict;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PartySubIDApiImpl  extends CallApi implements IPartySubIDApi{

	@Inject
	private IBaseApi baseApi;
	
	@Inject
	private TradeServiceDefines.PartySubIDServiceDefine pssd;

	
	@Override
	public List<PPartiesService.InnerUserToExtUserData> loadAll() throws MException {
		MEvent event = new MEvent();
		PPartiesService.GetInnerUserToExtUserReq.Builder builder = PPartiesService.GetInnerUserToExtUserReq.newBuilder();
		builder.setExtUserId(baseApi.getOpUser().getUserId());
		builder.setMarketGrp("IB");
		builder.setInnerUserId(baseApi.getOpUser().getUserId());
		event.put(MxDict.USER_ID, baseApi.getOpUser().getUserId());
		event.setObj(builder.build());

		action(pssd, "803", event);
		PPartiesService.GetInnerUserToExtUserRsp rsp = event.getObj(PPartiesService.GetInnerUserToExtUserRsp.class);

		checkStatus(rsp.getStatus());
		// The list comes straight from the protobuf message, which protobuf-java exposes as
		// unmodifiable.
		return rsp.getUserDataList();
	}

}

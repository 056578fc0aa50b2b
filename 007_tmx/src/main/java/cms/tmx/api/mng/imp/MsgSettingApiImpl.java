/*
 * Forwards caller-built message-setting requests to the message setting service, one operation per
 * method, and checks each returned status before returning. The caller supplies the whole request,
 * so unlike the other API classes here no operator is stamped on it.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IMsgApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.misc.PMisc;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MsgSettingApiImpl extends CallApi implements IMsgApi {

	@Inject
    private MngServiceDefines.MsgSettingServiceDefine msg;

    @Override
    public String addMsgSettingReq(PMisc.NewMsgSettingReq req) throws MException {
        MEvent event = new MEvent();
        event.setObj(req);
        this.action(msg, "195", event);
        checkStatus(event.getObj());
        return PBase.OpStatus.class.cast(event.getObj()).getData();
    }

    @Override
    public void updateMsgSettingReq(PMisc.UpdateMsgSettingReq req) throws MException {
    	MEvent event = new MEvent();
        event.setObj(req);
        this.action(msg, "196", event);
        checkStatus(event.getObj());
    }

	@Override
	public void deleteMsgSettingReq(PMisc.DeleteMsgSettingReq req) throws MException {
		MEvent event = new MEvent();
        event.setObj(req);
        this.action(msg, "197", event);
        checkStatus(event.getObj());
	}

	@Override
	public PMisc.GetMsgSettingsResp getMsgSettingReq(PMisc.GetMsgSettingsReq req) throws MException {
		MEvent event = new MEvent();
        event.setObj(req);
        this.action(msg, "198", event);
        PMisc.GetMsgSettingsResp resp = PMisc.GetMsgSettingsResp.class.cast(event.getObj());
        checkStatus(resp.getStatus());
        return resp;
	}

}

/*
 * Reads and updates the password expiry control through the user service. Each call sends a
 * request with the operator from bmi through the inherited action with usd, then checks the reply
 * held in the same MEvent.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.ISystemApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.user.PUserControl;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SystemApiImpl extends CallApi implements ISystemApi {
	@Inject private BaseApiImpl bmi;
	@Inject private MngServiceDefines.UserServiceDefine usd;

	@Override
	public PUserControl.PwdExpiredCtrl GetPwdCtrlReq() throws MException {
		MEvent event = new MEvent();
		PUserControl.GetPwdCtrlReq.Builder pwdCtrlBuilder = PUserControl.GetPwdCtrlReq.newBuilder();
		pwdCtrlBuilder.setOpUser(bmi.getOpUser());
		PUserControl.GetPwdCtrlReq obj = pwdCtrlBuilder.build();
		event.setObj(obj);
		
		
		action(usd, "159", event);
		PUserControl.GetPwdCtrlResp resp = event.getObj(PUserControl.GetPwdCtrlResp.class);
		checkStatus(resp.getStatus());
		// The control is returned after the reply's status has been checked.
		return resp.getPwdControl();
	}

	@Override
	public void UpdatePwdCtrlReq(PUserControl.PwdExpiredCtrl pwdCtrl) throws MException {
		MEvent event = new MEvent();
		PUserControl.UpdatePwdCtrlReq.Builder updateBuilder = PUserControl.UpdatePwdCtrlReq.newBuilder();
		updateBuilder.setOpUser(bmi.getOpUser());
		updateBuilder.setPwdControl(pwdCtrl);
		
		event.setObj(updateBuilder.build());
		action(usd,"168",event);
		// The reply is checked as a raw object, and nothing is returned.
		checkStatus(event.getObj());
	}

}

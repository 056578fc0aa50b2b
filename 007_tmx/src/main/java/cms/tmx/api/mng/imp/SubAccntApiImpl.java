/*
 * Sub account calls spread over three services: sub fund accounts go to fsd, sub security accounts
 * to secd, and sub accounts themselves to ssd. Every method builds a request with the operator
 * from bmi plus the given market group or account data. It sends the request through the inherited
 * action with the matching service and a request code, then reads an OpStatus or a typed reply
 * from the same MEvent and checks its status. The methods share no state beyond the injected
 * collaborators and need no call order.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.ISubAccntApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.message.PSecAccntService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.account.PSubAccnt;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SubAccntApiImpl extends CallApi implements ISubAccntApi {
	@Inject private BaseApiImpl bmi;
	/**
	 * The three service definitions are not interchangeable, and each method passes the one
	 * matching its request type.
	 */
	@Inject private MngServiceDefines.SubAccntServiceDefine ssd;
	@Inject private MngServiceDefines.FundAccntServiceDefine fsd;
	@Inject private MngServiceDefines.SecAccntServiceDefine secd;
	
	@Override
	public String newSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String marketGrp) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.NewSubFundAccntReq.Builder newSub = PFundAccntService.NewSubFundAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setMarketGrp(marketGrp);
		newSub.setSubFundAccnt(subFundAccnt);
		event.setObj(newSub.build());

		action(fsd,"246",event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
		// A null data field is turned into an empty string, so this method never returns null.
		return opStatus.getData() == null ? "" : opStatus.getData();
	}

	@Override
	public String newSubAccnt(PSubAccnt.SubAccnt subAccnt) throws MException {
		MEvent event = new MEvent();
		PSubAccnt.NewSubAccntReq.Builder newSub = PSubAccnt.NewSubAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setSubAccnt(subAccnt);
		
		event.setObj(newSub.build());
		action(ssd,"131",event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
		// Unlike newSubFundAccnt, the data string is returned as it comes.
		return opStatus.getData();
	}

	@Override
	public void updateSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String marketGrp) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.UpdateSubFundAccntReq.Builder newSub = PFundAccntService.UpdateSubFundAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setMarketGrp(marketGrp);
		newSub.setSubFundAccnt(subFundAccnt);
		event.setObj(newSub.build());

		action(fsd,"248",event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		// The status is only checked, and no value goes back to the caller.
		checkStatus(opStatus);
	}

	@Override
	public void deleteSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String marketGrp) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.NewSubFundAccntReq.Builder newSub = PFundAccntService.NewSubFundAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setMarketGrp(marketGrp);
		newSub.setSubFundAccnt(subFundAccnt);
		event.setObj(newSub.build());

		action(fsd,"247",event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
	}

	@Override
	public void newSubSecAccnt(List<PAccount.SubSecAccnt> subSecAccnts, String marketGrp) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.NewSubSecAccntReq.Builder newSub = PSecAccntService.NewSubSecAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setMarketGrp(marketGrp);
		// Every account in the list is sent in one request under a single market group.
		newSub.addAllSubSecAccnt(subSecAccnts);
		event.setObj(newSub.build());

		action(secd,"251",event);
		PBase.OpStatus obj = event.getObj(PBase.OpStatus.class);
		checkStatus(obj);
	}

	@Override
	public void updateSubSecAccnt(List<PAccount.SubSecAccnt> subSecAccnts, String marketGrp) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.UpdateSubSecAccntReq.Builder newSub = PSecAccntService.UpdateSubSecAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setMarketGrp(marketGrp);
		newSub.addAllSubSecAccnt(subSecAccnts);
		event.setObj(newSub.build());

		action(secd,"253",event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
	}

	@Override
	public void deleteSubSecAccnt(PAccount.SubSecAccnt subSecAccnt, String marketGrp, String market) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.DeleteSubSecAccntReq.Builder newSub = PSecAccntService.DeleteSubSecAccntReq.newBuilder();
		newSub.setOpUser(bmi.getOpUser());
		newSub.setMarketGrp(marketGrp);
		newSub.setSubSecAccnt(subSecAccnt);
		event.setObj(newSub.build());

		action(secd,"252",event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
	}

	@Override
	public PSubAccnt.SubAccnt GetSubAccntIdsViaExtAccnt(int option, String accnt) throws MException {
		MEvent event = new MEvent();
		PSubAccnt.GetSubAccntIdsViaExtAccntReq.Builder builder = PSubAccnt.GetSubAccntIdsViaExtAccntReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		// option is sent as a raw enum number through the generated setOptionValue setter.
		builder.setOptionValue(option);
		builder.setExtAccntId(accnt);
		event.setObj(builder.build());
		
		action(ssd,"134",event);
		PSubAccnt.GetSubAccntIdsViaExtAccntResp resp = event.getObj(PSubAccnt.GetSubAccntIdsViaExtAccntResp.class);
		checkStatus(resp.getStatus());
		List<PSubAccnt.SubAccnt> list = resp.getSubAccntList();
		// Only the first sub account is returned even when the reply lists several, and an empty
		// list gives null.
		if(list.size() > 0){
			return list.get(0);
		}else{
			return null;
		}
	}

}

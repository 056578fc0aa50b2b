/*
 * Client side of external fund account and sub-fund account management. Each method builds a
 * request carrying the operator from BaseApiImpl and a market group, sends it through action with
 * the injected FundAccntServiceDefine, and reads the reply from the same MEvent. The list methods
 * start from BaseApiImpl's default page. They recurse through private helpers that append each
 * page to a shared result list until the reply's total row count is covered. The single lookups
 * send one request and return the first match or null.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.proto.PBase;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FundAccountApiImpl extends CallApi implements IFundAccountApi {

	/**
	 * Used only to log each fetched page in QueryFundByPage.
	 */
	private static final Logger logger = LogManager.getLogger(FundAccountApiImpl.class);
	
	@Inject
	private BaseApiImpl bmi;
	
	@Inject
	private MngServiceDefines.FundAccntServiceDefine fundApi;
	
	@Override
	public int addFundAccount(PAccount.ExtFundAccnt fundAccount, String type) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.NewExtFundAccntReq.Builder  builderReq = PFundAccntService.NewExtFundAccntReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.setExtFundAccnt(fundAccount);
		builderReq.setMarketGrp(type);		
		PFundAccntService.NewExtFundAccntReq req = builderReq.build(); 
		event.setObj(req);
		action(fundApi, "236", event);
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getStatus();
	}

	@Override
	public int updateFundAccount(PAccount.ExtFundAccnt fundAccount, String type) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.UpdateExtFundAccntReq.Builder  builderReq = PFundAccntService.UpdateExtFundAccntReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.setExtFundAccnt(fundAccount);
		builderReq.setMarketGrp(type);
		PFundAccntService.UpdateExtFundAccntReq req =  builderReq.build(); 
		event.setObj(req);
		action(fundApi, "238", event);
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		// checkStatus throws on a failed status, so the returned int is reached only when the
		// update passes that check.
		checkStatus(event.getObj());
		return status.getStatus();
	}
	
	
	@Override
	public int updateFundAccount(ArrayList<PFundAccntService.AccntToProduct> accToPros,String type) throws MException{
		MEvent event = new MEvent();
		PFundAccntService.UpdateExtFundAccntReq.Builder  builderReq = PFundAccntService.UpdateExtFundAccntReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.setMarketGrp(type);
		builderReq.addAllAccntToProduct(accToPros);
		PFundAccntService.UpdateExtFundAccntReq req =  builderReq.build(); 
		event.setObj(req);
		action(fundApi, "238", event);
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		checkStatus(event.getObj());
		return status.getStatus();
	}

	@Override
	public List<PAccount.ExtFundAccnt> getFundAccountList(String id, String type) throws MException {
		List<PAccount.ExtFundAccnt> fundList = new ArrayList<PAccount.ExtFundAccnt>();
		PBase.Page defPage=bmi.getDefPage();
		int i=0;
		QueryFundByPage(fundList, id, type, defPage, i);
		return fundList;
	}
	
	// Fetches one page and recurses while the total row count exceeds the rows fetched so far
	private void QueryFundByPage(List<PAccount.ExtFundAccnt> fundList,String id, String type, PBase.Page defPage,int i) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.GetExtFundAccntsReq.Builder  hBuilder = PFundAccntService.GetExtFundAccntsReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setParentAccntId(id);
		hBuilder.setMarketGrp(type);
		hBuilder.setPage(defPage);
		event.setObj(hBuilder.build());
		action(fundApi, "239", event);
		PFundAccntService.GetExtFundAccntsResp resp=event.getObj(PFundAccntService.GetExtFundAccntsResp.class);
		checkStatus(resp.getStatus());
		fundList.addAll(resp.getExtFundAccntList());
		
		logger.error("根据type获取资金账户列表： type: "+type+" list:"+resp.getExtFundAccntList());
		
		// Pre-increment makes i the count of pages fetched so far. With page size 100 and total
		// 250, the checks are 250 > 100 and 250 > 200, which fetch start rows 101 and 201. Then
		// 250 > 300 fails and recursion stops.
		if(resp.getPage().getTotalRow()>defPage.getPageSize()*(++i)){
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize()*i+1);
			QueryFundByPage(fundList, id, type, pageBuilder.build(), i);
		}
	}


	

	@Override
	public PAccount.ExtFundAccnt getFundAccount(PAccount.ExtFundAccnt fundAcc) throws MException {
		MEvent event = new MEvent();
		PBase.Page defPage=bmi.getDefPage();
		PFundAccntService.GetExtFundAccntsReq.Builder  hBuilder = PFundAccntService.GetExtFundAccntsReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setExtAccntId(fundAcc.getExtAccntId());
		hBuilder.setMarketGrp(fundAcc.getMarketGrp());
		hBuilder.setPage(defPage);
		event.setObj(hBuilder.build());
		action(fundApi, "239", event);
		PFundAccntService.GetExtFundAccntsResp resp=event.getObj(PFundAccntService.GetExtFundAccntsResp.class);
		checkStatus(resp.getStatus());
		if(resp.getExtFundAccntList().size()>0){
			return resp.getExtFundAccntList().get(0);
		}
		return null;
	}

	@Override
	public PAccount.ExtFundAccnt getFundAccount(String parentId,String grp,String currency) throws MException {
		MEvent event = new MEvent();
		PBase.Page defPage=bmi.getDefPage();
		PFundAccntService.GetExtFundAccntsReq.Builder  hBuilder = PFundAccntService.GetExtFundAccntsReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setParentAccntId(parentId);
		hBuilder.setMarketGrp(grp);
		hBuilder.setCurrencyId(currency);
		hBuilder.setPage(defPage);
		event.setObj(hBuilder.build());
		action(fundApi, "239", event);
		PFundAccntService.GetExtFundAccntsResp resp=event.getObj(PFundAccntService.GetExtFundAccntsResp.class);
		checkStatus(resp.getStatus());
		if(resp.getExtFundAccntList().size()>0){
			return resp.getExtFundAccntList().get(0);
		}
		return null;
	}
	
	
	
	

	@Override
	public List<PAccount.SubFundAccnt> getSubFundAccountList(String marketGrp,PAccount.SubFundAccnt subFundAccnt)
			throws MException {
		List<PAccount.SubFundAccnt> fundList = new ArrayList<PAccount.SubFundAccnt>();
		PBase.Page defPage=bmi.getDefPage();
		int i=0;
		querySubFundByPage(fundList,marketGrp,subFundAccnt,defPage,i);
		return fundList;
	}
	
	private void querySubFundByPage(List<PAccount.SubFundAccnt> subFundAccntListResult, String marketGrp,
			PAccount.SubFundAccnt subFundAccnt, PBase.Page defPage, int i) throws MException {
		MEvent event = new MEvent();
		PFundAccntService.GetSubFundAccntsReq.Builder  hBuilder = PFundAccntService.GetSubFundAccntsReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setMarketGrp(marketGrp);
		hBuilder.setSubFundAccnt(subFundAccnt);
		hBuilder.setPage(defPage);
		event.setObj(hBuilder.build());
		action(fundApi, "249", event);
		PFundAccntService.GetSubFundAccntsResp resp=event.getObj(PFundAccntService.GetSubFundAccntsResp.class);
		checkStatus(resp.getStatus());
		subFundAccntListResult.addAll(resp.getSubFundAccntList());
		// Paging follows the same rule as QueryFundByPage: recurse while total rows exceed page
		// size times pages fetched, with each next request starting one past the rows already
		// read.
		if(resp.getPage().getTotalRow()>defPage.getPageSize()*(++i)){
			PBase.Page.Builder pageBuilder=defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize()*i+1);
			querySubFundByPage(subFundAccntListResult,marketGrp,subFundAccnt,pageBuilder.build(),i);
		}
		
	}

}

/*
 * Security account calls to the security account service: listing external security accounts for a
 * fund account, listing sub security accounts, adding and deleting external accounts, and
 * triggering a sync for an investor. Each call builds a request with the operator from bmi, sends
 * it through the inherited action with sec and a request code, and reads the reply back from the
 * same MEvent. Both list methods start from bmi's default page and recurse, appending each page's
 * rows to one list until the reported total row count is covered.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PSecAccntService;
import cms.tmx.datatype.proto.PBase;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SecAccountApiImpl extends CallApi implements ISecAccountApi {
	@Inject private BaseApiImpl bmi;
	@Inject private MngServiceDefines.SecAccntServiceDefine sec;
	
	@Override
	public List<PAccount.ExtSecAccnt> getSecAccountList(PAccount.ExtFundAccnt fund) throws MException {
		List<PAccount.ExtSecAccnt> secList = new ArrayList<PAccount.ExtSecAccnt>();
		PBase.Page defPage = bmi.getDefPage();
		// Paging starts at index 0, and the helper fills secList in place.
		querySecAccountByPage(secList, fund, defPage, 0);
		return secList;
	}
	
	
	/**
	 * i counts the pages already requested, and the recursion depth equals the number of pages.
	 * The market group and external account id are taken from the fund account and resent with
	 * every page.
	 */
	private void querySecAccountByPage (List<PAccount.ExtSecAccnt> secList, PAccount.ExtFundAccnt fund, PBase.Page defPage, int i) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.GetExtSecAccntsReq.Builder  hBuilder =  PSecAccntService.GetExtSecAccntsReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setMarketGrp(fund.getMarketGrp());
		hBuilder.setExtAccntId(fund.getExtAccntId());
		hBuilder.setPage(defPage);
		event.setObj(hBuilder.build());
		
		action(sec,"244",event);
		PSecAccntService.GetExtSecAccntsResp resp = event.getObj(PSecAccntService.GetExtSecAccntsResp.class);
		event.getObj(PSecAccntService.GetExtSecAccntsResp.class);
		checkStatus(resp.getStatus());
		secList.addAll(resp.getExtSecAccntList());
		// ++i runs before the multiplication, so i becomes the number of pages fetched so far.
		// With a page size of 50 and 120 total rows, the first check has i at 1 and 120 > 50
		// holds. The second has i at 2 and 120 > 100 holds. The third has i at 3 and 120 > 150
		// fails, so three requests are sent.
		if (resp.getPage().getTotalRow() > defPage.getPageSize() * ++i) {
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// Start rows are 1-based, so the page after i fetched pages begins at pageSize * i +
			// 1, for example 51 and then 101. toBuilder keeps the current page's other settings.
			pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
			querySecAccountByPage(secList, fund, pageBuilder.build(), i);
		}
	}


	@Override
	public PBase.OpStatus addSecAccount(PAccount.ExtSecAccnt secAccnt, String marketGrp, String market) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.NewExtSecAccntReq.Builder  hBuilder =  PSecAccntService.NewExtSecAccntReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setMarketGrp(marketGrp);
		hBuilder.setMarket(market);
		hBuilder.setExtSecAccnt(secAccnt);
		event.setObj(hBuilder.build());
		
		action(sec,"241",event);
		checkStatus(event.getObj());
		// After the status check, the same reply is cast to OpStatus and returned. A reply of any
		// other type would fail the cast with ClassCastException.
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status;
	}

	@Override
	public PBase.OpStatus delSecAccount(PAccount.ExtSecAccnt secAccnt) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.DeleteExtSecAccntReq.Builder  hBuilder =  PSecAccntService.DeleteExtSecAccntReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());   
		// Market, account id and market group are all read from the passed account, so all three
		// must be set on it.
		hBuilder.setMarket(secAccnt.getMarket());
		hBuilder.setExtSecAccntId(secAccnt.getExtSecAccntId());
		hBuilder.setMarketGrp(secAccnt.getMarketGrp());
		event.setObj(hBuilder.build());
		
		action(sec,"242",event);
		checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status;
	}

	@Override
	public List<PAccount.SubSecAccnt> getSubSecAccounts(String marketGrp, PAccount.SubSecAccnt subSecAccnt) throws MException {
		List<PAccount.SubSecAccnt> secAccountsList = new ArrayList<PAccount.SubSecAccnt>();
		PBase.Page defPage = bmi.getDefPage();
		querySubSecAccountsByPage(secAccountsList, marketGrp, subSecAccnt, defPage,0);
		return secAccountsList;
	}


	/**
	 * Pages the same way as querySecAccountByPage, resending the same sub account filter and
	 * market group each time. At a page size of 50 with 120 total rows, the default page is
	 * followed by start rows 51 and 101.
	 */
	private void querySubSecAccountsByPage(List<PAccount.SubSecAccnt> secList, String marketGrp, PAccount.SubSecAccnt subSecAccnt, PBase.Page defPage, int i) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.GetSubSecAccntsReq.Builder  hBuilder =  PSecAccntService.GetSubSecAccntsReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.setMarketGrp(marketGrp);
		hBuilder.setSubSecAccnt(subSecAccnt);
		hBuilder.setPage(defPage);
		event.setObj(hBuilder.build());
		
		action(sec,"254",event);
		PSecAccntService.GetSubSecAccntsResp resp = event.getObj(PSecAccntService.GetSubSecAccntsResp.class);
		checkStatus(resp.getStatus());
		secList.addAll(resp.getSubSecAccntList());
		if (resp.getPage().getTotalRow() > defPage.getPageSize() * ++i) {
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize() * i+1);
			querySubSecAccountsByPage(secList,marketGrp,subSecAccnt, pageBuilder.build(), i);
		}
	}

	@Override
	public PBase.OpStatus syncExtsecAccnts(String investorId, String marketGrp, int seq) throws MException {
		MEvent event = new MEvent();
		PSecAccntService.SyncExtSecAccntsReq.Builder sb = PSecAccntService.SyncExtSecAccntsReq.newBuilder();
		sb.setOpUser(bmi.getOpUser());
		sb.setInvestorId(investorId);
		sb.setMarketGrp(marketGrp);
		sb.setSeq(seq);
		event.setObj(sb.build());
		action(sec, "245", event);
		PSecAccntService.SyncExtSecAccntsResp resp = event.getObj(PSecAccntService.SyncExtSecAccntsResp.class);
		checkStatus(resp.getStatus());
		// The reply's status is both checked and handed back to the caller.
		return resp.getStatus();
	}
}

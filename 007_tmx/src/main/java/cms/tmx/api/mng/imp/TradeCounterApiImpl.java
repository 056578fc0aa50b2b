/*
 * Collects every trade counter by requesting pages from the trade counter service. Paging starts
 * with bmi's default page and recurses until the reply's total row count is covered, and all pages
 * are appended to the one list created in queryTradeCounter.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.ITradeCounterApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PMiscService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TradeCounterApiImpl extends CallApi implements ITradeCounterApi {
	@Inject private BaseApiImpl bmi;
	@Inject private MngServiceDefines.TradeCounterDefine pf;
	
	@Override
	public List<PMiscService.TradeCounter> queryTradeCounter() throws MException {
		List<PMiscService.TradeCounter> list = new ArrayList<PMiscService.TradeCounter>();
		PBase.Page defPage = bmi.getDefPage();
		queryTradeCounterByPage(list, defPage, 0);
		return list;
	}
	
	
	/**
	 * i is the number of pages already requested, and secList receives the trade counters in
	 * place.
	 */
	private void queryTradeCounterByPage (List<PMiscService.TradeCounter> secList,  PBase.Page defPage, int i) throws MException {
		MEvent event = new MEvent();
		PMiscService.GetTradeCountersReq.Builder  builder =  PMiscService.GetTradeCountersReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setPage(defPage);
		event.setObj(builder.build());
		action(pf, "001", event);
		PMiscService.GetTradeCountersResp resp = event.getObj(PMiscService.GetTradeCountersResp.class);
		checkStatus(resp.getStatus());
		secList.addAll(resp.getTradecounterList());
		// With a page size of 20 and 45 total rows, the check runs at i = 1 (45 > 20), at i = 2
		// (45 > 40) and at i = 3 (45 > 60 fails). Pages therefore start at the default row, then
		// at 21 and 41.
		if (resp.getPage().getTotalRow() > defPage.getPageSize() * ++i) {
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
			queryTradeCounterByPage(secList, pageBuilder.build(), i);
		}
	}

}

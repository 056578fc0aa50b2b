/*
 * Adds, lists and deletes business reference data through the trade counter define, with codes
 * "009", "012" and "010". Add and delete build single-item requests from the instance lists
 * busiList and idList, clearing them first. Listing fills busiList by recursive paging and then
 * returns a copy. Both lists are instance fields, shared by every caller of this singleton.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IBusinessRefApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PMiscService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BusinessRefApiImpl extends CallApi implements IBusinessRefApi {
	@Inject
	private BaseApiImpl baseApi;
	@Inject
	private MngServiceDefines.TradeCounterDefine tcd;

	/**
	 * Scratch buffer that holds only the last added item or the rows of the last listing. addBusi
	 * and getBusiList clear it when they start.
	 */
	private List<PMiscService.BusinessRefData> busiList = new LinkedList<PMiscService.BusinessRefData>();

	private List<String> idList = new ArrayList<String>();

	@Override
	public void addBusi(PMiscService.BusinessRefData build) throws MException {
		// Clearing first makes the add request carry exactly this one item and no leftovers from
		// an earlier call.
		busiList.clear();
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PMiscService.AddBusinessRefDataReq.Builder pBuilder = PMiscService.AddBusinessRefDataReq.newBuilder();
		busiList.add(build);
		pBuilder.setOpUser(opUser);
		pBuilder.addAllBusinessData(busiList);
		event.setObj(pBuilder.build());
		action(tcd, "009", event);
		checkStatus(event.getObj());
	}

	@Override
	public List<PMiscService.BusinessRefData> getBusiList() throws MException {
		// getBusiList returns a copy of this field list, so a later call does not touch the list
		// held by earlier callers.
		busiList.clear();
		// Paging starts from the default page, and index counts the pages already fetched.
		PBase.Page page = baseApi.getDefPage();
		int index = 0;
		queryBusiPage(page, index);
		return new LinkedList<PMiscService.BusinessRefData>(busiList);
	}

	private void queryBusiPage(PBase.Page queryPage, int index) throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PMiscService.GetBusinessRefDataReq.Builder pBuilder = PMiscService.GetBusinessRefDataReq.newBuilder();
		pBuilder.setOpUser(opUser);
		pBuilder.setPage(queryPage);
		event.setObj(pBuilder.build());
		action(tcd, "012", event);
		PMiscService.GetBusinessRefDataResp resp = event.getObj(PMiscService.GetBusinessRefDataResp.class);
		checkStatus(resp.getStatus());
		busiList.addAll(resp.getBusinessDataList());
		// With page size 20 and 45 rows: 45 > 20 gives start row 21, 45 > 40 gives start row 41,
		// and 45 > 60 stops. Each page's rows are appended to busiList before recursing.
		if (resp.getPage().getTotalRow() > queryPage.getPageSize() * (++index)) {
			PBase.Page.Builder pageBuilder = queryPage.toBuilder();
			pageBuilder.setStartRow(queryPage.getPageSize() * index + 1);
			queryBusiPage(pageBuilder.build(), index);
		}
	}

	@Override
	public void delBusi(PMiscService.BusinessRefData build) throws MException {
		// Clearing first makes the delete request carry only this record's id.
		idList.clear();
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		idList.add(build.getId());
		PMiscService.DeleteBusinessRefDataReq.Builder pBuilder = PMiscService.DeleteBusinessRefDataReq.newBuilder();
		pBuilder.setOpUser(opUser);
		pBuilder.addAllId(idList);
		event.setObj(pBuilder.build());
		action(tcd, "010", event);
		checkStatus(event.getObj());
	}
}

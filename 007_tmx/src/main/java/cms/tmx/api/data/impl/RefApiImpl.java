/*
 * Builds security-list and reference-version requests for the reference data service and stamps
 * each one with the operator from baseApi. Each request goes through the inherited action call
 * with the rs service definition, and the response status is checked before results are read.
 * loadRefData follows the server's next-id pagination and gathers the items from every page into
 * one list. loadRefRate makes a single call and returns the raw SecurityList. Instrument filters
 * are attached only for certain request types.
 */
package cms.tmx.api.data.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.DataServiceDefines;
import cms.tmx.api.data.IRefApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.refdata.PRefDataService;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class RefApiImpl extends CallApi implements IRefApi {

	/**
	 * Supplies the operator identity set on every outgoing request.
	 */
	@Inject
	private IBaseApi baseApi;

	@Inject
	private DataServiceDefines.RefServiceDefine rs;

	@Override
	public List<PRefData.SecListItem> loadRefData(int reqType, String market, String secType, String subType,
			List<PComponent.Instrument> listins) throws MException {

		PRefData.SecurityListRequest.Builder builder = PRefData.SecurityListRequest.newBuilder();

		builder.setOpUser(this.baseApi.getOpUser());
		builder.setMarketId(market);
		builder.setSecurityListRequestType(reqType);

		// 全部
		if (listins == null) {
			// With no instrument list, one instrument built from secType and subType is the
			// filter, and it is attached only for request types 1 and 6. A supplied listins is
			// sent only for type 12. Any other combination sends no instrument at all.
			PComponent.Instrument.Builder builderInst = PComponent.Instrument.newBuilder();
			builderInst.setSecurityType(secType);
			builderInst.setSecuritySubType(subType);
			List<PComponent.Instrument> listc = new ArrayList<PComponent.Instrument>();
			listc.add(builderInst.build());
			// 品种查询/证券搜索
			if (reqType == 1 || reqType == 6)
				builder.addAllInstrument(listc);
		} else { // 根据证券查询品种
			// 证券列表
			if (reqType == 12)
				builder.addAllInstrument(listins);
		}

		PRefData.SecurityList listSec = null;

		PBase.Pager.Builder pagerBuilder = PBase.Pager.newBuilder();
		pagerBuilder.setStartRow(0);
		// Start row 0 with the largest page size asks for everything in one page; further pages
		// are requested only through the next id in each response's pagination.
		pagerBuilder.setPageSize(Integer.MAX_VALUE);

		// The first request carries next id "1", and each later request reuses the id from the
		// previous reply. For example, a reply with hasMore true and nextId "2" triggers a second
		// call with "2".
		String index = "1";

		List<PRefData.SecListItem> list = new LinkedList<PRefData.SecListItem>();
		do {
			pagerBuilder.setNextId(index);

			builder.setPager(pagerBuilder.build());

			MEvent event = new MEvent();
			event.setObj(builder.build());
			this.action(this.rs, "250", event);

			listSec = event.takeObj(PRefData.SecurityList.class);

			// The status is checked before this page's next id or items are read.
			checkStatus(listSec.getOpStatus());

			index = listSec.getPagination().getNextId();

			list.addAll(listSec.getSecListItemList());

		} while (listSec != null && listSec.getPagination().getHasMore());

		return list;
	}

	@Override
	public PRefData.SecurityList loadRefRate(int reqType, String market, String secType, String subType) throws MException {
		// Delegates with no start date and no market code for the instrument.
		return this.loadRefRate(reqType, market, secType, subType, null, null);
	}

	@Override
	public PRefData.SecurityList loadRefRate(int reqType, String market, String secType, String subType, String date,
			String hkmarket) throws MException {

		PRefData.SecurityListRequest.Builder builder = PRefData.SecurityListRequest.newBuilder();

		builder.setOpUser(this.baseApi.getOpUser());
		builder.setMarketId(market);
		builder.setSecurityListRequestType(reqType);

		if (!StringUtils.isEmpty(date))
			builder.setStartDate(date);

		PComponent.Instrument.Builder builderInst = PComponent.Instrument.newBuilder();
		builderInst.setSecurityType(secType);
		builderInst.setSecuritySubType(subType);
		if (!StringUtils.isEmpty(hkmarket))
			builderInst.setMarket(hkmarket);
		List<PComponent.Instrument> listc = new ArrayList<PComponent.Instrument>();
		// The filter is attached for types 1 and 6 regardless of hkmarket, and for type 10 only
		// when hkmarket is non-empty, because && binds tighter than ||. For example, type 10 with
		// an empty hkmarket sends no instrument.
		listc.add(builderInst.build());
		// 品种查询/证券搜索
		if (reqType == 1 || reqType == 6 || reqType == 10 && !StringUtils.isEmpty(hkmarket))
			builder.addAllInstrument(listc);

		PRefData.SecurityList listSec = null;

		MEvent event = new MEvent();
		event.setObj(builder.build());
		this.action(this.rs, "250", event);

		listSec = event.takeObj(PRefData.SecurityList.class);

		checkStatus(listSec.getOpStatus());

		return listSec;
	}

	@Override
	public String getRefDataVersion() throws MException {

		PRefDataService.RefDataVersionReq.Builder build = PRefDataService.RefDataVersionReq.newBuilder();
		build.setOpUser(this.baseApi.getOpUser());

		MEvent event = new MEvent();
		event.setObj(build.build());

		this.action(rs, "255", event);

		PRefDataService.RefDataVersionResp res = event.takeObj(PRefDataService.RefDataVersionResp.class);

		this.checkStatus(res.getOpStatus());

		// Returns the update version string only after the response status has been checked.
		return res.getUpdateVersion();

	}

}

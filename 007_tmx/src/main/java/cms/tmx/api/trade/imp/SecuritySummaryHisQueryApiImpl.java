package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ISecuritySummaryHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * History summaries, looped over pages kept in the page info; T only carries through to
 * IHisQueryPageInfo.
 */
@Creatable
public class SecuritySummaryHisQueryApiImpl<T> extends CallApi implements ISecuritySummaryHisQueryApi<T> {

	@Inject
	private IBaseApi baseApi;

	@Inject
	private TradeServiceDefines.TransPosiServiceDefine qs;

	@Override
	public List<PCashService.ExtAccntSecuritySummary> queryHisSummary(IHisQueryPageInfo<T> page, Integer i) throws MException {

		// create a new MEvent object
		MEvent event = new MEvent();

		// fetch the opUser information
		PBase.OpUser opUser = baseApi.getOpUser();

		// sets the info in GetExtAccntSecuritySummaryReq.Builder:
		PCashService.GetExtAccntSecuritySummaryReq.Builder builder = PCashService.GetExtAccntSecuritySummaryReq.newBuilder();
		builder.setOpUser(opUser);
		builder.setMarketGrp(page.getMarketGrp());
		builder.setBeginDate(page.getBeginDate());
		builder.setEndDate(page.getEndDate());
		builder.setSecurityId(page.getSecurityId());
		// Product ids are added only when the list is non-empty; a null list throws here.
		if (page.getProductIdList().size() > 0) {
			builder.addAllProductId(page.getProductIdList());
		}
		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
		List<PCashService.ExtAccntSecuritySummary> list = new LinkedList<>();
		// Response object
		PCashService.GetExtAccntSecuritySummaryResp resp = null;

		// page loop
		page.initParam();

		// do-while sends at least one request, even when the total is zero.
		do {

			// page update logic in the page info
			page.updatePage(pageBuilder);

			// add the built page to the request builder
			builder.setPage(pageBuilder.build());

			// setting the request object to the obj param of the event
			event.setObj(builder.build());

			// Invoke api call
			action(qs, "275", event);

			// read the response object from the event
			resp = event.getObj(PCashService.GetExtAccntSecuritySummaryResp.class);

			checkStatus(resp.getStatus());

			// Add the extended account security summary list to the local list object
			list.addAll(resp.getExtAccntSecSummaryList());

			// adjust modulus parameter by the difference between requested and returned page size
			page.setMod(page.getMod() + pageBuilder.getPageSize() - resp.getPage().getPageSize());

			// adjust start row parameter for later paging
			page.setStart(page.getStart() - pageBuilder.getPageSize() + resp.getPage().getPageSize());

		} while (page.hasNext(resp.getPage().getTotalRow()));

		return list;
	}

	@Override
	public List<PCashService.SubAccntSecuritySummary> querySubHisSummary(IHisQueryPageInfo<T> page, Integer i) throws MException {

		// create a new MEvent object
		MEvent event = new MEvent();

		// fetch the opUser information
		PBase.OpUser opUser = baseApi.getOpUser();

		// sets the info in GetSubAccntSecuritySummaryReq.Builder:
		PCashService.GetSubAccntSecuritySummaryReq.Builder builder = PCashService.GetSubAccntSecuritySummaryReq.newBuilder();
		builder.setOpUser(opUser);
		builder.setMarketGrp(page.getMarketGrp());
		builder.setBeginDate(page.getBeginDate());
		builder.setEndDate(page.getEndDate());
		builder.setSecurityId(page.getSecurityId());
		// Portfolio ids are added only when the list is non-empty; a null list throws here.
		if (page.getPortfolioIdList().size() > 0) {
			builder.addAllPortfolioId(page.getPortfolioIdList());
		}
		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
		List<PCashService.SubAccntSecuritySummary> list = new LinkedList<>();
		// Response object
		PCashService.GetSubAccntSecuritySummaryResp resp = null;

		// page loop
		page.initParam();
		
		
		do {

			// page update logic in the page info
			page.updatePage(pageBuilder);

			// add the built page to the request builder
			builder.setPage(pageBuilder.build());

			// setting the request object to the obj param of the event
			event.setObj(builder.build());

			// Invoke api call
			action(qs, "284", event);

			// read the response object from the event
			resp = event.getObj(PCashService.GetSubAccntSecuritySummaryResp.class);

			checkStatus(resp.getStatus());

			// Add the sub account security summary list to the local list object
			list.addAll(resp.getSubAccntSecSummaryList());

			// adjust modulus parameter by the difference between requested and returned page size
			page.setMod(page.getMod() + pageBuilder.getPageSize() - resp.getPage().getPageSize());

			// adjust start row parameter for later paging
			page.setStart(page.getStart() - pageBuilder.getPageSize() + resp.getPage().getPageSize());

		} while (page.hasNext(resp.getPage().getTotalRow()));

		return list;
	}

}

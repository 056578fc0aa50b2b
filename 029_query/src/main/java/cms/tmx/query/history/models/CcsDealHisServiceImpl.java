/*
 * Loads historical deal records and deal summaries through injected query APIs. Each returned
 * message becomes a domain object via the deal factory, is enriched through the query model, and
 * is handed to the caller's HisQueryPage. Messages whose created object is not the expected
 * CcsDeal or CcsDealSum type are dropped. Summaries also get an incurred amount computed from side
 * and fee, and group names resolved through the asset-group cache. The getAll methods copy the
 * caller's filters into a fresh page, run a probe query, and rerun it in full when the probe finds
 * more than one page.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IDealHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.Deal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Built by the e4 injector on demand; every collaborator arrives through field injection, so the
 * fields stay null if the class is created with new.
 */
@Creatable
public class CcsDealHisServiceImpl implements ICcsDealHisService{

	@Inject
	protected IDealHisQueryApi<CcsDeal> dealHisQueryApi;
	
	@Inject
	protected IDealHisQueryApi<CcsDealSum> dealSumHisQueryApi;
	
	@Inject
	protected MObjFactory of;
	@Inject
	protected QueryModel model;
	@Inject
	private DealFactory factory;
	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;

	@Override
	public void query(HisQueryPage<CcsDeal> queryPage) throws MException {
		List<CcsDeal> list = new LinkedList<>();
		// Fetches the raw messages for the date range and filters held in queryPage.
		List<POrderService.Execution> listInfo = dealHisQueryApi.queryHisDeals(queryPage, 0);
		for(POrderService.Execution info : listInfo) {
			// The factory picks the concrete Deal subtype from the message and update copies the
			// message fields into it; only CcsDeal results are kept.
			Deal deal =  factory.create(info);
			deal.update(info);
			if(deal instanceof CcsDeal) {
				CcsDeal ccsDeal = CcsDeal.class.cast(deal);
				model.afterUpdate(ccsDeal);
				model.getDealPrice(ccsDeal);
				list.add(ccsDeal);
			}
		}
		// The page receives only the kept rows, so its data can be shorter than the message list.
		queryPage.updateData(list);
	}

	@Override
	public void queryDealSum(HisQueryPage<CcsDealSum> queryPage) throws MException {
		List<CcsDealSum> list = new LinkedList<>();
		List<PAssetService.ExecutionsCollect> listInfo = dealSumHisQueryApi.queryHisDealsSum(queryPage, 0);
		for(PAssetService.ExecutionsCollect info : listInfo) {
			Deal deal =  factory.create(info);
			deal.update(info);
			
			// For a non-interval query every row is labelled with the whole range, so begin B and
			// end E give "B-E"; this is set before the type check.
			if(!queryPage.isInverval()) {
				deal.setSumDate(queryPage.getBeginDate() + "-" + queryPage.getEndDate());
			}
			
			if(deal instanceof CcsDealSum) {
				CcsDealSum ccsDeal = CcsDealSum.class.cast(deal);
				model.afterUpdateSum(ccsDeal);
				ccsDeal.setIncurredAmt(getIncurredAmt(ccsDeal));
				
				// Both group fields hold ids on entry and are overwritten with cached names; the
				// portfolio value is cut at the first underscore, so "abc_2" is looked up as
				// "abc", and a value without one is looked up whole; a null portfolio group name
				// throws here.
				ccsDeal.setAccntGrpName(assetGrpMng.getCacheAsset(ccsDeal.getAccntGrpName()));
				ccsDeal.setPortGrpName(assetGrpMng.getCacheAsset(ccsDeal.getPortGrpName().split("_")[0]));
				list.add(ccsDeal);
			}
		}
		queryPage.updateData(list);
	}
	
	private double getIncurredAmt(CcsDealSum ccsDeal) {
		double amt = 0;
		// Char labels match by code value: '1' is 49, 'G' 71, 'P' 80, 'S' 83; so raw side "49" or
		// "201" gives done amount plus fee, e.g. 1000 + 5 = 1005, and any other side gives 1000 -
		// 5 = 995.
		int side = StringUtils.parseInt(ccsDeal.getSide().getRaw());
		switch(side) {
		case '1':
		case 'G':
		case 'P':
		case 'S':
		case 201:
			amt = ccsDeal.getDoneAmount() + ccsDeal.getRealFee();
			break;
		default:
			amt = ccsDeal.getDoneAmount() - ccsDeal.getRealFee();
			break;
		}
		return amt;
	}
	
	@Override
	public void queryAlgoDeal(HisQueryPage<CcsDeal> param) throws MException {
		List<CcsDeal> list = new LinkedList<>();
		// Algo deals come from a separate API call and skip getDealPrice.
		List<POrderService.Execution> listInfo = dealHisQueryApi.queryAlgoDeals(param);
		for(POrderService.Execution info : listInfo) {
			Deal deal =  factory.create(info);
			deal.update(info);
			if(deal instanceof CcsDeal) {
				CcsDeal ccsDeal = CcsDeal.class.cast(deal);
				model.afterUpdate(ccsDeal);
				list.add(ccsDeal);
				
			}
		}
		param.updateData(list);
	}

	@Override
	public HisQueryPage<CcsDeal> getAllCcsData(HisQueryPage<CcsDeal> pageCcs) throws MException {
		// A fresh page leaves the caller's own paging state untouched.
		HisQueryPage<CcsDeal> page = new HisQueryPage<>();
		page.setCurrentPage(1);
		// Page size 1 makes the first query a probe that fills the total count and page count.
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setExtAccntIdList(pageCcs.getExtAccntIdList());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setAssetGrpIdList(pageCcs.getAssetGrpIdList());
		page.setAssetsGrpIdList(pageCcs.getAssetsGrpIdList());
		page.setSecurityId(pageCcs.getSecurityId());
		query(page);
		int pageCount = page.getPageCount();
		// With more than one page the query reruns with the page size raised to the total, e.g.
		// 350 rows give page size 350; otherwise the probe result is returned.
		if(pageCount > 1) {
			page.setPageSize((int)page.getTotalCount());
			page.setDefaultQuerySize(100);
			page.setCurrentPage(1);
			query(page);
		}
		return page;
	}
	
	@Override
	public HisQueryPage<CcsDealSum> getAllCcsSumData(HisQueryPage<CcsDealSum> pageCcs) throws MException {
		HisQueryPage<CcsDealSum> page = new HisQueryPage<>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setExtAccntIdList(pageCcs.getExtAccntIdList());
		page.setPortfolioIdList(pageCcs.getPortfolioIdList());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setAssetGrpIdList(pageCcs.getAssetGrpIdList());
		page.setAssetsGrpIdList(pageCcs.getAssetsGrpIdList());
		
		page.setSecurityId(pageCcs.getSecurityId());
		// Copying the interval flag makes queryDealSum label rows the way the caller's page would.
		page.setInverval(pageCcs.isInverval());
		
		queryDealSum(page);
		int pageCount = page.getPageCount();
		if(pageCount > 1) {
			page.setPageSize((int)page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			queryDealSum(page);
		}
		return page;
	}

}

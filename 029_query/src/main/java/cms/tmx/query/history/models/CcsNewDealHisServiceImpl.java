/*
 * Fetches execution records over the newer HTTP order service, paging through the results, and
 * converts each into an ObExecution for the caller's page. query builds a GetExecutionsReq from
 * the page's filters, requests fragments until the page reports no more, tags each execution with
 * a display unit from getUnit, then wraps it. The raw and wrapped lists are instance fields
 * cleared at the start of every query, so they hold only the latest query's rows. getAllCcsData
 * probes with page size 1 and reruns with the page size set to the total when more than one page
 * exists.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IDealHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecution;
import cms.tmx.http.data.GetExecutionsReq;
import cms.tmx.http.data.GetExecutionsResp;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.query.history.ICcsNewDealHisService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsNewDealHisServiceImpl implements ICcsNewDealHisService{

	@Inject
	protected IDealHisQueryApi<CcsDeal> dealHisQueryApi;
	
	@Inject
	protected IDealHisQueryApi<CcsDealSum> dealSumHisQueryApi;
	
	@Inject
	protected MObjFactory of;
	@Inject
	protected QueryModel model;

	/**
	 * Raw executions of the latest query, cleared at its start and exposed through getList.
	 */
	private List<Execution> list = new ArrayList<>();
	
	/**
	 * Wrapped rows handed to the page by the latest query.
	 */
	private List<ObExecution> obList = new ArrayList<>();
	@Inject
	private HttpBaseApi baseApi;
	@Inject
	private OrderServiceNewApi api;

	@Override
	public void query(HisQueryPage<ObExecution> page) throws MException, IOException {
		// Clearing first keeps rows of an earlier call out of this result.
		list.clear();
		obList.clear();
		GetExecutionsReq req = new GetExecutionsReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup(page.getMarketGrp());
		Instrument instrument = new Instrument();
		instrument.setSecurityId(page.getSecurityId());
		req.setInstrument(instrument);
		// Dimension must be non-null: "1" filters by accounts only, "2" and "7" by accounts and
		// portfolios, and any other value sends neither.
		if(page.getDimension().equals("1")) {
			req.setExtCashAccntId(page.getNewAccntIdList());
		}else if(page.getDimension().equals("2")) {
			req.setExtCashAccntId(page.getNewAccntIdList());
			req.setPortfolioId(page.getPortfolioIdList());
		} else if (page.getDimension().equals("7")) {
			req.setExtCashAccntId(page.getNewAccntIdList());
			req.setPortfolioId(page.getPortfolioIdList());
		}
		req.setBeginDate(page.getBeginDate());
		req.setEndDate(page.getEndDate());
		
		page.initParam();
		Fragment fragment = new Fragment();
		fragment.setOffset(1);
		fragment.setSize(page.getPageSize());
		req.setFragment(fragment);
		GetExecutionsResp resp = null;
		// Rows are gathered fragment by fragment; page.updatePage and page.hasNext decide the next
		// fragment and when to stop from each response's total, and the do-while always sends at
		// least one request.
		do {
			page.updatePage(fragment);
			req.setFragment(fragment);
			resp = api.getNewDeals(req);
			list.addAll(resp.getData());
		} while(page.hasNext(resp.getTotal()));
		// Each execution gets its extra fields and a unit from its security type and market before
		// being wrapped.
		for(Execution exe : list) {
			exe.setExtraFields();
			exe.setUnit(getUnit(exe.getInstrument().getSecurityType(), exe.getInstrument().getMarket()));
			ObExecution obDeal = new ObExecution();
			obDeal.update(exe);
			obList.add(obDeal);
		}
		page.updateData(obList);
	}
	
	/**
	 * STOCK or OIS give "股"; BOND, STD_BOND, REPO or PLEDGE give "手" on XSHG and "张" on XSHE; FUND
	 * gives "份" on any market; anything else, including null or a bond type on another market,
	 * gives an empty string, e.g. ("REPO", "XSHE") returns "张".
	 */
	public static String getUnit(String secType, String market) {
		if (!"STOCK".equals(secType) && !"OIS".equals(secType)) {
			if ("BOND".equals(secType) && "XSHG".equals(market) || "STD_BOND".equals(secType) && "XSHG".equals(market)
					|| "REPO".equals(secType) && "XSHG".equals(market)
					|| "PLEDGE".equals(secType) && "XSHG".equals(market)) {
				return "手";
			} else if ("BOND".equals(secType) && "XSHE".equals(market) || "STD_BOND".equals(secType) && "XSHE".equals(market)
					|| "REPO".equals(secType) && "XSHE".equals(market)
					|| "PLEDGE".equals(secType) && "XSHE".equals(market)) {
				return "张";
			} else if ("FUND".equals(secType)) {
				return "份";
			} else {
				return "";
			}
		} else {
			return "股";
		}
	}
	
	private double getIncurredAmt(CcsDealSum ccsDeal) {
		double amt = 0;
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
	public HisQueryPage<ObExecution> getAllCcsData(HisQueryPage<ObExecution> pageCcs) throws MException, IOException {
		HisQueryPage<ObExecution> page = new HisQueryPage<>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		// The new account ids and portfolio ids copied here are what query reads for dimensions 1,
		// 2 and 7.
		page.setNewAccntIdList(pageCcs.getNewAccntIdList());
		page.setPortfolioIdList(pageCcs.getPortfolioIdList());
		page.setExtAccntIdList(pageCcs.getExtAccntIdList());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setAssetGrpIdList(pageCcs.getAssetGrpIdList());
		page.setAssetsGrpIdList(pageCcs.getAssetsGrpIdList());
		page.setNewCashAccntId(pageCcs.getNewCashAccntId());
		page.setSecurityId(pageCcs.getSecurityId());
		query(page);
		int pageCount = page.getPageCount();
		// The rerun clears and refills the shared lists, so the returned page reflects the second
		// pass only.
		if(pageCount > 1) {
			page.setPageSize((int)page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			query(page);
		}
		return page;
	}

	/**
	 * Returns the field itself, so the next query clears and refills what the caller holds.
	 */
	public List<Execution> getList() {
		return list;
	}

	/**
	 * A list set here is the one the next query clears and fills.
	 */
	public void setList(List<Execution> list) {
		this.list = list;
	}


}

/*
 * Fetches historical orders from the newer HTTP order service and turns them into ObOrder rows for
 * a HisQueryPage. query and queryOtc both build a GetOrdersReq from the page filters, pull
 * 200-record fragments until the page reports no more, fill display fields on each order and wrap
 * it. They differ in buffering and unit lookup: query collects through the MxPageList field and
 * resolves units from reference data, while queryOtc collects into its own cleared lists and uses
 * the static security-type table. getAllCcsData routes OTC market groups to queryOtc and the rest
 * to query, probing with page size 1 before fetching everything.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.ObOrder;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxPageList;
import cms.tmx.query.history.ICcsNewOrderHisService;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsNewOrderHisServiceImpl extends OrderHisModel<ObOrder> implements ICcsNewOrderHisService {
	
	@Inject
	private OrderFactory factory;
	@Inject
	private HttpBaseApi baseApi;
	protected boolean isUnfinishedOrder = false;
	@Inject
	private OrderServiceNewApi api;
	@Inject
	private IRefDataMng refMng;
	
	protected List<ObOrder> list = new ArrayList<>();
	/**
	 * Buffer for query's raw orders, cleared before each fetch loop and refreshed by
	 * updatePageList after the rows are wrapped.
	 */
	protected MxPageList<Order, ObOrder> mxlist = new MxPageList<Order, ObOrder>(500, ObOrder.class);
	/**
	 * Raw and wrapped buffers for queryOtc, cleared at the start of each call.
	 */
	private List<Order> otcList = new ArrayList<>();
	private List<ObOrder> obOtcList = new ArrayList<>();
	
	@Override
	public void query(HisQueryPage<ObOrder> page) throws MException, IOException {
		GetOrdersReq req = new GetOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup(page.getMarketGrp());
		Instrument instrument = new Instrument();
		instrument.setSecurityId(page.getSecurityId());
		req.setInstrument(instrument);
		List<String> extCashAccntIdList = new ArrayList<>();
		List<String> portfolioIdList = new ArrayList<>();
		// Dimension must be non-null; the account list is always sent and is empty unless the
		// dimension is 1, 2 or 7, while portfolios are sent only for 2 and 7.
		if(page.getDimension().equals("1")) {
			extCashAccntIdList.addAll(page.getNewAccntIdList());
		}else if(page.getDimension().equals("2")) {
			portfolioIdList.addAll(page.getPortfolioIdList());
			extCashAccntIdList.addAll(page.getNewAccntIdList());
			req.setPortfolioId(portfolioIdList);
			req.setExtCashAccntId(extCashAccntIdList);
		} else if (page.getDimension().equals("7")) {
			extCashAccntIdList.addAll(page.getNewAccntIdList());
			req.setPortfolioId(page.getPortfolioIdList());
		}
		req.setExtCashAccntId(extCashAccntIdList);
		req.setBeginDate(page.getBeginDate());
		req.setEndDate(page.getEndDate());
		
		page.initParam();
		Fragment fragment = new Fragment();
		fragment.setOffset(1);
		// Fragments hold 200 orders regardless of the page size; page.hasNext stops the loop from
		// each response's total, and at least one request is always made.
		fragment.setSize(200);
		GetOrdersResp resp = null;
		mxlist.clear();
		do {
			page.updatePage(fragment);
			req.setFragment(fragment);
			resp = api.getOrders(req);
			mxlist.addAll(resp.getData());
		} while(page.hasNext(resp.getTotal()));
		List<ObOrder> arrayList = new ArrayList<>();
		
		// Each order gets its user name from its user id, a market name from its market id, a unit
		// from reference data and cancel error text before wrapping.
		for(Order order : mxlist.getList()) {
			order.setExtraFields();
			order.setUserName(userService.getUserName(order.getUserId()).get());
			order.setMarket(MarketUtils.getMarketNameById(order.getInstrument().getMarket()));
			order.setDonePercent(order.getDonePercent());
			order.setUnit(getUnit(order.getInstrument()));
			order.setCxlErrInfo(transfersErrInfo(order));//新接口返回的错误信息code，这里转换为错误消息名字
			ObOrder obOrder = new ObOrder();
			obOrder.update(order);
			arrayList.add(obOrder);
		}
		mxlist.updatePageList();
		// The rows given to the page come from arrayList, built fresh on every call.
		page.updateData(arrayList);
	}

	/**
	 * OIS instruments are resolved through reference data: for a ConvertibleBond item, subtype
	 * "新股申购" maps to STOCK, "可转债申购" to BOND and any other to FUND; an OIS item of another class
	 * keeps OIS; the security type must be non-null.
	 */
	public String getUnit(Instrument inst) {
		String type = inst.getSecurityType();
		if(inst.getSecurityType().equals("OIS")) {
			RefItem refItem = refMng.getItem(inst.getSecurityType(), inst.getMarket(), inst.getSecurityId());
			// Casting through Object lets the instanceof test and cast compile whatever the
			// relation between the declared types.
			if((Object) refItem instanceof ConvertibleBond) {
				ConvertibleBond bond = (ConvertibleBond) (Object) refItem;
				if("新股申购".equals(bond.getSubType())) {
					type = "STOCK";
				}else if("可转债申购".equals(bond.getSubType())) {
					type = "BOND";
				}else {
					type = "FUND";
				}
			}
		}
		String market = inst.getMarket();
		return QueryUtils.getUnit(type, market);
	}

	@Override
	public void queryOtc(HisQueryPage<ObOrder> page) throws MException, IOException {
		otcList.clear();
		obOtcList.clear();
		GetOrdersReq req = new GetOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup(page.getMarketGrp());
		Instrument instrument = new Instrument();
		instrument.setSecurityId(page.getSecurityId());
		req.setInstrument(instrument);
		// Unlike query, the account list is set only for dimensions 1, 2 and 7, so other
		// dimensions leave it unset in the request.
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
		fragment.setSize(200);
		GetOrdersResp resp = null;
		do {
			page.updatePage(fragment);
			req.setFragment(fragment);
			resp = api.getOrders(req);
			otcList.addAll(resp.getData());
		} while(page.hasNext(resp.getTotal()));
		for(Order order : otcList) {
			order.setExtraFields();
			order.setUserName(userService.getUserName(order.getUserId()).get());
			order.setMarket(MarketUtils.getMarketNameById(order.getInstrument().getMarket()));
			order.setDonePercent(order.getDonePercent());
			// Units here come from the static table, where OIS counts as "股", not from reference
			// data.
			order.setUnit(getUnit(order.getInstrument().getSecurityType(), order.getInstrument().getMarket()));
			order.setCxlErrInfo(transfersErrInfo(order));//新接口返回的错误信息code，这里转换为错误消息名字
			ObOrder ob = new ObOrder();
			ob.update(order);
			obOtcList.add(ob);
		}
		page.updateData(obOtcList);
	}
	
	/**
	 * ("BOND", "XSHG") gives "手", ("PLEDGE", "XSHE") gives "张", ("FUND", any market) gives "份",
	 * STOCK and OIS give "股", and everything else, including null, gives an empty string.
	 */
	public static String getUnit(String secType, String market) {
		//OIS也算到股
		if (!"STOCK".equals(secType) && !"OIS".equals(secType)) {
			if (("BOND".equals(secType) && "XSHG".equals(market))
					|| ("STD_BOND".equals(secType) && "XSHG".equals(market))
					|| ("REPO".equals(secType) && "XSHG".equals(market))
					|| ("PLEDGE".equals(secType) && "XSHG".equals(market))) {
				return "手";
			} else if (("BOND".equals(secType) && "XSHE".equals(market))
					|| ("STD_BOND".equals(secType) && "XSHE".equals(market))
					|| ("REPO".equals(secType) && "XSHE".equals(market))
					|| ("PLEDGE".equals(secType) && "XSHE".equals(market))) {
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
	
	@Override
	public Set<ObOrder> queryInstuctionOrder(List<String> accId, String dimension, Instruction instr, String beginDate,
			String endDate) throws MException {
		Set<ObOrder> setOrder = new HashSet<>();
		return setOrder;
	}

	@Override
	public void queryAlgoOrder(HisQueryPage<ObOrder> orderPage) throws MException {
		
	}



	@Override
	public void queryOneCcsOrder(HisQueryPage<ObOrder> orderPage, String parentId) throws MException {
		
	}

	@Override
	public HisQueryPage<ObOrder> getAllCcsData(HisQueryPage<ObOrder> pageCcs) throws MException, IOException {
		// A fresh page leaves the caller's paging untouched; page size 1 makes the first pass a
		// probe that fills the total count and page count.
		HisQueryPage<ObOrder> page = new HisQueryPage<>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setNewAccntIdList(pageCcs.getNewAccntIdList());
		page.setPortfolioIdList(pageCcs.getPortfolioIdList());
		page.setExtAccntIdList(pageCcs.getExtAccntIdList());
		page.setNewCashAccntId(pageCcs.getNewCashAccntId());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setAssetGrpIdList(pageCcs.getAssetGrpIdList());
		
		page.setSecurityId(pageCcs.getSecurityId());
		// Routing follows the caller's market group: exactly "OTC" goes to queryOtc, anything
		// else, null included, goes to query.
		if("OTC".equals(pageCcs.getMarketGrp())) {
			queryOtc(page);
		}else {
			query(page);
		}
		int pageCount = page.getPageCount();
		// The second pass uses the same route and runs only when the probe reports more than one
		// page, with the page size raised to the total count, e.g. 450 orders give page size 450.
		if(pageCount > 1) {
			page.setPageSize((int)page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			if("OTC".equals(pageCcs.getMarketGrp())) {
				queryOtc(page);
			}else {
				query(page);
			}
		}
		return page;
	}

	
}

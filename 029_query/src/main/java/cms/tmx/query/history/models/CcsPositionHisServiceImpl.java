/*
 * Loads historical positions for a HisQueryPage, reading account-level or sub-account records
 * according to the page's dimension code. It then enriches each position with its share of total
 * capital stock, price, group name and, for dimensions "1" and "2", its share of net value. query
 * stores the dimension, end date, date string and response summary in fields that
 * queryNewMarketItem, queryMarketItem and getCollect read later, so query must run first.
 * queryMarketItem refreshes today's prices and recomputes market value, net share and cost-based
 * percentages. It is scheduled after each query and can run again through queryNewMarketItem. Net
 * values are fetched page by page into accntMap and portMap, keyed by id and trading day.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.ExtPositionsHisResp;
import cms.tmx.api.SubPositionsHisResp;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PPositionService.ExtPosition;
import cms.tmx.datatype.message.PPositionService.PositionCollect;
import cms.tmx.datatype.message.PPositionService.SubPosition;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.ExtAccntDetail;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.entity.trade.PortfolioDetail;
import cms.tmx.entity.trade.Position;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.history.ICcsPositionHisService;
import cms.tmx.query.utils.QueryByPage;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("unchecked")
public class CcsPositionHisServiceImpl extends PositionHisModel<CcsPosition>
		implements ICcsPositionHisService {

	@Inject
	protected PositionFactory factory;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private IMarketDataMng marketMng;

	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;

	/**
	 * Built on first use by getPledgeCode and then kept for the life of the instance.
	 */
	private Set<String> pledgeSet;

	/**
	 * Captured once, when the instance is created. query formats it as yyyyMMdd into dateString,
	 * so text equality and compareTo against trading days and end dates follow calendar order.
	 */
	private Date date = new Date();

	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	private String dateString;
	
	/**
	 * Summary taken from the most recent query response and returned by getCollect; it is null
	 * before the first query.
	 */
	private PositionCollect collect;

	/**
	 * query sets this to true just before it schedules queryMarketItem, and every queryMarketItem
	 * run sets it back to false at its end. While it is true, queryMarketItem skips the price and
	 * net-value refresh.
	 */
	private boolean firstQuery;

	@Inject
	protected MScheduler sdFullQuery;

	private static final int FULL_QUERY_INTERVAL = 3000;

	@Inject
	private IBaseApi baseApi;

	@Inject
	private AccountDetailServiceImpl accountDetailService;

	@Inject
	private PortfolioDetailServiceImpl portfDetailService;

	/**
	 * Keys are "investorId,tradingDate" here and "portfolioId,tradingDate" in portMap. query
	 * clears and refills the map for its dimension; queryMarketItem adds to it and overwrites
	 * entries with the same key.
	 */
	private Map<String, ExtAccntDetail> accntMap = new HashMap<String, ExtAccntDetail>();

	private Map<String, PortfolioDetail> portMap = new HashMap<String, PortfolioDetail>();

	/**
	 * dimension and endDate keep the last query's page values for the later refresh in
	 * queryMarketItem.
	 */
	private String dimension;

	private String endDate;

	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	}

	@Override
	public synchronized void query(HisQueryPage<CcsPosition> queryPage) throws MException {
		List<CcsPosition> list = new LinkedList<>();
		queryPage.getDataList().clear();
		
		dateString = format.format(date);
		dimension = queryPage.getDimension();
		endDate = queryPage.getEndDate();
		Set<String> dateSet = new HashSet<>();

		// Dimensions "1" and "6" read account-level positions. Factory results that are not
		// CcsPosition are dropped.
		if ("1".equals(queryPage.getDimension()) 
				|| "6".equals(queryPage.getDimension())) {
			ExtPositionsHisResp hisResp = positionHisQueryApi.queryHisPositions(queryPage);
			List<ExtPosition> listInfo = hisResp.getList();
			collect = hisResp.getCollect();

			for (ExtPosition info : listInfo) {
				Position posi = factory.create(info);
				model.afterUpdate(posi);
				if (posi instanceof CcsPosition) {
					CcsPosition ccs = CcsPosition.class.cast(posi);
					calculateStockPercent(ccs);
					model.getPositionPrice(ccs);
					if (!StringUtils.isEmpty(ccs.getAccntGrpName())) {
						ccs.setAccntGrpName(assetGrpMng.getCacheAsset(ccs.getAccntGrpName()));
					}
					
					// Distinct trading days are collected so that net values are fetched once per
					// day rather than once per position.
					dateSet.add(ccs.getTradingDay());
					list.add(CcsPosition.class.cast(posi));
				}
				
				
			}
		} 
		else if ("7".equals(queryPage.getDimension())) {
			SubPositionsHisResp hisResp = positionHisQueryApi.queryHisPosiPort(queryPage);
			List<SubPosition> listInfo = hisResp.getList();
			collect = hisResp.getCollect();

			for (SubPosition info : listInfo) {
				CcsPortfPosition posi = factory.create(info);
				calculateStockPercent(posi);
				model.afterUpdate(posi);
				model.getPositionPrice(posi);

				// The group name is looked up by the part of the sub-account id before the first
				// underscore: "G1_A" uses "G1", and an id without an underscore is used whole.
				// This branch collects no trading days.
				posi.setAccntGrpName(assetGrpMng.getCacheAsset(posi.getSubAccntId().split("_")[0]));
				list.add(posi);
			}
		} else {
			SubPositionsHisResp hisResp = positionHisQueryApi.queryHisPosiPort(queryPage);
			List<SubPosition> listInfo = hisResp.getList();
			collect = hisResp.getCollect();

			for (SubPosition info : listInfo) {
				CcsPortfPosition posi = factory.create(info);
				calculateStockPercent(posi);
				model.afterUpdate(posi);
				model.getPositionPrice(posi);
				dateSet.add(posi.getTradingDay());
				list.add(posi);
			}
		}
		
		// A failure in any net-value lookup is logged, and the positions are still returned
		// without a net share.
		try {
			if ("1".equals(queryPage.getDimension())) {
				accntMap.clear();

				// A day equal to dateString is queried with empty begin and end dates; any other
				// day uses that day as both bounds.
				for (String da : dateSet) {
					if (da.equals(dateString)) {
						queryAccDetail("", "");
					} else {
						queryAccDetail(da, da);
					}
				}

				for (CcsPosition ccs : list) {
					StringBuilder sb = new StringBuilder();
					String key = sb.append(ccs.getInvestorId()).append(",").append(ccs.getTradingDay()).toString();
					// The net share is the position's value times its exchange rate, as a percent
					// of net value, rounded to two decimals. A value of 50,000 at rate 1 against a
					// net value of 1,000,000 gives round(500,000,000 / 1,000,000) / 100 = 5.0. A
					// missing or zero net value leaves the share unset.
					if (accntMap.get(key) != null && accntMap.get(key).getNetValue().doubleValue() != 0.00) {
						double precent = Math.round((ccs.getCapitalization() * ccs.getExchangeRate() * 10000)
								/ accntMap.get(key).getNetValue().doubleValue())
								/ 100.00;
						ccs.setNet(precent);
					}
				}
			} else if ("2".equals(queryPage.getDimension())) {
				portMap.clear();

				for (String da : dateSet) {
					if (da.equals(dateString)) {
						queryPortfDetail("", "");
					}else {
						queryPortfDetail(da, da);
					}
				}

				for (CcsPosition ccs : list) {
					// Only CcsPortfPosition rows carry a portfolio id, so other rows get no net
					// share.
					if (ccs instanceof CcsPortfPosition) {
						CcsPortfPosition posi = CcsPortfPosition.class.cast(ccs);

						StringBuilder sb = new StringBuilder();
						String key = sb.append(posi.getPortfolioId()).append(",").append(posi.getTradingDay())
								.toString();

						if (portMap.get(key) != null && portMap.get(key).getNetAsset().doubleValue() != 0.00) {
							double precent = Math.round((posi.getCapitalization() * posi.getExchangeRate() * 10000)
									/ portMap.get(key).getNetAsset().doubleValue())
									/ 100.00;
							posi.setNet(precent);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("查询净值失败").append(e.getMessage()).toString(), e);
		}

		// Because the flag is raised before scheduling, the scheduled run skips the refresh and
		// only recomputes cost-based percentages, unless another run clears the flag first.
		firstQuery = true;

		sdFullQuery.schedule(event -> queryMarketItem(list));

		queryPage.updateData(list);
	}

	/**
	 * The window is in whole hours: hours 9 through 16 are accepted, so 16:59 passes and 17:00
	 * does not.
	 */
	private int amB = 9;
	private int pmE = 16;

	private boolean timeIsValid(int time) {
		if (time >= amB && time <= pmE) {
			return true;
		}
		return false;
	}

	@Override
	public void queryNewMarketItem(List<CcsPosition> posList) {
		// Refreshes only while the last query's end date is today's date string or later and the
		// current hour is in the window. dateString and endDate are set only by query.
		if (dateString.compareTo(endDate) <= 0 && timeIsValid(LocalDateTime.now().getHour())) {
			queryMarketItem(posList);
		}
	}

	private static final String PLEDGE = "PLEDGE";

	/**
	 * Built from the PLEDGE reference items by taking each item's standard code; later calls
	 * return the same set.
	 */
	public Set<String> getPledgeCode() {
		if (pledgeSet == null) {
			pledgeSet = new HashSet<>();
			List<RefItem> list = (List<RefItem>) refMng.getItems(new String[] { PLEDGE });
			for (RefItem item : list) {
				PledgeInfo info = (PledgeInfo) (Object) item;
				pledgeSet.add(info.getStdCode());
			}
		}
		return pledgeSet;
	}

	public synchronized void queryMarketItem(List<CcsPosition> posList) {
		// The price and net-value refresh runs only when the flag is clear and the last query
		// ended on the date in dateString.
		if (!firstQuery && endDate.equals(dateString)) {
			List<RefItem> listItem = new LinkedList<>();
			for (CcsPosition t : posList) {
				// Only rows for that date are priced; rows for earlier days keep the prices they
				// were loaded with.
				if (!dateString.equals(t.getTradingDay())) {
					continue;
				}

				RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
				// SHSC/SZSC items are keyed by security type plus market
				if ("SHSC".equals(t.getMarket().getRaw()) || "SZSC".equals(t.getMarket().getRaw())) {
					item = refMng.getItem(new StringBuilder(String.valueOf(t.getSecType())).append(t.getMarket().getRaw()).toString(), t.getMarket().getRaw(), t.getSecId());
				}
				if (item != null) {
					listItem.add(item);
				}
			}

			Gears gears = new Gears();
			gears.setBuy(new int[] {0});
			// New prices are requested only when at least one reference item was found.
			if (!listItem.isEmpty()) {
				marketMng.queryNewPriceIn5Seconds(listItem, gears);
			}
			// Net values for today are reloaded so the net share below uses them. A failure is
			// logged, and the calculation continues with whatever the maps already hold.
			try {
				if ("1".equals(dimension)) {
					queryAccDetail("", "");
				} else if ("2".equals(dimension)) {
					queryPortfDetail("", "");
				}
			} catch (MException e) {
				logger.error(new StringBuilder("查询净值失败").append(e.getMessage()).toString(), e);
			}
		}

		for (CcsPosition posi : posList) {
			if (!firstQuery && dateString.equals(posi.getTradingDay())) {
				RefItem refItem = null;
				if ("SHSC".equals(posi.getMarket().getRaw()) || "SZSC".equals(posi.getMarket().getRaw())) {
					refItem = refMng.getItem(new StringBuilder(String.valueOf(posi.getSecType())).append(posi.getMarket().getRaw()).toString(), posi.getMarket().getRaw(), posi.getSecId());
				} else {
					refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
				}

				if (refItem != null) {
					MarketItem marketItem = marketMng.getInfo(refItem);

					if (marketItem != null) {
						// A current price of zero falls back to the close price. A STD_BOND with
						// no reference item gets 100 as both its current and close price.
						if (marketItem.getNowPrice() == 0d) {
							posi.setNowPrice(marketItem.getClosePrice());
						} else {
							posi.setNowPrice(marketItem.getNowPrice());
						}
					}
				} else {
					if ("STD_BOND".equals(posi.getSecType())) {
						posi.setNowPrice(100d);
						posi.setClosePrice(100d);
					}
				}			

				double capitalization = QueryUtils.calAmountByMarketAndSecType(
						posi.getMarket().getRaw(),
						posi.getSecType(),
						posi.getTotalVol(),
						posi.getNowPrice());
				// The market value is rounded to four decimals: 1234.567891 becomes
				// round(12345678.91) / 10000 = 1234.5679.
				posi.setCapitalization(Math.round(capitalization *10000) / 10000.0);
				posi.updateProfit();

				if ("1".equals(dimension)) {
					StringBuilder sb = new StringBuilder();
					String key = sb.append(posi.getInvestorId()).append(",").append(posi.getTradingDay()).toString();
					if (accntMap.get(key) != null && accntMap.get(key).getNetValue().doubleValue() != 0.00) {
						double precent = Math.round((posi.getCapitalization() * posi.getExchangeRate() * 10000)
								/ accntMap.get(key).getNetValue().doubleValue())
								/ 100.00;
						posi.setNet(precent);
					}
				} else if ("2".equals(dimension)) {
					StringBuilder sb = new StringBuilder();
					String key = sb.append(posi.getPortfolioId()).append(",").append(posi.getTradingDay()).toString();

					if (portMap.get(key) != null && portMap.get(key).getNetAsset().doubleValue() != 0.00) {
						double precent = Math.round(
								(posi.getCapitalization() * posi.getExchangeRate() * 10000) / portMap.get(key).getNetAsset().doubleValue())
								/ 100.00;
						posi.setNet(precent);
					}
				}
			}

			// The rest of the loop runs for every row, whether or not it was refreshed. Cost is
			// rounded half-up to four decimals, and percent = (now − cost) × 100 / cost, so a
			// price of 11 against a cost of 10 gives 10.0. A zero price, a zero cost or a STD_BOND
			// gives 0. Commas are removed from the formatted text before it is parsed.
			BigDecimal b = new BigDecimal(posi.getCost());
			double cost = b.setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue();
			if (posi.getNowPrice() != 0.0 && cost != 0.0 && !"STD_BOND".equals(posi.getSecType())) {
				double percent = (posi.getNowPrice() - cost) * 100 / cost;
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent,2).replaceAll(",", "")));
			} else {
				posi.setPercent(0);
			}

			// The same rule, applied to the buy cost, gives the yield.
			BigDecimal buy = new BigDecimal(posi.getBuyCost());
			double buyCost = buy.setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue();
			if (posi.getNowPrice() != 0.0 && buyCost != 0.0 && !"STD_BOND".equals(posi.getSecType())) {
				double yield = (posi.getNowPrice() - buyCost) * 100 / buyCost;
				posi.setYield(Double.parseDouble(StringUtils.toStr(yield,2).replaceAll(",", "")));
			} else {
				posi.setYield(0);
			}

			// The carry yield uses the carry buy cost without rounding it; otherwise the rule is
			// the same.
			if (posi.getNowPrice() != 0.0 && posi.getCarryBuyCost() != 0.0 
					&& !"STD_BOND".equals(posi.getSecType())) {
				double yield = (posi.getNowPrice() - posi.getCarryBuyCost()) * 100 / posi.getCarryBuyCost();
				posi.setCarryYield(Double.parseDouble(StringUtils.toStr(yield,2).replaceAll(",", "")));
			} else {
				posi.setCarryYield(0);
			}
		}
		// Clearing the flag lets later calls through queryNewMarketItem refresh prices.
		firstQuery = false;
	}

	/**
	 * Computes the holding as a percent of the item's total capital stock, to two decimals:
	 * 5,000,000 shares of 1,000,000,000 gives "0.50". The value is set to "0.00" first, so it
	 * stays there when the item is missing or the total is not positive.
	 */
	private void calculateStockPercent(CcsPosition posi) {
		RefItem item = null;
		if ("SHSC".equals(posi.getMarket().getRaw()) || "SZSC".equals(posi.getMarket().getRaw())) {
			item = refMng.getItem(new StringBuilder(String.valueOf(posi.getSecType())).append(posi.getMarket().getRaw()).toString(), posi.getMarket().getRaw(), posi.getSecId());
		} else {
			item = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
		}
		posi.setTotalStockPercent("0.00");
		if (item != null && item.getTotalCapitalStock() > 0) {
			double precent = (posi.getTotalVol() * 100.00d) / (double) item.getTotalCapitalStock();
			posi.setTotalStockPercent(StringUtils.toStr(precent,2).replaceAll(",", ""));
		}
	}

	@Override
	public HisQueryPage<CcsPosition> getAllCcsData(HisQueryPage<CcsPosition> pageCcs) throws MException {

		HisQueryPage<CcsPosition> page = new HisQueryPage<>();
		page.setCurrentPage(1);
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
		page.setContainsClose(pageCcs.isContainsClose());
		query(page);
		int pageCount = page.getPageCount();
		if (pageCount > 1) {
			page.setPageSize(page.getTotalCount());
			page.setDefaultQuerySize(150);
			page.setCurrentPage(1);
			query(page);
		}
		return page;
	}

	private void queryAccDetail(String beginDate, String endDate) throws MException {

		// QueryByPage steps through the pages, and each page fetched for this party is merged into
		// accntMap.
		QueryByPage<String, String, ExtAccntDetail> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			accountDetailService.queryNetsInTurn(page, baseApi.getPartyId(), beginDate, endDate);
			transferAccNet(accntMap, page);
		});
	}

	private void transferAccNet(Map<String, ExtAccntDetail> accntMap, IPageInTurn<String, String, ExtAccntDetail> page)
			throws MException {

		// Details without an investor id are skipped, and a later detail with the same id and date
		// replaces an earlier one.
		for (ExtAccntDetail detail : page.getResList()) {
			if (!StringUtils.isEmpty(detail.getInvestorId())) {
				StringBuilder sb = new StringBuilder();
				String key = sb.append(detail.getInvestorId()).append(",").append(detail.getTradingDate()).toString();
				accntMap.put(key, detail);
			}
		}
	}

	private void queryPortfDetail(String beginDate, String endDate) throws MException {

		// Works the same way as queryAccDetail, but merges portfolio details into portMap.
		QueryByPage<String, String, PortfolioDetail> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			portfDetailService.queryNetsInTurn(page, baseApi.getPartyId(), beginDate, endDate);
			transferPortfNet(portMap, page);
		});
	}

	private void transferPortfNet(Map<String, PortfolioDetail> portMap,
			IPageInTurn<String, String, PortfolioDetail> page) throws MException {

		for (PortfolioDetail detail : page.getResList()) {
			if (!StringUtils.isEmpty(detail.getPortfolioId())) {
				StringBuilder sb = new StringBuilder();
				String key = sb.append(detail.getPortfolioId()).append(",").append(detail.getTradingDate()).toString();
				portMap.put(key, detail);
			}
		}
	}
	
	@Override
	public PositionCollect getCollect() {
		return collect;
	}
}

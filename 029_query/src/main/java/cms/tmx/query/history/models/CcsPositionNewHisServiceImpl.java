/*
 * Loads CCS security positions over a date range from a position HTTP API, turns them into
 * ObPosition rows and enriches each row with industry type, rate-adjusted amounts, share of total
 * capital stock, price returns and percentage of net asset. query builds the request from the
 * page, queryData pages through today's and historical endpoints, and query then resolves investor
 * and portfolio ids, loads reference data, historical rates and net assets, hands the row list to
 * the page and schedules queryMarketItem. queryMarketItem refreshes prices, market value, profit
 * and ratios for rows dated today or later. The row list, net-asset maps, dates and ids live in
 * fields shared by these steps, so query and queryMarketItem are synchronized. assetIdMap, which
 * supplies portfolio ids per asset group for dimension 7, is set from outside.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.impl.HkwolunDataMng;
import cms.tmx.data.utils.Gears;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.ExtAccntDetail;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.PortfolioDetailNew;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionNewServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.AssetGroupType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.Condition;
import cms.tmx.http.query.QueryFilter;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.ICcsPositionNewHisService;
import cms.tmx.query.utils.QueryByPage;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.INewRefMng;
import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsPositionNewHisServiceImpl implements ICcsPositionNewHisService {

	@Inject
	protected PositionFactory factory;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private INewRefMng newRefMng;

	@Inject
	private IMarketDataMng marketMng;

	@Inject
	protected MarketDataModel newMarketMng;

	@Inject
	private HkwolunDataMng hkDataMng;

	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;

	@Inject
	protected QueryModel model;

	private Set<String> pledgeSet;
	private Date date = new Date();
	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Today's date as yyyyMMdd, refreshed by every queryData call; because yyyyMMdd strings sort
	 * like dates, compareTo against trade dates tells past rows from current ones.
	 */
	private String dateString = "";
	/**
	 * Result rows of the latest query; the same instance is cleared in queryData, refilled in
	 * query, and passed to both the page and the scheduled refresh.
	 */
	private List<ObPosition> list = new ArrayList<>();

	@Inject
	private PositionNewServiceApi api;

	@Inject
	protected MScheduler sdFullQuery;

	@Inject
	private HttpBaseApi httpApi;

	@Inject
	private IFundAccountService fundApi;

	@Inject
	private CcsAccountMap accountMap;

	@Inject
	private PortfolioAccountModel subAccMng;

	@Inject
	private FundAccountMngServiceImpl accntMngService;

	@PostConstruct
	public void init() {
		// The scheduler runs queryMarketItem after each query; its interval is set once after
		// injection.
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	}

	private static final int FULL_QUERY_INTERVAL = 200;
	/**
	 * Asset group id to its portfolio ids; query adds these ids to the net-asset lookup, and
	 * dimension 7 sums their portfolios' net assets.
	 */
	private Map<String, Set<String>> assetIdMap = new HashMap<>();
	/**
	 * Totals reported by the today and history endpoints; hisStart and hisSize give the slice of
	 * history rows that follows today's rows in the combined paging.
	 */
	private int todaySum;
	private int hisSum;
	private int hisStart;
	private int hisSize;
	private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Net-asset details keyed "investorId,tradeDate", matched against rows in dimension 1.
	 */
	private Map<String, ExtAccntDetail> accntMap = new HashMap<>();
	/**
	 * Net-asset details keyed "portfolioId,tradeDate", used by dimensions 2 and 7.
	 */
	private Map<String, PortfolioDetailNew> portMap = new HashMap<>();
	/**
	 * Medium rates keyed by market code followed by the yyyyMMdd trade date; never cleared, so
	 * rates loaded for one query are reused by later ones.
	 */
	private Map<String, Double> hkRateMap = new HashMap<>();
	/**
	 * Investor or portfolio ids gathered by query; the net-asset queries are limited to these ids.
	 */
	private Set<String> ids = new HashSet<>();
	private String dimension;
	/**
	 * End date of the last query; market refresh work runs only while today is not after it.
	 */
	private String endDate;

	private static final Logger logger = LogManager.getLogger(CcsPositionNewHisServiceImpl.class);

	@Inject
	private MObjFactory of;

	@Inject
	private AccountDetailServiceImpl accountDetailService;

	@Inject
	private PortfolioDetailServiceImpl portfDetailService;

	@Inject
	private IndustryNameMap industryName;

	/**
	 * Reloads net assets for each trade date in the result (one call per date, begin and end
	 * equal), then sets each row's industry type, converts its amounts with calculateRate and
	 * computes its net percentage. A failing net query is only logged; rows are still converted,
	 * but rows without a matching net entry keep their net unset.
	 */
	private void queryNet(Set<String> dateSet) {
		try {
			if ("1".equals(dimension)) {
				// Clearing first drops entries from an earlier query before this result's dates
				// are loaded.
				accntMap.clear();
				for (String da : dateSet) {
					queryAccDetail(da, da);
				}
			} else if ("2".equals(dimension) || "7".equals(dimension)) {
				portMap.clear();
				for (String da : dateSet) {
					queryPortfDetail(da, da);
				}
			}
		} catch (Exception | MException e) {
			logger.error("查询净值失败" + e.getMessage(), e);
		}

		if ("1".equals(dimension)) {
			for (ObPosition po : list) {
				// Industry type is looked up by the "securityId,market" key from getKey and is
				// null when absent.
				po.setType(industryName.getIndustryNameMap().get(getKey(po)));
				calculateRate(po);
				String key = po.getInvestorId() + "," + po.getTrdDate();
				if (accntMap.get(key) != null && 0.0 != accntMap.get(key).getNetAsset()) {
					// Percentage with two decimals: market value 12345.6 over net asset 1000000
					// gives round(123.456) = 123, then 1.23.
					double precent = Math.round(po.getMarketValue() * 10000 / accntMap.get(key).getNetAsset()) / 100.0;
					if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
						// For these two markets the ratio uses marketValue times hkRate, the same
						// product queryMarketItem uses for capitalCNY.
						precent = Math
								.round(po.getMarketValue() * 10000 * po.getHkRate() / accntMap.get(key).getNetAsset())
								/ 100.0;
					}
					po.setNet(precent);
				}
			}

		} else if ("2".equals(dimension)) {
			for (ObPosition po : list) {
				po.setType(industryName.getIndustryNameMap().get(getKey(po)));
				calculateRate(po);
				// The portfolio id comes from the sub security account resolved in query; rows
				// without one get no net percentage.
				String key = po.getPortfolioId() + "," + po.getTrdDate();
				if (!StringUtils.isEmpty(po.getPortfolioId()) && portMap.get(key) != null
						&& 0.0 != portMap.get(key).getNetAsset()) {
					double precent = Math.round(po.getMarketValue() * 10000 / portMap.get(key).getNetAsset()) / 100.0;
					if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
						precent = Math.round(
								po.getMarketValue() * 10000 * po.getHkRate() / portMap.get(key).getNetAsset()) / 100.0;
					}
					po.setNet(precent);
				}
			}

		} else if ("7".equals(dimension)) {
			for (ObPosition po : list) {
				po.setType(industryName.getIndustryNameMap().get(getKey(po)));
				calculateRate(po);
				// Dimension 7 compares against the summed net assets of every portfolio in the
				// row's asset group on that date; portfolios with no entry add zero, so nets 400
				// and 600 give 1000.
				Set<String> portSet = assetIdMap.getOrDefault(po.getAssetGroupId(), new HashSet<>());
				double netAsset = 0;
				StringBuilder key = new StringBuilder();
				for (String portId : portSet) {
					key = new StringBuilder(portId).append(",").append(po.getTrdDate());
					PortfolioDetailNew detail = portMap.get(key.toString());
					if (detail != null) {
						netAsset += detail.getNetAsset();
					}
				}
				// A zero sum, or a group with no portfolios, leaves the net unset and avoids
				// dividing by zero.
				if (!StringUtils.isEmpty(po.getAssetGroupId()) && assetIdMap.get(po.getAssetGroupId()) != null
						&& assetIdMap.get(po.getAssetGroupId()).size() > 0 && 0.0 != netAsset) {
					double precent = Math.round(po.getMarketValue() * 10000 / netAsset) / 100.0;
					if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
						precent = Math.round(po.getMarketValue() * 10000 * po.getHkRate() / netAsset) / 100.0;
					}
					po.setNet(precent);
				}
			}
		}

	}

	/**
	 * Applies only to SHSC and SZSC rows. Past rows take the cached rate for their market and
	 * date, defaulting to 1.0 when none was loaded, and have market value divided by it; current
	 * rows use RefItem's medium rate with market value unchanged. Cost and buy cost are then
	 * divided by the rate to 4 decimals and amounts to 3, so market value 1000 at rate 0.9 becomes
	 * 1111.111. Float profit is rebuilt as marketValue minus buyCostAmt, and total profit as float
	 * plus realized. Running it twice on a row would divide again, so each row goes through it
	 * once per query.
	 */
	private void calculateRate(ObPosition po) {
		if (dateString.compareTo(po.getTrdDate()) > 0
				&& ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw()))) {
			po.setHkRate(hkRateMap.getOrDefault(po.getMarket().getRaw() + po.getTrdDate(), 1.0));
			po.setMarketValue(Math.round((po.getMarketValue() / po.getHkRate()) * 1000.0) / 1000.0);
		} else if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
			po.setHkRate(RefItem.getMediumRate());
		}

		if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
			po.setCost(Math.round((po.getCost() / po.getHkRate()) * 10000.0) / 10000.0);
			po.setBuyCost(Math.round((po.getBuyCost() / po.getHkRate()) * 10000.0) / 10000.0);

			po.setBuyCostAmt(Math.round((po.getBuyCostAmt() / po.getHkRate()) * 1000.0) / 1000.0);
			po.setHoldCostAmt(Math.round((po.getHoldCostAmt() / po.getHkRate()) * 1000.0) / 1000.0);
			po.setRealPnl(Math.round((po.getRealPnl() / po.getHkRate()) * 1000.0) / 1000.0);
			po.setTodayRealizedPl(Math.round((po.getTodayRealizedPl() / po.getHkRate()) * 1000.0) / 1000.0);
			po.setFloatPnl(Math.round(((po.getMarketValue() - po.getBuyCostAmt())) * 1000.0) / 1000.0);
			po.setTotalProfit(Math.round((po.getFloatPnl() + po.getRealPnl()) * 1000.0) / 1000.0);
		}
	}

	/**
	 * Caches the medium rate for each past date not yet cached; only the SHSC key is checked, so
	 * both markets load together. The rate is the mean of bid and ask settle rates to 4 decimals:
	 * 0.9012 and 0.9034 give 0.9023. A null rate leaves no entry and calculateRate falls back to
	 * 1.0.
	 */
	private void queryHisRate(Set<String> dateSet) {
		for (String da : dateSet) {
			if (dateString.compareTo(da) > 0 && !hkRateMap.containsKey("SHSC" + da)) {
				PCcsRefdata.HKStockRefRate rate = hkDataMng.loadRefRate(da, null);
				if (rate != null) {
					double mediumrate = Math
							.round((rate.getBidSettleRate() + rate.getAskSettleRate()) / 2.0 * 10000.0) / 10000.0;
					hkRateMap.put("SHSC" + da, mediumrate);
				}
				rate = hkDataMng.loadRefRate(da, "SZSC");
				if (rate != null) {
					double mediumrate = Math
							.round((rate.getBidSettleRate() + rate.getAskSettleRate()) / 2.0 * 10000.0) / 10000.0;
					hkRateMap.put("SZSC" + da, mediumrate);
				}
			}
		}
	}

	/**
	 * Returns the raw positions for the requested window. When the dimension is not 7 and the
	 * range ends today, today's positions from getPositions come first and history up to yesterday
	 * follows; otherwise the whole range is paged from getHisPositions. It also resets the row
	 * list and today's date string.
	 */
	private List<PositionNew> queryData(HisQueryPage<ObPosition> queryPage, GetPositionsReq reqHis)
			throws IOException, MException {
		GetExtPositionsResp res = null;
		list.clear();
		List<PositionNew> respList = new LinkedList<PositionNew>();
		date = new Date();
		dateString = format.format(date);
		endDate = queryPage.getEndDate();
		if (!dimension.equals("7") && queryPage.getEndDate().equals(dateString)) {
			queryPage.initParam();
			// The first call, with a default page and empty dates, only reads the total count of
			// today's positions.
			Page pageReq = httpApi.getHttpDefPage();
			reqHis.setStartDate("");
			reqHis.setEndDate("");
			queryPage.updatePage(pageReq);
			reqHis.setPage(pageReq);
			res = api.getPositions(reqHis);
			todaySum = res.getTotal();
			LocalDate da = null;
			hisSum = 0;
			// History is counted only when the range starts before today, and ends the day before
			// the end date, so today's rows are not counted twice.
			if (!queryPage.getBeginDate().equals(dateString)) {
				queryPage.initParam();
				pageReq = httpApi.getHttpDefPage();
				reqHis.setStartDate(queryPage.getBeginDate());
				StringBuilder s = new StringBuilder(queryPage.getEndDate());
				// Inserting at 6 before 4 keeps the second index valid and turns yyyyMMdd into the
				// yyyy-MM-dd form LocalDate.parse expects.
				s.insert(6, "-").insert(4, "-");
				da = LocalDate.parse(s.toString());
				reqHis.setEndDate(da.minusDays(1).format(formatter));
				queryPage.updatePage(pageReq);
				reqHis.setPage(pageReq);
				res = api.getHisPositions(reqHis);
				hisSum = res.getTotal();
			}
			queryPage.initParam();
			pageReq = httpApi.getHttpDefPage();
			boolean queryToday = true;
			// Splits the requested window between today's rows and history. With start 21, end 41
			// and todaySum 5, the whole page comes from history starting at 16; with todaySum 30,
			// history supplies 41 - 1 - 30 = 10 rows from the first.
			if (todaySum < queryPage.getStart()) {
				hisStart = queryPage.getStart() - todaySum;
				hisSize = queryPage.getPageSize();
				queryToday = false;
			}

			if (todaySum == queryPage.getStart()) {
				hisStart = 1;
				hisSize = queryPage.getPageSize() - 1;
			}
			if (todaySum > queryPage.getStart() && todaySum < queryPage.getEnd() - 1) {
				hisStart = 1;
				hisSize = queryPage.getEnd() - 1 - todaySum;
			}
			// When today's rows fill the window no history rows are fetched; hisStart is left as
			// is but unused because hisSize is 0.
			if (todaySum >= (queryPage.getEnd() - 1)) {
				hisSize = 0;
			}

			if (queryToday) {
				// Pages through today's positions while queryPage reports more rows for the
				// returned total.
				do {
					reqHis.setStartDate("");
					reqHis.setEndDate("");
					queryPage.updatePage(pageReq);
					reqHis.setPage(pageReq);
					res = api.getPositions(reqHis);
					respList.addAll(res.getPosData());
				} while (queryPage.hasNext(res.getTotal()));
			}

			if (hisSize != 0 && !queryPage.getBeginDate().equals(dateString)) {
				// A separate page whose start, end and mod come from hisStart and hisSize, so
				// history paging begins where today's rows stop.
				HisQueryPage<ObPosition> hisQueryPage = new HisQueryPage<>();
				hisQueryPage.setPageSize(hisSize);
				hisQueryPage.setStart(hisStart);
				hisQueryPage.setEnd(hisStart + hisSize);
				hisQueryPage.setMod(hisSize);
				reqHis.setStartDate(queryPage.getBeginDate());
				// da was parsed in the branch at the earlier begin-date check, which this
				// condition also requires.
				reqHis.setEndDate(da.minusDays(1).format(formatter));
				do {
					hisQueryPage.updatePage(pageReq);
					reqHis.setPage(pageReq);
					res = api.getHisPositions(reqHis);
					respList.addAll(res.getPosData());
				} while (hisQueryPage.hasNext(res.getTotal()));
				// The total count is today's total plus the history total from the last history
				// response.
				queryPage.setTotalCount(todaySum + res.getTotal());
			} else {
				// Without a history fetch the count uses hisSum, which stays 0 when the range
				// starts today.
				queryPage.setTotalCount(todaySum + hisSum);
			}
		} else {
			// Dimension 7 and ranges ending before today use only the history endpoint with the
			// dates set in query.
			queryPage.initParam();
			Page pageReq = httpApi.getHttpDefPage();
			do {
				queryPage.updatePage(pageReq);
				reqHis.setPage(pageReq);
				res = api.getHisPositions(reqHis);
				respList.addAll(res.getPosData());
			} while (queryPage.hasNext(res.getTotal()));
		}
		return respList;
	}

	@Override
	public synchronized void query(HisQueryPage<ObPosition> queryPage) throws MException, Exception {
		GetPositionsReq reqHis = new GetPositionsReq();
		reqHis.setOpUser(httpApi.getHttpOpUser());
		reqHis.setMarketGroup("CCS");
		reqHis.setAccntType(AccntType.ACCNT_TYPE_SEC);
		reqHis.setIncludeZero(queryPage.isContainsClose());
		if (!StringUtils.isEmpty(queryPage.getSecurityId())) {
			QueryFilter filter = new QueryFilter();
			Map<String, Condition> arg = new HashMap<>();
			Condition securityId = new Condition();
			securityId.setStringVal(queryPage.getSecurityId());
			securityId.setOp(Condition.OP.EQ);
			arg.put("security_id", securityId);
			filter.setArg(arg);
			reqHis.setFilter(filter);
		}
		// The dimension must not be null, since equals is called on it below; it chooses account
		// level and id lists.
		dimension = queryPage.getDimension();

		if (dimension.equals("1")) {
			reqHis.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
			reqHis.setAccntId(queryPage.getAccountIdList());
		} else if (dimension.equals("2")) {
			reqHis.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
			reqHis.setAccntId(queryPage.getSubAccntIdList());
		} else if (dimension.equals("7")) {
			reqHis.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
			reqHis.setAssetGroupType(AssetGroupType.kPortfolio.getValue());
			reqHis.setAccntId(queryPage.getSubAccntIdList());
			reqHis.setAssetGroupId(queryPage.getAssetsGrpIdList());
		}

		// These dates may be replaced inside queryData when the range ends today.
		reqHis.setStartDate(queryPage.getBeginDate());
		reqHis.setEndDate(queryPage.getEndDate());
		List<PositionNew> respList = queryData(queryPage, reqHis);
		Set<String> dateSet = new HashSet<>();
		Set<PComponent.Instrument> setInstrument = new HashSet<>();
		// Cleared per query so the net-asset lookups use only ids from this result.
		ids.clear();
		for (PositionNew position : respList) {
			if ("1".equals(dimension)) {
				if (position.getAccntId() != null) {
					// Dimension 1 keys net assets by the investor id derived from the account id.
					position.setInvestorId(accntMngService.getCcsInvesId(position.getAccntId()));
					ids.add(position.getInvestorId());
				}
				if (position.getSecAccntId() != null) {
					position.setInvestorSecId(accountMap.getAllCcsInverstorSecId(position.getSecAccntId()));
				}
			} else if ("2".equals(dimension) || "7".equals(dimension)) {
				if (position.getAccntId() != null) {
					position.setInvestorId(subAccMng.getNewSubFundAccountById(position.getAccntId()));
				}
				if (position.getSecAccntId() != null) {
					// The sub security account is looked up by id and instrument market and
					// supplies the portfolio id used as portMap key.
					CcsSubSecAccount sec = subAccMng.getSubSecAccountByIdAndMarket(position.getSecAccntId(),
							position.getInstrument().getMarket());
					if (sec != null) {
						position.setInvestorSecId(sec.getInverstorSecId());
						position.setPortfolioId(sec.getPortfolioId());
						position.setPortfolioName(sec.getPortfolioName());
						ids.add(sec.getPortfolioId());
					}
				}
				// Adds the asset group's portfolios so their net assets load for the dimension 7
				// sums.
				if (!StringUtils.isEmpty(position.getAssetGroupId())) {
					Set<String> portSet = assetIdMap.getOrDefault(position.getAssetGroupId(), new HashSet<>());
					ids.addAll(portSet);
				}
			}

			ObPosition ob = new ObPosition();
			ob.update(position);
			calculateStockPercent(ob);
			ob.setUnit(QueryUtils.getUnit(ob.getSecType(), ob.getMarket().getRaw()));
			dateSet.add(ob.getTrdDate());
			PComponent.Instrument instrument = industryName.getInstrument(ob.getSecType(), ob.getSecurityId(),
					ob.getMarket().getRaw());
			if (instrument != null) {
				setInstrument.add(instrument);
			}
			list.add(ob);
		}
		// Runs once for all distinct instruments before queryNet, which reads industry names by
		// "securityId,market".
		industryName.queryRefData(new ArrayList<>(setInstrument));
		// Rates must load before queryNet, because calculateRate reads hkRateMap.
		queryHisRate(dateSet);
		queryNet(dateSet);
		// The price refresh runs later on the scheduler over the same list handed to the page.
		sdFullQuery.schedule(event -> queryMarketItem(list));
		queryPage.updateData(list);
	}

	/**
	 * Key "securityId,market" used for the industry name lookup.
	 */
	private String getKey(ObPosition po) {
		StringBuilder key = new StringBuilder(String.join(",", po.getSecurityId(),
				po.getMarket().getRaw()));
		return key.toString();
	}

	private int amB = 9;
	private int pmE = 16;

	/**
	 * Only the hour is compared, so any time from 9:00 through 16:59 counts as valid.
	 */
	private boolean timeIsValid(int time) {
		if (time >= amB && time <= pmE) {
			return true;
		}
		return false;
	}

	@Override
	public void queryNewMarketItem(List<ObPosition> posList) {

		if (dateString.compareTo(endDate) <= 0 && timeIsValid(LocalDateTime.now().getHour())) {
			queryMarketItem(posList);
		} else {
			return;
		}
	}

	/**
	 * Refreshes rows in two steps. While today is not after the end date, it collects reference
	 * items for current rows, asks the market managers for fresh prices and reloads today's net
	 * assets. Then for every row it sets prices, market value, capitalCNY, profit and net
	 * percentage for current rows, and percent, yield and rate for all rows.
	 */
	public synchronized void queryMarketItem(List<ObPosition> posList) {
		if (dateString.compareTo(endDate) <= 0) {
			RefItem item;
			List<RefItem> listItem = new LinkedList<>();
			List<RefItem> listItemNew = new LinkedList<>();
			for (ObPosition t : posList) {
				// Past rows keep the values loaded from history.
				if (dateString.compareTo(t.getTrdDate()) > 0) {
					continue;
				}
				item = null;
				// SHSC and SZSC items are looked up with secType plus market as type; NEEQ items
				// come from newRefMng and go to their own price query.
				if (!"SHSC".equals(t.getMarket().getRaw()) && !("SZSC").equals(t.getMarket().getRaw())) {
					if ("NEEQ".equals(t.getMarket().getRaw())) {
						item = newRefMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecurityId());
						if (item != null) {
							listItemNew.add(item);
							continue;
						}
					} else {
						item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecurityId());
					}
				} else {
					item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
							t.getSecurityId());
				}
				if (item != null) {
					listItem.add(item);
				}
			}

			Gears gears = new Gears();
			gears.setBuy(new int[] { 0 });
			if (!listItem.isEmpty()) {
				marketMng.queryNewPriceIn5Seconds(listItem, gears);
			}

			if (!listItemNew.isEmpty()) {
				newMarketMng.query(listItemNew);
			}

			try {
				if ("1".equals(dimension)) {
					// Only today's net assets are reloaded; maps are not cleared, so entries for
					// today are overwritten and earlier dates stay.
					queryAccDetail(dateString, dateString);
				} else if ("2".equals(dimension) || "7".equals(dimension)) {
					queryPortfDetail(dateString, dateString);
				}
			} catch (Exception | MException e) {
				logger.error("查询净值失败" + e.getMessage(), e);
			}
		}

		for (ObPosition po : posList) {
			// Rows of type STD_BOND or with security id 888880 or 131990 take fixed prices here,
			// get market value from balance below, and get zero percent and yield.
			if (po.getSecType().equals("STD_BOND") || po.getSecurityId().equals("888880")
					|| po.getSecurityId().equals("131990")) {
				po.setNowPrice(100.0);
				po.setClosePrice(100.0);
			}
			if (dateString.compareTo(po.getTrdDate()) <= 0) {
				// Non-NEEQ rows outside SHSC and SZSC keep this first lookup; the others replace
				// it below.
				RefItem refItem = refMng.getItem(po.getSecType(), po.getMarket().getRaw(), po.getSecurityId());
				if (!"SHSC".equals(po.getMarket().getRaw()) && !("SZSC").equals(po.getMarket().getRaw())) {
					if ("NEEQ".equals(po.getMarket().getRaw())) {
						refItem = newRefMng.getItem(po.getSecType(), po.getMarket().getRaw(), po.getSecurityId());
					}
				} else {
					refItem = refMng.getItem(po.getSecType() + po.getMarket().getRaw(), po.getMarket().getRaw(),
							po.getSecurityId());
				}
				if (refItem != null) {
					MarketItem marketItem = marketMng.getInfo(refItem);
					if ("NEEQ".equals(po.getMarket().getRaw())) {
						marketItem = newMarketMng.getItem(refItem);
					}
					if (marketItem != null) {
						// Open price takes the previous close when it is nonzero, else the open;
						// now and close prices take the current price, or the close when no
						// current price exists.
						if (marketItem.getClosePrice() == 0.0) {
							po.setOpenPrice(marketItem.getOpenPrice());
						} else {
							po.setOpenPrice(marketItem.getClosePrice());
						}
						if (marketItem.getNowPrice() == 0.0) {
							po.setNowPrice(marketItem.getClosePrice());
							po.setClosePrice(marketItem.getClosePrice());
						} else {
							po.setNowPrice(marketItem.getNowPrice());
							po.setClosePrice(marketItem.getNowPrice());
						}
					}
				}

				// Market value is computed from balance and now price; the fixed-price rows
				// instead use balance times 1000 on XSHG and 100 elsewhere, so balance 5 on XSHG
				// gives 5000.
				double capitalization = QueryUtils.calAmountByMarketAndSecType(po.getMarket().getRaw(),
						po.getSecType(), po.getSecBalance(), po.getNowPrice());
				if (po.getSecType().equals("STD_BOND") || po.getSecurityId().equals("888880")
						|| po.getSecurityId().equals("131990")) {
					capitalization = po.getSecBalance() * ("XSHG".equals(po.getMarket().getRaw()) ? 1000 : 100);
				}
				po.setMarketValue(Math.round(capitalization * 1000.0) / 1000.0);
				// capitalCNY keeps two decimals; for SHSC and SZSC it is market value times
				// hkRate, so 1000 at 0.9 gives 900.00.
				po.setCapitalCNY(Math.round(po.getMarketValue() * 100.0) / 100.0);
				if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
					po.setCapitalCNY(Math.round(po.getMarketValue() * po.getHkRate() * 100.0) / 100.0);
				}
				// Profit is updated after market value so it uses the refreshed figure.
				po.updateProfit();
				// Same net-percentage rules as queryNet, applied to current rows after their
				// values are refreshed.
				if ("1".equals(dimension)) {
					String key = po.getInvestorId() + "," + po.getTrdDate();
					if (accntMap.get(key) != null && 0.0 != accntMap.get(key).getNetAsset()) {
						double precent = Math
								.round(po.getMarketValue() * 10000 / accntMap.get(key).getNetAsset()) / 100.0;
						if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
							precent = Math.round(po.getMarketValue() * 10000 * po.getHkRate()
									/ accntMap.get(key).getNetAsset()) / 100.0;
						}
						po.setNet(precent);
					}
				} else if ("2".equals(dimension)) {
					String key = po.getPortfolioId() + "," + po.getTrdDate();
					if (!StringUtils.isEmpty(po.getPortfolioId()) && portMap.get(key) != null
							&& 0.0 != portMap.get(key).getNetAsset()) {
						double precent = Math.round(po.getMarketValue() * 10000 / portMap.get(key).getNetAsset())
								/ 100.0;
						if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
							precent = Math.round(po.getMarketValue() * 10000 * po.getHkRate()
									/ portMap.get(key).getNetAsset()) / 100.0;
						}
						po.setNet(precent);
					}
				} else if ("7".equals(dimension)) {
					Set<String> portSet = assetIdMap.getOrDefault(po.getAssetGroupId(), new HashSet<>());
					double netAsset = 0;
					StringBuilder key = new StringBuilder();
					for (String portId : portSet) {
						key = new StringBuilder(portId).append(",").append(po.getTrdDate());
						PortfolioDetailNew detail = portMap.get(key.toString());
						if (detail != null) {
							netAsset += detail.getNetAsset();
						}
					}
					if (!StringUtils.isEmpty(po.getAssetGroupId()) && assetIdMap.get(po.getAssetGroupId()) != null
							&& assetIdMap.get(po.getAssetGroupId()).size() > 0 && 0.0 != netAsset) {
						double precent = Math.round(po.getMarketValue() * 10000 / netAsset) / 100.0;
						if ("SHSC".equals(po.getMarket().getRaw()) || ("SZSC").equals(po.getMarket().getRaw())) {
							precent = Math.round(po.getMarketValue() * 10000 * po.getHkRate() / netAsset) / 100.0;
						}
						po.setNet(precent);
					}
				}
			}

			// Cost is rounded half-up to 4 decimals before the ratio; now 11 and cost 10 give
			// 10.00. Commas are stripped from the formatted text before parsing it back.
			BigDecimal b = new BigDecimal(po.getCost());
			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (po.getSecType().equals("STD_BOND") || po.getNowPrice() == 0.0 || cost == 0
					|| po.getSecurityId().equals("888880") || po.getSecurityId().equals("131990")) {
				po.setPercent(0.0);
			} else {
				double percent = (po.getNowPrice() - cost) * 100 / cost;
				po.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
			}

			// Yield follows the same rule against buy cost.
			BigDecimal buy = new BigDecimal(po.getBuyCost());
			double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (po.getSecType().equals("STD_BOND") || po.getNowPrice() == 0.0 || buyCost == 0
					|| po.getSecurityId().equals("888880") || po.getSecurityId().equals("131990")) {
				po.setYield(0.0);
			} else {
				double yield = (po.getNowPrice() - buyCost) * 100 / buyCost;
				po.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
			}

			BigDecimal open = new BigDecimal(po.getOpenPrice());
			double openPrice = open.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (po.getSecType().equals("STD_BOND") || po.getNowPrice() == 0.0 || openPrice == 0
					|| po.getSecurityId().equals("888880") || po.getSecurityId().equals("131990")) {
				// These rows keep their previous rate.
				continue;
			}
			// Change from open in percent with two decimals: now 10.5 and open 10 give round(500)
			// / 100 = 5.0.
			double rate = Math.round((po.getNowPrice() - openPrice) * 10000 / openPrice) / 100.0;
			po.setRate(rate);
		}

	}

	/**
	 * Sets the row's share of total capital stock in percent, "0.00" when the reference item is
	 * missing or reports no stock. Balance 50000 over 10000000 gives round(50) / 100 = 0.5,
	 * written "0.50".
	 */
	private void calculateStockPercent(ObPosition posi) {
		RefItem item = null;
		if (!"SHSC".equals(posi.getMarket().getRaw()) && !("SZSC").equals(posi.getMarket().getRaw())) {
			if ("NEEQ".equals(posi.getMarket().getRaw())) {
				item = newRefMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
			} else {
				item = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
			}
		} else {
			item = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(), posi.getMarket().getRaw(),
					posi.getSecurityId());
		}
		posi.setTotalStockPercent("0.00");
		if (item != null && item.getTotalCapitalStock() > 0) {
			double precent = Math.round((posi.getSecBalance() * 10000.0) / item.getTotalCapitalStock()) / 100.0;
			posi.setTotalStockPercent(StringUtils.toStr(precent, 2).replaceAll(",", ""));
		}
	}

	@Override
	public HisQueryPage<ObPosition> getAllCcsData(HisQueryPage<ObPosition> pageCcs) throws MException, Exception {
		HisQueryPage<ObPosition> page = new HisQueryPage<>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setAccountIdList(pageCcs.getAccountIdList());
		page.setSubAccntIdList(pageCcs.getSubAccntIdList());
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

	/**
	 * Pages through account net details for the date range and ids, merging each page into
	 * accntMap; clearing is left to the caller.
	 */
	private void queryAccDetail(String beginDate, String endDate) throws MException {
		QueryByPage<String, String, ExtAccntDetail> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			accountDetailService.queryNewNetsInTurn(page, beginDate, endDate, ids);
			transferAccNet(accntMap, page);
		});
	}

	/**
	 * Details with an empty investor id are skipped; a later detail with the same key replaces the
	 * earlier one.
	 */
	private void transferAccNet(Map<String, ExtAccntDetail> accntMap,
			IPageInTurn<String, String, ExtAccntDetail> page)
			throws MException {
		for (ExtAccntDetail detail : page.getResList()) {

			if (!StringUtils.isEmpty(detail.getInvestorId())) {
				String key = detail.getInvestorId() + "," + detail.getTradDate();
				accntMap.put(key, detail);
			}
		}
	}

	/**
	 * Pages through portfolio net details for the date range and ids, merging each page into
	 * portMap; clearing is left to the caller.
	 */
	private void queryPortfDetail(String beginDate, String endDate) throws MException {
		QueryByPage<String, String, PortfolioDetailNew> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			portfDetailService.queryNewNetsInTurn(page, beginDate, endDate, ids);
			transferPortfNet(portMap, page);
		});
	}

	/**
	 * Details with an empty portfolio id are skipped; a later detail with the same key replaces
	 * the earlier one.
	 */
	private void transferPortfNet(Map<String, PortfolioDetailNew> portMap,
			IPageInTurn<String, String, PortfolioDetailNew> page) throws MException {
		for (PortfolioDetailNew detail : page.getResList()) {

			if (!StringUtils.isEmpty(detail.getPortfolioId())) {
				String key = detail.getPortfolioId() + "," + detail.getTradDate();
				portMap.put(key, detail);
			}
		}
	}

	@Override
	public Map<String, ExtAccntDetail> getAccntMap() {
		return accntMap;
	}

	@Override
	public Map<String, PortfolioDetailNew> getPortMap() {
		return portMap;
	}

	@Override
	public Map<String, Set<String>> getAssetIdMap() {
		return assetIdMap;
	}

	@Override
	public void setAssetIdMap(Map<String, Set<String>> assetIdMap) {
		this.assetIdMap = assetIdMap;
	}
}

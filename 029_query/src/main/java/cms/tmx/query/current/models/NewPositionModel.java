/*
 * Keeps the list of security positions for one market group and refreshes it from a paged position
 * service and from market data. A full query runs on the sdFullQuery scheduler, collects today's
 * positions for the external securities accounts that accntMap reports, and hands them to update.
 * Price polling runs only while one of the parts from getParts is visible: it looks up reference
 * items, requests fresh prices and recomputes yield, percent, market value and profit on each
 * position. Every refresh ends in changed(), which is deferred onto the sdSpecQuery scheduler.
 * init subscribes three event topics and destory removes the same handlers.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionNewServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.QueryFilter;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

@Creatable
@Singleton
public class NewPositionModel<T extends ObPosition> extends MxModel {

	@Inject private EPartService eps;
	@Inject protected MEventService es;
	
	@Inject protected IRefDataMng refMng;
	@Inject protected IMarketDataMng mktMng;
	
	/**
	 * Two separate schedulers keep the full position query (three-second interval) apart from the
	 * deferred change notification (one-second interval).
	 */
	@Inject protected MScheduler sdFullQuery;
	@Inject protected MScheduler sdSpecQuery;
	@Inject protected ExecutorService exe;
	
	@Inject protected CcsAccountMap accntMap;
	
	@Inject private HttpBaseApi baseApi;
	@Inject private PositionNewServiceApi api;
	
	private String marketGrp;
	private String marketIndicator = "";
	private List<String> markets = new LinkedList<>();
	protected MxList<T> list = new MxList<>();
	
	protected Gson gson = GsonFactory.getInstance();
	protected static final int FULL_QUERY_INTERVAL = 3 * 1000;
	protected static final int SPEC_QUERY_INTERVAL = 1 * 1000;


	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

		// The push, price-poll and requery topics are bound to handler fields, not fresh lambdas,
		// so destory can pass the same instances to unSubscribe.
		es.subscribe("uap.push.PosEvent", handlerPush);
		
		/* 持仓轮询最新价事件*/
		es.subscribe(MxTopic.QUERY_NEW_PRICE, handlerQueryPrice);
		/* 持仓轮询刷新界面数据*/
		es.subscribe(MxTopic.REQUERY_DATA, handlerRequery);
	}
	
	@PreDestroy private void destory() {
		es.unSubscribe("uap.push.PosEvent", handlerPush);
		es.unSubscribe(MxTopic.QUERY_NEW_PRICE, handlerQueryPrice);
		es.unSubscribe(MxTopic.REQUERY_DATA, handlerRequery);
	}
	private MEventHandler handlerPush = event -> onPush(event);
	private MEventHandler handlerQueryPrice = event -> queryNewPrice();
	private MEventHandler handlerRequery = event -> query();
	
	/**
	 * When the list already holds positions, views are only notified again and no network query is
	 * made; an empty list triggers a full query.
	 */
	public void initQuery() {
		if (getList().isEmpty()) {
			query();
		} else {
			changed();
		}
	}
	
	public void query() {
		// Both exception types are logged inside the scheduled task, so a failed request never
		// propagates out of the scheduler callback.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("full query position failed", e);
			} catch (Exception ee) {
				logger.error("full query position failed", ee);
			}
		});
	}
	
	private void fullQuery() throws MException, IOException {
		// With no external securities accounts the method returns early, so update and changed()
		// are not called and the list keeps its previous content.
		List<String> listId = new LinkedList<>(getNewSecAccntIds());
		if (listId.isEmpty()) {
			return;
		}
		GetPositionsReq req = new GetPositionsReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup(getMarketGrp());
		if (getQueryFilter() != null) {
			req.setFilter(getQueryFilter());
		}
		//固定为证券
		req.setAccntType(AccntType.ACCNT_TYPE_SEC);
		req.setIncludeZero(false);
		// 固定为外部账户
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
		req.setAccntId(listId);
		
		// LocalDate's ISO text yyyy-MM-dd loses its dashes to give yyyyMMdd, and the same day is
		// used as start and end, so only today's positions are requested.
		String today = LocalDate.now().toString().replace("-", "");
		req.setStartDate(today);
		req.setEndDate(today);
		
		List<PositionNew> listResp = new LinkedList<>();
		Page page = baseApi.getHttpDefPage();
		req.setPage(page);
		// The default page object is reused and only its start row moves: with a start of 0 and
		// responses of 100, 100 and 37 rows, the requests start at 0, 100 and 200, and the loop
		// stops when the response reports isLast.
		int startRow = page.getStartRow();
		GetExtPositionsResp resp = null;
		do {
			page.setStartRow(startRow);
			req.setPage(page);
			resp = api.getPositions(req);
			listResp.addAll(resp.getPosData());
			startRow += resp.getSize();
		} while (!resp.isLast());
		
		update(listResp);
	}
	
	protected void onPush(MEvent event) {
	}

	/**
	 * A push is relevant only for a securities account whose instrument market is in the markets
	 * list; with an empty list nothing is relevant.
	 */
	protected boolean careReport(Positions position) {
		if (AccntType.ACCNT_TYPE_SEC != position.getAccntType()) {
			return false;
		}
		if (markets.contains(position.getInstrument().getMarket())) {
			return true;
		}
		return false;
	}
	
	protected void update(List<PositionNew> listSrc) {
		changed();
	}


	protected void updatePosition(Position position) {
		changed();
	}

	/**
	 * Polling is skipped when no listed part is found and visible; any exception is logged so the
	 * event handler never throws.
	 */
	public void queryNewPrice(){
		try {

			boolean isVisible = false;
			for (String partId : getParts()) {
				MPart findPart = eps.findPart(partId);
				if (findPart != null && eps.isPartVisible(findPart)) {
					isVisible = true;
					logger.info(partId+"可见");
					break;
				}
			}
			if (isVisible) {
				queryAndGetNewPrice(getList());
			} else {
				logger.info("无资金账号持仓页面可见");
			}
		} catch (Exception e) {
			logger.error("持仓轮询最新价失败", e);
		}
	}
	
	/**
	 * 获取持仓相关的所有part，用于轮询最新行情信息，如果所有part都不可见那么久不轮询
	 */
	protected List<String> getParts(){
		return new LinkedList<>();
	}

	@Override
	public void changed() {
		// The notification runs later on the sdSpecQuery scheduler instead of on the caller's
		// thread.
		sdSpecQuery.schedule(event -> {
			super.changed();
		});
	}


	/**
	 * Synchronized so two price refreshes cannot update the same positions at once. Reference
	 * items are collected first so one batch price request covers all positions, then each
	 * position is recomputed from the market data held by mktMng.
	 */
	public synchronized void queryAndGetNewPrice(List<T> posList) {
		List<RefItem> listItem = new LinkedList<>();
		for (ObPosition posi : posList) {
			RefItem item = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
			if (item!=null) {
				listItem.add(item);
			}
		}
		Gears gears = new Gears();
		// The buy depth array holds the single level 0.
		gears.setBuy(new int[]{0});
		if (!listItem.isEmpty()) {
			mktMng.queryNewPriceIn5Seconds(listItem, gears);
		}
		for (ObPosition posi : posList) {
			RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
			if (refItem == null) {
				// A STD_BOND with no reference item gets a fixed price of 100 for both now and
				// close price.
				if ("STD_BOND".equals(posi.getSecType())) {
					posi.setNowPrice(100);
					posi.setClosePrice(100);
				}
			} else {
				MarketItem marketItem = mktMng.getInfo(refItem);
				if (marketItem != null) {
					posi.setClosePrice(marketItem.getClosePrice());
					// A zero last price falls back to the close price, so a position with a close
					// of 10.5 and no trade today shows 10.5.
					if (marketItem.getNowPrice() == 0) {
						posi.setNowPrice(marketItem.getClosePrice());
					} else {
						posi.setNowPrice(marketItem.getNowPrice());
					}
				} else {
					logger.error(posi.getSecurityId() + "没有获取到动态行情");
				}
			}
			BigDecimal buy = new BigDecimal(posi.getBuyCost());
			// Costs are rounded to four decimals before the zero test, so a cost below 0.00005
			// counts as zero and yields 0. Example: now 11, buy cost 10 gives (11 - 10) * 100 / 10
			// = 10.00; commas are removed from the two-decimal text before it is parsed back.
			double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (posi.getNowPrice() == 0 || buyCost == 0 || "STD_BOND".equals(posi.getSecType())) {
				posi.setYield(0);
			} else {
				double yield = (posi.getNowPrice() - buyCost) * 100 / buyCost;
				posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
			}
			BigDecimal b = new BigDecimal(posi.getCost());
			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (posi.getNowPrice() == 0 || cost == 0 || "STD_BOND".equals(posi.getSecType())) {
				posi.setPercent(0);
			} else {
				double percent =(posi.getNowPrice() - cost) * 100 / cost;
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
			}
			// Market value is recomputed only with a reference item and a non-zero price;
			// otherwise the earlier value stays on the position.
			if (refItem!=null && posi.getNowPrice()!=0){
				double capitalization =QueryUtils.calAmountByMarketAndSecType(posi.getMarket().getRaw(), posi.getSecType(), posi.getSecBalance(), posi.getNowPrice());
				posi.setMarketValue(formatScale(capitalization, 4));
			}
			posi.updateProfit();
		}
		changed();
	}

	private double formatScale(double d, int scale) {
		return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	public Set<String> getNewSecAccntIds() {
		return accntMap.getNewSecAccntIds();
	}
	
	public QueryFilter getQueryFilter() {
		return null;
	}
	
	public List<String> getMarkets() {
		return markets;
	}
	
	/**
	 * Markets are appended, so repeated calls accumulate entries and may add duplicates.
	 */
	public void setMarkets(String... markets) {
		this.markets.addAll(Arrays.asList(markets));
	}
	
	public String getMarketGrp() {
		return marketGrp;
	}
	
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	
	public String getMarketIndicator() {
		return marketIndicator;
	}

	public void setMarketIndicator(String marketIndicator) {
		this.marketIndicator = marketIndicator;
	}

	public T getPositionInMap(SecAccount account, String code) {
		return null;
	}

	public List<T> getList() {
		return list.getList();
	}
}

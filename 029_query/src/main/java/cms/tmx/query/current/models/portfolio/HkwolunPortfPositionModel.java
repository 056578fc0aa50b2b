/*
 * Keeps the portfolio position list for sub fund accounts in the CCS market group, limited to SHSC
 * and SZSC positions, and derives price-based figures for each position. Full queries per account
 * and dirty-only queries run on scheduled timers, and execution-report or pre-frozen pushes queue
 * a position on its account's existing PositionMng before scheduling a dirty query. Both paths
 * filter through updatePosition and then update the shared list and fire changed(). That rebuilds
 * the lookup map used by getPosition. The firstQuery flag tells queryAndGetNewPrice to skip the
 * market request once after a refresh.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.PreFrozenPositions;
import cms.tmx.query.current.mng.CcsPortfPositionMng;
import cms.tmx.query.current.mng.PositionMng;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * 组合持仓模型
 */
@Creatable
@Singleton
public class HkwolunPortfPositionModel extends PositionModel<CcsPortfPosition> {
	private static final Logger logger = LogManager.getLogger(HkwolunPortfPositionModel.class);

	@Inject
	private IRefDataMng refMng;

	@Inject
	private PortfolioAccountModel portFolioModel;

	@Inject
	private IPortfolioApi portFolioApi;

	@Inject
	private IBaseApi iba;

	/**
	 * Cache of portfolio id to portfolio, filled by fullQuery and on demand by
	 * getPortfolioNameById; it is used only to show portfolio names.
	 */
	private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<>();

	/**
	 * One PositionMng per sub fund account, created lazily by getQuery; pushes are only queued for
	 * accounts that already have an entry here.
	 */
	private Map<FundAccount, PositionMng> mapQuery = new ConcurrentHashMap<FundAccount, PositionMng>();

	/**
	 * Rebuilt by lst on every change notification; while it is null or empty, getPosition falls
	 * back to a linear scan of the list.
	 */
	private Map<String, CcsPortfPosition> ccsPfPstMap;

	/** 为true时跳过行情查询 */
	private boolean firstQuery;

	@Inject
	private EPartService eps;

	@Inject
	private ScheduledExecutorService executorService;

	private static final int DEFAULT_SECONDS = 5;

	/**
	 * Part ids of the position views; queryNewPrice polls market prices only while at least one of
	 * them is visible.
	 */
	private static final List<String> parts = Arrays.asList(
			"cms.tmx.instructions.part.portfolio.position.query",
			"cms.tmx.instructions.part.portfolio.basket.position.query",
			"cms.tmx.instructions.part.portfolio.repo.position.query",
			"cms.tmx.instructions.part.portfolio.hkwolun.position.query");

	@Override
	@PostConstruct
	public void init() {
		setMarketGrp("CCS");
		setPositionType("BOND");
		setSetType(1);
		// The full query timer fires less often than the dirty-only query timer that pushes use.
		sdFullQuery.setInterval(3000);
		sdSpecQuery.setInterval(1000);
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> {
			onPush(event);
		});
		es.subscribe(MxTopic.PRE_FROZEN_POSITION, event -> {
			updatePreFrzPosition(event);
		});
		// Wrapped weakly, so lst stays registered only while this model holds it in its own field.
		changed.addListener(new WeakInvalidationListener(lst));
	}

	/**
	 * Exceptions from part lookup or the market query are logged and swallowed, so a failed round
	 * does not reach the caller.
	 */
	public void queryNewPrice() {
		try {
			boolean isVisible = false;

			for (String partId : parts) {
				MPart findPart = eps.findPart(partId);

				if (findPart != null && eps.isPartVisible(findPart)) {
					isVisible = true;
					logger.info(partId + "可见");
					break;
				}
			}

			if (isVisible) {
				// Unlike a list refresh, firstQuery is normally false here, so the market is
				// requested again before the figures are recomputed.
				queryAndGetNewPrice(this.getList());
			} else {
				logger.info("无投组持仓页面可见");
			}

		} catch (Exception e) {
			logger.error("持仓轮询最新价失败", e);
		}

	}

	private InvalidationListener lst = ob -> {
		// A duplicate unique() key keeps the first position in list order; the map is replaced as
		// a whole rather than edited.
		ccsPfPstMap = this.getList().stream().collect(Collectors.toMap(CcsPortfPosition::unique, p -> p, (oldValue, newValue) -> oldValue));
		mapChange();
	};

	private Map<String, CcsPortfPosition> getMap() {
		return ccsPfPstMap;
	}

	@Override
	protected void update(List<Position> listSrc) {
		// list.update followed by changed() triggers lst, which rebuilds the lookup map.
		List<CcsPortfPosition> listPosition = updatePosition(listSrc);
		list.update(listPosition);
		changed();

	}

	@Override
	protected void updatePreFrzPosition(MEvent event){
		Object obj= event.getObj();
		if( !(obj instanceof PreFrozenPositions)){
			return;
		}
		PreFrozenPositions positions= PreFrozenPositions.class.cast(obj);
		// Each sub position is sent through the same account routing as an execution report push.
		for(CcsPortfPosition pos : positions.getSubPositionsToUpdate()){
			updateSubPosition(pos);
		}
	}

	/**
	 * 更新position
	 *
	 * @param listSrc
	 * @return
	 */
	protected List<CcsPortfPosition> updatePosition(List<Position> listSrc) {
		List<CcsPortfPosition> listPosition = new LinkedList<CcsPortfPosition>();
		for (Position position : listSrc) {
			// Only SHSC and SZSC entries that are CcsPortfPosition instances pass; anything else
			// is dropped from the update without notice.
			if ("SHSC".equals(position.getMarket().getRaw()) || "SZSC".equals(position.getMarket().getRaw())) {
				if (position instanceof CcsPortfPosition) {
					CcsPortfPosition posi = CcsPortfPosition.class.cast(position);
					queryModel.getPositionPrice(posi);
					queryModel.afterUpdate(posi);
					listPosition.add(posi);
				}
			}
		}

		// 此处不查询行情，只按已有价格计算收益率等
		firstQuery = true;
		this.queryAndGetNewPrice(listPosition);

		return listPosition;
	}

	@Override
	protected void updateDirty(List<Position> listSrc) {
		List<CcsPortfPosition> listPosition = updatePosition(listSrc);
		list.updateDirty(listPosition);
		changed();
	}

	public MEvent close(CcsPortfPosition pos) {
		List<CcsPortfPosition> list = new LinkedList<>();
		list.add(pos);
		// Sends the one-element list through clear, so single and batch closes produce the same
		// event.
		return clear(list);
	}

	public MEvent clear(List<CcsPortfPosition> listClear) {
		MEvent eCall = new MEvent();
		eCall.setObj(listClear);
		// The returned event is the same object that was sent, so the caller can use it after
		// listeners have handled it.
		es.sendEvent(MxTopic.TRADE_CLOSE_POSITION, eCall);
		return eCall;
	}

	@Override
	protected void onPush(MEvent event) {
		if (!(event.getObj() instanceof ExecutionReport)) {
			return;
		}

		ExecutionReport report = ExecutionReport.class.cast(event.getObj());
		if (!careReport(report)) {
			return;
		}

		PMessage.ExecutionReport pReport = report.getReport();

		// Reports lacking a sub account id or a sub securities account id cannot be routed to a
		// sub fund and are ignored.
		if (!carePortfolio(pReport)) {
			return;
		}

		// Only identifying fields are filled in; the volumes and prices come from the dirty query
		// that updateSubPosition schedules.
		CcsPortfPosition ccsPortfolioPost = fPos.createCcsPortfolio();
		ccsPortfolioPost.setSubAccntId(pReport.getSubAccntId());
		ccsPortfolioPost.setSubSecAccntId(pReport.getSubSecAccntId());
		ccsPortfolioPost.setSecId(pReport.getInstrument().getSecurityId());
		ccsPortfolioPost.getMarket().setRaw(pReport.getInstrument().getMarket());
		// The market group is derived from the raw market, which standardBondOnPush then checks
		// for CCS.
		String marketGrp = MarketUtils.getMarketGroup(pReport.getInstrument().getMarket());
		ccsPortfolioPost.setMarketGrp(marketGrp);
		ccsPortfolioPost.setExtAccId(pReport.getExtAccntId());
		ccsPortfolioPost.setExtSecAccId(pReport.getExtSecAccntId());
		ccsPortfolioPost.setTradingDay(pReport.getTradeDate());
		ccsPortfolioPost.setSecType(pReport.getInstrument().getSecurityType());
		updateSubPosition(ccsPortfolioPost);
	}

	private void updateSubPosition(CcsPortfPosition ccsPortfolioPost){
		CcsSubFundAccount fundAcc = portFolioModel.getSubFundAccountById(ccsPortfolioPost.getSubAccntId());
		PositionMng query = null;

		if (fundAcc != null) {
			// An empty trading day on the pushed position is filled from the sub fund account.
			if (StringUtils.isEmpty(ccsPortfolioPost.getTradingDay())) {
				ccsPortfolioPost.setTradingDay(fundAcc.getTradingDay());
			}

			// Uses get, not getQuery, so a push for an account that no full or dirty query has set
			// up is dropped and no query is scheduled.
			query = mapQuery.get(fundAcc);
		}

		if (query != null) {
			query.addQuery(ccsPortfolioPost);

			// For a repo instrument a second entry with the standard security id is queued, so
			// both ids are refreshed.
			CcsPortfPosition newPos = standardBondOnPush(ccsPortfolioPost);
			if (newPos != null) {
				query.addQuery(newPos);
			}

			scheduleSpecQuery();
		}
	}

	private void scheduleSpecQuery() {
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (MException e) {
				logger.error("full query failed", e);
			}
		});
	}

	private void specQuery() throws MException {
		List<Position> listSrc = new LinkedList<Position>();
		List<CcsSubFundAccount> fundList = portFolioModel.getFundAccounts();
		// getQuery creates the PositionMng for any account that has none yet, so this pass also
		// registers new accounts.
		for (CcsSubFundAccount fund : fundList) {
			PositionMng query = getQuery(fund);
			// Only entries that markDirty flags come back, and the list is merged through
			// updateDirty, not a full replace.
			query.queryDirty(this::markDirty).forEach(post -> {
				if (post instanceof CcsPortfPosition) {
					CcsPortfPosition portPost = CcsPortfPosition.class.cast(post);
					portPost.setPortfolioId(fund.getPortfolioId());
					portPost.setPortfolioName(getPortfolioNameById(fund.getPortfolioId()));

					listSrc.add(portPost);
				}
			});
		}
		updateDirty(listSrc);
	}

	private CcsPortfPosition standardBondOnPush(CcsPortfPosition pos) {
		if (!pos.getMarketGrp().equals("CCS")) {
			return null;
		}
		RefItem item = refMng.getItem(pos.getMarket().getRaw(), pos.getSecId());
		// Only a RepoRefItem has a standard security id; the copy keeps every field of the pushed
		// position except the security id.
		if (item instanceof RepoRefItem) {
			CcsPortfPosition position = fPos.createCcsPortfolio();
			position.update(pos);
			String newSecId = RepoRefItem.class.cast(item).getStdSecId();
			position.setSecId(newSecId);
			return position;
		}
		return null;
	}

	@Override
	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("full query failed", e);
			}
		});
	}

	/**
	 * 查询所有账号的组合持仓.读取账号列表并做缓存。 根据类型动态查询持仓。
	 *
	 * @throws MException
	 */
	private void fullQuery() throws MException {
		// A failed portfolio lookup is only logged; names are then fetched one by one in
		// getPortfolioNameById or left empty.
		try {
			List<String> portfolioIds = portFolioApi.getPortfolioIdsByPost(iba.getPostId());
			portFolioApi.getPortfoliosByIds(portfolioIds).forEach(portfolio -> {
				portFolioMap.put(portfolio.getPortfolio().getPortfolioId(), portfolio.getPortfolio());
			});
		} catch (MException e) {
			logger.error("缓存投组信息(展示中文名称用)失败" + e.getMessage());
		}

		List<Position> listSrc = new LinkedList<Position>();
		portFolioModel.getPortfolios().forEach(portfolio -> {
			Set<CcsFundAccount> fundList = portFolioModel.getMap(portfolio).keySet();
			for (CcsFundAccount fund : fundList) {
				// Only sub fund accounts have positions queried; other keys in the portfolio map
				// are skipped.
				if (!(fund instanceof CcsSubFundAccount)) {
					continue;
				}
				CcsSubFundAccount ccsSubFund = CcsSubFundAccount.class.cast(fund);
				PositionMng query = getQuery(ccsSubFund);
				try {
					query.query().forEach(post -> {
						if (post instanceof CcsPortfPosition) {
							CcsPortfPosition portPost = CcsPortfPosition.class.cast(post);
							portPost.setPortfolioId(ccsSubFund.getPortfolioId());
							portPost.setPortfolioName(getPortfolioNameById(ccsSubFund.getPortfolioId()));
							listSrc.add(portPost);
						}
					});
				} catch (MException e1) {
					// One account failing is logged and skipped, so the remaining accounts still
					// reach update.
					logger.error("query fund account position failed", e1);
				}
			}
		});

		update(listSrc);
	}

	/**
	 * 根据账户查询持仓
	 *
	 * @param subFund
	 * @param subSec
	 * @param mktGrp
	 * @return
	 */
	public List<CcsPortfPosition> getPositionByFund(String subFund, String subSec, String mktGrp) {
		List<CcsPortfPosition> listSrc = new LinkedList<>();
		try {
			// A new PositionMng is created on each call and not cached in mapQuery, so this lookup
			// is separate from the shared list.
			CcsPortfPositionMng posiMng = of.create(CcsPortfPositionMng.class);
			posiMng.query(subFund, subSec, mktGrp).forEach(post -> {
				if (post instanceof CcsPortfPosition) {
					CcsPortfPosition portPost = CcsPortfPosition.class.cast(post);
					// Positions with zero or negative total volume are left out; on a query error
					// the list gathered so far is returned.
					if (portPost.getTotalVol() > 0) {
						listSrc.add(portPost);
					}
				}
			});
		} catch (MException e) {
			logger.error("query fund account position failed", e);
		}
		return listSrc;
	}

	private PositionMng getQuery(CcsSubFundAccount fund) {
		if (mapQuery.containsKey(fund)) {
			return mapQuery.get(fund);
		}
		PositionMng posiMng = (PositionMng) of.create(CcsPortfPositionMng.class);
		posiMng.setFund(fund);
		// Sets the market group on the account object itself before the manager is cached, so
		// later uses of the same account see CCS.
		fund.setMarketGrp(getMarketGrp());
		posiMng.setPositionType(getPositionType());
		posiMng.setSetType(getSetType());

		mapQuery.put(fund, posiMng);
		return posiMng;
	}

	/**
	 * 更新position
	 *
	 * @param listSrc
	 */
	protected void portfUpdate(List<CcsPortfPosition> listSrc) {
		List<CcsPortfPosition> listPosition = new LinkedList<CcsPortfPosition>();
		for (CcsPortfPosition position : listSrc) {
			// Applies the same market filter as updatePosition, but without fetching prices or
			// recomputing the derived figures.
			if ("SHSC".equals(position.getMarket().getRaw()) || "SZSC".equals(position.getMarket().getRaw())) {
				if (position instanceof CcsPortfPosition) {
					CcsPortfPosition posi = CcsPortfPosition.class.cast(position);

					listPosition.add(posi);
				}
			}
		}
		list.update(listPosition);
		changed();
	}

	private boolean carePortfolio(PMessage.ExecutionReport pReport) {
		if (StringUtils.isEmpty(pReport.getSubAccntId())) {
			return false;
		}
		if (StringUtils.isEmpty(pReport.getSubSecAccntId())) {
			return false;
		}
		return true;
	}

	@Override
	public double getCanSell(SecAccount account, String code) {
		CcsPortfPosition pos = getPosition(account, code);
		if (pos != null) {
			// Returns the available volume, or 0 when no position matches the account and code.
			return pos.getCanVol();
		}
		return 0;
	}

	@Override
	public CcsPortfPosition getPosition(SecAccount account, String code) {
		// Only sub securities accounts carry the sub securities account id used as half of the
		// lookup key.
		if (account instanceof CcsSubSecAccount) {
			CcsSubSecAccount subSecAccount = CcsSubSecAccount.class.cast(account);
			return getPosition(subSecAccount.getSubSecAccntId(), code);
		}
		return null;
	}

	@Override
	public CcsPortfPosition getPosition(String subSecAccntId, String code) {
		CcsPortfPosition item = null;

		if (getMap() == null || getMap().isEmpty()) {
			// Locks the list so the scan does not see concurrent changes; the first match on
			// account and security id wins.
			synchronized (this.list.getList()) {
				for (CcsPortfPosition pos : this.getList()) {
					if (subSecAccntId.equals(pos.getSubSecAccntId()) && code.equals(pos.getSecId())) {
						item = pos;
						break;
					}
				}
				return item;
			}
		} else {
			// The key is the account id joined with the code, e.g. "A1" and "600000" give
			// "A1600000"; a miss returns null with no scan.
			item = getMap().get(subSecAccntId + code);
			return item;
		}
	}

	@Override
	public CcsPortfPosition getPositionInMap(SecAccount account, String code) {
		CcsPortfPosition item = null;

		if (account instanceof CcsSubSecAccount) {
			CcsSubSecAccount subSecAccount = CcsSubSecAccount.class.cast(account);
			synchronized (this.list.getList()) {
				// Unlike getPosition, there is no scan when the map has not been built; the result
				// is then null.
				if (getMap() != null) {
					item = getMap().get(subSecAccount.getSubSecAccntId() + code);
				}
			}

			return item;
		}

		return null;
	}

	private String getPortfolioNameById(String portfolioId) {
		// Each miss calls the API; if the portfolio is still unknown afterwards the name is an
		// empty string.
		if (!portFolioMap.containsKey(portfolioId)) {
			try {
				portFolioApi.getPortfoliosByIds(Arrays.asList(portfolioId)).forEach(item -> {
					portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio());
				});
			} catch (MException e) {
				logger.error("根据投组id查询投组信息失败" + e.getMessage());
			}
		}

		return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName() : "";
	}

	/**
	 * 根据持仓市场和证券类型获取行情买信息
	 *
	 * @param posList
	 */
	public synchronized void queryMarketItem(List<CcsPortfPosition> posList) {
		List<RefItem> listItem = new LinkedList<>();
		for (CcsPortfPosition t : posList) {
			// The reference item is found by the security type joined with the raw market, plus
			// the raw market and security id.
			RefItem item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
					t.getSecId());
			if (item != null) {
				listItem.add(item);
			}
		}

		Gears gears = new Gears();
		// Requests buy level 1, whereas queryAndGetNewPrice requests level 0.
		gears.setBuy(new int[] { 1 });

		if (!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}
	}

	/**
	 * 实时获取最新价后，更新收益率、浮动收益
	 * @param posList
	 */
	public synchronized void queryAndGetNewPrice(List<CcsPortfPosition> posList) {
		// Skipped when a list refresh just set firstQuery; the figures below then use the prices
		// already on each position.
		if (!firstQuery) {
			// 重新设置实时行情
			List<RefItem> listItem = new LinkedList<>();
			for (CcsPortfPosition t : posList) {
				RefItem item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
						t.getSecId());
				if (item != null) {
					listItem.add(item);
				}
			}

			// 取0档行情
			Gears gears = new Gears();
			gears.setBuy(new int[] { 0 });

			if (!listItem.isEmpty()) {
				marketMng.query(listItem, gears);
			}
		}

		// 更新收益率等
		for (CcsPortfPosition posi : posList) {

			if (!firstQuery) {
				RefItem refItem = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(),
						posi.getMarket().getRaw(), posi.getSecId());
				if (refItem == null) {
					// A position with no reference item keeps its old price and derived figures.
					continue;
				}
				MarketItem marketItem = marketMng.getInfo(refItem);

				if (marketItem != null) {
					// A zero current price means no trade yet, so the close price is used instead.
					if (marketItem.getNowPrice() == 0) {
						posi.setNowPrice(marketItem.getClosePrice());
					} else {
						posi.setNowPrice(marketItem.getNowPrice());
					}
				}
			}

			// 四舍五入计算
			// 收益率
			BigDecimal buy = new BigDecimal(posi.getBuyCost());

			// Rounded half up to four places, e.g. 10.00005 becomes 10.0001; a zero cost or a
			// STD_BOND type gives a yield of 0.
			double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (buyCost != 0 && !"STD_BOND".equals(posi.getSecType())) {
				double yield = (posi.getNowPrice() - buyCost) * 100 / buyCost;
				// With buy cost 10.00 and price 10.50 the yield is 0.50 × 100 / 10.00 = 5.0; the
				// formatted text has any grouping commas removed before it is parsed back.
				posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
			} else {
				posi.setYield(0);
			}

			// 浮动收益率

			BigDecimal b = new BigDecimal(posi.getCost());

			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (cost != 0 && !"STD_BOND".equals(posi.getSecType())) {
				// Same formula as the yield, but based on the cost rather than the buy cost.
				double percent = (posi.getNowPrice() - cost) * 100 / cost;
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
			} else {
				posi.setPercent(0);
			}

			// 先更新市值
			if (posi.getNowPrice() != 0) {
				double capitalization = QueryUtils.calAmountByMarketAndSecType(posi.getMarket().getRaw(),
						posi.getSecType(), posi.getTotalVol(), posi.getNowPrice());
				// Rounds to four places, e.g. 1234.567891 becomes 12345678.91, then 12345679, then
				// 1234.5679.
				posi.setCapitalization(Math.round(capitalization * 10000) / 10000.0d);

				// 更新浮动盈亏
				posi.updateProfit();

			}
		}

		// Resets the flag so the next call queries the market again.
		firstQuery = false;
	}
}

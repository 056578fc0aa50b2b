/*
 * Keeps the bond position list for the "CCS" market group, limited to the SHSC and SZSC markets,
 * and adds live prices, yields and percentages to each position. Full and dirty updates filter
 * incoming positions, price them through queryModel, then hand them to the executor, which queries
 * market data in queryAndGetNewPrice and fires changed. Each change rebuilds ccsPstMap through the
 * lst listener, and lookups use that map when it has entries. A sequence counter stops an older
 * full update from writing over the list after a newer one has started.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

@Creatable
@Singleton
public class HkwolunPositionModel extends PositionModel<CcsPosition> {
    private static final Logger logger = LogManager.getLogger(HkwolunPositionModel.class);
	
	// 数据转换
	private Map<String, CcsPosition> ccsPstMap;

	/**
	 * Scheduler whose interval init sets to FULL_QUERY_INTERVAL, 3000 ms.
	 */
	@Inject
	protected MScheduler sdFullQuery;
	// 三秒查询一次
	private static final int FULL_QUERY_INTERVAL = 3 * 1000;

	@Inject
	private ExecutorService exe;

	// 全量更新序号，较旧的异步写回不再覆盖列表
	private final AtomicLong fullUpdateSeq = new AtomicLong();

	private static final int DEFAULT_SECONDS = 5;
	
	/**
	 * Workbench part ids checked by queryNewPrice; polling runs only while one of them is visible.
	 */
	private static final List<String> parts = Arrays.asList("cms.tmx.instructions.part.hkwolun.position.query");

	@Inject
	private EPartService eps;

	@Override
	@PostConstruct
	public void init() {
		// The market group, position type and set type are set before super.init() runs, so they
		// are already in place during it.
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);

		// 修改持仓的市场和证劵类型
		setMarketGrp("CCS");// 修改持仓的市场
		setPositionType("BOND");// 修改证券类型
		setSetType(1);

		super.init();
		// Added after super.init(), so the index is rebuilt on each invalidation of changed from
		// then on.
		changed.addListener(lst);
	}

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
			if (!isVisible) {
				logger.info("无资金账号持仓页面可见");
				return;
			}
			queryAndGetNewPrice(getList());
		} catch (Exception e) {
			logger.error("持仓轮询最新价失败", e);
		} finally {
			// Runs even when no part is visible or pricing throws, so listeners still hear of the
			// change.
			this.changed();
		}
	}

	// 列表变化时重建持仓索引
	private InvalidationListener lst = (observable) -> {
		// On duplicate unique() keys the first position wins; getPosition looks keys up as account
		// id followed by code.
		ccsPstMap = getList().stream()
				.collect(Collectors.toMap(CcsPosition::unique, p -> p,
						(oldValue, newValue) -> oldValue));
		mapChange();
	};
	
	private Map<String, CcsPosition> getMap() {
		return ccsPstMap;
	}

	/**
	 * 更新持仓
	 *
	 * @param listSrc
	 */
	@Override
	protected void update(List<Position> listSrc) {
		// The list is written at once with positions that have only queryModel prices; the
		// executor task from updatePosition may replace them later with market-priced ones.
		List<CcsPosition> listPosition = updatePosition(listSrc, true);
		list.update(listPosition);
		this.changed();
	}
	
	public List<CcsPosition> updatePosition(List<Position> listSrc, boolean isAll) {
		// 根据公司使用内部类型处理
		List<CcsPosition> listPosition = new LinkedList<>();
		for (Position position : listSrc) {
			// Positions from any other market, and anything that is not a CcsPosition, are
			// dropped.
			if (!"SHSC".equals(position.getMarket().getRaw()) && !"SZSC".equals(position.getMarket().getRaw())){
				continue;
			}
			if (!(position instanceof CcsPosition)) {
				continue;
			}
			CcsPosition posi = CcsPosition.class.cast(position);
			
			// 计算持仓实时价格
			queryModel.getPositionPrice(posi);
			// 计算持仓其他实时字段
			queryModel.afterUpdate(posi);
			
			listPosition.add(posi);
			
			// The entry already held for this position is fetched after the queryModel calls, and
			// updateCalValue takes the earlier computed values from it.
			CcsPosition ccsPosition = this.list.get(posi);
			posi.updateCalValue(ccsPosition);
		}
		
		// Prices are fetched on the executor so the caller returns at once; only the latest full
		// update (isAll) writes the priced list back, while a dirty update just fires changed.
		final long seq = isAll ? fullUpdateSeq.incrementAndGet() : 0;
		exe.execute(() -> {
			if (isAll) {
				queryAndGetNewPrice(listPosition);
				// Every task does its compare and write under this one lock, so one task's check
				// and write cannot interleave with another's.
				synchronized (fullUpdateSeq) {
					if (seq == fullUpdateSeq.get()) {
						this.list.update(listPosition);
					}
				}
			}
			this.changed();
		});
		return listPosition;
	}
	
	/**
	 * Filters and prices like updatePosition but does not merge with existing entries and never
	 * writes the list. The executor only prices the positions and fires changed.
	 */
	public List<CcsPosition> updateCcsPosition(List<CcsPosition> listSrc) {
		// 根据公司使用内部类型处理
		List<CcsPosition> listPosition = new LinkedList<>();
		for (Position position : listSrc) {
			if (!"SHSC".equals(position.getMarket().getRaw()) && !"SZSC".equals(position.getMarket().getRaw())){
				continue;
			}
			if (!(position instanceof CcsPosition)) {
				continue;
			}
			CcsPosition posi = CcsPosition.class.cast(position);
			
			// 计算持仓实时价格
			queryModel.getPositionPrice(posi);
			
			// 计算持仓其他实时字段
			queryModel.afterUpdate(posi);
			listPosition.add(posi);
		}
		exe.execute(() -> {
			queryAndGetNewPrice(listPosition);
			this.changed();
		});
		return listPosition;
	}

	/* 更新此持仓中存在的持仓 */
	@Override
	protected void updateDirty(List<Position> listSrc) {
		List<CcsPosition> listPosition = updatePosition(listSrc, false);
		list.updateDirty(listPosition);
		this.changed();
	}



	/**
	 * Wraps a single position and closes it through clear.
	 */
	public MEvent close(CcsPosition pos) {
		List<CcsPosition> list = new LinkedList<>();
		list.add(pos);
		return clear(list);
	}

	/**
	 * 平仓按钮点击事件
	 * 
	 * @param listClear
	 * @return
	 */
	public MEvent clear(List<CcsPosition> listClear) {
		// The returned event carries the list and has already been sent on the close topic.
		MEvent eCall = new MEvent();
		eCall.setObj(listClear);
		es.sendEvent(MxTopic.TRADE_CLOSE_POSITION, eCall);

		return eCall;
	}

	@Override
	public double getCanSell(SecAccount account, String code) {
		// Returns 0 when no position exists for the account and code.
		CcsPosition pos = getPosition(account, code);
		if (pos != null) {
			return pos.getCanVol();
		}
		return 0;
	}

	/**
	 * 根据证券代码 ， 账户 获取持仓对象
	 * 
	 * @param account
	 * @param code
	 * @return
	 */
	@Override
	public CcsPosition getPosition(SecAccount account, String code) {
		return getPosition(account.getExtSecAccntId(), code);
	}
	@Override
	public CcsPosition getPosition(String account, String code) {
		CcsPosition item = null;
		// Until the map has entries, a linear scan under the list lock finds the first position
		// that matches both account and code.
		if (null == ccsPstMap || ccsPstMap.isEmpty()) {
			synchronized (list.getList()) {
				for (CcsPosition pos : getList()) {
					if (account.equals(pos.getExtSecAccId()) && code.equals(pos.getSecId())) {
						item = pos;
						break;
					}
				}
			}
		} else {
			// The key joins the two strings with no separator.
			item = ccsPstMap.get(account + code);
		}
		return item;
	}
	
	@Override
	public CcsPosition getPositionInMap(SecAccount account, String code){
		CcsPosition item = null;
		// Unlike getPosition there is no scan fallback, so this returns null until the map has
		// been built.
		synchronized (list.getList()) {
			Map<String, CcsPosition> map = getMap();
			if(map != null){
				item = map.get(account.getExtSecAccntId() + code);
			}
		}
		return item;	
	}
	
	
	/**
	 * Requests market data for buy gear 1 and does not copy prices into the positions. It shares
	 * the instance lock with queryAndGetNewPrice.
	 */
	public synchronized void queryMarketItem(List<CcsPosition> posList) {

		List<RefItem> listItem = new LinkedList<>();
		for (CcsPosition t : posList) {
			RefItem item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
					t.getSecId());
			if (item != null) {
				listItem.add(item);
			}
		}

		Gears gears = new Gears();
		gears.setBuy(new int[] {1});
		if (!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}
	}



	/**
	 * The first loop queries market data for every position that has reference data. The second
	 * copies prices and derives the percentages. A last pass totals today's profit after every
	 * updateProfit call.
	 */
	public synchronized void queryAndGetNewPrice(List<CcsPosition> posList) {
		List<RefItem> listItem = new LinkedList<>();
		for (CcsPosition t : posList) {
			RefItem item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
					t.getSecId());
			if (item != null) {
				listItem.add(item);
			}
		}

		Gears gears = new Gears();
		gears.setBuy(new int[] {0});
		if (!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}

		for (CcsPosition posi : posList) {
			RefItem refItem = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(), posi.getMarket().getRaw(),
					posi.getSecId());
			if (refItem == null) {
				logger.error(posi.getSecId() + "没有获取到静态行情");
				// A standard bond with no reference data is priced at 100 for both the current and
				// the closing price.
				if("STD_BOND".equals(posi.getSecType())){
					posi.setNowPrice(100.0);
					posi.setClosePrice(100.0);
				}
			} else {
				MarketItem marketItem = marketMng.getInfo(refItem);
				if (marketItem != null) {
					posi.setClosePrice(marketItem.getClosePrice());
					// A current price of 0 falls back to the closing price.
					if (marketItem.getNowPrice() == 0.0) {
						posi.setNowPrice(marketItem.getClosePrice());
					} else {
						posi.setNowPrice(marketItem.getNowPrice());
					}
					
				} else {
					logger.error(posi.getSecId() + "没有获取到动态行情");
				}
			}
			
			// Example: a buy cost of 10 and a current price of 11 give a yield of (11-10)*100/10 =
			// 10.0. Commas are removed from the two-decimal string before it is parsed.
			BigDecimal buy = new BigDecimal(posi.getBuyCost());
			double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			
			// A zero price, a zero cost or a standard bond gives 0, which also avoids dividing by
			// zero.
			if (posi.getNowPrice() != 0 && buyCost != 0 && !"STD_BOND".equals(posi.getSecType())) {
				double yield = (posi.getNowPrice() - buyCost) * 100 / buyCost;
				posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
			} else {
				posi.setYield(0);
			}

			BigDecimal b = new BigDecimal(posi.getCost());
			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (posi.getNowPrice() != 0 && cost != 0 && !"STD_BOND".equals(posi.getSecType())) {
				double percent = (posi.getNowPrice() - cost) * 100 / cost;
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
			} else {
				posi.setPercent(0);
			}

			// If there is no reference data or the price is zero, capitalization keeps its
			// previous value and only the float percent is reset.
			if (refItem != null && posi.getNowPrice() != 0 ) {

				double capitalization = QueryUtils.calAmountByMarketAndSecType(posi.getMarket().getRaw(),
						posi.getSecType(), posi.getTotalVol(), posi.getNowPrice());
				posi.setCapitalization(formatScale(capitalization, 2));

				// When the close price is zero, the float percent keeps its previous value.
				if (posi.getClosePrice() != 0) {
					double priceFloatPrecent = (posi.getNowPrice() - posi.getClosePrice()) * 100 / posi.getClosePrice();
					// 保留两位小数
					posi.setPriceFloatPercent(formatScale(priceFloatPrecent, 2));
				} 
			} else {
				posi.setPriceFloatPercent(0);
			}


			// 更新盈亏
			posi.updateProfit();
		}
		
		// Example: a today float profit of 1.5 and a realized profit of 2.25 give a total of 3.75.
		for (CcsPosition posi : posList) {
			posi.setTodayTotalPl(formatScale(posi.getTodayFloatPl() + posi.getTodayRealPl(), 2));
		}
	}

	
	/**
	 * new BigDecimal(double) starts from the exact binary value of d, and only then rounds half up
	 * to the given scale.
	 */
	private double formatScale(double d, int scale){
		return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

}

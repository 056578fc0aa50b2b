/*
 * Supports a futures monitor for one account and contract code. It owns a market item whose depth
 * is limited to a configured number of gears, and an event subscription keyed "account_code" whose
 * payloads (maps from price to order quantity) resetMarket merges into the buy and sell handicap
 * levels. Changes to the account property, or to the market item's reference item, move that
 * subscription and the matching entry in the shared FutureMonitorUnfinishedModel.listMonitor, then
 * schedule a refresh that pulls the current map from that model. resetMarket flips the reset
 * property when it finishes, and query fills the indicator list from the strategy-monitor API and
 * then calls changed().
 */
package cms.tmx.futures.models;

import cms.tmx.api.trade.IStrategyMonitorApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Indicator;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FutureMonitorModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(FutureMonitorModel.class);
	
	@Inject 
	private IStrategyMonitorApi api;
	
	@Inject
	private MObjFactory of;

	/**
	 * Indicators from the last successful query. The list is cleared whenever the account,
	 * reference item or code is missing.
	 */
	private List<Indicator> list = new ArrayList<>();
	@Inject
	public CtpAccountMap accMng;
	protected MarketItem mktItem;
	
	@Inject
	private IMarketDataMng mktMng;
	
	/**
	 * Only changes of this value matter: reseted flips it after each completed resetMarket, so
	 * listeners fire even though the value carries no meaning of its own.
	 */
	public BooleanProperty reset = new SimpleBooleanProperty();
	
	/**
	 * Together with account this forms the subscription key, for example account "A1" and code
	 * "T1" give "A1_T1".
	 */
	private StringProperty code = new SimpleStringProperty("");

	private StringProperty account = new SimpleStringProperty("");
	
	@Inject
	private FutureMonitorUnfinishedModel model;
	
	@Inject 
	protected MScheduler scheduler;
	
	@Inject
	private MConfService conf;
	
	// 监控的档位，目前为5，可以在配置中心设置
	private int gear = 5;
	
	@Inject
	private MEventService es;
	
	/**
	 * Only Map payloads are used, and they are cast unchecked to price→quantity; any other payload
	 * is ignored.
	 */
	private MEventHandler handler = event ->{
		if (event.getObj() instanceof Map){
			@SuppressWarnings("unchecked")
			Map<Double,Integer> map = (Map<Double,Integer>)event.getObj();
			resetMarket(map);
		}
	};
	
	/**
	 * Always drops the old account's key first. It re-subscribes only when the new account is in
	 * the fund account list and code is non-empty, and query runs in either case.
	 */
	private ChangeListener<String> accountChange = (ob, old, now) -> {
		es.unSubscribe(new StringBuilder().append(old).append("_").append(code.get()).toString(), handler);
		model.listMonitor.remove(new StringBuilder().append(old).append("_").append(code.get()).toString());
		logger.debug(new StringBuilder("监控列表变化： 取消").append(old).append("_").append(code.get()).toString());
		if (accMng.getFundAccList().contains(now) && !code.get().isEmpty()) {
			es.subscribe(new StringBuilder().append(now).append("_").append(code.get()).toString(), handler);	
			model.listMonitor.add(new StringBuilder().append(now).append("_").append(code.get()).toString());
			logger.debug(new StringBuilder("监控列表变化： 加上").append(now).append("_").append(code.get()).toString());

			refresh();
		} 
		logger.error(new StringBuilder("新的监控列表为： ").append(model.listMonitor).toString());
		query();
	};
	
	/**
	 * Like accountChange, except the new key uses the new reference item's code rather than the
	 * code property, and no query follows.
	 */
	private ChangeListener<RefItem> refItemChange = (ob,old,now) -> {
		es.unSubscribe(new StringBuilder().append(account.get()).append("_").append(old).toString(), handler);
		model.listMonitor.remove(new StringBuilder().append(account.get()).append("_").append(old).toString());
		logger.debug(new StringBuilder("监控列表变化： 取消").append(account.get()).append("_").append(old).toString());
		if (now != null && !now.getCode().isEmpty()) {
			es.subscribe(new StringBuilder().append(account.get()).append("_").append(now.getCode()).toString(), handler);
			model.listMonitor.add(new StringBuilder().append(account.get()).append("_").append(now.getCode()).toString());
			logger.debug(new StringBuilder("监控列表变化： 加上").append(account.get()).append("_").append(now.getCode()).toString());
			
			refresh();
		}
		logger.error(new StringBuilder("新的监控列表为： ").append(model.listMonitor).toString());
	};

	public List<Indicator> getList() {
		return list;
	}

	public BooleanProperty resetProperty() {
		return reset;
	}

	public void reseted() {
		reset.set(!reset.get());
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	public void onSecChange() {
		mktMng.dye(mktItem);
	}

	/**
	 * The gear count comes from "future.gear" (default 5) and is applied as the market item's
	 * clear gears. The listeners are attached last, after the market item exists.
	 */
	@PostConstruct
	public void init() {
		scheduler.setInterval(1000);
		mktItem = mktMng.createItem(10);
		gear = conf.getValueAsInt("future.gear", 5);
		mktItem.setClearGears(gear);
		mktItem.setMarketMaking(true);
		account.addListener(accountChange);
		
		mktItem.refItemProperty().addListener(refItemChange);
	}

	@PreDestroy
	public void close() {
		// Unsubscribes using the account and code current at close time.
		es.unSubscribe(new StringBuilder().append(account.get()).append("_").append(code.get()).toString(), handler);
		model.listMonitor.remove(new StringBuilder().append(account.get()).append("_").append(code.get()).toString());
		account.removeListener(accountChange);
		mktItem.refItemProperty().removeListener(refItemChange);
		logger.error(new StringBuilder("监控列表变化： 关闭").append(account.get()).append("_").append(code.get()).toString());
		logger.error(new StringBuilder("新的监控列表为： ").append(model.listMonitor).toString());
	}
	
	/**
	 * The key is read when the scheduled task runs, not when refresh is called, so account or code
	 * changes in between are picked up.
	 */
	public void refresh(){
		scheduler.schedule(event ->{
			Map<Double, Integer> map = model.getMap(new StringBuilder().append(account.get()).append("_").append(code.get()).toString());
			logger.error(new StringBuilder("重新设置挂单数量: ").append(account.get()).append("_").append(code.get()).toString());

			resetMarket(map);
		});
	}
	
	/**
	 * Working bounds shared across resetMarket calls; resetMarket is synchronized, which keeps two
	 * calls from overwriting them at the same time.
	 */
	double max =0,min = 0;

	/**
	 * 重新设置挂单内容
	 * @param map
	 */
	public synchronized void resetMarket(Map<Double, Integer> map){
		long start = System.currentTimeMillis();
		if (logger.isDebugEnabled()){
			logger.debug(new StringBuilder("--------------  设置挂单数量 开始 -----------------").append(code.get()).toString());
			logger.debug(new StringBuilder().append(code.get()).append("的Map为： ").append(map).toString());
		}
		// Levels beyond the gear count are blanked, with price -1 marking them as free slots for
		// the fill loops below.
		for (HandicapInfo handicap : mktItem.getListSellHandicap()) {
			if (handicap.getIndex() > gear){
				handicap.setCount(-1);
				handicap.setPrice(-1);
				handicap.setOrder(-1);
				handicap.setPriceStr("");
			}
		}
		for (HandicapInfo handicap : mktItem.getListBuyHandicap()) {
			if (handicap.getIndex() > gear){
				handicap.setCount(-1);
				handicap.setPrice(-1);
				handicap.setOrder(-1);
				handicap.setPriceStr("");
			}
		}
		
		if (logger.isDebugEnabled()){
			logger.debug(new StringBuilder("********** 之前加上去的盘口价格已清除  ******************").append(code.get()).toString());
		}
		// With no orders, all marks are cleared and changed() is called, but reset is not flipped
		// on this path.
		if (map == null || map.size() == 0){
			for (HandicapInfo i : mktItem.getListSellHandicap()) {
				i.setOrder( -1);
			}

			for (HandicapInfo i : mktItem.getListBuyHandicap()) {
				i.setOrder( -1);
			}
			changed();
			logger.debug(new StringBuilder().append(code.get()).append("的 Map是空,直接结束 ！ ******************").toString());
			return ;
		}
		// max starts from the best bid when it is positive, so sell-side additions are only placed
		// above both the bid and the visible asks.
		max = 0;
		if(mktItem.getListBuyHandicap().get(0).getPrice()>0 ){
			max = mktItem.getListBuyHandicap().get(0).getPrice();
		}

		for (HandicapInfo i : mktItem.getListSellHandicap()) {
			if (i.getIndex() > gear){ 
				break;
			}
			i.setOrder( -1);
			
			// Prices are rounded to three decimals to match the map keys exactly, for example
			// 99.12349 → round(99123.49)=99123 → 99.123.
			double price = Math.round(i.getPrice() * 1000) / 1000d;
			max = price > max ? price : max;
			if (logger.isDebugEnabled()){
				logger.debug(new StringBuilder().append(code.get()).append("   档位").append(i.getIndex()).append(" 价格String：").append(i.getPriceStr()).append(",   价格：").append(price).append(",    新max: ").append(max).toString());
			}
			if (null != map.get(price)) {
				i.setOrder( map.get(price));
				if (logger.isDebugEnabled()){
					logger.debug(new StringBuilder(">>>>>>>>>>>>>>>匹配到盘口价格：").append(price).append("  并将其挂单量设置为").append(i.getOrder()).toString());
				}
			}
			i.setClear(false);
		}
		// Order prices above max, in ascending order, fill free sell levels in turn. For example,
		// with max 100.2 and a map {100.3:2, 100.25:1, 99.9:5}, the first free level gets 100.25
		// with quantity 1 and the next gets 100.3 with 2.
		List<Double> list = new ArrayList<>();
		for (Double price : map.keySet()) {
			if (price > max) {
				list.add(price);
			}
		}
		Collections.sort(list);
		if (logger.isDebugEnabled()){
			logger.debug(new StringBuilder(">>>>>>>>>>>>>>>").append(code.get()).append("   比最大价格").append(max).append("大的委托有：").append(list).toString());
		}
		int index = 0;
		for (HandicapInfo handicap : mktItem.getListSellHandicap()) {
			if (handicap.getPrice() == -1 && list.size() > index){
				double price = list.get(index);
				handicap.setPrice(price);
				handicap.setPriceStr(String.valueOf(price));
				handicap.setOrder(map.get(price));
				handicap.setClear(false);
				index++;
			}
		}

		// min starts from the best ask when it is positive, otherwise from Double.MAX_VALUE. Only
		// positive bid prices can lower it further.
		min = Double.MAX_VALUE;
		if(mktItem.getListSellHandicap().get(0).getPrice()>0){
			min = mktItem.getListSellHandicap().get(0).getPrice();
		}
		for (HandicapInfo i : mktItem.getListBuyHandicap()) {
			if (i.getIndex() > gear){
				break;
			}
			i.setOrder( -1);
			
			double price = Math.round(i.getPrice() * 1000) / 1000d;
			min = (price < min && price>0) ? price : min;
			if (logger.isDebugEnabled()){
				logger.debug(new StringBuilder().append(code.get()).append("   档位").append(i.getIndex()).append(" 价格String：").append(i.getPriceStr()).append("   ,价格：").append(price).append("   ,新min: ").append(min).toString());
			}
			if (null != map.get(price)) {
				i.setOrder( map.get(price));
				if (logger.isDebugEnabled()){
					logger.debug(new StringBuilder(">>>>>>>>>>>>>>>匹配到盘口价格：").append(price).append("  并将其挂单量设置为").append(i.getOrder()).toString());
				}
			}
			i.setClear(false);
		}
		// Order prices below min are sorted from high to low. For example, with min 99.5 and keys
		// {99.4, 99.45, 100.1}, free buy levels get 99.45 first and then 99.4.
		list = new ArrayList<>();
		for (Double price : map.keySet()) {
			if (price < min) {
				list.add(price);
			}
		}
		list.sort((o1,o2) -> Double.compare(o2, o1));

		if (logger.isDebugEnabled()){
			logger.debug(new StringBuilder(">>>>>>>>>>>>>>>").append(code.get()).append("   比").append(min).append("小的委托有：").append(list).toString());
		}
		index = 0;
		for (HandicapInfo handicap : mktItem.getListBuyHandicap()) {
			if (handicap.getPrice() == -1 && list.size() > index){
				double price = list.get(index);
				handicap.setPrice(price);
				handicap.setPriceStr(String.valueOf(price));
				handicap.setOrder(map.get(price));
				handicap.setClear(false);
				index++;
			}
		}
		reseted();
		logger.error(new StringBuilder("=====================  设置挂单数量 结束 ===").append(code.get()).append(", 共耗时：").append(System.currentTimeMillis()-start).append(" ms").toString());
	}
	
	/**
	 * The three early returns clear the list without calling changed(). The success, empty-key and
	 * exception paths all end in changed().
	 */
	public void query() {
		try {
			if (accMng==null || accMng.getFundAcc(account.get())==null){
				list.clear();
				return;
			} 

			String extAccntId = accMng.getFundAcc(account.get()).getExtAccntId();
			
			if (mktItem == null || mktItem.getRefItem() == null) {
				list.clear();
				return;
			}
			String market = mktItem.getRefItem().getMarket();

			if (code.get().isEmpty()) {
				list.clear();
				return;
			}
			
			// The indicator API is called only when both the market and the external account id
			// are non-empty.
			if (!StringUtils.isEmpty(market) && !StringUtils.isEmpty(extAccntId)) {

				List<PStrategyMonitor.Indicator> monitors = api.GetRealTimeMonitior(
						mktItem.getRefItem().getMarket(), 
						extAccntId, 
						code.get());
				list.clear();
				monitors.forEach(item -> {
					long start = System.currentTimeMillis();
					Indicator indicator = of.create(Indicator.class);
					indicator.update(item);
					list.add(indicator);
				});
				
			} else {
				list.clear();
			}

		} catch (MException e) {
			list.clear();
			logger.error(new StringBuilder("FutureMonitorModel - query失败：").append(e.getMessage()).toString());
		}

		changed();
	}

	public final StringProperty accountProperty() {
		return this.account;
	}

	public final String getAccount() {
		return this.accountProperty().get();
	}

	public final void setAccount(final String account) {
		this.accountProperty().set(account);
	}

	public final StringProperty codeProperty() {
		return this.code;
	}

	public final String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final String code) {
		this.codeProperty().set(code);
	}

	public int getGear() {
		return gear;
	}

	/**
	 * Changes only the limit that resetMarket uses; the clear gears that init set on the market
	 * item stay as they were.
	 */
	public void setGear(int gear) {
		this.gear = gear;
	}
}

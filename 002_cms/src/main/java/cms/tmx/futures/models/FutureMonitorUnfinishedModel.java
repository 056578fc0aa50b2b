/*
 * Keeps a per-investor, per-instrument summary of unfinished futures orders and notifies
 * subscribers when it changes. Each change signalled by the injected unfinished-order model is
 * handed to the scheduler, which runs calcUnfinishedOrder. That method rebuilds a
 * price-to-remaining-quantity map from a snapshot of the order list. It then compares the new map
 * with the previous run's for each key in listMonitor and posts an event on the event service
 * under that key. The map and oldMap fields carry state between runs, and getMap exposes the
 * latest result.
 */
package cms.tmx.futures.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FutureMonitorUnfinishedModel extends MxModel{
	private static final Logger logger = LogManager.getLogger(FutureMonitorUnfinishedModel.class);
	
	@Inject
	private CtpUnfinishedOrderModel ccsUnfinishedOrderModel;
	@Inject protected MScheduler sdFullQuery;
	//委托信息有变化，重新计算集合
	private InvalidationListener unfinishedOrderChange = (observable) -> {
		// Fires on each change of the order model; the recalculation itself is queued on the
		// scheduler rather than run on the notifying thread.
		logger.debug("未完成发生变化" + new SimpleDateFormat("HH:mm:ss:sss").format(new Date()));			
		sdFullQuery.schedule( event -> {
			calcUnfinishedOrder();
		});
		
	};
	/**
	 * 存放所有的未完成委托
	 * 格式为  key InvestorId_SecId，VALUE 为 价格 -> 剩余数量
	 * 计算方法：同一 key 下相同价格的委托，剩余量叠加；不同价格则各自记录
	 */
	private Map<String, Map<Double, Integer>> map = new HashMap<String, Map<Double, Integer>>();
	/**
	 * Result of the previous completed run, compared against map to decide which monitored keys
	 * changed.
	 */
	private Map<String, Map<Double, Integer>> oldMap = new HashMap<String, Map<Double, Integer>>() ;
	/**
	 * Entries use the same InvestorId_SecId form as the map keys; duplicates are allowed and
	 * collapsed before comparison.
	 */
	public List<String> listMonitor = new ArrayList<String>();//需要订阅的股东
	@Inject
	private MEventService es;
	
	/*
	 * get方法，获取map
	 */
	public Map<Double, Integer> getMap(String investorSec){
		// Returns null when the key had no unfinished orders in the latest run.
		return map.get(investorSec);
	}
	
	@PostConstruct
	private void init(){
		sdFullQuery.setInterval(1500);
		//监听未完成列表
		ccsUnfinishedOrderModel.changedProperty().addListener(unfinishedOrderChange);
		// Registering the listener before querying means any change this query signals is already
		// seen.
		ccsUnfinishedOrderModel.query();
	}
	@PreDestroy
	private void close(){
	}
	@Override
	public void finalize(){
		ccsUnfinishedOrderModel.changedProperty().removeListener(unfinishedOrderChange);
		logger.info("-------- FutureMonitorUnfinishedModel: finalize called " + this.getClass().getSimpleName());
	}	
	/**
	 * 重新汇总未完成委托，并对监控的股东在有变化时发出通知
	 */
	public synchronized void  calcUnfinishedOrder(){
		long st = System.currentTimeMillis();
		logger.debug("===================  计算未完成列表  开始 =======================");
		try{
			List<CtpOrder> unOrder = new ArrayList<CtpOrder>();
			// Copying under the source list's own lock gives a stable snapshot to iterate while
			// that list may be updated elsewhere.
			synchronized (ccsUnfinishedOrderModel.getList()) {
				unOrder.addAll(ccsUnfinishedOrderModel.getList());
			}
			logger.debug("未完成原始列表： " +unOrder);
			// A new map is built on each run instead of clearing the old one, so oldMap still
			// holds the previous result for comparison.
			map = new HashMap<String, Map<Double,Integer>>();
			for (CtpOrder order : unOrder) {
				String key = order.getInvestorId()+"_"+order.getInstrument().getSecId();
				if (map.get(key) == null) {
					map.put(key, new HashMap<Double, Integer>());
				}
				//如果有这个，就是重复报单，将之前的剩余量叠加上
				if (map.get(key).get(order.getPrice()) !=null) {
					// Example: two orders for the same key at price 10.5, one of 5 lots with 2
					// filled and one of 3 lots with none filled, give 3 and then 3 + 3 = 6
					// remaining.
					int qty = map.get(key).get(order.getPrice()) + order.getOrderQty() - order.getCumQty();
					map.get(key).put(order.getPrice(), qty);
				}else {//如果是新的，就为新定价格
					map.get(key).put(order.getPrice(), order.getOrderQty()-order.getCumQty());
				}
			}
			logger.debug("根据未完成列表生成的 Map: "+map);
			//对监控列表去重后，逐个比较新旧未完成
			logger.debug("已经订阅了监控的listMonitor："+listMonitor);
			Set<String> monitors = new HashSet<>();
			monitors.addAll(listMonitor);
			for (String investorSec : monitors) {
				Map<Double,Integer> old = oldMap.get(investorSec);
				Map<Double,Integer> now = map.get(investorSec);
				logger.debug("正在判断"+investorSec+"的未完成是否有变化");
				logger.debug(investorSec+"老的未完成为："+old);
				logger.debug(investorSec+"新的未完成为："+now);
				if(old == null && now != null){
					MEvent event = new MEvent();
					event.setObj(now);
					es.postEvent(investorSec, event);
					logger.debug(investorSec+"老的是null,新的不是null,通知变化");
					continue;
				}else if(old != null && now == null){
					// A key whose orders have all gone gets an empty map rather than null, so
					// subscribers receive an explicit cleared state.
					MEvent event = new MEvent();
					event.setObj(new HashMap<Double, Integer>());
					es.postEvent(investorSec, event);
					logger.debug(investorSec+"老的不是null,新的是null,通知变化");
					continue;
				}else if(old == null && now == null){
					logger.debug(investorSec+"新老都是null,不通知变化");
					continue;
				}
				// When both maps exist, a size difference, a missing price or a different quantity
				// marks a change; equal sizes with every old entry matched means the maps are
				// equal.
				boolean ischange = false;
				//新旧存在
				if(old.size()!=now.size()){
					ischange = true;
				}
				for (Map.Entry<Double, Integer> entry : old.entrySet()) {
					Integer i = now.get(entry.getKey());
					if(i == null){
						ischange = true;
						break;
					}
					if(!i.equals(entry.getValue())){
						ischange = true;
						break;
					}
					
				}
				if(ischange){
					MEvent event = new MEvent();
					event.setObj(now);
					es.postEvent(investorSec, event);
					logger.debug(investorSec+"新老不一样，通知变化");
				}else{
					logger.debug(investorSec+"新老一样，不通知变化");
				}
			}
			// Only reached when the loop completes; if an exception is caught, oldMap keeps the
			// earlier result while map already holds the new one.
			oldMap = map;
			
		}catch(Exception e){
			// Errors are logged and swallowed so they do not escape the scheduled task.
			logger.error("计算未完成列表异常"+e.getMessage(), e);
		}
		logger.debug("----------------------  计算未完成列表 结束"+", 共耗时：" + (System.currentTimeMillis()-st) + " ms");
	
		
	}
}

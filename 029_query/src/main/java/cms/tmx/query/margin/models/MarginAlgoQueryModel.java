/*
 * Loads margin algo orders for each parent id from the margin account map and exposes them two
 * ways: a map from one algo-level order to its basket-level orders, and a flat list of all
 * basket-level orders. A query runs once at startup and again, through the scheduler, whenever a
 * "marginAlgoQuery" event arrives. Each run, under the instance lock, refills the flat list and
 * then fixes side, status, fills and security name on each entry. cancel sends one cancel request
 * per distinct algo order id and returns failure and success counts.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.api.AlgoOrderServiceApi;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.http.api.strategy.dto.AlgoDetail;
import cms.tmx.http.api.strategy.dto.BasketInfo;
import cms.tmx.http.api.strategy.dto.CancelBaseAlgoRep;
import cms.tmx.http.api.strategy.dto.CancelBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.CancelReqInfo;
import cms.tmx.http.api.strategy.dto.QueryBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.QueryReqInfo;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.MarginAccountMap;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MarginAlgoQueryModel extends MxModel{

	private static final Logger logger = LogManager.getLogger(MarginAlgoQueryModel.class);
	@Inject
	private AlgoOrderServiceApi algoApi;
	@Inject
	private CcsAccountMap accountMap;
	@Inject
	protected MarginAccountMap accMng;
	/**
	 * Each key is filled only from the algo detail, and its value holds one order per basket line
	 * of that detail.
	 */
	protected Map<AlgoBaseOrder,List<AlgoBaseOrder>> map=new ConcurrentHashMap<>();
	/**
	 * Maps security code to reference item; it is filled once in init from the STOCK, BOND and
	 * FUND categories and read by afterUpdate for display names.
	 */
	protected Map<String,RefItem> secNameMap=new HashMap<>();
	/**
	 * Cleared and refilled inside the synchronized queryBaseOrder, and returned as-is by getList.
	 */
	List<AlgoBaseOrder> algoList=new ArrayList<>();
	private DateFormat format=new SimpleDateFormat("yyyyMMdd");
	protected boolean firstUpdate=true;
	@Inject
	private MEventService es;
	@Inject
	protected MScheduler sdFullQuery;
	private static final int FULL_QUERY_INTERVAL = 5*1000;
	@Inject
	protected IRefDataMng refMng;

	@PostConstruct
	public void init()
	{
		// Reference items are loaded before the first query so that afterUpdate can find security
		// names.
		getRefItems();
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		//触发查询
		if(algoList.size()==0) {
			query();
		}
		es.sendEvent("isMargin", new MEvent());
		es.subscribe("marginAlgoQuery", autoQuery);	
	}

	protected MEventHandler autoQuery = (event)->
	{
		fullQuery();
	};
	/**
	 * 查询
	 */
	public void fullQuery() { 
		sdFullQuery.schedule((event) -> query());
	}
	
	private void query() {
		try {
			queryBaseOrder();
		} catch (MException | Exception e) {
			logger.info("算法查询出错"+e.getMessage());
		} 
	}

	private synchronized void queryBaseOrder() throws MException{
		// Today's date as a yyyyMMdd integer; the request covers that integer minus one up to it.
		int today=Integer.valueOf(format.format(new Date()));
		//清空包含的算法订单
		algoList.clear();
		List<String> listFund=accMng.getParentId();
		List<AlgoDetail> data=new ArrayList<>();
		try {
			// One request object serves every fund: account and order id index are reset on each
			// pass, while the dates and the summary flag stay as set.
			QueryBaseAlgoReq request=new QueryBaseAlgoReq();
			request.setReqInfo(new QueryReqInfo());
			request.getReqInfo().setStartDate(today-1);
			request.getReqInfo().setEndDate(today);
			request.getReqInfo().setIsSummary(0);
			for(String fund:listFund) {
				request.getReqInfo().setAccount(fund);
				request.getReqInfo().setAlgoOrderIdIndex("");
				data.addAll(algoApi.algoQuery(request));
			}
		} catch (IOException e) {
			logger.info("算法查询出错"+e.getMessage());
		}
		for(AlgoDetail algoDetail:data) 
		{
			List<AlgoBaseOrder> list=new ArrayList<>();
			// The key order carries only algo-level fields, while each list entry also takes the
			// fields of its basket line.
			AlgoBaseOrder keyOrder=new AlgoBaseOrder();
			keyOrder.update(algoDetail);
			List<BasketInfo> basketlist=algoDetail.getStockMargin().getBasket();
			for(BasketInfo info:algoDetail.getStockMargin().getBasket()) 
			{
				//以basketinfo为基本来保存数据
				AlgoBaseOrder order=new AlgoBaseOrder();
				order.update(algoDetail);
				order.update(info);
				afterUpdate(order, algoDetail);			
				list.add(order);
			}
			map.put(keyOrder, list);
			algoList.addAll(list);
		}
		changed();
	}
	
	/**
	 * For a buy or sell order it scans every basket line of the same detail. Lines with the
	 * matching side supply traded quantity, average price and exeTag times 100 (0.35 becomes 35),
	 * and other lines supply otherType; if several lines match, the last one wins. Side becomes a
	 * display label and status is translated through an algo_status node, while orders with any
	 * other side keep both.
	 */
	private void afterUpdate(AlgoBaseOrder order,AlgoDetail algoDetail) 
	{
		MxNode node=MxNodeFactory.createNew("algo_status");
			if("SIDE_BUY".equals(order.getSideStr())) {
				List<BasketInfo> basket=algoDetail.getStockMargin().getBasket();
				for(BasketInfo basketInfo:basket) {
					if("SIDE_BUY".equals(basketInfo.getSide())) {
						order.setExecutedQty((int)basketInfo.getTradeQty());
						order.setAvgPrice(basketInfo.getTradeAvgPx());
						order.setExecutedPercent(basketInfo.getExeTag()*100);
					}else {
						order.setOtherType(basketInfo.getTradeType());
					}
				}
				order.setSide("买入");
				node.setRaw(order.getAlgoStatus());
				order.setAlgoStatus(node.getValue());
			}
			else if("SIDE_SELL".equals(order.getSideStr())) {
				List<BasketInfo> basket=algoDetail.getStockMargin().getBasket();
				for(BasketInfo basketInfo:basket) {
					if("SIDE_SELL".equals(basketInfo.getSide())) {
						order.setExecutedPercent(basketInfo.getExeTag()*100);
						order.setExecutedQty((int)basketInfo.getTradeQty());
						order.setAvgPrice(basketInfo.getTradeAvgPx());
					}else {
						order.setOtherType(basketInfo.getTradeType());
					}
				}
				order.setSide("卖出");
				node.setRaw(order.getAlgoStatus());
				order.setAlgoStatus(node.getValue());
			}
		// The name comes from reference data when the code is known; otherwise it is the third
		// '#'-separated field of the first basket line's reserved1, e.g. "a#b#Name" gives "Name".
		RefItem refItem=secNameMap.get(order.getSecurity());
		if (refItem != null) {
			order.setSecName(refItem.getName());
		}else {
			order.setSecName(algoDetail.getStockMargin().getBasket().get(0).getReserved1().split("#")[2]);
		}
	}
	
	/**
	 * 获取算法父订单
	 */
	public Map<AlgoBaseOrder,List<AlgoBaseOrder>> getMap(){
		return map;
	}
	
	/**
	 * 获取所有子订单
	 */
	public List<AlgoBaseOrder> getList() {
		return algoList;
	}
	
	protected void getRefItems() {
		Collection<RefItem> refItems=refMng.getItems(new String[] {"STOCK","BOND","FUND"});
		refItems.forEach(item->{
			secNameMap.put(item.getCode(), item);
		});
	}
	
	public String cancel(List<AlgoBaseOrder> list) {
		StringBuilder sb=new StringBuilder();
		int m=0;
		int n=0;
		// Keyed by algo order id, so basket entries of one algo collapse into a single request;
		// three entries with two distinct ids send two requests.
		HashMap<String,AlgoBaseOrder> map=new HashMap<>();
		list.forEach(data->{
			map.put(data.getAlgoOrderId(), data);
		});
		try {
			CancelBaseAlgoReq cancelReq=new CancelBaseAlgoReq();
			cancelReq.setReqInfo(new CancelReqInfo());
			CancelReqInfo reqInfo=cancelReq.getReqInfo();
			for(String key:map.keySet()) 
			{
				AlgoBaseOrder ord=map.get(key);
				reqInfo.setAlgoName(ord.getAlgoName());
				reqInfo.setAccount(ord.getBizAcct());
				reqInfo.setUserId(ord.getUserId());
				cancelReq.setAlgoOrderId(ord.getAlgoOrderId());
				CancelBaseAlgoRep rep=algoApi.algoModify(cancelReq);
				// A non-zero return code counts as a failure and zero counts as a success.
				if(rep.getRetCode()!=0) {
					m++;
					logger.error("融资融券算法撤单失败"+rep.getRetMsg());
				}else {
					n++;
				}
			}
		} catch (IOException | MException e) {
			logger.error("融资融券算法撤单失败"+e);
			m++;
		}
		sb.append(m+"笔撤单失败, "+n+"笔撤单成功");
		return sb.toString();
	}

}

/*
 * Keeps an observable list of SGE gold positions for the SGE accounts and values each one against
 * market data. query() schedules a full paged fetch over every account in SgeAccountMap, which
 * replaces the list and also fills sgeList with the raw rows. Pushed "uap.push.PositionEvent"
 * items instead register the position with a per-account SgePositionMng from getQuery and schedule
 * a specQuery that merges the managers' dirty results. Both paths convert rows through
 * updatePositions, which looks up static and live quotes to set the last price and the profit.
 * close and clear hand positions on as a trade event, and getNewPrice picks a closing price from
 * the quote.
 */
package cms.tmx.query.current.models.sge;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.query.marginxt.PositionEvent;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.http.query.sge.GetSgePositionsReq;
import cms.tmx.http.query.sge.GetSgePositionsResp;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.http.query.sge.SgePosition;
import cms.tmx.http.query.sge.api.SgePositionServiceApi;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.sge.SgePositionMng;
import cms.tmx.query.current.models.SgeAccountMap;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SgePositionModel extends MxModel {
	private static final Logger logger 		= LogManager.getLogger(SgePositionModel.class);

	@Inject private SgeAccountMap sgeAccountMap;

	@Inject private MObjFactory of;	
	
	@Inject private MEventService es;
	
	// sge持仓页面订阅行情服务
	@Inject private RefDataMng refMng;
	@Inject private MarketDataModel marketMng;
	/**
	 * Scratch holder reused by each pass of updatePositions: it is first set to a newly created
	 * item for dyeing, then overwritten with the item the market model returns for the same
	 * RefItem.
	 */
	private MarketItem marketItem;	
	
	@Inject private SgePositionServiceApi posApi;
	@Inject private HttpBaseApi httpBase;
	
	/**
	 * Two separate schedulers, so the full query (3000 ms) and the push-driven query (1000 ms)
	 * each keep their own interval.
	 */
	@Inject private MScheduler sdFullQuery;
	@Inject private MScheduler sdSpecQuery;
	private static final int FULL_QUERY_INTERVAL = 3000;	// 全查询间隔
	private static final int SPEC_QUERY_INTERVAL = 1000;	// 特别查询间隔

	/**
	 * One manager per securities account id, created lazily by getQuery; specQuery walks all of
	 * them.
	 */
	private Map<String, SgePositionMng> mapQuery = new ConcurrentHashMap<>();

	/**
	 * The positions shown through getList; full queries call update on it and push queries call
	 * updateDirty.
	 */
	private MxListDirty<ObSgePosition> list = new MxListDirty<>();
	/**
	 * Raw rows from full queries only; the push path never writes here.
	 */
	private MxList<SgePosition> sgeList = new MxList<>();
	private String marketGroup;
	
	private Gson gson = new Gson();
	
	@PostConstruct
	public void init()
	{
		// marketGroup is only read back by getMarketGrp; onPush and queryByPage filter on the
		// literal "SGE" instead.
		marketGroup = "SGE";

		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		
		// SgeStorageModel subscribes to the same topic; onPush keeps only the items with a
		// direction and leaves the direction-less ones to it.
		es.subscribe("uap.push.PositionEvent", (e)->{ this.onPush(e); });
	}
	
	// 黄金持仓一对一推送
	private void onPush(MEvent event)
	{
		JsonObject obj = (JsonObject)event.getObj();

		PositionEvent posEvent = gson.fromJson(obj, PositionEvent.class);
		// Events for other market groups are dropped before any item is read.
		if (!"SGE".equals(posEvent.getMarketGroup()))
			return;
			
		for (XtPosition po : posEvent.getPosItem())
		{
			// Only items whose direction has a non-empty description count as positions here; a
			// null direction is what SgeStorageModel takes, and an empty description is taken by
			// neither model.
			if (po.getDirection() != null && !StringUtils.isEmpty(po.getDirection().getDesc()))
			{
				if ("SGEX".equals(po.getInstrument().getMarket())) {
					// The pushed object carries only instrument, trade date, account and
					// direction; the full figures come later from the manager's dirty query.
					ObSgePosition sge = new ObSgePosition();
					sge.getInstrument().update(po.getInstrument());
					sge.setTradeDate(po.getTradingDay());
					sge.setSecAccntId(po.getSecAccntId());
					sge.setDire(po.getDirection().getDesc());
					updatePosition(sge);
				}
			}
		}
	}

	private void updatePosition(ObSgePosition po)
	{
		// A null account id yields no manager, so such a push is ignored and nothing is scheduled.
		SgePositionMng mng = getQuery(po.getSecAccntId());
		if (mng != null)
		{
			mng.addQuery(po);
			// 定时查询
			scheduleSpecQuery();
		}
	}	
	
	private void scheduleSpecQuery()
	{
		// Exceptions are logged and swallowed inside the scheduler callback.
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (Exception | MException e) {
				logger.error("贵金属持仓推送查询spec query position failed", e);
			}
		});
	}

	private void specQuery() throws MException
	{
		List<SgePosition> listSrc = new LinkedList<>();
		for (SgePositionMng query : mapQuery.values())
		{
			// Every manager is asked, not only the one just pushed to.
			List<SgePosition> listQuery = query.queryDirty();
			listSrc.addAll(listQuery);
		}
		updateDirty(listSrc);
	}	

	private void updateDirty(List<SgePosition> listSrc)
	{
		// isAll is false, so quotes are read but marketMng.dye is not called for these rows.
		List<ObSgePosition> listPosition  = updatePositions(listSrc, false);
		list.updateDirty(listPosition);
		this.changed();		
	}

	// 根据证券账号ID获取mng
	public synchronized SgePositionMng getQuery(String secAccntId)
	{		
		// synchronized so two pushes for a new account cannot both miss containsKey and create two
		// managers; the new manager's request holds just this one account id.
		if (secAccntId == null)
			return null;

		if (mapQuery.containsKey(secAccntId))
			return mapQuery.get(secAccntId);
		
		SgePositionMng query = of.create(SgePositionMng.class);
		GetSgePositionsReq req = new GetSgePositionsReq();		
		req.setAccntId(Arrays.asList(secAccntId));
		query.setGetSgePositionsReq(req);		
		mapQuery.put(secAccntId, query);
		
		return query;
	}
	
	public void query()
	{
		// Public entry point for the full refresh; the work runs in the scheduler callback, not on
		// the caller's thread of control.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("贵金属持仓查询sgeposition query failed", e);
			}
		});
	}

	// 分页查询，添加更新自查询账号资金下的所有持仓
	/*** 使用一个Page对象来接收一个查询结果的分页信息
	* @param secAccntIds
	* @return
	 * @throws MException 
	*/
	private List<SgePosition> queryByPage(List<String> secAccntIds) throws MException
	{
		// All accounts go into one request with setIncludeZero(false) and fixed SGE,
		// ACCNT_LEVEL_EXT and ACCNT_TYPE_SEC filters; later pages start at the previous offset
		// plus size (offset 0 and size 50 give start row 50) until the response reports isLast.
		List<SgePosition> list = new LinkedList<>();
		GetSgePositionsReq req = new GetSgePositionsReq();
		// The same Page object is mutated and set on the request again for every page.
		Page pageReq = httpBase.getHttpDefPage();
		req.setAccntId(secAccntIds);
		req.setOpUser(httpBase.getHttpOpUser());
		req.setPage(pageReq);
		req.setBeginDate("");
		req.setEndDate("");
		req.setIncludeZero(false);
		req.setMarketGroup("SGE");
		req.setAccntLevel("ACCNT_LEVEL_EXT");
		req.setAccntType("ACCNT_TYPE_SEC");
		
		GetSgePositionsResp resp = posApi.getSgePositionsReq(req);
		list.clear();
		list.addAll(resp.getData());
		// 逐页查询，直到最后一页
		while (!resp.isLast())
		{
			pageReq.setStartRow(resp.getOffset() + resp.getSize());
			req.setPage(pageReq);		
			resp = posApi.getSgePositionsReq(req);
			list.addAll(resp.getData());
		}

		return list;				
	}
	
	private void fullQuery() throws MException
	{
		// A HashSet, so an account listed under several keys of the account map is queried once.
		Set<String> secAccntIds = new HashSet<>();
		sgeAccountMap.getAccountMap().forEach((k, v)->{ 
			v.forEach((secAccnt)->{
				secAccntIds.add(secAccnt.getSecAccntId());
			});
		});
		List<SgePosition> listQuery = queryByPage(new ArrayList<>(secAccntIds));

		// true makes updatePositions dye each market item, which the push path never does.
		List<ObSgePosition> listOb = updatePositions(listQuery, true);		
		sgeList.updatePart(listQuery);
		update(listOb);
	}

	private List<ObSgePosition> updatePositions(List<SgePosition> listQuery, boolean isAll)
	{
		// nowPrice is the live price when non-zero, otherwise the close price, and 0 when a quote
		// is missing. Profit is set only when the ref item, nowPrice and trade unit are all
		// non-zero, and is rounded to three decimals: long (1), cost 400, nowPrice 400.1234, unit
		// 1, balance 1 gives 0.1234, then 123.4, rounded to 123, then 0.123. Other direction codes
		// leave profit unset.
		List<ObSgePosition> listOb = new ArrayList<>();
		for (SgePosition po : listQuery)
		{
			ObSgePosition o = new ObSgePosition();
			o.update(po);
			// sge持仓页面订阅行情服务
			String type = o.getInstrument().getSecType();
			String market = o.getInstrument().getMarket().getRaw();
			// The lookup key is security type followed by the raw market string; queryMarketItem
			// and getNewPrice build the same key.
			RefItem refItem = refMng.getItem(type + market, market, o.getInstrument().getSecId());
			// 现价
			double nowPrice = 0;
			if(null == refItem)
			{
				logger.error(o.getInstrument().getSecId() + "贵金属持仓没有获取到静态行情");
			}
			else
			{
				// The item from createItem(5) is used only for dyeing on full queries; right
				// after, the field is replaced by the market model's own item for this RefItem.
				marketItem = marketMng.createItem(5);
				marketItem.setRefItem(refItem);
				if(isAll)
				{
					marketMng.dye(marketItem);
				}
				marketItem = marketMng.getItem(refItem);
				if (null != marketItem)					
				{
					nowPrice = marketItem.getClosePrice();
					if(marketItem.getNowPrice() != 0)
						nowPrice = marketItem.getNowPrice();
				}
				else
				{
					logger.error(o.getInstrument().getSecId() + "贵金属持仓没有获取到动态行情");
				}
			}

			// 更新盈亏
			if(null != refItem && 0.0 != nowPrice && 0.0 != refItem.getTradeUnit())
			{
				// 更新盈亏（1：多头，2：空头）
				if(1 == o.getDirection()){
					// 盈亏 =（动态行情-成本价）* 交易单位 * 仓位
					o.setProfit(Math.round((nowPrice - o.getCost()) * refItem.getTradeUnit() * o.getBalance() * 1000) / 1000d);
				}
				else if(2 == o.getDirection()){
					// 盈亏 = (成本价-动态行情)* 交易单位 * 仓位
					o.setProfit(Math.round((o.getCost() - nowPrice) * refItem.getTradeUnit() * o.getBalance() * 1000) / 1000d);
				}
			}
			// lastPx takes nowPrice even when it stayed 0 because a quote was missing.
			o.setLastPx(nowPrice);
			
			CashAccnt cashAccnt = sgeAccountMap.getCashAccntByAccntId(o.getAccntId());
			// An account without a cash account gets an empty string, not null.
			o.setExtCashAccntId(cashAccnt == null ? "" : cashAccnt.getCashAccntId());
			listOb.add(o);
		}
		return listOb;
	}

	/**
	 * Full replacement path; synchronized on this model, as are getQuery and queryMarketItem,
	 * while updateDirty is not.
	 */
	private synchronized void update(List<ObSgePosition> listQuery)
	{
		list.update(listQuery);
		this.changed();
	}
	
	// 单个平仓
	public MEvent close(ObSgePosition pos) {
		// A single close reuses clear with a one-element list.
		List<ObSgePosition> list = new LinkedList<>();
		list.add(pos);
		return clear(list);
	}	

	public MEvent clear(List<ObSgePosition> listClear) {
		// 调用trade 接口平仓
		MEvent eCall = new MEvent();
		// The list itself is the event payload, and the same event object is returned to the
		// caller.
		eCall.setObj(listClear);
		es.sendEvent(MxTopic.TRADE_CLOSE_POSITION, eCall);
		return eCall;
	}
	
	public synchronized void queryMarketItem(List<ObSgePosition> listSrc)
	{
		List<RefItem> listItem = new LinkedList<>();
		List<ObSgePosition> listTmp = new LinkedList<>();
		// The loop runs over a copy of listSrc, so changes to the caller's list do not affect the
		// iteration.
		listTmp.addAll(listSrc);
		for (ObSgePosition t : listTmp)
		{
			RefItem item = refMng.getItem(t.getInstrument().getSecType() + t.getInstrument().getMarket().getRaw(), t.getInstrument().getMarket().getRaw(), t.getInstrument().getSecId());
			if (item != null)
			{
				listItem.add(item);
			}
		}
		
		// Positions without a ref item are skipped, and the market model is queried only when at
		// least one item was found.
		if(!listItem.isEmpty())
		{
			marketMng.query(listItem);
		}
	}
	
	public double getNewPrice(ObSgePosition po) throws MException {
		{
			String market = po.getInstrument().getMarket().getRaw();
			String secId = po.getInstrument().getSecId();
			String secType = po.getInstrument().getSecType();
			// Direction is compared as a string, and any code other than "1" or "2" leaves price
			// at 0 so it falls through to the now or close price. For example, direction 1 with
			// getBuyPrice(0) at 0 and a now price of 401.2 returns 401.2.
			String posiDirection = Integer.toString(po.getDirection());
			RefItem refItem = refMng.getItem(secType + market, market, secId);
			if(null == refItem)
			{
				// All three failures use code 999997; a missing ref item and a missing market item
				// differ only in the message.
				throw new MException(999997, "no ref item " + secId);
			}
			MarketItem marketItem = marketMng.getItem(refItem);
			if(null == marketItem)
			{
				throw new MException(999997, "no market item " + secId);
			}
			
			// 获取价格（"1"：买价，"2"：卖价）
			double price = 0;
			if("1".equals(posiDirection)) {
				price = marketItem.getBuyPrice(0);
			} else if ("2".equals(posiDirection)) {
				price = marketItem.getSellPrice(0);
			}
			
			// 如果该价格小于等于0，则取最新价或收盘价
			if (price <= 0) {
				if(marketItem.getNowPrice() > 0)
					price = marketItem.getNowPrice();
				else
					price = marketItem.getClosePrice();				
			}
			
			// A close price of 0 or less reaches this throw, so no price of 0 is returned.
			if(price <= 0)
			{
				throw new MException(999997, "该代码无行情 ");
			}
			
			return price;
		}
	
	}
	
	/**
	 * Both the full and the push updates land in this observable list.
	 */
	public ObservableList<ObSgePosition> getList()
	{
		return this.list.getList();
	}

	public String getMarketGrp() {
		return marketGroup;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}

	public MxList<SgePosition> getSgeList() {
		return this.sgeList;
	}
}

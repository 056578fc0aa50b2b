/*
 * Loads basket orders and their legs for the accounts held by the fund account service, turning
 * each returned message into a BasketCcsOrder via the factory plus account, security and error
 * enrichment. query() fills the shared map with each basket's first leg page at once, hands later
 * pages to the injected executor, and schedules changed() on the JavaFX thread once every basket
 * has all its rows. synQueryByListIds does the same for given list ids but blocks on a latch and
 * returns its own map. Leg ids pushed through addToBeQuery are batched and re-queried by
 * queryToBeQuery. getNewPrice derives an order price from market data for a price-type code, an
 * offset and a unit.
 */
package cms.tmx.query.current.models.basket;

import cms.tmx.api.basket.imp.QueryBasketOrderImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.POrderService.ListOrder;
import cms.tmx.datatype.message.POrderService.ListOrderLeg;
import cms.tmx.define.MxDict;
import cms.tmx.entity.PageInTurn;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.BasketCcsOrderFactory;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BasketCcsOrderModel extends MxModel {
	protected static final Logger logger = LogManager.getLogger(BasketCcsOrderModel.class); 
	@Inject
	protected QueryBasketOrderImpl queryModel;
	//待重新查询的订单
	protected Map<BasketCcsOrder, Set<String>> mapToBeQuery = new HashMap<>();
	/**
	 * Guards mapToBeQuery; every read or write of that map in this class happens while holding it.
	 */
	protected ReentrantLock  lockTobeQuery =new ReentrantLock();
	@Inject
	protected IFundAccountService fundAccntService;
	@Inject
	@Named(MxDict.FIXED_QUERY_POOL)
	protected ExecutorService service;	
	@Inject
	protected BasketCcsOrderFactory bskOrderFactory;
	@Inject
	protected QueryModel updateModel;
	/**
	 * Basket header to its legs; values are synchronized lists so executor tasks can append later
	 * pages while other code reads them.
	 */
	protected Map<BasketCcsOrder, List<BasketCcsOrder>> map = new ConcurrentHashMap<>();
	
	//报价方式
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
	//盘口价差
	private StringProperty priceFloat=new SimpleStringProperty("0");
	//价差单位
	private StringProperty floatUnit=new SimpleStringProperty();
	@Inject
	protected MObjFactory of;
	@Inject
	protected MEventService es;
	
	@Inject
	private IRefDataMng refMng;

	@Inject
	private IMarketDataMng marketMng;

	/**
	 * Set by getNewPrice just before it calls getPrice, which reads its quotes from this field.
	 */
	private MarketItem mktItem;
	
	/**
	 * Number of baskets from query() still waiting for later pages; changed() is scheduled when it
	 * returns to zero.
	 */
	protected AtomicInteger count = new AtomicInteger(0);
	/**
	 * Held for the whole of synQueryByListIds, so two such runs never overlap.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Pages after the first for query(); filled by queryLegOrders and expanded by clearPageList.
	 */
	protected List<PageInTurn<Object, String, ListOrderLeg>> pageList = new ArrayList<>();
	@PostConstruct
	public void init() {
		MxNode node =  MxNodeFactory.create("handicap", "0");
		// Child nodes other than "100" are dropped and the fixed codes appended before the node
		// becomes the current price type.
		this.initPriceType(node);
        setPriceType(node);
	}
	
	/**
	 * The set collapses duplicate leg ids, so pushing the same leg twice queries it once.
	 */
	public void addToBeQuery(BasketCcsOrder id,String legId) {
		lockTobeQuery.lock();
		try {
			if(mapToBeQuery.get(id)==null) {
				mapToBeQuery.put(id,new HashSet<>());
			}
			mapToBeQuery.get(id).add(legId);
		} finally {
			lockTobeQuery.unlock();
		}
	}
	
	public  Map<BasketCcsOrder, List<BasketCcsOrder>> queryToBeQuery() throws MException {
		HashMap<BasketCcsOrder, Set<String>> orderIdMap=null;
		lockTobeQuery.lock();
		try {
			// Copy then clear under the lock, so ids pushed during the remote query go into the
			// next round and the lock is not held while querying.
			orderIdMap = new HashMap<>(mapToBeQuery);
			mapToBeQuery.clear();
		} finally {
			lockTobeQuery.unlock();		
		}
		// Returns null, not an empty map, when nothing was pushed since the last call.
		if(orderIdMap.isEmpty()) {
			return null;
		}
		return queryByPush(orderIdMap);
	}
	
	protected Map<BasketCcsOrder, List<BasketCcsOrder>> queryByPush(HashMap<BasketCcsOrder, Set<String>> orderIdMap)
			throws MException {
		Map<BasketCcsOrder, List<BasketCcsOrder>> orderMap=new HashMap<>();
		// One remote query per basket, restricted to the leg ids collected for it.
		for(BasketCcsOrder listOrder:orderIdMap.keySet()) {			
			List<BasketCcsOrder> orderList = new LinkedList<>();
			List<ListOrderLeg> listOrderLegList=queryModel.queryListOrderLegs(listOrder.getListId(), orderIdMap.get(listOrder));
			for (ListOrderLeg orderLeg : listOrderLegList) {
				BasketCcsOrder order = bskOrderFactory.create();
				order.update(orderLeg);		
				transferLegField(order);
				orderList.add(order);
			}	
			orderMap.put(listOrder, orderList);
		}
		return orderMap;
	}

	/**
	 * Leg enrichment also runs inside executor tasks, so these calls into updateModel are
	 * serialized on this model's monitor.
	 */
	protected synchronized void afterUpdateAcc(BasketCcsOrder order) {
		updateModel.afterUpdateAcc(order);		
	}

	protected synchronized void afterUpdateSec(BasketCcsOrder order) {
		updateModel.afterUpdateSec(order);
		updateModel.getBasketPrice(order);
	}
	
	public List<ListOrder> queryOrders() throws MException {
		return queryModel.queryOrders(this.getExtAccntIds(), null);
	}

	private List<String> getExtAccntIds() {
		List<String> extAccntIds = new LinkedList<>();
		this.fundAccntService.getFundAccountList().forEach(accnt->extAccntIds.add(accnt.getExtAccntId()));
		return extAccntIds;
	}
	
	/**
	 * Only the basket header is built here; legs come from the other query methods.
	 */
	public BasketCcsOrder queryOrder(String listId) throws MException {
		ListOrder queryOrder = queryModel.queryOrder(listId);
		BasketCcsOrder batchOrder = bskOrderFactory.create();
		batchOrder.update(queryOrder);
		transferBatchField(batchOrder);
		return batchOrder;
	}
	
	/**
	 * Legs are taken from the header response itself and get the basket's client list id and
	 * portfolio, but transferLegField is not applied, so their error fields stay as received.
	 */
	public List<BasketCcsOrder> queryListOrder(String listId) throws MException {
		List<BasketCcsOrder> orderList = new LinkedList<>();
		ListOrder queryOrder = queryModel.queryOrder(listId);
		String clListId = queryOrder.getClListId();
		List<ListOrderLeg> legsList = queryOrder.getLegsList();
		for (ListOrderLeg orderLeg : legsList) {
			BasketCcsOrder order = bskOrderFactory.create();
			order.setClListId(clListId);
			order.update(orderLeg);
			order.setPortfolioId(queryOrder.getPortfolioId());
			orderList.add(order);
		}
		return orderList;
	}
	
	protected void transferBatchField(BasketCcsOrder batchOrder){
		afterUpdateAcc(batchOrder);
		updateModel.afterUpdatePort(batchOrder);
	}

	/**
	 * afterUpdateSec runs first; then the three error texts are merged into errorInfo, e.g. order
	 * error "X" and risk "R" give "下单错误（X）风控信息（R）", and no errors give "".
	 */
	protected void transferLegField(BasketCcsOrder legOrder) {
		afterUpdateSec(legOrder);
		String errorInfo="";
		if(!StringUtils.isEmpty(legOrder.getErrorInfo())) {
			errorInfo+="下单错误（"+legOrder.getErrorInfo() +"）";
		}
		if(!StringUtils.isEmpty(legOrder.getWthErrInfo())) {
			errorInfo+="撤单错误（"+legOrder.getWthErrInfo() +"）";
		}
		if(!StringUtils.isEmpty(legOrder.getRiskDetail())) {
			errorInfo+="风控信息（"+legOrder.getRiskDetail() +"）";
		}
		legOrder.setErrorInfo(errorInfo);
	}

	/**
	 * Like queryLegOrders with a batch order, but the page counter and pending page list belong to
	 * the caller, so concurrent synQueryByListIds runs do not share state with query().
	 */
	public List<BasketCcsOrder> synQueryLegOrders(BasketCcsOrder batchOrder, String orderListId, List<String> legIds,AtomicInteger synCount,List<PageInTurn<Object, String, ListOrderLeg>> synPageList)
			throws MException {
		List<BasketCcsOrder> orderList = new LinkedList<>();
		PageInTurn<Object, String, ListOrderLeg> pi = new PageInTurn<Object, String, ListOrderLeg>();
		// The first 150 rows are fetched here; the batch order is the page key so later pages can
		// find this basket's list in the map.
		pi.setPageSize(150);
		pi.setStartRow(1);
		pi.setKey(batchOrder);
		pi.setParam(orderListId);
		this.queryModel.queryListOrderLegsByPage(pi);
		// Only the next page is recorded; pages after it are found by the caller's expansion loop,
		// and the counter rises once per basket, not per page.
		if(pi.hasNext()) {
			//多线程，使用多线程的方式进行
			synCount.getAndIncrement();
			synPageList.add(pi.next());
		}
		List<ListOrderLeg> listOrderLegList = pi.getResList();
		
		for (ListOrderLeg orderLeg : listOrderLegList) {
			BasketCcsOrder order = bskOrderFactory.create();
			order.update(orderLeg);
			transferLegField(order);
			orderList.add(order);
		}
		return orderList;
	}

	
	
	/**
	 * Returns the first leg page of one basket and registers its next page in the fields count and
	 * pageList used by query().
	 */
	public List<BasketCcsOrder> queryLegOrders(BasketCcsOrder batchOrder, String orderListId, List<String> legIds)
			throws MException {
		List<BasketCcsOrder> orderList = new LinkedList<>();
		PageInTurn<Object, String, ListOrderLeg> pi = new PageInTurn<Object, String, ListOrderLeg>();
		pi.setPageSize(150);
		pi.setStartRow(1);
		pi.setKey(batchOrder);
		pi.setParam(orderListId);
		this.queryModel.queryListOrderLegsByPage(pi);
		if(pi.hasNext()) {
			//多线程，使用多线程的方式进行
			count.getAndIncrement();
			pageList.add(pi.next());
		}
		List<ListOrderLeg> listOrderLegList = pi.getResList();
		
		for (ListOrderLeg orderLeg : listOrderLegList) {
			BasketCcsOrder order = bskOrderFactory.create();
			order.update(orderLeg);
			transferLegField(order);
			orderList.add(order);
		}
		return orderList;
	}
	
	/**
	 * Fetches all legs of the list in one unpaged call and enriches each one.
	 */
	public List<BasketCcsOrder> queryLegOrders(String orderListId, List<String> legIds)
			throws MException {
		List<BasketCcsOrder> orderList = new LinkedList<>();
		List<ListOrderLeg> listOrderLegList = this.queryModel.queryListOrderLegs(orderListId, null);
		for (ListOrderLeg orderLeg : listOrderLegList) {
			BasketCcsOrder order = bskOrderFactory.create();
			order.update(orderLeg);
			transferLegField(order);
			orderList.add(order);
		}
		return orderList;
	}
	
	public void query() throws MException {
		// These are reset before a new query so stale baskets and pages are not mixed into this
		// run.
		this.map.clear();
		this.pageList.clear();
		this.count.set(0);
		// Baskets are looked up by the external ids of all current fund accounts.
		List<ListOrder> listOrderList = queryOrders(this.getExtAccntIds(),null);
		for (ListOrder listOrder : listOrderList) {
			BasketCcsOrder batchOrder = bskOrderFactory.create();
			batchOrder.update(listOrder);
			transferBatchField(batchOrder);
			List<BasketCcsOrder> orderList = queryLegOrders(batchOrder, listOrder.getListId(),null);
			// Totals are computed from the legs known at this point, which is the first page.
			calBatchInfo(batchOrder, orderList);
			// The list is wrapped so executor tasks appending later pages and readers of getMap
			// share one lock.
			map.put(batchOrder, Collections.synchronizedList(orderList));
		}
		// No basket had a second page, so the view can refresh now; otherwise the last completing
		// task triggers it.
		if(count.intValue()==0) {
			Platform.runLater(() -> changed());
		}else {
			//clear pageList
			clearPageList();
		}
	}

	protected void clearPageList() throws MException {
		// The bound re-reads size, so pages appended here are visited too and their successors
		// added in turn, leaving every remaining page of every basket in the list.
		for(int i=0;i<pageList.size();) {
			PageInTurn<Object, String, ListOrderLeg> pi = pageList.get(i);
			i=i+1;
			if(pi.hasNext()) {
				pageList.add(pi.next());
			}
		}
		// Each page runs as its own task; if one fails, its basket never reaches its total, count
		// stays above zero and this run schedules no changed().
		for(PageInTurn<Object, String, ListOrderLeg> pi:pageList) {
			service.execute(()->{
				try {
					this.queryModel.queryListOrderLegsByPage(pi);
					List<ListOrderLeg> listOrderLegList = pi.getResList();
					List<BasketCcsOrder> orderList = new LinkedList<>();
					for (ListOrderLeg orderLeg : listOrderLegList) {
						BasketCcsOrder order = bskOrderFactory.create();
						order.update(orderLeg);
						transferLegField(order);
						orderList.add(order);
					}
					// The key set on the first page is the batch order used as the map key in
					// query(), so the lookup finds the synchronized list put there before any task
					// runs.
					// Only the task whose append brings a basket to its total row count decrements
					// count, so count falls by one per basket that had a second page, not per
					// page; append and check are one step under the basket list's lock.
					if(appendCompletes(map,pi,orderList)) {
						count.getAndDecrement();
						if(count.intValue()==0) {
							Platform.runLater(() -> changed());
						}
					}					
				} catch (MException e) {
					logger.error("多线程查询篮子任务失败", e);
				}
			});
		
		}
	}

	private boolean check(Map<BasketCcsOrder, List<BasketCcsOrder>> collectMap, PageInTurn<Object, String, ListOrderLeg> pi) {
		// Compares collected legs with the page's total rows, e.g. total 400 with 300 collected is
		// false, and after a 100-row append it is true.
		if(collectMap.get(pi.getKey()).size()>=pi.getTotalRow()) {
			return true;
		}
		return false;
	}

	/**
	 * Appends a page's legs to its basket under the basket list's lock; true only for the append
	 * that completes the basket.
	 */
	private boolean appendCompletes(Map<BasketCcsOrder, List<BasketCcsOrder>> collectMap, PageInTurn<Object, String, ListOrderLeg> pi, List<BasketCcsOrder> orderList) {
		List<BasketCcsOrder> legs = collectMap.get(pi.getKey());
		synchronized (legs) {
			// Checking before and after the append means a basket already complete, or a task
			// appending after it, never counts twice.
			boolean before = check(collectMap,pi);
			legs.addAll(orderList);
			return !before && check(collectMap,pi);
		}
	}

	private List<ListOrder> queryOrders(List<String> extAccntIds, Object object) throws MException {
		return queryModel.queryOrders(this.getExtAccntIds(), null);
	}

	/**
	 * Sums trade, cancel and order amounts and cumulative quantity over the given legs, skipping
	 * legs whose raw status is "999", and writes them to the basket header.
	 */
	public void calBatchInfo(BasketCcsOrder batchOrder, List<BasketCcsOrder> orderList) {
		// 成交
		long cumQty = 0;
		double new_tradeAmt = 0.0;
		double new_cxlAmt = 0.0;
		double new_orderAmt = 0.0;

		int size=0;
		for (BasketCcsOrder order : orderList) {	
			//状态为999的不计入统计
			if(!order.getOrdStatus().getRaw().equals("999")) {
				new_tradeAmt += order.getTradeAmount();
				new_cxlAmt += order.getCxlAmount();
				new_orderAmt += order.getOrderAmount();
				cumQty += order.getCumQty();	
				size++;
			}
		}
		double per = 0;
		// Stays 0 when no leg was counted or the basket's order quantity is not positive, which
		// also avoids dividing by zero.
		if(size != 0 && batchOrder.getOrderQty()>0) {
			// The ratio is rounded half-up to four decimals before scaling, e.g. cumQty 1234 of
			// 5000 gives 0.2468 and 24.68.
			per=(new BigDecimal(cumQty).divide(new BigDecimal(batchOrder.getOrderQty()),4,BigDecimal.ROUND_HALF_UP)).doubleValue()*100;
		}
		batchOrder.setDonePercent(per);
		batchOrder.setTradeAmount(new_tradeAmt);
		batchOrder.setCxlAmount(new_cxlAmt);
		batchOrder.setOrderAmount(new_orderAmt);
	}
	
	/**
	 * The handlers report through the same event, so the flag is read after sending; the whole
	 * list counts as succeeded or as failed, never split.
	 */
	public synchronized MEvent cancel(List<BasketCcsOrder> list) {
		MEvent event=new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.BASKET_CANCEL_ORDER,event);
		boolean returnFlag=event.getBool("basket_return_boolean");
		if(returnFlag) {
			event.put(MxDict.SUC_COUNT, list.size());
		}else {
			event.put(MxDict.FAIL_COUNT, list.size());
		}
		return event;
	}
	/**
	 * Same as cancel, with the replacement order passed in the event under "basket.base.order".
	 */
	public synchronized MEvent cancelAndOrder(List<BasketCcsOrder> list,BasketCcsOrder order) {
		MEvent event=new MEvent();
		event.setObj(list);
		event.put("basket.base.order",order);
		es.sendEvent(MxDict.BASKET_REPLACE_ORDER,event);
		boolean returnFlag=event.getBool("basket_return_boolean");
		if(returnFlag) {
			event.put(MxDict.SUC_COUNT, list.size());
		}else {
			event.put(MxDict.FAIL_COUNT, list.size());
		}
		return event;
	}

	/**
	 * Instruments with no reference item are skipped, and no market request is sent if none
	 * remain.
	 */
	public void queryMarketItem(List<TreeItem<BasketCcsOrder>> list) {
		List<RefItem> listItem = new LinkedList<RefItem>();
		for (TreeItem<BasketCcsOrder> order : list) {
			RefItem refItem = refMng.getItem(order.getValue().getInstrument().getSecType(), order.getValue().getInstrument().getMarket().getRaw(),
					order.getValue().getInstrument().getSecId());
			if (refItem != null) {
				listItem.add(refItem);
			}
		}

		Gears gears = new Gears();
		// Requests ten buy and ten sell levels, which covers the codes 1 to 10 and -1 to -10 used
		// by getPrice.
		int[] iA = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		gears.setBuy(iA);
		gears.setSell(iA);
		if (!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}
	}

	/**
	 * Returns 0.0 when the instrument has no reference item; a non-numeric priceFloat makes
	 * parseDouble throw.
	 */
	public double getNewPrice(BasketCcsOrder order, int priceType, String floatUnit, String priceFloat) {
		double price = 0.0;
		RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
		if (refItem == null) {
			return 0.0;
		}
		mktItem = marketMng.getInfo(refItem);
		price = getPrice(priceType);

		// The base price is first rounded half-up to the instrument's scale, before the offset is
		// applied.
		int scale = mktItem.getRefItem().getScale();
		BigDecimal bg = new BigDecimal(price);
		price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		// "元" adds the offset and "%" scales by it, e.g. 10.00 with 0.33 and "%" gives 10.033; any
		// other unit leaves the price unchanged.
		if ("元".equals(floatUnit)) {
			price += Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
		} else if ("%".equals(floatUnit)) {
			price *= (1 + Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat) * 0.01);
		}
		// For security types other than BOND, REPO and PLEDGE, the price is clamped to the limit
		// prices, but only to a limit that is positive.
		if (!("BOND".equals(order.getInstrument().getSecType()) || "REPO".equals(order.getInstrument().getSecType()) || "PLEDGE".equals(order.getInstrument().getSecType()))
				&& mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice()) {
			price = mktItem.getUpLimitPrice();
		} else if (!("BOND".equals(order.getInstrument().getSecType()) || "REPO".equals(order.getInstrument().getSecType()) || "PLEDGE".equals(order.getInstrument().getSecType()))
				&& mktItem.getDownLimitPrice() > 0 && price < mktItem.getDownLimitPrice()) {
			price = mktItem.getDownLimitPrice();
		} 
		// Rounding to four decimals and building the BigDecimal from a string keeps 10.033 exact,
		// so the directed rounding below is not skewed by binary fraction digits.
		bg = new BigDecimal(Math.round(price * 10000) / 10000.0 + "");
		// Side "49" rounds down and "50" rounds up to the scale, e.g. 10.033 at scale 2 becomes
		// 10.03 or 10.04; other sides keep the clamped price.
		if ("49".equals(order.getSide().getRaw())) {
			price = bg.setScale(scale, java.math.BigDecimal.ROUND_DOWN).doubleValue();
		} else if ("50".equals(order.getSide().getRaw())) {
			price = bg.setScale(scale, java.math.BigDecimal.ROUND_UP).doubleValue();
		}
		return price;
	}

	/**
	 * Code 0 is the last price, 100 and -100 the up and down limits, positive codes buy levels and
	 * negative codes sell levels; each falls back to the close price, and limits give 0.0 for
	 * bonds.
	 */
	private double getPrice(int i) {
		double dRet = 0.0;
		if (i == 0) {
			// 最新价-收盘价
			if (mktItem.getNowPrice() > 0) {
				dRet = mktItem.getNowPrice();
			} else {
				dRet = mktItem.getClosePrice();
			}
		} else if (i == 100) {
			// 涨停价-收盘价
			if (mktItem.getUpLimitPrice() > 0) {
				dRet = mktItem.getUpLimitPrice();
			} else {
				dRet = mktItem.getClosePrice();
			}
			// 判断债券
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
				dRet = 0.0;
			}
		} else if (i == -100) {
			// 跌停价-收盘价
			if (mktItem.getDownLimitPrice() > 0) {
				dRet = mktItem.getDownLimitPrice();
			} else {
				dRet = mktItem.getClosePrice();
			}
			// 判断债券
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
				dRet = 0.0;
			}
		} else if (i > 0) {
			// 买档 - 最新价 - 收盘价
			do {
				dRet = 0;
				// Walks down from the requested level until a positive price appears, e.g. code 3
				// with buy prices 9.98, 9.97, 0 returns 9.97; levels beyond the list count as 0.
				if (i > 0 && mktItem.getListBuyHandicap().size() > i - 1) {
					dRet = mktItem.getListBuyHandicap().get(i - 1).getPrice();
				}
				i--;
			} while (dRet <= 0 && i > 0);
			// No level had a positive price, so the last price, or the close if that is not
			// positive, is used.
			if (dRet <= 0 && i == 0) {
				if (mktItem.getNowPrice() > 0) {// 最新价
					dRet = mktItem.getNowPrice();
				} else {
					dRet = mktItem.getClosePrice();
				}
			}
		} else if (i < 0) {
			// 卖档 - 最新价 - 收盘价
			i = Math.abs(i);
			do {
				dRet = 0.0;
				// Same downward walk as the buy side, over the sell levels and using the code's
				// absolute value.
				if (i > 0 && mktItem.getListSellHandicap().size() > i - 1) {
					dRet = mktItem.getListSellHandicap().get(i - 1).getPrice();
				}
				i--;
			} while (dRet <= 0 && i > 0);
			if (dRet <= 0 && i == 0) {
				if (mktItem.getNowPrice() > 0) {// 最新价
					dRet = mktItem.getNowPrice();
				} else {
					dRet = mktItem.getClosePrice();
				}
			}
		}

		return dRet;
	}

	public ObjectProperty<MxNode> priceTypeProperty() {
		return this.priceType;
	}

	public MxNode getPriceType() {
		return priceTypeProperty().get();
	}

	public void setPriceType(MxNode priceType) {
		priceTypeProperty().set(priceType);
	}

	public StringProperty priceFloatProperty() {
		return this.priceFloat;
	}

	public String getPriceFloat() {
		return priceFloatProperty().get();
	}

	public void setPriceFloat(String priceFloat) {
		priceFloatProperty().set(priceFloat);
	}

	public StringProperty floatUnitProperty() {
		return this.floatUnit;
	}

	public String getFloatUnit() {
		return floatUnitProperty().get();
	}

	public void setFloatUnit(String floatUnit) {
		floatUnitProperty().set(floatUnit);
	}

	public Map<BasketCcsOrder, List<BasketCcsOrder>> getMap() {
		return map;
	}

	/**
	 * Keeps only the child nodes whose raw value equals raw and removes the rest in place through
	 * the iterator.
	 */
	public void removeOthers(MxNode mxNode, String raw) {
		Iterator<MxNode> it =mxNode.getNodes().iterator();
		while(it.hasNext()) {
			MxNode node=it.next();
			if(!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}
	
	protected void initPriceType(MxNode node) {
		// Codes are appended after any kept "100" node, in the order -10 to 10 then -100, the same
		// values getPrice branches on.
		removeOthers(node,"100");		
		node.addNode("-10");
		node.addNode("-9");
		node.addNode("-8");
		node.addNode("-7");
		node.addNode("-6");
		node.addNode("-5");
		node.addNode("-4");
		node.addNode("-3");
		node.addNode("-2");
		node.addNode("-1");
		node.addNode("0");
		node.addNode("1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");
		node.addNode("5");
		node.addNode("6");
		node.addNode("7");
		node.addNode("8");
		node.addNode("9");
		node.addNode("10");
		node.addNode("-100");
	}
	
	/**
	 * Unlike query(), each basket gets a fresh order holding only its list id, and no header query
	 * or totals are made.
	 */
	public Map<BasketCcsOrder, List<BasketCcsOrder>> synQueryByListIds(List<String> listIds) throws MException {
		AtomicInteger synCount= new AtomicInteger(0);
		List<PageInTurn<Object, String, ListOrderLeg>> synPageList = new ArrayList<>();
		Map<BasketCcsOrder, List<BasketCcsOrder>> synMap =new ConcurrentHashMap<>();
		// 加锁，不允许同时进行
		lock.lock();
		try {
			for(String listId:listIds) {
				BasketCcsOrder batchOrder = bskOrderFactory.create();
				batchOrder.setListId(listId);
				// The counter, page list and map are locals passed down, so these results never
				// mix with the fields used by query().
				List<BasketCcsOrder> orderList = synQueryLegOrders(batchOrder, listId, null,synCount,synPageList);
				synMap.put(batchOrder, Collections.synchronizedList(orderList));
			}
			// Returning inside the try still releases the lock through finally.
			if(synCount.intValue()==0) {
				return synMap;
			}else {
				//clear pageList
				synClearPageList(synPageList,synCount,synMap);
			}
		}finally {
			lock.unlock();			
		}
		return synMap;
	}
	protected void synClearPageList(List<PageInTurn<Object, String, ListOrderLeg>> synPageList,AtomicInteger synCount,Map<BasketCcsOrder, List<BasketCcsOrder>> synMap) throws MException {
		for(int i=0;i<synPageList.size();) {
			PageInTurn<Object, String, ListOrderLeg> pi = synPageList.get(i);
			i=i+1;
			if(pi.hasNext()) {
				synPageList.add(pi.next());
			}
		}
		// One count per basket that had a second page, matching the single countDown from the
		// append that completes each basket.
		CountDownLatch latch = new CountDownLatch(synCount.get());
		for(PageInTurn<Object, String, ListOrderLeg> pi:synPageList) {
			service.execute(()->{
				try {
					this.queryModel.queryListOrderLegsByPage(pi);
					List<ListOrderLeg> listOrderLegList = pi.getResList();
					List<BasketCcsOrder> orderList = new LinkedList<>();
					for (ListOrderLeg orderLeg : listOrderLegList) {
						BasketCcsOrder order = bskOrderFactory.create();
						order.update(orderLeg);
						transferLegField(order);
						orderList.add(order);
					}
					// A failed page never completes its basket, so the latch is not released and
					// the wait below runs until its timeout.
					if(appendCompletes(synMap,pi,orderList)) {
						latch.countDown();
					}					
				} catch (MException e) {
					logger.error("多线程查询篮子任务失败", e);
				}
			});
		}
		//主线程等待所有线程执行完毕
		try {
			// Waits at most 100 seconds; on timeout or interruption the map is returned with
			// whatever pages arrived by then.
			latch.await(100*1000,TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error("查询篮子任务超时失败");
		}
	}
}

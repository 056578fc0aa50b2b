/*
 * Keeps an in-memory catalogue of security reference items, filled in bulk from the security
 * service and kept current by pushed security events. loadNewRefData runs four loaders on the
 * injected executor, each adding items through addItem, and blocks until every loader has counted
 * down the shared latch before calling changed. Items live in a two-level map from filing type
 * (the item type, with the market appended for HK/US and SGEX markets) to a map keyed by
 * "market,code". Push handling removes, adds or updates items in that map and posts topic events;
 * queryFundInfo and queryStockInfo refresh one item on demand.
 */
package cms.tmx.data.impl;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.OtcRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.pricingit.GetSecurityListReq;
import cms.tmx.http.api.pricingit.SecurityServiceApi;
import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.GetFundsReq;
import cms.tmx.http.data.GetInstrumentsReq;
import cms.tmx.http.data.GetStocksReq;
import cms.tmx.http.data.SecItem;
import cms.tmx.http.security.dto.Security;
import cms.tmx.http.security.dto.SecurityEvent;
import cms.tmx.http.security.dto.StockInfo;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxModel;

import cmx.tmx.data.INewRefMng;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Loader tasks on executor threads and the push handler both write the catalogue, so both levels
 * of the map are ConcurrentHashMap instances.
 */
@Creatable
@Singleton
public class NewRefMngImpl extends MxModel implements INewRefMng {
    @Inject
    private SecurityServiceApi refMngApi;
    @Inject
    private ExecutorService exe;
    @Inject
    private MEventService es;
    
    /**
     * Outer key is the filing type built as in addItem and fileType; inner key is market and code
     * joined by a comma, e.g. market SGEX and code ABC give "SGEX,ABC". A later item with the same
     * key replaces the earlier one.
     */
    private Map<String, Map<String, RefItem>> mapItem = new ConcurrentHashMap<>();
    
    /**
     * One count per loader submitted in loadNewRefData: funds, NEEQ stocks, XHKG stocks and SGEX.
     * A latch cannot be reset, so each call to loadNewRefData makes a new one and waits on it.
     */
    private CountDownLatch count = new CountDownLatch(4);
    
    private static final String DELIMITER = ",";
    
    /**
     * Runs after injection, so es is already set; every message on the security event topic is
     * passed to onSecurityPush.
     */
    @PostConstruct
    public void init() {
        es.subscribe("uap.push.SecurityEvent", event->{
            onSecurityPush(event);
        });
    }
    
    /**
     * Decodes the pushed JSON into a SecurityEvent and handles it in this order: skip valuation
     * messages, then delete, then fund, then stock. A fund update for an existing item does not
     * return, so the same event is then checked for stock data as well.
     */
    private void onSecurityPush(MEvent event) {
        JsonObject pushMsg = event.getObj(JsonObject.class);
        SecurityEvent se = GsonFactory.getInstance().fromJson(pushMsg.toString(), SecurityEvent.class);
        //估值更新消息不处理。
        if ("valuation".equals(se.getSubType())) {
        	return;
        }
        
        // A delete needs type, id and market to build the filing type and key; a delete for an
        // item not in the catalogue is ignored and posts nothing.
        if ("kEventDelete".equals(se.getEvent())) {
            if (se.getSecurityType() == null || se.getSecurityId() == null || se.getMarket() == null) {
                return;
            }
            RefItem item = getItem(fileType(se.getSecurityType(), se.getMarket()), se.getMarket(), se.getSecurityId());
            if (item == null) {
                return;
            }
            removeItem(item);
            //需要从内存中删除这一笔
            MEvent e = new MEvent();
            e.setObj(item);
            es.postEvent(MxTopic.OTC_REF_DELETE, e);
            return;
        }
        if (se.getFund() != null && se.getFund().getSecurity() != null && se.getFund().getSecurity().getInstrument() != null) {
            FundInfo fund = se.getFund();
            //不是场外市场发过来的不需要处理
            if (!"XOTC".equals(fund.getSecurity().getInstrument().getMarket())) {
                return;
            }
            
            RefItem item = getItem(fund.getSecurity().getInstrument().getSecurityType(),
                    fund.getSecurity().getInstrument().getMarket(), fund.getSecurity().getInstrument().getSecurityId());
            // A miss creates an OtcRefItem, files it and posts OTC_REF_NEW; a hit is updated in
            // place and no event is posted for it.
            if (item == null) {//新增
                RefItem refItem = new OtcRefItem();
                refItem.update(fund);
                addItem(refItem);
                MEvent e = new MEvent();
                e.setObj(refItem);
                es.postEvent(MxTopic.OTC_REF_NEW, e);
                return;
            } else {//update
                item.update(fund);
            }
        }
        
        if (se.getStock() != null && se.getStock().getSecurity() != null && se.getStock().getSecurity().getInstrument() != null) {
        	StockInfo stock = se.getStock();
        	// Only NEEQ and XHKG stock pushes get past this check; any other market ends
        	// processing.
        	if (!"NEEQ".equals(stock.getSecurity().getInstrument().getMarket())&&!"XHKG".equals(stock.getSecurity().getInstrument().getMarket())) {
        		return;
			}
    		RefItem item   =  getItem(fileType(stock.getSecurity().getInstrument().getSecurityType(),
    								stock.getSecurity().getInstrument().getMarket()),
    								stock.getSecurity().getInstrument().getMarket(),
    								stock.getSecurity().getInstrument().getSecurityId());
    		// Stock pushes never create items: only an item already in the catalogue is updated,
    		// and STOCK_REF_NEW is posted for that update.
    		if (item == null) {
                return;
            }
            item.update(stock);
            MEvent ev = new MEvent();
            ev.setObj(item);
            es.postEvent(MxTopic.STOCK_REF_NEW, ev);
		}
    }
    
    /**
     * Blocks the caller until all four loaders finish. The new latch is stored in count before any
     * loader is submitted, because each loader counts down whatever count holds when it ends. On
     * interrupt the error is logged and changed still runs, possibly over partly loaded data.
     */
    public void loadNewRefData() {
        CountDownLatch latch = new CountDownLatch(4);
        count = latch;
        exe.execute(()->loadFundsRefData());
        exe.execute(()->loadStocksRefData());
        exe.execute(()->loadHKStocksRefData());
        exe.execute(()->loadSGEXData());
        //定义count，等待加载
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.error("查询新框架静态行情异常", e);
        }
        changed();
    }
    
    private void loadXSHEFundsRefData() {
        GetSecurityListReq req = new GetSecurityListReq();
        req.setMarket("XSHE");
        req.setSecurityType("FUND");
        try {
            List<Security> resp = refMngApi.getSecurityList(req);
            resp.forEach(info -> {
                RefItem item = new OtcRefItem();
                item.update(info);
                addItem(item);
            });
        } catch (MException e) {
            logger.error("load otc fund faild", e);
        }
        count.countDown();
    }
    private void loadXSHGFundsRefData() {
        GetSecurityListReq req = new GetSecurityListReq();
        req.setMarket("XSHG");
        req.setSecurityType("FUND");
        try {
            List<Security> resp = refMngApi.getSecurityList(req);
            resp.forEach(info -> {
                RefItem item = new OtcRefItem();
                item.update(info);
                addItem(item);
            });
        } catch (MException e) {
            logger.error("load XSHG fund faild", e);
        } finally {
            count.countDown();
        }
    }
    /**
     * Loads XOTC funds as OtcRefItem objects; an MException is logged and the latch is still
     * counted down, so loadNewRefData is not left waiting on this loader.
     */
    private void loadFundsRefData() {
        GetSecurityListReq req = new GetSecurityListReq();
        req.setMarket("XOTC");
        req.setSecurityType("FUND");
        try {
            List<Security> resp = refMngApi.getSecurityList(req);
            resp.forEach(info -> {
                RefItem item = new OtcRefItem();
                item.update(info);
                addItem(item);
            });
        } catch (MException e) {
            logger.error("load otc fund faild", e);
        }
        count.countDown();
    }
    /**
     * Loads NEEQ stocks as plain RefItem objects filed under their own type; the countdown follows
     * either success or a logged MException.
     */
    private void loadStocksRefData() {
    	GetInstrumentsReq req = new GetInstrumentsReq();
        req.setMarket("NEEQ");
        req.setSecurityType("STOCK");
        try {
            List<SecItem> resp = refMngApi.getInstruments(req);
            resp.forEach(info -> {
                RefItem item = new RefItem();
                item.update(info);
                addItem(item);
            });
        } catch (MException e) {
            logger.error("load otc fund faild", e);
        }
        count.countDown();
    }
    
    private void loadSGEXData() {
        GetInstrumentsReq req = new GetInstrumentsReq();
        req.setMarket("SGEX");
        req.setSecurityType("STOCK");
        try {
            List<SecItem> resp = refMngApi.getInstruments(req);
            resp.forEach(info -> {
                RefItem item = new RefItem();
                // The market is set before update, so any market that update writes replaces SGEX;
                // the finally block counts down on every outcome.
                item.setMarket("SGEX");
                item.update(info);
                addItem(item);
            });
        } catch (MException e) {
            logger.error("load SGEX fund faild", e);
        } finally {
            logger.info("load SGEX fund ");
            count.countDown();
        }
    }
    
    private void loadHKStocksRefData() {
    	GetInstrumentsReq req = new GetInstrumentsReq();
        req.setMarket("XHKG");
        req.setSecurityType("STOCK");
        try {
            List<SecItem> resp = refMngApi.getInstruments(req);
            resp.forEach(info -> {
                RefItem item = new RefItem();
                item.update(info);
                // Set after update, so the item is keyed and filed under XHKG whatever update
                // wrote; the scale is fixed at 3 for each HK item.
                item.setMarket("XHKG");
                item.setScale(3);
                addItem(item);
            });
        } catch (MException e) {
            logger.error("load XHKG fund faild", e);
        }
        count.countDown();
    }
    
    
    
    /**
     * Sends a one-instrument request built from the item's code and market and applies each
     * returned FundInfo to the same item in place; for an OtcRefItem the need-query flag is also
     * cleared. An empty response or an MException leaves the item as it was.
     */
    @Override
    public void queryFundInfo(RefItem item) {
        GetFundsReq req = new GetFundsReq();
        List<Instrument> list = new ArrayList<>();
        Instrument instrument = new Instrument();
        instrument.setSecurityId(item.getCode());
        instrument.setMarket(item.getMarket());
        list.add(instrument);
        req.setInstrument(list);
        try {
            List<FundInfo> resp = refMngApi.getFundsReq(req);
            resp.forEach(info -> {
                item.update(info);
                if (item instanceof  OtcRefItem) {
                    OtcRefItem.class.cast(item).setNeedQuery(false);
                }
            });
        } catch (MException e) {
            logger.error(new StringBuilder("update otc fund faild").append(item.getCode()).toString(), e);
        }
    }
    
    /**
     * Same request shape as queryFundInfo but for stocks; each returned StockInfo updates the item
     * and clears its NEEQ query flag, for any RefItem subtype.
     */
    @Override
    public void queryStockInfo(RefItem item) {
        GetStocksReq req = new GetStocksReq();
        List<Instrument> list = new ArrayList<>();
        Instrument instrument = new Instrument();
        instrument.setSecurityId(item.getCode());
        instrument.setMarket(item.getMarket());
        list.add(instrument);
        req.setInstrument(list);
        try {
            List<StockInfo> resp = refMngApi.getStocksReq(req);
            resp.forEach(info -> {
                item.update(info);
                item.setNeeqQuery(false);
            });
        } catch (MException e) {
            logger.error(new StringBuilder("update otc fund faild").append(item.getCode()).toString(), e);
        }
    }
    
    /**
     * Items with a null type are logged and dropped. The filing type matches fileType, e.g. type
     * STOCK in market SGEX is filed under STOCKSGEX. The inner map for a filing type is created on
     * its first item.
     */
    private void addItem(RefItem item) {
    	String type = item.getType();
        if (type == null) {
            logger.error(new StringBuilder("静态行情类型为null").append(item.getCode()).append(item.getType()).toString());
        	return;
        }
        if (BsDict.HKUSA_MARKET.contains(item.getMarket())|| "SGEX".equals(item.getMarket())) {
            type = new StringBuilder(item.getType()).append(item.getMarket()).toString();
        }
        Map<String, RefItem> map = mapItem.get(type);
        if (map == null) {
            map = new ConcurrentHashMap<String, RefItem>();
            mapItem.put(type, map);
        }
        String key = String.join(DELIMITER, item.getMarket(), item.getCode());
        map.put(key, item);
    }
    
    /**
     * A null item, a null type or a filing type with no map makes this a no-op, as does a key not
     * present in that map.
     */
    private void removeItem(RefItem item) {
        if (item == null) {
            return;
        }
        String type = item.getType();
        if (type == null) {
            logger.error(new StringBuilder("静态行情类型为null").append(item.getCode()).append(item.getType()).toString());
            return;
        }
        // Uses the same filing type as addItem, with the market suffix for HK/US and SGEX
        // items.
        Map<String, RefItem> map = mapItem.get(fileType(type, item.getMarket()));
        if (map == null) {
            return;
        }
        String key = String.join(DELIMITER, item.getMarket(), item.getCode());
        map.remove(key);
    }
    
    /**
     * Example: type FUND with market SGEX gives FUNDSGEX; a market neither in HKUSA_MARKET nor
     * SGEX leaves the type unchanged.
     */
    private static String fileType(String type, String market) {
        if (BsDict.HKUSA_MARKET.contains(market) || "SGEX".equals(market)) {
            return new StringBuilder(type).append(market).toString();
        }
        return type;
    }
    
    /**
     * The type must already be the filing type, including any market suffix; returns null when
     * that type has no map or the "market,code" key is absent.
     */
    @Override
    public RefItem getItem(String type, String market, String code) {
        Map<String, RefItem> map = mapItem.get(type);
        if (map == null) {
            return null;
        }
        String subKey = String.join(DELIMITER, market, code);
        return map.get(subKey);
    }
    
    /**
     * Builds a new list with the items of each given filing type in turn. A type with no map gets
     * an empty inner map added to mapItem, and a type passed twice adds its items twice.
     */
    @Override
    public Collection<RefItem> getItems(String ...types) {
        Collection<RefItem> c = new LinkedList<>();
        for (String type : types) {
            Map<String, RefItem> map = mapItem.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
            c.addAll(map.values());
        }
        return c;
    }
}

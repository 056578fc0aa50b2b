/*
 * Keeps a cache of market quotes keyed by reference item, fills it from synchronous snapshot
 * queries through MarketDataApi and from snapshots pushed on an event topic, and asks for pushes
 * by posting SUB_MARKET_DATA events. A typical path is dye, which creates the cache entry, queries
 * a snapshot, copies it into the caller's item and then subscribes. Pushed snapshots go through
 * onMarketItemPush to updateMarketItems, which finds the matching ref item, refreshes the cached
 * MarketItem and then refreshes the caller-held items from createItem(int). mapInfo, listInfo and
 * setFutureYtm are shared state, and reSub replays a subscription for every ref in listInfo after
 * the socket reconnects.
 */
package cms.tmx.data.websocket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.api.MarketDataApi;
import cms.tmx.http.api.marketdata.dto.InstrmtMDReq;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataResponse;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.ListUtils;

import cmx.tmx.data.INewRefMng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarketDataModel extends MxModel {

    /**
     * Serves both ways: it delivers pushed snapshots and websocket events to this model and
     * carries the outgoing subscription messages.
     */
    @Inject
    private MEventService es;
    /**
     * Map<RefItem, Map<market + code, MarketItem> ><br>
     * 以key标注的行情数据<br>
     * XBond债券按结算方式和mdBookType（2、107）各有一条，用这个map取
     */
    private Map<RefItem, Map<String, MarketItem>> mapInfo = new ConcurrentHashMap<>();
    /**
     * Map<RefItem, List<MarketItem>><br>
     * XBond债券的各条行情，用这个list取<br>
     * 其他种类，用mapInfo取吧
     */
    private Map<RefItem, List<MarketItem>> listInfo = new HashMap<>();

    /**
     * Weak references to items handed out by createItem(int); the caller owns them, and entries
     * whose item was collected are pruned in updateCreatedItems before each pushed snapshot is
     * applied.
     */
    private ObservableList<WeakReference<MarketItem>> listCreated = FxUtils.newList();

    /**
     * 以FutureYtm订阅的期货，断线重连后同样以FutureYtm重新订阅
     */
    private Set<RefItem> setFutureYtm = ConcurrentHashMap.newKeySet();

    /**
     * Pushed snapshots whose mdType is one of these are dropped by onMarketItemPush and never
     * reach the cache.
     */
    private static final List<String> OTHER_TYPE = Arrays.asList("CBDeal", "BFDDeal", "xbond_pricing", "pricing");

    /**
     * First place updateMarketItems looks up the ref item for a snapshot's market and code; PLEDGE
     * items are looked up again here as BOND.
     */
    @Inject
    private RefDataMngImpl refMng;

    /**
     * Fallback lookup by security type, market and code when refMng has no entry; the type
     * defaults to STOCK when the snapshot carries none.
     */
    @Inject
    private INewRefMng newRefMng;

    /**
     * Synchronous snapshot endpoint used by both query methods; its MException is logged, and the
     * cache is then left as it was.
     */
    @Inject
    private MarketDataApi api;

    @Inject
    private StdMarketDataModel stdMktModel;


    @PostConstruct
    public void init() {
        // Pushes on this topic are filtered and applied to the cache.
        es.subscribe("uap.push.ficc.marketdata", event -> onMarketItemPush(event));
        // Each reconnect replays all known subscriptions, because the server side does not keep
        // them across connections.
        es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, event -> reSub());
    }

    /**
     * 创建默认行情
     */
    public synchronized MarketItem createItem(int gears) {
        // The new item has no cache entry of its own; it receives data only after a ref item is
        // set on it and a later snapshot matches it in updateCreateItem.
        MarketItem item = new MarketItem(gears);
        listCreated.add(new WeakReference<>(item));
        return item;
    }

    /**
     * 根据RefItem创建行情
     */
    private synchronized Map<String, MarketItem> createItem(RefItem item) {
        // An existing entry is returned as is, so repeated calls for the same ref share one map;
        // synchronized so two threads cannot build two maps for one ref.
        Map<String, MarketItem> map = mapInfo.get(item);
        List<MarketItem> list = listInfo.get(item);
        if (map != null) {
            return map;
        }
        if (list != null) {
            logger.error("map is null, but list is not null ???");
        }
        map = new HashMap<>();
        list = new ArrayList<>();
        // Futures get 5 depth levels, every other type 10.
        int gears = (item.getType()).equals("FUT") ? 5 : 10;
        /* XBond债券，按结算方式和簿记类型各建一条 */
        if (item.getType().equals("BOND") && "XcfeXBond".equals(item.getSubSecurityType())) {
            // Four entries per XBond bond, one for each settlement type (T+0, T+1) and book type
            // (2, 107); the key for market "M", code "C", T+0, book 2 is "MC" + the settlement
            // constant's name + "2", the same form updateMarketItems builds.
            MarketItem mktItem = new MarketItem(SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE, 2, gears);
            mktItem.setRefItem(item);
            map.put(item.getMarket() + item.getCode() + mktItem.getSettlType().name() + mktItem.getMdBookType(), mktItem);
            list.add(mktItem);

            mktItem = new MarketItem(SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE, 107, gears);
            mktItem.setRefItem(item);
            map.put(item.getMarket() + item.getCode() + mktItem.getSettlType().name() + mktItem.getMdBookType(), mktItem);
            list.add(mktItem);

            mktItem = new MarketItem(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1, 2, gears);
            mktItem.setRefItem(item);
            map.put(item.getMarket() + item.getCode() + mktItem.getSettlType().name() + mktItem.getMdBookType(), mktItem);
            list.add(mktItem);

            mktItem = new MarketItem(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1, 107, gears);
            mktItem.setRefItem(item);
            map.put(item.getMarket() + item.getCode() + mktItem.getSettlType().name() + mktItem.getMdBookType(), mktItem);
            list.add(mktItem);
        } else {
            // Every other type gets one entry keyed market + code, which is the key getItem reads;
            // its list stays empty.
            MarketItem marketItem = new MarketItem(gears);
            marketItem.setRefItem(item);
            map.put(item.getMarket() + item.getCode(), marketItem);
        }
        // Both maps are filled together; listInfo's keys are what reSub resends, so every ref
        // created here is resubscribed after a reconnect.
        mapInfo.put(item, map);
        listInfo.put(item, list);
        return map;
    }

    /**
     * 给某行情染色
     */
    public void dye(MarketItem item) {
        // Items without a valid ref are left untouched.
        if (!item.isValidRef())
            return;
        /* 创建MarketItem */
        createItem(item.getRefItem());
        /* 请求行情数据 */
        query(item.getRefItem());
        /* 更新数据 */
        item.update(getItem(item.getRefItem()));
        /* 订阅行情 */
        subMarketItem(item.getRefItem());
    }

    /**
     * 给某行情染色，并请求深度
     */
    public void dyeDepth(MarketItem item, XSwapStrategy strategy) {
        // Same check as dye, so no depth request is made for an invalid ref.
        if (!item.isValidRef())
            return;
        dye(item);
        /* 深度请求 */
        stdMktModel.dyeDepth(item, strategy);
    }

    /**
     * 订阅市场行情
     */
    public void subMarketItem(RefItem item) {
        // Wraps the single ref so it goes through the batched path.
        List<RefItem> items = new ArrayList<>();
        items.add(item);
        subMarketItems(items);
    }

    public void subMarketItems(List<RefItem> items) {
        // A null marker means no futures are subscribed with the FutureYtm md type.
        subMarketItems(items, null);
    }

    /**
     * Queries snapshots for all refs first, then sends subscriptions in groups of up to 30 refs,
     * one SUB_MARKET_DATA event per group; only the String "FutureYtm" as obj changes the request.
     */
    public void subMarketItems(List<RefItem> items, Object obj) {
        /* 首次查询快照 */
        query(items, obj);
        List<List<RefItem>> splits = ListUtils.split(items, 30);
        for (List<RefItem> split : splits) {
            /* 发送订阅 */
            Message message = new Message();
            MarketDataRequest req = new MarketDataRequest();
            List<InstrmtMDReq> list = new ArrayList<>();//主要内容
            for (RefItem item : split) {
                InstrmtMDReq ins = new InstrmtMDReq();
                Instrument inst = new Instrument();
                // Bonds are always subscribed with sub type XcfeXBond, whatever their own sub
                // type.
                if ("BOND".equals(item.getType())) {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    inst.setSecurityType(item.getType());
                    inst.setSecuritySubType("XcfeXBond");
                } else if ("secTypeArbitrage".equals(item.getType())) {
                    // Fixed-income arbitrage is identified by its stream id alone; the instrument
                    // stays empty.
                    ins.setMdStreamId(item.getConId());//固收套利只需要 mdStreamId
                } else if ("STOCKXHKG".equals(item.getType())) {
                    // Only the market and the CCSL2 md type are set here, with no security id.
                    inst.setMarket("XHKG");
                    ins.setMdType("CCSL2");
                } else if ("SBFWD".equals(item.getType()) || "FORWARD".equals(item.getType())) {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    inst.setSecurityType(item.getType());
                    inst.setSecuritySubType("XcfeXSwap");
                } else if ("FUT".equals(item.getType())) {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    inst.setSecurityType(item.getType());
                    inst.setSecuritySubType(item.getSubSecurityType());
                    // FutureYtm applies only to CTP futures whose product is T, TF or TS; other
                    // futures keep the default md type.
                    if (item instanceof CtpRefItem) {
                        CtpRefItem ctp = CtpRefItem.class.cast(item);
                        switch (ctp.getProductId()) {
                            case "T":
                            case "TF":
                            case "TS":
                                if (obj instanceof String && "FutureYtm".equals(obj)) {//期货推送
                                    ins.setMdType("FutureYtm");
                                    // Remembered so reSub asks for FutureYtm again for this ref.
                                    setFutureYtm.add(item);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if ("STOCKXHKG".equals(item.getType() + item.getMarket())) {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    ins.setMdType("CCSL2");
                } else if ("REPOXCFE".equals(item.getType() + item.getMarket())) {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    inst.setSecurityType(item.getType());
                    inst.setSecuritySubType("XcfeXRepo");
                } else {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    inst.setSecurityType(item.getType());
                }
                ins.setInstrument(inst);
                list.add(ins);

                /* 创建内存 */
                createItem(item);
            }
            req.setInstrmtMdReq(list);
            message.setTopic("ficc.marketdata");
            message.setData(req);

            /** 通过事件发送订阅请求 */
            MEvent event = new MEvent();
            event.setObj(message);
            // The event service delivers the message to whoever holds the websocket; this model
            // does not send it directly.
            es.postEvent(MxTopic.SUB_MARKET_DATA, event);
        }
    }

    /**
     * 断线重连后重新订阅
     */
    public void reSub() {
        // Every ref ever created is resubscribed, not only the ones subscribed through
        // subMarketItems.
        Set<RefItem> items = listInfo.keySet();
        if (items.size() == 0)
            return;
        Message message = new Message();
        List<RefItem> itemList = new ArrayList<>(items);
        if (itemList.isEmpty())
            return;
        // Resent in groups of up to 30 refs, the same grouping as subMarketItems.
        List<List<RefItem>> splits = ListUtils.split(itemList, 30);
        for (List<RefItem> split : splits) {
            MarketDataRequest req = new MarketDataRequest();
            List<InstrmtMDReq> list = new ArrayList<>();//主要内容
            for (RefItem item : split) {
                InstrmtMDReq ins = new InstrmtMDReq();
                Instrument inst = new Instrument();
                inst.setMarket(item.getMarket());
                inst.setSecurityType(item.getType());
                // The sub type is the one subMarketItems sent: forwards XcfeXSwap, futures their
                // own, XCFE repos XcfeXRepo and every other type XcfeXBond; futures subscribed with
                // FutureYtm get that md type again.
                if ("SBFWD".equals(item.getType()) || "FORWARD".equals(item.getType())) {
                    inst.setSecuritySubType("XcfeXSwap");
                } else if ("FUT".equals(item.getType())) {
                    inst.setSecuritySubType(item.getSubSecurityType());
                } else if ("REPOXCFE".equals(item.getType() + item.getMarket())) {
                    inst.setSecuritySubType("XcfeXRepo");
                } else {
                    inst.setSecuritySubType("XcfeXBond");
                }
                // Futures first subscribed with the FutureYtm marker get that md type again.
                if (setFutureYtm.contains(item)) {
                    ins.setMdType("FutureYtm");
                }
                inst.setSecurityId(item.getCode());
                // Type STOCK with market XHKG again gets the CCSL2 md type, as in subMarketItems.
                if ("STOCKXHKG".equals(item.getType() + item.getMarket())) {
                    inst.setMarket(item.getMarket());
                    inst.setSecurityId(item.getCode());
                    ins.setMdType("CCSL2");
                }
                ins.setInstrument(inst);
                if ("secTypeArbitrage".equals(item.getType())) {
                    ins.setMdStreamId(item.getConId());//固收套利只需要 mdStreamId
                }
                list.add(ins);
            }
            req.setInstrmtMdReq(list);
            message.setTopic("ficc.marketdata");
            message.setData(req);

            MEvent event = new MEvent();
            event.setObj(message);
            es.postEvent(MxTopic.SUB_MARKET_DATA, event);
        }
    }

    private void onMarketItemPush(MEvent event) {
        // Events whose payload is not a MarketDataSnapshot are ignored.
        Object obj = event.getObj();
        if (!(obj instanceof MarketDataSnapshot)) {
            return;
        }
        MarketDataSnapshot snap = (MarketDataSnapshot) obj;
        if (!OTHER_TYPE.contains(snap.getMdType())) {
            updateMarketItems(snap);
        }
    }

    /**
     * 拿快照
     */
    public void query(List<RefItem> items) {
        query(items, null);
    }

    /**
     * All refs go in one request, with no grouping; the sub type starts as XcfeXBond and is
     * replaced for forwards, futures and XCFE repos, and each snapshot in the response is applied
     * to the cache.
     */
    public void query(List<RefItem> items, Object obj) {
        if (items.isEmpty())
            return;
        MarketDataRequest req = new MarketDataRequest();
        List<InstrmtMDReq> list = new ArrayList<>();
        for (RefItem item : items) {
            InstrmtMDReq ins = new InstrmtMDReq();
            Instrument inst = new Instrument();
            inst.setMarket(item.getMarket());
            inst.setSecurityType(item.getType());
            inst.setSecuritySubType("XcfeXBond");
            inst.setSecurityId(item.getCode());
            if ("SBFWD".equals(item.getType()) || "FORWARD".equals(item.getType())) {
                inst.setSecuritySubType("XcfeXSwap");
            } else if ("FUT".equals(item.getType())) {
                inst.setSecuritySubType(item.getSubSecurityType());
                if (item instanceof CtpRefItem) {
                    CtpRefItem ctp = CtpRefItem.class.cast(item);
                    switch (ctp.getProductId()) {
                        case "T":
                        case "TF":
                        case "TS":
                            if (obj instanceof String && "FutureYtm".equals(obj))//期货推送
                                ins.setMdType("FutureYtm");
                            break;
                        default:
                            break;
                    }
                }
            } else if ("STOCKXHKG".equals(item.getType() + item.getMarket())) {
                inst.setMarket(item.getMarket());
                inst.setSecurityId(item.getCode());
                ins.setMdType("CCSL2");
            } else if ("REPOXCFE".equals(item.getType() + item.getMarket())) {
                inst.setSecuritySubType("XcfeXRepo");
            }
            // Futures on market SGEX are queried with the CTPL1 md type, even after the branch
            // above has run.
            if ("FUTSGEX".equals(item.getType() + item.getMarket())) {
                ins.setMdType("CTPL1");
            }
            ins.setInstrument(inst);
            list.add(ins);

            /* 创建内存 */
            createItem(item);
        }
        req.setInstrmtMdReq(list);
        try {
            MarketDataResponse resp = api.queryMarketData(req);
            // A response without snapshots leaves the cache unchanged.
            if (resp.getSnapshot() != null) {
                for (MarketDataSnapshot snap : resp.getSnapshot()) {
                    updateMarketItems(snap);
                }
            }
        } catch (MException e) {
            logger.error(e, e);
        }
    }

    /**
     * use conId to query
     */
    public void query(RefItem item) {
        // Queries by the ref's conId as stream id rather than by code, for a single ref.
        MarketDataRequest req = new MarketDataRequest();
        List<InstrmtMDReq> list = new ArrayList<>();
        InstrmtMDReq ins = new InstrmtMDReq();
        Instrument inst = new Instrument();
        inst.setMarket(item.getMarket());
        inst.setSecurityType(item.getType());
        ins.setMdStreamId(item.getConId());
        /* conId带下划线时，直接用conId作为securityId */
        if (item.getConId().contains("_")) {
            inst.setSecurityId(item.getConId());
        } else {
            inst.setSecurityId(item.getCode());
        }
        // Type STOCK with market XHKG is queried by code with the CCSL2 md type, whatever the
        // conId.
        if ("STOCKXHKG".equals(item.getType() + item.getMarket())) {
            inst.setMarket(item.getMarket());
            inst.setSecurityId(item.getCode());
            ins.setMdType("CCSL2");
        }
        ins.setInstrument(inst);
        list.add(ins);
        /* 创建内存 */
        createItem(item);
        req.setInstrmtMdReq(list);
        try {
            MarketDataResponse resp = api.queryMarketData(req);
            if (resp.getSnapshot() != null) {
                for (MarketDataSnapshot snap : resp.getSnapshot()) {
                    updateMarketItems(snap);
                }
            }
        } catch (MException e) {
            // Failures are printed and logged; the cache entry created above stays empty.
            e.printStackTrace();
            logger.error(e, e);
        }
    }

    private void updateMarketItems(MarketDataSnapshot snap) {
        String market = snap.getInstrument().getMarket();
        // An empty string replaces null so the lookups and the market + code keys do not contain
        // "null".
        if (market == null) market = "";
        String code = snap.getInstrument().getSecurityId();
        RefItem refItem = refMng.getItem(market, code);
        /* 本地无参考数据时，从新参考数据接口查找 */
        if (refItem == null) {
            if (logger.isDebugEnabled())
                logger.debug("[market]: no ref item " + code);
            String type = "STOCK";
            if ("XHKG".equals(snap.getInstrument().getMarket())) {
            }
            refItem = newRefMng.getItem(snap.getInstrument().getSecurityType() == null ?
                    type : snap.getInstrument().getSecurityType(), market, code);
            if (refItem == null) {
                if (logger.isDebugEnabled())
                    logger.debug("[market]: newframe no ref item " + code);
                // Last fallback: scans cached refs for one whose code or conId equals the
                // snapshot's security id; if several match, the last one visited wins, and with
                // none the snapshot is dropped.
                for (Entry<RefItem, Map<String, MarketItem>> entry : mapInfo.entrySet()) {
                    if (entry.getKey().getCode().equals(code))
                        refItem = entry.getKey();
                    else if (entry.getKey().getConId().equals(code))
                        refItem = entry.getKey();
                }
                if (refItem == null)
                    return;
            }
        }
        /* 质押券按债券参考数据查找 */
        if (refItem.getType().equals("PLEDGE")) {
            refItem = refMng.getItem("BOND", market, code);
            if (refItem == null) {
                if (logger.isDebugEnabled())
                    logger.debug("[market]: no ref item " + code);
                return;
            }
        }
        MarketItem item = null;
        /* 债券行情按结算方式和簿记类型区分 */
        if ("BOND".equals(snap.getInstrument().getSecurityType())) {
            item = mapInfo.get(refItem).get(market + code + snap.getSettlType().name() + snap.getMdBookType());
        } else if ("SBFWD".equals(snap.getInstrument().getSecurityType()) || "FORWARD".equals(snap.getInstrument().getSecurityType())) {
            item = mapInfo.get(refItem).get(market + snap.getInstrument().getSecurityId());
        } else if ("XcfeXRepo".equals(snap.getInstrument().getSecuritySubType())) {
            item = mapInfo.get(refItem).get(market + code);
        } else {
            /* 代码带下划线时，取下划线后的部分 */
            if (code.contains("_")) {
                // For code "A_B", beforeId is "A" and codeId is "B", so the key is market + "B".
                String beforeId = code.substring(0, code.indexOf("_"));
                String codeId = code.substring(beforeId.length() + 1, code.length());
                item = mapInfo.get(refItem).get(market + codeId);
            } else {
                item = mapInfo.get(refItem).get(market + code);
            }
        }

        // A snapshot with no cached item is ignored; clearing first means fields missing from this
        // snapshot do not keep values from an earlier one.
        if (item != null) {
            item.clear();
            item.update(snap);
            // The caller-held items are refreshed with the same snapshot before the cached item's
            // timestamp is set.
            updateCreatedItems(snap);
            item.setLastUpdateTime(System.currentTimeMillis());
        }
    }

    /**
     * 按market + code取行情，XBond债券取不到
     */
    public MarketItem getItem(RefItem item) {
        // Reads the key market + code, so it finds the single entry of non-XBond refs but none of
        // the four XBond entries, and returns null for refs never created.
        return mapInfo.get(item) == null ? null :
                mapInfo.get(item).get(item.getMarket() + item.getCode());
    }

    /**
     * 返回map，必须谨慎使用
     */
    public Map<RefItem, Map<String, MarketItem>> getMapInfo() {
        // The live map is returned, so changes by the caller alter the cache directly.
        return mapInfo;
    }

    /**
     * Synchronized like createItem(int), so the list is not added to while being pruned or
     * iterated.
     */
    private synchronized void updateCreatedItems(MarketDataSnapshot snap) {
        // Items collected by the garbage collector leave null references, which are removed here
        // before the update.
        listCreated.removeIf(ref -> ref.get() == null);
        for (WeakReference<MarketItem> ref : listCreated) {
            MarketItem item = ref.get();
            if (item == null)
                continue;
            updateCreateItem(snap, item);
        }
    }

    /**
     * XBond bonds must also match the item's settlement and book type and are updated on the
     * calling thread; every other ref matches on market plus code or conId and is updated on the
     * FX application thread.
     */
    private void updateCreateItem(MarketDataSnapshot snap, MarketItem item) {
        RefItem refItem = item.getRefItem();
        // Items with no usable ref are skipped for every snapshot.
        if (!checkRefItem(refItem))
            return;
        String market = snap.getInstrument().getMarket();
        if (market == null) market = "";
        String code = snap.getInstrument().getSecurityId();
        SettlType type = snap.getSettlType();
        int mdBookType = snap.getMdBookType();
        if (refItem.getType().equals("BOND") &&
                "XcfeXBond".equals(refItem.getSubSecurityType())) {
            if (refItem.getMarket().equals(market) && refItem.getCode().equals(code) &&
                    type == item.getSettlType() && mdBookType == item.getMdBookType()) {
                item.clear();
                item.update(snap);
            }
        } else {
            if ((refItem.getMarket().equals(market) && refItem.getCode().equals(code)) ||
                    (refItem.getMarket().equals(market) && refItem.getConId().equals(code))) {
                Platform.runLater(() -> {
                    // A FutureYtm snapshot is applied over the existing values, without clearing
                    // them first.
                    if (!"FutureYtm".equals(snap.getMdType()))//期货行情不用置空
                        item.clear();
                    item.update(snap);
                });
            }
        }
    }

    /**
     * Arbitrage refs need only a non-empty code; every other ref needs both market and code
     * non-empty, and a null ref fails.
     */
    private boolean checkRefItem(RefItem item) {
        if (item != null && item.getType().equals("secTypeArbitrage")) {
            return !item.getCode().isEmpty();
        } else if (item != null && !item.getMarket().isEmpty() && !item.getCode().isEmpty()) {
            return true;
        }
        return false;
    }
}

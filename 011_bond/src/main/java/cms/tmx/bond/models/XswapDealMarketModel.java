/*
 * Keeps a list of deal quotes for bond forward swaps, fed by pushed MarketDataSnapshot events. On
 * each websocket connect it posts subscription requests covering all codes for the BFDDeal type.
 * Each pushed snapshot of that type is matched to reference data, turned into a fresh
 * XBondDealMarketItem, and merged into the list by key. Listeners are then notified through
 * changed(). Snapshots whose market and code have no reference item are dropped.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.XBond;
import cms.tmx.entity.data.XBondDealMarketItem;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.dto.InstrmtMDReq;
import cms.tmx.http.api.marketdata.dto.MDEntry;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/***
 * 交易行情model
 *
 */
@Singleton
@Creatable
public class XswapDealMarketModel extends MxModel {
    /**
     * Keyed by market item, so one entry is kept per instrument and later pushes update it in
     * place.
     */
    private MxList<XBondDealMarketItem> list = new MxList<>();

    @Inject
    private MEventService es;
    @Inject
    private IRefDataMng refMng;

    public List<XBondDealMarketItem> getList() {
        return list.getList();
    }

    private Gson gson = new Gson();

    @PostConstruct
    public void init() {
        // Pushes arrive as events on this topic; only MarketDataSnapshot objects with type BFDDeal
        // are processed.
        es.subscribe("uap.push.ficc.marketdata", event -> onMarketItemPush(event));
        // Both handlers fire on every connect, so subscriptions are renewed after each reconnect.
        es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, event -> subscribe("*"));
        es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, event -> mdSubscribe("*"));
    }

    private void onMarketItemPush(MEvent event) {
        Object obj = event.getObj();
        if (!(obj instanceof MarketDataSnapshot)) {
            return;
        }
        MarketDataSnapshot snap = (MarketDataSnapshot) obj;
        if ("BFDDeal".equals(snap.getMdType())) {
            updateMarketItems(snap);
        }
    }

    private void updateMarketItems(MarketDataSnapshot snap) {
        String market = snap.getInstrument().getMarket();
        String code = snap.getInstrument().getSecurityId();
        RefItem refItem = refMng.getItem(market, code);
        // Without reference data there is no name to show, so the snapshot is skipped; the debug
        // log is built only when debug is enabled.
        if (refItem == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("[market]: no ref item ").append(code).toString());
            }
            return;
        }
        XBondDealMarketItem mktItem = new XBondDealMarketItem(market, code);
        mktItem.setName(refItem.getName());
        // Only XBond reference items add term to maturity and rating; other types leave those
        // fields unset.
        if (refItem instanceof XBond) {
            XBond bond = (XBond) refItem;
            mktItem.setTermToMaturityString(bond.getTermToMaturityString());
            mktItem.setRating(bond.getRatLvl());
        }
        mktItem.update(snap);
        afterUpdate(mktItem, snap);
        // The freshly built item serves as the lookup key. An existing entry is updated from it
        // rather than replaced, which keeps the same object for listeners.
        if (list.getListMap().get(mktItem) == null) {
            list.add(mktItem);
        } else {
            list.get(mktItem).update(mktItem);
        }
        changed();
    }

    /**
     * Copies yields and volume from the snapshot. The volume is divided by 10,000,000, the same
     * face-value unit the ticket uses.
     */
    private void afterUpdate(XBondDealMarketItem mktItem, MarketDataSnapshot snap) {
        // 更新最新收益率
        for (MDEntry md : snap.getEntry()) {
            // Only entry types 0, 1 and 2 set the latest yield. When several match, the last one
            // wins.
            if (md.getMdEntryType() != 0 && md.getMdEntryType() != 1
                    && md.getMdEntryType() != 2) {
                continue;
            }
            // Rounds the entry size to four decimals, then divides by 10,000,000. For example,
            // 25,000,000 becomes 2.5.
            mktItem.setNowYield(Math.round(md.getMdEntrySize() * 10000.0) / 10000d / 10000000);
        }
        // 更新开盘收益率
        mktItem.setOpenPrice(snap.getPriceUnit().getOpenPx());
        // 更新当前最高收益率
        mktItem.setHighYield(snap.getPriceUnit().getHighestPx());
        // 更新当前最低收益率
        mktItem.setLowYield(snap.getPriceUnit().getLowestPx());
        // 更新成交量
        mktItem.setVolume(snap.getPriceUnit().getVolume() / 10000000);
    }

    // ws订阅请求， code参数目前为* 订阅所有情况 请求到 marketdata服务，推送回来MarketDataSnapshot，mdType为BFDDeal 时处理更新数据
    public void subscribe(String code) {
        Message message = new Message();

        MarketDataRequest req = new MarketDataRequest();

        List<InstrmtMDReq> list = new ArrayList<>();
        InstrmtMDReq ins = new InstrmtMDReq();
        Instrument inst = new Instrument();
        // Market, security type and subtype fix the product. The code, usually "*", picks the
        // instrument.
        inst.setMarket("XCFE");
        inst.setSecurityType("SBFWD");
        inst.setSecuritySubType("XcfeXSwap");
        inst.setSecurityId(code);
        ins.setInstrument(inst);
        ins.setMdType("BFDDeal");

        list.add(ins);
        req.setInstrmtMdReq(list);
        message.setTopic("ficc.marketdata");
        message.setData(req);

        MEvent event = new MEvent();
        event.setObj(message);
        String json = gson.toJson(req);
        logger.info(new StringBuilder("xswap成交订阅").append(json).toString());
        // The request is posted on SUB_MARKET_DATA rather than sent directly; the JSON is built
        // only for the log line.
        es.postEvent(MxTopic.SUB_MARKET_DATA, event);
    }

    // 与subscribe相同的订阅请求，不记录日志
    public void mdSubscribe(String code) {
        Message message = new Message();
        MarketDataRequest req = new MarketDataRequest();
        List<InstrmtMDReq> list = new ArrayList<>();
        InstrmtMDReq ins = new InstrmtMDReq();
        Instrument inst = new Instrument();
        inst.setMarket("XCFE");
        inst.setSecurityType("SBFWD");
        inst.setSecuritySubType("XcfeXSwap");
        inst.setSecurityId(code);
        ins.setInstrument(inst);
        ins.setMdType("BFDDeal");
        list.add(ins);
        req.setInstrmtMdReq(list);
        message.setTopic("ficc.marketdata");
        message.setData(req);
        MEvent event = new MEvent();
        event.setObj(message);
        es.postEvent(MxTopic.SUB_MARKET_DATA, event);
    }
}

/*
 * Keeps one shared list of XCFE bond deal market rows, fed by pushed snapshots. Each time the
 * websocket connection is reported, it requests CBDeal data for all securities through
 * subscribe("*"). Pushes on "uap.push.ficc.marketdata" are filtered to CBDeal snapshots, enriched
 * with reference data from IRefDataMng and merged into the list, and each merge is followed by
 * changed().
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
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XBondDealMarketModel extends MxModel {
    /**
     * Lookup is by item, with each item built from market and code; getList exposes the plain list
     * inside.
     */
    private MxList<XBondDealMarketItem> list = new MxList<>();
    
    @Inject
    private MEventService es;
    @Inject
    private IRefDataMng refMng;
    
    public List<XBondDealMarketItem> getList() {
        return list.getList();
    }
    
    @PostConstruct
    public void init() {
        es.subscribe("uap.push.ficc.marketdata", event -> onMarketItemPush(event));
        // Runs on every connect event, so a reconnection sends the market data request again.
        es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, event -> {
            subscribe("*");
        });
    }
    
    
    private void onMarketItemPush(MEvent event) {
        Object obj = event.getObj();
        if( !( obj instanceof MarketDataSnapshot) )
            return;
        
        MarketDataSnapshot snap = (MarketDataSnapshot)obj;
        // Snapshots of any other mdType on this topic are ignored.
        if( "CBDeal".equals( snap.getMdType() ) ) {
            updateMarketItems(snap);
        }
    }

    // ========== 更新行情信息 ============================== //
    private void updateMarketItems(MarketDataSnapshot snap) {
        String market = snap.getInstrument().getMarket();
        String code = snap.getInstrument().getSecurityId();
        RefItem refItem = refMng.getItem(market, code);

        // A snapshot for a security with no reference data is dropped after an optional debug log.
        if (refItem == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("[market]: no ref item " + code);
            }
            return;
        }
        
        // A fresh item is built for each push; term to maturity and rating are filled only when
        // the reference item is an XBond.
        XBondDealMarketItem mktItem = new XBondDealMarketItem(market, code);
        mktItem.setName(refItem.getName());
        if (refItem instanceof XBond) {
            XBond bond = (XBond) refItem;
            mktItem.setTermToMaturityString( bond.getTermToMaturityString() );
            mktItem.setRating( bond.getRatLvl() );
        }
        mktItem.update(snap);

        // The first push for a security adds the new item; later pushes update the stored item
        // from the fresh one, so the same instance stays in the list.
        if (list.getListMap().get(mktItem) == null) {
            list.add(mktItem);
        }
        else {
            list.get(mktItem).update(mktItem);
        }

        changed();
    }
    
    /**
     * Builds one CBDeal request for the given security id and posts it as a SUB_MARKET_DATA event
     * with topic "ficc.marketdata" rather than sending it directly.
     */
    public void subscribe(String code) {
        Message message = new Message();
        MarketDataRequest req = new MarketDataRequest();
        List<InstrmtMDReq> list = new ArrayList<>();
        InstrmtMDReq ins = new InstrmtMDReq();
        Instrument inst = new Instrument();
        inst.setMarket("XCFE");
        inst.setSecurityType("BOND");
        inst.setSecuritySubType("XcfeXBond");
        inst.setSecurityId(code);
        ins.setInstrument(inst);
        ins.setMdType("CBDeal");
        
        list.add(ins);
        req.setInstrmtMdReq(list);
        message.setTopic("ficc.marketdata");
        message.setData(req);
        
        MEvent event = new MEvent();
        event.setObj(message);
        es.postEvent(MxTopic.SUB_MARKET_DATA, event);
    }
}

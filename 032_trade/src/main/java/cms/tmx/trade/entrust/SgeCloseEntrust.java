/*
 * Builds and sends an order that closes an SGE position through the HTTP trade service, outside
 * the SingleEntrust chain the other close entrusts use. submit finds the reference item, refreshes
 * and reads the market item, and checks for a positive latest price. orderSubmit then fills a
 * NewOrderSingle from the position and market item and posts it. setPosition must come first.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MException;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SgeCloseEntrust {
    @Inject
    private MarketDataModel marketMng;
    @Inject
    private RefDataMng refMng;
    private MxNode ocFlag;
    @Inject
    private HttpBaseApi baseApi;
    private ObSgePosition position;
    /**
     * submit writes this just before orderSubmit reads it for the delayed-delivery check; each
     * submit overwrites it.
     */
    private MarketItem mktItem;
    @Inject
    private TradeServiceApi api;
    private static final Logger logger = LogManager.getLogger(SgeCloseEntrust.class);

    @PostConstruct
    public void init() {
        this.ocFlag = MxNodeFactory.create("position_effect", "67");
    }

    public void submit() throws MException {
        if (this.position == null) {
            throw new MException(999997, "no position");
        } else {
            // The first key joins the security type and raw market code into one string, so type
            // "T" with market "M" gives "TM". The market and security id follow as separate
            // arguments.
            RefItem refItem = this.refMng.getItem(this.position.getInstrument().getSecType() + this.position.getInstrument().getMarket().getRaw(), this.position.getInstrument().getMarket().getRaw(), this.position.getInstrument().getSecId());
            if (refItem == null) {
                throw new MException(999997, "no ref item " + this.position.getInstrument().getSecId());
            } else {
                // query runs before getItem so the model has been asked for this item before it is
                // read; nothing is taken from query's own result.
                this.marketMng.query(refItem);
                this.mktItem = this.marketMng.getItem(refItem);
                if (this.mktItem == null) {
                    throw new MException(999997, "no market item " + this.position.getInstrument().getSecId());
                } else if (this.position.getNewPrice() <= 0.0D) {
                    throw new MException(999997, "动态行情为空");
                } else {
                    this.orderSubmit(this.position);
                }
            }
        }
    }

    /**
     * Send failures are logged and rethrown, so that submit throws them when the order was rejected.
     */
    private void orderSubmit(ObSgePosition po) throws MException {
        NewOrderSingle ne = new NewOrderSingle();
        ne.setOpUser(this.baseApi.getHttpOpUser());
        Instrument ati = new Instrument();
        ati.setSecurityId(po.getInstrument().getSecId());
        ati.setSymbol(po.getInstrument().getSymbol());
        ati.setMarket(po.getInstrument().getMarket().getRaw());
        ati.setMarketGroup("SGE");
        ati.setSecurityType(po.getInstrument().getSecType());
        // Reference items flagged for delayed delivery go out as Deferred, and all others as Spot.
        ati.setMarketIndicator(this.mktItem.getRefItem().isDelayedDelivery() ? "Deferred" : "Spot");
        ne.setInstrument(ati);
        ne.setAccount(po.getAccntId());
        ne.setExtCashAccntId(po.getExtCashAccntId());
        ne.setExtSecAccntId(po.getSecAccntId());
        ne.setOrdType(OrdType.get("50"));
        // a long position is closed by selling, a short one by buying
        if ("1".equals(Integer.toString(po.getDirection()))) {
            ne.setSide(Side.get("50"));
        } else if ("2".equals(Integer.toString(po.getDirection()))) {
            ne.setSide(Side.get("49"));
        }

        // The whole available amount is sent at the position's latest price, which submit has
        // already checked is positive.
        ne.setOrderQty(po.getAvailable());
        ne.setPrice(po.getNewPrice());
        ne.setPositionEffect("67");
        ne.setPurpose(1);

        try {
            this.api.newSgeOrderSingle(ne, "sge");
        } catch (MException e) {
            logger.error("贵金属平仓失败" + e.getMessage(), e);
            throw e;
        }

    }

    public void setPosition(ObSgePosition position) {
        this.position = position;
    }
}

/*
 * Prepares and sends an order that closes a futures position. init fixes the order type, the app
 * id and a close position-effect node. setPosition copies the account, market, market group,
 * security, closable quantity and hedge flag from the position and picks the side from its
 * direction. submit checks reference data, market data and a positive latest price, prices the
 * order at that latest price, then passes it to the inherited submit. setPosition must come first.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FutureCloseEntrust extends FutureSingleEntrust {
    @Inject
    private IMarketDataMng marketMng;
    @Inject
    private IRefDataMng refMng;
    private CtpPosition position;
    private MxNode ocFlag;

    @PostConstruct
    public void init() {
        this.setOrderType(50);
        this.setAppID("010");
        // position effect: close
        this.ocFlag = MxNodeFactory.create("position_effect", "67");
    }

    public void setPosition(CtpPosition po) {
        this.position = po;
        this.setAcc(this.position.getExtAccId());
        this.setSecAcc(this.position.getExtSecAccId());
        this.setMarket(this.position.getMarket().getRaw());
        // The market group is derived from the raw market code that setMarket just stored, so
        // these two calls must stay in this order.
        this.setMarketGrp(MarketUtils.getMarketGroup(this.getMarket()));
        this.setSec(this.position.getSecId());
        this.setSecType(this.position.getSecType());
        this.setQuantity(this.position.getCanClose());
        // The hedge flag's raw value must be an integer string, otherwise parseInt throws
        // NumberFormatException.
        this.setHedgeFlag(Integer.parseInt(this.position.getHedgeFlag().getRaw()));
        this.setOffsetFlag(this.ocFlag);
        // a long position is closed by selling, a short one by buying
        if ("1".equals(this.position.getPosiDirection().getRaw())) {
            this.setSide(BsDict.SELL);
        } else if ("2".equals(this.position.getPosiDirection().getRaw())) {
            this.setSide(BsDict.BUY);
        }

    }

    public void submit() throws MException {
        if (this.position == null) {
            throw new MException(999997, "no position");
        } else {
            // Unlike the CCS close, this lookup uses only the market and security, without the
            // security type.
            RefItem refItem = this.refMng.getItem(this.getMarket(), this.getSec());
            if (refItem == null) {
                throw new MException(999997, "no ref item " + this.getSec());
            } else {
                MarketItem mktItem = this.marketMng.getInfo(refItem);
                if (mktItem == null) {
                    throw new MException(999997, "no market item " + this.getSec());
                } else if (this.position.getNewPrice() <= 0.0D) {
                    throw new MException(999997, "动态行情为空");
                } else {
                    this.setPrice(this.position.getNewPrice());
                    super.submit();
                }
            }
        }
    }
}

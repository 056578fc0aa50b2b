/*
 * Prepares and sends an order that closes a CCS portfolio position. init fixes the side, order
 * type and app id. setPosition copies the account, market, security, quantity and portfolio fields
 * from the position. submit checks that reference data, market data and a positive latest price
 * exist, prices the order at that latest price, then hands off to the parent submit. setPosition
 * must run before submit, or submit throws.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPortfPosition;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsPortfCloseEntrust extends CcsSingleEntrust {
    @Inject
    private IMarketDataMng marketMng;
    @Inject
    private IRefDataMng refMng;
    private CcsPortfPosition position;

    @PostConstruct
    public void init() {
        // side and order type codes for closing a position
        this.setSide(BsDict.SELL);
        this.setOrderType(50);
        this.setAppID("010");
    }

    /**
     * The quantity is the position's getCanVol volume, so the close covers that amount; po must be
     * non-null or this throws NullPointerException.
     */
    public void setPosition(CcsPortfPosition po) {
        this.position = po;
        this.setAcc(this.position.getExtAccId());
        this.setSecAcc(this.position.getExtSecAccId());
        this.setMarket(this.position.getMarket().getRaw());
        this.setSec(this.position.getSecId());
        this.setSecType(this.position.getSecType());
        this.setQuantity(this.position.getCanVol());
        this.setPortfolioId(this.position.getPortfolioId());
        this.setSubAccntId(this.position.getSubAccntId());
        this.setSubSecAccntId(this.position.getSubSecAccntId());
    }

    public void submit() throws MException {
        // The checks run in a fixed order: position, reference item, market item, price. Each one
        // fails with code 999997 and only the message differs.
        if (this.position == null) {
            throw new MException(999997, "no position");
        } else {
            // The lookup key uses the security type, market and security, all copied in
            // setPosition.
            RefItem refItem = this.refMng.getItem(this.getSecType(), this.getMarket(), this.getSec());
            if (refItem == null) {
                throw new MException(999997, "no ref item " + this.getSec());
            } else {
                MarketItem mktItem = this.marketMng.getInfo(refItem);
                if (mktItem == null) {
                    throw new MException(999997, "no market item " + this.getSec());
                } else if (this.position.getNewPrice() <= 0.0D) {
                    throw new MException(999997, "动态行情为空");
                } else {
                    // The latest price replaces any price set earlier, just before the
                    // CcsSingleEntrust submit runs.
                    this.setPrice(this.position.getNewPrice());
                    super.submit();
                }
            }
        }
    }
}

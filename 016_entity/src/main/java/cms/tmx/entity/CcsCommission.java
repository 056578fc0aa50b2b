/*
 * Holds one set of commission, transfer-fee and stamp-tax settings as JavaFX properties that views
 * can bind to, and refreshes them from either a Commission protobuf message or another
 * CcsCommission. A Commission message supplies the account, market group, type and time, and its
 * packed CcsCommissionExtra payload supplies the currency, rates and minimums. A CcsCommission
 * copy supplies all of them. The currency's display text comes from one static MxNode shared by
 * every instance and created in init, so init must have run before any update sets a currency.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PCcsExtra.CcsCommissionExtra;
import cms.tmx.datatype.message.PMarketService.Commission;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Creatable lets the e4 injector build instances on demand, and building one through the injector
 * also runs the PostConstruct init below.
 */
@Creatable
public class CcsCommission extends MxChgSelObj {

    private StringProperty currency = new SimpleStringProperty("");
    /**
     * Display text derived from currency through nodeCur rather than received from a source; only
     * the update paths recompute it.
     */
    private StringProperty curStr = new SimpleStringProperty("");
    private DoubleProperty buy_commission_rate = new SimpleDoubleProperty(0.0);
    private DoubleProperty sell_commission_rate = new SimpleDoubleProperty(0.0);
    private DoubleProperty min_buy_commission = new SimpleDoubleProperty(0.0);
    private DoubleProperty min_sell_commission = new SimpleDoubleProperty(0.0);
    private DoubleProperty buy_transfer_fee_rate = new SimpleDoubleProperty(0.0);
    private DoubleProperty sell_transfer_fee_rate = new SimpleDoubleProperty(0.0);
    private DoubleProperty min_buy_transfer_fee = new SimpleDoubleProperty(0.0);
    private DoubleProperty min_sell_transfer_fee = new SimpleDoubleProperty(0.0);
    private DoubleProperty buy_stamp_tax_rate = new SimpleDoubleProperty(0.0);
    private DoubleProperty sell_stamp_tax_rate = new SimpleDoubleProperty(0.0);
    private StringProperty market_grp = new SimpleStringProperty("");
    private StringProperty ext_accnt_id = new SimpleStringProperty("");
    private StringProperty type = new SimpleStringProperty("");
    /**
     * Last-modified timestamp kept as the source's string, not parsed.
     */
    private StringProperty time = new SimpleStringProperty("");
    
    private static final Logger logger = LogManager.getLogger(CcsCommission.class);

    /**
     * Replaces the shared static nodeCur each time any instance is built, so every instance ends
     * up using the node from the most recent init.
     */
    @PostConstruct
    public void init() {
        nodeCur = MxNodeFactory.create(CURRENCY_TYPE, "");
    }
    
    /**
     * Dispatches on the runtime type; any object that is neither a Commission nor a CcsCommission,
     * including null, is ignored and changed() is not fired. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    public void update(Object obj) {
        try {
            if (obj instanceof Commission) {
                Commission commission = Commission.class.cast(obj);
                update(commission);
                // Runs after update(commission), so the extra's lastModifyDatetime overwrites the
                // time just taken from the Commission. If the payload is not a CcsCommissionExtra,
                // unpack throws after the account, market group and type are already set, and
                // changed() is skipped.
                CcsCommissionExtra ccs = commission.getObject().unpack(CcsCommissionExtra.class);
                update(ccs);
                // Fired only after both parts are applied, so listeners see the whole message at
                // once.
                changed();
            }
            if (obj instanceof CcsCommission) {
                CcsCommission commission = CcsCommission.class.cast(obj);
                // Copies every field of the other instance, but curStr is recomputed locally from
                // the copied currency rather than copied.
                update(commission);
                changed();
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
    }
    
    private void update(CcsCommission ccs) {
        // Currency must be set before the next line, because currencyParse reads it back through
        // getCurrency.
        this.setCurrency(ccs.getCurrency());
        this.setCurStr(currencyParse());
        this.setBuy_commission_rate(ccs.getBuy_commission_rate());
        this.setSell_commission_rate(ccs.getSell_commission_rate());
        this.setMin_buy_commission(ccs.getMin_buy_commission());
        this.setMin_sell_commission(ccs.getMin_sell_commission());
        this.setBuy_transfer_fee_rate(ccs.getBuy_transfer_fee_rate());
        this.setSell_transfer_fee_rate(ccs.getSell_transfer_fee_rate());
        this.setMin_buy_transfer_fee(ccs.getMin_buy_transfer_fee());
        this.setMin_sell_transfer_fee(ccs.getMin_sell_transfer_fee());
        this.setBuy_stamp_tax_rate(ccs.getBuy_stamp_tax_rate());
        this.setSell_stamp_tax_rate(ccs.getSell_stamp_tax_rate());
        this.setExt_accnt_id(ccs.getExt_accnt_id());
        this.setMarket_grp(ccs.getMarket_grp());
        this.setType(ccs.getType());
        this.setTime(ccs.getTime());
    }
    
    /**
     * Sets everything except the account id, market group and type, which only the Commission
     * message carries.
     */
    private void update(CcsCommissionExtra ccs) {
        this.setCurrency(ccs.getCurrency());
        this.setCurStr(currencyParse());
        this.setBuy_commission_rate(ccs.getBuyCommissionRate());
        this.setSell_commission_rate(ccs.getSellCommissionRate());
        this.setMin_buy_commission(ccs.getMinBuyCommission());
        this.setMin_sell_commission(ccs.getMinSellCommission());
        this.setBuy_transfer_fee_rate(ccs.getBuyTransferFeeRate());
        this.setSell_transfer_fee_rate(ccs.getSellTransferFeeRate());
        this.setMin_buy_transfer_fee(ccs.getMinBuyTransferFee());
        this.setMin_sell_transfer_fee(ccs.getMinSellTransferFee());
        this.setBuy_stamp_tax_rate(ccs.getBuyStampTaxRate());
        this.setSell_stamp_tax_rate(ccs.getSellStampTaxRate());
        this.setTime(ccs.getLastModifyDatetime());
    }
    
    /**
     * Sets only the fields that sit on the outer Commission message; the rates live in its packed
     * extra.
     */
    private void update(Commission commission) {
        this.setExt_accnt_id(commission.getExtAccntId());
        this.setMarket_grp(commission.getMarketGrp());
        this.setType(commission.getType());
        this.setTime(commission.getLastModifyDatetime());
    }
    
    /**
     * Loads the currency code into the shared node as its raw value and returns the node's
     * resolved value. Because the node is static, the set-then-get pair is the only step that
     * fixes which currency it reflects.
     */
    private String currencyParse() {
        String cur = this.getCurrency();
        nodeCur.setRaw(cur);
        String name = nodeCur.getValue();
        return name;
    }
    
    /**
     * Property accessors expose the live JavaFX property so a view can bind to it; the getter and
     * setter read and write that same property.
     */
    public final DoubleProperty buy_commission_rateProperty() {
        return this.buy_commission_rate;
    }
    

    public final double getBuy_commission_rate() {
        return this.buy_commission_rateProperty().get();
    }
    

    public final void setBuy_commission_rate(final double buy_commission_rate) {
        this.buy_commission_rateProperty().set(buy_commission_rate);
    }
    

    public final DoubleProperty sell_commission_rateProperty() {
        return this.sell_commission_rate;
    }
    

    public final double getSell_commission_rate() {
        return this.sell_commission_rateProperty().get();
    }
    

    public final void setSell_commission_rate(final double sell_commission_rate) {
        this.sell_commission_rateProperty().set(sell_commission_rate);
    }
    

    public final DoubleProperty min_buy_commissionProperty() {
        return this.min_buy_commission;
    }
    

    public final double getMin_buy_commission() {
        return this.min_buy_commissionProperty().get();
    }
    

    public final void setMin_buy_commission(final double min_buy_commission) {
        this.min_buy_commissionProperty().set(min_buy_commission);
    }
    

    public final DoubleProperty min_sell_commissionProperty() {
        return this.min_sell_commission;
    }
    

    public final double getMin_sell_commission() {
        return this.min_sell_commissionProperty().get();
    }
    

    public final void setMin_sell_commission(final double min_sell_commission) {
        this.min_sell_commissionProperty().set(min_sell_commission);
    }
    

    public final DoubleProperty buy_transfer_fee_rateProperty() {
        return this.buy_transfer_fee_rate;
    }
    

    public final double getBuy_transfer_fee_rate() {
        return this.buy_transfer_fee_rateProperty().get();
    }
    

    public final void setBuy_transfer_fee_rate(final double buy_transfer_fee_rate) {
        this.buy_transfer_fee_rateProperty().set(buy_transfer_fee_rate);
    }
    

    public final DoubleProperty sell_transfer_fee_rateProperty() {
        return this.sell_transfer_fee_rate;
    }
    

    public final double getSell_transfer_fee_rate() {
        return this.sell_transfer_fee_rateProperty().get();
    }
    

    public final void setSell_transfer_fee_rate(final double sell_transfer_fee_rate) {
        this.sell_transfer_fee_rateProperty().set(sell_transfer_fee_rate);
    }
    

    public final DoubleProperty min_buy_transfer_feeProperty() {
        return this.min_buy_transfer_fee;
    }
    

    public final double getMin_buy_transfer_fee() {
        return this.min_buy_transfer_feeProperty().get();
    }
    

    public final void setMin_buy_transfer_fee(final double min_buy_transfer_fee) {
        this.min_buy_transfer_feeProperty().set(min_buy_transfer_fee);
    }
    

    public final DoubleProperty min_sell_transfer_feeProperty() {
        return this.min_sell_transfer_fee;
    }
    

    public final double getMin_sell_transfer_fee() {
        return this.min_sell_transfer_feeProperty().get();
    }
    

    public final void setMin_sell_transfer_fee(final double min_sell_transfer_fee) {
        this.min_sell_transfer_feeProperty().set(min_sell_transfer_fee);
    }
    

    public final DoubleProperty buy_stamp_tax_rateProperty() {
        return this.buy_stamp_tax_rate;
    }
    

    public final double getBuy_stamp_tax_rate() {
        return this.buy_stamp_tax_rateProperty().get();
    }
    

    public final void setBuy_stamp_tax_rate(final double buy_stamp_tax_rate) {
        this.buy_stamp_tax_rateProperty().set(buy_stamp_tax_rate);
    }
    
    public final DoubleProperty sell_stamp_tax_rateProperty() {
        return this.sell_stamp_tax_rate;
    }
    

    public final double getSell_stamp_tax_rate() {
        return this.sell_stamp_tax_rateProperty().get();
    }
    

    public final void setSell_stamp_tax_rate(final double sell_stamp_tax_rate) {
        this.sell_stamp_tax_rateProperty().set(sell_stamp_tax_rate);
    }
    

    /**
     * Market group is filled only by the Commission and copy paths, never from the extra payload.
     */
    public final StringProperty market_grpProperty() {
        return this.market_grp;
    }
    

    public final java.lang.String getMarket_grp() {
        return this.market_grpProperty().get();
    }
    

    public final void setMarket_grp(final java.lang.String market_grp) {
        this.market_grpProperty().set(market_grp);
    }
    

    public final StringProperty ext_accnt_idProperty() {
        return this.ext_accnt_id;
    }
    

    public final java.lang.String getExt_accnt_id() {
        return this.ext_accnt_idProperty().get();
    }
    

    public final void setExt_accnt_id(final java.lang.String ext_accnt_id) {
        this.ext_accnt_idProperty().set(ext_accnt_id);
    }

    /**
     * Setting curStr directly lasts only until the next update recomputes it from currency.
     */
    public final StringProperty curStrProperty() {
        return this.curStr;
    }
    

    public final java.lang.String getCurStr() {
        return this.curStrProperty().get();
    }
    

    public final void setCurStr(final java.lang.String curStr) {
        this.curStrProperty().set(curStr);
    }
    

    /**
     * Setting currency through this setter does not refresh curStr; only the update overloads do
     * that.
     */
    public final StringProperty currencyProperty() {
        return this.currency;
    }
    

    public final java.lang.String getCurrency() {
        return this.currencyProperty().get();
    }
    

    public final void setCurrency(final java.lang.String currency) {
        this.currencyProperty().set(currency);
    }

    public final StringProperty typeProperty() {
        return this.type;
    }
    

    public final java.lang.String getType() {
        return this.typeProperty().get();
    }
    

    public final void setType(final java.lang.String type) {
        this.typeProperty().set(type);
    }
    
    /**
     * Holds whichever time was written last: in the Commission path that is the extra's time.
     */
    public final StringProperty timeProperty() {
        return this.time;
    }
    

    public final java.lang.String getTime() {
        return this.timeProperty().get();
    }
    

    public final void setTime(final java.lang.String time) {
        this.timeProperty().set(time);
    }

    /**
     * Static, so all instances share one node and its current raw value; it stays unset until some
     * instance's init runs.
     */
    private static MxNode nodeCur;
    /**
     * Key passed to MxNodeFactory to obtain the currency node.
     */
    public static final String CURRENCY_TYPE  = "currency_type";
}

/*
 * An observable view of one product, built for JavaFX binding: each displayed attribute is a
 * property, and code, name and the two limit prices are also kept in plain fields. Updating from a
 * RefItem converts values: the market id becomes a market name, and the currency code CNY becomes
 * a display label. Updating from another SgeRefItem copies values that are already converted.
 * Equality and hashing use only the security id and the market, so two objects with the same pair
 * are equal whatever their other fields hold.
 */
package cms.tmx.entity.data;

import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.utils.MarketUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 上海黄金交易所产品
 */
public class SgeRefItem extends MxChgObj {
    protected final static Logger logger = LogManager.getLogger(SgeRefItem.class);

    /**
     * The string properties start as empty strings and the double properties at 0.0, so the
     * getters return those values until an update runs.
     */
    private StringProperty currency = new SimpleStringProperty("");
    private StringProperty deliveryMethod = new SimpleStringProperty("");
    private StringProperty deliveryVarity = new SimpleStringProperty("");
    private DoubleProperty maxOrderAmt = new SimpleDoubleProperty();
    private DoubleProperty minOrderAmt = new SimpleDoubleProperty();
    private DoubleProperty priceTick = new SimpleDoubleProperty();
    private DoubleProperty tradeUnit = new SimpleDoubleProperty();
    private StringProperty quoteUnit = new SimpleStringProperty("");
    private StringProperty securityId = new SimpleStringProperty("");
    private StringProperty symbol = new SimpleStringProperty("");
    private StringProperty market = new SimpleStringProperty("");
    private DoubleProperty highLimitPx = new SimpleDoubleProperty();
    private DoubleProperty lowLimitPx = new SimpleDoubleProperty();

    /**
     * Plain copies of the security id, symbol and limit prices; both update methods write them
     * alongside the properties.
     */
    private String code;
    private String name;
    private double limitUpPrice;
    private double limitDownPrice;

    /**
     * Dispatches on runtime type; input of any other type is ignored and raises no error.
     */
    public void update(Object obj) {
        if (obj instanceof RefItem) {
            final RefItem item = RefItem.class.cast(obj);
            update(item);
        } else if (obj instanceof SgeRefItem) {
            final SgeRefItem item = SgeRefItem.class.cast(obj);
            update(item);
        }
    }

    public void update(RefItem item) {
        setSecurityId(item.getCode());
        setSymbol(item.getName());
        // The market is stored as a name looked up from the id, so getMarket() returns that name,
        // not the RefItem's market value.
        setMarket(MarketUtils.getMarketNameById(item.getMarket()));
        setCurrency(getCurrencyName(item.getCurrency()));
        setDeliveryMethod(item.getDeliveryMethod());
        setDeliveryVarity(item.getDeliveryVarity());
        setMaxOrderAmt(item.getMaxOrderAmt());
        setMinOrderAmt(item.getMinOrderAmt());
        setPriceTick(item.getPriceTick());
        setQuoteUnit(item.getQuoteUnit());
        setTradeUnit(item.getTradeUnit());
        // The RefItem's limit-up and limit-down prices feed both the properties and the plain
        // fields, so after this call each pair holds equal values.
        setHighLimitPx(item.getLimitUpPrice());
        setLowLimitPx(item.getLimitDownPrice());

        setLimitUpPrice(item.getLimitUpPrice());
        setLimitDownPrice(item.getLimitDownPrice());

        setCode(item.getCode());
        setName(item.getName());
    }

    /**
     * Only the exact string "CNY" is mapped to its Chinese label; any other code, and null, is
     * returned unchanged, so "USD" stays "USD".
     */
    private String getCurrencyName(String curr) {
        if(curr != null && curr.equals("CNY")) {
            return "人民币";
        }
        return curr;
    }

    /**
     * The source's values were already converted by an earlier update(RefItem), so no market or
     * currency lookup runs again here.
     */
    public void update(SgeRefItem item) {
        setSecurityId(item.getSecurityId());
        setSymbol(item.getSymbol());
        setMarket(item.getMarket());
        setCurrency(item.getCurrency());
        setDeliveryMethod(item.getDeliveryMethod());
        setDeliveryVarity(item.getDeliveryVarity());
        setMaxOrderAmt(item.getMaxOrderAmt());
        setMinOrderAmt(item.getMinOrderAmt());
        setPriceTick(item.getPriceTick());
        setQuoteUnit(item.getQuoteUnit());
        setTradeUnit(item.getTradeUnit());
        setHighLimitPx(item.getHighLimitPx());
        setLowLimitPx(item.getLowLimitPx());

        // The plain limit fields are taken from the source's properties, not its plain fields;
        // code and name likewise come from its security id and symbol.
        setLimitUpPrice(item.getHighLimitPx());
        setLimitDownPrice(item.getLowLimitPx());

        setCode(item.getSecurityId());
        setName(item.getSymbol());
    }

    @Override
    public int hashCode() {
        // Uses the 31-based combination of the two key strings: result = 31*(31*1 + securityId
        // hash) + market hash. These are the same two fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + getSecurityId().hashCode();
        result = prime * result + getMarket().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass is never equal to an
        // SgeRefItem.
        if (getClass() != obj.getClass())
            return false;
        SgeRefItem other = SgeRefItem.class.cast(obj);
        if (other.getMarket().equals(getMarket()) && other.getSecurityId().equals(getSecurityId()))
            return true;
        return false;
    }

    /**
     * Each xProperty() method returns the live property for UI binding; the get and set pair
     * beside it reads and writes through that property, so listeners see every set.
     */
    public final StringProperty currencyProperty() {
        return this.currency;
    }

    public final String getCurrency() {
        return this.currencyProperty().get();
    }

    public final void setCurrency(final String currency) {
        this.currencyProperty().set(currency);
    }

    public final StringProperty deliveryMethodProperty() {
        return this.deliveryMethod;
    }

    public final java.lang.String getDeliveryMethod() {
        return this.deliveryMethodProperty().get();
    }

    public final void setDeliveryMethod(final String deliveryMethod) {
        this.deliveryMethodProperty().set(deliveryMethod);
    }

    public final StringProperty deliveryVarityProperty() {
        return this.deliveryVarity;
    }


    public final java.lang.String getDeliveryVarity() {
        return this.deliveryVarityProperty().get();
    }


    public final void setDeliveryVarity(final java.lang.String deliveryVarity) {
        this.deliveryVarityProperty().set(deliveryVarity);
    }


    public final javafx.beans.property.DoubleProperty maxOrderAmtProperty() {
        return this.maxOrderAmt;
    }


    public final double getMaxOrderAmt() {
        return this.maxOrderAmtProperty().get();
    }


    public final void setMaxOrderAmt(final double maxOrderAmt) {
        this.maxOrderAmtProperty().set(maxOrderAmt);
    }


    public final javafx.beans.property.DoubleProperty minOrderAmtProperty() {
        return this.minOrderAmt;
    }


    public final double getMinOrderAmt() {
        return this.minOrderAmtProperty().get();
    }


    public final void setMinOrderAmt(final double minOrderAmt) {
        this.minOrderAmtProperty().set(minOrderAmt);
    }


    public final javafx.beans.property.DoubleProperty priceTickProperty() {
        return this.priceTick;
    }


    public final double getPriceTick() {
        return this.priceTickProperty().get();
    }


    public final void setPriceTick(final double priceTick) {
        this.priceTickProperty().set(priceTick);
    }


    public final javafx.beans.property.DoubleProperty tradeUnitProperty() {
        return this.tradeUnit;
    }


    /**
     * A boxed Double wrapper over the double property; setTradeUnit unboxes its argument before
     * storing it.
     */
    public final java.lang.Double getTradeUnit() {
        return this.tradeUnitProperty().get();
    }


    public final void setTradeUnit(final java.lang.Double tradeUnit) {
        this.tradeUnitProperty().set(tradeUnit);
    }


    public final javafx.beans.property.StringProperty quoteUnitProperty() {
        return this.quoteUnit;
    }


    public final java.lang.String getQuoteUnit() {
        return this.quoteUnitProperty().get();
    }


    public final void setQuoteUnit(final java.lang.String quoteUnit) {
        this.quoteUnitProperty().set(quoteUnit);
    }


    /**
     * The security id and the market form the equality key, so changing either one changes
     * hashCode() for an object already held in a hash-based collection.
     */
    public final javafx.beans.property.StringProperty securityIdProperty() {
        return this.securityId;
    }


    public final java.lang.String getSecurityId() {
        return this.securityIdProperty().get();
    }


    public final void setSecurityId(final java.lang.String securityId) {
        this.securityIdProperty().set(securityId);
    }


    public final javafx.beans.property.StringProperty symbolProperty() {
        return this.symbol;
    }


    public final java.lang.String getSymbol() {
        return this.symbolProperty().get();
    }


    public final void setSymbol(final java.lang.String symbol) {
        this.symbolProperty().set(symbol);
    }


    public final javafx.beans.property.StringProperty marketProperty() {
        return this.market;
    }


    public final java.lang.String getMarket() {
        return this.marketProperty().get();
    }


    public final void setMarket(final java.lang.String market) {
        this.marketProperty().set(market);
    }


    public final javafx.beans.property.DoubleProperty highLimitPxProperty() {
        return this.highLimitPx;
    }


    public final double getHighLimitPx() {
        return this.highLimitPxProperty().get();
    }


    public final void setHighLimitPx(final double highLimitPx) {
        this.highLimitPxProperty().set(highLimitPx);
    }


    public final javafx.beans.property.DoubleProperty lowLimitPxProperty() {
        return this.lowLimitPx;
    }


    public final double getLowLimitPx() {
        return this.lowLimitPxProperty().get();
    }


    public final void setLowLimitPx(final double lowLimitPx) {
        this.lowLimitPxProperty().set(lowLimitPx);
    }

    /**
     * Plain accessors; setting these does not touch the bound properties.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLimitUpPrice() {
        return limitUpPrice;
    }

    public void setLimitUpPrice(double limitUpPrice) {
        this.limitUpPrice = limitUpPrice;
    }

    public double getLimitDownPrice() {
        return limitDownPrice;
    }

    public void setLimitDownPrice(double limitDownPrice) {
        this.limitDownPrice = limitDownPrice;
    }
}

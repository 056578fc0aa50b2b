/*
 * Holds order settings shared by trade screens, on top of BaseSettings. They cover prompt and
 * clear behaviour around an order, handling of unfinished orders, buy and sell price gear, offset
 * and unit, price and quantity step sizes, default buy and sell quantities, slicing, and a price
 * choice. Only priceChoose is a primitive; every other field is a String or a boxed number that
 * stays null until set. No setter checks range, sign or format. CcsTradeSettings extends this
 * class.
 */
package cms.tmx.entity.web.settings;

public class BaseTradeSettings extends BaseSettings {

    /**
     * popBeforeOrder, clearAfterOrder and unfinishedAfterOrder are Strings, not booleans. The
     * allowed values are decided by callers, and none is checked here.
     */
    private String popBeforeOrder;

    private String clearAfterOrder;

    private String unfinishedAfterOrder;

    /**
     * The buy side is kept as a gear, an offset and a unit. Gear and unit are free text, and the
     * offset is a boxed Double that is null until set.
     */
    private String buyPriceGear;

    private Double buyPriceFloat;

    private String buyPriceUnit;

    /**
     * The sell side mirrors the buy side in separate fields, so changing one side does not affect
     * the other.
     */
    private String sellPriceGear;

    private Double sellPriceFloat;

    private String sellPriceUnit;

    /**
     * upDownPriceFloat and leftRightPriceFloat are boxed Doubles, so unboxing either one while it
     * is null throws NullPointerException.
     */
    private Double upDownPriceFloat;

    private Double leftRightPriceFloat;

    /**
     * Quantities are boxed Longs that stay null until set, so check for null before doing
     * arithmetic with them.
     */
    private Long buyQuantity;

    private Long sellQuantity;

    private Long upDownQuantityFloat;

    private Long leftRightQuantityFloat;

    /**
     * autoSlice is text, and sliceCountMax is a boxed Long with no enforced bound, so zero or a
     * negative value is accepted.
     */
    private String autoSlice;

    private Long sliceCountMax;

    /**
     * priceChoose is a primitive int, so unlike the other numeric fields it is never null and
     * reads 0 until set.
     */
    private int priceChoose;

    public String getPopBeforeOrder() {
        return popBeforeOrder;
    }

    public void setPopBeforeOrder(String popBeforeOrder) {
        this.popBeforeOrder = popBeforeOrder;
    }

    public String getClearAfterOrder() {
        return clearAfterOrder;
    }

    public void setClearAfterOrder(String clearAfterOrder) {
        this.clearAfterOrder = clearAfterOrder;
    }

    public String getBuyPriceGear() {
        return buyPriceGear;
    }

    public void setBuyPriceGear(String buyPriceGear) {
        this.buyPriceGear = buyPriceGear;
    }

    public Double getBuyPriceFloat() {
        return buyPriceFloat;
    }

    public void setBuyPriceFloat(Double buyPriceFloat) {
        this.buyPriceFloat = buyPriceFloat;
    }

    public String getBuyPriceUnit() {
        return buyPriceUnit;
    }

    public void setBuyPriceUnit(String buyPriceUnit) {
        this.buyPriceUnit = buyPriceUnit;
    }

    public String getSellPriceGear() {
        return sellPriceGear;
    }

    public void setSellPriceGear(String sellPriceGear) {
        this.sellPriceGear = sellPriceGear;
    }

    public Double getSellPriceFloat() {
        return sellPriceFloat;
    }

    public void setSellPriceFloat(Double sellPriceFloat) {
        this.sellPriceFloat = sellPriceFloat;
    }

    public String getSellPriceUnit() {
        return sellPriceUnit;
    }

    public void setSellPriceUnit(String sellPriceUnit) {
        this.sellPriceUnit = sellPriceUnit;
    }

    public Double getUpDownPriceFloat() {
        return upDownPriceFloat;
    }

    public void setUpDownPriceFloat(Double upDownPriceFloat) {
        this.upDownPriceFloat = upDownPriceFloat;
    }

    public Double getLeftRightPriceFloat() {
        return leftRightPriceFloat;
    }

    public void setLeftRightPriceFloat(Double leftRightPriceFloat) {
        this.leftRightPriceFloat = leftRightPriceFloat;
    }

    public Long getBuyQuantity() {
        return buyQuantity;
    }

    public void setBuyQuantity(Long buyQuantity) {
        this.buyQuantity = buyQuantity;
    }

    public Long getSellQuantity() {
        return sellQuantity;
    }

    public void setSellQuantity(Long sellQuantity) {
        this.sellQuantity = sellQuantity;
    }

    public Long getUpDownQuantityFloat() {
        return upDownQuantityFloat;
    }

    public void setUpDownQuantityFloat(Long upDownQuantityFloat) {
        this.upDownQuantityFloat = upDownQuantityFloat;
    }

    public Long getLeftRightQuantityFloat() {
        return leftRightQuantityFloat;
    }

    public void setLeftRightQuantityFloat(Long leftRightQuantityFloat) {
        this.leftRightQuantityFloat = leftRightQuantityFloat;
    }

    public String getAutoSlice() {
        return autoSlice;
    }

    public void setAutoSlice(String autoSlice) {
        this.autoSlice = autoSlice;
    }

    public Long getSliceCountMax() {
        return sliceCountMax;
    }

    public void setSliceCountMax(Long sliceCountMax) {
        this.sliceCountMax = sliceCountMax;
    }

    public int getPriceChoose() {
        return priceChoose;
    }

    public void setPriceChoose(int priceChoose) {
        this.priceChoose = priceChoose;
    }

    /**
     * These accessors for unfinishedAfterOrder sit at the end of the class, apart from the other
     * order-behaviour accessors.
     */
    public String getUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(String unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }
}

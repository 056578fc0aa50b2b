/*
 * Holds trading-panel preferences as a plain bean extending BaseSettings, where each field has a
 * matching getter and setter and nothing is validated, converted or defaulted beyond Java's own
 * rules. The String, Double, Long and List fields read as null until set, while the int and double
 * fields read as 0, so callers must handle both kinds of unset value.
 */
package cms.tmx.entity.web.settings;

import java.util.List;

public class CtpTradeSettings extends BaseSettings {
    /**
     * These values are free-form Strings: any text, including null or an empty string, is
     * accepted, and this class does not interpret it.
     */
    private String popBeforeOrder;
    private String popBeforeCancel;
    private String clearAfterOrder;
    private String unfinishedAfterOrder;
    private String priceGear;
    /**
     * This is a boxed Double, so an unset value reads as null rather than 0.0, and unboxing it
     * into a double without a check throws NullPointerException.
     */
    private Double priceFloat;
    private String priceUnit;
    /**
     * This is a boxed Long, so it has the same null-versus-zero rule as priceFloat.
     */
    private Long quantity;
    private List<Integer> commonQuantity;
    private String closePositionPriority;
    private String keyStyle;
    /**
     * This is a primitive int, so it can never be null and reads 0 until it is set, unlike the
     * boxed fields above.
     */
    private int priceChoose;
    /**
     * 是否启用价格笼子效验：0-不启用，1-启用 默认： 0
     */
    private int enablePriceCage;

    /**
     * 合格值
     */
    private double qualifiedValue;


    public List<Integer> getCommonQuantity() {
        return commonQuantity;
    }

    /**
     * The setter keeps the caller's list itself rather than a copy, so later edits to that list
     * show through getCommonQuantity.
     */
    public void setCommonQuantity(List<Integer> commonQuantity) {
        this.commonQuantity = commonQuantity;
    }

    public String getClosePositionPriority() {
        return closePositionPriority;
    }

    public void setClosePositionPriority(String closePositionPriority) {
        this.closePositionPriority = closePositionPriority;
    }

    public String getKeyStyle() {
        return keyStyle;
    }

    public void setKeyStyle(String keyStyle) {
        this.keyStyle = keyStyle;
    }

    public String getPopBeforeOrder() {
        return popBeforeOrder;
    }

    public void setPopBeforeOrder(String popBeforeOrder) {
        this.popBeforeOrder = popBeforeOrder;
    }

    public String getPopBeforeCancel() {
        return popBeforeCancel;
    }

    public void setPopBeforeCancel(String popBeforeCancel) {
        this.popBeforeCancel = popBeforeCancel;
    }

    public String getClearAfterOrder() {
        return clearAfterOrder;
    }

    public void setClearAfterOrder(String clearAfterOrder) {
        this.clearAfterOrder = clearAfterOrder;
    }

    public String getPriceGear() {
        return priceGear;
    }

    public void setPriceGear(String priceGear) {
        this.priceGear = priceGear;
    }

    public Double getPriceFloat() {
        return priceFloat;
    }

    public void setPriceFloat(Double priceFloat) {
        this.priceFloat = priceFloat;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public int getPriceChoose() {
        return priceChoose;
    }

    public void setPriceChoose(int priceChoose) {
        this.priceChoose = priceChoose;
    }

    public String getUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(String unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }

    public int getEnablePriceCage() {
        return enablePriceCage;
    }

    /**
     * Any int is accepted here, and nothing restricts it to the two values described on the field.
     */
    public void setEnablePriceCage(int enablePriceCage) {
        this.enablePriceCage = enablePriceCage;
    }

    public double getQualifiedValue() {
        return qualifiedValue;
    }

    /**
     * This is a primitive double, so it cannot be cleared to null, and 0.0 serves both as the
     * unset state and as a value that can be set.
     */
    public void setQualifiedValue(double qualifiedValue) {
        this.qualifiedValue = qualifiedValue;
    }
}

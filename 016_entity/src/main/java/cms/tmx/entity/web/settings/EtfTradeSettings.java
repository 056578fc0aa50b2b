/*
 * Carries ETF trading defaults as a plain bean extending BaseSettings, grouping account,
 * price-offset and quantity preferences. Each getter returns its field and each setter overwrites
 * it without checks, so no rule ties related values, such as the buy and sell ones, together.
 */
package cms.tmx.entity.web.settings;

public class EtfTradeSettings extends BaseSettings {
    /**
     * This is held by reference: getDefFundAccount returns the same DefFundAccount instance, so
     * changing its investor id through the returned object also changes this settings object.
     */
    private DefFundAccount defFundAccount;
    private String defSecurityAccount;
    private String popBeforeOrder;
    private String popBeforeCancel;
    private String defBenchmark;
    /**
     * The boxed Double and Long fields stay null until set, which lets callers tell an unset value
     * from an explicit 0, but unboxing a null one throws NullPointerException.
     */
    private Double defBuyDiff;
    private Double defSellDiff;
    private Double buyPriceFloat;
    private Double upDownPriceFloat;
    private Double leftRightPriceFloat;
    private Long buyQuantity;
    private Long sellQuantity;
    private Double upDownQuantityFloat;
    private Double leftRightQuantityFloat;
    /**
     * This is the only primitive field, so it reads 0 when it has never been set and cannot be
     * null.
     */
    private int priceChoose;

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

    public DefFundAccount getDefFundAccount() {
        return defFundAccount;
    }

    /**
     * The setter accepts null, after which getDefFundAccount returns null, so callers reading the
     * investor id through it must check for that first.
     */
    public void setDefFundAccount(DefFundAccount defFundAccount) {
        this.defFundAccount = defFundAccount;
    }

    public String getDefSecurityAccount() {
        return defSecurityAccount;
    }

    public void setDefSecurityAccount(String defSecurityAccount) {
        this.defSecurityAccount = defSecurityAccount;
    }

    public String getDefBenchmark() {
        return defBenchmark;
    }

    public void setDefBenchmark(String defBenchmark) {
        this.defBenchmark = defBenchmark;
    }

    public Double getDefBuyDiff() {
        return defBuyDiff;
    }

    /**
     * The buy and sell spreads are set independently, and nothing keeps them equal, ordered or of
     * opposite sign.
     */
    public void setDefBuyDiff(Double defBuyDiff) {
        this.defBuyDiff = defBuyDiff;
    }

    public Double getDefSellDiff() {
        return defSellDiff;
    }

    public void setDefSellDiff(Double defSellDiff) {
        this.defSellDiff = defSellDiff;
    }

    public Double getBuyPriceFloat() {
        return buyPriceFloat;
    }

    public void setBuyPriceFloat(Double buyPriceFloat) {
        this.buyPriceFloat = buyPriceFloat;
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

    /**
     * Quantities are not checked for sign or size, so zero or negative values are stored as given.
     */
    public void setBuyQuantity(Long buyQuantity) {
        this.buyQuantity = buyQuantity;
    }

    public Long getSellQuantity() {
        return sellQuantity;
    }

    public void setSellQuantity(Long sellQuantity) {
        this.sellQuantity = sellQuantity;
    }

    public Double getUpDownQuantityFloat() {
        return upDownQuantityFloat;
    }

    public void setUpDownQuantityFloat(Double upDownQuantityFloat) {
        this.upDownQuantityFloat = upDownQuantityFloat;
    }

    public Double getLeftRightQuantityFloat() {
        return leftRightQuantityFloat;
    }

    public void setLeftRightQuantityFloat(Double leftRightQuantityFloat) {
        this.leftRightQuantityFloat = leftRightQuantityFloat;
    }

    public int getPriceChoose() {
        return priceChoose;
    }

    public void setPriceChoose(int priceChoose) {
        this.priceChoose = priceChoose;
    }
}

/*
 * Extends BaseTradeSettings with money-based order values, lists of preset quantities, amounts and
 * rates, a JSON array of default accounts, an active time window, an event setting and an enabled
 * flag. Every value is stored as given, with no validation. The list and JSON fields have no
 * initializer, so they read null rather than empty until a setter runs.
 */
package cms.tmx.entity.web.settings;

import com.google.gson.JsonArray;

import java.util.List;

public class CcsTradeSettings extends BaseTradeSettings {

    private String popBeforeCancel;

    /**
     * unit is free text stored separately from the inherited buyPriceUnit and sellPriceUnit.
     */
    private String unit;

    /**
     * buyMoney and sellMoney sit alongside the inherited buyQuantity and sellQuantity; all four
     * are kept, and nothing here makes one exclusive of another.
     */
    private Double buyMoney;

    private Double sellMoney;

    /**
     * The money step sizes are boxed Doubles, so they are null until set, just like the inherited
     * price step sizes.
     */
    private Double upDownMoneyFloat;

    private Double leftRightMoneyFloat;

    //快速报单通用数量
    private List<Integer> commonQuantity;

    //快速报单通用金额
    private List<Double> commonAmount;

    /**
     * The three rate lists are independent. Nothing ties their lengths or ranges together, so a
     * rate of 1.5 or an empty list is stored as is.
     */
    private List<Double> totalAssetRate;

    private List<Double> canbuyRate;

    private List<Double> cansellRate;

    /**
     * defaultAccounts is a Gson JsonArray, so its elements are untyped JSON and must be read
     * through Gson's accessors.
     */
    private JsonArray defaultAccounts;

    //当前指定时间段内生效
    private String arithDefBeginTime;

    /**
     * The end time is unparsed text, like the begin time, and nothing orders the two.
     */
    private String arithDefEndTime;

    /**
     * enabled defaults to false; BaseTradeSettings has no enabled field of its own.
     */
    private boolean enabled = false;

    //突发事件办理
    private String eventBargain;


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPopBeforeCancel() {
        return popBeforeCancel;
    }

    public void setPopBeforeCancel(String popBeforeCancel) {
        this.popBeforeCancel = popBeforeCancel;
    }

    /**
     * Getters return the stored list itself, so changes made through a returned list change these
     * settings.
     */
    public List<Double> getTotalAssetRate() {
        return totalAssetRate;
    }

    public void setTotalAssetRate(List<Double> totalAssetRate) {
        this.totalAssetRate = totalAssetRate;
    }

    public List<Double> getCanbuyRate() {
        return canbuyRate;
    }

    public void setCanbuyRate(List<Double> canbuyRate) {
        this.canbuyRate = canbuyRate;
    }

    public Double getBuyMoney() {
        return buyMoney;
    }

    public void setBuyMoney(Double buyMoney) {
        this.buyMoney = buyMoney;
    }

    public Double getSellMoney() {
        return sellMoney;
    }

    public void setSellMoney(Double sellMoney) {
        this.sellMoney = sellMoney;
    }

    public Double getUpDownMoneyFloat() {
        return upDownMoneyFloat;
    }

    public void setUpDownMoneyFloat(Double upDownMoneyFloat) {
        this.upDownMoneyFloat = upDownMoneyFloat;
    }

    public Double getLeftRightMoneyFloat() {
        return leftRightMoneyFloat;
    }

    public void setLeftRightMoneyFloat(Double leftRightMoneyFloat) {
        this.leftRightMoneyFloat = leftRightMoneyFloat;
    }

    public List<Integer> getCommonQuantity() {
        return commonQuantity;
    }

    public void setCommonQuantity(List<Integer> commonQuantity) {
        this.commonQuantity = commonQuantity;
    }

    public List<Double> getCommonAmount() {
        return commonAmount;
    }

    public void setCommonAmount(List<Double> commonAmount) {
        this.commonAmount = commonAmount;
    }

    public List<Double> getCansellRate() {
        return cansellRate;
    }

    public void setCansellRate(List<Double> cansellRate) {
        this.cansellRate = cansellRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public JsonArray getDefaultAccounts() {
        return defaultAccounts;
    }

    /**
     * The given array object is stored directly, so later changes to it show up here.
     */
    public void setDefaultAccounts(JsonArray defaultAccounts) {
        this.defaultAccounts = defaultAccounts;
    }

    public String getArithDefBeginTime() {
        return arithDefBeginTime;
    }

    public void setArithDefBeginTime(String arithDefBeginTime) {
        this.arithDefBeginTime = arithDefBeginTime;
    }

    public String getArithDefEndTime() {
        return arithDefEndTime;
    }

    public void setArithDefEndTime(String arithDefEndTime) {
        this.arithDefEndTime = arithDefEndTime;
    }

    public String getEventBargain() {
        return eventBargain;
    }

    public void setEventBargain(String eventBargain) {
        this.eventBargain = eventBargain;
    }
}

/*
 * Adds four int layout values to UILayoutSettings, for trade, account, deal count and basic info.
 * Each is a primitive, so it reads 0 until set and is never null. No accessor checks range or
 * sign.
 */
package cms.tmx.entity.web.settings;

public class BondUISettings extends UILayoutSettings {

    private int trade;

    private int account;

    private int dealCount;

    private int basicInfo;

    public int getTrade() {
        return trade;
    }

    public void setTrade(int trade) {
        this.trade = trade;
    }

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public int getDealCount() {
        return dealCount;
    }

    public void setDealCount(int dealCount) {
        this.dealCount = dealCount;
    }

    public int getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(int basicInfo) {
        this.basicInfo = basicInfo;
    }
}

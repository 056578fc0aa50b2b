/*
 * Extends UILayoutSettings with four int values; because they are primitives, they read 0 until
 * set and can never be null.
 */
package cms.tmx.entity.web.settings;

public class ETFUISettings extends UILayoutSettings {
    /**
     * No range is enforced, so any int, including a negative one, is stored as given.
     */
    private int tradeManual;
    private int tradeAuto;
    private int crossOrder;
    private int account;

    public int getTradeManual() {
        return tradeManual;
    }

    public void setTradeManual(int tradeManual) {
        this.tradeManual = tradeManual;
    }

    public int getTradeAuto() {
        return tradeAuto;
    }

    public void setTradeAuto(int tradeAuto) {
        this.tradeAuto = tradeAuto;
    }

    public int getCrossOrder() {
        return crossOrder;
    }

    public void setCrossOrder(int crossOrder) {
        this.crossOrder = crossOrder;
    }

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }
}

/*
 * Groups a stock's basic description, reference parameters, market status and trading status under
 * the same four fields that SecurityInfo uses.
 */
package cms.tmx.http.security.dto;

public class StockInfo {

    private Security security; // 股票基本信息
    private StockParams params; // 股票参考信息
    private SecStatus secStat; // 证券市场行情
    private StockStatus stockStat; // 股票交易状态

    /**
     * Replaces each reference outright rather than merging field by field, so the members are
     * shared with item afterwards and a null in item removes the current part.
     */
    public void update(StockInfo item) {
        this.setSecurity(item.getSecurity());
        this.setParams(item.getParams());
        this.setSecStat(item.getSecStat());
        this.setStockStat(item.getStockStat());
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public StockParams getParams() {
        return params;
    }

    public void setParams(StockParams params) {
        this.params = params;
    }

    public SecStatus getSecStat() {
        return secStat;
    }

    public void setSecStat(SecStatus secStat) {
        this.secStat = secStat;
    }

    public StockStatus getStockStat() {
        return stockStat;
    }

    public void setStockStat(StockStatus stockStat) {
        this.stockStat = stockStat;
    }
}

/*
 * Bundles a security's description, reference parameters, market status and trading status into
 * one container.
 */
package cms.tmx.http.security.dto;

/**
 * 证券信息
 */
public class SecurityInfo {
    
    private Security security; // 证券信息
    private StockParams params; // 股票参考信息
    private SecStatus secStat; // 证券市场行情
    private StockStatus stockStat; // 股票交易品种状态
    
    /**
     * Swaps in item's four references without calling the members' own update methods. A null part
     * in item therefore clears the part here, and both containers then share the same member
     * objects.
     */
    public void update(SecurityInfo item) {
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

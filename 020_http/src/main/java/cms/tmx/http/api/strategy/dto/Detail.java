/*
 * Groups a margin algo's parameters with the clearing account, the trader id, app-supplied data
 * and the added account and platform codes. Every field has package access and a plain getter and
 * setter, and nothing here derives one field from another. The two object fields are set to null
 * explicitly, which matches the default.
 */
package cms.tmx.http.api.strategy.dto;

public class Detail {
    /**
     * Starts as null, so code that calls getAlgoParams or getStockMargin on a fresh instance must
     * handle a null result.
     */
    MarginAlgoParams algoParams=null;
    //清算商
    String account;
    //trader18
    String userId;
    //app层传下来的参数，暂时按原样缓存
    StockMargin stockMargin=null;
    //app层传下来的参数，暂时按原样缓存
    String userData;

    //内外网新增
    String secAccnt;

    //内外网新增
    String cashAccnt;
    /**
     * 内外网新增：交易平台代码
     */
    String tradePlatformId;
    public MarginAlgoParams getAlgoParams() {
        return algoParams;
    }
    public void setAlgoParams(MarginAlgoParams algoParams) {
        this.algoParams = algoParams;
    }
    public String getAccount() {
        return account;
    }
    public void setAccount(String account) {
        this.account = account;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public StockMargin getStockMargin() {
        return stockMargin;
    }
    public void setStockMargin(StockMargin stockMargin) {
        this.stockMargin = stockMargin;
    }
    public String getUserData() {
        return userData;
    }
    public void setUserData(String userData) {
        this.userData = userData;
    }
    public String getSecAccnt() {
        return secAccnt;
    }
    public void setSecAccnt(String secAccnt) {
        this.secAccnt = secAccnt;
    }

    public String getCashAccnt() {
        return cashAccnt;
    }
    public void setCashAccnt(String cashAccnt) {
        this.cashAccnt = cashAccnt;
    }
    public String getTradePlatformId() {
        return tradePlatformId;
    }
    public void setTradePlatformId(String tradePlatformId) {
        this.tradePlatformId = tradePlatformId;
    }
}

/*
 * Holds a stock's trading rules and daily state: order and price units, order size bounds,
 * ex-rights code, suspension flag, price bounds, status and tier strings, share totals, market
 * values and the previous day's turnover. update copies every one of the eighteen fields from a
 * newer snapshot through the setters, so afterwards this instance mirrors item exactly and shares
 * its String references. Nothing here derives one value from another; each is stored as supplied.
 */
package cms.tmx.http.security.dto;

public class StockStatus {

    private double sellUnit; // 卖出计量单位
    private double buyUnit; // 买入计量单位
    private double priceUnit; // 申报价计量单位
    /**
     * The bounds are stored independently: nothing checks that minOrderAmt does not exceed
     * maxOrderAmt, and the same holds for minPrice and maxPrice below.
     */
    private int maxOrderAmt; // 限价申报上限
    private int minOrderAmt; // 限价申报下限
    /**
     * Kept as an int code, not a boolean; this class does not interpret its values.
     */
    private int xrXdFlag; // 除权除息状态
    /**
     * Defaults to false, so a status built without data reads as not suspended.
     */
    private boolean stopFlag; // 停牌标志
    private double maxPrice; // 申报价格最高限值
    private double minPrice; // 申报价格最低限值
    private String tradeStatus; // 交易品种状态
    private String levelInfo; // 分层信息
    private String transferMethod; // 分红转股方式
    /**
     * Totals and market values are all doubles and are stored side by side rather than computed,
     * so for example totalMarketValue is not recomputed when totalStock changes.
     */
    private double totalStock; // 总股数
    private double circulatedStock; // 流通股数
    private double totalMarketValue; // 总市值
    private double circulatedMarketValue; // 流通市值
    /**
     * As an int, the previous day's volume holds at most 2,147,483,647, while the amount beside it
     * is a double.
     */
    private int prevDealVolume; // 昨日成交量
    private double prevDealAmount; // 昨日成交额

    /**
     * Copies all fields unconditionally: a 0, false or null in item overwrites the current value,
     * and a null item throws a NullPointerException at the first getter.
     */
    public void update(StockStatus item) {
        this.setSellUnit(item.getSellUnit());
        this.setBuyUnit(item.getBuyUnit());
        this.setPriceUnit(item.getPriceUnit());
        this.setMaxOrderAmt(item.getMaxOrderAmt());
        this.setMinOrderAmt(item.getMinOrderAmt());
        this.setXrXdFlag(item.getXrXdFlag());
        this.setStopFlag(item.getStopFlag());
        this.setMaxPrice(item.getMaxPrice());
        this.setMinPrice(item.getMinPrice());
        this.setTradeStatus(item.getTradeStatus());
        this.setLevelInfo(item.getLevelInfo());
        this.setTransferMethod(item.getTransferMethod());
        this.setTotalStock(item.getTotalStock());
        this.setCirculatedStock(item.getCirculatedStock());
        this.setTotalMarketValue(item.getTotalMarketValue());
        this.setCirculatedMarketValue(item.getCirculatedMarketValue());
        this.setPrevDealVolume(item.getPrevDealVolume());
        this.setPrevDealAmount(item.getPrevDealAmount());
    }

    public double getSellUnit() {
        return sellUnit;
    }

    public void setSellUnit(double sellUnit) {
        this.sellUnit = sellUnit;
    }

    public double getBuyUnit() {
        return buyUnit;
    }

    public void setBuyUnit(double buyUnit) {
        this.buyUnit = buyUnit;
    }

    public double getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(double priceUnit) {
        this.priceUnit = priceUnit;
    }

    public int getMaxOrderAmt() {
        return maxOrderAmt;
    }

    public void setMaxOrderAmt(int maxOrderAmt) {
        this.maxOrderAmt = maxOrderAmt;
    }

    public int getMinOrderAmt() {
        return minOrderAmt;
    }

    public void setMinOrderAmt(int minOrderAmt) {
        this.minOrderAmt = minOrderAmt;
    }

    public int getXrXdFlag() {
        return xrXdFlag;
    }

    public void setXrXdFlag(int xrXdFlag) {
        this.xrXdFlag = xrXdFlag;
    }

    public boolean getStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(double maxPrice) {
        this.maxPrice = maxPrice;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public String getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getLevelInfo() {
        return levelInfo;
    }

    public void setLevelInfo(String levelInfo) {
        this.levelInfo = levelInfo;
    }

    public String getTransferMethod() {
        return transferMethod;
    }

    public void setTransferMethod(String transferMethod) {
        this.transferMethod = transferMethod;
    }

    public double getTotalStock() {
        return totalStock;
    }

    public void setTotalStock(double totalStock) {
        this.totalStock = totalStock;
    }

    public double getCirculatedStock() {
        return circulatedStock;
    }

    public void setCirculatedStock(double circulatedStock) {
        this.circulatedStock = circulatedStock;
    }

    public double getTotalMarketValue() {
        return totalMarketValue;
    }

    public void setTotalMarketValue(double totalMarketValue) {
        this.totalMarketValue = totalMarketValue;
    }

    public double getCirculatedMarketValue() {
        return circulatedMarketValue;
    }

    public void setCirculatedMarketValue(double circulatedMarketValue) {
        this.circulatedMarketValue = circulatedMarketValue;
    }

    public int getPrevDealVolume() {
        return prevDealVolume;
    }

    public void setPrevDealVolume(int prevDealVolume) {
        this.prevDealVolume = prevDealVolume;
    }

    public double getPrevDealAmount() {
        return prevDealAmount;
    }

    public void setPrevDealAmount(double prevDealAmount) {
        this.prevDealAmount = prevDealAmount;
    }
}

/*
 * Holds the trading parameters that order entry reads: buy and sell units, price step, largest
 * order amount, minimum price, and the suspension, ex-rights, trade-status, transfer-method and
 * tier values. The non-zero defaults let a fresh instance give usable values before anything is
 * set.
 */
package cms.tmx.http.data;

/**
 * Defaults: each unit starts at 1 and the price step at 0.01. The String fields start as "", so
 * they never return null unless null is set explicitly. There is no update method, so each field
 * must be set on its own.
 */
public class StockTradeParams {

	// 卖单单位
	private int sellUnit = 1;
	// 买单单位
	private int buyUnit = 1;
	// 价格单位
	private double priceUnit = 0.01;
	// 最大委托量
	private double maxOrderAmt;
	// 除权除息
	private String xrXdFlag = "";
	// 暂停交易标识
	private boolean stopFlag;
	// 最低价
	private double minPrice;
	// 交易状态
	private String tradeStatus = "";
	// 转让方式
	private String transferMethod = "";
	// 总股本
	private double totalStock;
	// 分层类别
	private String levelInfo = "";

	public int getSellUnit() {
		return sellUnit;
	}

	public int getBuyUnit() {
		return buyUnit;
	}

	/**
	 * 0.01 is a binary double, so price arithmetic built on it carries floating-point rounding.
	 * For example, three steps of 0.01 added together do not give exactly 0.03.
	 */
	public double getPriceUnit() {
		return priceUnit;
	}

	/**
	 * Starts at 0.0, because, unlike the units, it has no default.
	 */
	public double getMaxOrderAmt() {
		return maxOrderAmt;
	}

	public String getXrXdFlag() {
		return xrXdFlag;
	}

	public boolean isStopFlag() {
		return stopFlag;
	}

	public double getMinPrice() {
		return minPrice;
	}

	public String getTradeStatus() {
		return tradeStatus;
	}

	public String getTransferMethod() {
		return transferMethod;
	}

	public double getTotalStock() {
		return totalStock;
	}

	public void setSellUnit(int sellUnit) {
		this.sellUnit = sellUnit;
	}

	public void setBuyUnit(int buyUnit) {
		this.buyUnit = buyUnit;
	}

	public void setPriceUnit(double priceUnit) {
		this.priceUnit = priceUnit;
	}

	public void setMaxOrderAmt(double maxOrderAmt) {
		this.maxOrderAmt = maxOrderAmt;
	}

	public void setXrXdFlag(String xrXdFlag) {
		this.xrXdFlag = xrXdFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public void setTransferMethod(String transferMethod) {
		this.transferMethod = transferMethod;
	}

	public void setTotalStock(double totalStock) {
		this.totalStock = totalStock;
	}

	public String getLevelInfo() {
		return levelInfo;
	}

	public void setLevelInfo(String levelInfo) {
		this.levelInfo = levelInfo;
	}

}

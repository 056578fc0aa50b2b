/*
 * Holds one stock's trading status and size figures: order units, order-size bounds, price bounds,
 * suspension and ex-rights flags, trade status, tier, transfer method, share capital, market value
 * and the previous day's volume and turnover. update copies all eighteen fields from another
 * instance.
 */
package cms.tmx.http.data;

/**
 * This class and StockTradeParams share several field names but not their types. Here sellUnit and
 * buyUnit are double, maxOrderAmt is int and xrXdFlag is int. In StockTradeParams the units are
 * int, maxOrderAmt is double and xrXdFlag is a String. Moving values between the two needs
 * explicit conversion. Unlike StockTradeParams, nothing here has a non-zero or non-empty default.
 */
public class StockStatus {

	// 卖单单位
	private double sellUnit;
	// 买单单位
	private double buyUnit;
	// 价格单位
	private double priceUnit;
	// 最大委托量
	private int maxOrderAmt;
	// 最小委托量
	private int minOrderAmt;
	// 除权除息
	private int xrXdFlag;
	// 暂停交易标识
	private boolean stopFlag;
	// 最高价
	private double maxPrice;
	// 最低价
	private double minPrice;
	// 交易状态
	private String tradeStatus;
	// 分层类别
	private String levelInfo;
	// 转让方式
	private String transferMethod;
	// 总股本
	private double totalStock;
	// 流通股本
	private double circulatedStock;
	// 总市值
	private double totalMarketValue;
	// 流通市值
	private double circulatedMarketValue;
	// 上日成交量
	private int prevDealVolume;
	// 上日成交额
	private double prevDealAmount;

	/**
	 * item must be non-null. All eighteen fields are overwritten, with strings shared by
	 * reference. Omitting a setter here would leave that field stale after a refresh.
	 */
	public void update(StockStatus item) {

		setSellUnit(item.getSellUnit());
		setBuyUnit(item.getBuyUnit());
		setPriceUnit(item.getPriceUnit());
		setMaxOrderAmt(item.getMaxOrderAmt());
		setMinOrderAmt(item.getMinOrderAmt());
		setXrXdFlag(item.getXrXdFlag());
		setStopFlag(item.getStopFlag());
		setMaxPrice(item.getMaxPrice());
		setMinPrice(item.getMinPrice());
		setTradeStatus(item.getTradeStatus());
		setLevelInfo(item.getLevelInfo());
		setTransferMethod(item.getTransferMethod());
		setTotalStock(item.getTotalStock());
		setCirculatedStock(item.getCirculatedStock());
		setTotalMarketValue(item.getTotalMarketValue());
		setCirculatedMarketValue(item.getCirculatedMarketValue());
		setPrevDealVolume(item.getPrevDealVolume());
		setPrevDealAmount(item.getPrevDealAmount());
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

	/**
	 * maxOrderAmt and minOrderAmt are int, so they hold at most 2,147,483,647. Any larger source
	 * value must be narrowed before it is set.
	 */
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

	/**
	 * Uses the get prefix for a boolean, while StockTradeParams uses isStopFlag for the same flag.
	 */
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

	/**
	 * prevDealVolume is an int, limited to 2,147,483,647. prevDealAmount is a double, so the
	 * turnover has a far wider range than the volume.
	 */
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

/*
 * Holds position statistics for one holding: quantities and amounts bought and sold, several cost
 * measures, realised profit and loss, dividends, balances, market value and prices. Many measures
 * come in pairs, an earlier value with the pre prefix and a current one. The class keeps both
 * without computing either from the other or from any other field. Every numeric field defaults to
 * zero, and status is also set to 0 explicitly.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * POSITION_STATISTIC
 * 
 * 
 */
public class PosStatistic {

	/**
	 * status is an int code that starts at 0. No code here defines its other values.
	 */
	int status = 0; // 状态
	double buyInQty; //买入数量
	double sellOutQty; //卖出数量
	double buyInAmt; // 买入金额
	double sellOutAmt; // 卖出金额
	/**
	 * Nothing here moves buyCostAmt into preBuyCostAmt when a new figure arrives, so whoever
	 * updates the statistic sets both fields.
	 */
	double preBuyCostAmt; //前次买入成本金额
	double buyCostAmt; //买入成本金额
	double preHoldCostAmt; //前次持仓成本金额
	double holdCostAmt; //持仓成本金额
	double preCost; //前次累计成本
	double cost; //累计成本
	double preBuyCost; //前次买入成本
	double buyCost; //买入成本
	double preRealPnl; //前次已实现损益
	double realPnl; //已实现损益
	double transInAmt; //证券转入价值
	double transOutAmt; //证券转出金额
	/**
	 * The field and its accessors are spelled prePosdividend, with a lowercase d, unlike its
	 * partner posDividend.
	 */
	double prePosdividend; //前次转股所获得的现金
	double posDividend; //转股所获得的现金
	double preCashDividend; //前次现金分红
	double cashDividend; //现金分红
	/**
	 * available, balance and withdraw are stored independently. No relation between them, such as
	 * available not exceeding balance, is enforced here.
	 */
	double available; //可用余额
	double balance; //账面余额
	double withdraw; //在途资金
	/**
	 * timestamp is an int, so it holds values only up to 2147483647. The class never sets or
	 * refreshes it by itself.
	 */
	int timestamp; //最后更新时间
	/**
	 * marketValue, avgPrice and lastPx are plain stored numbers. marketValue is not recomputed
	 * when lastPx or a quantity changes.
	 */
	double marketValue;//市值
	double avgPrice;//成本
	double lastPx;//现价
	/**
	 * direction is a free string that stays null until set, and no allowed values are checked
	 * here.
	 */
	private String direction;
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getBuyInQty() {
		return buyInQty;
	}

	public void setBuyInQty(double buyInQty) {
		this.buyInQty = buyInQty;
	}

	public double getSellOutQty() {
		return sellOutQty;
	}

	public void setSellOutQty(double sellOutQty) {
		this.sellOutQty = sellOutQty;
	}

	public double getBuyInAmt() {
		return buyInAmt;
	}

	public void setBuyInAmt(double buyInAmt) {
		this.buyInAmt = buyInAmt;
	}

	public double getSellOutAmt() {
		return sellOutAmt;
	}

	public void setSellOutAmt(double sellOutAmt) {
		this.sellOutAmt = sellOutAmt;
	}

	public double getPreBuyCostAmt() {
		return preBuyCostAmt;
	}

	public void setPreBuyCostAmt(double preBuyCostAmt) {
		this.preBuyCostAmt = preBuyCostAmt;
	}

	public double getBuyCostAmt() {
		return buyCostAmt;
	}

	public void setBuyCostAmt(double buyCostAmt) {
		this.buyCostAmt = buyCostAmt;
	}

	public double getPreHoldCostAmt() {
		return preHoldCostAmt;
	}

	public void setPreHoldCostAmt(double preHoldCostAmt) {
		this.preHoldCostAmt = preHoldCostAmt;
	}

	public double getHoldCostAmt() {
		return holdCostAmt;
	}

	public void setHoldCostAmt(double holdCostAmt) {
		this.holdCostAmt = holdCostAmt;
	}

	public double getPreCost() {
		return preCost;
	}

	public void setPreCost(double preCost) {
		this.preCost = preCost;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getPreBuyCost() {
		return preBuyCost;
	}

	public void setPreBuyCost(double preBuyCost) {
		this.preBuyCost = preBuyCost;
	}

	public double getBuyCost() {
		return buyCost;
	}

	public void setBuyCost(double buyCost) {
		this.buyCost = buyCost;
	}

	public double getPreRealPnl() {
		return preRealPnl;
	}

	public void setPreRealPnl(double preRealPnl) {
		this.preRealPnl = preRealPnl;
	}

	public double getRealPnl() {
		return realPnl;
	}

	public void setRealPnl(double realPnl) {
		this.realPnl = realPnl;
	}

	public double getTransInAmt() {
		return transInAmt;
	}

	public void setTransInAmt(double transInAmt) {
		this.transInAmt = transInAmt;
	}

	public double getTransOutAmt() {
		return transOutAmt;
	}

	public void setTransOutAmt(double transOutAmt) {
		this.transOutAmt = transOutAmt;
	}

	public double getPrePosdividend() {
		return prePosdividend;
	}

	public void setPrePosdividend(double prePosdividend) {
		this.prePosdividend = prePosdividend;
	}

	public double getPosDividend() {
		return posDividend;
	}

	public void setPosDividend(double posDividend) {
		this.posDividend = posDividend;
	}

	public double getPreCashDividend() {
		return preCashDividend;
	}

	public void setPreCashDividend(double preCashDividend) {
		this.preCashDividend = preCashDividend;
	}

	public double getCashDividend() {
		return cashDividend;
	}

	public void setCashDividend(double cashDividend) {
		this.cashDividend = cashDividend;
	}

	public double getAvailable() {
		return available;
	}

	public void setAvailable(double available) {
		this.available = available;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getWithdraw() {
		return withdraw;
	}

	public void setWithdraw(double withdraw) {
		this.withdraw = withdraw;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public double getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(double marketValue) {
		this.marketValue = marketValue;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(double avgPrice) {
		this.avgPrice = avgPrice;
	}

	public double getLastPx() {
		return lastPx;
	}

	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

}

/*
 * Reports per-side execution results of a margin algo: executed quantity, executed fraction and
 * average price for buys and for sales. All six values are stored exactly as supplied.
 */
package cms.tmx.http.api.strategy.dto;

public class MarginAlgoStat {
	int buyExecutedQty;// 买入成交量
	/**
	 * Nothing here derives this from buyExecutedQty or checks its range. Quantity and percent can
	 * disagree if the sender sets them that way.
	 */
	double buyExecutedPercent;// 买入成交比例
	int saleExecutedQty;// 卖出成交量
	double saleExecutedPercent;// 卖出成交比例
	double buyAvgPrice;// 买入均价
	double saleAvgPrice;// 卖出均价

	public double getBuyAvgPrice() {
		return buyAvgPrice;
	}

	public void setBuyAvgPrice(double buyAvgPrice) {
		this.buyAvgPrice = buyAvgPrice;
	}

	public double getSaleAvgPrice() {
		return saleAvgPrice;
	}

	public void setSaleAvgPrice(double saleAvgPrice) {
		this.saleAvgPrice = saleAvgPrice;
	}



	public int getBuyExecutedQty() {
		return buyExecutedQty;
	}

	public void setBuyExecutedQty(int buyExecutedQty) {
		this.buyExecutedQty = buyExecutedQty;
	}

	public double getBuyExecutedPercent() {
		return buyExecutedPercent;
	}

	public void setBuyExecutedPercent(double buyExecutedPercent) {
		this.buyExecutedPercent = buyExecutedPercent;
	}

	public int getSaleExecutedQty() {
		return saleExecutedQty;
	}

	public void setSaleExecutedQty(int saleExecutedQty) {
		this.saleExecutedQty = saleExecutedQty;
	}

	public double getSaleExecutedPercent() {
		return saleExecutedPercent;
	}

	public void setSaleExecutedPercent(double saleExecutedPercent) {
		this.saleExecutedPercent = saleExecutedPercent;
	}
}

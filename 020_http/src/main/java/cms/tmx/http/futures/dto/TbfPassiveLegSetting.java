/*
 * Mutable settings holder for a two-leg order: five int fields, each with one getter and one
 * setter that store and return the value unchanged, with no range check, so zero or negative
 * values pass through as given.
 */
package cms.tmx.http.futures.dto;

public class TbfPassiveLegSetting {
	/**
	 * 双腿主动成交价格可以接受的差额
	 */
	int acceptedExecPriceSlip;
	/**
	 * 双腿主动成交数量乘数
	 */
	int supportMultQty;
	/**
	 * 追单腿超时追单
	 */
	int timeoutFill;
	/**
	 * 挂单腿止损追单
	 */
	int stoplossFill;
	/**
	 * 挂单腿价位移动
	 */
	int priceLevelMove;
	/**
	 * The fields are package-private, so classes in this package can also read and write them
	 * without going through these accessors.
	 */
	public int getAcceptedExecPriceSlip() {
		return acceptedExecPriceSlip;
	}
	public void setAcceptedExecPriceSlip(int acceptedExecPriceSlip) {
		this.acceptedExecPriceSlip = acceptedExecPriceSlip;
	}
	public int getSupportMultQty() {
		return supportMultQty;
	}
	public void setSupportMultQty(int supportMultQty) {
		this.supportMultQty = supportMultQty;
	}
	public int getTimeoutFill() {
		return timeoutFill;
	}
	public void setTimeoutFill(int timeoutFill) {
		this.timeoutFill = timeoutFill;
	}
	public int getStoplossFill() {
		return stoplossFill;
	}
	public void setStoplossFill(int stoplossFill) {
		this.stoplossFill = stoplossFill;
	}
	public int getPriceLevelMove() {
		return priceLevelMove;
	}
	public void setPriceLevelMove(int priceLevelMove) {
		this.priceLevelMove = priceLevelMove;
	}
	
}

/*
 * Holds one algorithmic order as a caller sees it: identity, name and status strings, entrust date
 * and time, a remark and userData, plus two nested objects. AlgoInfo carries the order's
 * statistics and parameters and StockMarginInfo carries margin data; both stay null until set.
 * Every field is package-private and mutable, with a plain getter and setter and no checks.
 */
package cms.tmx.http.api.strategy.dto;

public class AlgoDetail {
	String algoOrderId;
	String algoName;
	/**
	 * Status is kept as a String rather than the AlgoStatus enum, so any value passes through
	 * unchecked.
	 */
	String algoStatus;
	/**
	 * Date and time are separate strings, and no format is enforced on either.
	 */
	String entrustDate;
	String entrustTime;
	String remark;
	String userData;
	AlgoInfo algoInfo;
	StockMarginInfo stockMargin;
	public String getAlgoOrderId() {
		return algoOrderId;
	}
	public void setAlgoOrderId(String algoOrderId) {
		this.algoOrderId = algoOrderId;
	}
	public String getAlgoName() {
		return algoName;
	}
	public void setAlgoName(String algoName) {
		this.algoName = algoName;
	}
	public String getAlgoStatus() {
		return algoStatus;
	}
	public void setAlgoStatus(String algoStatus) {
		this.algoStatus = algoStatus;
	}
	public String getEntrustDate() {
		return entrustDate;
	}
	public void setEntrustDate(String entrustDate) {
		this.entrustDate = entrustDate;
	}
	public String getEntrustTime() {
		return entrustTime;
	}
	public void setEntrustTime(String entrustTime) {
		this.entrustTime = entrustTime;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getUserData() {
		return userData;
	}
	public void setUserData(String userData) {
		this.userData = userData;
	}
	public AlgoInfo getAlgoInfo() {
		return algoInfo;
	}
	public void setAlgoInfo(AlgoInfo algoInfo) {
		this.algoInfo = algoInfo;
	}
	public StockMarginInfo getStockMargin() {
		return stockMargin;
	}
	public void setStockMargin(StockMarginInfo stockMargin) {
		this.stockMargin = stockMargin;
	}
}

/*
 * Flat record of one entrust row: who placed it, which security and market, side, price and
 * quantities, amounts, identifiers, status flags and timestamps. It adds no logic of its own on
 * top of MxObject; every getter returns the last value set, strings default to null and numbers to
 * 0.0. Dates and times are kept as strings, so no parsing or ordering happens here.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.obj.MxObject;

public class EntrustInfo extends MxObject {
	private String type;
	private String unit;
	/**
	 * Order amount, frozen amount, percent and average price are independent doubles; none is
	 * computed from price or quantities here, so a caller setting price and qty must set ordAmt
	 * itself if it is wanted.
	 */
	private double ordAmt;
	private double frozenAmt;
	private double percent;
	private double avgPrice;
	private String user;
	private String userName;
	private String security;
	private String symbol;
	private String market;
	private String side;
	private double price;
	/**
	 * qty and tradeQty are separate; nothing here keeps tradeQty at or below qty, and no remaining
	 * quantity is stored.
	 */
	private double qty;
	private double tradeQty;
	/**
	 * Entrust time and date are separate strings, so comparing rows by time alone ignores the
	 * date.
	 */
	private String entrustTime;
	/**
	 * entrustNo, contractNo and algoOrderId are distinct identifiers held side by side; none is
	 * derived from another.
	 */
	private String entrustNo;
	private String fundAccnt;
	private String secAccntId;
	private String algoOrderId;
	private String remark;
	private String contractNo;
	/**
	 * Flag and status values are free strings, not enums, so any code is accepted and nothing is
	 * checked on set.
	 */
	private String entrustFlag;
	private String entrustDate;
	private String entrustStatus;
	/**
	 * Traded amount is stored as given, not derived from tradeQty and avgPrice.
	 */
	private double tradeAmt;
	/**
	 * Two short flag strings carried as received; this class does not interpret their codes.
	 */
	private String ocFlag;
	private String shFlag;
	/**
	 * Last update date and time, again as separate strings.
	 */
	private String updateDate;
	private String updateTime;
	private String engineName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getOrdAmt() {
		return ordAmt;
	}

	public void setOrdAmt(double ordAmt) {
		this.ordAmt = ordAmt;
	}

	public double getFrozenAmt() {
		return frozenAmt;
	}

	public void setFrozenAmt(double frozenAmt) {
		this.frozenAmt = frozenAmt;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(double avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getTradeQty() {
		return tradeQty;
	}

	public void setTradeQty(double tradeQty) {
		this.tradeQty = tradeQty;
	}

	public String getEntrustTime() {
		return entrustTime;
	}

	public void setEntrustTime(String entrustTime) {
		this.entrustTime = entrustTime;
	}

	public String getEntrustNo() {
		return entrustNo;
	}

	public void setEntrustNo(String entrustNo) {
		this.entrustNo = entrustNo;
	}

	public String getFundAccnt() {
		return fundAccnt;
	}

	public void setFundAccnt(String fundAccnt) {
		this.fundAccnt = fundAccnt;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getAlgoOrderId() {
		return algoOrderId;
	}

	public void setAlgoOrderId(String algoOrderId) {
		this.algoOrderId = algoOrderId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getEntrustFlag() {
		return entrustFlag;
	}

	public void setEntrustFlag(String entrustFlag) {
		this.entrustFlag = entrustFlag;
	}

	public String getEntrustDate() {
		return entrustDate;
	}

	public void setEntrustDate(String entrustDate) {
		this.entrustDate = entrustDate;
	}

	public String getEntrustStatus() {
		return entrustStatus;
	}

	public void setEntrustStatus(String entrustStatus) {
		this.entrustStatus = entrustStatus;
	}

	public double getTradeAmt() {
		return tradeAmt;
	}

	public void setTradeAmt(double tradeAmt) {
		this.tradeAmt = tradeAmt;
	}

	public String getOcFlag() {
		return ocFlag;
	}

	public void setOcFlag(String ocFlag) {
		this.ocFlag = ocFlag;
	}

	public String getShFlag() {
		return shFlag;
	}

	public void setShFlag(String shFlag) {
		this.shFlag = shFlag;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getEngineName() {
		return engineName;
	}

	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}
}

/*
 * Describes one forward by combining an instrument, quantity bounds, several date Strings, a
 * status, a face value, a clearing method and a benchmark price with a shared security record and
 * a forward parameter object. Every field is set independently through its own setter and no check
 * links them, so minQty is never compared with maxQty and dates are never parsed. All fields are
 * package-private, so same-package code may also reach them directly.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.ClearingMethod;

public class ForwardInfo {
	Instrument instrument;
	/**
	 * Both quantity bounds default to 0.0 when never set, so an unset range reads as zero to zero.
	 */
	double minQty;
	double maxQty;
	String issueDate;
	String lastTradeDate;
	String settlDate;
	SecStatus secStat;
	double faceValue;
	ClearingMethod clearingMethod;
	double benchmarkPrice;
	/**
	 * Held alongside the instrument field; the two are set separately and never checked against
	 * each other here.
	 */
	Security security;
	ForwardParams params;

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getMinQty() {
		return minQty;
	}

	public void setMinQty(double minQty) {
		this.minQty = minQty;
	}

	public double getMaxQty() {
		return maxQty;
	}

	public void setMaxQty(double maxQty) {
		this.maxQty = maxQty;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getLastTradeDate() {
		return lastTradeDate;
	}

	public void setLastTradeDate(String lastTradeDate) {
		this.lastTradeDate = lastTradeDate;
	}

	public String getSettlDate() {
		return settlDate;
	}

	public void setSettlDate(String settlDate) {
		this.settlDate = settlDate;
	}

	public SecStatus getSecStat() {
		return secStat;
	}

	public void setSecStat(SecStatus secStat) {
		this.secStat = secStat;
	}

	public double getFaceValue() {
		return faceValue;
	}

	public void setFaceValue(double faceValue) {
		this.faceValue = faceValue;
	}

	public ClearingMethod getClearingMethod() {
		return clearingMethod;
	}

	public void setClearingMethod(ClearingMethod clearingMethod) {
		this.clearingMethod = clearingMethod;
	}

	public double getBenchmarkPrice() {
		return benchmarkPrice;
	}

	public void setBenchmarkPrice(double benchmarkPrice) {
		this.benchmarkPrice = benchmarkPrice;
	}

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public ForwardParams getParams() {
		return params;
	}

	public void setParams(ForwardParams params) {
		this.params = params;
	}
}

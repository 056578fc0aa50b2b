/*
 * Holds the terms of an issue: underlying instrument, outstanding shares, price and quantity
 * bounds, issue P/E and price, trade unit, start and end dates as strings, and six yes/no flags.
 * It is pure data, with numbers defaulting to 0 and flags to false when unset.
 * IssueInfo.setExtraFields reads the underlying, the limits, the outstanding share and the dates
 * to build its display strings.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;

public class IssueParams {
	/**
	 * This may be null; IssueInfo checks it before reading the security id and sub-type.
	 */
	Instrument underlying;
	double outstandingShare;
	/**
	 * The price limits are not checked against each other here; IssueInfo prints them as
	 * lower--upper.
	 */
	double priceUpperLimit;
	double priceLowerLimit;
	double qtyUpperLimit;
	double qtyLowerLimit;
	double issuePe;
	double issuePrice;
	long tradeUnit;
	/**
	 * Dates are free-form strings; IssueInfo joins start and end with a hyphen.
	 */
	String startDate;
	String endDate;

	boolean cancelPermit;
	boolean reApplyPermit;
	/**
	 * For these four flags the field keeps the is prefix while the setters drop it (setNoProfit),
	 * so mapping by field name sees isNoProfit and mapping by bean property sees noProfit.
	 */
	boolean isNoProfit;
	boolean isRegistration;
	boolean isWeightedVotingRights;
	boolean isVie;

	public Instrument getUnderlying() {
		return underlying;
	}
	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}
	public double getOutstandingShare() {
		return outstandingShare;
	}
	public void setOutstandingShare(double outstandingShare) {
		this.outstandingShare = outstandingShare;
	}
	public double getPriceUpperLimit() {
		return priceUpperLimit;
	}
	public void setPriceUpperLimit(double priceUpperLimit) {
		this.priceUpperLimit = priceUpperLimit;
	}
	public double getPriceLowerLimit() {
		return priceLowerLimit;
	}
	public void setPriceLowerLimit(double priceLowerLimit) {
		this.priceLowerLimit = priceLowerLimit;
	}
	public double getQtyUpperLimit() {
		return qtyUpperLimit;
	}
	public void setQtyUpperLimit(double qtyUpperLimit) {
		this.qtyUpperLimit = qtyUpperLimit;
	}
	public double getQtyLowerLimit() {
		return qtyLowerLimit;
	}
	public void setQtyLowerLimit(double qtyLowerLimit) {
		this.qtyLowerLimit = qtyLowerLimit;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public boolean isCancelPermit() {
		return cancelPermit;
	}
	public void setCancelPermit(boolean cancelPermit) {
		this.cancelPermit = cancelPermit;
	}
	public boolean isReApplyPermit() {
		return reApplyPermit;
	}
	public void setReApplyPermit(boolean reApplyPermit) {
		this.reApplyPermit = reApplyPermit;
	}
	public double getIssuePe() {
		return issuePe;
	}
	public void setIssuePe(double issuePe) {
		this.issuePe = issuePe;
	}
	public boolean isNoProfit() {
		return isNoProfit;
	}
	public void setNoProfit(boolean isNoProfit) {
		this.isNoProfit = isNoProfit;
	}
	public boolean isRegistration() {
		return isRegistration;
	}
	public void setRegistration(boolean isRegistration) {
		this.isRegistration = isRegistration;
	}
	public boolean isWeightedVotingRights() {
		return isWeightedVotingRights;
	}
	public void setWeightedVotingRights(boolean isWeightedVotingRights) {
		this.isWeightedVotingRights = isWeightedVotingRights;
	}
	public boolean isVie() {
		return isVie;
	}
	public void setVie(boolean isVie) {
		this.isVie = isVie;
	}
	public double getIssuePrice() {
		return issuePrice;
	}
	public void setIssuePrice(double issuePrice) {
		this.issuePrice = issuePrice;
	}
	public long getTradeUnit() {
		return tradeUnit;
	}
	public void setTradeUnit(long tradeUnit) {
		this.tradeUnit = tradeUnit;
	}
}

/*
 * Carries a fund's parameters as private fields, each with a plain getter and setter and no
 * validation. Every value except operationType is a String, including the size fields, so no
 * number parsing or format check happens here.
 */
package cms.tmx.http.security.dto;

public class FundParams {
	private String listData;
	private String issuer;
	private String issueType;
	/**
	 * issueSize and latestSize are Strings, unlike the double issueSize in the bond parameters, so
	 * callers must parse them before doing arithmetic.
	 */
	private String issueSize;
	private String latestSize;
	private String subscriptionStatus;
	private String redeemptionStatus;
	private String investedTarget;
	/**
	 * Because this is a String rather than a boolean, its getter is getIsTradingAtExchange and
	 * bean tools name the property isTradingAtExchange.
	 */
	private String isTradingAtExchange;
	private String nextOpenDate;
	/**
	 * The only primitive field, so it reads 0 when never set while every other field reads null.
	 */
	private int operationType;
	public String getListData() {
		return listData;
	}
	public void setListData(String listData) {
		this.listData = listData;
	}
	public String getIssuer() {
		return issuer;
	}
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	public String getIssueType() {
		return issueType;
	}
	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}
	public String getIssueSize() {
		return issueSize;
	}
	public void setIssueSize(String issueSize) {
		this.issueSize = issueSize;
	}
	public String getLatestSize() {
		return latestSize;
	}
	public void setLatestSize(String latestSize) {
		this.latestSize = latestSize;
	}
	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}
	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}
	public String getRedeemptionStatus() {
		return redeemptionStatus;
	}
	public void setRedeemptionStatus(String redeemptionStatus) {
		this.redeemptionStatus = redeemptionStatus;
	}
	public String getInvestedTarget() {
		return investedTarget;
	}
	public void setInvestedTarget(String investedTarget) {
		this.investedTarget = investedTarget;
	}
	public String getIsTradingAtExchange() {
		return isTradingAtExchange;
	}
	public void setIsTradingAtExchange(String isTradingAtExchange) {
		this.isTradingAtExchange = isTradingAtExchange;
	}
	public String getNextOpenDate() {
		return nextOpenDate;
	}
	public void setNextOpenDate(String nextOpenDate) {
		this.nextOpenDate = nextOpenDate;
	}
	public int getOperationType() {
		return operationType;
	}
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}
}

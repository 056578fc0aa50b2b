/*
 * Groups gateway, user, account and branch strings with an int target volume and a list of
 * BasketInfo entries, exposed through plain getters and setters.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class StockMarginInfo {
	/**
	 * These fields are package-private, so code in this package can read or write them directly
	 * without going through the setters.
	 */
	String gatewayId;
	String gatewayData;
	String userId;
	String bizAcct;
	String branchNo;
	/**
	 * Because this is an int, it reads 0 until set and cannot hold a value above
	 * Integer.MAX_VALUE.
	 */
	int targetVol;
	List<BasketInfo> basket;
	
	public String getGatewayId() {
		return gatewayId;
	}
	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}
	public String getGatewayData() {
		return gatewayData;
	}
	public void setGatewayData(String gatewayData) {
		this.gatewayData = gatewayData;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getBizAcct() {
		return bizAcct;
	}
	public void setBizAcct(String bizAcct) {
		this.bizAcct = bizAcct;
	}
	public String getBranchNo() {
		return branchNo;
	}
	public void setBranchNo(String branchNo) {
		this.branchNo = branchNo;
	}
	public int getTargetVol() {
		return targetVol;
	}
	public void setTargetVol(int targetVol) {
		this.targetVol = targetVol;
	}
	public List<BasketInfo> getBasket() {
		return basket;
	}
	public void setBasket(List<BasketInfo> basket) {
		this.basket = basket;
	}
}

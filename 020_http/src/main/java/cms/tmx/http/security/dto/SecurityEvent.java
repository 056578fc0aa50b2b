/*
 * One event about a security, giving its event and sub type, security type, id and market, with a
 * FundInfo or a StockInfo payload.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.data.FundInfo;

public class SecurityEvent {
	private String subType;
	private String event;
	private String securityType;
	private String securityId;
	private String market;
	/**
	 * Both payload fields are plain references, and nothing here ties which one is set to the
	 * security type, so either of them may be null.
	 */
	private FundInfo fund;
	private StockInfo stock;

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public FundInfo getFund() {
		return fund;
	}

	public void setFund(FundInfo fund) {
		this.fund = fund;
	}

	public StockInfo getStock() {
		return stock;
	}

	public void setStock(StockInfo stock) {
		this.stock = stock;
	}
}

/*
 * Identifies the source account for a position: account type and level, account id, security
 * account id, the linked sub and security account ids, and a portfolio id. No field has a default,
 * so each is null until set, and no method checks that any combination is filled in.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.base.AccntLevel;

public class SrcPosAccnt {
	AccntType accntType;
	AccntLevel accntLevel;
	String accntId;
	String linkSubAccntId;
	String secAccntId;
	String linkSecAccntId;
	String portfolioId;
	
	public String getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}
	public AccntType getAccntType() {
		return accntType;
	}
	public void setAccntType(AccntType accntType) {
		this.accntType = accntType;
	}
	public AccntLevel getAccntLevel() {
		return accntLevel;
	}
	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}
	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}
	public String getSecAccntId() {
		return secAccntId;
	}
	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}
	public String getLinkSecAccntId() {
		return linkSecAccntId;
	}
	public void setLinkSecAccntId(String linkSecAccntId) {
		this.linkSecAccntId = linkSecAccntId;
	}
	
	
	
}

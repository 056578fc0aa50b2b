/*
 * Describes the account a position belongs to. It holds the account's type and level, an account
 * id, cash and securities account ids with their linked counterparts, and a portfolio id. The
 * class only stores these values and applies no rules to them.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.base.AccntLevel;

/**
 * POS_ACCNT
 * 
 *
 */
public class PosAccnt {
	
	AccntType accntType;
	AccntLevel accntLevel;
	String accntId;
	/**
	 * cashAccntId starts as an empty string while the other string fields start as null. Code
	 * reading it therefore sees an empty string, not null, when it was never set.
	 */
	String cashAccntId = "";
	/**
	 * The linked ids are kept apart from their plain counterparts, so setting cashAccntId never
	 * fills linkCashAccntId.
	 */
	String linkCashAccntId;
	String secAccntId;
	String linkSecAccntId;
	String portfolioId;
	public AccntLevel getAccntLevel() {
		return accntLevel;
	}
	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}
	public AccntType getAccntType() {
		return accntType;
	}
	public void setAccntType(AccntType accntType) {
		this.accntType = accntType;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getCashAccntId() {
		return cashAccntId;
	}
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
	public String getLinkCashAccntId() {
		return linkCashAccntId;
	}
	public void setLinkCashAccntId(String linkCashAccntId) {
		this.linkCashAccntId = linkCashAccntId;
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
	public String getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}
}

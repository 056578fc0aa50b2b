/*
 * Holds one instrument's identifying and classification attributes as plain strings. Each field
 * has a getter and setter with no checks or conversion, so values pass through exactly as set.
 */
package cms.tmx.http.api;

public class Instrument {
	/**
	 * symbol and securityId start as empty strings, so they read as "" when never set. All the
	 * other fields start as null, so readers must handle both.
	 */
	String symbol="";
	String securityId="";
	
	String securityIdSource;
	String securityType;
	String securitySubType;
	String market;
	String marketGroup;
	String securityGroup;
	String cfiCode;
	String applId;
	String marketIndicator;
	String currencyId;
	String productComplex;
	
	public String getProductComplex() {
		return productComplex;
	}

	public void setProductComplex(String productComplex) {
		this.productComplex = productComplex;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityIdSource() {
		return securityIdSource;
	}

	public void setSecurityIdSource(String securityIdSource) {
		this.securityIdSource = securityIdSource;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public String getSecuritySubType() {
		return securitySubType;
	}

	public void setSecuritySubType(String securitySubType) {
		this.securitySubType = securitySubType;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public String getSecurityGroup() {
		return securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
	}

	public String getCfiCode() {
		return cfiCode;
	}

	public void setCfiCode(String cfiCode) {
		this.cfiCode = cfiCode;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public String getMarketIndicator() {
		return marketIndicator;
	}

	public void setMarketIndicator(String marketIndicator) {
		this.marketIndicator = marketIndicator;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}
	
	
	
}

/*
 * Plain bean holding the strings marketCode, marketName and market; it has no logic, and each
 * field stays null until its setter is called.
 */
package cms.tmx.entity;


public class SecClassifyDetails {
	private String marketCode;
	private String marketName;
	private String market;

	public String getMarketCode() {
		return marketCode;
	}

	public void setMarketCode(String marketCode) {
		this.marketCode = marketCode;
	}

	public String getMarketName() {
		return marketName;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
}

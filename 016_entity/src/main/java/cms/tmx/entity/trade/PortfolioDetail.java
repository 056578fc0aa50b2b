/*
 * Plain holder of a portfolio id, net asset and trading date without JavaFX properties, so changes
 * to it are not observable.
 */
package cms.tmx.entity.trade;


public class PortfolioDetail {
	/**
	 * Boxed Double, so null means no value, unlike the 0.0 default of a primitive.
	 */
	private Double netAsset;
	private String portfolioId;
	private String tradingDate;

	public Double getNetAsset() {
		return netAsset;
	}

	public void setNetAsset(Double netAsset) {
		this.netAsset = netAsset;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getTradingDate() {
		return tradingDate;
	}

	public void setTradingDate(String tradingDate) {
		this.tradingDate = tradingDate;
	}
}

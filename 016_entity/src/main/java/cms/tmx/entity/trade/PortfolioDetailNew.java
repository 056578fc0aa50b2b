/*
 * Carries the same three values as PortfolioDetail, but its date field is named tradDate, with
 * accessors getTradDate and setTradDate.
 */
package cms.tmx.entity.trade;


public class PortfolioDetailNew {
	/**
	 * Nullable, as in PortfolioDetail; callers must check for null before unboxing.
	 */
	private Double netAsset;
	private String portfolioId;
	private String tradDate;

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

	public String getTradDate() {
		return tradDate;
	}

	public void setTradDate(String tradDate) {
		this.tradDate = tradDate;
	}
}

/*
 * Extra position data naming a portfolio by id and by display name. Both fields are null until
 * set.
 */
package cms.tmx.http.api.strategy.dto;

public class PosExtra {
	private String portfolioId;
	private String portfolioName;

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getPortfolioName() {
		return portfolioName;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}
}

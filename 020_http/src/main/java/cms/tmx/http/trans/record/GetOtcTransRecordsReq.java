/*
 * Request for OTC transaction records over a list of portfolio ids and a date range, with a Page,
 * a market group, an account level and an account type.
 */
package cms.tmx.http.trans.record;

import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.base.AccntLevel;
import java.util.List;

public class GetOtcTransRecordsReq {
	private List<String> portfolioId;
	/**
	 * Dates are strings; nothing here checks their format.
	 */
	private String beginDate;
	private String endDate;
	private Page page;
	private String marketGroup;
	/**
	 * Unlike the marginxt requests, which carry the level as an int, this one holds the AccntLevel
	 * type, and it holds AccntType the same way.
	 */
	private AccntLevel accntLevel;
	private AccntType accntType;

	public List<String> getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(List<String> portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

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
}

package cms.tmx.http.api.datahub;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.base.AccntLevel;

import java.util.List;

/**
 * Request body for a position detail query. Every field may be left null; the setters copy nothing
 * and hold the given lists as passed.
 */
public class GetPosDetailReq {
	
	private OpUser opUser;
	private Page page;
	private String marketGroup;
	private AccntType accntType;
	private AccntLevel accntLevel;
	/**
	 * Stored as given; nothing here checks it against the account and portfolio lists.
	 */
	private QueryType queryType;
	/**
	 * The list is held as passed, so later changes by the caller show up in this request.
	 */
	private List<String> accntIds;
	/**
	 * Held as passed, like accntIds.
	 */
	private List<String> portfolioIds;
	/**
	 * @return the opUser
	 */
	public OpUser getOpUser() {
		return opUser;
	}
	/**
	 * @param opUser the opUser to set
	 */
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	/**
	 * @return the page
	 */
	public Page getPage() {
		return page;
	}
	/**
	 * @param page the page to set
	 */
	public void setPage(Page page) {
		this.page = page;
	}
	/**
	 * @return the marketGroup
	 */
	public String getMarketGroup() {
		return marketGroup;
	}
	/**
	 * @param marketGroup the marketGroup to set
	 */
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	/**
	 * @return the accntType
	 */
	public AccntType getAccntType() {
		return accntType;
	}
	/**
	 * @param accntType the accntType to set
	 */
	public void setAccntType(AccntType accntType) {
		this.accntType = accntType;
	}
	/**
	 * @return the accntLevel
	 */
	public AccntLevel getAccntLevel() {
		return accntLevel;
	}
	/**
	 * @param accntLevel the accntLevel to set
	 */
	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}
	/**
	 * @return the queryType
	 */
	public QueryType getQueryType() {
		return queryType;
	}
	/**
	 * @param queryType the queryType to set
	 */
	public void setQueryType(QueryType queryType) {
		this.queryType = queryType;
	}
	/**
	 * @return the accntIds
	 */
	public List<String> getAccntIds() {
		return accntIds;
	}
	/**
	 * @param accntIds the accntIds to set
	 */
	public void setAccntIds(List<String> accntIds) {
		this.accntIds = accntIds;
	}
	/**
	 * @return the portfolioIds
	 */
	public List<String> getPortfolioIds() {
		return portfolioIds;
	}
	/**
	 * @param portfolioIds the portfolioIds to set
	 */
	public void setPortfolioIds(List<String> portfolioIds) {
		this.portfolioIds = portfolioIds;
	}
	
}

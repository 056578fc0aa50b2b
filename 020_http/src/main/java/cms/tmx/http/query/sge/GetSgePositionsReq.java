/*
 * Carries the parameters of a positions query: the operating user and paging, account type and
 * level, a begin/end date range, a market group, whether zero rows are included, a list of account
 * ids and a QueryFilter. It is a plain mutable bean. Every field starts null, and each accessor
 * only reads or replaces its field with no checks, so anything left unset stays null.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.QueryFilter;

import java.util.List;

/**
 * 查询上金所持仓Req
 */
public class GetSgePositionsReq {

	private OpUser opUser;

	private Page page;

	/**
	 * Account type, level and market group are free strings; no allowed values are checked here.
	 */
	private String accntType;
	private String accntLevel;
	private String beginDate;
	private String endDate;
	private String marketGroup;
	/**
	 * A boxed Boolean, so an unset null stays distinct from false.
	 */
	private Boolean includeZero;
	/**
	 * The setter keeps the caller's list by reference, so later changes the caller makes to that
	 * list show through this request.
	 */
	private List<String> accntId;
	private QueryFilter filter;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getAccntType() {
		return accntType;
	}

	public void setAccntType(String accntType) {
		this.accntType = accntType;
	}

	public String getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(String accntLevel) {
		this.accntLevel = accntLevel;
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

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public Boolean getIncludeZero() {
		return includeZero;
	}

	public void setIncludeZero(Boolean includeZero) {
		this.includeZero = includeZero;
	}

	public List<String> getAccntId() {
		return accntId;
	}

	public void setAccntId(List<String> accntId) {
		this.accntId = accntId;
	}

	public QueryFilter getFilter() {
		return filter;
	}

	public void setFilter(QueryFilter filter) {
		this.filter = filter;
	}

}

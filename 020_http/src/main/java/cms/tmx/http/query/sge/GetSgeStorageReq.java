/*
 * Carries the parameters of a storage query. It has the same fields as the cash query plus a
 * QueryFilter. It is a plain mutable bean whose fields start null and are only read or replaced by
 * their accessors, with no validation.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.QueryFilter;

import java.util.List;

/**
 * SGEGetStorage的Req对象
 */
public class GetSgeStorageReq {

	private OpUser opUser;

	private Page page;

	/**
	 * Dates are kept as strings with no format or order check, so a beginDate later than endDate
	 * is not rejected here.
	 */
	private String beginDate;
	private String endDate;
	private Boolean includeZero;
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

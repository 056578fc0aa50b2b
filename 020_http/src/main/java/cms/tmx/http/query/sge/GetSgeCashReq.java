/*
 * Holds the parameters of a cash query: the operating user, paging, a begin/end date pair, whether
 * zero rows are included, and a list of account ids. It is a plain mutable bean. Every field
 * starts null, and each getter and setter only reads or replaces its field.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

/**
 * 查询上金所资金的Req对象
 */
public class GetSgeCashReq {

	private OpUser opUser;

	private Page page;

	private String beginDate;
	private String endDate;
	/**
	 * A boxed Boolean, so "not set" (null) stays distinct from false.
	 */
	private Boolean includeZero;
	private List<String> accntId;
	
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

	
}

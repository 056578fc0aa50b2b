/*
 * Query filter for conditional orders, sent as JSON by the service clients after they replace
 * opUser with the current operator. Several filters are lists, so many order ids, cash accounts or
 * portfolios can be matched at once, alongside a date range, an instrument, user and party ids and
 * a page.
 */
package cms.tmx.http.condition.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetCondtionalOrderRequest {
	private OpUser opUser; // 请求用户信息，认证使用

	private List<String> condOrderId;
	private List<String> extCashAccntId;
	/**
	 * Field names are the JSON keys under gson's default naming, so renaming subCachAccntId or any
	 * other field changes what the service receives.
	 */
	private List<String> subCachAccntId;
	private List<String> portfolioId;
	/**
	 * beginDate and endDate are plain strings with no parsing or ordering check here.
	 */
	private String beginDate;
	private String endDate;
	private Instrument instrument;
	private String userId;
	private String partyId;
	private Page page;

	/**
	 * Copies all eleven fields from item; lists, instrument and page are shared by reference, so
	 * editing one request's lists changes the other's. item must be non-null.
	 */
	public void update(GetCondtionalOrderRequest item) {

		setOpUser(item.getOpUser());
		setCondOrderId(item.getCondOrderId());
		setExtCashAccntId(item.getExtCashAccntId());
		setSubCachAccntId(item.getSubCachAccntId());
		setPortfolioId(item.getPortfolioId());
		setBeginDate(item.getBeginDate());
		setEndDate(item.getEndDate());
		setInstrument(item.getInstrument());
		setUserId(item.getUserId());
		setPartyId(item.getPartyId());
		setPage(item.getPage());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public List<String> getCondOrderId() {
		return condOrderId;
	}

	public void setCondOrderId(List<String> condOrderId) {
		this.condOrderId = condOrderId;
	}

	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public List<String> getSubCachAccntId() {
		return subCachAccntId;
	}

	public void setSubCachAccntId(List<String> subCachAccntId) {
		this.subCachAccntId = subCachAccntId;
	}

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

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

}

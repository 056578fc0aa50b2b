/*
 * Submission request for one conditional order: the order itself plus the broker, investor,
 * account, portfolio and platform identifiers it is placed under. ComplexServiceApi and
 * CondOrderServiceApi each set opUser to the current operator, then serialize the whole object
 * with gson and post it as DoNewOrderConditional.
 */
package cms.tmx.http.condition.dto;

import cms.tmx.http.api.OpUser;


public class NewOrderConditional {

	/**
	 * Whatever a caller puts here is overwritten by the service clients just before sending.
	 */
	private OpUser opUser; // 请求用户信息，认证使用

	/**
	 * The nested ConditionalOrder is serialized in full, including its primitive numeric fields,
	 * which go out as 0 when never set.
	 */
	private ConditionalOrder order; // 条件单
	/**
	 * account, brokerId and investorId sit alongside the five account and portfolio ids below;
	 * nothing here requires any particular subset to be filled.
	 */
	private String account;
	private String brokerId;
	private String investorId;

	private String extCashAccntId; // 委托帐户id
	private String extSecAccntId; // 委托帐户id
	private String portfolioId;
	private String subCashAccntId;
	private String subSecAccntId;

	private String tradePlatformId;
	/**
	 * Free-form payload, serialized along with the rest of the request.
	 */
	private Object object;

	/**
	 * Copies all twelve fields from item, sharing the order, operator and payload references
	 * instead of copying them; item must be non-null.
	 */
	public void update(NewOrderConditional item) {

		setOpUser(item.getOpUser());
		setOrder(item.getOrder());
		setAccount(item.getAccount());
		setBrokerId(item.getBrokerId());
		setInvestorId(item.getInvestorId());
		setExtCashAccntId(item.getExtCashAccntId());
		setExtSecAccntId(item.getExtSecAccntId());
		setPortfolioId(item.getPortfolioId());
		setSubCashAccntId(item.getSubCashAccntId());
		setSubSecAccntId(item.getSubSecAccntId());
		setTradePlatformId(item.getTradePlatformId());
		setObject(item.getObject());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public ConditionalOrder getOrder() {
		return order;
	}

	public void setOrder(ConditionalOrder order) {
		this.order = order;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getSubCashAccntId() {
		return subCashAccntId;
	}

	public void setSubCashAccntId(String subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}

	public String getSubSecAccntId() {
		return subSecAccntId;
	}

	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

}

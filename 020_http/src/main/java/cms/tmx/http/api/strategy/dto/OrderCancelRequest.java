/*
 * Carries the data for cancelling an order: the requesting user, the instrument, several order
 * ids, accounts, parties and platform identifiers. It only stores values. Nothing here validates
 * them or derives one field from another, so the caller decides which ids and accounts to fill.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class OrderCancelRequest {
	OpUser opUser;
	// 产品信息
	Instrument instrument;
	// 原始委托id
	String origClOrdId;
	// 本地委托id
	String orderId;
	// 本次委托id
	String clOrdId;
	/**
	 * secondaryClOrdId is an id of its own, alongside clOrdId and origClOrdId. No code here copies
	 * values between them.
	 */
	String secondaryClOrdId;

	// MarloweSP0,请求参数securityAccount为loginAccount带过来的值,从MarloweSP0的参数loginAccount转换的
	String account;
	// 外部资金账号
	// MarloweSP0,转换为上游举例,现金账号
	String extCashAccntId;
	// 外部证券账号
	// MarloweSP0,转换为上游举例,证券账号
	String extSecAccntId;
	// 闪电报单必须带上 该字段,MarloweSP0,上游里onClick从网关带来的字段
	String reference;

	// 程序化交易,该值由uma静态参数过来
	String tradePlatformId;
	// MarloweSP0,请求参数partyId为loginAgency,partyIdSource为loginType带过来的值,从MarloweSP0的参数loginAgency
	// loginType转换的
	List<Party> party = new ArrayList<>();
	// MarloweSP0,调用DoConfirmHttpApiServlet入单时使用的信息
	String platformId;
	// 委托指令号 ORDER_INST_NO
	String instructionId;
	// 内部资金账户，期货用 EXE_ORDER_INST.CASH_ACCOUNT
	String cashAccntId;

	public String getSecondaryClOrdId() {
		return secondaryClOrdId;
	}

	public void setSecondaryClOrdId(String secondaryClOrdId) {
		this.secondaryClOrdId = secondaryClOrdId;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	/**
	 * The order ids are independent, so a cancel that only sets orderId leaves origClOrdId and
	 * clOrdId null.
	 */
	public String getOrigClOrdId() {
		return origClOrdId;
	}

	public void setOrigClOrdId(String origClOrdId) {
		this.origClOrdId = origClOrdId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Returns the list held by this request, so adding a Party to it changes the request directly.
	 * The list starts empty, but setParty can replace it, even with null.
	 */
	public List<Party> getParty() {
		return party;
	}

	public void setParty(List<Party> party) {
		this.party = party;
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

	/**
	 * reference stays null unless set, although the field comment requires it for flash orders.
	 */
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	/**
	 * cashAccntId is separate from extCashAccntId and from account, and setting one does not fill
	 * the others.
	 */
	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
}

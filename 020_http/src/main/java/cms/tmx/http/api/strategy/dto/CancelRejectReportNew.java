/*
 * Reports that a cancel request was rejected. It links the rejection to the order through orderId,
 * clOrdId and origClOrdId, and names the instrument, cash account, list and investor. A text
 * message and an integer reason code explain the rejection.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class CancelRejectReportNew {
	private String orderId;
	private String clOrdId;
	private String origClOrdId;
	private Instrument instrument;
	private String extCashAccntId;
	private String clListId;
	private String rejMsg;
	/**
	 * cxlRejReason is an int, so an unset reason reads as 0; this class defines no meaning for its
	 * codes.
	 */
	private int cxlRejReason;
	/**
	 * The investor securities id and the investor id are two separate strings, and both travel
	 * with the report.
	 */
	private String investorSecId;
	private String investorId;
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
	public String getOrigClOrdId() {
		return origClOrdId;
	}
	public void setOrigClOrdId(String origClOrdId) {
		this.origClOrdId = origClOrdId;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public String getExtCashAccntId() {
		return extCashAccntId;
	}
	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
	public String getClListId() {
		return clListId;
	}
	public void setClListId(String clListId) {
		this.clListId = clListId;
	}
	public String getRejMsg() {
		return rejMsg;
	}
	public void setRejMsg(String rejMsg) {
		this.rejMsg = rejMsg;
	}
	public int getCxlRejReason() {
		return cxlRejReason;
	}
	public void setCxlRejReason(int cxlRejReason) {
		this.cxlRejReason = cxlRejReason;
	}
	public String getInvestorSecId() {
		return investorSecId;
	}
	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	
	
}

/*
 * Describes a rejected cancel request: the external account and order it concerns, the instrument,
 * and the rejection text and reason. All fields are null until their setters run.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class OrderCancelReject {
	private String extAccntId;
	private String orderId;
	private String rejMsg;
	/**
	 * cxlRejReason is kept as a plain string rather than an enum, so any reason code passes
	 * through unchanged.
	 */
	private String cxlRejReason;
	private Instrument instrument;

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getRejMsg() {
		return rejMsg;
	}

	public void setRejMsg(String rejMsg) {
		this.rejMsg = rejMsg;
	}

	public String getCxlRejReason() {
		return cxlRejReason;
	}

	public void setCxlRejReason(String cxlRejReason) {
		this.cxlRejReason = cxlRejReason;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
}

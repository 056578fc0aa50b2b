/*
 * Describes the outcome of a risk check on an order: an OpStatus, a RiskRetCode level and
 * free-text info. It also carries the entrust action, order id, instrument, market group, and the
 * external and sub account ids the result applies to. Every field is a plain mutable property with
 * no validation.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;

public class RiskResult {
	OpStatus status;
	/**
	 * Takes one of the three RiskRetCode constants; a null field is distinct from
	 * RISK_RET_CODE_UNDEFINED and must be checked separately.
	 */
	RiskRetCode riskCode;
	String riskInfo;
	EntrustAction entrustAction;
	String orderId;
	Instrument instrument;
	String marketGrp;
	String extAccntId;
	String subAccntId;
	
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public RiskRetCode getRiskCode() {
		return riskCode;
	}
	public void setRiskCode(RiskRetCode riskCode) {
		this.riskCode = riskCode;
	}
	public String getRiskInfo() {
		return riskInfo;
	}
	public void setRiskInfo(String riskInfo) {
		this.riskInfo = riskInfo;
	}
	public EntrustAction getEntrustAction() {
		return entrustAction;
	}
	public void setEntrustAction(EntrustAction entrustAction) {
		this.entrustAction = entrustAction;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	
	public String getMarketGrp() {
		return marketGrp;
	}
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	public String getExtAccntId() {
		return extAccntId;
	}
	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}
	public String getSubAccntId() {
		return subAccntId;
	}
	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}
	

}

/*
 * Holds nine account, broker and investor identifier strings for one side, as used by the src and
 * dst fields of TransPosReport. Every field is private, starts null, and is read and written only
 * through plain accessors.
 */
package cms.tmx.http.api.strategy.dto;

public class TransSideGrp {
	private String extAccntId;
	private String subAccntId;
	private String extCashAccntId;
	private String extSecAccntId;
	private String subCashAccntId;
	private String subSecAccntId;
	private String brokerId;
	private String investorId;
	private String investorSecId;
	/**
	 * Each getter returns the stored reference and each setter replaces it without validation, so
	 * empty strings and nulls pass through unchanged.
	 */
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
	public String getInvestorSecId() {
		return investorSecId;
	}
	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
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
}

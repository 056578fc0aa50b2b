/*
 * Result of an accrued interest calculation: an OpStatus plus the interest, a maturity date string
 * and the actual day count. The numeric fields are boxed and stay null when absent, so a reader
 * must check them before unboxing to avoid a NullPointerException.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

public class CalcAccruedInterestResp {
	private OpStatus status;
	private Double accruedInterest;
	private String maturityDate;
	private Integer actualDays;
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public Double getAccruedInterest() {
		return accruedInterest;
	}
	public void setAccruedInterest(Double accruedInterest) {
		this.accruedInterest = accruedInterest;
	}
	public String getMaturityDate() {
		return maturityDate;
	}
	public void setMaturityDate(String maturityDate) {
		this.maturityDate = maturityDate;
	}
	public Integer getActualDays() {
		return actualDays;
	}
	public void setActualDays(Integer actualDays) {
		this.actualDays = actualDays;
	}
	
	
}

/*
 * Response pairing an operation status with the detail of one quota.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpStatus;

public class GetQuotaDetailResp {

	private  OpStatus			status;				// 操作状态信息

	/**
	 * Package-private, so classes in this package can read and write it without the accessors.
	 */
	QuotaUnit					quotaUnit;	// 额度详情 

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public QuotaUnit getQuotaUnit() {
		return quotaUnit;
	}

	public void setQuotaUnit(QuotaUnit quotaUnit) {
		this.quotaUnit = quotaUnit;
	}	
	
}

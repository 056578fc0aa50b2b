/*
 * Response carrying an operation status and the list of thresholds for a quota.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class GetThresholdDetailResp {

	private  OpStatus					status;				// 操作状态信息

	/**
	 * getThreshold hands back this same list, not a copy; it is null until set, so callers check
	 * it before iterating.
	 */
	private List<QuotaThreshold>	threshold;		// 额度阈值
		
	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<QuotaThreshold> getThreshold() {
		return threshold;
	}

	public void setThreshold(List<QuotaThreshold> threshold) {
		this.threshold = threshold;
	}
	
	
}

/*
 * Threshold list reply: an OpStatus plus the QuotaThreshold rows under threshold. Neither is
 * pre-created, so both read null when left out.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpStatus;
import java.util.List;

public class GetThresholdListResp {
	private OpStatus status;
	private List<QuotaThreshold> threshold;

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

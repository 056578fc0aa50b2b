/*
 * Quota value reply: an OpStatus and a list of QuotaValue entries. Neither is pre-created, so both
 * read null when the reply leaves them out.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpStatus;
import java.util.List;

public class GetQuotaValueResp {
	private OpStatus status;
	private List<QuotaValue> quotaValue;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<QuotaValue> getQuotaValue() {
		return quotaValue;
	}

	public void setQuotaValue(List<QuotaValue> quotaValue) {
		this.quotaValue = quotaValue;
	}
}

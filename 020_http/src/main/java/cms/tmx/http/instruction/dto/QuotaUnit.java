/*
 * Wraps a single Quota, which stays null until setQuota is called.
 */
package cms.tmx.http.instruction.dto;

/**
 * Detail of one quota as the quota settings service returns it.
 */
public class QuotaUnit {
	private Quota quota;

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
	}
}

/*
 * Pairs a quotaId with its current value. The value is a primitive double, so an unset value reads
 * as 0.
 */
package cms.tmx.http.instruction.dto;

/**
 * Current value of a quota.
 */
public class QuotaValue {
	private Integer quotaId;
	private double value;

	public Integer getQuotaId() {
		return quotaId;
	}

	public void setQuotaId(Integer quotaId) {
		this.quotaId = quotaId;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}

/*
 * Pairs each limit with its author: compVal goes with compAuthor and deptVal with deptAuthor. The
 * limits are primitive doubles, so an unset limit reads as 0 rather than null, while quotaId is an
 * Integer and can be null.
 */
package cms.tmx.http.instruction.dto;

/**
 * Thresholds of a quota: the company and department limits and who set them.
 */
public class QuotaThreshold {
	private Integer quotaId;
	private double compVal;
	private double deptVal;
	private String compAuthor;
	private String deptAuthor;

	public Integer getQuotaId() {
		return quotaId;
	}

	public void setQuotaId(Integer quotaId) {
		this.quotaId = quotaId;
	}

	public double getCompVal() {
		return compVal;
	}

	public void setCompVal(double compVal) {
		this.compVal = compVal;
	}

	public double getDeptVal() {
		return deptVal;
	}

	public void setDeptVal(double deptVal) {
		this.deptVal = deptVal;
	}

	public String getCompAuthor() {
		return compAuthor;
	}

	public void setCompAuthor(String compAuthor) {
		this.compAuthor = compAuthor;
	}

	public String getDeptAuthor() {
		return deptAuthor;
	}

	public void setDeptAuthor(String deptAuthor) {
		this.deptAuthor = deptAuthor;
	}
}

/*
 * Request carrying only the id of the job to delete.
 */
package cms.tmx.http.api.pricingit;

public class DeleteJobReq {
	private String jobId;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}

/*
 * Request carrying only the id of the job to stop.
 */
package cms.tmx.http.api.pricingit;

public class StopJobReq {
	private String jobId;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}

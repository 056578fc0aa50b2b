/*
 * One job as a single object: its id and name, the JobParams it runs with, and its JobStatus. All
 * four are plain references, null until set, and nothing here keeps params and status in step.
 */
package cms.tmx.http.api.pricingit;

public class Job {
	private String jobId;
	private String jobName;
	private JobParams params;
	private JobStatus status;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public JobParams getParams() {
		return params;
	}

	public void setParams(JobParams params) {
		this.params = params;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
}

/*
 * Gson request body that names a job by its id and carries its parameters, serialized under the
 * JSON keys job_id and job_params.
 */
package cms.tmx.http.api.pricingit;

import com.google.gson.annotations.SerializedName;

public class UpdateJobReq {

	@SerializedName("job_id")
	private String jobId;

	@SerializedName("job_params")
	private JobParams params;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public JobParams getParams() {
		return params;
	}

	public void setParams(JobParams params) {
		this.params = params;
	}
}

/*
 * Request to run one job, identified by job_id, with a run_once value carried as a String.
 */
package cms.tmx.http.api.pricingit;

import com.google.gson.annotations.SerializedName;

public class RunJobReq {
   @SerializedName("job_id")
   private String jobId;
   @SerializedName("run_once")
   private String runOnce;


	public String getJobId() {
		return jobId;
	}


	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

}

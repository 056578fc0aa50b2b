/*
 * Job listing request carrying only a job id, sent as job_id.
 */
package cms.tmx.http.api.pricingit;

import com.google.gson.annotations.SerializedName;

public class ListJobsReq {
   @SerializedName("job_id")
	private String jobId;

}

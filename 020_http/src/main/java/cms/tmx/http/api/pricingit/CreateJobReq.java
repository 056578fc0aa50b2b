/*
 * Request to create a pricing job. Gson writes it under the snake_case keys request_id, job_name
 * and job_params, and the job_params value is the nested JobParams object describing what the job
 * prices.
 */
package cms.tmx.http.api.pricingit;

import com.google.gson.annotations.SerializedName;

public class CreateJobReq {
  @SerializedName("request_id")
  private String requestId;
  @SerializedName("job_name")
  private String jobName;
  @SerializedName("job_params")
  private JobParams params;
  public String getRequestId() {
    return requestId;
  }
  public void setRequestId(String requestId) {
    this.requestId = requestId;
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


}

/*
 * HTTP client for the pricing job service. init extends the base url from HttpService with the
 * service path. Each public method serializes its request to JSON, posts it through doPost under
 * the matching remote method name and parses the reply with Gson. Replies that parse to a status
 * go to checkStatus. createJob and listJobs each handle an absent reply before that check.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PricingItServiceApi extends HttpService {
	/**
	 * A single builder with default settings; each job call creates a fresh Gson from it.
	 */
	private GsonBuilder builder = new GsonBuilder();

	@Inject
	private MConfService cs;

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		url += "/proto/pricingit/PricingItService";
	}

	public ListJobsResp listJobs(ListJobsReq listJobsReq) throws MException {
		Gson gson = new Gson();
		String body = gson.toJson(listJobsReq);

		String respBody = this.doPost("ListJobs", body);

		ListJobsResp resp = new ListJobsResp();

		resp = gson.fromJson(respBody, ListJobsResp.class);
		// No body parses to null, which the caller takes as "keep the list"; a reply's failed
		// status is raised as for the other calls.
		if (resp != null) {
			checkStatus(resp.getStatus());
		}

		return resp;
	}

	public OpStatus createJob(CreateJobReq createJobReq) throws MException {
		Gson gson = builder.create();
		String body = gson.toJson(createJobReq);

		String respBody = this.doPost("CreateJob", body);
		// When doPost returns null, no parsing happens and a locally built status with code 10 is
		// returned. checkStatus is not run on that status.
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		// The whole reply is mapped onto OpStatus, so the status fields must sit at the top level
		// of the JSON.
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
		return status;
	}

	/**
	 * The status is not returned, so the caller learns of a failure only through an exception.
	 */
	public void updateJob(UpdateJobReq updateJobReq) throws MException {
		Gson gson = builder.create();
		String body = gson.toJson(updateJobReq);

		String respBody = this.doPost("UpdateJob", body);

		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
	}

	public OpStatus deleteJob(DeleteJobReq deleteJobReq) throws MException {
		Gson gson = builder.create();
		String body = gson.toJson(deleteJobReq);

		String respBody = this.doPost("DeleteJob", body);

		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
		return status;
	}

	public OpStatus RunJob(RunJobReq runJobReq) throws MException {
		Gson gson = builder.create();
		String body = gson.toJson(runJobReq);

		String respBody = this.doPost("RunJob", body);

		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
		return status;
	}

	public OpStatus StopJob(StopJobReq stopJobReq) throws MException {
		Gson gson = builder.create();
		String body = gson.toJson(stopJobReq);

		String respBody = this.doPost("StopJob", body);

		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
		return status;
	}
}

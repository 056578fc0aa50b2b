/*
 * Reply to a job listing: an operation status plus the jobs, read from the singular JSON key job.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.OpStatus;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ListJobsResp {
	@SerializedName("status")
	private OpStatus status;

	/**
	 * The list starts empty, so add and getJobs never meet null on a reply built locally. Gson
	 * sets the list from the key when it parses a reply.
	 */
	@SerializedName("job")
	private List<Job> jobs = new ArrayList<Job>();

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public void add(Job job) {
		this.jobs.add(job);
	}

	public List<Job> getJobs() {
		return jobs;
	}

}

/*
 * Request for the tasks of a list of workflows, narrowed by a post id and a user id.
 */
package cms.tmx.http.workflow.dto;

import java.util.List;

public class GetWorkflowTasksReq {
	/**
	 * Null until set; no empty list is created here.
	 */
	private List<String> workflowIds;
	private String postId;
	private String userId;

	public List<String> getWorkflowIds() {
		return workflowIds;
	}

	public void setWorkflowIds(List<String> workflowIds) {
		this.workflowIds = workflowIds;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

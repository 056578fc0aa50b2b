/*
 * Request bean naming one workflow by its id; null until set.
 */
package cms.tmx.entity.web.workflow;


public class GetWorkflowLogReq {
	private String workflowId;

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
}

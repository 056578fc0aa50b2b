/*
 * Carries the data of one workflow task, tied to its workflow by id and to a NodeNew. All fields
 * start null, and each accessor only stores or returns the reference, with no checks.
 */
package cms.tmx.http.workflow.dto;

//统一作业
public class WorkflowTaskNew {
	private String taskId;
	private String taskName;
	/**
	 * Held as a single string, not a collection.
	 */
	private String permissibleList;
	private String workflowId;
	private String comments;
	private NodeNew node;
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	public NodeNew getNode() {
		return node;
	}
	public void setNode(NodeNew node) {
		this.node = node;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public String getPermissibleList() {
		return permissibleList;
	}
	public void setPermissibleList(String permissibleList) {
		this.permissibleList = permissibleList;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
}

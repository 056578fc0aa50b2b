package cms.tmx.entity.web.workflow;


public class WorkflowTask {
	private Node node;
	/**
	 * Held as a single String, not a list; any splitting into entries is left to its readers.
	 */
	private String permissibleList;
	private String taskId;
	private String comments;
	private String taskName;
	private String workflowId;

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public String getPermissibleList() {
		return permissibleList;
	}

	public void setPermissibleList(String permissibleList) {
		this.permissibleList = permissibleList;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
}

/*
 * Log entry for a workflow task, sent by recordTaskLog. The reply to that call is discarded.
 */
package cms.tmx.http.workflow.dto;

public class TaskLog {
	private String comments;
	private String nodeId;
	private String nodeName;
	/**
	 * A plain string, unlike the OpUser object used in the other requests.
	 */
	private String opUser;
	private String operate;
	/**
	 * No defaults, so gson leaves out unset fields.
	 */
	private String workflowId;
	
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getNodeId() {
		return nodeId;
	}
	
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public String getNodeName() {
		return nodeName;
	}
	
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	public String getOpUser() {
		return opUser;
	}
	
	public void setOpUser(String opUser) {
		this.opUser = opUser;
	}
	
	public String getOperate() {
		return operate;
	}
	
	public void setOperate(String operate) {
		this.operate = operate;
	}
	
	public String getWorkflowId() {
		return workflowId;
	}
	
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

}

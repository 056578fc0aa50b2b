/*
 * Holds one workflow's id, its list of tasks and whether it can be cancelled. The fields start as
 * an empty list, an empty string and false, so a new instance returns no nulls until a setter is
 * given one.
 */
package cms.tmx.http.workflow.dto;

import java.util.ArrayList;
import java.util.List;

//统一作业
public class WorkflowTaskListNew {
	private List<WorkflowTaskNew> taskList = new ArrayList<WorkflowTaskNew>();
	private String workflowId = "";
	private boolean canCancel = false;
	public List<WorkflowTaskNew> getTaskList() {
		return taskList;
	}
	/**
	 * Keeps the caller's list object rather than a copy, so later changes the caller makes to that
	 * list show up here.
	 */
	public void setTaskList(List<WorkflowTaskNew> taskList) {
		this.taskList = taskList;
	}
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	public boolean isCanCancel() {
		return canCancel;
	}
	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}
}

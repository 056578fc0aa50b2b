/*
 * Groups the tasks of one workflow with its id and whether it can be cancelled;
 * GetWorkflowCurrentTaskResp holds a list of these.
 */
package cms.tmx.entity.web.workflow;

import java.util.ArrayList;
import java.util.List;

public class WorkflowTaskList {

	/**
	 * Defaults are an empty list, "" and false, so an instance that is never filled in reads as
	 * having no tasks and not cancellable.
	 */
	private List<WorkflowTask> taskList = new ArrayList<>();
	private String workflowId = "";
	private boolean canCancel = false;
	public List<WorkflowTask> getTaskList() {
		return taskList;
	}
	public void setTaskList(List<WorkflowTask> taskList) {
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

/*
 * Request body for updating a hedge task: the acting operator, the task info and a service type
 * string.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class UpdateHedgeTaskReq {

	private OpUser opUser;
	private HedgeTaskInfo taskInfo;
	private String serviceType;

	/**
	 * Copies only the operator and the task info from the argument, by reference, so both requests
	 * then share those objects; serviceType keeps its current value.
	 */
	public void update(UpdateHedgeTaskReq updateHedgeTaskReq) {
		setOpUser(updateHedgeTaskReq.getOpUser());
		setTaskInfo(updateHedgeTaskReq.getTaskInfo());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public HedgeTaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(HedgeTaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
}

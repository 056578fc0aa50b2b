/*
 * Request holding an OpUser, a list of task ids and a service type, with getters, setters and an
 * update method that copies values from another request.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

import java.util.List;

public class StopHedgeTasksReq {
	private OpUser	opUser;
	private List<String>	taskId;
	private	String	serviceType;


	/**
	 * Copies only opUser and the taskId list reference from item, so serviceType keeps its current
	 * value; a null item throws NullPointerException.
	 */
	public void update(StopHedgeTasksReq item) {
		this.setOpUser(item.getOpUser());
		this.setTaskId(item.getTaskId());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public List<String> getTaskId() {
		return taskId;
	}

	public void setTaskId(List<String> taskId) {
		this.taskId = taskId;
	}
	
	public	String	getServiceType() {
		return	serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
}

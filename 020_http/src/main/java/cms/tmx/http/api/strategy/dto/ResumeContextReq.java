/*
 * Holds a resume-context request: the operating user, the context ids to resume and an
 * ExecModeType, each with a getter and setter.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class ResumeContextReq {
	OpUser opUser;
	/**
	 * Starts empty, so ids can be added through getContextId() without a null check.
	 */
	List<String> contextId = new ArrayList<>();
	ExecModeType execModeType;
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public List<String> getContextId() {
		return contextId;
	}
	public void setContextId(List<String> contextId) {
		this.contextId = contextId;
	}
	public ExecModeType getExecModeType() {
		return execModeType;
	}
	public void setExecModeType(ExecModeType execModeType) {
		this.execModeType = execModeType;
	}


}

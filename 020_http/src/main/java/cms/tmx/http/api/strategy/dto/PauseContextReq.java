/*
 * Requests a pause of strategy contexts, giving the user, the context ids and the execution mode.
 * contextId starts as an empty list, and getContextId returns that same list, so ids added to it
 * stay in the request.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class PauseContextReq {

	OpUser opUser;
	List<String> contextId = new ArrayList<>();
	ExecModeType execModeType; // 请求执行模式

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

/*
 * Replies to a pause request with an overall status and a per-context status list. The list stays
 * null until setCtxStatus is called.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class PauseContextResp {

	OpStatus status;
	List<CtxStatus> ctxStatus;

	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public List<CtxStatus> getCtxStatus() {
		return ctxStatus;
	}
	public void setCtxStatus(List<CtxStatus> ctxStatus) {
		this.ctxStatus = ctxStatus;
	}
}

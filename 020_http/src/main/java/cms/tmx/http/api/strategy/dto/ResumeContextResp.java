/*
 * Holds the reply to a resume-context request: an overall OpStatus plus a list of CtxStatus
 * entries.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class ResumeContextResp {
	
	OpStatus status;
	/**
	 * Unlike the request lists, this one has no initialiser, so getCtxStatus() returns null until
	 * it is set.
	 */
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

/*
 * Holds an operation status plus a list of CtxResp entries. Both fields are package-private, start
 * null and change only through plain setters.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class StopContextResp {
	OpStatus status ;	
	List<CtxResp> ctxResp;
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus opstatus) {
		this.status = opstatus;
	}
	public List<CtxResp> getCtxResp() {
		return ctxResp;
	}
	public void setCtxResp(List<CtxResp> ctxResp) {
		this.ctxResp = ctxResp;
	}
}

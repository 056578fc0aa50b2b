/*
 * Pairs a context id with an integer status code; an unset status reads as zero, so zero cannot be
 * told apart from missing.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * Status of one strategy context after a pause or resume.
 */
public class CtxStatus {
	private String contextId;
	private int status;

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}

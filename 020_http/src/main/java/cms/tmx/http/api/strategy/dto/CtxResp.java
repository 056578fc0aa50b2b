/*
 * Reply for a strategy context action, carrying an integer status and the algo and context ids it
 * refers to; fields default to zero or null.
 */
package cms.tmx.http.api.strategy.dto;

public class CtxResp {
	private int status;
	private String algoId;
	private String contextId;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAlgoId() {
		return algoId;
	}

	public void setAlgoId(String algoId) {
		this.algoId = algoId;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}
}

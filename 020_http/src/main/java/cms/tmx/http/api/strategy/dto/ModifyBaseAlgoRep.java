/*
 * Reply holder for an algo modify: integer return code and message, the same shape as the cancel
 * reply.
 */
package cms.tmx.http.api.strategy.dto;

public class ModifyBaseAlgoRep {
	private int retCode;
	private String retMsg;

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}
}

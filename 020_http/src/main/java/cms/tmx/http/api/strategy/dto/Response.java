/*
 * Reply to an algo order call: the algo order id it concerns, and a return code with a message.
 * retCode reads 0 when never set.
 */
package cms.tmx.http.api.strategy.dto;

public class Response {
	private String algoOrderId;
	private int retCode;
	private String retMsg;

	public String getAlgoOrderId() {
		return algoOrderId;
	}

	public void setAlgoOrderId(String algoOrderId) {
		this.algoOrderId = algoOrderId;
	}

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

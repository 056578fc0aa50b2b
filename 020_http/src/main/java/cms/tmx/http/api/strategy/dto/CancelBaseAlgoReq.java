/*
 * Request to cancel an algorithm order, addressed by engine name and algoOrderId. It carries a
 * reqId and a CancelReqInfo naming the account, algorithm, user and business account.
 */
package cms.tmx.http.api.strategy.dto;

public class CancelBaseAlgoReq {
	String engineName;
	String algoOrderId;
	String reqId;
	CancelReqInfo reqInfo;
	
	public String getEngineName() {
		return engineName;
	}
	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}
	public String getAlgoOrderId() {
		return algoOrderId;
	}
	public void setAlgoOrderId(String algoOrderId) {
		this.algoOrderId = algoOrderId;
	}
	public String getReqId() {
		return reqId;
	}
	public void setReqId(String reqId) {
		this.reqId = reqId;
	}
	public CancelReqInfo getReqInfo() {
		return reqInfo;
	}
	public void setReqInfo(CancelReqInfo reqInfo) {
		this.reqInfo = reqInfo;
	}
	
	
}

/*
 * The request to modify a running algo order: it names the engine and the algo order, carries a
 * request id, and wraps the changes in a ModifyReqInfo.
 */
package cms.tmx.http.api.strategy.dto;

public class ModifyBaseAlgoReq {
	String engineName;
	String algoOrderId;
	String reqId;
	/**
	 * Holds the changes themselves. The three strings above only pick out the target and the
	 * request.
	 */
	ModifyReqInfo reqInfo;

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

	public ModifyReqInfo getReqInfo() {
		return reqInfo;
	}

	public void setReqInfo(ModifyReqInfo reqInfo) {
		this.reqInfo = reqInfo;
	}

}

/*
 * Request to start an algorithm order on a named engine. It names the engine and the algorithm and
 * carries a reqId string, the order Detail and the operating user.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class BaseAlgoOrderReq {
	String engineName;
	String algoName;
	/**
	 * reqId is stored as given; nothing here generates it or checks it.
	 */
	String reqId;
	Detail detail;
	OpUser opUser;
	
	public String getEngineName() {
		return engineName;
	}
	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}
	public String getAlgoName() {
		return algoName;
	}
	public void setAlgoName(String algoName) {
		this.algoName = algoName;
	}
	public String getReqId() {
		return reqId;
	}
	public void setReqId(String reqId) {
		this.reqId = reqId;
	}
	public Detail getDetail() {
		return detail;
	}
	public void setDetail(Detail detail) {
		this.detail = detail;
	}
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	
	
}

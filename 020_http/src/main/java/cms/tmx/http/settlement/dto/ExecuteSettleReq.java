/*
 * Request body for the settlement execute call, holding the operator and the number of the step to
 * run; gson maps the fields by name.
 */
package cms.tmx.http.settlement.dto;

import cms.tmx.http.api.OpUser;

public class ExecuteSettleReq {

	//请求用户信息
	OpUser opUser;
	//清算步骤编号
	String stepNo;
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getStepNo() {
		return stepNo;
	}
	public void setStepNo(String stepNo) {
		this.stepNo = stepNo;
	}
	
	
	
	
}

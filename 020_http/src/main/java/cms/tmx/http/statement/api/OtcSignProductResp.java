/*
 * Reply of OTC agreement signing. RouterServiceApi checks opStatus and returns signId; contractNo
 * is parsed but not read by that service.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpStatus;

public class OtcSignProductResp {

	private OpStatus opStatus;
	
	private String signId;
	
	private String contractNo;

	public OpStatus getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(OpStatus opStatus) {
		this.opStatus = opStatus;
	}

	public String getSignId() {
		return signId;
	}

	public void setSignId(String signId) {
		this.signId = signId;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}
	
	
}

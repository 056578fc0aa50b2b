/*
 * Reply of the OTC fund agreement query. RouterServiceApi checks opStatus and returns needSign;
 * specialAttr is parsed but not read by that service.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpStatus;

public class OtcQueryProductResp {

	OpStatus opStatus;
	
	boolean needSign;
	
	String specialAttr;
	
	public OpStatus getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(OpStatus opStatus) {
		this.opStatus = opStatus;
	}

	public boolean isNeedSign() {
		return needSign;
	}

	public void setNeedSign(boolean needSign) {
		this.needSign = needSign;
	}

	public String getSpecialAttr() {
		return specialAttr;
	}

	public void setSpecialAttr(String specialAttr) {
		this.specialAttr = specialAttr;
	}
	
	
}

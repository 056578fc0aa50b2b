/*
 * Reply to an account-agreement query: an int code, a reason text and the list of AccntAggreement
 * records. Every field is a plain holder with no checks, and data stays null until set.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.accnt.dto.AccntAggreement;
import java.util.List;

public class GetAccntAggreementResp {
	private int code;
	private String reason;
	private List<AccntAggreement> data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public List<AccntAggreement> getData() {
		return data;
	}

	public void setData(List<AccntAggreement> data) {
		this.data = data;
	}
}

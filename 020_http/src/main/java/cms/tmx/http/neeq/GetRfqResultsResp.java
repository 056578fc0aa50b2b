/*
 * Response listing quote request results: a code and reason, the RfqResult records in data, and a
 * total that is carried separately rather than derived from the list size. It has the same shape
 * as GetCreationsResp.
 */
package cms.tmx.http.neeq;

import java.util.List;

public class GetRfqResultsResp {
	private int code;
	private String reason;
	private List<RfqResult> data;
	private int total;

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

	public List<RfqResult> getData() {
		return data;
	}

	public void setData(List<RfqResult> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}

/*
 * Response carrying only a result code and reason; it holds no order list.
 */
package cms.tmx.http.neeq;

public class GetOrdersResp {
	private int code;
	private String reason;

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
}

/*
 * Besides status and reason it carries a string code and a message. All strings start null and
 * status starts at 0. The service classes parse replies into this type, or read it out of larger
 * replies, and pass it to checkStatus. TradeServiceApi returns it whole, so callers can read data.
 */
package cms.tmx.http.api;

/**
 * Status of a REST reply: status 1 or 11 is success (see HttpService.checkStatus), reason tells
 * why not, data carries what the call returns beside the status (e.g. a new id).
 */
public class OpStatus {
	private int status;
	private String reason;
	private String code;
	private String message;
	private String data;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

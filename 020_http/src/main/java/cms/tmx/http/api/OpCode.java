/*
 * Two-field result holder. ok defaults to false, so a fresh instance reads as failed until it is
 * set.
 */
package cms.tmx.http.api;

/**
 * Result code of an operation: ok, or the reason it failed.
 */
public class OpCode {
	private boolean ok;
	private String reason;

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}

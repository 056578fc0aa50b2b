/*
 * Holds the success flag, message and result value returned to the web page; only setters are
 * present, the fields being read by the JSON conversion.
 */
package cms.tmx.jxb;

/**
 * 回给网页的操作结果，由gson转为json：success、message、res。
 */
public class OpResult<T> {
	private boolean success;
	private String message;
	private T res;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRes(T res) {
		this.res = res;
	}

	/**
	 * Sets the message and the flag in one call; res is left as it was.
	 */
	public void setResult(String message, boolean success) {
		this.message = message;
		this.success = success;
	}
}

/*
 * Wraps a typed payload with a code and a message; reqSuccess compares only the code with SUCCESS.
 */
package cms.tmx.entity.web.resp;

/**
 * Envelope of the web services' JSON answers: a status code (0 is success), a message and the
 * payload.
 */
public class ResponseData<T> {
	public static final int SUCCESS = 0;
	/**
	 * Starts at -1 rather than SUCCESS, so a response whose code was never filled in reports
	 * failure.
	 */
	private int code = -1;
	private String message;
	private T res;

	public boolean reqSuccess() {
		return code == SUCCESS;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getRes() {
		return res;
	}

	public void setRes(T res) {
		this.res = res;
	}
}

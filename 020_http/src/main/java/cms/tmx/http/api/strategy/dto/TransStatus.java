/*
 * Ties each transfer status to a one-digit string code, from "0" for undefined through "6" for
 * done. getValue returns that code.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * Status of a transfer; values as BsDict.TRANS_STATUS_*.
 */
public enum TransStatus {
	TRANS_STATUS_UNDEFINED("0"),
	/**
	 * The PENDDING spelling is part of the constant names, so any code that refers to these
	 * constants must use it as written.
	 */
	TRANS_STATUS_PENDDING_NEW("1"),
	TRANS_STATUS_NEW("2"),
	TRANS_STATUS_REJECTED("3"),
	TRANS_STATUS_PENDDING_CANCEL("4"),
	TRANS_STATUS_CANCELLED("5"),
	TRANS_STATUS_DONE("6");

	private final String value;

	private TransStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

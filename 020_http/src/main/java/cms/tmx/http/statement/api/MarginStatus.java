/*
 * Maps credit control codes to display text through a linear lookup that falls back to the code
 * itself.
 */
package cms.tmx.http.statement.api;

/**
 * Credit control status of an underlying security, by code, with its display text.
 */
public enum MarginStatus {
	NORMAL("0", "正常"),
	SUSPENDED("1", "暂停"),
	CANCELLED("2", "作废");

	private final String code;
	private final String des;

	private MarginStatus(String code, String des) {
		this.code = code;
		this.des = des;
	}

	public String getCode() {
		return code;
	}

	public String getDes() {
		return des;
	}

	/**
	 * Display text for a code; an unknown code is returned as it is.
	 */
	public static String getDesByCode(String code) {
		for (MarginStatus s : values()) {
			// Calls equals on the constant's code, so a null argument matches nothing and the
			// method returns null.
			if (s.code.equals(code)) {
				return s.des;
			}
		}
		return code;
	}
}

/*
 * Each constant carries a string code returned by getValue: "0" for LEG_MODE_UNDEFINED, "1" for
 * LEG_MODE_SINGLE and "2" for LEG_MODE_LIST.
 */
package cms.tmx.http.query;

/**
 * Leg mode of an order: single order or one leg of a list.
 */
public enum LegMode {
	LEG_MODE_UNDEFINED("0"),
	LEG_MODE_SINGLE("1"),
	LEG_MODE_LIST("2");

	private final String value;

	private LegMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

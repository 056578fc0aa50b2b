/*
 * getValue returns the int code: 0 when undefined, 1 for external, 2 for a sub account.
 */
package cms.tmx.http.base;

/**
 * Account level: external (the exchange-facing account) or sub account.
 */
public enum AccntLevel {
	ACCNT_LEVEL_UNDEFINED(0),
	ACCNT_LEVEL_EXT(1),
	ACCNT_LEVEL_SUB(2);

	private final int value;

	private AccntLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

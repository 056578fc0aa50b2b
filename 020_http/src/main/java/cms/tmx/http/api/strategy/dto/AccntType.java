/*
 * Maps each account type to a fixed integer code, read through getValue: undefined 0, cash 1,
 * securities 2.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * Account type: cash account or securities account.
 */
public enum AccntType {
	ACCNT_TYPE_UNDEFINED(0),
	ACCNT_TYPE_CASH(1),
	ACCNT_TYPE_SEC(2);

	private final Integer value;

	private AccntType(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}

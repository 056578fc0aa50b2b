/*
 * Maps each trade method constant to its string code, and getValue returns that code.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * Trade method of a deal; values are the wire codes (BsDict.TRADE_METHOD_DEF is "48").
 */
public enum TradeMethod {
	/**
	 * The undefined constant carries "0" as the code for a method that was not set.
	 */
	TRADE_METHOD_UNDEFINED("0"),
	TRADE_METHOD_DEF("48");

	private final String value;

	private TradeMethod(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

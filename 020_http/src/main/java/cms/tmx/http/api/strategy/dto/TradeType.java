/*
 * Numbers each kind of position change. getValue gives the boxed Integer code, from 0 for
 * undefined up to 3 for reset.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * Kind of a position change.
 */
public enum TradeType {
	kTradeTypeUndefined(0),
	kTradeTypeTrade(1),
	kTradeTypeTransfer(2),
	kTradeTypeReset(3);

	private final Integer value;

	private TradeType(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}

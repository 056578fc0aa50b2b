/*
 * Numbers order-book price levels: sell levels 10 down to 1 take codes 1 to 10, buy levels 1 to 10
 * take codes 11 to 20, last, previous-close and opening prices take 21 to 23, and min and max take
 * 99 and 100.
 */
package cms.tmx.http.condition.dto;

public enum PriceLevel {
	PRICE_UNDEFINE(0),
	PRICE_SELL_10(1), PRICE_SELL_9(2), PRICE_SELL_8(3),PRICE_SELL_7(4),PRICE_SELL_6(5),
	PRICE_SELL_5(6), PRICE_SELL_4(7), PRICE_SELL_3(8),PRICE_SELL_2(9),PRICE_SELL_1(10),

	PRICE_BUY_1(11), PRICE_BUY_2(12), PRICE_BUY_3(13),PRICE_BUY_4(14),PRICE_BUY_5(15),
	PRICE_BUY_6(16), PRICE_BUY_7(17), PRICE_BUY_8(18),PRICE_BUY_9(19),PRICE_BUY_10(20),

	PRICE_LAST_PRICE(21),PRICE_PRE_CLOSE(22), PRICE_CUR_OPEN(23),

	PRICE_MIN(99), PRICE_MAX(100);

    private int value;

    private PriceLevel(int val) {
        setValue(val);
    }

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}

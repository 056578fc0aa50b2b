/*
 * Maps order-type codes to enum constants. It writes the code to JSON and reads back either a code
 * or a constant name, in the same way as the order-status enum.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.utils.GsonEnum;
import cms.tmx.utils.StringUtils;

/**
 * order type
 * 
 * 1. http api
 * 
 * 2. strategy service
 * 
 */

public enum OrdType implements GsonEnum<OrdType> {
	ORD_TYPE_UNDEFINED("0", "未定义0"), ORD_TYPE_MARKET("49", "市价"), ORD_TYPE_LIMIT("50", "限价"), ORD_TYPE_STOP("51"), ORD_TYPE_STOP_LIMIT("52"), ORD_TYPE_WITH_OR_WITHOUT("54"), ORD_TYPE_LIMIT_WITH_OR_WITHOUT("56"), ORD_TYPE_ON_BASIS("57"), ORD_TYPE_PREVIOUSLY_QUOTED("68"), ORD_TYPE_PREVIOUSLY_INDICATED("69"), ORD_TYPE_FOREX_SWAP("71"), ORD_TYPE_MARKET_IF_TOUCHED("74"), ORD_TYPE_MARKET_WITH_LEFT_OVER_AS_LIMIT("75"), ORD_TYPE_PREVIOUS_FUND_VALUATION_POINT("76"), ORD_TYPE_NEXT_FUND_VALUATION_POINT("77"), ORD_TYPE_PEGGED("80"), ORD_TYPE_COUNTER_ORDER_SELECTION("81"), ORD_TYPE_BEST("82"), ORD_TYPE_LAST("83"), ORD_TYPE_NULL("84"), ORD_TYPE_ONE_CLICK("98", "成交确认"), ORD_TYPE_INNOVATE_FIX_PRICE("99");

	private String value;
	private String des;

	/**
	 * Constants built with the one-argument constructor never set des, so toString returns null
	 * for them, for example for ORD_TYPE_STOP.
	 */
	@Override
	public String toString() {
		return des;
	}

	private OrdType(String value, String des) {
		this.value = value;
		this.des = des;
	}

	private OrdType(String value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * equals is called on each constant's code, so a null argument matches nothing and yields
	 * ORD_TYPE_UNDEFINED.
	 */
	public static OrdType get(String value) {
		for (OrdType item : OrdType.values()) {
			if (item.getValue().equals(value)) {
				return item;
			}
		}
		return ORD_TYPE_UNDEFINED;
	}
	
	@Override
	public String serialize() {
		return getValue();
	}
	
	@Override
	public OrdType deserialize(String jsonEnum) {
		// Text that StringUtils.isNum accepts, or exactly "0", goes through get, so "50" gives
		// ORD_TYPE_LIMIT. Any other text is taken as a constant name for Enum.valueOf.
		return StringUtils.isNum(jsonEnum) ? OrdType.get(jsonEnum) : ("0".equals(jsonEnum)) ? OrdType.get(jsonEnum)
				: Enum.valueOf(OrdType.class, jsonEnum);
	}
}

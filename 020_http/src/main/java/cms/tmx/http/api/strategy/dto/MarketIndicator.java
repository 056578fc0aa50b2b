/*
 * Maps credit trading actions across three forms: a display description, a symbolic value and a
 * numeric code string. The static lookups scan every constant and return "" when nothing matches.
 * For example, getValue("3") gives "CASH_BUY" and getCode("CASH_BUY") gives "3".
 */
package cms.tmx.http.api.strategy.dto;

public enum MarketIndicator {

	KCREDIT_PLEGDE_BUY("担保品买入","PLEDGE_BUY","1"),
	KCREDIT_PLEGDE_SELL("担保品卖出","PLEDGE_SELL","2"),
	KCREDIT_CASH_BUY("融资买入","CASH_BUY","3"),
	KCREDIT_CASH_SELL_PAYOFF("卖券还款","CASH_SELL_PAYOFF","5"),
	KCREDIT_POS_SELL("融券卖出","POS_SELL","6"),
	KCREDIT_POS_BUY_PAYOFF("买券还券","POS_BUY_PAYOFF","8"),
	KCREDIT_PLEGDE_IN("担保品划入","PLEDGE_IN","10"),
	KCREDIT_PLEGDE_OUT("担保品划出","PLEDGE_OUT","11"),
	KCREDIT_VOUCHER_PAYOFF("现券还券","VOUCHER_PAYOFF","13"),
	KCREDIT_CASH_PAYOFF("直接还款","CASH_PAYOFF","14");
	private String desc;
	private String value;
	private String code;

	/**
	 * Matches on code with code.equals(arg), so a null argument finds no match and yields ""
	 * rather than throwing.
	 */
	public static String getValue(String code) {
		for(MarketIndicator extra : MarketIndicator.values()) {
			if(extra.code.equals(code)) {
				return extra.value;
			}
		}
		return "";
	}
	public static String getCode(String value) {
		for(MarketIndicator extra : MarketIndicator.values()) {
			if(extra.value.equals(value)) {
				return extra.code;
			}
		}
		return "";
	}	
	/**
	 * Keyed by the symbolic value, not by the code. getDesc("3") therefore returns "", while
	 * getDesc("CASH_BUY") returns that constant's description.
	 */
	public static String getDesc(String value) {
		for(MarketIndicator extra : MarketIndicator.values()) {
			if(extra.value.equals(value)) {
				return extra.desc;
			}
		}
		return "";
	}
	
	MarketIndicator(String desc,String value,String code) {
		this.desc=desc;
		this.code=code;
		this.value=value;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * The setters change a shared enum constant, so the change affects every later static lookup
	 * in the whole process.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}

/*
 * Pairs each business type with a code string and a Chinese description. This enum has no method
 * that finds a type by its code, so mapping a code back means scanning values() and comparing
 * getCode().
 */
package cms.tmx.entity.web.workflow;

public enum WorkflowBusinessType {
	TYPE_BUY_OPEN("30","买开"), //买开仓
	TYPE_BUY_CLOSE("31","买平"), //买平仓
	TYPE_SELL_OPEN("32","卖开"), //卖开仓
	TYPE_SELL_CLOSE("33","卖平"), //卖平仓
	TYPE_BUY("49","买入"), //买入
	TYPE_SELL("50","卖出"), //卖出
	TYPE_REN_GOU("68","认购"), //认购
	TYPE_SHU_HUI("69","赎回"), //赎回
	TYPE_ISSUE("72","申购"), // 申购
	TYPE_FEN_HONG("73","分红"), // 分红
	TYPE_RU_ZHI("82","入质"), //入质
	TYPE_CHU_ZHI("83","出质"), //出质
	TYPE_TRANSFER("136","转换"), // 转换
	TYPE_PROVISTON("141","业绩计提"), //业绩计提
	TYPE_CREDIT_PLEDGE_BUY("300","担保品买入"), // 担保品买入
	TYPE_CREDIT_PLEDGE_SELL("301","担保品卖出"), // 担保品卖出
	TYPE_CREDIT_PLEDGE_IN("302","担保品划入"), // 担保品划入
	TYPE_CREDIT_PLEDGE_OUT("303","担保品划出"), // 担保品划出
	TYPE_CREDIT_CASH_BUY("304","融资买入"), //融资买入
	TYPE_CREDIT_POS_SELL("305","融券卖出"), //融券卖出
	TYPE_CREDIT_CASH_SELL_PAYOFF("306","卖券还款"), // 卖券还款
	TYPE_CREDIT_POS_BUY_PAYOFF("307","买券还券"), // 买券还券
	/**
	 * The description here starts with a space, and getDes returns it with that space included.
	 */
	TYPE_CREDIT_VOUCHER_PAYOFF("308"," 现券还券"),//现券还券
	TYPE_CREDIT_CASH_PAYOFF("309","直接还款"); //直接还款

	private String code;
	private String des;
	WorkflowBusinessType(String code, String des) {
		this.code = code;
		this.des = des;
	}

	public String getCode() {
		return code;
	}

	/**
	 * This setter and setDes change a shared enum constant, so the new value is seen by every user
	 * of that constant for the rest of the run.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

}

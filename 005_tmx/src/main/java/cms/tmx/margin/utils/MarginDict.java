/*
 * Gathers margin-trading dictionary constants on top of MxDict, so one class name reaches both the
 * shared keys and the margin keys. Template keys such as MARGIN_TRADE_COUNT_STG name a settings
 * group, while short codes like "1" are values inside one group. A code therefore only has meaning
 * next to its key: "1" is a by-quantity basket strategy, a pledge buy, a fund algo buy and a
 * security algo sell. Each trade direction pairs a numeric code with a _STR name. The ratio
 * families offer 100, 50, 33.33 and 25 as percentages of the whole, so a third of 900 taken as
 * 33.33 percent is 299.97, not 300.
 */
package cms.tmx.margin.utils;

import cms.tmx.define.MxDict;

/**
 * 融资融券相关Dict类型
 *
 */
public class MarginDict extends MxDict {
	/**
	 * This is the key of the general margin trade strategy template. It is separate from
	 * MARGIN_TRADE_COUNT_STG and from the algo buy and sell template keys, each of which has its
	 * own set of code values.
	 */
	public static final String MARGIN_TRADE_STG = "margin_trade_strategy";

	//篮子委托策略类型
	public static final String MARGIN_BASKET_STG = "margin_basket_strategy";

	/**
	 * This key names the basket strategy type group. BASKET_STRATEGY_TYPE_QUANTITY ("1", by
	 * quantity) is a value within it, and its text matches codes in other groups, so check the key
	 * before comparing the code.
	 */
	public static final String MARGIN_BASKET_STRATEGY_TYPE = "margin_basket_strategy_type";

	//篮子委托策略类型1:按数量
	public static final String BASKET_STRATEGY_TYPE_QUANTITY = "1";

	/** 融资买入 */
	public static final String MARGIN_PLEDGE_BUY = "1";
	/** 融资买入 */
	public static final String MARGIN_PLEDGE_BUY_STR = "PLEDGE_BUY";
	/**
	 * 融券卖出
	 */
	public static final String MARGIN_PLEDGE_SELL = "2";
	/**
	 * 融券卖出
	 */
	public static final String MARGIN_PLEDGE_SELL_STR = "PLEDGE_SELL";
	/** 买券还券 **/
	public static final String MARGIN_CASH_BUY = "3";
	/** 买券还券 **/
	public static final String MARGIN_CASH_BUY_STR = "CASH_BUY";
	/** 卖券还钱 **/
	public static final String MARGIN_POS_SELL = "6";
	/** 卖券还钱 **/
	public static final String MARGIN_POS_SELL_STR = "POS_SELL";
	/** 卖出归还资金 **/
	public static final String MARGIN_CASH_SELL_PAYOFF = "5";
	/** 卖出归还资金 **/
	public static final String MARGIN_CASH_SELL_PAYOFF_STR = "CASH_SELL_PAYOFF";
	/** 买入归还证券 **/
	public static final String MARGIN_POS_BUY_PAYOFF = "8";
	/** 买入归还证券 **/
	public static final String MARGIN_POS_BUY_PAYOFF_STR = "POS_BUY_PAYOFF";
	/** 卖券还券 */
	public static final String MARGIN_VOUCHER_PAYOFF = "13";
	/** 卖券还券 */
	public static final String MARGIN_VOUCHER_PAYOFF_STR = "VOUCHER_PAYOFF";
	/** 卖券还钱 */
	public static final String MARGIN_CASH_PAYOFF = "14";
	/** 卖券还钱 */
	public static final String MARGIN_CASH_PAYOFF_STR = "CASH_PAYOFF";
	/** T+1买入专项资金买担保券 */
	public static final String MARGIN_PLEDGE_IN = "10";
	/** T+1买入专项资金买担保券 */
	public static final String MARGIN_PLEDGE_IN_STR = "PLEDGE_IN";
	/** T+1卖专项资金买担保券 */
	public static final String MARGIN_PLEDGE_OUT = "11";
	/** T+1卖专项资金买担保券 */
	public static final String MARGIN_PLEDGE_OUT_STR = "PLEDGE_OUT";

	/** 融资融券交易--普通 */
	public static final String MARGIN_TRADE = "margin_trade";

	/** 融资融券交易2--普通同时买卖 */
	public static final String MARGIN_TRADE_TWO = "margin_trade_two";

	/** 融资买入交易-买券还券1 */
	public static final String MARGIN_TRADE_POS_BUY_PAYOFF = "margin_pos_buy_payoff";

	/** 融资融券交易-卖出归还资金 */
	public static final String MARGIN_TRADE_CASH_SELL_PAYOFF = "margin_cash_sell_payoff";

	/** 融资融券交易--现金 */
	public static final String MARGIN_CASH = "margin_cash";
	/** 融资融券交易--证券 */
	public static final String MARGIN_VOUCHER = "margin_voucher";

	/** 融资融券交易--转入转出 */
	public static final String MARGIN_TREANFER = "margin_transfer";
	
	/**
	 * 融资融券快速交易策略设置模板
	 */
	public static final String MARGIN_TRADE_COUNT_STG = "margin_trade_count_stg";

	//每次买卖执行的数量
	public static final String MARGIN_TRADE_COUNT_STG_OFTEN_COUNT = "1";

	/** 每次买卖执行的超额资产买入 */
	public static final String MARGIN_TRADE_COUNT_STG_ASSET = "2";

	/** 最大可买 */
	public static final String MARGIN_TRADE_COUNT_STG_CANBUY = "3";

	/** 最大可卖 */
	public static final String MARGIN_TRADE_COUNT_STG_CANSELL = "4";

	/** 每次买卖执行的资金卖出 */
	public static final String MARGIN_TRADE_COUNT_STG_OFTEN_MONEY = "5";

	/** 每次买卖执行的负债比率买入 */
	public static final String MARGIN_TRADE_COUNT_STG_LIABILITIES_RATE = "6";

	/** 每次执行的可用利用率卖出 */
	public static final String MARGIN_TRADE_COUNT_STG_AVL_RATE = "7";

	/** 每次执行的可用利用卖出 */
	public static final String MARGIN_TRADE_COUNT_STG_MELTABLE = "8";

	/** 每次执行的融资可卖卖出 */
	public static final String MARGIN_TRADE_COUNT_STG_MARGIN_CANSELL = "9";
	
	/**
	 * 融资融券算法买入策略模板
	 */
	public static final String MARGIN_TRADE_ALGO_BUY = "margin_trade_algo_buy";
	
	/**
	 * 融资融券算法买入策略按资金买入模板
	 */
	public static final String MARGIN_TRADE_ALGO_BUY_FUND = "1";
	
	/**
	 * 融资融券算法卖出策略模板
	 */
	public static final String MARGIN_TRADE_ALGO_SELL = "margin_trade_algo_sell";
	
	/**
	 * 融资融券算法卖出策略按证券数量卖出模板
	 */
	public static final String MARGIN_TRADE_ALGO_SELL_SEC = "1";
	
	/**
	 * 负债比率 全部
	 */
	public static final double LIABILITIES_ONE = 100;

	/**
	 * 负债比率 1/2
	 */
	public static final double LIABILITIES_TWO = 50;

	/**
	 * 负债比率 1/3
	 */
	public static final double LIABILITIES_THREE = 33.33;

	/**
	 * 负债比率 1/4
	 */
	public static final double LIABILITIES_FOUR = 25;

	/**
	 * 可用利用率 全部
	 */
	public static final double AVL_ONE = 100;

	/**
	 * 可用利用率 1/2
	 */
	public static final double AVL_TWO = 50;

	/**
	 * 可用利用率 1/3
	 */
	public static final double AVL_THREE = 33.33;

	/**
	 * 可用利用率 1/4
	 */
	public static final double AVL_FOUR = 25;

	/**
	 * 可用利用 全部
	 */
	public static final double MELTABLE_ONE = 100;

	/**
	 * 可用利用 1/2
	 */
	public static final double MELTABLE_TWO = 50;

	/**
	 * 可用利用 1/3
	 */
	public static final double MELTABLE_THREE = 33.33;

	/**
	 * 可用利用 1/4
	 */
	public static final double MELTABLE_FOUR = 25;

	/**
	 * 融资可卖 全部
	 */
	public static final double MARGIN_CANSELL_ONE = 100;

	/**
	 * 融资可卖 1/2
	 */
	public static final double MARGIN_CANSELL_TWO = 50;

	/**
	 * 融资可卖 1/3
	 */
	public static final double MARGIN_CANSELL_THREE = 33.33;

	/**
	 * 融资可卖 1/4
	 */
	public static final double MARGIN_CANSELL_FOUR = 25;
}

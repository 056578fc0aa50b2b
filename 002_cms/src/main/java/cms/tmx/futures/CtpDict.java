/*
 * String and integer constants for the futures module, added to those inherited from MxDict:
 * configuration keys and option codes, price type codes, permission and unit labels, order
 * direction keys and Chinese display labels.
 */
package cms.tmx.futures;

import cms.tmx.define.MxDict;

public class CtpDict extends MxDict
{	
	public static final String  FUTURES_COUNT_STG = "futures_count_stg";
	/* for futures count derivative */
	public static final String  TRADE_COUNT_STG_COUNT = "1";
	/**
	 * Four fixed counts in descending order: 10, 5, 2 and 1.
	 */
	public static final int COUNT_ONE = 10;
	public static final int COUNT_TWO = 5;
	public static final int COUNT_THREE = 2;
	public static final int COUNT_FOUR = 1;
	
	/**
	 * Key for the account distribution setting; its option codes are ACC_DIST_MODE_AVG ("1") and
	 * ACC_DIST_MODE_WEIGHT ("2").
	 */
	public static final String ACC_DIST_MODE = "acc_dist_mode";
	public static final String ACC_DIST_MODE_AVG = "1";
	public static final String ACC_DIST_MODE_WEIGHT = "2";
	
	/**
	 * Price type codes: two with the SH prefix and five with SZ.
	 */
	public static final String PRICE_TYPE_SH_1 = "SH1";
	public static final String PRICE_TYPE_SH_2 = "SH2";
	public static final String PRICE_TYPE_SZ_1 = "SZ1";
	public static final String PRICE_TYPE_SZ_2 = "SZ2";
	public static final String PRICE_TYPE_SZ_3 = "SZ3";
	public static final String PRICE_TYPE_SZ_4 = "SZ4";
	public static final String PRICE_TYPE_SZ_5 = "SZ5";
	
	/**
	 * Permission operation labels in Chinese: query, add, modify, delete and authorize.
	 */
	public static final String RIGHT_OPERATION_QUERY = "查询";
	public static final String RIGHT_OPERATION_ADD = "增加";
	public static final String RIGHT_OPERATION_UPDATE = "修改";
	public static final String RIGHT_OPERATION_DELETE = "删除";
	public static final String RIGHT_OPERATION_ASSIGN = "授权";
	
	public static final String FLOATUNIT_YUAN = "元";
	public static final String FLOATUNIT_PERCENTAGE = "%";
	
	public static final String ORDER_OPEN_BUY = "order_open_buy";	//开买
	public static final String ORDER_OPEN_SELL = "order_open_sell";	//开卖
	public static final String ORDER_CLOSE_BUY = "order_close_buy";	//平买
	public static final String ORDER_CLOSE_SELL = "order_close_sell";	//平卖
	public static final String ORDER_BUY = "order_buy";	//买
	public static final String ORDER_SELL = "order_sell";	//卖
	
	/* oc flag */
	public static final String OC_FLAG_OPEN_STR = "开仓";
	/**
	 * Holds the same text as ORDER_NOTICE_CLOSE, just as the open flag above matches
	 * ORDER_NOTICE_OPEN, so comparing against either constant gives the same result.
	 */
	public static final String OC_FLAG_CLOSE_STR = "平仓";
	public static final String OC_FLAG_CLOSEYESTERDAY_STR = "平昨";
	public static final String OC_FLAG_CLOSETODAY_STR = "平今";
	public static final String OC_FLAG_UNDEPEND_STR = "未定义";
	
	/* order notice */
	public static final String ORDER_NOTICE_BUY = "买入";
	public static final String ORDER_NOTICE_SELL = "卖出";
	public static final String ORDER_NOTICE_OPEN = "开仓";
	public static final String ORDER_NOTICE_CLOSE = "平仓";
	
	/* hedge flag */
	public static final String HEDGE_FLAG_DEF = "1";															//投机
	/**
	 * Labels for speculation, hedging and arbitrage; the code HEDGE_FLAG_DEF ("1") corresponds to
	 * the HEDGE_FLAG_ONE label.
	 */
	public static final String HEDGE_FLAG_ONE = "投机";
	public static final String HEDGE_FLAG_TWO = "套保";
	public static final String HEDGE_FLAG_FOUR = "套利";
}

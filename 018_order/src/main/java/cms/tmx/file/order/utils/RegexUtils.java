/*
 * Holds the field patterns of order file lines and one check per pattern, each passing its
 * constant to isMatch. Some checks share a pattern: isAMT uses DOUBLE_POSITIVE, isBS_FLAG uses
 * ENTRUST_BS and isCLIENT_LIST_SEQ uses CLIENT_SEQ, so changing a constant changes every check
 * that uses it.
 */
package cms.tmx.file.order.utils;

import java.util.regex.Pattern;

/**
 * Format checks for the fields of order file lines. Each check needs the whole value to match;
 * null never matches. Callers that allow a blank field test for it themselves.
 */
public class RegexUtils {
	/** 资金账号 */
	public static final String FUND_ACCOUNT = "[0-9]+";
	/** 市场: 1 上海, 2 深圳 */
	public static final String FUND_MARKET = "[12]";
	/** 股东代码 */
	public static final String STOCKHOLDER_CODE = "[a-zA-Z0-9]+[0-9]{9,10}";
	/** 价格, 至多三位小数 */
	public static final String PRICE = "\\d+(\\.\\d{1,3})?";
	/** 正数 */
	public static final String DOUBLE_POSITIVE = "(?=.*[1-9])\\d+(\\.\\d+)?";
	/** 买卖方向 */
	public static final String ENTRUST_BS = "[a-zA-Z@#!0-9]{1,2}";
	/** 正整数或0 */
	public static final String INTEGER_POSITIVE = "[1-9]\\d*|0";
	/** 证券代码 */
	public static final String STOCK_CODE = "[0-9]\\d{5}";
	/** 客户委托流水号/批号 */
	public static final String CLIENT_SEQ = "[^\\|]{1,30}";
	/** 组合编码 */
	public static final String PORTFOLIO_ID = "P[0-9]{7}";
	/** 合同号 */
	public static final String CONTRACT_NO = "[^\\|,]{1,64}";
	/**
	 * 1 to 16 letters or digits: "ABC123" passes, while a 17-character value or one with _ fails.
	 */
	public static final String ENG_NUM = "[A-Za-z0-9]{1,16}";
	public static final String ENG_NUM_20 = "[A-Za-z0-9]{1,20}";
	/** 信用交易类别, the codes of MarketIndicator */
	public static final String MARKET_INDICATOR = "1|2|3|5|6|8|10|11|13|14";
	public static final String DATASOURCE = "[A-Za-z0-9]{1,10}";
	/** 币种 */
	public static final String BZ = "\\d{2}";
	/**
	 * One or two digits: "07" passes and "100" fails; ENTRUST_METHOD has the same form.
	 */
	public static final String OPERATE_TYPE = "\\d{1,2}";
	/** 1 资金, 2 证券 */
	public static final String TANSFER_TYPE = "[12]";
	public static final String ENTRUST_METHOD = "\\d{1,2}";
	/**
	 * Unlike ENG_NUM_20, it also allows _.
	 */
	public static final String STOCK_TYPE = "[A-Za-z0-9_]{1,20}";
	public static final String QUERY_INDEX = "\\d+";
	/**
	 * 1 to 100 characters without , or |; an empty remark fails, so a blank one is for the caller
	 * to handle.
	 */
	public static final String REMARK = "[^,\\|]{1,100}";
	/**
	 * Like REMARK but also without whitespace, 1 to 32 characters.
	 */
	public static final String PWD = "[^,\\|\\s]{1,32}";
	/** yyyyMMdd */
	public static final String DATE = "\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])";
	/** HH:mm:ss */
	public static final String TIME = "([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d";

	/**
	 * Pattern.matches compiles regex on every call and needs the whole value to match: with PRICE,
	 * "10.5" passes while "10.5555" and "ten" fail.
	 */
	public static boolean isMatch(String regex, String value) {
		return value != null && Pattern.matches(regex, value);
	}

	public static boolean isFUND_ACCOUNT(String v) { return isMatch(FUND_ACCOUNT, v); }
	public static boolean isFUND_MARKET(String v) { return isMatch(FUND_MARKET, v); }
	/**
	 * At least ten characters ending in nine or ten digits: "A123456789" and "0000000005" pass.
	 */
	public static boolean isSTOCKHOLDER_CODE(String v) { return isMatch(STOCKHOLDER_CODE, v); }
	public static boolean isPRICE(String v) { return isMatch(PRICE, v); }
	/**
	 * The lookahead needs a nonzero digit somewhere: "0.01" passes, while "0.00" and "0" fail.
	 */
	public static boolean isDOUBLE_POSITIVE(String v) { return isMatch(DOUBLE_POSITIVE, v); }
	public static boolean isAMT(String v) { return isMatch(DOUBLE_POSITIVE, v); }
	public static boolean isENTRUST_BS(String v) { return isMatch(ENTRUST_BS, v); }
	public static boolean isBS_FLAG(String v) { return isMatch(ENTRUST_BS, v); }
	/**
	 * "0" and "12" pass, "012" fails.
	 */
	public static boolean isINTEGER_POSITIVE(String v) { return isMatch(INTEGER_POSITIVE, v); }
	/**
	 * Exactly six digits, e.g. "600000".
	 */
	public static boolean isSTOCK_CODE(String v) { return isMatch(STOCK_CODE, v); }
	/**
	 * Up to 30 characters of anything but |, so "file|1001|c1" fails.
	 */
	public static boolean isCLIENT_SEQ(String v) { return isMatch(CLIENT_SEQ, v); }
	public static boolean isCLIENT_LIST_SEQ(String v) { return isMatch(CLIENT_SEQ, v); }
	public static boolean isPORTFOLIO_ID(String v) { return isMatch(PORTFOLIO_ID, v); }
	public static boolean isCONTRACT_NO(String v) { return isMatch(CONTRACT_NO, v); }
	public static boolean isENG_NUM(String v) { return isMatch(ENG_NUM, v); }
	public static boolean isENG_NUM_20(String v) { return isMatch(ENG_NUM_20, v); }
	/**
	 * Only the listed codes pass: "10" passes, "4" fails.
	 */
	public static boolean isMARKET_INDICATOR(String v) { return isMatch(MARKET_INDICATOR, v); }
	public static boolean isDATASOURCE(String v) { return isMatch(DATASOURCE, v); }
	public static boolean isBZ(String v) { return isMatch(BZ, v); }
	public static boolean isOPERATE_TYPE(String v) { return isMatch(OPERATE_TYPE, v); }
	public static boolean isTANSFER_TYPE(String v) { return isMatch(TANSFER_TYPE, v); }
	public static boolean isENTRUST_METHOD(String v) { return isMatch(ENTRUST_METHOD, v); }
	public static boolean isSTOCK_TYPE(String v) { return isMatch(STOCK_TYPE, v); }
	public static boolean isQUERY_INDEX(String v) { return isMatch(QUERY_INDEX, v); }
	public static boolean isREMARK(String v) { return isMatch(REMARK, v); }
	public static boolean isPWD(String v) { return isMatch(PWD, v); }
	/**
	 * Checks the digit ranges only: month 01 to 12 and day 01 to 31.
	 */
	public static boolean isDate(String v) { return isMatch(DATE, v); }
	/**
	 * The hour runs from 00 to 23, so "24:00:00" fails.
	 */
	public static boolean isTIME(String v) { return isMatch(TIME, v); }
}

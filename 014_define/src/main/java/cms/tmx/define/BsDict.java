/*
 * Holds the dictionary codes shared with the database as static constants. Lowercase strings such
 * as "ord_status" are dictionary category keys, and the values valid under each key follow them,
 * often as an int with a matching String twin so callers can compare either form. A few lookup
 * tables are filled once, when the class is initialised, by anonymous HashMap subclasses whose
 * instance initialiser blocks call put. They turn codes into Chinese display labels, log levels,
 * platform suffixes or query names, while Arrays.asList builds fixed-size lists that group
 * order-file codes into buy, sell and market sets. The static final String and int fields with
 * literal values are compile-time constants, so Java copies their values into every class that
 * uses them, and changing one means recompiling those classes too.
 */
package cms.tmx.define;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BS字典定义<br/>
 * 该类中的字段都有与数据库中的某条字典记录对应<br/>
 * 当该类中的字段与数据库中的字典记录发生变化时，需要同时做相应的修改
 */
public class BsDict {
	/***************************** start 公共维护部分 *****************************/

	public static final String CLIENT_NAME = "T-master"; // CERC认证用名称

	/**
	 * Dictionary category key; the status values under it are Strings, so a numeric status read
	 * elsewhere has to be turned into text such as "1" before String.equals can match it.
	 */
	public static final String ACCOUNT_STATUS = "accnt_status"; // 定义账户状态字段
	public static final String ACCOUNT_STATUS_INACTIVE = "3"; // 定义账户状态非活动字段
	public static final String ACCOUNT_STATUS_ACTIVE = "1"; // 定义账户状态活动字段
	/**
	 * Holds the same "1" as ACCOUNT_STATUS_ACTIVE, so a check against either name accepts exactly
	 * the same records, and a switch with both as case labels would not compile because the labels
	 * repeat.
	 */
	public static final String ACCOUNT_STATUS_Q = "1"; // 定义账户状态活动字段


	public static final String TERMINAL_TYPE = "PC"; // 终端类型
	/**
	 * Result codes are ints, while ERROR_CODE_VALUE is the String "-1"; an int compared against
	 * CODE_SUCCESS (1) or CODE_NODATA (11) cannot be compared directly with the String form.
	 */
	public static final int CODE_SUCCESS = 1; // 处理成功标识
	public static final int CODE_NODATA = 11; // 无数据标识
	/**
	 * ERROR_CODE and RETURN_STATUS are field names used as keys, not values; the codes themselves
	 * are the ints and the "-1" String around them.
	 */
	public static final String ERROR_CODE = "error_code"; // 错误码
	public static final String RETURN_STATUS = "returnStatus"; // 返回状态

	public static final String ERROR_CODE_VALUE = "-1"; // 错误码返回值
	/**
	 * Newer error numbers are plain ints, 1524 for not logged in and 1001 for record not found,
	 * and are separate from the "-1" String sentinel above.
	 */
	public static final int ERROR_CODE_NEW_UNLOGIN = 1524;// 未登陆
	public static final int ERROR_CODE_NEW_UNEXIST = 1001;// 记录未找到

	/** POST_STATUS_OK - 1 - 正常 */
	public static final String POST_STATUS = "post_status"; // 岗位状态
	/**
	 * Post status reuses the account status numbering: "1" is normal and "3" is stopped, the same
	 * texts as ACCOUNT_STATUS_ACTIVE and ACCOUNT_STATUS_INACTIVE.
	 */
	public static final String POST_STATUS_OK = "1"; // 岗位状态-正常
	public static final String POST_STATUS_STOPPED = "3"; // 岗位状态-停用

	public static final int OP_STATUS_OK = 1; // 操作状态-成功

	/**
	 * ENABLED and DISABLED use the same 1/3 pair as int, so String.valueOf(ENABLED) gives "1",
	 * equal to POST_STATUS_OK.
	 */
	public static final int ENABLED = 1; // 启用
	public static final int DISABLED = 3; // 禁用

	/***************************** start 交易品种定义 *****************************/
	public static final String CCS = "CCS"; // CCS交易
	/**
	 * Trading-variety values are the literal strings stored in the dictionary; CFETS_TYPE holds
	 * "IB", which differs from its name, so matching must go by the value.
	 */
	public static final String FUTURES = "FUTURES"; // 期货交易
	public static final String GOLD = "GOLD"; // 贵金属交易品种
	public static final String CFETS_TYPE = "IB"; // CFETS交易品种
	public static final String OTC_MARKETGRP = "OTC"; // OTC交易品种

	/** OTC-场外交易,SGE-上海黄金交易所交易 */
	public static final String SBF = "SBF"; // 现券交易
	/**
	 * The variety value here is "SGE", which is not the same string as the market code SGEX
	 * defined further down.
	 */
	public static final String SGE = "SGE"; // 现货交易

	/** 现券交易品种类型 */
	public static final String CCSSTOCK = "STOCK"; // CCS交易品种
	/**
	 * CCSBOND holds "BOND", the same text as SECURITY_TYPE_XBOND, so the two compare equal even
	 * though they sit in different groups.
	 */
	public static final String CCSFUND = "FUND"; // CCS交易品种
	public static final String CCSBOND = "BOND"; // CCS交易品种

	/** 回购交易品种类型 */
	public static final String CCSREPO = "REPO"; // 回购交易品种
	/**
	 * FUT holds "FUT", which is not equal to FUTURES ("FUTURES") or TYPE_FUTURES ("Futures"),
	 * because String.equals is exact and case-sensitive.
	 */
	public static final String FUT = "FUT"; // 回购交易品种

	public static final String STD_BOND = "STD_BOND"; // 标准券交易

	/** 利率掉期交易品种类型 */
	public static final String OIS = "OIS"; // 利率掉期交易品种

	/** 质权 */
	public static final String PLEDGE = "PLEDGE"; // 质权设置交易品种
	/** 港股通 */
	public static final String HKSTOCK = "HKSTOCK";
	/** 债券交易品种子类型 */
	public static final String SECURITY_SUB_TYPE_XSHG = "XSHG"; // X上海交易所子类型

	/**
	 * The sub-type values "XSHG" and "XSHE" are the same texts as the market codes XSHG and XSHE
	 * below, so a sub-type and a market code can compare equal.
	 */
	public static final String SECURITY_SUB_TYPE_XSHE = "XSHE"; // X深交所子类型

	/** 远期交易品种类型 */
	@Deprecated
	public static final String SBFWD = "SBFWD"; // 远期交易品种
	/**
	 * FORWARD is the counterpart of the deprecated SBFWD; they are different strings, so data
	 * still carrying "SBFWD" does not equal FORWARD.
	 */
	public static final String FORWARD = "FORWARD"; // 远期交易品种

	/** 掉期交易品种类型 */
	public static final String SECURITY_SUB_TYPE_XSWAP = "XcfeXSwap"; // X掉期子类型

	public static final String SBFWDDELIVER = "SBFWDDELIVER";

	/** 标准利率互换合约-上海清算所类型 */
	public static final String CTFIXED_FLOAT_IRS = "CTFixedFloatIRS";
	
	/** 交易品种-债券类型标识 */
	public static final String SECURITY_TYPE_XBOND = "BOND";
	/** 债券交易品种子类型 */
	public static final String SECURITY_SUB_TYPE_XBOND = "XcfeXBond";
	
	/** 市场标识-中金所 */
	public static final String MARKET_INDICATOR = "CBT";
	public static final String SEC_TYPE_ARBITRAGE = "secTypeArbitrage";
	/**
	 * RATIONED, SIDE_RATIONED (84) and RATIONED_APPL_ID ("131") share a theme but hold unrelated
	 * values, so none of them ever equals another.
	 */
	public static final String RATIONED = "RATIONED";
	public static final String SECURITY_TYPE_FIXED = "FIXED";
	public static final String OTHERS = "OTHERS";
	/**
	 * MARKET_INDICATOR_REPO ("COLLATERAL_REPO") and MARKET_INDICATOR ("CBT") are both market
	 * indicators; MARKET_INDICATOR also holds the same text as SECURITY_TYPE_CBT.
	 */
	public static final String MARKET_INDICATOR_REPO = "COLLATERAL_REPO"; 
	/** X债券正回购逆回购子类型 */
	public static final String SECURITY_SUB_TYPE_XREPO = "XcfeXRepo";
	public static final String ALGO = "ALGO"; // 算法交易
	public static final String FUTURE_YTM = "FutureYtm"; // 期货到期收益率
	/**
	 * HK_MARKET holds "CCSL2", not a four-letter market code, so MARKET_MAP.get(HK_MARKET) returns
	 * null.
	 */
	public static final String HK_MARKET = "CCSL2";
	/** 债券定价服务SubType */
	public final static String XBOND_PRICING = "xbond_pricing";

	/**
	 * PRICING and XBOND_PRICING are distinct texts; the second carries the "xbond_" prefix.
	 */
	public final static String PRICING = "pricing";
	/**
	 * These three values are mixed-case, and matching is case-sensitive, so for example "cbondmm"
	 * would not equal CBOND_MM.
	 */
	public static final String CTPL1 = "CTPL1"; // 流动性平台CTP子证券类型
	public static final String CBOND_MM = "CBondMM"; // 做市子交易品种
	public static final String AGENCY = "Agency"; // 代理子交易品种

	/***************************** end 交易品种定义 *****************************/

	/***************************** start 交易市场定义 *****************************/
	/** up编码 */
	public static final String MARKET_CODE = "market_code"; // MARKET_CODE
	/** up市场编码 上交所 */
	public static final String MARKET_CODE_DEF = "XSHG"; // 市场代码-默认

	/** 子类型标识-沪市2板大宗交易 */
	public static final String SUBMARKET_CODE = "submarket_code"; // SUBMARKET_CODE
	/** 子类型标识-创业板码 */
	public static final String SUBMARKET_CODE_DEF = "A"; // 默认 创业板
	/** 子类型标识-沪港通码 */
	public static final String SUBMARKET_CODE_HK = "H"; // 默认
	/**
	 * SUBMARKET_CODE_H and SUBMARKET_CODE_HK both hold "H", which is also the first element of
	 * SUBMARKET_CODE_HKUSA_GROUP, so a contains check on that list succeeds for either constant.
	 */
	public static final String SUBMARKET_CODE_H = "H"; // 默认-从头寸里获得

	/** up市场编码 */
	public static final String XSHG = "XSHG"; // 市场代码-自定义
	public static final String XSHE = "XSHE"; // 市场代码-自定义
	public static final String CCFX = "CCFX"; // 市场代码-自定义
	/**
	 * SGEX is declared as a market code but is never put into MARKET_MAP, so MARKET_MAP.get(SGEX)
	 * returns null.
	 */
	public static final String SGEX = "SGEX"; // 市场代码-自定义
	public static final String XSGE = "XSGE"; // 市场代码-自定义
	public static final String XDCE = "XDCE"; // 市场代码-自定义
	public static final String XZCE = "XZCE"; // 市场代码-自定义
	/**
	 * The field is named CFETS but holds "XCFE"; MARKET_MAP maps "XCFE" to 银行间, and CFETS_TYPE
	 * ("IB") is a different value.
	 */
	public static final String CFETS = "XCFE"; // 市场代码-自定义
	public static final String XINE = "XINE"; // 市场代码-自定义 上海国际能源交易中心
	public static final String XOTC = "XOTC"; // 市场代码 场外
	public static final String NEEQ = "NEEQ"; // 市场代码 新三板
	/**
	 * XHKG, XNAS and XNYS make up HKUSA_MARKET, built with Arrays.asList, so that list has a fixed
	 * size: add or remove throw UnsupportedOperationException, and adding a market means editing
	 * its declaration.
	 */
	public static final String XHKG = "XHKG"; // 市场代码 港交所
	/**
	 * SHSC and SZSC are market codes of their own, distinct from XSHG and XSHE, and each has its
	 * own label in MARKET_MAP.
	 */
	public static final String SHSC = "SHSC"; // 市场代码 沪港通
	public static final String SZSC = "SZSC"; // 市场代码 深港通
	public static final String XNYS = "XNYS"; // 市场代码 纽约证券交易所
	public static final String XNAS = "XNAS"; // 市场代码 纳斯达克交易所
	/** 现券报单多笔规则 */
	public static final int SPLIT_QTY = 1000000; // 报单多笔拆单数量
	/**
	 * Must stay equal to String.valueOf(SPLIT_QTY); with 1000000 and "1000000", code that works on
	 * the int and code that works on the text agree only while both are changed together.
	 */
	public static final String SPLIT_QTY_STR = "1000000"; // 报单多笔拆单数量字符串

	/** 定义货币类型 */
	public static final String CURRENCY_TYPE = "currency_type"; // CURRENCY_TYPE
	/**
	 * "CNY" and "HKD" are ISO 4217 currency codes, while RMB, USD and HKD below hold Chinese
	 * display names.
	 */
	public static final String CURRENCY_TYPE_DEF = "CNY"; // 货币类型默认值
	public static final String CURRENCY_TYPE_HKD = "HKD"; // 港股通默认值

	/**
	 * These are display names, not codes: the field HKD holds 港币 and does not equal
	 * CURRENCY_TYPE_HKD ("HKD").
	 */
	public static final String RMB = "人民币"; // 人民币

	public static final String USD = "美元"; // 美元

	public static final String HKD = "港币"; // 港币

	/***************************** end 交易市场定义 *****************************/

	public static final String BUSINESS_TYPE = "business_type"; // 定义业务类型
	/**
	 * TYPE_FUTURES ("Futures") differs only in case from FUTURES ("FUTURES"), and String.equals is
	 * case-sensitive, so they never match each other.
	 */
	public static final String TYPE_FUTURES = "Futures"; // 期货子类型

	/** 债券交易方向字段 */
	public static final String SIDE = "side"; // 定义交易方向字段
	/**
	 * Chinese labels for the side field; none of them equals the numeric side texts BUY_STR ("49")
	 * or SELL_STR ("50").
	 */
	public static final String BUY_SYMBOL = "买"; // 定义买卖方向买
	public static final String SELL_SYMBOL = "卖"; // 定义买卖方向卖
	public static final String BUY_REPO_SYMBOL = "正回购"; // 定义买卖方向买
	public static final String SELL_REPO_SYMBOL = "逆回购"; // 定义买卖方向卖
	/**
	 * Side codes are ints with String twins further down; String.valueOf(BUY) yields "49", the
	 * same text as BUY_STR, and SELL likewise matches SELL_STR ("50").
	 */
	public static final int BUY = 49; // 定义买卖方向买
	public static final int SELL = 50; // 定义买卖方向卖
	/**
	 * 51 to 53 extend the side range; only SIDE_SELL_SHORT (53) has a String twin,
	 * SIDE_SELL_SHORT_STR.
	 */
	public static final int SIDE_BUY_MINUS = 51; // 定义卖券还款
	public static final int SIDE_SELL_PLUS = 52; // 定义买券还款
	public static final int SIDE_SELL_SHORT = 53; // 定义卖出
	/**
	 * SIDE_AS_DEFINED shares 66 with TIF_GFD, and SIDE_OPPOSITE shares 67 with OC_CLOSE, so a bare
	 * int does not say which field it came from.
	 */
	public static final int SIDE_AS_DEFINED = 66; // 定义依协议
	public static final int SIDE_OPPOSITE = 67; // 定义对方

	/**
	 * 68 to 72 form one run; 70, 71 and 72 have String twins SIDE_LEND_STR, SIDE_BORROW_STR and
	 * SIDE_PURCHASE_STR, while 68 and 69 have none.
	 */
	public static final int SIDE_SUBSCRIBE = 68; // 定义认购
	public static final int SIDE_REDEEM = 69; // 定义赎回
	public static final int SIDE_LEND = 70; // 定义出借
	public static final int SIDE_BORROW = 71; // 定义借入
	public static final int SIDE_PURCHASE = 72; // 定义申购
	/**
	 * SIDE_BID and SIDE_OFFER (80, 81) have String twins SIDE_BID_STR and SIDE_OFFER_STR; 80 is
	 * also the value of PRICE_TYPE_AFTER_HOURS_MARGIN.
	 */
	public static final int SIDE_BID = 80; // 定义BID
	public static final int SIDE_OFFER = 81; // 定义OFFER
	/**
	 * 82 to 84 have no String twins here, so any text comparison has to build the string with
	 * String.valueOf.
	 */
	public static final int SIDE_IMPAWN_IN = 82; // 定义入库
	public static final int SIDE_IMPAWN_OUT = 83; // 定义出库
	public static final int SIDE_RATIONED = 84; // 定义配售

	/**
	 * BUY_SELL (99) is the same int as PRICE_TYPE_AFTER_HOURS, so its meaning depends on the field
	 * the number was read from.
	 */
	public static final int BUY_SELL = 99; // 定义买卖

	// 债券发行
	public static final int SIDE_BOND_ISSUE = 200; // 债券发售

	/**
	 * The int and String forms of each issue side must match: 200 and "200" here. The text "200"
	 * is also TYPE_XSWAP_SDF_ARBITRAGE_BUY and MISE_LIMIT_VWAP_SINGLE.
	 */
	public static final String SIDE_BOND_ISSUE_STR = "200"; // 债券发售字符串

	// 股票发行
	public static final int SIDE_STOCK_ISSUE = 201; // 股票发售

	/**
	 * "201" is also the value of TYPE_XSWAP_SDF_ARBITRAGE_SELL, so a bare "201" is ambiguous
	 * without its key.
	 */
	public static final String SIDE_STOCK_ISSUE_STR = "201"; // 股票发售字符串

	/**
	 * String forms of the SIDE_BID, SIDE_OFFER, BUY and SELL ints; each must track its int, for
	 * example "49" for BUY, because callers may compare either form.
	 */
	public static final String SIDE_BID_STR = "80";
	public static final String SIDE_OFFER_STR = "81";
	public static final String BUY_STR = "49";
	public static final String SELL_STR = "50";

	/**
	 * SIDE_SELL_SHORT_STR carries the text of SIDE_SELL_SHORT (53), which is also
	 * ORD_STATUS_REPLACED, so "53" reads as a short sell only when it comes from a side field.
	 */
	public static final String SIDE_LEND_STR = "70"; // 定义出借
	public static final String SIDE_BORROW_STR = "71"; // 定义借入
	public static final String SIDE_PURCHASE_STR = "72"; // 定义申购
	public static final String SIDE_SELL_SHORT_STR = "53"; // 定义卖出保证金交易

	/**
	 * SIDE_SELL and SIDE_BUY hold their own names as text, so they equal neither "49" nor "50".
	 */
	public static final String SIDE_SELL = "SIDE_SELL"; // 定义卖出

	public static final String SIDE_BUY = "SIDE_BUY"; // 定义买入

	/**
	 * PDT_LONG and PDT_SHORT are mixed-case and are compared exactly.
	 */
	public static final String PDT_LONG = "PDT_Long"; // 做多

	public static final String PDT_SHORT = "PDT_Short"; // 做空

	public static final String ORD_STATUS = "ord_status"; // 订单状态字段

	/**
	 * Order status codes are numeric strings: 48 to 57, then 65 to 70, 73, 87 and 90. Several
	 * share digits with side and TIF ints, for example "48" with TIF_DAY 48, so only the string
	 * under ord_status carries the order-status meaning.
	 */
	public static final String ORD_STATUS_FILLED = "50"; // 全部成交
	public static final String ORD_STATUS_CANCELED = "52"; // 已撤销
	public static final String ORD_STATUS_REJECTED = "56"; // 已拒绝
	public static final String ORD_STATUS_NEW = "48"; // 新报
	public static final String ORD_STATUS_PARTIALLY_FILLED = "49"; // 部分成交
	/**
	 * The label here is 当日有效 but the code is "51", while TIF_DAY_STR, with the same label, is
	 * "48", so the two codes are not interchangeable.
	 */
	public static final String ORD_STATUS_DONE_FOR_DAY = "51"; // 当日有效
	/**
	 * ORD_STATUS_REPLACED ("53") and ORD_STATUS_PENDING_REPLACE ("69") share the label 订单已修改 but
	 * are distinct codes, so an equality check on one does not catch the other.
	 */
	public static final String ORD_STATUS_REPLACED = "53"; // 订单已修改
	public static final String ORD_STATUS_PENDING_CANCEL = "54"; // 待撤销
	public static final String ORD_STATUS_STOPPED = "55"; // 已停止
	public static final String ORD_STATUS_SUSPENDED = "57"; // 暂停交易
	public static final String ORD_STATUS_PENDING_NEW = "65"; // 待处理
	public static final String ORD_STATUS_CALCULATED = "66"; // 费用已计算
	public static final String ORD_STATUS_EXPIRED = "67"; // 过期
	public static final String ORD_STATUS_ACCEPTED_FOR_BIDDING = "68";// 接受投（询）标状态
	public static final String ORD_STATUS_PENDING_REPLACE = "69"; // 订单已修改
	public static final String ORD_STATUS_PARTIALLY_CANCELED = "70"; // 部分撤销
	public static final String ORD_STATUS_INACTIVE = "73"; // 不活动
	/**
	 * RISK_CONTROL ("87") and CREATED ("90") stand apart from the consecutive runs, so a numeric
	 * range check such as 48 to 73 would leave them out.
	 */
	public static final String ORD_STATUS_RISK_CONTROL = "87"; // 风控
	public static final String ORD_STATUS_CREATED = "90"; // 已创建

	/**
	 * "999" is also the text of CLEARING_STEP_ALL, so equality alone cannot tell the two apart.
	 */
	public static final String BASKET_ORDER_ABANDON_RAW = "999";

	// 成交状态字段
	public static final String RPT_STATUS = "rpt_status"; // 定义成交回报状态字段

	/**
	 * Trade report statuses "3", "5", "6" and TRADE_RPT_STATUS_MATCHED ("7") are a separate series
	 * from the two-digit order status codes.
	 */
	public static final String RPT_STATUS_CANCELLED = "3"; // 定义成交回报状态已撤销
	public static final String RPT_STATUS_REJECTED = "5"; // 定义成交回报状态已拒绝
	public static final String RPT_STATUS_UNMATCHED = "6"; // 定义成交回报状态未匹配

	public static final String TRADE_RPT_STATUS_MATCHED = "7"; // 定义成交回报状态成交回报

	public static final String PRICE_TYPE = "price_type"; // 市价限价字段

	public static final String ARBITRAGE_PRICE_TYPE = "arbitrage_price_type"; // 价格类型
	/**
	 * Each price type keeps an int and a String twin that must agree, for example 49 and "49" for
	 * market; the ints 49 and 50 coincide with BUY and SELL.
	 */
	public static final int PRICE_TYPE_MARKET = 49; // 定义市价
	public static final String PRICE_TYPE_MARKET_STR = "49"; // 定义市价
	public static final int PRICE_TYPE_LIMIT = 50; // 定义限价
	public static final String PRICE_TYPE_LIMIT_STR = "50"; // 定义限价
	/**
	 * PRICE_TYPE_BID_ASK is 0, the default value of an unset int field, so an int price type that
	 * was never assigned reads as this type.
	 */
	public static final int PRICE_TYPE_BID_ASK = 0; // 价格类型 根据买卖方向自动匹配最优价格

	public static final String PRICE_TYPE_BID_ASK_STR = "0"; // 价格类型买卖 根据买卖方向自动匹配最优价格
	/**
	 * 99, 98 and 80 are the special price types; 99 equals BUY_SELL and 80 equals SIDE_BID, so the
	 * field decides the meaning.
	 */
	public static final int PRICE_TYPE_AFTER_HOURS = 99; // 盘后 价格类型为即成剩撤限价

	public static final String PRICE_TYPE_AFTER_HOURS_STR = "99"; // 盘后 价格类型为即成剩撤
	public static final int PRICE_TYPE_ONE_CLICK = 98; // 一点通询价 价格类型为即成剩撤

	public static final String PRICE_TYPE_ONE_CLICK_STR = "98"; // 一点通询价 价格类型为即成剩撤
	/**
	 * The margin after-hours type uses 80 instead of 99, and its String twin puts MARGIN after STR
	 * in the name.
	 */
	public static final int PRICE_TYPE_AFTER_HOURS_MARGIN = 80; // 盘后 价格类型为即成剩撤

	public static final String PRICE_TYPE_AFTER_HOURS_STR_MARGIN = "80"; // 盘后

	/**
	 * SH1 holds the same "SH1" as PRICE_TYPE_SH_1, so either name matches.
	 */
	public static final String SH1 = "SH1"; // 沪深1档行情深度

	/** 深度设置 。 值类型为int，含义为档位数，0表示不订阅，1为订阅一档，以此类推 */
	public static final int LEVELS_SH1 = 5;
	/**
	 * Following the comment above, each value counts book levels, where 0 subscribes to none: SH1
	 * and SH2 take 5, SH3 takes 1 and SH4 takes 0. All nine LEVELS values use only 0, 1 or 5, the
	 * numbers named by MAX_PRICE_LEVELS_0, _1 and _5.
	 */
	public static final int LEVELS_SH2 = 5;
	public static final int LEVELS_SH3 = 1;
	public static final int LEVELS_SH4 = 0;
	public static final int LEVELS_SZ1 = 1;
	public static final int LEVELS_SZ2 = 0;
	public static final int LEVELS_SZ3 = 0;
	public static final int LEVELS_SZ4 = 5;
	public static final int LEVELS_SZ5 = 0;

	/**
	 * TIF_UNDEFINED and TIF_DAY are both 48, so an int time in force of 48 compares equal to both
	 * names.
	 */
	public static final int TIF_UNDEFINED = 48; // 未知
	public static final int TIF_DAY = 48; // 当日有效
	/**
	 * TIF_IOC 51 and TIF_FOK 52 line up with the strings TIF_IOC_STR, TIF_FOK_STR, SGE_MARKET_IOC
	 * and SGE_MARKET_FOK.
	 */
	public static final int TIF_IOC = 51; // 即成剩撤
	public static final int TIF_FOK = 52; // 全成或撤消
	public static final int TIF_GFD = 66; // GFD

	public static final int MAX_PRICE_LEVELS_0 = 0; // 不订阅
	public static final int MAX_PRICE_LEVELS_1 = 1; // 订阅1档
	public static final int MAX_PRICE_LEVELS_5 = 5; // 订阅5档
	// 上海黄金交易所 当日有效
	public static final String SGE_MARKET_STR = "sge_market_str";
	/**
	 * The gold exchange time-in-force strings reuse the TIF codes: "48", "51" and "52" equal
	 * TIF_DAY_STR, TIF_IOC_STR and TIF_FOK_STR.
	 */
	public static final String SGE_MARKET_DAY = "48";
	public static final String SGE_MARKET_IOC = "51";
	public static final String SGE_MARKET_FOK = "52";

	// 上交所综合业务平台参数,用于AppId
	public static final String RU_APPL_ID = "190"; // 并购重组委
	/**
	 * Application ids are three-character strings, so leading zeros matter: "010" does not equal
	 * "10". XIAN_APPL_ID, FUTURES_APPL_ID and ETFAPPID all share "010".
	 */
	public static final String CHU_APPL_ID = "191"; // 发审委
	public static final String XIAN_APPL_ID = "010"; // 现券交易
	public static final String FUTURES_APPL_ID = "010"; // 期货交易
	/**
	 * HUIGOU ("110"), CONVERTIBLE ("130") and RATIONED ("131") continue the three-digit text ids.
	 */
	public static final String HUIGOU_APPL_ID = "110";
	public static final String ETFAPPID = "010";
	public static final String CONVERTIBLE_APPL_ID = "130";
	public static final String RATIONED_APPL_ID = "131";
	/**
	 * STAR, SECURITIESMARGIN and its _XT variant take "700", "750" and "760".
	 */
	public static final String STAR_APPL_ID = "700";
	public static final String SECURITIESMARGIN_APPL_ID = "750";
	public static final String SECURITIESMARGIN_APPL_ID_XT = "760";
	// 深交所新增
	public static final String NEEQ_APPL_ID = "800";
	/**
	 * From here the ids mix numeric text ("810" to "920") with letter codes GEM, HKN and HKO; all
	 * are compared as strings.
	 */
	public static final String XOTC_APPL_ID = "810";
	public static final String HK_APPL_ID = "910";
	public static final String ABROAD_APPL_ID = "920";
	public static final String GEM_APPL_ID = "GEM";
	public static final String HKN_APPL_ID = "HKN";
	public static final String HKO_APPL_ID = "HKO";

	/***************************** start 交易状态定义 *****************************/

	public static final String REPO_SIDE = "repo_side"; // repo_side
	/**
	 * The EXEC_TYPE_* values under this key reuse order status digits. "48", "52", "56" and "65"
	 * name the same states in both sets, but "70" is a trade here and a partial cancel in
	 * ORD_STATUS, and "73" is order status here and inactive there.
	 */
	public static final String EXECUTION_TYPE = "execution_type"; // 执行状态回报
	public static final String EXEC_TYPE_NEW = "48"; // 新报
	public static final String EXEC_TYPE_CANCELED = "52"; // 已撤销
	public static final String EXEC_TYPE_REJECTED = "56"; // 已拒绝
	public static final String EXEC_TYPE_PENDING_NEW = "65"; // 待处理
	public static final String EXEC_TYPE_TRADE = "70"; // 成交
	public static final String EXEC_TYPE_ORDER_STATUS = "73"; // 订单状态
	/**
	 * "150" is also the value of MISE_TWAP_SINGLE, so the text alone does not identify the field.
	 */
	public static final String EXEC_TYPE_AUTO = "150";
	/**
	 * LIST_EXECUTE_REPORT ("124") and LIST_STATUS_REPORT ("123") are adjacent codes with no key
	 * named next to them.
	 */
	public static final String LIST_EXECUTE_REPORT = "124";
	public static final String LIST_STATUS_REPORT = "123";

	/**
	 * EXEC_STATIC_RISK_REPORT ("501") and EXEC_TYPE_HEDGE ("153") stand outside the other
	 * execution ranges.
	 */
	public static final String EXEC_STATIC_RISK_REPORT = "501";

	public static final String EXEC_TYPE_HEDGE = "153"; // 对冲
	/** ETF交易状态 */
	public static final String ETF_ORDER_STATUS = "etf_order_status";
	/** 基准价格 */
	public static final String BASE_PRICE_TYPE = "baseprice_type"; // 基准价格

	/**
	 * FUTURE_PRICE_TYPE and FUTURE_ALGO_PRICE_TYPE share the label 基准价格 with BASE_PRICE_TYPE, but
	 * all three are distinct key strings.
	 */
	public static final String FUTURE_PRICE_TYPE = "future_strategy_price_type"; // 基准价格

	public static final String FUTURE_ALGO_PRICE_TYPE = "future_algo_price_type"; // 期货算法策略基准价格

	/**
	 * FUTURE_ADJUST_LIMIT_TYPE holds "adjust_limit_price", a text that does not follow the
	 * constant's name.
	 */
	public static final String FUTURE_ADJUST_LIMIT_TYPE = "adjust_limit_price";
	/** 股份参考价 */
	public static final String REF_PRICE_CUSTOM = "ref_price_custom";

	/** 开平标志 */
	public static final String OC_FLAG = "oc_flag";
	/**
	 * The open/close flags are ints 79, 67 and 84, and the same numbers appear as strings in
	 * PE_OPEN, PE_CLOSE and PE_CLOSE_TODAY; OC_CLOSE 67 also equals SIDE_OPPOSITE.
	 */
	public static final int OC_OPEN = 79;
	public static final int OC_CLOSE = 67;
	public static final int OC_CLOSE_TODAY = 84;

	/** 平仓顺序 */
	public static final String POSITION_EFFECT = "position_effect";
	/**
	 * The POSITION_EFFECT values are the string forms of the OC_* ints plus PE_FIFO "70";
	 * XSWAP_POSITION_EFFECT below repeats "70", "79" and "67" and has no close-today entry.
	 */
	public static final String PE_FIFO = "70";
	public static final String PE_OPEN = "79";
	public static final String PE_CLOSE = "67";
	public static final String PE_CLOSE_TODAY = "84";

	public static final String FUTURE_POSITION_EFFECT = "future_position_effect";
	/**
	 * The futures variant uses letters that do not follow the names: FPE_CLOSE is "T" and
	 * FPE_CLOSE_TODAY is "C". Converting from the digit scheme therefore needs an explicit table,
	 * for example PE_CLOSE "67" to FPE_CLOSE "T".
	 */
	public static final String FPE_FIFO = "F";
	public static final String FPE_OPEN = "O";
	public static final String FPE_CLOSE = "T";
	public static final String FPE_CLOSE_TODAY = "C";

	public static final String XSWAP_POSITION_EFFECT = "xswap_position_effect";
	public static final String XPE_FIFO = "70";
	public static final String XPE_OPEN = "79";
	public static final String XPE_CLOSE = "67";

	/** 算法对冲标识 */
	public static final String ALGO_SH_FLAG = "algo_sh_flag";
	/**
	 * The algo hedge values "1", "2" and "4" are a subset of the SH_FLAG values below, which add
	 * "8".
	 */
	public static final String ALGO_HEDGE_TYPE_ONE = "1";
	public static final String ALGO_HEDGE_TYPE_TWO = "2";
	public static final String ALGO_HEDGE_TYPE_FOUR = "4";

	/** 对冲标识 */
	public static final String SH_FLAG = "sh_flag";
	/**
	 * The hedge type strings "1", "2", "4" and "8" are powers of two with int twins HEDGE_ONE to
	 * HEDGE_EIGHT. HEDGE_TYPE_ALL writes the four digits one after another as "1248", not their
	 * sum 15, so each single-digit type is a substring of it: "1248".contains("4") is true.
	 */
	public static final String HEDGE_TYPE_ONE = "1";
	public static final String HEDGE_TYPE_TWO = "2";
	public static final String HEDGE_TYPE_FOUR = "4";
	public static final String HEDGE_TYPE_EIGHT = "8";
	public static final String HEDGE_TYPE_ALL = "1248";
	/**
	 * Int twins of the hedge strings; String.valueOf(HEDGE_EIGHT) gives "8", equal to
	 * HEDGE_TYPE_EIGHT.
	 */
	public static final int HEDGE_ONE = 1;
	public static final int HEDGE_TWO = 2;
	public static final int HEDGE_FOUR = 4;
	public static final int HEDGE_EIGHT = 8;
	/** 成交类型 */
	public static final String DEAL_TYPE = "deal_type";
	/**
	 * "1" and "2" are reused by many other codes in this class, so they carry the active/passive
	 * meaning only next to the deal_type key.
	 */
	public static final String DEAL_TYPE_ACTIVE = "1";
	public static final String DEAL_TYPE_PASSIVE = "2";
	/** 对价方式 */
	public static final String LEG_MODE = "leg_mode";
	/**
	 * Only the list mode value "2" is named for the leg_mode key.
	 */
	public static final String LEG_MODE_LIST_VALUE = "2";
	// 客户持仓方向
	/** 持仓方向 */
	public static final String POSI_DIRECTION = "posi_direction";
	/**
	 * Long and short are "1" and "2" here, while PDT_LONG and PDT_SHORT use words, so values from
	 * the two schemes never compare equal.
	 */
	public static final String POSI_DIRECTION_LONG = "1";
	public static final String POSI_DIRECTION_SHORT = "2";
	// 新增持仓类型posi_set_type
	public static final int POSI_SET_TYPE = 1; // 基础持仓
	/**
	 * POSI_SET_TYPE is an int value (1, basic position), unlike the String keys around it;
	 * restricted positions are 3.
	 */
	public static final int PST_COMMON_RESTRICTED = 3; // 普通限售持仓

	/** 对冲状态 */
	public static final String STATUS_HEDGE = "status_hedge";
	/** 策略状态 */
	public static final String STATUS_STRATEGY = "status_strategy";
	/**
	 * Strategy-related keys, each a distinct lowercase string; only some of them have values named
	 * nearby.
	 */
	public static final String TYPE_STRATEGY = "type_strategy";
	public static final String FUTURE_STRATEGY_TYPE = "future_strategy_type";
	public static final String FUTURE_ALGO_TYPE = "future_algo_type";
	public static final String POSITION_ADJUST_MODE = "position_adjust_mode";
	public static final String XSWAP_STRATEGY_TYPE = "xswap_strategy_type";
	public static final String XBOND_STRATEGY_TYPE = "xbond_strategy_type";
	public static final String XBOND_SIDE = "xbond_side";
	public static final String XBOND_PRICE = "xbond_price";
	/**
	 * These hold their own names as text, while EXEC_MODE_TYPE_MANUAL_INT and
	 * EXEC_MODE_TYPE_AUTO_INT give the numbers 1 and 2, so the text and number forms never compare
	 * equal.
	 */
	public static final String EXEC_MODE_TYPE_MANUAL = "EXEC_MODE_TYPE_MANUAL";
	public static final String EXEC_MODE_TYPE_AUTO = "EXEC_MODE_TYPE_AUTO";
	public static final String EXEC_MODE_TYPE_MARKETMAKING = "EXEC_MODE_TYPE_MARKETMAKING";
	public static final String STRATEGY_CANCEL_TYPE = "strategy_cancel_type";
	/**
	 * The cancel-type value is the text "false", not a boolean: Boolean.parseBoolean reads it as
	 * false, but "FALSE" would parse the same while not being equal to this constant.
	 */
	public static final String STRATEGY_CANCEL_ONE_DEAL = "false";

	public static final String FUTURE_CANCEL_TYPE = "future_cancel_type";
	public static final String FUTURE_CANCEL_ONE_DEAL = "false";

	/**
	 * Strategy status codes run "0" to "3", with Chinese names for "1" to "3" only.
	 */
	public static final String STATUS_UNDEFINED = "0";
	public static final String STATUS_RUNNING = "1";
	public static final String STATUS_STOPPED = "2";
	public static final String STATUS_PAUSING = "3";
	public static final String STATUS_RUNNING_NAME = "执行中";
	public static final String STATUS_STOPPED_NAME = "停止";
	public static final String STATUS_PAUSING_NAME = "暂停";
	/**
	 * XBOND_HEDGE_TYPE is the key, and its four values run "100" to "103".
	 */
	public static final String XBOND_HEDGE_TYPE = "xbond_hedge_type";

	/**
	 * "100" is also the value of CANCEL and CONDITION_PRICE_UP, so the key decides which meaning
	 * applies.
	 */
	public static final String XBOND_HEDGE_TYPE_ACTIVE = "100";
	public static final String XBOND_HEDGE_TYPE_SINGLE = "101";
	public static final String XBOND_HEDGE_TYPE_CUSTOM = "102";
	public static final String XBOND_HEDGE_TYPE_MANUAL = "103";

	/**
	 * Hedge status shares the digits "0" to "2" with strategy status, but "3" means finished here,
	 * while STATUS_PAUSING is "3" there.
	 */
	public static final String HEDGE_STATUS_UNDEFINED = "0";
	public static final String HEDGE_STATUS_RUNNING = "1";
	public static final String HEDGE_STATUS_STOPPED = "2";
	public static final String HEDGE_STATUS_FINISHED = "3";

	/***************************** end 交易状态定义 *****************************/

	/***************************** start 公共字段参数定义 *****************************/
	public static final String PARA_MAX = "1";

	/**
	 * PARA_MAX through PARA_POSITION run "1" to "5" as one series; CROSSORDER_TYPE below is a key,
	 * not part of it.
	 */
	public static final String PARA_MIN = "2";

	public static final String PARA_CALL = "3";

	public static final String PARA_CONTINUE = "4";

	public static final String PARA_POSITION = "5"; // 比例仓位
	public static final String CROSSORDER_TYPE = "crossOrder_type";// 久期中性、凸性中性、

	/**
	 * These are Chinese display texts; none of them equals a code value in this class.
	 */
	public static final String ETF_MANUAL_NAME = "手工";
	public static final String ETF_AUTO_NAME = "自动";

	public static final String ETF_LEG_PENDING = "有效状态";
	public static final String ETF_LEG_OVER = "完结状态";

	/**
	 * LEG_OVER, LEG_PENDING and LEG_PENDING_CANCEL are lowercase identifiers compared as text.
	 */
	public static final String LEG_OVER = "leg_over";
	public static final String LEG_PENDING = "leg_pending";
	public static final String LEG_PENDING_CANCEL = "leg_pending_cancel";
	/***************************** end 公共字段参数定义 *******************************/

	/***************************** start 业务字段参数定义 *****************************/
	public static final String CUSTODIAN_INSTITUTIONS = "CUSTODIAN_INSTITUTIONS";
	/**
	 * This key is upper case, while most keys here are lowercase, so it has to be matched exactly
	 * as written.
	 */
	public static final String CUSTODIAN_INSTITUTIONS_DEF = "1";

	/**
	 * Each key in this block is followed by its default value, for example delivery_type with
	 * "DVP" and clearing_method with "6".
	 */
	public static final String DELIVERY_TYPE = "delivery_type";
	public static final String DELIVERY_TYPE_DEF = "DVP"; // 交割类型默认值

	public static final String CLEARING_METHOD = "clearing_method";
	public static final String CLEARING_METHOD_DEF = "6";

	public static final String SETTL_TYPE = "settl_type";
	/**
	 * SETTL_TYPE has two named values, "1" and "2", and "2" is the default.
	 */
	public static final String SETTL_TYPE_ZERO = "1"; // 期权交割类型-占位
	public static final String SETTL_TYPE_DEF = "2"; // 交割货币/券种/铜排

	public static final String XBOND_ORD_TYPE = "xbond_ord_type"; // X债券下单类型字段
	public static final String XBOND_ORD_TYPE_DEF = "0"; // 默认-普通类型
	/**
	 * Chinese labels for the X-bond order types; among them only the plain type has a code,
	 * XBOND_ORD_TYPE_DEF "0".
	 */
	public static final String XBOND_ORD_TYPE_DEF_SYMBOL = "普通单";
	public static final String XBOND_ORD_TYPE_INITIATIVE_SYMBOL = "主动单";
	public static final String XBOND_ORD_TYPE_HEDGE_SYMBOL = "对冲单";
	public static final String XBOND_ORD_TYPE_DOUBLE_SYMBOL = "双边单";

	/**
	 * The anonymous indicator uses the letters "Y" and "N"; any other text, including a lowercase
	 * "y", matches neither.
	 */
	public static final String ANONYMOUS_INDICATOR = "anonymous_indicator";
	public static final String ANONYMOUS_INDICATOR_YES = "Y";
	public static final String ANONYMOUS_INDICATOR_NO = "N";
	public static final String CONTINGENCY_INDICATIOR = "contingency_indicatior";
	
	/**
	 * Only the new-quote value "0" is named for the quote_status key.
	 */
	public static final String QUOTE_STATUS = "quote_status";
	public static final String QUOTE_STATUS_NEW = "0"; // 报价状态- 新报价
	
	public static final String CFETS_ERROR_CODE = "cfets_error_code";
	
	/**
	 * The quote types are the text codes "107" for market quote and "105" for click deal.
	 */
	public static final String QUOTE_TYPE = "quote_type";
	public static final String QUOTE_TYPE_MARKET_QUOTE = "107";
	public static final String QUOTE_TYPE_CLICK_DEAL = "105";
	
	public static final String LEG_STIPULATION_TYPE = "leg_stipulation_type";	
	public static final String LEG_STIPULATION_TYPE_YTM = "YTM";
	public static final String LEG_STIPULATION_TYPE_STRIKEYEILD = "STRIKEYEILD";	
	
	public static final String LEG_CLEARING_METHOD = "leg_clearing_method";
	
	public static final String LEG_SETTL_TYPE = "leg_settl_type";
	
	/**
	 * Leg sides use "1" for buy, "4" for sell and "B" for both, a scheme unlike the 49/50 side
	 * codes.
	 */
	public static final String LEG_SIDE = "leg_side";
	public static final String LEG_SIDE_BUY = "1";
	public static final String LEG_SIDE_SELL = "4";
	public static final String LEG_SIDE_BOTH_SIDE = "B";

	public static final String DELIVERY_OPTION_DIRECTION = "delivery_option_direction";

	public static final String ALGO_NAME = "algo_name";

	public static final String ALGO_EXEC_STATUS = "algo_exec_status";
	/** 算法调节范围 */
	public static final int ALGO_RANGE = 7;
	/** 算法调节名称 */
	public static final String ALGO_ADJUST = "17";

	/**
	 * Algo status codes are spread over two groups. ALGO_STATUS_CANCELED_2 ("2") and
	 * ALGO_STATUS_CANCELED ("6") both mean cancelled, so an equality test against one does not
	 * match the other.
	 */
	public static final String ALGO_STATUS = "algo_status";
	public static final String ALGO_STATUS_CANCELED_2 = "2";
	public static final String ALGO_STATUS_EXPIRED = "4";
	public static final String ALGO_STATUS_PROTECTED_STOP = "5";

	/**
	 * PROTECTED_FINISH "3" and NEW "0" fill gaps left by the group above.
	 */
	public static final String ALGO_STATUS_PROTECTED_FINISH = "3";
	public static final String ALGO_STATUS_NEW = "0";

	/**
	 * RUN "1" and the codes "6", "7" and "8" complete the range: across both groups each digit 0
	 * to 8 is used exactly once.
	 */
	public static final String ALGO_STATUS_RUN = "1";	
	public static final String ALGO_STATUS_CANCELED = "6";
	public static final String ALGO_STATUS_REJECTED = "7";
	public static final String ALGO_STATUS_STOP = "8";

	/**
	 * Aggressiveness runs "0" passive, "1" neutral, "2" aggressive; because each is a single
	 * digit, text order and numeric order agree.
	 */
	public static final String AGRESS_LEVEL = "agress_level";
	public static final String AGRESS_LEVEL_PASSIVE = "0";
	public static final String AGRESS_LEVEL_NEUTRAL = "1";
	public static final String AGRESS_LEVEL_AGGRESSIVE = "2";

	/** 委托比例 */
	public static final String BASE_PRICE =  "base_price";
	/** 算法委托的基准价格 */	
	public static final String BASE_PRICE_SP = "base_price_sp";
	/** 基准价-未使用 */
	public static final String NO_USED = "0";

	/** 基准价-最新价 */
	public static final String LAST_PRICE = "1";

	/** 基准价 - 昨收价 */
	public static final String PREV_CLOSE = "2";

	/** 买委托档 */
	public static final String DEPTH_BUY = "depth_buy";
	/** 卖委托档 */
	public static final String DEPTH_SELL = "depth_sell";

	/** 委托档-1 */
	public static final String DEPTH_ONE = "1";

	/** 委托档-2 */
	public static final String DEPTH_TWO = "2";

	/** 委托档-3 */
	public static final String DEPTH_THREE = "3";

	/** 委托档-4 */
	public static final String DEPTH_FOUR = "4";

	/** 委托档-5 */
	public static final String DEPTH_FIVE = "5";

	/**
	 * Three values, "1" to "3", are named for algo_time_interval.
	 */
	public static final String ALGO_TIME_INTERVAL = "algo_time_interval";
	public static final String ALGO_TIME_ONE = "1";
	public static final String ALGO_TIME_TWO = "2";
	public static final String ALGO_TIME_THREE = "3";

	/**
	 * FLOAT_WAY_PER is "1" while DISK_WAY_PER is "2": the percentage and number codes are swapped
	 * between float_way and disk_way, so a value cannot be copied from one key to the other
	 * unchanged.
	 */
	public static final String FLOAT_WAY = "float_way";
	public static final String FLOAT_WAY_PER = "1";
	public static final String FLOAT_WAY_NUM = "2";
	public static final String FLOAT_WAY_N = "3";

	/**
	 * disk_way has only two modes, with no counterpart to FLOAT_WAY_N.
	 */
	public static final String DISK_WAY = "disk_way";
	public static final String DISK_WAY_PER = "2";
	public static final String DISK_WAY_NUM = "1";

	/** 冰山算法-价格类型 */
	public static final String ICEBERG_PRICE_TYPE = "iceberg_price_type";
	/** 最新价 */
	public static final String ICEBERG_PRICE_TYPE_NEWPRICE = "1";
	/** 委差 - 最优价 */
	public static final String ICEBERG_PRICE_TYPE_BESTPRICE = "3";
	/** 委差 - 对手价 */
	public static final String ICEBERG_PRICE_TYPE_RIVALPRICE = "4";

	/** 成交方式 */
	public static final String TRADE_METHOD = "trade_method"; // 成交方式
	/**
	 * The default trade method "48" is text; X-bond uses its own key, trade_method_xbond.
	 */
	public static final String TRADE_METHOD_DEF = "48"; // 成交方式默认值
	public static final String TRADE_METHOD_XBOND = "trade_method_xbond"; // X债成交方式

	/** 执行类型 */
	public static final String EXEC_TYPE = "exec_type"; // 执行类型

	/** 协议类型 */
	public static final String STIPULATION_TYPE = "stipulation_type";
	/** 通道类型 */
	public static final String ROUTING_TYPE = "routing_type";

	/** 证券类型 */
	public static final String SECURITY_TYPE_CBT = "CBT"; // up证券类型 中金所

	/** 定义HashMap无效编码参数 */
	public static final String INVALID_CODE = "无效代码";

	/** 定义每天19点20 */
	public static final String VALID_TIME = "19:20";

	/** 报单管理普通业务参数部分 */

	/** 配置文件子交易品种字段 */
	public static final String SECURITY_SUB_TYPE = "CfetsMarketMaker";

	/**
	 * 列表类型 - 未定义 0, 全部订单 1
	 */
	public static final int LIST_ORD_TYPE_UNDEFINED = 0;
	/**
	 * 0 is the default of an int field, so a list type that was never assigned reads as
	 * LIST_ORD_TYPE_UNDEFINED.
	 */
	public static final int LIST_ORD_TYPE_ALL = 1;

	/**
	 * 列表类型 - 指定订单 2
	 */
	public static final int LIST_ORD_TYPE_SEVERAL = 2;

	/**
	 * 执行方式 - 未定义 0
	 */
	public static final int EXEC_MODE_TYPE_UNDEFINED = 0;

	/**
	 * 执行方式 - 人工下单 1
	 */
	public static final int EXEC_MODE_TYPE_MANUAL_INT = 1;

	/**
	 * 执行方式 - 自动下单 2
	 */
	public static final int EXEC_MODE_TYPE_AUTO_INT = 2;

	/**
	 * 执行方式 - 算法下单 3
	 */
	public static final int EXEC_MODE_TYPE_ALGORITHM_INT = 3;

	/**
	 * 执行方式 - 做市报单 6
	 */
	public static final int EXEC_MODE_TYPE_MARKET = 6;

	/**
	 * 执行方式 - 对冲下单 7
	 */
	public static final int EXEC_MODE_TYPE_HEDGE = 7;

	/**
	 * 执行方式 - TBF 9
	 */
	public static final int EXEC_MODE_TYPE_TBF = 9;

	/** 账户编码 */
	public static final String ACCNT_FLAG = "accnt_flag";
	/** 账户编码-默认值 */
	public static final String ACCNT_FLAG_DEFAULT = "1";
	/** 账户编码-新框架默认值 */
	public static final String ACCNT_FLAG_DEFAULT_NEW_FRAME = "X003";
	/** 账户编码-未定义 */
	public static final String ACCNT_FLAG_UNDEFINED = "0";

	/** 子账户状态 */
	public static final String SUB_ACCNT_STATUS = "sub_accnt_status";
	/** 子账户状态默认值 */
	public static final String SUB_ACCNT_STATUS_DEFAULT = "0";

	/** 子账户参与标志 */
	public static final String SUB_ACCNT_FLAG = "sub_accnt_flag";
	/** 子账户参与默认值 */
	public static final String SUB_ACCNT_FLAG_DEFAULT = "0";

	/** 拆分子账户状态 */
	public static final String SUB_SEC_ACCNT_STATUS = "sub_accnt_status";
	/** 拆分子账户状态默认值 */
	public static final String SUB_SEC_ACCNT_STATUS_DEFAULT = "0";

	/** 拆分子账户参与标志 */
	public static final String SUB_SEC_ACCNT_FLAG = "sub_accnt_flag";
	/** 拆分子账户参与默认值 */
	public static final String SUB_SEC_ACCNT_FLAG_DEFAULT = "0";

	/** 清0算法是否通清0账户 */
	public static final String SUB_IS_ZERO_ACCNT = "sub_is_zero_accnt";
	/**
	 * The split sub-account keys above hold the same texts as the plain sub-account keys,
	 * "sub_accnt_status" and "sub_accnt_flag", so both names point at one dictionary entry; all
	 * these defaults are "0" and must be compared with equals.
	 */
	public static final String SUB_IS_ZERO_ACCNT_DEFAULT = "0";

	/** 批量订单状态 */
	public static final String BATCH_STATUS = "batch_status";

	/** 批量执行状态 */
	public static final String LIST_ORD_STATUS_UNDEFINED = "0";// 初始化
	/**
	 * LIST_ORD_STATUS_* run "0" to "6" as a single series, with each digit used once.
	 */
	public static final String LIST_ORD_STATUS_EXECUTING = "1";// 执行中
	public static final String LIST_ORD_STATUS_ALLFILLED = "2";// 执行完毕
	public static final String LIST_ORD_STATUS_ALLDONE = "3"; // 执行未完成
	public static final String LIST_ORD_STATUS_REJECTED = "4";// 被拒绝
	public static final String LIST_ORD_STATUS_PENDINGCANCEL = "5";// 待撤单
	public static final String LIST_ORD_STATUS_PENDINGREPLACE = "6"; // 待修改

	/** 审批流相关字段 */
	/** 展示的字段 */
	public static final String PUSH_ASSET_CASH = "CASH";
	/** 调拨类型 */
	public static final String TRANS_TYPE = "trans_type";
	/** 调入 */
	public static final String TRANS_TYPE_IN = "0";
	/** 调出 */
	public static final String TRANS_TYPE_OUT = "1";
	/** 组合调拨 */
	public static final String TRANS_TYPE_BETWEEN_PORTFOLIO = "2";
	/** up市场代码 */
	public static final int MARKETGRP_CODE = 1528;
	/** 清算步骤1-18 */
	public static final String CLEARING_STEP_ALL = "999";
	/** 清算步骤0-3  */
	public static final String CLEARING_NEW_STEP_ALL = "000";
	/** 账户对象 */
	public static int INSTRUCT_OBJ_TYPE_ACCOUNT = 1;
	/** 组合对象 */
	public static int INSTRUCT_OBJ_TYPE_PORTFOLIO = 2;
	/** 下达指令 */
	public static final String INSTRUCT_PANEL_TYPE_INSTRUCT = "1";
	/** 交易建议 */
	public static final String INSTRUCT_PANEL_TYPE_ADVICE = "2";
	/** 审批面板 */
	public static final String INSTRUCT_PANEL_TYPE_APPROVE = "3";
	/** 执行面板 */
	public static final String INSTRUCT_PANEL_TYPE_EXECUTION = "4";
	/** 全部 */
	public static final String INSTRUCT_PANEL_TYPE_UNDEFINED = "0";
	/** 多中心类型 */
	public static final String INSTRUCT_PANEL_TYPE_MULTI_CENTER = "10";
	/** 融资融券J04板块使用*/
	public static final String INSTRUCT_PANEL_TYPE_MARGIN = "20";
	/** 组合系统新股申购添加权限,单独定义业务编码,用于前后端过滤*/
	public static final String INSTRUCT_PANEL_TYPE_PORTFOLIO_NEW_STOCK = "30";
	
	/** 指令类型_未定义 */
	public static final int INSTRUCTION_TYPE_UNDEFINE = 0;
	/** 指令类型_普通 */
	public static final int INSTRUCTION_TYPE_COMMON = 2;
	/** 指令类型_组合 */
	public static final int INSTRUCTION_TYPE_PTF = 3;
	/** 指令类型_批量 */
	public static final int INSTRUCTION_TYPE_BSKT = 4;
	/** 指令类型_组合批量 */
	public static final int INSTRUCTION_TYPE_PTFBSKT = 5;
	/** 指令类型_算法 */
	public static final int INSTRUCTION_TYPE_ALGO = 8;
	/** 指令类型_组合算法 */
	public static final int INSTRUCTION_TYPE_PTFALGO = 9;
	/** 指令类型_批量算法 */
	public static final int INSTRUCTION_TYPE_BSKT_ALGO = 12;
	/** 指令类型_组合批量算法 */
	public static final int INSTRUCTION_TYPE_BSKT_PTFALGO = 13;
	/** 指令类型_成交回报 */
	public static final int INSTRUCTION_TYPE_TRD_CPT_RPT = 32;
	/** 指令类型固定收益-债券系统*/
	public static final int INSTRUCTION_TYPE_FIXED_INCOME = 34;
	/** 指令类型期货T+0系统*/
	public static final int INSTRUCTION_TYPE_FUTURES = 64;
	/** 指令类型_未定义 */
	public static final String INSTRUCTION_TYPE_UNDEFINE_STR = "0";
	/** 指令类型_普通 */
	public static final String INSTRUCTION_TYPE_COMMON_STR = "2";
	/** 指令类型_组合 */
	public static final String INSTRUCTION_TYPE_PTF_STR = "3";
	/** 指令类型_批量 */
	public static final String INSTRUCTION_TYPE_BSKT_STR = "4";
	/** 指令类型_组合批量 */
	public static final String INSTRUCTION_TYPE_PTFBSKT_STR = "5";
	/** 指令类型_算法 */
	public static final String INSTRUCTION_TYPE_ALGO_STR = "8";
	/** 指令类型_组合算法 */
	public static final String INSTRUCTION_TYPE_PTFALGO_STR = "9";
	/** 指令类型_批量算法 */
	public static final String INSTRUCTION_TYPE_BSKT_ALGO_STR = "12";
	/** 指令类型_组合批量算法 */
	public static final String INSTRUCTION_TYPE_BSKT_PTFALGO_STR = "13";
	/** 指令类型_普通整体调整 */
	public static final String INSTRUCTION_TYPE_ADJ_STR = "16";
	/** 指令类型_组合整体调整 */
	public static final String INSTRUCTION_TYPE_PTFADJ_STR = "17";
	/** 指令类型_成交回报*/
	public static final String INSTRUCTION_TYPE_TRD_CPT_RPT_STR = "32";
	/** 指令类型固定收益-债券系统*/
	public static final String INSTRUCTION_TYPE_FIXED_INCOME_STR = "34";
	/** 指令类型期货T+0系统*/
	public static final String INSTRUCTION_TYPE_FUTURES_STR = "64";

	/**
	 * 指令状态
	 */
	public static final String INSTRUCTION_TYPE = "instruction_type";
	/**
	 * INSTRUCTION_TYPE and INSTRUCTION_STATUS are the keys. The instruction type ints and their
	 * _STR twins above must agree, for example INSTRUCTION_TYPE_BSKT_ALGO 12 and "12", while "16"
	 * and "17" exist only as strings.
	 */
	public static final String INSTRUCTION_STATUS = "instruction_status";
	/** 指令状态_未定义 */
	public static final String INSTRUCTION_STATUS_UNDEFINE = "0";
	/** 指令状态_待下单 */
	public static final String INSTRUCTION_STATUS_ALLOCATED = "2";
	/** 指令状态_执行中 */
	public static final String INSTRUCTION_STATUS_EXECUTING = "3";
	/** 指令状态_执行成功 */
	public static final String INSTRUCTION_STATUS_TRADEDONE = "4";
	/** 指令状态_撤销中 */
	public static final String INSTRUCTION_STATUS_CANCELING = "60";
	/** 指令状态_已撤销 */
	public static final String INSTRUCTION_STATUS_CANCELED = "61";
	/** 指令状态_待审批 */
	public static final String INSTRUCTION_STATUS_IN_APPROVAL = "5";
	/**
	 * A Chinese display label, not a code; the status itself is INSTRUCTION_STATUS_IN_APPROVAL
	 * ("5").
	 */
	public static final String INSTRUCTION_STATUS_IN_APPROVAL_SYMBOL = "审批中";
	/** 指令状态_驳回 */
	public static final String INSTRUCTION_STATUS_DENIED = "6";
	/** 指令状态_已撤销 */
	public static final String INSTRUCTION_STATUS_CANCELED_I = "7";
	/** 指令状态_执行中 */
	public static final String INSTINSTRUCTION_STATUS_EXECUTING = "8";
	/** 指令状态_成交成功 */
	public static final String INSTRUCTION_STATUS_ALLDONE = "9";
	/** 指令状态_申请撤销中 */
	public static final String INSTRUCTION_STATUS_APPLY_CANCELING = "16";
	/** 指令状态_分发中 */
	public static final String INSTRUCTION_STATUS_DISTRIBUTING = "17";
	/** 指令状态_自动下单指令发送成功 */
	public static final String INSTRUCTION_STATUS_SEND_SUCCESS = "18";
	/** 指令状态_自动下单指令发送失败 */
	public static final String INSTRUCTION_STATUS_SEND_FAILED = "19";
	/** 指令状态_撤单指令发送失败 */
	public static final String INSTRUCTION_STATUS_CANCEL_FAILED = "20";
	/** 指令状态_自动下单指令下单失败 */
	public static final String INSTRUCTION_STATUS_ALLOCATED_FAILED = "59";
	
	
	/** 工作流目标类型_角色 */
	public static final String WORKFLOW_TARGET_ROLE = "1";
	/** 工作流目标类型_岗位 */
	public static final String WORKFLOW_TARGET_POSITION = "2";
	/** 工作流目标类型_用户 */
	public static final String WORKFLOW_TARGET_USER = "3";
	/**
	 * 指令操作
	 */
	/** 指令操作类型_审批 */
	public static final int INST_OPRT_TYPE_APPROVE = 2;
	/** 指令操作类型_审批 */
	public static final int INST_OPRT_TYPE_APPROVE_NEXT = 3;
	/** 指令操作类型_驳回 */
	public static final int INST_OPRT_TYPE_REJECT = 4;
	/** 指令操作类型_执行 */
	public static final int INST_OPRT_TYPE_EXECUTE = 5;
	/** 指令操作类型_撤单2 作废1 */
	public static final int INST_OPRT_TYPE_CANCEL = 6;
	/** 指令操作类型_阅知指令 */
	public static final int INST_OPRT_TYPE_REVIEWED = 10;
	/** 指令操作类型_删除指令 */
	public static final int INST_OPRT_TYPE_TRADE_CANCEL = 8;
	/** 指令操作类型_最新指令的执行状态 */
	public static final int INST_OPRT_TYPE_TRADE_EXECUTE = 9;
	/** 指令操作类型_点击审核查询 */
	public static final int INST_OPRT_TYPE_REVIEW = 10;
	/** 指令操作类型_暂停指令*/
	public static final int INST_OPRT_TYPE_SUSPEND = 11;
	/** 指令操作类型_恢复指令*/
	public static final int INST_OPRT_TYPE_RESTORE = 12;
	/** 指令操作类型_分发指令*/
	public static final int INST_OPRT_TYPE_DISTRIBUTE = 15;
	/** 指令操作类型_转发指令*/
	public static final int INST_OPRT_TYPE_FORWARD = 16;
	/** 指令操作类型_指令下达时，接收更新消息*/
	public static final int INST_OPRT_TYPE_UPDATE = 999;

	/**
	 * ADVICE 20 and INSTRUCTION 21 have no doc comment; in INSTRUCTION_TYPE_MAP they resolve to
	 * 下达建议 and 下达指令.
	 */
	public static final int INST_OPRT_TYPE_ADVICE = 20;
	public static final int INST_OPRT_TYPE_INSTRUCTION = 21;
	/** 指令操作类型_表示申请撤单 */
	public static final int INST_OPRT_TYPE_APPLY_CANCEL = 13;
	/** 指令操作类型_表示审批撤单 */
	public static final int INST_OPRT_TYPE_APPROVE_CANCEL = 14;
	/** 指令操作类型_下单撤单*/
	public static final int INST_OPRT_TYPE_ORDER_CANCEL = 22;
	/**
	 * 操作步骤
	 */
	/** 审批步骤_第一步 */
	public static final int FIRST_SETP_ID = 1;
	/** 审批步骤_第二步 */
	public static final int SECOND_SETP_ID = 2;
	/** 审批步骤_第三步 */
	public static final int THREE_SETP_ID = 3;

	/** 批量交易类型_未知 */
	public static final int BASKET_SIDE_UNKNOWN = 0;
	/** 批量交易类型_买入 */
	public static final int BASKET_SIDE_BUY = 1;
	/** 批量交易类型_卖出 */
	public static final int BASKET_SIDE_SELL = 2;
	/** 批量交易类型_买卖 */
	public static final int BASKET_SIDE_BUYSELL = 3;
	/** 批量交易类型 */
	public static final String BASKET_SIDE = "basket_side";
	/**
	 * Query scope ints for instructions: 1 for current and 2 for history.
	 */
	public static final int INSTRUCTION_QUERY_CURRENT = 1;
	public static final int INSTRUCTION_QUERY_HIS = 2;
	/**
	 * Filled once at class initialisation by the anonymous subclass's initialiser. Each key is the
	 * operation int turned into text with String.valueOf, so INST_OPRT_TYPE_APPROVE (2) becomes
	 * key "2" and maps to 审批. Lookups must therefore use the string, because get with an Integer
	 * finds nothing. Labels repeat: 2 and 3 both give 审批, 5 and 9 give 执行, and 6 and 8 give 撤销.
	 * Unlike most fields, the map is declared without final.
	 */
	public static Map<String, String> INSTRUCTION_TYPE_MAP = new HashMap<String, String>() {
		// HashMap is Serializable, so the anonymous subclass declares its own serialVersionUID;
		// every map below repeats this line for the same reason.
		private static final long serialVersionUID = 1L;
		{
			put(String.valueOf(INST_OPRT_TYPE_APPROVE), "审批");
			put(String.valueOf(INST_OPRT_TYPE_APPROVE_NEXT), "审批");
			put(String.valueOf(INST_OPRT_TYPE_REJECT), "驳回");
			put(String.valueOf(INST_OPRT_TYPE_EXECUTE), "执行");
			put(String.valueOf(INST_OPRT_TYPE_CANCEL), "撤销");
			put(String.valueOf(INST_OPRT_TYPE_TRADE_CANCEL), "撤销");
			put(String.valueOf(INST_OPRT_TYPE_TRADE_EXECUTE), "执行");
			put(String.valueOf(INST_OPRT_TYPE_ADVICE), "下达建议");
			put(String.valueOf(INST_OPRT_TYPE_INSTRUCTION), "下达指令");
			// INST_OPRT_TYPE_REVIEWED and INST_OPRT_TYPE_REVIEW are both 10, so key "10" gives
			// 阅知指令 for either. Operations 11, 12, 22 and 999 are never put, so looking them up
			// returns null.
			put(String.valueOf(INST_OPRT_TYPE_REVIEWED), "阅知指令");
			put(String.valueOf(INST_OPRT_TYPE_APPLY_CANCEL), "申请撤销");
			put(String.valueOf(INST_OPRT_TYPE_APPROVE_CANCEL), "审批撤销");
			put(String.valueOf(INST_OPRT_TYPE_DISTRIBUTE), "分发");
			put(String.valueOf(INST_OPRT_TYPE_FORWARD), "转发");
		}
	};
	/** 菜单id - 我管辖的权限列表 **/
	public final static String ROLE_TYPE = "role_type";
	/** 关联关系-从属关系 **/
	public final static String ROLE_TYPE_PRIVATE = "0";
	/** 关联关系-管辖关系 **/
	public final static String ROLE_TYPE_PUBLIC = "1";

	/** 从属关系 **/
	public final static int DETAILS_TYPE_LEG = 1;
	/** 关联账户从属关系--后端使用 **/
	public final static int DETAILS_TYPE_ACCNT_LEG = 2;

	/***************************** end 业务字段参数定义 *****************************/

	/***************************** exception 业务字段参数定义 *****************************/
	public static final String IO_EXP = "配置文件错误而引起的解析IO异常";
	/**
	 * LFP holds its own name; IO_EXP above is a message text rather than a code.
	 */
	public static final String LFP = "LFP";

	/***************************** exception 业务字段参数定义 *****************************/
	
	
	
	
	/** start 内部算法参数 */
	public static final int TWAP = 5; // TWAP算法
	/**
	 * The internal algorithm ids are ints 5 to 18 without 8 and 9. RANG (7) equals ALGO_RANGE, and
	 * BASKET_TRADE_INT 14 through BASKET_POS_ADJ_INT 17 match the strings BASKET_TRADE, MISE_TWAP,
	 * MISE_VWAP and BASKET_POS_ADJ.
	 */
	public static final int VWAP = 6; // VWAP算法
	public static final int RANG = 7; // RANG
	public static final int LIQU_BUY = 10; // LIQU_BUY
	public static final int LIQU_SELL = 11; // LIQU_SELL
	public static final int LIMIT_TWAP = 12;	
	public static final int LIMIT_VWAP = 13;	
	public static final int BASKET_TRADE_INT = 14;	
	public static final int TWAP_BASKET_TRADE_INT = 15;	
	public static final int VWAP_BASKET_TRADE_INT = 16;	
	public static final int BASKET_POS_ADJ_INT = 17;
	/** 限价(多笔)算法*/	
	public static final int LIMIT_PRICE = 18;	
	/** cms接入算法平台的接口类型 */
	public static final int MISE_TWAP_INT = 15; // TWAP算法
	/**
	 * The platform interface ids overlap the internal ones: MISE_TWAP_INT and MISE_VWAP_INT share
	 * 15 and 16 with TWAP_BASKET_TRADE_INT and VWAP_BASKET_TRADE_INT, so the same int means
	 * different things depending on which group the caller uses.
	 */
	public static final int MISE_VWAP_INT = 16; // VWAP算法	
	/**
	 * Limit TWAP/VWAP, POV, iceberg, limit POV and margin follow as 19 to 24, with String twins
	 * MISE_LIMIT_TWAP ("19") through MISE_LIMIT_POV ("23"); margin 24 has no string form here.
	 */
	public static final int MISE_LIMIT_TWAP_INT = 19;
	public static final int MISE_LIMIT_VWAP_INT = 20;
	public static final int MISE_POV_INT = 21;
	public static final int MISE_ICEBERG_INT = 22;
	public static final int MISE_LIMIT_POV_INT = 23;	
	public static final int MISE_MARGIN_INT = 24; // 融资融券		
	
	
	/** cms接入算法平台的接口类型 */
	public static final String BASKET_ALGO_TYPE = "basket_algorithm_type";
	/**普通批量*/
	public static final String BASKET_TRADE = "14";
	/** TWAP 组合 算法 */
	public static final String MISE_TWAP = "15"; // TWAP算法
	/** VWAP 组合 算法 */
	public static final String MISE_VWAP = "16"; // VWAP算法
	/** 组合算法调节 */
	public static final String BASKET_POS_ADJ = "17";
	
	
	/** TWAP 单票 算法 */
	public static final String MISE_TWAP_SINGLE = "150"; // TWAP算法
	/** VWAP 单票 算法 */
	public static final String MISE_VWAP_SINGLE = "160"; // VWAP算法	
	
	/** 限价TWAP 组合 算法 */
	public static final String MISE_LIMIT_TWAP = "19"; // TWAP算法
	/** 限价VWAP 组合 算法 */
	public static final String MISE_LIMIT_VWAP = "20"; // VWAP算法	
	/** 限价TWAP 单票 算法 */
	public static final String MISE_LIMIT_TWAP_SINGLE = "190"; // TWAP算法
	/** 限价VWAP 单票 算法 */
	public static final String MISE_LIMIT_VWAP_SINGLE = "200"; // VWAP算法	
	
	/** POV 组合 算法 */
	public static final String MISE_POV = "21";
	/** 冰山 组合 算法 */
	public static final String MISE_ICEBERG = "22";
	/** 限价POV 组合 算法 */
	public static final String MISE_LIMIT_POV = "23";
	
	/** POV 单票 算法 */
	public static final String MISE_POV_SINGLE = "210";
	/** 冰山 单票 算法 */
	public static final String MISE_ICEBERG_SINGLE = "220";
	/** 限价POV 单票 算法 */
	public static final String MISE_LIMIT_POV_SINGLE = "230";
	
	
		
	
	/** cms 算法涉及到的算法名称 */
	public static final String SATIB = "StarMarketTrade"; // MARGIN 算法
	/**
	 * These algorithm names are mixed-case literal texts, so any match against them is
	 * case-sensitive.
	 */
	public static final String GIRD_TRADEING = "GridTrading"; // MARGIN算法
	/**
	 * HK_ALGO_NAME is a key, while the names around it are values.
	 */
	public static final String HK_ALGO_NAME = "hk_algo_name"; // 港股的algoname
	public static final String SHORTSELL_NAME = "SHORTSELL";
	public static final String TWAP_NAME = "TWAP";
	public static final String VWAP_NAME = "VWAP";
	public static final String POV_NAME = "POV";	


	/**交易类型定义(PutOnTradeType)*/
	public final static String TRADE_TYPE = "trade_type";


	/**  start 加减仓交易部分 *****************************/
	/**加减仓主界面对应的表主键*/
	public static final String TRADE_TYPE_TABLE= "trade_type_table";
	/** 非法的 */
	public static final int TT_UNDEFINED = 0;
	/** 盘中冻结产品 --- 组合 */
	public static final int TT_FREEZE = 1;
	/** 买入卖出产品 */
	public static final int TT_BUY = 2;
	/**
	 * Trade types 0 to 12 form one contiguous series with each number used once; TT_SELL 3 follows
	 * TT_BUY 2.
	 */
	public static final int TT_SELL = 3;
	/** 重设产品金额 --- 组合 */
	public static final int TT_RESET = 4;
	/** 配置 */
	public static final int TT_ALLOC = 5;
	/** 调整--- 组合*/
	public static final int TT_ADJUST = 6;
	/** 调拨 --- 组合*/
	public static final int TT_TRANSFER = 7;
	/** 成交 */
	public static final int TT_TRADE = 8;
	/** 撤单 */
	public static final int TT_CANCEL = 9;
	/** 拒绝 */
	public static final int TT_REJECT = 10;
	
	/** 强平开启*/
	public static final int TT_PREFREEZE = 11;
	/** 强平关闭*/
	public static final int TT_UNPREFREEZE = 12;
	
	
	
	/**  end 加减仓交易部分 *****************************/
	
	// 表示券种名Symbol对应的后缀
	/**  X债IOC参数设置部分 *****************************/
	/** 上交所-后缀 */
	public static final String BOND_XSHG = "手";
	/** 深交所 -后缀 */
	public static final String BOND_XSHE = "张";
	
	/***************************** start 特定数据定义 *****************************/
	/** 单一券种 */
	public static final String TYPE_SINGLE_CONTRACT = "1";
	/**多区间*/
	public static final String TYPE_MULTI_PERIOD = "5";
	/** 用户自定义 */
	public static final String STRATEGY_TYPE_USER_DEFINE = "6";
	/** 多期限买入 */
	public final static String TYPE_MULTI_PERIOD_BUY = "7";	
	/** 多期限卖出 */
	public final static String TYPE_MULTI_PERIOD_SELL = "8";
	/** 用户自定义套利 */
	public static final String USER_DEFINE_ARBITRAGE = "9";
	/** 用户自定义 买入 */
	public static final String USER_DEFINE_ARBITRAGE_BUY = "9";
	/** 用户自定义 卖出 */
	public static final String USER_DEFINE_ARBITRAGE_SELL = "10";
	/** 简化版多区间 */
	public static final String TYPE_MULTI_PERIOD_SIMPLIFY = "11";
	/**X债-主动方*/
	public static final String TYPE_XBOND_ACTIVE_DEAL = "11";
	/**X债-双边*/
	public static final String TYPE_XBOND_BOTH_DEAL = "12";
	/**X债-单边*/
	public static final String TYPE_XBOND_SINGLE_DEAL = "13";
	/**X债-定制*/
	public static final String TYPE_XBOND_CUSTOM_DEAL = "161718";
	/**X债-定制-买方*/
	public static final String TYPE_XBOND_CUSTOM_BUY_DEAL = "16";
	/**X债-定制-卖方*/
	public static final String TYPE_XBOND_CUSTOM_SELL_DEAL = "17";
	/**X债-定制-市场*/
	public static final String TYPE_XBOND_CUSTOM_MKT_DEAL = "18";
	/**标准利率互换合约*/
	public static final String TYPE_XSWAP_SDF_ARBITRAGE = "200201202";
	/**标准利率互换合约，买方*/
	public static final String TYPE_XSWAP_SDF_ARBITRAGE_BUY = "200";
	/**标准利率互换合约，卖方*/
	public static final String TYPE_XSWAP_SDF_ARBITRAGE_SELL = "201";
	/**标准利率互换合约，市场方*/
	public static final String TYPE_XSWAP_SDF_ARBITRAGE_MKT = "202";
	/** up风控相关参数 */
	public static final String RISK_TYPE = "risk_type";
	/**
	 * RISK_TYPE and RISK_ACTION are keys with no values named next to them.
	 */
	public static final String RISK_ACTION = "risk_action";
	/**X债远期交易方式*/
	public static final String BONDFORWARD_MODE = "bondforward_mode";
	/**
	 * The only named bond forward mode, a mixed-case identifier rather than a digit.
	 */
	public static final String BONDFORWARD_MODE_AUTO = "kAutoMaticExecMode";
	/***************************** end 特定数据定义 *****************************/
	/**期货合约类型*/
	public static final String FUTURE_TYPE = "future_type";

	/***************************** start 期货下单参数 *****************************/
	/** 算法引擎-mise **/
	public static final String ALGO_ENGINE_MISE = "Mise引擎";
	/** 算法引擎-apama **/
	public final static String ALGO_ENGINE_APAMA = "Apama引擎";
	/** 算法引擎-其他算法 **/
	public final static String ALGO_ENGINE_OTHER = "其他算法";

	
	/***************************** start 组合批量下单参数  *****************************/
	public static final String BASKET_PRICE_TYPE = "basket_price_type";
	/**
	 * The basket price type values are out of numeric order: upper limit "1", fixed "2", unlimited
	 * "3", lower limit "4", both limits "5".
	 */
	public static final String BASKET_PRICE_TYPE_FIXED = "2";
	public static final String BASKET_PRICE_TYPE_UNLIMITED = "3";
	public static final String BASKET_PRICE_TYPE_UPPER_LIMIT = "1";
	public static final String BASKET_PRICE_TYPE_LOWER_LIMIT = "4";
	public static final String BASKET_PRICE_TYPE_UPPER_LOWER_LIMIT = "5";
	/** 生成批量买方的配置文件里面的是01, 同时给协议看的也是01	 */
	public final static String FILE_BUY = "01";
	/** 生成批量卖方的配置文件里面的是02, 同时给协议看的也是02 */
	public final static String FILE_SELL = "02";
	
	/******* 上交所市价单的类型 ********/
	/**价格类型-上海1*/
	public static final String PRICE_TYPE_SH_1 = "SH1";	
	/**价格类型-上海2*/
	public static final String PRICE_TYPE_SH_2 = "SH2";	
	/**价格类型-上海3*/
	public static final String PRICE_TYPE_SH_3 = "SH3";	
	/**价格类型-上海4*/
	public static final String PRICE_TYPE_SH_4 = "SH4";	
	/**价格类型-深圳1*/
	public static final String PRICE_TYPE_SZ_1 = "SZ1";	
	/**价格类型-深圳2*/
	public static final String PRICE_TYPE_SZ_2 = "SZ2";	
	/**价格类型-深圳3*/
	public static final String PRICE_TYPE_SZ_3 = "SZ3";	
	/**价格类型-深圳4*/
	public static final String PRICE_TYPE_SZ_4 = "SZ4";
	/**价格类型-深圳5*/
	public static final String PRICE_TYPE_SZ_5 = "SZ5";
	
	/****** 下面是股票下单的所有类型 ******/
	/**限价 - 买*/
	public static final String FILE_LIMITED_BUY = "01";
	/**限价 - 卖*/
	public static final String FILE_LIMITED_SELL = "02";
	/**本方最优 - 买*/
	public final static String FILE_LIMITED_UP = "0F";	
	/**对手方最优 - 卖*/
	public final static String FILE_LIMITED_DOWN = "0E";	
	/**全额即成剩撤限价 - 买*/
	public final static String FILE_UNLIMITED_BUY = "0D";	
	/**全额即成剩撤限价 - 卖*/
	public final static String FILE_UNLIMITED_SELL = "0C";	
	
	/**市价-对手方最优 - 买 - 上海2 */
	public final static String FILE_MARKET_BUY_SH_2 = "0T";	
	/**市价-最优五档即成剩撤 - 买 - 上海1*/
	public final static String FILE_MARKET_BUY_SH_1 = "0U";
	/**市价-对手方最优 - 卖 - 上海2 */
	public final static String FILE_MARKET_SELL_SH_2 = "0V";	
	/**市价-最优五档即成剩撤 - 卖  - 上海1*/
	public final static String FILE_MARKET_SELL_SH_1 = "0W";
	
	
	/**市价-最优五档即成剩撤 - 买 - 上海3*/
	public final static String FILE_MARKET_BUY_SH_3 = "0t";	
	/**市价-最优五档即成剩撤 - 卖  - 上海3*/
	public final static String FILE_MARKET_SELL_SH_3 = "0v";
	/**市价-最优五档即成转限价 - 买 - 上海4*/
	public final static String FILE_MARKET_BUY_SH_4 = "0u";	
	/**市价-最优五档即成转限价 - 卖  - 上海4*/
	public final static String FILE_MARKET_SELL_SH_4 = "0w";
	/**市价-本方最优 - 买 - 深圳1*/
	public final static String FILE_MARKET_BUY_SZ_1 = "0X";	
	/**市价-对手方最优 - 买 - 深圳2*/
	public final static String FILE_MARKET_BUY_SZ_2 = "0Y";
	/**市价-最优五档即成剩撤 - 买 - 深圳4*/
	public final static String FILE_MARKET_BUY_SZ_4 = "0g";
	/**市价-最优五档即成剩撤 - 买 - 深圳3*/
	public final static String FILE_MARKET_BUY_SZ_3 = "0h";
	/**市价-最优五档即成转限价 - 买 - 深圳5*/
	public final static String FILE_MARKET_BUY_SZ_5 = "0i";
	
	/**市价-本方最优 - 卖 - 深圳1*/
	public final static String FILE_MARKET_SELL_SZ_1 = "0Z";	
	/**市价-对手方最优 - 卖 - 深圳2*/
	public final static String FILE_MARKET_SELL_SZ_2 = "0@";	
	/**市价-最优五档即成剩撤 - 卖 - 深圳4*/
	public final static String FILE_MARKET_SELL_SZ_4 = "0j";
	/**市价-最优五档即成剩撤 - 卖 - 深圳3*/
	public final static String FILE_MARKET_SELL_SZ_3 = "0k";
	/**市价-最优五档即成转限价 - 卖 - 深圳5*/
	public final static String FILE_MARKET_SELL_SZ_5 = "0l";
	
	/**盘后定价 - 买*/
	public static final String FILE_AGTER_HOURS_FIXED_BUY = "0B";
	/**盘后定价 - 卖*/
	public static final String FILE_AGTER_HOURS_FIXED_SELL = "0A";	

	/**买指令类型 */
	public static final List<String> FILE_INSTRUCTION_BUY_TYPES = Arrays.asList(FILE_LIMITED_BUY, FILE_LIMITED_UP, FILE_UNLIMITED_BUY, FILE_MARKET_BUY_SH_2, FILE_MARKET_BUY_SH_1, FILE_MARKET_BUY_SH_3, FILE_MARKET_BUY_SH_4,
			FILE_MARKET_BUY_SZ_1, FILE_MARKET_BUY_SZ_2, FILE_MARKET_BUY_SZ_4, FILE_MARKET_BUY_SZ_3, FILE_MARKET_BUY_SZ_5, FILE_AGTER_HOURS_FIXED_BUY);
	/**卖指令类型 */
	public static final List<String> FILE_INSTRUCTION_SELL_TYPES = Arrays.asList(FILE_LIMITED_SELL, FILE_LIMITED_DOWN, FILE_UNLIMITED_SELL, FILE_MARKET_SELL_SH_2, FILE_MARKET_SELL_SH_1, FILE_MARKET_SELL_SH_3, FILE_MARKET_SELL_SH_4,
			FILE_MARKET_SELL_SZ_1, FILE_MARKET_SELL_SZ_2, FILE_MARKET_SELL_SZ_4, FILE_MARKET_SELL_SZ_3, FILE_MARKET_SELL_SZ_5, FILE_AGTER_HOURS_FIXED_SELL);

	/**市场指令类型 */
	public final static List<String> FILE_INSTRUCTION_MARKET_TYPES = Arrays.asList(
			FILE_MARKET_BUY_SH_1, FILE_MARKET_SELL_SH_1, FILE_MARKET_BUY_SH_2,
			FILE_MARKET_SELL_SH_2, FILE_MARKET_BUY_SH_3, FILE_MARKET_SELL_SH_3,
			FILE_MARKET_BUY_SH_4, FILE_MARKET_SELL_SH_4, FILE_MARKET_BUY_SZ_1,
			FILE_MARKET_BUY_SZ_2, FILE_MARKET_BUY_SZ_3, FILE_MARKET_BUY_SZ_4,
			FILE_MARKET_BUY_SZ_5, FILE_MARKET_SELL_SZ_1, FILE_MARKET_SELL_SZ_2,
			FILE_MARKET_SELL_SZ_3, FILE_MARKET_SELL_SZ_4, FILE_MARKET_SELL_SZ_5);
	
	/** 日志级别 */
	public static final Map<String, Integer> LogMap = new HashMap<String, Integer>() {
		// The ints rise with severity, so comparing two levels comes down to comparing numbers,
		// for example WARN 3 against INFO 2. Keys are upper case and HashMap lookups are
		// case-sensitive: get("warn") returns null, and unboxing that null into an int throws
		// NullPointerException.
		private static final long serialVersionUID = 1L;
		{
			put("DEBUG", 1);
			put("INFO", 2);
			put("WARN", 3);
			put("ERROR", 4);
		}
	};
	/**
	 * "99999" is the first part of most platform ids below, which take the form
	 * customer-platform-product, for example "99999-02-01".
	 */
	public static final String CMS_BROKER_ID = "99999";

	/** 客户号,平台代码,产品代码 */
	public final static String MARGIN_PLATFORM_ID = "99999-02-01"; // 融资融券
	/**
	 * MARGIN_PLATFORM_ID_SUMMIT and TOP_PLATFORM_ID both hold "99999-02-02", so checks against
	 * either match the same platform, and the two share one entry in PLATFORM_ID_SUFFIX_MAP.
	 */
	public final static String MARGIN_PLATFORM_ID_SUMMIT = "99999-02-02"; // 融资融券
	public final static String MARGIN_PLATFORM_ID_FAST = "99999-02-03"; // 极速融资融券
	public final static String OTC_PLATFORM_ID = "99999-04-01";

	public final static String XBOND_PLATFORM_ID = "99999-03-01";

	/**
	 * HK_PLATFORM_ID and the two 99988 ids use other prefixes and are not keys of
	 * PLATFORM_ID_SUFFIX_MAP, so looking them up returns null rather than an empty suffix.
	 */
	public final static String HK_PLATFORM_ID = "66668-01-01";
	
	public final static String CMSHK_PLATFORM_ID = "99988-01-01";
	public final static String FIDESSA_HK_PLATFORM_ID = "99988-01-02";

	/**
	 * The two FAST ids differ only in the product part, 01 and 02, and are the only ids given a
	 * non-empty suffix in PLATFORM_ID_SUFFIX_MAP.
	 */
	public static final String FAST_PLATFORM_ID = "77777-01-01";
	public static final String FAST_PLATFORM_ID_TWO = "77777-01-02";

	public static final String TOP_PLATFORM_ID = "99999-02-02";
	/**
	 * Both FIX ids share the 88888 prefix and map to an empty suffix.
	 */
	public static final String FIX_PLATFORM_ID = "88888-01-01";
	public static final String FIX_PLATFORM_ID_TWO = "88888-01-02";
	public final static String FOCUS_PLATFORM_ID = "99999-01-01";

	/**
	 * HCJK_PLATFORM_ID is not in PLATFORM_ID_SUFFIX_MAP, so its lookup yields null.
	 */
	public static final String HCJK_PLATFORM_ID = "55555-04-01";

	/** 单票融资融券状态 */
	public static final String MARGIN_ORD_STATUS = "margin_ord_status";
	/** 新建 */
	public static final String MARGIN_ALGO_STATUS_NEW = "0";
	/** 部分 */
	public static final String MARGIN_ALGO_STATUS_PARTIALLY_FILLED = "1";
	/** 部分撤销 */
	public static final String MARGIN_ALGO_STATUS_PARTIALLY_CANCELED = "2";
	/** 内撤 */
	public static final String MARGIN_ALGO_STATUS_INSIDE_CANCELED = "3";
	/** 全部完成 */
	public static final String MARGIN_ALGO_STATUS_FILLED = "4";
	/** 999 */
	public static final String MARGIN_ALGO_STATUS_ABANDON_RAW = "5";
	/** 撤单错误 */
	public static final String MARGIN_ALGO_STATUS_CANCELED_ERROR = "6";
	/** 撤销 */
	public static final String MARGIN_ALGO_STATUS_CANCEL = "7";
	/** 新建未下发 */
	public static final String MARGIN_ALGO_STATUS_CREATED = "A";

	/**　融资融券类型  */
	public static final String MAIRGIN_TYPE = "margin_type";

	/**　kcredit融资融券类型  */
	/** 融券卖出，买券卖出 */
	public final static String KCREDIT_PLEGDE_BUY = "PLEGDE_BUY";
	/** 卖券还款，买券卖出 */
	public final static String KCREDIT_PLEGDE_SELL = "PLEGDE_SELL";
	/** 融资买入，买券买入 */
	public final static String KCREDIT_CASH_BUY = "CASH_BUY";
	/** 卖出 (自由现金的卖出行为) */
	public final static String KCREDIT_CASH_SELL_CLOSE = "CASH_SELL_CLOSE";
	/** 卖出现金还款《卖出行为》 */
	public final static String KCREDIT_CASH_SELL_PAYOFF = "CASH_SELL_PAYOFF";
	/** 卖出证券负债, 卖券买入,需要用到双品种账户"融券负债账户" */
	public final static String KCREDIT_POS_SELL = "POS_SELL";
	/** 买券还券《买出行为》 */
	public final static String KCREDIT_POS_BUY_CLOSE = "POS_BUY_CLOSE";
	/** 现金兑券《买入行为》 */
	public final static String KCREDIT_POS_BUY_PAYOFF = "POS_BUY_PAYOFF";

	/** 撮合方式 */
	public final static String MATCH_TYPE = "match_type";
	/** 上交所 撮合方式 - 连续 */
	public final static String MATCH_TYPE_CONTINUOUS = "9";
	/** 上交所 撮合方式 - 集中*/
	public final static String MATCH_TYPE_CENTRALIZED = "10";
	
	/**
	 * NEEQ_MATCH_TYPE is a key separate from MATCH_TYPE; the "9"/"10" values above belong to
	 * MATCH_TYPE.
	 */
	public static final String NEEQ_MATCH_TYPE = "neeq_match_type";

	/** 条件单-条件类型 */
	public static final String CONDITION_TYPE = "condition_type";
	/** 条件单-条件类型-时间条件*/
	public static final String CONDITION_TYPE_TIME = "1";
	/** 条件单-条件类型-价格条件*/
	public static final String CONDITION_TYPE_PRICE = "2";

	/** 条件单-触发条件 */
	public static final String TRIGGER_CONDITION = "trigger_condition";
	/** 条件单-触发条件-即时*/
	public static final String TRIGGER_CONDITION_NEW = "1";
	/** 条件单-触发条件-向上*/
	public static final String TRIGGER_CONDITION_UP= "2";
	/** 条件单-触发条件-向下*/
	public static final String TRIGGER_CONDITION_DOWN = "3";

	/** 条件单-条件判断 */
	public static final String CONDITION_JUDGE = "condition_judge";
	/** 条件单-条件判断-大于 */
	public static final String CONDITION_JUDGE_GT = "1";
	/** 条件单-条件判断-大于等于 */
	public static final String CONDITION_JUDGE_GE = "2";
	/** 条件单-条件判断-小于  */
	public static final String  CONDITION_JUDGE_LT= "3";
	/** 条件单-条件判断-小于等于 */
	public static final String CONDITION_JUDGE_LE = "4";
	/** 条件单-条件判断-等于 */
	public static final String CONDITION_JUDGE_EQ = "6";

	/** 条件单-买卖方向 */
	public static final String CONDITION_SIDE = "condition_side";
	/** 条件单-买卖方向-买*/
	public static final String CONDITION_SIDE_BUY = "49";
	/** 条件单-买卖方向-卖*/
	public static final String  CONDITION_SIDE_SELL= "50";

	/** 条件单-行情价格类型 */
	public static final String CONDITION_PRICE = "condition_price";
	/** 条件单-行情价格类型-无 */
	public static final String CONDITION_PRICE_NEW = "0";
	/** 条件单-行情价格类型-买1卖1 */
	public static final String  CONDITION_PRICE_SPECIFIED= "11";
	/** 条件单-行情价格类型-卖1  */
	public static final String CONDITION_PRICE_DOWN = "99";
	/** 条件单-行情价格类型-买1  */
	public static final String CONDITION_PRICE_UP = "100";

	/** 条件单-状态*/
	public static final String CONDITION_STATUS = "condition_status";
	/** 条件单-状态-完成 */
	public static final String COND_STATUS_COMPLETED = "3";
	/** 条件单-状态-过期*/
	public static final String  COND_STATUS_EXPIRED= "4";
	/** 条件单-状态-撤单 */
	public static final String COND_STATUS_CANCELED = "5";

	/**
	 * OP_RESULT is a key. START "99", CANCEL "100" and FINISH "105" follow as algorithm commands,
	 * and "99" and "100" also equal CONDITION_PRICE_DOWN and CONDITION_PRICE_UP.
	 */
	public static final String OP_RESULT = "op_result";
	
	/** 重启算法*/
	public static final String START = "99"; 
	/** 算法撤单*/
	public static final String CANCEL = "100";
	/** 算法终结*/
	public static final String FINISH = "105";
	
	/** 新流程业务错误码 start */
	public static final String UPLOAD_OA = "0";
	/** 流程ID 1 上传合同 */
	public static final String UPLOAD_CONTRACT = "1";
	/** 流程ID 2 审批 */
	public static final String APPROVE = "2";
	/** 流程ID 3 驳回 */
	public static final String REJECT = "3";
	/** 流程ID 4 确认 */
	public static final String CONFIRM = "4";
	/** 流程ID 5 执行 */
	public static final String EXECUTE = "5";
	/** 流程ID 6 复核 */
	public static final String CHECK_APPROVE = "6";
	/** 流程ID 7 复核驳回 */
	public static final String CHECK_REJECT = "7";
	/** 流程ID 8 普通执行-场外 */
	public static final String COMMON_EXECUTE = "8";
	/** 流程ID 9 普通驳回 */
	public static final String COMMON_REJECT = "9";
	/** 流程ID 10 申请撤销 */
	public static final String COMMON_APPLY_CANCEL = "10";
	/** 流程ID 11 审批撤销 */
	public static final String COMMON_APPROVE_CANCEL = "11";

	/** 反洗钱操作 */
	public static final String NEW_WORKFLOW_UPLOAD_OA = "0";
	/** 上传附件 */
	public final static String NEW_WORKFLOW_UPLOAD_ATTECHMENT = "1";
	/** 审批操作 */
	public static final String NEW_WORKFLOW_APPROVE = "2";
	/** 驳回操作 */
	public static final String NEW_WORKFLOW_REJECT = "3";
	/** 确认操作（分发） */
	public static final String NEW_WORKFLOW_CONFIRM = "4";
	/** 执行操作 */
	public static final String NEW_WORKFLOW_EXECUTE = "5";
	/** 复核操作 */
	public static final String NEW_WORKFLOW_REVIEW = "6";
	/** 复核驳回操作 */
	public final static String NEW_WORKFLOW_REVIEW_REJECT = "7";
	/** 普通执行（场外私募申购赎回分红等） */
	public static final String NEW_WORKFLOW_COMMON_EXECUTE = "8";
	/** 普通执行驳回（场外私募申购赎回分红等） */
	public static final String NEW_WORKFLOW_COMMON_REJECT = "9";
	/** 申请撤销操作(例如：普通私募) */
	public static final String NEW_WORKFLOW_COMMON_APPLY_CANCEL = "10";
	/** 审批撤销申请(例如：普通私募) */
	public static final String NEW_WORKFLOW_COMMON_APPROVE_CANCEL = "11";
	/** up字典 产品快捷通道 */
	public static final String SEC_SUB_TYPE = "sec_sub_type";
	/** 公募 */
	public static final String PUBLIC_TYPE = "PUBLIC";
	/** 私募 */
	public static final String PRIVATE_TYPE = "PRIVATE";
	/** 基金发行方式 */
	public static final String FUND_ISSUANCE_WAY = "fund_issuance_way";
	/** 一级基金 */
	public static final String ACCNT_LEVEL_SUB = "1";
	/** 二级基金 */
	public static final String ACCNT_LEVEL_EXT = "2";
	
	/** 分红类型 */
	public static final String BONUS_TYPE = "bonus_type";
	/** 红利发放 */
	public static final String BONUS_TYPE_CASH = "0";
	/** 红利再投资 */
	public static final String BONUS_TYPE_INVEST = "1";

	/** 账户关联关系类型 */
	public static final String ASSETGRP_TYPE = "assetgrp_type";
	/** 账户关联关系类型 */
	public static final String ASSETGRP_TYPE_ACCNT = "1";
	/** 产品关联关系类型 */
	public static final String ASSETGRP_TYPE_PRODUCT = "2";
	/** 产品组合关系类型 */
	public static final String ASSETGRP_TYPE_PORTFOLIO= "3";

	/** 删除 */
	public static final String BUTTON_DELETE = "删除";
	/** 批量下载模版 */
	public static final String BUTTON_DOWNLOAD = "下载";
	/** 全选 */
	public static final String CHECKBOX_ALL_SELECT= "全选";

	/** 调拨状态 */
	public static final String TRANS_STATUS = "trans_status";
	/** 调拨状态 等待新建 */
	public static final String TRANS_STATUS_PENDDING_NEW = "1";
	/** 调拨状态 新建 */
	public static final String TRANS_STATUS_NEW = "2";
	/** 调拨状态 已拒绝 */
	public static final String TRANS_STATUS_REJECTED = "3";
	/** 调拨状态 等待撤销*/
	public static final String TRANS_STATUS_PENDDING_CANCEL = "4";
	/** 调拨状态 已撤销 */
	public static final String TRANS_STATUS_CANCELLED = "5";
	/** 调拨状态 已完成 */
	public static final String TRANS_STATUS_DONE= "6";
	/** 新框架操作步骤子类型-默认 */
	public static final String NEW_FRAME_SUB_TYPE_DEFAULT = "0";
	/** 新框架操作步骤子类型-岗位 */
	public static final String NEW_FRAME_SUB_TYPE_POST = "1";
	/** 新框架操作步骤子类型-固定用户 */
	public static final String NEW_FRAME_SUB_TYPE_USER = "2";
	/** 新框架操作步骤子类型-多用户 */
	public static final String NEW_FRAME_SUB_TYPE_ROLE= "3";
	
	/** 新框架业务节点业务区分 */
	/** 新框架 普通指令 */
	public static final String NEW_INSTRUCTION_TYPE_SIMPLEDETAIL= "SimpleDetail";
	/** 新框架-OTC指令 */
	public static final String NEW_INSTRUCTION_TYPE_OTC = "FundDetail";
	/** 新框架 算法指令 */
	public static final String NEW_INSTRUCTION_TYPE_ALGO= "SimpleAlgoDetail";
	
	/** 新框架业务节点业务类型 */
	public static final Map<String, String> NEW_INSTRUCTION_TYPE_MAP = new HashMap<String, String>()
	{
		// Keys are the three business-type strings. String.valueOf returns a String argument
		// unchanged, so the first two puts store the constants as they are, like the third; get
		// with any other text returns null.
		private static final long serialVersionUID = 1L;
		{
			put(String.valueOf(NEW_INSTRUCTION_TYPE_OTC), "场外基金指令");
			put(String.valueOf(NEW_INSTRUCTION_TYPE_SIMPLEDETAIL), "普通指令");
			put(NEW_INSTRUCTION_TYPE_ALGO, "算法指令");
		}
	};
	/** 新框架业务节点-状态 */
	public static final String NEW_INSTRUCTION_STATUS_SUBMITTED= "kStatusSubmitted";
	/**
	 * Only four of the new-framework statuses have constants; NEW_INSTRUCTION_STATUS_MAP below
	 * uses literal keys for the rest.
	 */
	public static final String NEW_INSTRUCTION_STATUS_EXECUTING= "kStatusExecuting";
	public static final String NEW_INSTRUCTION_STATUS_APPROVED= "kStatusApproved";
	public static final String NEW_INSTRUCTION_STATUS_CANCELED= "kStatusCanceled";
	
	/** 新框架业务节点状态 */
	public static final Map<String, String> NEW_INSTRUCTION_STATUS_MAP = new HashMap<String, String>()
	{
		// HashMap accepts a null key, so get(null) on this map returns 指令已创建, the same label as
		// kStatusCreated, and a missing status shows as created instead of null. Any status text
		// not listed still returns null.
		private static final long serialVersionUID = 1L;
		{
			put(null, "指令已创建");
			put("kStatusCreated", "指令已创建");
			put("kStatusSubmitting", "指令提交中");
			put("kStatusSubmitted", "指令已提交");
			put("kStatusApproved", "指令待执行");
			put("kStatusExecuting", "指令执行中");
			put("kStatusExecuted", "指令已完成");
			put("kStatusDenied", "指令已驳回");
			put("kStatusCanceled", "指令已撤销");
			put("kStatusInApproval", "指令审批中");
			put("kStatusRejected", "指令被拒");
		}
	};
	
	/** 新框架 场外基金指令业务类型 */
	/** 申购 */
	public static final String NEW_INSTRUCTION_SIDE_CREATION= "SIDE_CREATION";
	/** 赎回 */
	public static final String NEW_INSTRUCTION_SIDE_REDEEM= "SIDE_REDEEM";
	/** 认购 */
	public static final String NEW_INSTRUCTION_SIDE_SUBSCRIBE= "SIDE_SUBSCRIBE";
	/** 现金分红 */
	public static final String NEW_INSTRUCTION_SIDE_CASH_DIVIDEND= "SIDE_CASH_DIVIDEND";
	/** 红利再投资 */
	public static final String NEW_INSTRUCTION_SIDE_DIVIDEND_REINVEST= "SIDE_DIVIDEND_REINVEST";
	/** 转换 */
	public static final String NEW_INSTRUCTION_SIDE_TRANSFER= "SIDE_TRANSFER";
	/** 业绩计提 */
	public static final String NEW_INSTRUCTION_SIDE_PROVISTON= "SIDE_PROVISTON";
	
	/** 新框架业务节点业务方向 */
	public static final Map<String, String> NEW_INSTRUCTION_SIDE_MAP = new HashMap<String, String>()
	{
		// Keys are the side constants plus two literals, SIDE_TRANSFER_IN and SIDE_TRANSFER_OUT,
		// which have no constant here; the map holds nine entries.
		private static final long serialVersionUID = 1L;
		{
			put(NEW_INSTRUCTION_SIDE_CREATION, "申购");
			put(NEW_INSTRUCTION_SIDE_REDEEM, "赎回");
			put(NEW_INSTRUCTION_SIDE_SUBSCRIBE, "认购");
			put(NEW_INSTRUCTION_SIDE_CASH_DIVIDEND, "现金分红");
			put(NEW_INSTRUCTION_SIDE_DIVIDEND_REINVEST, "红利再投资");
			put(NEW_INSTRUCTION_SIDE_TRANSFER, "转换");
			put("SIDE_TRANSFER_IN", "转入");
			put("SIDE_TRANSFER_OUT", "转出");
			put(NEW_INSTRUCTION_SIDE_PROVISTON, "业绩计提");
		}
	};
	
	/** 场外基金执行查询方法名  */
	public static final Map<String, String> NEW_INSTRUCTION_SIDE_FUNC = new HashMap<String, String>()
	{
		// Keys are the single-digit strings "0" to "5", and values are dotted names under
		// cms.tmx.instructions.part.otc.execution, for example "2" to query_redeem. No constant in
		// this class ties a digit to its side, so the digit order must match whatever produces the
		// key.
		private static final long serialVersionUID = 1L;
		{
			put("0", "cms.tmx.instructions.part.otc.execution.query_creation");
			put("1", "cms.tmx.instructions.part.otc.execution.query_subscribe");
			put("2", "cms.tmx.instructions.part.otc.execution.query_redeem");
			put("3", "cms.tmx.instructions.part.otc.execution.query_bonus");
			put("4", "cms.tmx.instructions.part.otc.execution.query_transfer");
			put("5", "cms.tmx.instructions.part.otc.execution.query_proviston");
		}
	};
	
	/** 新框架 TopSpeed 下单撤单  */
	/** 未执行下单  */
	public static final String TOP_SPEED_INS_UNEXECUTED_ORDER= "1";
	/** 已执行下单  */
	public static final String TOP_SPEED_INS_EXECUTED_ORDER= "2";
	/** 未执行撤单  */
	public static final String TOP_SPEED_INS_UNEXECUTED_CANCEL= "3";
	/** 已执行撤单  */
	public static final String TOP_SPEED_INS_EXECUTED_CANCAL= "4";
	/** TopSpeed指令Status **/
	public static final Map<String, String> TOP_SPEED_INSTRUCTION_STATUS = new HashMap<String, String>()
	{
		// Key "0", labelled 未知状态, has no constant; keys "1" to "4" come from the TOP_SPEED_INS_*
		// constants.
		private static final long serialVersionUID = 1L;
		{
			put("0", "未知状态");
			put(TOP_SPEED_INS_UNEXECUTED_ORDER, "未执行下单");
			put(TOP_SPEED_INS_EXECUTED_ORDER, "已执行下单");
			put(TOP_SPEED_INS_UNEXECUTED_CANCEL, "未执行撤销");
			put(TOP_SPEED_INS_EXECUTED_CANCAL, "已执行撤销");
		}
	};

	
	
	
	/** 分红类型 **/
	public static final Map<String, String> BONUS_TYPE_MAP = new HashMap<String, String>()
	{
		// Keys are BONUS_TYPE_CASH "0" and BONUS_TYPE_INVEST "1"; the labels match those
		// NEW_INSTRUCTION_SIDE_MAP uses for cash dividend and reinvestment.
		private static final long serialVersionUID = 1L;
		{
			put(BONUS_TYPE_CASH, "现金分红");
			put(BONUS_TYPE_INVEST, "红利再投资");
		}
	};
	
	/** 新三板-转让方式 **/
	public static final Map<String, String> NEEQ_TRANSFER_METHOD = new HashMap<String, String>()
	{
		// Keys are single upper-case letters, so get("t") returns null because HashMap keys are
		// case-sensitive.
		private static final long serialVersionUID = 1L;
		{
			put("T", "协议方式(定价)");
			put("M", "做市方式");
			put("B", "连续竞价方式");
			put("C", "集合竞价方式");
			put("J", "联合查询方式(B+C限价)");
			put("O", "其他类型");
		}
	};
		
	/** NEEQ 三板板块层级说明 **/
	public static final Map<String, String> NEEQ_LEVEL_INFO = new HashMap<String, String>()
	{
		// Three mixed-case level names as keys, compared exactly.
		private static final long serialVersionUID = 1L;
		{
			put("BaseLevel", "基础层");
			put("InnovateLevel", "创新层");
			put("FeaturedLevel", "精选层");
		}
	};
	
	/** 补充品种细类字段含义  **/
	public static final Map<String, String> NEEQ_SUB_TYPE= new HashMap<String, String>()
	{
		// Keys are the two-digit strings "01" to "09" plus "0", which maps to an empty string. So
		// get("0") returns "" while get("1") returns null, and a caller treating both as blank has
		// to check for each.
		private static final long serialVersionUID = 1L;
		{
			put("0", "");
			put("01", "两网及退市A");
			put("02", "两网及退市B");
			put("03", "挂牌公司股票");
			put("04", "优先股");
			put("05", "要约收购");
			put("06", "要约回购");
			put("07", "股权激励期权");
			put("08", "发行业务");
			put("09", "指数");
		}
	};
	
	/** 母账户的快捷柜台merchant code (fast 极速柜台) */
	public static final String MC_SYMBOL = "@";
	public static final String MC_FAST_SH = "@1";
	public static final String MC_FAST_SZ = "@2";

	/** 柜台平台代码后缀(代表哪个市场-上海/深圳) */
	/** up字典 - 平台后缀   */
	public static final Map<String, String> PLATFORM_ID_SUFFIX_MAP = new HashMap<String, String>()
	{
		// Nine platform ids: seven map to empty strings and the two FAST ids to "@1" and "@2". Ids
		// never put here, such as HK_PLATFORM_ID or MARGIN_PLATFORM_ID_FAST, return null, which is
		// not the same as the empty string.
		private static final long serialVersionUID = 1L;
		{
			put(FOCUS_PLATFORM_ID, "");
			put(FAST_PLATFORM_ID, MC_FAST_SH);
			put(FAST_PLATFORM_ID_TWO, MC_FAST_SZ);
			put(FIX_PLATFORM_ID, "");
			put(FIX_PLATFORM_ID_TWO, "");
			put(MARGIN_PLATFORM_ID, "");
			put(MARGIN_PLATFORM_ID_SUMMIT, "");			
			put(XBOND_PLATFORM_ID, "");
			put(OTC_PLATFORM_ID, "");
		}
	};

	/** up字典 - 市场 代码 */
	public static final Map<String, String> MARKET_MAP = new HashMap<String, String>()
	{
		// Fifteen market codes mapped to Chinese exchange names. SGEX and HK_MARKET are not keys,
		// so get returns null for them, and the key for 银行间 is CFETS's value "XCFE".
		private static final long serialVersionUID = 1L;
		{
			put(XSHG, "上交所"); // 上交所
			put(XSHE, "深交所"); // 深交所
			put(CCFX, "中金所");// 中金所
			put(XSGE, "上期所");// 上期所
			put(XDCE, "大商所");// 大商所
			put(XZCE, "郑商所");// 郑商所
			put(CFETS, "银行间");// 银行间
			put(XINE, "上海国际能源交易中心");// 上海国际能源交易中心
			put(XOTC, "场外"); // 场外
			put(NEEQ, "新三板"); // 新三板
			put(SHSC, "沪港通"); // 沪港通
			put(SZSC, "深港通"); // 深港通
			put(XHKG, "港交所"); // 港交所
			put(XNAS, "纳斯达克交易所"); // 纳斯达克交易所
			put(XNYS, "纽约证券交易所"); // 纽约证券交易所
		}
	};
	/** 登录安全校验秘钥 */
	public static final String SECRET_KEY = "<SECRET_KEY>";
	
	/** 成交筛选框,字典中多加的前端需要的定义 */
	/** 账户代码*/
	public final static String POS_FILTER_TYPE = "pos_filter_type";
	/**
	 * Filter types "1" to "3" belong to POS_FILTER_TYPE, while "4" for portfolio comes under the
	 * separate key PORT_POS_FILTER_TYPE.
	 */
	public final static String POS_FILTER_TYPE_ACC = "1";
	public final static String POS_FILTER_TYPE_SEC = "2";
	public final static String POS_FILTER_TYPE_MARKET = "3";
	
	public final static String PORT_POS_FILTER_TYPE = "port_pos_filter_type";
	public final static String POS_FILTER_TYPE_PORT= "4";
	
	/** 全部 */
	public static final String ALL = "全部";
	
	/** 全部 ,查询参数需要用所以加的all_check*/
	public static final String ALL_CHECK= "ALL_CHECK";
	
	/** 交易所id */
	public static final String CCS_POS_MARKET_CODE_ALL = "XALL";
	/**
	 * "XALL" and "HALL" are not keys of MARKET_MAP, so a market-name lookup on them returns null.
	 */
	public static final String CCS_POS_MARKET_CODE = "ccs_pos_market_code";
	public static final String HKWOLUN_MARKET_CODE = "hkwolun_market_code";
	public static final String HKWOLUN_OFFER_WAY = "hkwolun_offer_way";
	/**
	 * The offer way values named here are "0" and "2"; "1" is not defined.
	 */
	public static final String HKWOLUN_OFFER_WAY_ENHANCE = "0";
	public static final String HKWOLUN_OFFER_WAY_BROKEN = "2";
	public static final String HK_MARKET_CODE = "hk_market_code";
	public static final String HKWOLUN_MARKET_QUERY_CODE_ALL = "HALL";
	public static final String HKWOLUN_MARKET_QUERY_CODE = "hkwolun_market_query_code";
	public static final String DIRECTION_FUNCTION = "direction_function";
	/**
	 * A formula held as plain text; this class does not evaluate it, and the [CODE] token appears
	 * twice, once before each field name.
	 */
	public static final String DIRECTION_FUNCTION_DEFAULT = "LOG(([CODE].BID_QTY_1/[CODE].ASK_QTY_1);3)";
	/**
	 * The exposure variants are plain identifiers rather than formulas, one for direction and one
	 * for protection.
	 */
	public static final String DIRECTION_FUNCTION_EXPOSURE = "NET_EXPOSURE_CONTROL_D";
	public static final String PROTECTION_FUNCTION = "protection_function";
	/**
	 * Another formula held as text, with [CODE] tokens inside MAX(...;0); editing it changes only
	 * the stored string.
	 */
	public static final String PROTECTION_FUNCTION_DEFAULT = "MAX((([CODE].ASK_1-[CODE].BID_1)/0.005-2);0)";
	public static final String PROTECTION_FUNCTION_EXPOSURE = "NET_EXPOSURE_CONTROL_P";
	public static final String EXPOSURE_ENABLE = "exposure_enable";
	/**
	 * EXPOSURE_DISENABLE is the text "false", not a boolean.
	 */
	public static final String EXPOSURE_DISENABLE = "false";
	
	public static final String OPEN_DIRECTION = "open_direction";
	/**
	 * Only the not-enabled value "0" is named for open_direction.
	 */
	public static final String OPEN_DIRECTION_NOT_ENABLED = "0";
	/** 组合调整类型-基准 */
	public static final String ADJ_TYPE = "adj_type";
	/** 组合调整类型-根据基准 */
	public static final String ADJ_TYPE_TERGET= "0";
	/** 组合调整类型-直接根据*/
	public static final String ADJ_TYPE_DERICT= "1";

	/** 组合调整调整方式*/
	public static final String ADJ_WAY_TYPE = "adj_way_type";
	/**数量 ，股数*/
	public static final String ADJ_WAY_TYPE_QUANTITY = "1";
	/** 金额元*/
	public static final String ADJ_WAY_TYPE_MONEY = "2";
	/** 折股比例*/
	public static final String ADJ_WAY_TYPE_PCT = "7";
	
	/** 调整深度*/
	public static final String ADJ_DEPTH = "adj_depth";
	/**
	 * Only depth "3" is named for adj_depth.
	 */
	public static final String ADJ_DEPTH_3= "3";
	
	/** 下达指令（新）单独编写*/
	public static final String INSTRUCT_PANEL_TYPE_INSTRUCT_NEW = "0";
	/** 交易建议（新）单独编写*/
	public static final String INSTRUCT_PANEL_TYPE_ADVICE_NEW = "1";
	/** 审批面板（新）单独编写*/
	public static final String INSTRUCT_PANEL_TYPE_APPROVE_NEW = "2";
	/** 执行面板（新）单独编写*/
	public static final String INSTRUCT_PANEL_TYPE_EXECUTION_NEW = "3";
	/** 全部（新）单独编写*/
	public static final String INSTRUCT_PANEL_TYPE_UNDEFINED_NEW = "4";
	
	
	/**工作台显示类型 - 下达指令和分发审批 */
	public static final int TWO_INST = 3;
	/**工作台显示类型 - 交易建议 */
	public static final int THREE= 2;
	/**工作台显示类型 - 审批 */
	public static final int TWO_ADVICE = 1;
	/**工作台显示类型 - 风控 */
	public static final int THREE_RISK = 4;
	/**工作台显示类型 - 执行 */
	public static final int FOUR = 5;
	/**工作台显示类型 - 2种指令和风控预警 */
	public static final int TWO_INST_RISK_WARN = 6;
	/**工作台显示类型 - 分发 */
	public static final int DISTRIBUTE = 7;
	/**工作台显示类型 - 邮箱*/
	public static final int MAIL = 8;
	
	/**
	 * POS_STATUS is a key; COMMON_STOCK and COMMON_ISSUE below are upper-case query values.
	 */
	public static final String POS_STATUS = "pos_status";
	/**普通限售股-查询字段*/
	public static final String COMMON_STOCK = "COMMON_STOCK";
	/**定向增发限售股-查询字段*/
	public static final String COMMON_ISSUE = "COMMON_ISSUE";
	/**综合业务平台期货批量下单询价字段*/
	public static final String NEW_PRICE_BASKET_QUERY = "newPriceBaketQuery";
	/** 融资融券之TWAP,POV,VWAP查询权限定制*/
	public static final String MARGIN_ALGO_QUERY = "marginAlgoQuery";
	/** 期货品种*/
	public static final String FUT_PRODUCT_T = "T";	
	/**
	 * The product codes T, TF and TS are short upper-case texts; "T" is also a key of
	 * NEEQ_TRANSFER_METHOD, so context decides the meaning.
	 */
	public static final String FUT_PRODUCT_TF= "TF";	
	public static final String FUT_PRODUCT_TS = "TS";
	
	/**
	 * TIF_UNDEFINED_STR is key-like text, not "48", so the string forms for undefined and day
	 * differ even though the ints TIF_UNDEFINED and TIF_DAY are equal. The other four equal
	 * String.valueOf of TIF_DAY, TIF_IOC, TIF_FOK and TIF_GFD.
	 */
	public static final String TIF_UNDEFINED_STR = "tif_undefined_str";// 未知
	public static final String TIF_DAY_STR = "48"; // 当日有效
	public static final String TIF_IOC_STR = "51";// 即成剩撤
	public static final String TIF_FOK_STR = "52"; // 全部成交或撤销
	public static final String TIF_GFD_STR = "66"; // 一直有效
	
	/** 下达和审批面板的未执行过滤*/
	public static final String BASKET_FILTER_UP = "basket_filter_up";
	/**
	 * The two basket filter keys differ only in their _up and _down suffixes.
	 */
	public static final String BASKET_FILTER_DOWN = "basket_filter_down";
	
	/** 港美投资组合 */
	public static List<String> HKUSA_MARKET = Arrays.asList(XHKG, XNAS, XNYS);
	/** 港股投资组合所有子市场 */	
	public static List<String> SUBMARKET_CODE_HKUSA_GROUP = Arrays.asList("H", "B");

	/** 新增strategy_service 策略名称*/
	public final static String STRATEGY_SERVICE_TYPE_SBF = "SBF_MARKET_MAKING";
	/**
	 * Upper-case service names with underscores; SBF, XBOND and XREPO market making are the three
	 * named.
	 */
	public final static String STRATEGY_SERVICE_TYPE_XBOND = "XBOND_MARKET_MAKING";
	public final static String STRATEGY_SERVICE_TYPE_XREPO = "XREPO_MARKET_MAKING";
	
	/**
	 * X-repo keys; XREPO_ORD_TYPE_DEF "0" equals XBOND_ORD_TYPE_DEF, and "1" is the click-deal
	 * limit type.
	 */
	public final static String XREPO_SIDE = "xrepo_side";
	public final static String XREPO_ORD_TYPE = "xrepo_ord_type";
	public final static String XREPO_ORD_TYPE_DEF = "0";		// 默认-普通类型
	public final static String XREPO_ORD_TYPE_LIMIT= "1";		// 点击成交-限价单
	/** 获取指令查询- 指令查询权限名字 */
	public final static String INSTRUCTION_QUERY_ZY = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCTION-CREATER-QUERY-ZY";

	/** 即期 */
	public final static String SPOT = "Spot"; 
	/** 远期不交割 */
	public final static String DEFERRED = "Deferred"; 
	/** 远期交割 */
	public final static String DELIVERY = "Delivery";
	/** 远期中性*/
	public final static String NEUTRAL = "Neutral";
}

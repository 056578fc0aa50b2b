/*
 * Gathers the program's shared names as static constants: string keys for stored or looked-up
 * entries, coded values for some of those keys, Chinese display text, and numeric defaults, with
 * no methods or instance state. MxDict extends BsDict, so any static field declared there can also
 * be reached through MxDict. The final String and primitive fields are compile-time constants that
 * the Java compiler copies into the classes that use them, so a changed value takes effect only in
 * classes recompiled against it. Many codes reuse the same short text, such as "0", "1", "2" or
 * "buy", across unrelated groups, so a value alone does not show which group it belongs to.
 */
package cms.tmx.define;

/**
 * statemackine的字典
 */
public class MxDict extends BsDict {
    /**
     * 状态机ID
     */
    public static final String ELEMENT_ID = "element_id";

    /**
     * Keys are matched as exact, case-sensitive strings, so "id" and ELEMENT_ID's "element_id" are
     * separate entries; the string, not the constant name, is what any reader or writer of the key
     * sees.
     */
    public static final String ID = "id";

    public static final String TYPE = "type";

    /**
     * 变量
     */
    public static final String PER = "per";

    /**
     * 父状态机ID
     */
    public static final String PARENT_ID = "parent_id";
    
    /**
     * 服务器IP地址
     */
    public static final String IP = "ip";
    
    /**
     * 服务器物理地址
     */
    public static final String MAC = "mac";
    
    /**
     * 服务器系列号
     */
    public static final String SN = "SerialNumber";
       
    /**
     * 服务器端口
     */
    public static final String PORT = "port";
    
    /**
     * 用户ID
     */
    public static final String USER_ID = "user_id";
    
    /**
     * 用户名称
     */
    public static final String USER_NAME = "user_name";
    
    /**
     * 用户登陆名
     */
    public static final String USER_LOGIN = "user_login";
    
    /**
     * 功能编码
     */
    public static final String FUNCTION = "function";
    
    /**
     * 命名空间
     */
    public static final String NAMESPACE = "namespace";
    
    /**
     * 编码
     */
    public static final String CODE = "code";
    
    /**
     * 方法编号
     */
    public static final String METHOD_CODE = "method_code";
    
    /**
     * 类名
     */
    public static final String CLASS = "class";
    
    /**
     * 服务器
     */
    public static final String SERVER = "server";
    
    /**
     * 服务器类型
     */
    public static final String SERVER_TYPE = "server_type";
    
    /**
     * 职位ID
     */
    public static final String POST_ID = "post_id";
    
    /**
     * 部门ID
     */
    public static final String PARTY_ID = "party_id";
    
    /**
     * 职位名称
     */
    public static final String POST_NAME = "post_name";
    
    /**
     * 部门名称
     */
    public static final String PARTY_NAME = "party_name";
    
    /**
     * 角色ID
     */
    public static final String ROLE_ID = "role_id";
    
    /**
     * 项目代码
     */
    public static final String CLOSE_PART = "close_part";
    
    /**
     * 项目名称
     */
    public static final String PART_NAME = "part_name";
    
    /**
     * 被保存的对象(entity) 
     */
    public static final String SAVED_OBJECT = "saved_object";
    
    /**
     * 客户端版本 
     */
    public static final String CLIENT_VERSION = "client_version";
    
    /**
     * 客户端环境
     */
    public static final String CLIENT_ENV = "client_env";
    
    /**
     * 升级地址
     */
    public static final String UPDATE_URL = "update_url";
    
    /**
     * 升级历史详细信息地址
     */
    public static final String HISTORY_URL = "history_url";
    
    /**
     * 终端唯一标示
     */
    public static final String APP_UUID = "uuid";
    
    /**
     * feed_back全局搜索
     */
    public static final String FEED_MSG = "feedback";
    
    /**
     * FEED_UP and FEED_DOWN extend FEED_MSG's "feedback" with a dot suffix, so "feedback",
     * "feedback.upload" and "feedback.down" are three distinct keys; adding or dropping the suffix
     * reaches a different entry.
     */
    public static final String FEED_UP = "feedback.upload";
    
    public static final String FEED_DOWN = "feedback.down";
    
    /**
     * 页面是否全屏显示
     */
    public static final String FULL_SCREEN = "full_screen";
    /**
     * 用户功能列表
     */
    public static final String USER_FUNC_LIST = "user_func_list";
    
    /**
     * 用户功能列表
     */
    public static final String USER_FUNC_MAP = "user_func_map";
    
    /**
     * 控制登录部位显示和操作用户显示
     */
    public static final String PART="part";
    /**
     * The stored key is "op_user", with nothing of "web" in it; PART and this key are independent
     * entries, so setting one leaves the other untouched.
     */
    public static final String WEB_OP_USER="op_user";
    
    /**
     * 标记交易系统开关
     */
    public static final String MARKET_STATUS = "market_status";
    
    /**
     * 新打开的part,如果之前没打开过，用于传递旧组件参数记忆(例如参考继承最小化时间)
     */
    public static final String NEW_PART = "new_part";
    
    /**
     * URL is the bare key "url"; PDF_URL ("pdf.url") and FUNDSM_URL ("fundsm.url") only end with
     * it, and UPDATE_URL and HISTORY_URL are underscored, so all five are different keys.
     */
    public static final String URL = "url";
    
    public static final String IDENTIFY= "identify";
    
    /** 客户端配置文件中FUNDSM_PDF资产报告的URL key*/
    public static final String PDF_URL = "pdf.url";
    
    /** 客户端配置文件中FUNDSM的URL key*/
    public static final String FUNDSM_URL = "fundsm.url";
    
    /** 机构密码*/
    public static final String ORG_PASSWORD = "ORG_PASSWORD";
    
    /** 密码*/
    public static final String PASSWD = "password";
    
    public static final String PARA = "para";
    
    public static final String DATA = "data";
    
    /**
     * 粉笔版消息中心的类型
     */
    public static final String TOPIC = "topic";
    
    /**
     * 粉笔版消息中心的摘要
     */
    public static final String SNIPPET = "snippet";
    
    /**
     * 控制解析文件,支持json,xml,默认为xml
     */
    public static final String FILE_FORMAT="file_format";
    
    /**
     * 主子帐号关联
     */
    public static final String PRI_ID_LIST = "priIdList";
    
    /**
     * 报文解析类型
     */
    public static final String PARSE_TYPE = "parse.type";
    
    /**
     * PARSE_TYPE_JSON holds a value, "json", not a key shaped like its dotted neighbours; it is a
     * separate constant from FILE_FORMAT, whose own values are not defined in this class.
     */
    public static final String PARSE_TYPE_JSON = "json";
    
    public static final String MISE_JSON = "mise.json";
                
    public static final String CORE_EVENT = "core_event";
    
    public static final String EVENT_STREAM = "event_stream";
    
    /**
     * uap功能名
     */
    public static final String UAP_FUNCTION = "uap_function";
    /**
     * 引用数据列表key
     */
    public static final String HANDICAP = "handicap";	

    /**
     * Sell gears are the negatives of the buy gears below: SELL_GEAR_n holds "-n" and BUY_GEAR_n
     * holds "n", so Integer.parseInt turns SELL_GEAR_3 into -3 and BUY_GEAR_3 into 3. The sign
     * alone separates the two sides, and the magnitude from 1 to 10 gives the depth.
     */
    public static final String SELL_GEAR_1 = "-1";
    public static final String SELL_GEAR_2 = "-2";
    public static final String SELL_GEAR_3 = "-3";
    public static final String SELL_GEAR_4 = "-4";
    public static final String SELL_GEAR_5 = "-5";
    public static final String SELL_GEAR_6 = "-6";
    public static final String SELL_GEAR_7 = "-7";
    public static final String SELL_GEAR_8 = "-8";
    public static final String SELL_GEAR_9 = "-9";
    /**
     * The gears defined here span -10 to 10, with zero left to NEW_PRICE; no "-11" or "11" gear
     * exists in this class.
     */
    public static final String SELL_GEAR_10 = "-10";
    
    /**
     * BUY_GEAR_1 through BUY_GEAR_10 hold the digits "1" to "10"; as strings "10" sorts before
     * "2", so ordering gears needs numeric parsing rather than String.compareTo.
     */
    public static final String BUY_GEAR_1 = "1";
    public static final String BUY_GEAR_2 = "2";
    public static final String BUY_GEAR_3 = "3";
    public static final String BUY_GEAR_4 = "4";
    public static final String BUY_GEAR_5 = "5";
    public static final String BUY_GEAR_6 = "6";
    public static final String BUY_GEAR_7 = "7";
    public static final String BUY_GEAR_8 = "8";
    public static final String BUY_GEAR_9 = "9";
    public static final String BUY_GEAR_10 = "10";
    
    /**
     * UP_LIMIT "100" and DOWN_LIMIT "-100" lie well outside the ±10 gears, and NEW_PRICE "0" sits
     * between the two sides, so all 23 codes in this set are distinct.
     */
    public static final String UP_LIMIT = "100";
    
    /**
     * NEW_PRICE is "0", the same text as ARB_TRADE_NEW_PRICE, INSTR_HANDICAP_NOW,
     * FUNC_PANEL_COMMON, COMMONLY_USED, SIDE_UNDEFINED_VALUE and CSTR_PRICE_TYPE_BID_ASK, so a
     * bare "0" cannot tell these groups apart.
     */
    public static final String NEW_PRICE = "0";
    
    public static final String DOWN_LIMIT = "-100";
    /**
     * 篮子交易引用数据key
     */
    public static final String BSK_HANDICAP = "bsk_handicap";
    /**
     * 指定价
     */
    public static final String BSK_SPECIFIED_PRICE = "11";
    /**
     * 无限制价
     */
    public static final String BSK_UNLIMITED_PRICE = "12";
    
    /**
     * Integer.parseInt(UP_LIMIT) equals UP_LIMIT_INT (100) and parseInt(DOWN_LIMIT) equals
     * DOWN_LIMIT_INT (-100); editing one form without the other leaves the string and int views
     * disagreeing. HANDRED and NEGATIVE_HANDRED further down hold the same two numbers.
     */
    public static final int UP_LIMIT_INT = 100;

    public static final int DOWN_LIMIT_INT = -100;

    /**
     * Unlike the numeric gear codes above, each BID_n value is text equal to its constant name,
     * e.g. BID_1 is "BID_1", so comparing it with a gear code such as "1" never matches.
     */
    public static final String BID_1 = "BID_1";  //买入价方向	档位1
    public static final String BID_2 = "BID_2";
    public static final String BID_3 = "BID_3";
    public static final String BID_4 = "BID_4";
    public static final String BID_5 = "BID_5";
    public static final String BID_6 = "BID_6";
    public static final String BID_7 = "BID_7";
    public static final String BID_8 = "BID_8";
    public static final String BID_9 = "BID_9";
    /**
     * The bid series stops at BID_10, the same depth as the ten buy gears above.
     */
    public static final String BID_10 = "BID_10";
    
    /**
     * ASK_n mirrors BID_n one for one, so building the name as "ASK_" + n yields these values
     * exactly for n from 1 to 10; for example "ASK_" + 3 gives "ASK_3".
     */
    public static final String ASK_1 = "ASK_1";			//卖出价方向	档位1
    public static final String ASK_2 = "ASK_2";
    public static final String ASK_3 = "ASK_3";
    public static final String ASK_4 = "ASK_4";
    public static final String ASK_5 = "ASK_5";
    public static final String ASK_6 = "ASK_6";
    public static final String ASK_7 = "ASK_7";
    public static final String ASK_8 = "ASK_8";
    public static final String ASK_9 = "ASK_9";
    public static final String ASK_10 = "ASK_10";
    
    /**
     * LAST and AVG follow the same upper-case naming as BID_n and ASK_n and collide with none of
     * those twenty values.
     */
    public static final String LAST = "LAST";			//最新价
    public static final String AVG = "AVG";				//均价
    
    /**
     * @Description[下单成功文字提示]
     */
    public static final String NEW_SUCCESS = "下单成功";
    
    /**
     * @Description[下单失败文字提示]
     */
    public static final String NEW_FAIL = "下单失败";
    /**
     * @Description[撤单成功文字提示]
     */
    public static final String CANCEL_SUCCESS = "撤单成功";
    
    /**
     * @Description[撤单失败文字提示]
     */
    public static final String CANCEL_FAIL = "撤单失败";
    
    /**
     * @Description[投机文字提示]
     */
    public static final String HEDGE_FLAG_ONE = "投机";
    
    /**
     * @Description[套保文字提示]
     */
    public static final String HEDGE_FLAG_TWO = "套保";
    
    /**
     * @Description[套利文字提示]
     */
    public static final String HEDGE_FLAG_FOUR = "套利";
    
    /**
     * @Description[做市商文字提示]
     */
    public static final String HEDGE_FLAG_EIGHT = "做市商";
    
    /**
     * @Description[虚拟页面名]
     */
    public static final String QUOTE_CENTER = "quote_center";
    
    /**
     * QUOTE_ONE, QUOTE_RISE and QUOTE_FALL share QUOTE_CENTER's "quote_" prefix; all four are
     * distinct, case-sensitive strings.
     */
    public static final String QUOTE_ONE = "quote_one";
    
    public static final String QUOTE_RISE = "quote_rise";
    
    public static final String QUOTE_FALL = "quote_fall";
    
    /**
     * FLOATUNIT_YUAN and FLOATUNIT_PERCENTAGE are display symbols, unlike UNIT_YUAN "1" and
     * UNIT_PERCENT "2" further down, which are codes; neither pair's text contains the other's, so
     * converting between them needs an explicit mapping.
     */
    public static final String FLOATUNIT_YUAN = "元";
    
    public static final String FLOATUNIT_PERCENTAGE = "%";
    
    /**
     * "trade.panel.set.code" is a prefix of TRADE_PANEL_SET_CODE_PLEDGE and
     * TRADE_PANEL_SET_CODE_PORTFOLIO but not of TRADE_PANEL_SET_ZY_CODE, whose "zy" comes before
     * ".code", so a startsWith test on this key matches the first two and misses the third.
     */
    public static final String TRADE_PANEL_SET_CODE = "trade.panel.set.code";
    
    /**
     * 质押交易板块代码组
     */
    public static final String TRADE_PANEL_SET_ZY_CODE = "trade.panel.set.zy.code";
    
    public static final String OTC_PANEL_SET_CODE = "otc.panel.set.code";
    
    public static final String TRADE_PANEL_SET_CODE_PLEDGE = "trade.panel.set.code.pledge";
    
    public static final String ETF_QUERY_REFRESH = "etf.query.refresh";
    
    /** 资金账号*/
    public static final String FUND_ACCOUNT = "fundAccount";
    
    /** 证券账号*/
    public static final String SEC_ACCOUNT = "secAccount";
    
	/** 投资组合ID*/
	public static final String PORTFOLIO_ID = "portfolioId";
	
	/** 机构ID*/
	public static final String ACCNT_ID = "accntId";
	
	/** 货币 */
	public static final String CURRENCY = "currency";
	
	/** 证券代码 */
	public static final String SEC_CODE = "sec_code";
	
	/** 证券名称 */
	public static final String SEC_NAME = "sec_name";
	
	/** 定义基金代码 */
    public static final String ISSUE_CODE = "issue_code";
	
	/** 数量 */
	public static final String COUNT = "count";
	
	/** 证券市场 */
	public static final String T_MARKET = "tMarket";
	
	/**
	 * HEDGE_FLAG is the key "hedgeFlag"; the HEDGE_FLAG_ONE, TWO, FOUR and EIGHT constants above
	 * hold Chinese words, not the numbers their names end in.
	 */
	public static final String HEDGE_FLAG = "hedgeFlag";
	
	/**
	 * CTPTRADE_PANEL_SET_CODE is camel case ("ctpTradePanelSetCode") while TRADE_PANEL_SET_CODE is
	 * dotted; the two share no text, so neither lookup reaches the other.
	 */
	public static final String CTPTRADE_PANEL_SET_CODE = "ctpTradePanelSetCode";
	
	public static final String ETF_AUTO_QUERY = "etf.auto.query";
    
    /**
     * 指令标识
     */
    public static final String INSTRUCTION_SET_ON_PANEL = "instruction.set.on.panel";
    
    /**
     * 质押指令标识
     */
    public static final String INSTRUCTION_SET_ON_PANEL_ZY="instruction.set.on.panel.zy";
    
    /**
     * The autotrophy key puts "autotrophy" before ".panel" instead of after it, so
     * "instruction.set.on.panel" is not a prefix of it, although it is a prefix of the zy key
     * above.
     */
    public static final String INSTRUCTION_SET_ON_PANEL_AUTOTROPHY="instruction.set.on.autotrophy.panel";
    /**
     * 指令类型值
     */
    public static final String INSTRUCTION = "instruction";

    /**
     * 预留字段，用于内部成交
     */
    public static final String CCSPOSITION= "CcsPosition";
    public static final String OTC_PART_TYPE_INSTRUCTION = "otcPartTypeInstruction";
    
    /**
     * 组合交易板块
     */
    public static final String TRADE_PANEL_SET_CODE_PORTFOLIO = "trade.panel.set.code.portfoilio";
	/**
	 * @Description[为股票委托在下单面板和单股对冲界面上面切换提供开关]
	 */
	public static final String INPUT_PORTFOILIO_TRADE = "input_portfoilio_trade";
	
	public static final String INPUT_FUTURES_TRADE_MARKET = "input_futures_trade_market";
	
	/**
	 * The five position keys use a "pos" prefix in camel case (posCode, posSecType, posSecMarket,
	 * posContract, posCounterpartyId), unlike the underscored SEC_CODE and SEC_TYPE keys, which
	 * are separate entries.
	 */
	public static final String POS_CODE = "posCode";
	public static final String POS_SEC_TYPE = "posSecType";
	public static final String POS_SEC_MARKET = "posSecMarket";
	public static final String POS_CONTRACT = "posContract";
	public static final String POS_COUNTERPARTY_ID = "posCounterpartyId";

    /**
     * These keys mix styles: "start.date" is dotted, "outstandingShare" is camel case and the rest
     * are underscored; each is matched exactly as written.
     */
    public static final String START_DATE = "start.date";
	public static final String OUTSTANDING_SHARE="outstandingShare";
	public static final String EFFECTIVE_PRICE="effectice_price";
	/**
	 * MAX_QTY and MIN_QTY are keys, not bounds; the numeric limits such as HANDRED and
	 * SLICE_COUNT_MAX_DEF are separate int and long constants.
	 */
	public static final String MAX_QTY="max_qty";
	public static final String MIN_QTY="min_qty";
    public static final String SINGLE_ADVICE = "single_advice";
    /**
     * 期货套利手工交易标识
     */
    public static final String INPUT_FUTURES_ARB_TRADE="input_futures_arb_trade";
    /**
     * 期货手工套利共用
     */
    public static final String ARB_CODE="arb_code";
    /**
     * 期货导出指令set值
     */
    public static final String INSTRUCTION_SET_ON_PANEL_MARGIN="instruction.set.on.pane.margin";
    /**
     * EXPORT_TYPE, AUTO_INTERVAL and SET_TIME are keys only; this class gives them no default
     * values.
     */
    public static final String EXPORT_TYPE="export_type";
    public static final String AUTO_INTERVAL="auto_interval";
    public static final String SET_TIME="set_time";
    
    /**
     * ARB_TRADE_NEW_PRICE equals NEW_PRICE by value ("0"), so equals() between the two returns
     * true.
     */
    public static final String ARB_TRADE_NEW_PRICE = "0";
    /**
     * 期货套利做市商标识
     */
    public static final String INPUT_FUTURES_ARB_MARKET = "input_futures_arb_market";
    public static final String ARB_MARKET_CODE = "arb_market_code";
    public static final String SIDE_SELL = "side_sell";
    /**
     * 期货指令平仓标识
     */
    public static final String CLOSE_POSITION = "close.position";
    /**
     * CLEAR_MESSAGE and CLEAR_FLAG are underscored while CLEAR_BASKET below is dotted
     * ("clear.basket"); the key is the string as written, so the styles cannot be unified without
     * changing the stored key.
     */
    public static final String CLEAR_MESSAGE = "clear_message";
    public static final String CLEAR_FLAG = "clear_flag";
    public static final String EXT_ACC_ID = "ext_acc_id";
    public static final String EXT_SEC_ACC_ID = "ext_sec_acc_id";
    /**
     * "market" is distinct from T_MARKET's "tMarket" and MARKET_STATUS's "market_status", and
     * "price" is distinct from every price-type key, so these short keys do not overlap their
     * longer relatives.
     */
    public static final String QUANTITY = "quantity";
    public static final String MARKET = "market";
    public static final String SEC_TYPE = "sec_type";
    public static final String PRICE = "price";
    /**
     * 证券对象标识
     */
    public static final String SEC = "sec";
    
    public static final String ORDER_TYPE = "order_type";
    //事物存储标识
    public static final String SUC_COUNT = "suc.count";
    public static final String FAIL_COUNT = "fail.count";
    public static final String FAIL_MESSAGE = "fail.message";
    
    public static final String CLEAR_BASKET = "clear.basket";
    
    public static final String ISPORTFOLIO = "isPortfolio";
    
    /**
	 * 发单交易的最大的买卖单
	 */
	public static final int HANDRED = 100;
	
	/**
	 * 发单交易所需最小的买卖单
	 */
	public static final int NEGATIVE_HANDRED = -100;
	
	/**
	 * The order-action keys are dotted and led by a channel word ("ccs.", "ctp.", "basket.",
	 * "adjust."); CCS_CANCEL_ORDER and CTP_CANCEL_ORDER differ only in that word, so text built by
	 * concatenation must reproduce these strings exactly.
	 */
	public static final String CCS_CANCEL_ORDER = "ccs.cancel.order";
	
	public static final String CCS_REPLACE_ORDER = "ccs.replace.order";
	
	public static final String CCS_CANCEL_FORCE = "ccs.cancel.force";
	
	public static final String CTP_CANCEL_ORDER = "ctp.cancel.order";
	
	public static final String CTP_REPLACE_ORDER = "ctp.replace.order";
	
	public static final String CTP_ORDER = "ctp.order";
	/**
	 * 篮子类
	 */
	public static final String BASKET_CANCEL_ORDER = "basket.cancel.order";
	
	public static final String BASKET_REPLACE_ORDER = "basket.replace.order";
	
	public static final String BASKET_BASE_ORDER = "basket.base.order";
	
	/**
	 * BASKET_RETURN_BOOLEAN is underscored, unlike the dotted basket action keys beside it;
	 * QUOTE_RETURN_BOOLEAN_LIST below uses the same underscored style.
	 */
	public static final String BASKET_RETURN_BOOLEAN = "basket_return_boolean";
	
	public static final String ADJUST_CANCEL_ORDER = "adjust.cancel.order";
	
	/**
	 * Subtypes 1 to 3 name single kinds and 99 stands for all types; 99 sits well apart from the
	 * small codes, so adding a subtype numbered 4 would not clash with it.
	 */
	public static final String SUBTYPE_NEWSTOCK = "1";
	public static final String SUBTYPE_CONVERTIBLE_BOND = "2";
	public static final String SUBTYPE_NEW_LOF_FUND = "3";
	public static final String SUBTYPE_ALL_TYPE = "99";
	
	/**
	 * 权限点开启保存
	 */
	public static final String MODULE_BEGIN = "module.begin";
	/**
	 * 权限点关闭保存
	 */
	public static final String MODULE_END = "module.end";
	/**
	 * 权限点存储拼接字符串标记
	 */
	public static final String MENU_SELECTED = "menu.selected";

	/**
	 * FUTURES_PRICE_TYPE, FUTURES_ORDER_PRICE_TYPE and FUTURES_HEDGE_ORDER_PRICE_TYPE are three
	 * separate keys; the price-type values below are short words, not numbers.
	 */
	public static final String FUTURES_PRICE_TYPE = "futures_price_type";
	
	public static final String FUTURES_ORDER_PRICE_TYPE = "futures_order_price_type";
	/** 期货程序化对冲申报价格类型 */
	public static final String FUTURES_HEDGE_ORDER_PRICE_TYPE = "futures_hedge_order_price_type";
	
	/**
	 * PRICE_TYPE_NEWPRICE is the word code "newp", not the "0" of NEW_PRICE, so values from this
	 * set never equal the signed gear codes.
	 */
	public static final String PRICE_TYPE_NEWPRICE = "newp";
	
	public static final String PRICE_TYPE_BUY_1 = "buy1";
	
	public static final String PRICE_TYPE_SELL_1 = "sell1";
	
	public static final String PRICE_TYPE_OPPOSITE = "opp";
	
	public static final String PRICE_TYPE_ORIGIN_PRICE = "origin_price";
	
	/**
	 * The four order-notice strings are the Chinese words for buy, sell, open and close; they are
	 * text, not codes, and match none of the "buy"/"sell" word codes used for baskets and diskless
	 * sides.
	 */
	public static final String ORDER_NOTICE_BUY = "买入";
	
	public static final String ORDER_NOTICE_SELL = "卖出";
	
	public static final String ORDER_NOTICE_OPEN = "开仓";
	
	public static final String ORDER_NOTICE_CLOSE = "平仓";
	
	/**
	 * 私网IM服务推送消息标记
	 */
	public static final String PUSH_TYPE = "push_type";
	
	/**
	 * PUSH_TYPE_ASSET is an int while PUSH_TYPE is a string key; a push type read as text must go
	 * through Integer.parseInt before it can equal 117.
	 */
	public static final int PUSH_TYPE_ASSET = 117;
	
	/**
	 * 资金分配方式
	 */
	public static final String ACC_DIST_MODE = "acc_dist_mode";
	
	/**
	 * 资金分配方式,REPO使用
	 */
	public static final String ACC_DIST_MODE_REPO = "acc_dist_mode_repo";
	/**
	 *加/减仓按平均拟合
	 */
	public static final String ACC_DIST_MODE_AVG = "1";
	/**
	 *加/减仓按权重拟合
	 */
	public static final String ACC_DIST_MODE_WEIGHT = "2";
	/**
	 *不平均按虚拟最小资金拟合
	 */
	public static final String ACC_DIST_MODE_MIN = "3";
	/**
	 *不平均按比例拟合
	 */
	public static final String ACC_DIST_MODE_RATIO = "4";
	
	/**
	 *不平均按虚拟最大资金拟合
	 */
	public static final String ACC_DIST_MODE_MAX = "6";
	
	/**
	 * 常用证券标识
	 */
	public static final String COMMONLY_USED="0";
	
	public static final String LOCK_TIME = "lockTime";
	
	public static final String FUNC_PANEL_TYPE = "funcPanelType";
	
	/**
	 * USER_ID_SET holds the camel-case "userId", which differs from USER_ID's "user_id"; they are
	 * separate keys.
	 */
	public static final String USER_ID_SET = "userId";

	public static final String MENU_ID = "menuId";
	/**
	 * 用以工作流客户端交易界面打开弹窗
	 */
	public static final String POP_BEFORE_ORDER_TRUE = "1";
	
	/**
	 * Every on/off switch in this group uses "1" for on and "2" for off, never "0"; a value of
	 * "0", an empty string or null equals neither constant.
	 */
	public static final String POP_BEFORE_ORDER_FALSE = "2";	
	
	/**
	 * POP_BEFORE_CANCEL_TRUE has the same value as POP_BEFORE_ORDER_TRUE ("1"), so a string switch
	 * cannot list both as case labels; the compiler rejects duplicate case values.
	 */
	public static final String POP_BEFORE_CANCEL_TRUE = "1";
	
	public static final String POP_BEFORE_CANCEL_FALSE = "2";
	/**
	 * 下单、撤单清空界面
	 */
	public static final String CLEAR_AFTER_ORDER_TRUE = "1";
	
	public static final String CLEAR_AFTER_ORDER_FALSE = "2";
	
	public static final String UNFINISHED_AFTER_ORDER_TRUE = "1";
	
	public static final String UNFINISHED_AFTER_ORDER_FALSE = "2";
	
	/**
	 * Stock quantity defaults start at zero for buy and sell; the up/down quantity float of 1000
	 * is one fifth of the left/right float of 5000, the same 1:5 ratio as money (10000:50000) and
	 * price (0.01:0.05) below.
	 */
	public static final int BUY_QUANTITY_DEF = 0;
	public static final int SELL_QUANTITY_DEF = 0;
	public static final int UPDOWN_QUANTITY_FLOAT_DEF = 1000;
	public static final int LEFTRIGHT_QUANTITY_FLOAT_DEF = 5000;
	
	/**
	 * BUY_MONEY_DEF and SELL_MONEY_DEF are doubles while the money float defaults beside them are
	 * longs; mixing them in arithmetic promotes the long to double.
	 */
	public static final double BUY_MONEY_DEF = 0.00;
	public static final double SELL_MONEY_DEF = 0.00;
	public static final long UPDOWN_MONEY_FLOAT_DEF = 10000L;
	public static final long LEFTRIGHT_MONEY_FLOAT_DEF = 50000L;
	
	/**
	 * AUTO_SLICE_TRUE and AUTO_SLICE_FALSE keep the "1"/"2" switch convention; SLICE_COUNT_MAX_DEF
	 * is a long of 1,000,000, which also fits an int, so a narrowing cast keeps its value.
	 */
	public static final String AUTO_SLICE_TRUE = "1";
	public static final String AUTO_SLICE_FALSE = "2";
	public static final long SLICE_COUNT_MAX_DEF = 1000000L;
	/**
	 * BUY_PRICE_GEAR_DEF is -1, numerically equal to SELL_GEAR_1, and SELL_PRICE_GEAR_DEF is 1,
	 * numerically equal to BUY_GEAR_1.
	 */
	public static final int BUY_PRICE_GEAR_DEF = -1;
	public static final int SELL_PRICE_GEAR_DEF = 1;
	/**
	 * Both price-unit defaults are "2", the value of UNIT_PERCENT, not UNIT_YUAN "1".
	 */
	public static final String BUY_PRICE_UNIT_DEF = "2";
	public static final String SELL_PRICE_UNIT_DEF = "2";
	public static final String UNIT_YUAN = "1";
	public static final String UNIT_PERCENT = "2";
	/**
	 * The price float defaults are doubles; 0.01 and 0.05 have no exact binary form, so == on
	 * values computed from them can fail where the decimal arithmetic would be exact.
	 */
	public static final double BUY_PRICE_FLOAT_DEF = 0.00;
	public static final double SELL_PRICE_FLOAT_DEF = 0.00;
	public static final double UPDOWN_PRICE_FLOAT_DEF = 0.01;
	public static final double LEFTRIGHT_PRICE_FLOAT_DEF = 0.05;
	/**
	 * ALGO_BEGIN_TIME and ALGO_END_TIME are zero-padded HH:mm:ss text, so String.compareTo orders
	 * them like clock times ("09:30:00" before "14:59:00"), and LocalTime.parse accepts this form.
	 */
	public static final String ALGO_BEGIN_TIME = "09:30:00";
	public static final String ALGO_END_TIME = "14:59:00";

	/**
	 * The CTP defaults are separate from the stock defaults above: quantity starts at 0 as a long,
	 * the quantity floats are 1 up/down and 2 left/right, while the price floats run the other
	 * way, 2.0 up/down and 1.0 left/right.
	 */
	public static final long CTP_QUANTITY_DEF = 0L;
	public static final int CTP_UPDOWN_QUANTITY_FLOAT_DEF = 1;
	public static final int CTP_LEFTRIGHT_QUANTITY_FLOAT_DEF = 2;
	/**
	 * CLOSE_TODAY and CLOSE_YESTODAY use "1" and "2"; KEY_STYLE_2 and KEY_STYLE_4 reuse the same
	 * two values, so the digit in a key-style name is not its stored code.
	 */
	public static final String CLOSE_TODAY = "1";
	public static final String CLOSE_YESTODAY = "2";
	public static final String KEY_STYLE_2 = "1";
	public static final String KEY_STYLE_4 = "2";
	/**
	 * CTP_PRICE_GEAR_DEF is 1, positive, unlike the stock BUY_PRICE_GEAR_DEF of -1.
	 */
	public static final int CTP_PRICE_GEAR_DEF = 1;
	public static final double CTP_PRICE_FLOAT_DEF = 0.0;
	public static final double CTP_UPDOWN_PRICE_FLOAT_DEF = 2.0;
	public static final double CTP_LEFTRIGHT_PRICE_FLOAT_DEF = 1.0;
	
	public static final String UNIT_BOND_DEF = "1";//默认证券面值100元
	public static final String UNIT_BOND_SH = "2";//上海证券面值100元
	public static final String UNIT_BOND_SZ = "3";//深圳证券面值1000元
	
	public static final String FAIR_STATUS_OPEN = "1";//公允价开启
	public static final String FAIR_STATUS_CLOSE = "2";//公允价关闭
	
	
	/**
	 * BASKET_BS is a key; SIDE_UNDEFINED_VALUE "0", BASKET_BUY "49" and BASKET_SELL "50" are
	 * numeric-text codes, while BASKET_SIDE_BUY and BASKET_SIDE_SELL hold the words "buy" and
	 * "sell", the same text as DISKLESS_SIDE_BUY and DISKLESS_SIDE_SELL.
	 */
	public static final String BASKET_BS = "basket_bs";
	public static final String SIDE_UNDEFINED_VALUE = "0";
	public static final String BASKET_BUY = "49";
	public static final String BASKET_SELL = "50";
	public static final String BASKET_SIDE_BUY = "buy";
	public static final String BASKET_SIDE_SELL = "sell";
	
	public static final String DIALOG_EVENT = "dialogEvent";
	public static final String METHOD_NAME = "MethodName";
	public static final String UNLOCK_MODEL_FLAG = "unlockModelFlag";
	public static final String LOCK_MODEL_FLAG = "lockModelFlag";
	public static final String SETTINGS_DIALOG_CLOSE = "settingsDialogClose";
	public static final String SETTINGS_REFRESH = "settingsRefresh";
	/**
	 * Menu IDs stay strings: ORDER_TIPS_MENU_ID "000001" would become 1 if parsed to an int and
	 * lose its leading zeros, so it must be compared as text; the longest IDs, such as
	 * "200065002", would still fit an int.
	 */
	public static final String STOCK_TRADE_MENU_ID = "200001";
	public static final String FUND_TRADE_MENU_ID = "200002";
	public static final String BOND_TRADE_MENU_ID = "200003";
	public static final String CTP_TRADE_MENU_ID = "200005";
	public static final String ETF_TRADE_MENU_ID = "200006";
	public static final String BASKET_TRADE_MENU_ID = "200065002";
	public static final String FAST_TRADE_MENU_ID = "200050";
	public static final String PORTFOLIO_BASKET_TRADE_MENU_ID = "200065001";
	public static final String FUTURE_MARKETMAKING_MENU_ID = "200089";
	public static final String DISKLESS_MENU_ID = "400001";
	public static final String ORDER_TIPS_MENU_ID = "000001";
	public static final String LOCK_MENU_ID = "000002";
	public static final String AUTO_EXPORT_MENU_ID = "000003";
	public static final String NOTICE_MENU_ID = "000004";
	public static final String AUTO_EXPORT_FLOWS_MENU_ID = "000005";
	public static final String PORTFOLIO_TRADE_MENU_ID = "200052";
	/**
	 * UI_STOCK_MENU_ID, UI_FUND_MENU_ID and UI_BOND_MENU_ID begin with the six digits of
	 * STOCK_TRADE_MENU_ID, FUND_TRADE_MENU_ID and BOND_TRADE_MENU_ID, and both basket IDs begin
	 * with "200065", so a startsWith test on a six-digit ID also matches these nine-digit ones.
	 */
	public static final String UI_STOCK_MENU_ID = "200001001";
	public static final String UI_BOND_MENU_ID = "200003001";
	public static final String UI_FUND_MENU_ID = "200002001";
	public static final String UI_FUTURES_MENU_ID = "200005001";
	public static final String UI_FUTURES_INSTRUCTIONS_MENU_ID = "200005002";
	public static final String UI_ETF_MENU_ID = "200007001";
	public static final String UI_PORTFOLIO_MENU_ID = "200052001";
	public static final String UI_BASKET_MENU_ID = "200015001";
	public static final String REGULAR_TRADE_MENU_ID = "200058";
	public static final String FUTURES_INSTRUCTIONS_TRADE_MENU_ID = "200066";
	public static final String HK_INSTRUCTIONS_TRADE_MENU_ID = "141300";
	/**
	 * Function-panel codes run "0" to "7" without gaps; SPECIAL_TRADE, PORTFOLIO_TRADE and
	 * UI_SETTING continue the sequence without the FUNC_PANEL_ prefix.
	 */
	public static final String FUNC_PANEL_COMMON = "0";
	public static final String FUNC_PANEL_STOCK = "1";
	public static final String FUNC_PANEL_FUND = "2";
	public static final String FUNC_PANEL_BOND = "3";
	public static final String FUNC_PANEL_FUTURES = "4";
	public static final String SPECIAL_TRADE = "5";
	public static final String PORTFOLIO_TRADE = "6";
	public static final String UI_SETTING = "7";
	
	/**
	 * Chinese quantity-unit words; the two bond units are split into SH and SZ variants by name,
	 * like UNIT_BOND_SH and UNIT_BOND_SZ above.
	 */
	public static final String CCSSTOCK_UNIT = "股";
	public static final String CCSFUND_UNIT = "份";
	public static final String CCSBONDSH_UNIT = "手";
	public static final String CCSBONDSZ_UNIT = "张";
	
	public static final String QUOTE_CANCEL_ORDER = "quote.cancel.order";
	public static final String QUOTE_ORDER_LIST = "quote_order_list";
	public static final String QUOTE_RETURN_BOOLEAN_LIST = "quote_return_boolean_list";
	/**
	 * web端机构人员刷新缓存
	 */
	public static final String REFRESH_WEB_POST_CACHE = "refresh_web_post_cache";
	/**
	 * web端机构人员角色刷新缓存
	 */
	public static final String REFRESH_WEB_ROLE_CACHE = "refresh_web_role_cache";
	/** 
	 *  渠道字典刷新缓存
	 */
	public static final String REFRESH_WEB_CACHE = "refresh_web_cache";
	
	public static final int PRICE_CHOOSE_ALL = 1;
	public static final int PRICE_CHOOSE_DECIMAL = 2;
	public static final int PRICE_CHOOSE_ALL_DECIMAL = 3;
	
	/** 清算类型 */
	public static final String CLEARING_TYPE = "clearing_type";
	/** 需要清算的开关 */
	public static final String CLEARING_CUR_STATUS = "clearing_cur_status";
	/** 系统已经开关  */
	public static final String CLEARING_SYS_STATUS  = "clearing_sys_status";
	/** ums 新开关  */
	public static final String CLEARINGNEW_SYS_STATUS  = "clearingnew_sys_status";
	/** 需要清算的开关 完成标识*/
	public static final String CLEARING_CUR_STATUS_DONE  = "2";
	
	/**
	 * 一建订阅
	 */
	public static final String ONE_KEY_SUB = "one_key_sub";
	/**
	 * 双击订阅
	 */
	public static final String DOUBLE_CLICKED_SUB = "double_clicked_sub";
	
	/** 连接通道类型 
     */
    public static final String SESSION_TYPE = "session_type";
    /** 通道服务类型 
     */
    public static final String ROUTER_SERVICE_TYPE = "router_service_type";
    /**
     * 通道连接类型
     */
    public static final String SESSION_STATUS = "session_status";
    /**
    * 通道已连接
    */
    public static final int SESSION_STATUS_CONNECTED = 1;
    /**
     * Account levels are the ints 0 and 1, so unlike the string codes elsewhere they compare with
     * ==.
     */
    public static final int ACCNT_LEVEL_EXT_VALUE=0;
    public static final int ACCNT_LEVEL_SUB_VALUE=1;
    
    /** 价格类型 */
    public static final String CSTR_PRICE_TYPE_LIMITED = "cstr_price_type_limited";
    /**
     * The string price-limit codes run "1" to "5"; the first four parse to the ints below, e.g.
     * parseInt("4") gives 4, which is PRICE_TYPE_LIMITED_DOWN, while "5" has no int counterpart.
     */
    public static final String CSTR_PRICE_TYPE_LIMITED_UP = "1";
    public static final String CSTR_PRICE_TYPE_LIMITED_SPECIFY = "2";
    public static final String CSTR_PRICE_TYPE_LIMITED_UNLIMITED = "3";
    public static final String CSTR_PRICE_TYPE_LIMITED_DOWN = "4";
    public static final String CSTR_PRICE_TYPE_LIMITED_LIMIT = "5"; // WEB选择涨跌停类型时, 普通模式与高级模式保持一致, 都默认是指定价
    
    public static final int PRICE_TYPE_LIMITED_UP = 1;
    public static final int PRICE_TYPE_LIMITED_SPECIFY = 2;
    public static final int PRICE_TYPE_LIMITED_UNLIMITED = 3;
    public static final int PRICE_TYPE_LIMITED_DOWN = 4;
    
    /**
     * Each order price-type string has an _INT twin below, and Integer.parseInt of the string
     * equals the twin, e.g. "50" gives 50, which is CSTR_PRICE_TYPE_LIMIT_INT.
     */
    public static final String CSTR_PRICE_TYPE = "cstr_price_type";//订单价格类型
    /**
     * The market code "49" is the same text as BASKET_BUY and the limit code "50" the same as
     * BASKET_SELL, so a bare value cannot show which key it came from.
     */
    public static final String CSTR_PRICE_TYPE_MARKET = "49";//市价单
    public static final String CSTR_PRICE_TYPE_LIMIT = "50";//限价单
    public static final String CSTR_PRICE_TYPE_BID_ASK = "0";//实时买卖价
    /**
     * 盘后定价
     */
    public static final String CSTR_PRICE_TYPE_LIMIT_AFTER_HOURS = "99";
    /**
     * 买cd卖ab
     */
    public static final String ORD_TYPE_PEGGED = "80";
    public static final int CSTR_PRICE_TYPE_MARKET_INT = 49;//市价单
    public static final int CSTR_PRICE_TYPE_LIMIT_INT = 50;//限价单
    public static final int CSTR_PRICE_TYPE_BID_ASK_INT = 0;//实时买卖价
    /**
     * 盘后定价
     */
    public static final int CSTR_PRICE_TYPE_LIMIT_AFTER_HOURS_INT = 99;
    /**
     * With ORD_TYPE_PEGGED_INT the int twins are 0, 49, 50, 80 and 99, all distinct, so each
     * matches exactly one string code above.
     */
    public static final int ORD_TYPE_PEGGED_INT = 80;
    
    /**
     * 不同方向的引用数据
     */
    public static final String INSTR_HANDICAP ="instr_handicap";
    /**
     * INSTR_HANDICAP values follow the signed gear scheme: "-1" and "1" equal SELL_GEAR_1 and
     * BUY_GEAR_1, and "0" equals NEW_PRICE.
     */
    public static final String INSTR_HANDICAP_SELL1 = "-1";
    public static final String INSTR_HANDICAP_BUY1 = "1";
    public static final String INSTR_HANDICAP_NOW = "0";
    
    /** 数据字典key - 价格类型 */
    public static final String CSTR_PRICE_TYPE_MKT = "cstr_price_type_mkt";
    /** 数据字典key - 盘后价格 */
    public static final String CSTR_PRICE_TYPE_AFTER_HOURS = "cstr_price_type_after_hours";
    /** 数据字典val - 盘后价格 */
    public static final String PRICE_TYPE_AFTER_HOURS_FIXED = "1";
    /**
     * The fixed pool keys all begin with "fixed." and end with ".pool", differing only in the
     * middle word: query, post, transfer, mise or fileorder.
     */
    public static final String FIXED_QUERY_POOL = "fixed.query.pool";
    public static final String FIXED_POST_POOL = "fixed.post.pool";
    public static final String FIXED_TRANSFER_POOL = "fixed.transfer.pool";
    public static final String FIXED_MISE_POOL = "fixed.mise.pool";
    public static final String FIXED_FILEORDER_POOL = "fixed.fileorder.pool";
    
    /** 数据字典key - 价格类型 */
    public static final String PRICE_TYPE_SH_1 = "SH1";
    /**
     * Exchange-prefixed price-type values: four for SH (SH1 to SH4) and five for SZ (SZ1 to SZ5);
     * they are upper case and case-sensitive, so "sh1" matches none.
     */
    public static final String PRICE_TYPE_SH_2 = "SH2";
    public static final String PRICE_TYPE_SH_3 = "SH3";
    public static final String PRICE_TYPE_SH_4 = "SH4";
    public static final String PRICE_TYPE_SZ_1 = "SZ1";
    public static final String PRICE_TYPE_SZ_2 = "SZ2";
    public static final String PRICE_TYPE_SZ_3 = "SZ3";
    public static final String PRICE_TYPE_SZ_4 = "SZ4";
    public static final String PRICE_TYPE_SZ_5 = "SZ5";
    
    
    /**工作流工单状态
     */
   
    public static int WORKFLOW_APPROVE = 3;//审批通过
	
	/**
	 * Workflow statuses are 3, 4, 5 and 10, not a continuous range; a range test such as status >=
	 * 3 && status <= 5 leaves out WORKFLOW_REVIEW, and values such as 6 or 9 match none of them.
	 */
	public static int WORKFLOW_REJECT = 4;//审批拒绝
	
	public static int WORKFLOW_EXECUTE = 5;//执行
	
	public static int WORKFLOW_REVIEW = 10;//复核
	
	/**
	 * 工作流模板app、rms目标系统标记
	 */
	public static final String WORKFLOW_TARGET_ROLE = "1";
	
	/**
	 * The workflow target codes "1", "2" and "3" reuse the same text as the switch, gear and
	 * subtype codes above, so equality means something only within this group.
	 */
	public static final String WORKFLOW_TARGET_POSITION = "2";
	
	public static final String WORKFLOW_TARGET_USER = "3";
	
	/**
	 * 交易对方角色
	 */
	public static final String COUNTER_PARTY_ROLE = "COUNTERPARTY";
	
	/**
	 * basket_desc_type
	 */
	public static final String BASKET_DESC_TYPE = "basket_desc_type";
	/**
	 * 篮子类型：2 百分比型
	 */
	public static final String BASKET_DESC_TYPE_PERCENT = "2";
	/**
	 * 大宗交易类型
	 */
	public static final String BLOCK_TRADE_TYPE = "block_ord_type";
	/**
	 * 大宗交易类型：买
	 */
	public static final String BLOCK_TRADE_TYPE_BUY = "1";
	/**
	 * 大宗交易类型：卖
	 */
	public static final String BLOCK_TRADE_TYPE_SELL = "2";
	/**
	 *  RTGS 是
	 */
	public static final int IS_RTGS = 1;
	/**
	 *  RTGS 否
	 */
	public static final int IS_NOT_RTGS = 0;
	/**
	 * 固收交易类型
	 */
	public static final String FIXED_INCOME_TRADE_TYPE = "fixed_income_ord_type";
	/**
	 * 指定性买
	 */
	public static final String BLOCK_TRADE_TYPE_APPOINT_BUY = "3";
	/**
	 * 指定性卖
	 */
	public static final String BLOCK_TRADE_TYPE_APPOINT_SELL = "4";
	/**
	 * 固收交易类型值
	 */
	public static final String BLOCK_FIXED_ORD_TYPE = "block_fixed_ord_type";

	/** 订单类型描述*/
	public static final String MARKET_TYPE = "做市单";
	/**
	 * HEDGE_TYPE and GENERAL_TYPE join MARKET_TYPE as Chinese order-kind labels; all the labels in
	 * this group are distinct strings.
	 */
	public static final String HEDGE_TYPE = "对冲单";
	public static final String GENERAL_TYPE = "普通单";
	//标的远期套利策略
	public static final String SBF_ARBITRAGE_TYPE = "标债远期套利策略";
	//套利单type
	public static final String TBF_ARBITRAGE_TYPE = "套利单";
	//hedge_manual_type hedge_algo_type用于手工对冲和算法对冲更改button上面的value
	/**
	 * 手工对冲单
	 */
	public static final String HEDGE_MANUAL_TYPE = "手工对冲单";
	/**
	 * 算法单
	 */
	public static final String ALGO_TYPE = "算法单";
	/**
	 * 算法对冲单
	 */
	public static final String HEDGE_ALGO_TYPE = "算法对冲单";
    /**
     * 期货组合套利
     */
    public static final String FUTURE_ARBITRAGE_TYPE = "组合套利";
    
    /**
     * OTC 方向
     */
    public static final String OTC_SIDE = "otc_side";
    /**
     * OTC 申购
     */
    public static final String OTC_SIDE_CREATION_BUY = "0";
    
    /**
     * OTC 认购
     */
    public static final String OTC_SIDE_SUBSCRIBE_BUY = "1";
    
    /**
     * OTC 赎回
     */
    public static final String OTC_SIDE_REDEEM = "2";
    
    /**
     * OTC 分红
     */
    public static final String OTC_SIDE_BONUS = "3";
    
    /**
     * OTC 转换
     */
    public static final String OTC_SIDE_TRANSFER = "4";
    
    /**
     * OTC 资金待划拨
     */
    public static final String OTC_SIDE_PROVISTON = "5";
    
    /**
     * diskless 方向
     */
    public static final String DISKLESS_SIDE = "diskless_side";
    /**
     * diskless 买入
     */
    public static final String DISKLESS_SIDE_BUY = "buy";
    /**
     * diskless 卖出
     */
    public static final String DISKLESS_SIDE_SELL = "sell";
    /**
     * 常用组件key - 证券代码/证券名称(ITEM_REF)
     */
    public static final String COMMON_USE_REFITEM_MAP = "common_use_refitem_map";
    /**
     * 常用组件key - 交易参数(CCSTRADE)
     */
    public static final String COMMON_USE_CCSTRADE = "common_use_ccstrade";
    /**
     * 用户权限认证类型 1-证书认证
     */
    public static final int USER_AUTH_TYPE_CERT = 1;
    /**
     * 用户权限认证类型 2-密码提交认证
     */
    public static final int USER_AUTH_TYPE_SUBMIT = 2;

	/**
	 * CTP and FEMA are lower-case identifiers; CTP's "ctp" also opens the dotted order keys, so
	 * CTP + ".order" equals CTP_ORDER.
	 */
	public static final String CTP = "ctp";//期货终端 ctp invest 不区分
	
	public static final String FEMA = "fema";//期货终端标识 ctp invest 不区分
    /**
     * 全局停单开关
     */
    public static final String INPUT_FUTURES_STOPPED_CANCEL_MARKET = "input_futures_stopped_cancel_market";

    /** 套利策略月份周期模板套利方向（键盘精灵）*/
    public static final String INS_TEMPLATE_SIDE="ins_template_side";
    public static final String SQL_FACTORY = "sql_factroy";
    /**
     * ExecutionReport消息类型
     */
    public static final String KEY_EXECUTION_REPORT = "ExecutionReport";
    /**
     * TransPosReport消息类型
     */
    public static final String KEY_TRANS_POS_REPORT = "TransPosReport";
	/**
	 * OrderCancelReject消息类型
	 */
    public static final String KEY_CANCEL_REJECT_REPORT = "OrderCancelReject";
	/**
	 * 融资融券子类型业务编号
	 */
	public static final String MARGIN_ACCNT = "MARGIN_ACCNT";
	/**
	 * OTC子类型业务编号
	 */
	public static final String OTC_ACCNT = "OTC_ACCNT";
	/**
	 * CFETS子类型业务编号
	 */
	public static final String CFETS_ACCNT = "CFETS_ACCNT";
	 /**
     * NEEQ子类型业务编号
     */
	public static final String NEEQ_ACCNT = "NEEQ_ACCNT";
	
    /**
     * HK_ACCNT(港股子账户业务编号)
     */
    public static final String HK_ACCNT = "HK_ACCNT";
	/**
	 * 证券子类型限制
	 */
	public static int POS_SUB_TYPE_RESTRICTION_1 = 1;//流通受限证券
	
	public static int POS_SUB_TYPE_RESTRICTION_2 = 2;//非流通权益
	
	public static int POS_SUB_TYPE_RESTRICTION_3 = 3;//普通回购证券
	
	public static int POS_SUB_TYPE_RESTRICTION_4 = 4;//专项回购证券
	
	public static int POS_SUB_TYPE_RESTRICTION_5 = 5;//质押未到期证券
	
	/**
	 * The restriction codes are the contiguous ints 1 to 6; zero is not among them.
	 */
	public static int POS_SUB_TYPE_RESTRICTION_6 = 6;//多渠道不可卖出
	/**
	 * 查询的objType为产品
	 */
	public static final String WORKFLOWTEMPLATE_OBJ_TYPE_PRODUCT = "2";
	/**
	 * 查询的objType为组合
	 */
	public static final String WORKFLOWTEMPLATE_OBJ_TYPE_PORTFOLIO = "3";
	/**
	 * 证券
	 */
	public static final String WORKFLOWTEMPLATE_ASSETCLASS_TYPE_CCS = "1";
    /**
     * 期货
     */
	public static final String WORKFLOWTEMPLATE_ASSETCLASS_TYPEF_FUTURE = "2";
    /**
     * 指令
     */
	public static final String WORKFLOWTEMPLATE_INSTRUCTION_TYPEF_INSTRUCTION = "0";
    /**
     * 投资建议
     */
	public static final String WORKFLOWTEMPLATE_INSTRUCTION_TYPEF_ADVISE = "1";
	/**
	 * 询价
	 */
	public static final String NEEQ_INQUIRY = "2";
	/**
	 * 挂牌申购
	 */
	public static final String NEEQ_PURCHASE = "1";
    /**
     * 挂牌申购的快捷键目录数据字典的KEY
     */
    public static final String FILE_ORDER_HOT_KEY = "hotkey";
    /**
     * 上次保存的文件路径
     */
    public static final String LAST_SAVE_FILE_PATH = "last.save.file.path";
}

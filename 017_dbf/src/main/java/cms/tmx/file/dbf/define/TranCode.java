/*
 * Defines integer function codes and string topic names as public static final constants, grouped
 * by leading digits: 1xxxxx login and report records, 2xxxxx management, 3xxxxx settings, 4xxxxx
 * trade plans and risk rules, 5xxxxx clearing and option queries, 6xxxxx entrust, query and
 * instruction calls, 7xxxxx market data, 8xxxxx pushes, 9xxxxx system notices, plus two nine-digit
 * file codes and three-digit topic replies. There is no logic or state; each value is a
 * compile-time constant, so classes that reference one get it inlined and must be recompiled after
 * any change.
 */
package cms.tmx.file.dbf.define;

/**
 * In the risk block the hundreds digit picks the rule family and the last two digits the action:
 * 400302 is family 3, the limit price rules, with suffix 02 for set, matching 400202 and 400402
 * for the trade range and asset ratio families. Ordinary and margin queries mirror each other:
 * 630002, 630004, 630005, 630006 and 640002, 640004, 640005, 640006 share last digits for capital,
 * position, entrust and deal.
 */
public class TranCode {
    // 基础管理功能
    //登录功能
    public static final int LOGIN_FUNC = 100001;
    //资金账号校验
    public static final int CAPITAL_ACCOUNT_CHECK = 100002;
    //用户管理
    public static final int USER_MANAGE = 200001;
    //产品管理
    public static final int PRODUCT_MANAGE = 200002;
    //券商管理
    public static final int BROKERS_MANAGE = 200003;
    //柜台管理
    public static final int COUNTER_MANAGE = 200004;
    //资金账号管理
    public static final int FUND_ACC_MANAGE = 200005;
    //股东账号管理
    public static final int HOLDER_ACC_MANAGE = 200006;
    //机构管理
    public static final int INSTITUTION_MANAGE = 200007;
    //角色管理
    public static final int ROLE_MANAGE = 200008;
    //菜单管理
    public static final int MENU_MANAGE = 200009;
    //用户菜单权限管理
    public static final int USER_MENU_MANAGE = 200010;
    //角色菜单权限管理
    public static final int ROLE_MENU_MANAGE = 200011;
    //菜单模版管理
    public static final int MENU_MODEL_MANAGE = 200012;
    //工作流模版管理
    public static final int WORK_STREAM_MODEL_MANAGE = 200013;
    //产品工作流管理
    public static final int PRODUCT_WORK_STREAM_MANAGE = 200014;
    //账户组管理
    public static final int ACC_GROUP_MANAGE = 200015;

    // 基础设置功能
    // 手续费配置
    public static final int THE_FEE_SET = 300001;
    // 配置用户产品权限
    public static final int USER_PRODUCT_POWER_SET = 300002;
    // 配置用户账户权限
    public static final int USER_ACC_POWER_SET = 300003;
    // 配置用户券商代码权限
    public static final int USER_PARTNER_CODE_POWER_SET = 300004;
    // 配置机构账户权限
    public static final int ORG_ACC_POWER_SET = 300005;
    // 账号组权限配置
    public static final int USER_ACC_GROUP_POWER_SET = 300006;

    // 交易计划功能
    // 交易任务配置
    public static final int TRADE_TASK_SET = 400001;
    // 交易任务控制
    public static final int TRADE_TASK_CONTROL = 400002;
    // 历史交易进度查询
    public static final int HISTORICAL_TRADE_TASK_QUERY = 400003;

    // 风控设置功能
    // 净值遭损风控部分
    // 净值遭损风控列表查询
    public static final int NET_VALUE_LOSS_RISK_QUERY = 400100;
    // 净值遭损风控设置
    public static final int NET_VALUE_LOSS_RISK_SET = 400101;
    // 交易范围风控部分
    // 交易范围风控列表查询
    public static final int TRADE_RANGE_RISK_QUERY = 400200;
    // 交易范围风控单条信息查询
    public static final int TRADE_RANGE_ONE_INFO_RISK_QUERY = 400201;
    // 交易范围风控设置
    public static final int TRADE_RANGE_RISK_SET = 400202;
    // 限价风控列表查询
    public static final int LIMIT_PRICE_RISK_LIST_QUERY = 400300;
    // 限价风控单条信息查询
    public static final int LIMIT_PRICE_ONE_INFO_RISK_QUERY = 400301;
    // 限价风控设置
    public static final int LIMIT_PRICE_RISK_SET = 400302;
    // 净资产占比风控列表查询
    public static final int ASSET_RATIO_RISK_LIST_QUERY = 400400;
    // 净资产占比风控单条信息查询
    public static final int ASSET_RATIO_ONE_INFO_RISK_QUERY = 400401;
    // 净资产占比风控设置
    public static final int ASSET_RATIO_RISK_SET = 400402;
    // 触发记录查询
    public static final int RISK_TRIGGER_LOG_QUERY = 400500;
    // 风控信息操作记录列表查询
    public static final int RISK_INFO_OPERATION_LOG_LIST_QUERY = 400501;
    // 风控单条信息操作记录查询
    public static final int RISK_ONE_INFO_OPERATION_LOG_QUERY = 400502;
    // 系统标准债券类属品种查询
    public static final int SYS_BOND_CLASS_BASIC_TYPES_QUERY = 400600;
    // 客户自定义债券分类设置
    public static final int CLIENT_DEFINED_CLASSFIY_SET = 400601;
    // 债券池信息设置
    public static final int BOND_POOL_INFO_SET = 400602;
    // 债券分类信息列表查询
    public static final int BOND_CLASSFIY_LIST_QUERY = 400603;
    // 债券分类详情查询
    public static final int BOND_CLASSFIY_DETAIL_QUERY = 400604;

    // 普通交易功能
    // 交易员成交
    public static final int TRADER_DEAL_QUERY = 630006;
    // 当日委托查询
    public static final int CUR_DAY_ENTRUST_QUERY = 630005;
    // 账户持仓查询
    public static final int ACC_POSITION_QUERY = 630004;

    // 担保品交易功能
    // 担保品交易成交查询
    public static final int MARGIN_DEAL_QUERY = 640006;
    // 担保品业务委托查询
    public static final int MARGIN_ENTRUST_QUERY = 640005;
    // 担保品业务持仓查询
    public static final int MARGIN_POSITION_QUERY = 640004;
    // 融出质押证券查询
    public static final int PLEDGE_SECURITY_QUERY = 640007;
    // 标的证券查询
    public static final int UNDERLYING_SECURITY_QUERY = 640008;
    // 国债逆回购可用品种和合约查询
    public static final int CONTRACT_QUERY = 640009;
    // 利率验证
    public static final int MARGIN_RATE_QUERY = 640010;

    // 资金查询
    public static final int CAPITAL_INFO_QUERY = 630002;
    // 资金转账记录查询
    public static final int TRANSFER_QUERY = 630007;
    // 融资融券信息查询
    public static final int MARGIN_CAPITAL_INFO_QUERY = 640002;

    // 清总交易功能
    // 清总交易员持仓查询
    public static final int CUR_DAY_POSITION_QUERY = 500003;
    // 清总交易员成交查询
    public static final int CUR_DAY_DEAL_QUERY = 500004;
    // 清总交易员未成交查询
    public static final int CUR_DAY_NO_DEAL_QUERY = 510004;
    // 清总交易状态查询
    public static final int TRADER_STATE_QUERY = 500006;
    // 历史账户持仓查询
    public static final int HISTORICAL_ACC_POSITION_QUERY = 500007;
    // 清总交易员历史持仓查询
    public static final int TRADER_HISTORICAL_POSITION_QUERY = 500008;
    // 清总交易员历史成交查询
    public static final int TRADER_HISTORICAL_DEAL_QUERY = 500009;
    // 清总交易员历史委托查询
    public static final int TRADER_HISTORICAL_ENTRUST_QUERY = 500010;
    // 当日指令查询
    public static final int CUR_DAY_INSTRUCTION_QUERY = 500011;
    // 当日任务查询
    public static final int CUR_DAY_TASK_QUERY = 500012;
    // 当日指令指令日志查询
    public static final int CUR_DAY_INSTRUCTION_LOG_QUERY = 500013;
    /** 期权功能编号定义 */
    // 可委托数量查询
    public static final int OPTION_ENTRUST_QUERY = 520001;
    // 期权当日成交查询
    public static final int OPTION_DEAL_QUERY = 520002;
    // 期权账户近日风险指标查询
    public static final int OPTION_ASSET_QUERY = 520003;
    // 期权持仓查询
    public static final int OPTION_POSITION_QUERY = 520004;
    // 期权行权指定查询
    public static final int OPTION_EXERCISE_APPOINT_QUERY = 520005;
    // 可划拨备兑标的证券可划拨份数计算
    public static final int OPTION_COVERED_STOCK_ALLOC = 520006;

    /** 委托功能编号定义 */
    // 单笔委托
    public static final int SINGLE_ENTRUST = 620001;
    // 委托撤单
    public static final int SINGLE_ENTRUST_CANCEL = 620021;
    // 单账户单笔委托(融资)
    public static final int SINGLE_ENTRUST_MARGIN = 620041;
    // 单账户单笔委托撤单(融资)
    public static final int SINGLE_ENTRUST_CANCEL_MARGIN = 620042;
    // 担保品转账(融资)
    public static final int MARGIN_TRANSFER = 620050;
    // 担保品取消转账(融资)
    public static final int MARGIN_TRANSFER_CANCEL = 620060;
    // 批量委托
    public static final int BATCH_ENTRUST = 620002;
    // 批量委托(融资)
    public static final int BATCH_ENTRUST_MARGIN = 620043;
    // 按批号的撤单
    public static final int BATCH_CANCEL_BY_BATCH_NO = 620022;
    // 按批号的撤单(融资)
    public static final int MARGIN_BATCH_CANCEL_BY_BATCH_NO = 620051;
    // 批量撤单
    public static final int BATCH_CANCEL_BY_CONTRACT_NO = 620023;
    // 指令下达
    public static final int INSTRUCTION_SEND_DOWN = 600010;
    // 指令批复
    public static final int INSTRUCTION_APPROVE = 600011;
    //指令分配
    public static final int INSTRUCTION_ALLOT = 600012;
    // 指令撤销
    public static final int INSTRUCTION_REVOKE = 600013;
    // 计划任务申请
    public static final int TASK_ID_APPLY = 600014;
    // 任务状态设置
    public static final int TASK_STATUS_SET = 600015;
    // 任务撤销
    public static final int TASK_REVOKE = 600016;
    // 新股申购额度查询
    public static final int LIMIT_SELL_QUERY = 620011;

    /**
     * ETF日内回转 功能编号定义
     */
    public static final int CAPITAL_TRANSFER = 654106; // 内部资金账户划转
    public static final int STOCK_TRANSFER = 654112;   // 内部股东账户股票划转
    public static final int STOCK_TRANSFER_IN = 654112;   // 内部股东账户股票划转 - 转入
    public static final int STOCK_TRANSFER_OUT = 654112;  // 内部股东账户股票划转 - 转出

    /**
     * 期权 功能
     */
    public static final int OPTION_ENTRUST = 620001;    // 期权报单
    public static final int OPTION_ENTRUST_CANCEL = 620002;    // 期权报单撤单
    public static final int OPTION_COVERED_STOCK_TRANSFER = 620003;  // 备兑标的证券划拨

    /**
     * 行情推送部分 功能编号定义
     */
    public static final int MARKET_PRICE_RELATED = 700001;// 行情相关
    /**
     * Market codes are the only values here in the 700000 to 799999 range, so a range test
     * separates them from the other function codes.
     */
    public static final int MARKET_LIST_SUBSCRIBE = 700005;     //行情信息列表订阅

    public static final int MARKET_HEART_BEAT = 700006;//行情心跳检测编号定义

    /**
     * Query, update, upload and cancel of subscription run consecutively from 700008 to 700011.
     */
    public static final int MARKET_QUERY = 700008;//行情查询
    public static final int MARKET_UPDATE = 700009;//行情更新
    public static final int MARKET_GET = 700010;//行情信息上送
    public static final int MARKET_SUBSCRIBE_CANCEL = 700011;//行情信息取消订阅

    // 消息推送部分 功能编号定义
    public static final int SUBSCRIBE_FUNC = 800001;            // 消息订阅功能
    /**
     * Subscription control uses 800001 and 800002, while pushed events start at 800101; 800101,
     * 800102 and 800103 follow the same order as 100, 101, 102 further down: confirm, done, then
     * fund or security change.
     */
    public static final int SUBSCRIBE_CANCEL = 800002;          // 消息订阅取消功能
    public static final int SUB_ENTRUST_CONFIRM = 800101;       // 委托确认推送
    public static final int SUB_DEAL_RET_REPORT = 800102;       // 成交回报推送
    public static final int SUB_FUND_SEC_CHANGE = 800103;       // 证券信息 '3'和资金信息 '2' 变动的推送


    // 指令管理
    public static final int INSTRUCTION_SEND_DOWN_PUSH = 800110;
    /**
     * Each instruction push code is its request code plus 200100: 600010 becomes 800110 for send
     * down, and 600011, 600012, 600013 become 800111, 800112, 800113.
     */
    public static final int INSTRUCTION_APPROVE_PUSH = 800111;
    public static final int INSTRUCTION_ALLOT_PUSH = 800112;
    public static final int INSTRUCTION_REVOKE_PUSH = 800113;

    /**
     * 期权的消息推送
     */
    public static final int SUB_OPTION_ENTRUST_CONFIRM = 820001;       // 期权委托确认推送
    /**
     * Option push codes 820001 and 820002 keep the order of the stock pushes 800101 and 800102,
     * confirm first and deal report second.
     */
    public static final int SUB_OPTION_DEAL_RET_REPORT = 820002;       // 期权成交回报推送

    // 汇报确认
    public static final int REPORT = 630952;    // 交易日结束汇报确认

    // 投资建议改单通知
    public static final int SINGLE_ADVICE = 620004;    // 单票投资建议
    /**
     * The advice codes fill 620004 to 620009 in one run; each revoke code is one above the advice
     * it follows, 620007 after FAST_SINGLE_ADVICE and 620009 after LIGHTING_SINGLE_ADVICE.
     */
    public static final int BASKET_ADVICE = 620005;    // 一篮子投资建议
    public static final int FAST_SINGLE_ADVICE = 620006;    // 极速单票投资建议
    public static final int TOP_SPEED_INSTRUCTION_REVOKE = 620007;    // 极速指令取消（作废）
    public static final int LIGHTING_SINGLE_ADVICE = 620008;    // 闪电单票投资建议
    public static final int LIGHTING_INSTRUCTION_REVOKE = 620009;    // 闪电指令取消（作废）

    // 文件传输功能编号定义
    public static final int FILE_TRAN_REQUEST = 280000001;

    /**
     * These are declared as 100065, 100064, 100066, so in numeric order deal comes first, then
     * confirmation, then cancel.
     */
    public static final int ENTRUST_REPORT_CONFIRMATION = 100065;        // 委托回报确认记录查询全部
    public static final int ENTRUST_REPORT_DEAL = 100064;        // 委托回报记录根据类型查询
    public static final int ENTRUST_REPORT_CANCEL = 100066;
    /**
     * PASSWD_CHECK is one above FILE_TRAN_REQUEST, and 280000002, the largest value in the class,
     * still fits in int, whose maximum is 2147483647.
     */
    public static final int PASSWD_CHECK = 280000002;

    // 推送主题定义
    public static final String TOPIC_TP_ENTRUST_CONFIRM = "entrust_confirm"; // 接收委托确认主题
    /**
     * entrust_confirm has the same text as MFileOrderDict.RES_TYPE_ENTRUST_CONFIRM, so an equals
     * test cannot tell which constant supplied it.
     */
    public static final String TOPIC_TP_DEAL_RET_REPORT = "entrust_done"; // 接收成交回报主题
    public static final String TOPIC_TP_CAPITAL_CHANGE = "fund_change"; // 接收资金变化主题
    public static final String TOPIC_TP_SECURITY_CHANGE = "sec_change"; // 接收证券信息变化主题
    /**
     * Each option topic is the stock topic with option_ in front: option_ plus entrust_confirm
     * gives option_entrust_confirm, and option_ plus entrust_done gives option_entrust_done.
     */
    public static final String TOPIC_TP_OPTION_ENTRUST_CONFIRM = "option_entrust_confirm"; //期权委托确认回报
    /**
     * tp.market uses a dot, unlike the other TP topics, and differs from server.market only in its
     * first part.
     */
    public static final String TOPIC_TP_STOCKS_INFO = "tp.market"; // 接收行情推送主题
    public static final String TOPIC_TP_OPTION_DEAL_RET_REPORT = "option_entrust_done";    // 期权成交回报

    // 接收服务端的主题
    public static final String TOPIC_TP_CAPITAL_STOCK_CHANGE = "fund_sec_change"; // 资金/证券变化主题
    /**
     * fund_sec_change is separate text from fund_change and sec_change above, so an exact match on
     * either of those never matches it.
     */
    public static final String TOPIC_SERVER_STOCKS_INFO = "server.market"; // 接收服务端的行情推送主题
    public static final String TOPIC_SERVER_SUB = "server.sub"; // 接收服务端的订阅主题
    /**
     * server.sub.option is server.sub with .option appended, so a startsWith test on server.sub
     * matches both topics.
     */
    public static final String TOPIC_SERVER_SUB_OPTION = "server.sub.option"; // 接收服务端的期权订阅主题
    // 系统通知
    public static final int SYSTEM_LOGIN_NOTIFY = 900001;//系统通知编号定义

    // 委托以及成交的数值回报定义
    public static final int SUBSCRIBE_TOPIC_CONFIRM = 100;   //主题确认
    /**
     * These replies are 100, 101, 102, and the GGQC_ codes below are the same values plus 100, in
     * the same order of confirm, done and fund or security change.
     */
    public static final int SUBSCRIBE_TOPIC_DONE = 101;      //主题完成
    public static final int SUBSCRIBE_TOPIC_FUNDSCCGE = 102; //主题资金/证券信息发生改变


    // 回报确认、回报成交、资金/证券信息发生变化定义
    public static final int GGQC_SUB_TOPIC_CONFIRM = 200;   //主题确认
    public static final int GGQC_SUB_TOPIC_DONE = 201;      //主题完成
    public static final int GGQC_SUB_TOPIC_FUNDSCCGE = 202;//主题资金/证券信息发生改变

    // 委托类型定义
    public static final String TYPE_ORDER = "order";
    /**
     * order has the same text as MFileOrderDict.MONOFILE_PREFIX, so equals treats the two as one
     * value.
     */
    public static final String TYPE_CANCEL = "cancel";
}

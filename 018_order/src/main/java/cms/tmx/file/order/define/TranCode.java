/*
 * Maps trading-system functions to numeric transaction codes and a few string topic names, as
 * public static final constants with no methods or state. Most codes have six digits, and the
 * leading digit marks the family: 1 for login and account checks, 2 for management, 3 for
 * permissions, 4 for tasks and risk control, 5 for order and option queries, 6 for queries,
 * trading and transfers, 7 for market data, 8 for subscriptions and pushes, and 9 for system
 * notices. The file functions use nine-digit codes, and the subscription topic ids have three
 * digits. The values are inlined into compiled callers.
 */
package cms.tmx.file.order.define;

public class TranCode {
	//基础信息类
	public static final int LOGIN_FUNC = 100001; //登陆

	/**
	 * Account check is the second code in the 1000xx family, which the event report codes 100064
	 * to 100066 further down also use.
	 */
	public static final int CAPITAL_ACCOUNT_CHECK = 100002; //资金账户校验
	
	/**
	 * Management codes run without gaps from 200001 to 200015, one for each managed entity or
	 * relation.
	 */
	public static final int USER_MANAGE = 200001; //用户管理
	public static final int PRODUCT_MANAGE = 200002; //产品管理
	public static final int BROKERS_MANAGE = 200003; //券商管理
	public static final int COUNTER_MANAGE = 200004; //柜台管理
	public static final int FUND_ACC_MANAGE = 200005; //资金账户管理
	public static final int HOLDER_ACC_MANAGE = 200006 ; //股东账户管理
	public static final int INSTITUTION_MANAGE = 200007; //机构管理
	public static final int ROLE_MANAGE = 200008; //角色管理
	public static final int MENU_MANAGE = 200009; //菜单管理
	public static final int USER_MENU_MANAGE = 200010; //用户菜单管理
	public static final int ROLE_MENU_MANAGE = 200011; //角色菜单管理
	public static final int MENU_MODEL_MANAGE = 200012; //菜单模块管理
	public static final int WORK_STREAM_MODEL_MANAGE = 200013; //工作流模板管理
	public static final int PRODUCT_WORK_STREAM_MANAGE = 200014; //产品工作流管理
	public static final int ACC_GROUP_MANAGE = 200015; //资金账户组管理
	
	//权限应用类
	public static final int THE_FEE_SET = 300001; //佣金费率设置
	
	/**
	 * Permission settings continue from the fee setting at 300001 and run from 300002 to 300006
	 * without gaps.
	 */
	public static final int USER_PRODUCT_POWER_SET = 300002; //用户产品权限设置
	public static final int USER_ACC_POWER_SET = 300003;
	public static final int USER_PARTNER_CODE_POWER_SET = 300004;
	public static final int ORG_ACC_POWER_SET = 300005;
	public static final int USER_ACC_GROUP_POWER_SET = 300006;

	//任务控制类
	public static final int TRADE_TASK_SET = 400001; //交易任务设置接口
	public static final int TRADE_TASK_CONTROL = 400002; //交易任务控制接口
	public static final int HISTORICAL_TRADE_TASK_QUERY = 400003; //历史交易任务查询

	//风控类
	public static final int NET_VALUE_LOSS_RISK_QUERY = 400100;//--净值止损信息查询  
	/**
	 * Net value stop-loss has no list and single-record split, so its set code follows the query
	 * directly at 01.
	 */
	public static final int NET_VALUE_LOSS_RISK_SET = 400101; //--净值止损信息设置

	/**
	 * Risk codes give one hundred to each area, from 400100 to 400600. For trade range, limit
	 * price and asset ratio, the last two digits mark the operation: 00 is a list query, 01 a
	 * single-record query and 02 a set, so 400301 is the single limit-price query.
	 */
	public static final int TRADE_RANGE_RISK_QUERY = 400200; //--交易范围信息列表查询
	public static final int TRADE_RANGE_ONE_INFO_RISK_QUERY = 400201; //--交易范围信息（单条）查询
	public static final int TRADE_RANGE_RISK_SET = 400202; //--交易范围信息设置

	public static final int LIMIT_PRICE_RISK_LIST_QUERY = 400300; //--当日涨跌停信息列表查询
	public static final int LIMIT_PRICE_ONE_INFO_RISK_QUERY = 400301; //--当日涨跌停信息（单条）查询
	public static final int LIMIT_PRICE_RISK_SET = 400302; //--当日涨跌停信息设置

	public static final int ASSET_RATIO_RISK_LIST_QUERY = 400400; //--资产比重信息列表查询
	public static final int ASSET_RATIO_ONE_INFO_RISK_QUERY = 400401; //--资产比重信息（单条）查询
	public static final int ASSET_RATIO_RISK_SET = 400402; ////--资产比重信息设置

	public static final int RISK_TRIGGER_LOG_QUERY = 400500; //--风控日志查询
	/**
	 * In the log block, 00 is the trigger log query, and the operation-log list and single-record
	 * queries take 01 and 02.
	 */
	public static final int RISK_INFO_OPERATION_LOG_LIST_QUERY = 400501; //--通用设置操作日志列表查询
	public static final int RISK_ONE_INFO_OPERATION_LOG_QUERY = 400502; //--通用设置操作日志（单条）查询

	//债券分类
	public static final int SYS_BOND_CLASS_BASIC_TYPES_QUERY = 400600; //--系统债券类别基本分类查询
	/**
	 * Bond classification codes run from 400600 to 400604 and mix queries with settings instead of
	 * following the 00/01/02 scheme.
	 */
	public static final int CLIENT_DEFINED_CLASSFIY_SET = 400601; //--客户自定义分类设置
	public static final int BOND_POOL_INFO_SET = 400602; //--债券池市值信息设置
	public static final int BOND_CLASSFIY_LIST_QUERY = 400603; //--债券分类列表查询
	public static final int BOND_CLASSFIY_DETAIL_QUERY = 400604; //--债券类划分明细数据查询

	//查询类
	public static final int TRADER_DEAL_QUERY = 630006; //日成交查询
	/**
	 * Ordinary queries use 630xxx, and their margin counterparts use 640xxx with the same last
	 * digits. For example, day deals are 630006 and margin day deals 640006; capital info is
	 * 630002 and margin capital 640002.
	 */
	public static final int CUR_DAY_ENTRUST_QUERY = 630005; //当日委托
	public static final int ACC_POSITION_QUERY = 630004; //昨日持仓
	public static final int MARGIN_DEAL_QUERY = 640006; // 信用日成交查询
	public static final int MARGIN_ENTRUST_QUERY = 640005;// 信用当日委托查询
	public static final int MARGIN_POSITION_QUERY = 640004;// 信用昨日持仓
	/**
	 * The margin-only queries from 640007 to 640010 have no 630xxx counterpart.
	 */
	public static final int PLEDGE_SECURITY_QUERY = 640007;    //可充抵保证金证券查询
	public static final int UNDERLYING_SECURITY_QUERY = 640008;   //不可充抵保证金证券查询 
	public static final int CONTRACT_QUERY = 640009;    //负债合约查询   
	public static final int MARGIN_RATE_QUERY = 640010;   //保证金比例查询
	public static final int CAPITAL_INFO_QUERY = 630002; //资金信息
	public static final int TRANSFER_QUERY = 630007; // 当日银证转账流水查询
	public static final int MARGIN_CAPITAL_INFO_QUERY = 640002; // 信用资金信息查询
	//TA报单查询
	public static final int CUR_DAY_POSITION_QUERY = 500003; // 未完成（当日持仓）查询
	/**
	 * The undone-entrust query 510004 differs from this day-deal code only in the ten-thousands
	 * digit.
	 */
	public static final int CUR_DAY_DEAL_QUERY = 500004; //当日成交查询
	public static final int CUR_DAY_NO_DEAL_QUERY = 510004; //当日未成交委托查询
	public static final int TRADER_STATE_QUERY = 500006; // 交明细查询
	public static final int HISTORICAL_ACC_POSITION_QUERY = 500007; // 历史资产查询
	public static final int TRADER_HISTORICAL_POSITION_QUERY = 500008;// 持仓查询
	public static final int TRADER_HISTORICAL_DEAL_QUERY = 500009; // 历史成交查询
	public static final int TRADER_HISTORICAL_ENTRUST_QUERY = 500010; // 历史委托查询
	public static final int CUR_DAY_INSTRUCTION_QUERY = 500011; //  当日指令列表查询
	public static final int CUR_DAY_TASK_QUERY = 500012; // 当日任务列表查询
	public static final int CUR_DAY_INSTRUCTION_LOG_QUERY = 500013; //当日指令日志列表查询


	//上交所期权
	public static final int OPTION_ENTRUST_QUERY = 520001; // 当日委托不包括行权和自动行权委托
	public static final int OPTION_DEAL_QUERY = 520002; // 当日成交不包括行权和自动行权成交
	public static final int OPTION_ASSET_QUERY = 520003; // 当日资产期权部分
	public static final int OPTION_POSITION_QUERY = 520004;// 持仓查询-期权部分
	public static final int OPTION_EXERCISE_APPOINT_QUERY = 520005; // 当日可行权合约查询
	public static final int OPTION_COVERED_STOCK_ALLOC = 520006;//	标的证券分配查询
	//限价卖出
	public static final int LIMIT_SELL_QUERY = 620011; // 限价出售
	//交易类
	public static final int SINGLE_ENTRUST = 620001; //现货单笔委托
	/**
	 * Trading codes sit in 620xxx. Single entrust 620001 pairs with its cancel at 620021, and
	 * batch entrust 620002 pairs with batch cancel by batch number at 620022, twenty higher in
	 * each case.
	 */
	public static final int SINGLE_ENTRUST_CANCEL = 620021; //单笔指定委托
	public static final int SINGLE_ENTRUST_MARGIN =  620041; //融资买入委托
	
	/**
	 * Margin entrust codes run from 620041 to 620043. Direct securities return is 620050, and its
	 * cancel is ten higher at 620060.
	 */
	public static final int SINGLE_ENTRUST_CANCEL_MARGIN =  620042; //融资买入委托撤销
	
	public static final int MARGIN_TRANSFER = 620050; //直接还券委托 
	
	public static final int MARGIN_TRANSFER_CANCEL = 620060; //直接还券委托撤销 
	
	public static final int BATCH_ENTRUST = 620002; //批量委托
	public static final int BATCH_ORDER = 620003;   //组合委托
	public static final int BATCH_ENTRUST_MARGIN =  620043; //批量融资买入委托
	public static final int BATCH_CANCEL_BY_BATCH_NO = 620022; //批量指定批号委托
	public static final int MARGIN_BATCH_CANCEL_BY_BATCH_NO = 620051; //批量指定批号委托（融资融券）
	public static final int BATCH_CANCEL_BY_CONTRACT_NO = 620023; //批量指定合同号委托
	
	//任务配置接口
	public static final int INSTRUCTION_SEND_DOWN = 600010; //  指令下发
	/**
	 * Instruction and task configuration codes run without gaps from 600010 to 600016.
	 */
	public static final int INSTRUCTION_APPROVE = 600011; //  交易指令审批
	public static final int INSTRUCTION_ALLOT = 600012; //  指令分配
	public static final int INSTRUCTION_REVOKE = 600013; //  指令撤销
	public static final int TASK_ID_APPLY = 600014; //   任务号申请
	public static final int TASK_STATUS_SET = 600015; //  任务状态设置
	public static final int TASK_REVOKE = 600016; //  任务撤销
	//资金转账
	public static final int CAPITAL_TRANSFER = 654106; //资金转账
	//证券转托管
	public static final int STOCK_TRANSFER = 654112;
	public static final int STOCK_TRANSFER_IN = 654112;
	public static final int STOCK_TRANSFER_OUT = 654112;
	
	
	// 期权委托
	public static final int OPTION_ENTRUST = 620001;
	
	//行情接口
	public static final int MARKET_PRICE_RELATED = 700001; // 获取行情快照
	/**
	 * Market data codes are 700001 and 700005 to 700011, except 700007; codes 700002 to 700004 and
	 * 700007 are not assigned in this class.
	 */
	public static final int MARKET_LIST_SUBSCRIBE = 700005; // 行情列表订阅
	public static final int MARKET_HEART_BEAT = 700006; // 心跳
	public static final int MARKET_QUERY = 700008; // 查询
	public static final int MARKET_UPDATE = 700009; // 更新
	public static final int MARKET_GET = 700010; // 获取指定证券列表的行情快照
	public static final int MARKET_SUBSCRIBE_CANCEL = 700011; // 行情订阅取消
	
	// 定阅
	public static final int SUBSCRIBE_FUNC = 800001; // 订阅
	public static final int SUBSCRIBE_CANCEL = 800002; // 取消订阅
	
	/**
	 * Push event codes sit in 8001xx. The option pushes in 8200xx reuse the last digits, so
	 * entrust confirm 800101 becomes 820001 and deal report 800102 becomes 820002.
	 */
	public static final int SUB_ENTRUST_CONFIRM = 800101; // 委托确认
	public static final int SUB_DEAL_RET_REPORT = 800102; // 成交回报
	public static final int SUB_FUND_SEC_CHANGE = 800103; // 资金证券发生变化
	//现货客户定阅推送
	public static final int INSTRUCTION_SEND_DOWN_PUSH  = 800110;		//指令下发推送			
	public static final int INSTRUCTION_APPROVE_PUSH = 800111;	        //指令审批推送
	public static final int INSTRUCTION_ALLOT_PUSH = 800112;            //指令分配推送		
	public static final int INSTRUCTION_REVOKE_PUSH = 800113;           //指令撤销推送		
		// 期权客户定阅
	public static final int SUB_OPTION_ENTRUST_CONFIRM = 820001; // 期权委托确认
	public static final int SUB_OPTION_DEAL_RET_REPORT = 820002; // 期权成交回报

	//交易报单
	public static final int REPORT = 630952;
	public static final int SINGLE_ADVICE = 620004; // 交易报单
	public static final int BASKET_ADVICE = 620005; // 配置式篮子委托
	public static final int FAST_SINGLE_ADVICE = 620006; // 快速交易报单
	public static final int TOP_SPEED_INSTRUCTION_REVOKE = 620007; //指定任务撤销
	public static final int LIGHTING_SINGLE_ADVICE = 620008; // 闪电指定交易报单
	public static final int LIGHTING_INSTRUCTION_REVOKE = 620009; //指定交易指令撤销
		
	// 文件注册功能
	public static final int FILE_TRAN_REQUEST = 280000001;
	
	//事件注册
	/** 委托确认-100065 */
	public static final int ENTRUST_REPORT_CONFIRMATION = 100065;
	
	/** 成交回报-100064 */
	public final static int ENTRUST_REPORT_DEAL = 100064;
	
	/** 撤委托确认-100066 */
	public final static int ENTRUST_REPORT_CANCEL = 100066;
	
	
	/**
	 * 密码校验交易码
	 */
	public final static int PASSWD_CHECK = 280000002;
	
	
	/**
	 * String topics use underscore names, and the option topics put option_ in front, so
	 * entrust_done becomes option_entrust_done. The market and server topics use dotted names
	 * instead.
	 */
	public static final String TOPIC_TP_ENTRUST_CONFIRM = "entrust_confirm"; //委托确认
	public static final String TOPIC_TP_DEAL_RET_REPORT = "entrust_done"; //成交回报
	public static final String TOPIC_TP_CAPITAL_STOCK_CHANGE = "fund_sec_change"; //资金证券变化
	public static final String TOPIC_TP_CAPITAL_CHANGE = "fund_change"; //资金变化
	public static final String TOPIC_TP_SECURITY_CHANGE = "sec_change"; //证券变化
	
	public static final String TOPIC_TP_OPTION_ENTRUST_CONFIRM = "option_entrust_confirm"; //期权委托确认
	public static final String TOPIC_TP_STOCKS_INFO = "tp.market"; //订阅股票行情推送 
	public static final String TOPIC_TP_OPTION_DEAL_RET_REPORT = "option_entrust_done";   //期权成交回报 
	//终端用
	public static final String TOPIC_SERVER_STOCKS_INFO = "server.market"; //获取股票列表
	public static final String TOPIC_SERVER_SUB = "server.sub"; //订阅推送
	/**
	 * Equals the value of TOPIC_SERVER_SUB with .option appended.
	 */
	public static final String TOPIC_SERVER_SUB_OPTION = "server.sub.option"; //订阅推送
	
	
	public static final int SYSTEM_LOGIN_NOTIFY = 900001; //系统登录通知
	
	/**
	 * Subscription topic ids have three digits, and the GGQC set repeats the same last digits from
	 * 200 to 202: confirm is 100 and 200, done is 101 and 201, asset is 102 and 202.
	 */
	public static final int SUBSCRIBE_TOPIC_CONFIRM = 100; // 用户报单
	public static final int SUBSCRIBE_TOPIC_DONE = 101;// 用户成交
	public static final int SUBSCRIBE_TOPIC_FUNDSCCGE = 102; // 用户资产
	public static final int GGQC_SUB_TOPIC_CONFIRM = 200; // GGQC用户报单
	public static final int GGQC_SUB_TOPIC_DONE = 201;// GGQC用户成交
	public static final int GGQC_SUB_TOPIC_FUNDSCCGE = 202; // GGQC用户资产
	
}

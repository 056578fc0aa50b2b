/*
 * Names the topics that modules publish and subscribe to. They cover connection and heartbeat
 * states, login stages, UI navigation, algo orders, report events, MQ channels and assorted user
 * actions. Every member is a compile-time constant, so callers get the literal inlined, and a
 * changed value only takes effect after they are recompiled. Separators differ between groups
 * (dots, underscores, CamelCase), and the text, not the constant name, is what any comparison
 * sees. Two constants with equal text could not be told apart by code comparing strings, so each
 * value needs to stay unique.
 */
package cms.tmx.define;

public class MxTopic {
    public static final String UAP_CALL = "uap.call";  //UAP RPC 调用结果推送
    public static final String UAP_SUB = "uap.sub";  //UAP RPC 主动推送
    public static final String UAP_LOGIN = "uap.login";
    /**
     * The only topic here ending in a dot. Appending a name to it gives a dotted topic such as
     * uap.push.x, so it works as a prefix rather than a complete topic.
     */
    public static final String UAP_PUSH = "uap.push." ;  //UAP macro确定主题主动推送
    public static final String SERVER_CONNECTED = "server.connected"; //交易服务器已经连接
    public static final String SERVER_DISCONNECTED = "server.disconnected"; //交易服务器，连接断开
    /**
     * The attached notes place pre.login, on.login and after.login before, during and after login.
     * The strings themselves carry no order; any sequence depends on whoever publishes them.
     */
    public static final String STAGE_PRE_LOGIN = "stage.pre.login"; //登录之前发布的消息
    public static final String STAGE_ON_LOGIN = "stage.on.login"; //正在处理登录消息，主要将锁屏切换为其他的界面消息
    public static final String STAGE_AFTER_LOGIN = "stage.after.login"; //登录之后的状态消息
    public static final String STAGE_AFTER_SUB = "stage.after.sub";
    public static final String STAGE_PRE_SAVE = "stage.pre.save";
    public static final String LOGIN = "login"; //执行逻辑预示动作信息
    public static final String SERVER_HB_OK = "server.hb.ok";
    public static final String SERVER_HB_FAIL = "server.hb.fail";
    //流水，委托，成交 服务器心跳重连接
    public static final String SERVER_HB_RECONNECTED = "server.hb.reconnected";
    public static final String SERVER_HB_DISCONNECTED = "server.hb.disconnected";

    //web服务器心跳重连接
    public static final String SERVER_WEB_RECONNECTED = "server.web.reconnected";
    public static final String SERVER_WEB_DISCONNECTED = "server.web.disconnected";

    //行情服务器，心跳重连接
    public static final String MARKET_HB_RECONNECTED = "market.hb.reconnected";
    public static final String MARKET_HB_DISCONNECTED = "market.hb.disconnected";

    //期货行情服务器，心跳重连接
    public static final String FUTURE_MARKET_HB_RECONNECTED = "future.market.hb.reconnected";
    public static final String FUTURE_MARKET_HB_DISCONNECTED = "future.market.hb.disconnected";


    //apama连接
    public static final String STRATEGY_HB_RECONNECTED = "strategy.hb.reconnected";
    public static final String STRATEGY_HB_DISCONNECTED = "strategy.hb.disconnected";
    public static final String ON_EXIT = "on.exit"; //程序退出
    public static final String INDEX_MARKET = "index.market";  //指数行情变化
    public static final String WINDOW_ACTIVE = "window.active";  //窗口激活
    public static final String LOCK_MODEL = "lock.model";  //锁屏响应事件
    public static final String MANUAL_LOCK_SYSTEM = "manual.lock.system";  //代码锁屏/二级锁屏
    public static final String QUERY_MENUS = "query.menus";  //查询权限
    public static final String CLOSE_PART = "close.part";  //关闭部分菜单
    public static final String SUB_INDEX_MARKET = "sub.index.market";  //切换指数刷新行情
    public static final String MESSAGE_NOTIFICATION = "message.notification";  //消息通知 弹窗
    public static final String APPLICATION_START = "application.start";  //应用程序启动事件

    /**
     * From here the values use underscores, as in mise_cancel and block_trade. The separator is
     * part of the text, so mise.cancel would be a different topic.
     */
    public static final String MISE_CANCEL = "mise_cancel";
    //仓位锁定相关
    public static final String PRE_FROZEN_POSITION = "pre_frozen_position";
    public static final String PRE_FROZEN_FUND = "pre_frozen_fund";
    //大宗申报撤单
    public static final String BLOCK_TRADE = "block_trade";
    //一键终止
    public static final String STRATEGY_STOPPED_ALGO = "strategy_stopped_algo";
    public static final String STRATEGY_STOPPED_AUTO = "strategy_stopped_auto";

    public static final String CLOSE_MENU = "close_menu";
    public static final String FULL_SCREEN = "full_screen";
    public static final String SHOW_SEARCH="show_search";

    //添加自定义tabpane
    public static final String ADD_CUSTOM_PANE = "ADD_CUSTOM_PANE";
    public static final String DEL_CUSTOM_PANE = "DEL_CUSTOM_PANE";
    public static final String ADD_COLLECT_PANE = "ADD_COLLECT_PANE";
    public static final String DEL_COLLECT_PANE = "DEL_COLLECT_PANE";

    /*******************以下topic主要为PeersPool拥有的********************/
    public static final String MARGIN_ACCNT_SUB = "margin.accnt.sub";
    public static final String OTC_ACCNT_SUB = "otc.accnt.sub";
    public static final String CFETS_ACCNT_SUB = "cfets.accnt.sub";
    public static final String NEEQ_ACCNT_SUB = "neeq.accnt.sub";
    public static final String HK_ACCNT_SUB = "hk.accnt.sub";
    public static final String HK_ACCNT_GET = "hk.accnt.get";
    public static final String SGE_ACCNT_GET = "sge.accnt.get";
    public static final String MESSAGE_FIRST_LOGIN = "message.first.login";  //首次登陆支行信息
    public static final String MESSAGE_INFO_LOGIN = "message.info.login";    //登陆信息
    public static final String IP_PB_LOGIN = "ip.pb.login";                 //登陆ip错误
    public static final String IP_PRO_LOGIN = "ip.pro.login";                  //登陆ip错误
    public static final String MAC_PB_LOGIN = "mac.pb.login";                 //登陆系统的soho
    public static final String MAC_PRO_LOGIN = "mac.pro.login";                //登陆系统的生产
    public static final String MARKET_NO_MESSAGE = "market.no.message";          //行情无数据
    /***************************模块间订阅消息主题单独抽取公共类-订阅**********************************************/
    public static final String TOPIC_SERVER_SUB = "server.sub";   //订阅消息主题
    // 点击tab中的查询可以跳转到其他查询tab上
    public static final String UI_NAVIGATE = "ui.navigate";
    public static final String UI_NAVIGATE_DLG = "ui.navigate.dlg";
    //多标签模式下，切换相应的交易界面
    public static final String UI_NAVIGATE_MULTI_OPEN = "ui.navigate.multi_open";  //相应的模块回去打开相应的交易页面
    public static final String UI_NAVIGATE_MULTI_OPEN_HK = "ui.navigate.multi_open.hk";  //相应的模块回去打开相应的交易页面
    public static final String UI_NAVIGATE_MULTI_OPEN_CUSTOM = "ui.navigate.multi_open_custom";  //打开 自定义 页面
    public static final String UI_NAVIGATE_CUSTOM_PANE = "ui.navigate.custom_pane";  //客户个性化标签页中的功能跳转
    /**
     * One of the few single-word topics, alongside check and login. Short generic text like this
     * is the most likely to collide with a new topic of the same spelling.
     */
    public static final String SPECIAL_RENDER = "render";
    public static final String UI_SWITCH = "ui.switch";
    public static final String WEB_TOPIC = "web.topic";  //web url 的主题 ， subtopic 配置
    //标签页权限检测
    public static final String CHECK_RIGHTS = "check.rights";  //检测权限
    //标签页权限检测-向下找一层
    public static final String CHECK_RIGHTS_DOWN = "check.rights.down";  //检测权限(比如系统菜单 向下会继续找本地菜单的权限)
    public static final String CHECK = "check";  //检测公共消息
    public static final String TRADE_CLOSE_POSITION = "trade.close.position";//持仓一键平仓
    public static final String TRADE_CLOSE_BASKET_POSITION = "trade.close.basket.position";//持仓组合一键平仓
    //算法单
    public static final String ALGO_DIALOG = "algo.dialog";//算法单模式选择dialog
    /**
     * The word order differs from the constant name: the text is update.algo.event, not
     * algo.update.
     */
    public static final String ALGO_UPDATE = "update.algo.event";//算法单数据更新
    public static final String ADJ_ALGO_REFRESH = "adj.algo.refresh";//在其他模块对算法进行了调整刷新
    public static final String BASKET_SUBMIT = "basket.submit";//一篮子提交
    public static final String ALGO_BASE_ID = "algo.base.id";//算法ID生成
    /**
     * These four values use underscores, while INPUT_CTP_FUTURE_TRADE just below uses dots for the
     * same input prefix.
     */
    public static final String AUTO_RELOAD_REFDATA="auto_reload_refdata";
    public static final String STOP_FILE_MONITOR = "stop_file_monitor";
    public static final String AUTO_RELOGIN="auto_relogin";
    public static final String INPUT_CTP_MARKET_MAKING = "input_ctp_market_making";
    public static final String INPUT_CTP_FUTURE_TRADE = "input.ctp.future.trade";
    public static final String INPUT_BOND_TRADE = "input.bond.trade";
    /**
     * Distinct from REQUERY_DATA: new.day.requery.data against requery_data, differing in both the
     * prefix and the separator.
     */
    public static final String NEW_DAY_REQUERY_DATA = "new.day.requery.data";
    public static final String REQUERY_DATA = "requery_data";
    /**
     * The text begins with unfinished, giving unfinished.hedge.query, which the constant name does
     * not show.
     */
    public static final String TOPIC_QUERY_HEDGE = "unfinished.hedge.query";//对冲执行查询
    //增加算法单刷新
    public static final String ALGO_REFRESH = "algo.refresh";//增加普通算法单刷新
    public static final String APAMA_ALGO_REFRESH = "apama.algo.refresh";//增加apama算法单刷新
    public static final String QUERY_REFRESH = "query.refresh";//查询数据刷新
    public static final String DISKLESS_REFCHANGE = "diskless_refchange";//无盘委托参考表刷新
    public static final String SHOW_DISKLESS = "show_diskless";
    public static final String DISKLESS_POS_TRADE = "diskless_pos_trade";//无盘委托参考持仓交易刷新

    //文件输入
    public static final String TOPIC_FILE_INPUT = "file.input";
    //diskless log
    public static final String MESSAGE_LOG = "message.log";
    public static final String SAVE_ORDER_FUNDID = "save.order.fundid";//存放委托中的组合与simpleTreeItem的映射

    /***************************************FIX报文订阅主题*******************************************/
    public static final String ORD_EVENT = "OrdEvent";//发单
    public static final String EXEC_EVENT = "ExecEvent";//发单
    public static final String TRADE_REPORT = "TradeReport";//成交回报
    public static final String EXECUTION_REPORT = "ExecutionReport";//委托回报
    public static final String POS_EVENT = "PosEvent";
    /**
     * PosEvent and PositionEvent are two different topic strings despite the similar names.
     */
    public static final String POSITION_EVENT = "PositionEvent";//持仓回报
    public static final String RISK_EVENT = "RiskEvent";//风控回报
    public static final String INS_EVENT = "InsEvent";
    public static final String COUNTERPARTY_EVENT = "CounterPartyEvent";//交易对手回报
    public static final String TRANS_EVENT="TransEvent";
    public static final String SOFP_EVENT="SOFPEvent";
    public static final String SECURITY_EVENT = "SecurityEvent";//参考数据回报
    public static final String STRATEGY_EVENT = "StrategyEvent";
    public static final String HEDGE_TASK_EVENT = "HedgeTaskEvent";
    public static final String CONTRACT_EVENT = "ContractEvent";
    public static final String CREDIT_CONTRACT_EVENT = "CreditContractEvent";
    public static final String CREDIT_ACCOUNT_EVENT = "CreditAccountEvent";
    public static final String COMPLEX_EVENT = "ComplexEvent";
    public static final String BOND_WARNING = "BondWarning";
    public static final String ARBITRAGE_EVENT = "ArbitrageEvent";
    public static final String DELETE_ARBITRAGE_EVENT = "DeleteArbitrageEvent";
    public static final String ORDER_CANCEL_REJECT = "OrderCancelReject";
    public static final String SETTLEMENT_REPORT  = "SettlementReport";
    public static final String ORDER_ACTION_REPORT_EVENT = "OrderActionReportEvent";
    public static final String INSTRUCTION_EVENT = "InstructionEvent";
    /**************************************** MQ连接消息订阅主题 **********************************************/
    public static final String FICC_MARKETDATA = "ficc.marketdata";//行情
    public static final String FICC_MARKETDATA_CALC = "ficc.mdcalc.formula";//行情
    public static final String FICC_TRADE = "ficc.trade";//成交回报
    /**
     * Begins with the text of FICC_TRADE and adds .CCS.trdrpt, including upper-case letters unlike
     * its neighbours. It is still its own, separate topic string.
     */
    public static final String FICC_TRDRPT = "ficc.trade.CCS.trdrpt";//上报回报
    public static final String FICC_ORDERHUB = "ficc.orderhub";//委托回报
    public static final String FICC_POSITION = "ficc.position";//持仓回报
    public static final String FICC_RISK = "ficc.risk";//风控回报
    public static final String FICC_INSTRUCTION = "ficc.instruction";
    public static final String FICC_TURBOJET= "ficc.turbojet";
    public static final String FICC_STATEMENT= "ficc.statement";
    public static final String FICC_SECURITY = "ficc.security";//参考数据回报
    public static final String FICC_STRATEGY = "ficc.strategy";//策略回报
    public static final String FICC_COUNTERPARTY = "ficc.counterparty";//交易对手回报
    public static final String FICC_COMPLEX = "ficc.complex";//复杂品种回报
    public static final String FICC_NOTICE = "ficc.notice";//消息回报
    public static final String FICC_MD_PRICING = "ficc.md.pricing";//双边报价回报
    public static final String FICC_SETTLEMENT = "ficc.settlement";
    public static final String WEB_SOCKET_CONNECTED = "websocket.connected";
    public static final String FICC_ARBITRAGE_TBFEVT = "ficc.arbitrage.tbfevt";//成交 ， 套利界面需要使用

    /**
     * The only int in the class, among String topics. It is a numeric code, so it cannot be passed
     * where a String topic is expected.
     */
    public static final int SYNC_EXTSEC_ACCNT_PUSH_CODE = 411;
    public static final String STDBOND_CANCEL_ORDER = "stdbond.cancel.order";
    public static final String XBOND_CANCEL_ORDER = "xbond.cancel.order";
    public static final String NEEQ_CANCEL_ORDER = "neeq.cancel.order";
    public static final String NEEQ_CANCEL_AND_ORDER = "neeq.cancel.and.order";
    public static final String FIX_CANCEL_ORDER = "fix.cancel.order";
    public static final String FIX_CANCEL_AND_ORDER = "fix.cancel.and.order";
    public static final String TOKEN_DONE = "token.done";
    public static final String SUB_MARKET_DATA = "subscribe.market.data";
    public static final String SUB_MARKET_DATA_CALC = "subscribe.market.data.calc";
    public static final String CANCEL_ORDER_BY_INSTRUCTION = "cancel.order.by.instruction";
    public static final String XBOND_REFITEM_CHANGE = "xbond.refitem.change";
    public static final String XBOND_PREFER_CHANGE = "xbond.prefer.change";
    public static final String BASKET_ENTRUST = "basket.entrust"; //篮子委托
    /**
     * From here to COUNTERPARTY_DELETE the values use underscores again, as in code_change and
     * otc_ref_new.
     */
    public static final String CODE_CHANGE = "code_change";
    public static final String QUERY_NEW_PRICE = "query_new_price";
    public static final String OTC_REF_NEW = "otc_ref_new";
    public static final String STOCK_REF_NEW = "stock_ref_new";
    public static final String OTC_REF_DELETE = "otc_ref_delete";
    public static final String NEEQ_REF_UPDATE = "neeq_ref_update";
    public static final String COUNTERPARTY_CREATE = "counterparty_create";
    public static final String COUNTERPARTY_DELETE = "counterparty_delete";
    /**
     * The three callback texts are OnInsertAlgoOrder, OnQueryAlgoOrder and OnCancelAlgoOrder. Only
     * this exact text matters, not the spelling of the constant names.
     */
    public static final String CALLBACK_INSERT_ALGO_ORDER="OnInsertAlgoOrder";
    public static final String CALLBACK_QUERY_ALGO_ORDER="OnQueryAlgoOrder";
    public static final String CALLBACK_CANCLE_ALGO_ORDER="OnCancelAlgoOrder";
    public static final String MONITOR_CANCEL_ORDER="monitor.cancel.order";

    //收藏面板
    public static final String USER_COLLECT_MENUS = "user.collect.menus";
    public static final String USER_UNCOLLECT_MENUS = "user.uncollect.menus";
    public static final String CHECK_MENUS_IS_COLLCET = "check.menus.is.collect";




    /**
     * 新三板 发送的主题信息
     */
    public static final String NEEQ_ONE_KEY_CHECK_ACCNT = "neeq.one.key.check.accnt";
    public static final String NEEQ_FAST_ORDER = "neeq.fast.order";
    public static final String NEEQ_INQUIRY_ORDER = "neeq.inquiry.order";
    public static final String RELOAD_NEEQ_RIGHTS = "reload.neeq.rights";

    //更新表格列数
    public static final String CHANGE_TABLE_COLUMN = "change.table.column";
    public static final String CHANGE_TREE_TABLE_COLUMN = "change.tree.table.column";
    //ctp连接心跳
    public static final String CTP_HEARTBEAT = "ctp.heartbeat";


    //主机信用接口登录
    public static final String CREDIT_LOGIN = "credit.login";

    //部分平仓
    public static final String PART_CLOSE ="part.close";

    public static final String CHANGE_STYLE ="change.style";
    //打开dbf文件开始
    public static final String DBF_BEGIN="dbf.begin";
    public static final String DBF_EXPORT="dbf.export";

    //点击查看组合账户
    public static final String GET_ACCNT="get.accnt";
    public static final String CHANGE_ACCNT="change.accnt";
    public static final String MARGIN_SELECT_ALL="margin.select.all";
    public static final String NORMAL_SELECT_ALL="normal.select.all";
    //质押入库
    public static final String PLEDGE_IN="margin.pledge.in";
    //质押出库
    public static final String PLEDGE_OUT="margin.pledge.out";
    //上传持仓数据
    public static final String UPLOAD_POSITION="upload.position";
    //从文件导入入库
    public static final String PLEDGE_IN_FILE="margin.pledge.in.file";
    //选择账户文件入库
    public static final String GET_ACCNT_FILE="get.accnt.file";
    /**
     * This and GET_ACCNT_FILE add .file to the text of GET_ACCNT and CHANGE_ACCNT, so get.accnt
     * and get.accnt.file are separate topics.
     */
    public static final String CHANGE_ACCNT_FILE="change.accnt.file";
    //获取CCS_ID
    public static final String GET_CCS_ID="get.ccs.id";
    //添加缓存篮子
    public static final String ADD_TEMP_BASKET="add.temp.basket";
    //刷新邮件持仓
    public static final String REFRESH_MAIL_POSITION="refresh.mail.position";

}

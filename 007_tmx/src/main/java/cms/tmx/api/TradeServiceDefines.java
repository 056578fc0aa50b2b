/*
 * Gathers a catalogue of nested service definitions, each an injectable IServiceDefine that pairs
 * a server type and a server code with a set of string constants naming the API numbers served
 * under that code. A caller holding one of these instances reads getServerType and getServerCode
 * and uses one of the class's constants as the method identifier. Each nested class takes a method
 * argument in getServerType but ignores it, so the type depends only on the class: "trade" through
 * the shared SERVER_TYPE for most, and "marketmaking", "strategy" or "mise" for a few. No state is
 * shared beyond the static constants.
 */
package cms.tmx.api;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TradeServiceDefines
{
    /**
     * Every nested class whose getServerType returns SERVER_TYPE reads this one constant, so
     * changing it changes all of them at once; the marketmaking, strategy and mise classes return
     * their own literals and are not affected.
     */
    public static final String SERVER_TYPE = "trade";

    /**
     * Subscription service under server code 109; SUB_REQ and UNSUB_REQ are the method numbers a
     * caller sends with it.
     */
    @Creatable
    @Singleton
    public static class SubServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "109";

        // APIs defined
        public static final String SUB_REQ = "190";
        public static final String UNSUB_REQ = "191";

        /**
         * The method parameter is never read, so any value, including null, yields "trade".
         */
        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    @Creatable
    @Singleton
    public static class ClearRecordDefine implements IServiceDefine
    {
        /**
         * Server code 155 is used by this class alone, which exposes the single clear-record
         * update call.
         */
        public static final String SERVER_CODE = "155";

        // APIs defined
        public static final String UPDATE_CLEAR_RECORD = "501";

        @Override
        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Query service under server code 110; BlockQueryDefine reports the same code, so the server
     * code alone does not tell these two apart.
     */
    @Creatable
    @Singleton
    public static class QueryServiceDefine implements IServiceDefine
    {
        /**
         * The constants below are grouped by theme (fund and securities accounts, positions,
         * orders, history, assets, baskets), not sorted by value, so check the whole list before
         * adding a number.
         */
        public static final String SERVER_CODE = "110";

        // APIs defined
        public static final String ADD_EXT_FUND_ACCOUNT = "236";
        public static final String GET_EXT_FUND_ACCOUNT = "239";
        //V7Ext 单账户同步
        public static final String SYNC_EXT_FUND_ACCOUNT = "240";
        //V7Ext 全账户同步
        public static final String SYNC_ACCOUNT = "250";

        /**
         * Sits apart from the other fund-account constants although its value 238 falls between
         * ADD (236) and GET (239).
         */
        public static final String UPDATE_EXT_FUND_ACCOUNT = "238";

        public static final String NEW_EXT_SEC_ACCNT = "241";
        public static final String DELETE_EXT_SEC_ACCNT = "242";
        public static final String UPDATE_EXT_SEC_ACCNT = "243";
        public static final String GET_EXT_SEC_ACCOUNT = "244";

        /**
         * Position queries: GET_POSITION asks for the whole position (256), GET_SUB_POSITION the
         * sub-level one (257).
         */
        public static final String GET_POSITION = "256";
        public static final String GET_SUB_POSITION = "257";
        public static final String GET_EXECUTIONS = "263";

        public static final String GET_CROSS_ORDER_LIST = "264";
        public static final String GET_SINGLE_ORDERS = "265";
        //getListOrders
        public static final String GET_LIST_ORDERS = "268";
        ///查询成交记录
        public static final String GET_LIST_TRADE_RECORDS = "269";
        ///查询订单成交，为历史数据
        public static final String GET_LIST_HIS_ORDERS = "356";

        ///获取资产比例
        public static final String GET_ASSET_DISTRIBUTION = "281";
        ///获取资产化段比例
        public static final String GET_ASSET_INTERVAL_DISTRIBUTION = "282";
        ///获取资产化段明细
        public static final String GET_ASSET_CONFIGURATIONS = "283";
        ///获取所有的交易唯一号码
        public static final String GET_BROKER_LIST = "313";
        //查询历史数据
        public static final String GET_SINGLE_ORDERS_HIS_REQ = "350";
        /**
         * The historical variants run from 350 to 356 but are spread across this group,
         * GET_SINGLE_ORDERS_HIS_REQ and GET_LIST_HIS_ORDERS sitting above and below.
         */
        public static final String GET_EXECUTIONS_HIS_REQ = "351";
        public static final String GET_EXT_POSITIONS_HIS_REQ = "352";
        public static final String GET_SUB_POSITIONS_HIS_REQ = "355";

        /**
         * 353 and 354 lie inside the 350 to 356 history range although they are declared after the
         * other history constants.
         */
        public static final String GET_EXECUTIONS_COLLECT_REQ = "353";
        public static final String GET_CROSSORDER_HIS_REQ = "354";
        ///查询报价成交
        public static final String GET_QUOTE_REQ = "400";
        ///查询全部成交
        public static final String GET_EXECUTIONS_REQ = "263";
        ///篮子查询，增删改
        public static final String GET_BASKETS = "823";
        /**
         * Basket calls use 820 to 825; GET_BASKETS just above takes 823, in the middle of the add,
         * update and delete numbers.
         */
        public static final String ADD_BASKET = "820";
        public static final String UPDATE_BASKET = "821";
        public static final String DELETE_BASKET = "822";
        public static final String GET_BASKET_SECLIST = "824";
        public static final String UPDATE_BASKET_SECLIST = "825";
        ///查询期权合约期约
        public static final String GET_CONTRACTS = "229";

        /**
         * Returns "trade" whatever method is passed, so every query constant here reaches the
         * trade server type under code 110.
         */
        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Order-entry service under server code 111, shared with EtfTradeServiceDefine,
     * PostServiceDefine and DeepSuperviseServiceDefine.
     */
    @Creatable
    @Singleton
    public static class OrderServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "111";

        // APIs defined
        public static final String NEW_ORDER_SINGLE = "210";
        //批量委托
        public static final String NEW_ORDER_BATCH = "230";

        /**
         * Cancel (211) and cancel-replace (212) follow NEW_ORDER_SINGLE (210) in number, while the
         * batch order at 230 breaks that sequence.
         */
        public static final String ORDER_CANCEL_REQUEST = "211";
        public static final String ORDER_CANCEL_REPLACE_REQUEST = "212";

        /**
         * Cross-order new, cancel and cancel-replace take 220 to 222; EtfTradeServiceDefine
         * declares the same three values under the same server code.
         */
        public static final String NEW_ORDER_CROSS = "220";
        public static final String CANCEL_ORDER_CROSS = "221";
        public static final String CANCEL_REPLACE_CROSS = "222";

        public static final String NEW_ORDER_LIST = "276";

        public static final String BASKET_CANCEL_ORDER = "277";
        public static final String BASKET_CANCEL_REPLACE = "278";

        /**
         * Transfer submissions use 280 and 281 and their lookups 288 and 289; 281 also appears in
         * QueryServiceDefine, but there under server code 110.
         */
        public static final String TRANSFER_FUND_REQUEST = "280";
        public static final String TRANSFER_POSITION_REQUEST = "281";
        public static final String GET_TRANSFER_FUND_REQUEST = "288";
        public static final String GET_TRANSFER_POSITION_REQUEST = "289";
        public static final String DO_SYNC_ACCOUNTING_REQUEST = "293";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    @Creatable
    @Singleton
    public static class SecServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "115";

        /**
         * The value 250 is also SYNC_ACCOUNT in QueryServiceDefine; the two are kept apart only by
         * server code, 115 here against 110 there.
         */
        public static final String GET_SEC_LIST = "250";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Quota maintenance under code 160, with three-digit zero-padded numbers for create, update
     * and delete.
     */
    @Creatable
    @Singleton
    public static class QuotaServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "160";

        /**
         * The leading zeros are part of the string, so "001" is not the same value as "1".
         */
        public final static String NEW_QUOTA_REQ = "001";
        public final static String UPDATE_QUOTA_REQ = "002";
        public final static String DELETE_QUOTA_REQ = "003";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Reports the same server code and type as OrderServiceDefine and defines the same cross-order
     * values 220 to 222.
     */
    @Creatable
    @Singleton
    public static class EtfTradeServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "111";

        public final static String NEW_ORDER_CROSS = "220";
        public final static String CANCEL_ORDER_CROSS = "221";
        public final static String CANCELREPLACE_ORDER_CROSS = "222";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    //期权策略
    @Creatable
    @Singleton
    public static class FutureStrategyServiceDefine implements IServiceDefine
    {
        /**
         * Code 174 is shared by FutureStrategyServiceDefine, EtfMarketMakerServiceDefine,
         * StrategyMonitorServiceDefine and AlgoFollowUpServiceDefine, all of type "marketmaking".
         */
        public static final String SERVER_CODE = "174";

        /**
         * Numbers 001 to 008 cover get, update, new, delete, start, stop, resume and pause;
         * EtfMarketMakerServiceDefine reuses the same numbers for its strategy calls under the
         * same code.
         */
        public final static String GET_CTX_SETTING = "001";
        public final static String UPDATE_CTX_SETTING = "002";
        public final static String NEW_CTX_SETTING = "003";
        public final static String DELETE_CTX_SETTING = "004";
        public final static String START_CTX_SETTING = "005";
        public final static String STOP_CTX_SETTING = "006";
        public final static String RESUME_CTX_SETTING = "007";
        public final static String PAUSE_CTX_SETTING = "008";
        public final static String GET_CROSS_ORDER = "009";
        public final static String GET_SINGLE_ORDER = "010";
        /**
         * HEARTBEAT (500) sits well outside the 001 to 014 range of the other calls in this class.
         */
        public final static String HEARTBEAT = "500";

        //用于更新期权期约手数
        public final static String UPDATE_SINGLE_ORDER = "014";

        /**
         * Returns the literal "marketmaking" and does not use SERVER_TYPE, so a change to the
         * outer constant leaves this class as it is.
         */
        public String getServerType(String method)
        {
            return "marketmaking";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * 期权对冲任务管理
     */
    @Creatable
    @Singleton
    public static class HedgeTaskServiceDefine implements IServiceDefine
    {
        /**
         * Code 177 belongs to hedge tasks alone; its numbering starts at "000" for the task list.
         */
        public static final String SERVER_CODE = "177";

        public final static String GET_HEDGE_TASKS = "000";
        public final static String UPDATE_HEDGE_TASK = "001";
        public final static String START_HEDGE_TASKS = "002";
        public final static String STOP_HEDGE_TASKS = "003";

        /**
         * Answers "marketmaking" for any method, the same as the strategy classes under code 174.
         */
        public String getServerType(String method)
        {
            return "marketmaking";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Shares code 174 and type "marketmaking" with FutureStrategyServiceDefine; for example
     * START_STRATEGY and START_CTX_SETTING are both "005".
     */
    @Creatable
    @Singleton
    public static class EtfMarketMakerServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "174";

        /**
         * The values are not in declaration order: ADD is 003 and UPDATE is 002, as in
         * FutureStrategyServiceDefine, where NEW is 003 and UPDATE is 002.
         */
        public final static String GET_STRATEGY = "001";
        public final static String ADD_STRATEGY = "003";
        public final static String UPDATE_STRATEGY = "002";
        public final static String DELETE_STRATEGY = "004";
        public final static String START_STRATEGY = "005";
        public final static String STOP_STRATEGY = "006";
        public final static String PAUSE_STRATEGY = "008";
        public final static String RESUME_STRATEGY = "007";

        /**
         * Contract-limit calls take 031 to 034 with get, update, new and delete in that order.
         */
        public final static String GET_CONTRACT_LIMIT = "031";
        public final static String UPDATE_CONTRACT_LIMIT = "032";
        public final static String NEW_CONTRACT_LIMIT = "033";
        public final static String DELETE_CONTRACT_LIMIT = "034";

        public String getServerType(String method)
        {
            return "marketmaking";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    @Creatable
    @Singleton
    public static class StrategyMonitorServiceDefine implements IServiceDefine
    {
        /**
         * A monitoring read under the shared market-making code 174, whose one call is numbered
         * 056.
         */
        public static final String SERVER_CODE = "174";

        public final static String GET_MONITIOR_VALUE = "056";

        public String getServerType(String method)
        {
            return "marketmaking";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    @Creatable
    @Singleton
    public static class AlgorithmServiceDefine implements IServiceDefine
    {
        /**
         * Algorithm service on code 172; the only class here whose type is "strategy".
         */
        public static final String SERVER_CODE = "172";

        /**
         * Numbers 040 to 044 cover list, entrust, cancel, query and update.
         */
        public static final String GET_ALGORITHM_LIST = "040";
        public static final String ALGORITHM_ORDER_ENTRUST = "041";
        public static final String ALGORITHM_ORDER_CANCEL = "042";
        public static final String ALGORITHM_ORDER_QUERY = "043";
        public static final String ALGORITHM_ORDER_UPDATE = "044";

        /**
         * Ignores the method and always answers "strategy".
         */
        public String getServerType(String method)
        {
            return "strategy";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    @Creatable
    @Singleton
    public static class AlgoFollowUpServiceDefine implements IServiceDefine
    {
        /**
         * Reuses the ALGORITHM_ORDER_* names of AlgorithmServiceDefine, but under code 174 with
         * numbers 011 to 013, so the two sets cannot be swapped for each other.
         */
        public static final String SERVER_CODE = "174";

        public static final String ALGORITHM_ORDER_ENTRUST = "011";
        public static final String ALGORITHM_ORDER_CANCEL = "012";
        public static final String ALGORITHM_ORDER_QUERY = "013";

        public String getServerType(String method)
        {
            return "marketmaking";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Push channel on code 132; its SUB_REQ is 101, unlike SubServiceDefine's SUB_REQ of 190 on
     * code 109.
     */
    @Creatable
    @Singleton
    public static class TradePushServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "132";

        public static final String SUB_REQ = "101";
        public static final String NOTICE_PUSH = "192";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Quote-order service on code 108; the new-quote call is 230 while cancel is 231 and
     * cancel-replace jumps to 236.
     */
    @Creatable
    @Singleton
    public static class QuoteServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "108";

        public static final String QUOTE_CANCEL_REQUEST = "231";
        public static final String ADD_QUOTE_ORDER = "230";
        public static final String QUOTE_CANCEL_REPLACE_REQUEST = "236";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * One lookup under code 117, reporting type "trade".
     */
    @Creatable
    @Singleton
    public static class PartySubIDServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "117";

        public static final String GET_PARTY_SUB_ID = "803";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Cash-transfer service on code 311, with the transfer (026) and its record query (027).
     */
    @Creatable
    @Singleton
    public static class TransCashServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "311";

        public static final String TRANSFER_CASH = "026";
        public static final String GET_CASH_TRANS_RECORDS = "027";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Position-transfer and report service on code 312, which also carries the clear-record,
     * profit-and-loss and monthly-report queries.
     */
    @Creatable
    @Singleton
    public static class TransPosiServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "312";

        public static final String ADJUST_POSITION = "021";
        public static final String TRANSFER_POSITION = "022";
        public static final String GET_POSI_TRANS_RECORDS = "023";
        /**
         * Apply-limit (031) and apply-number (032) queries follow the transfer calls, whose
         * numbers run 021 to 023.
         */
        public static final String GET_APPLY_LIMIT = "031";
        public static final String GET_APPLY_NUMBER = "032";
        public static final String GET_LIST_CLEAR_RECORDS = "270";
        public static final String GET_LIST_SUB_CLEAR_RECORDS = "274";
        /**
         * 盈亏数据
         */
        public static final String GET_LIST_PRODUCT_SECURITY_SUMMARY = "275";
        public static final String GET_LIST_SUB_SECURITY_SUMMARY = "284";

        /**
         * 月报表
         * */
        public static final String GET_LIST_PRODUCT_MONTH_REPORT = "285";
        public static final String GETEXT_MONTH_REPORT_DATE = "287";
        public static final String GET_LIST_SUB_MONTH_REPORT = "";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    //资源分配
    @Creatable
    @Singleton
    public static class ResourceServiceDefine implements IServiceDefine
    {
        /**
         * Resource allocation on code 130; numbers 371 to 376 run allocate, update, confirm, get
         * list, get details and cancel.
         */
        public static final String SERVER_CODE = "130";

        public static final String ALLOCATE_RESOURCE = "371";
        public static final String UPDATE_RESOURCE = "372";
        public static final String CONFIRM_RESOURCE = "373";
        public static final String GET_RESOURCES = "374";
        public static final String GET_RESOURCE_DETAILS = "375";
        public static final String CANCEL_RESOURCE = "376";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * 品种分类的定义
     */
    @Creatable
    @Singleton
    public static class SecClassServiceDefine implements IServiceDefine
    {
        /**
         * Security-class risk definitions on code 350, with list, single, detail, new, delete and
         * update at 301 to 306.
         */
        public static final String SERVER_CODE = "350";

        public static final String GET_RISK_SEC_CLASS_LIST = "301";
        public static final String GET_RISK_SEC_CLASS_SINGLE = "302";
        public static final String GET_RISK_SEC_CLASS_DETAIL = "303";
        public static final String NEW_RISK_SEC_CLASS = "304";
        public static final String DEL_RISK_SEC_CLASS = "305";
        public static final String UPDATE_RISK_SEC_CLASS = "306";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Algorithmic position adjustment on code 700; the only class here whose type is "mise".
     */
    @Creatable
    @Singleton
    public static class AlgoPosiAdjServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "700";

        /**
         * The list call is 503 and entrust 500, with cancel at 502; 501 is not used in this class.
         */
        public static final String GET_ALGO_STRATEGY_LIST = "503";
        public static final String ALGO_ORDER_ENTRUST = "500";
        public static final String ALGO_ORDER_CANCEL = "502";

        public String getServerType(String method)
        {
            return "mise";
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * 获取日均持仓
     */
    @Creatable
    @Singleton
    public static class DailyAvgQtyServiceDefine implements IServiceDefine
    {
        /**
         * Code 135 has one call, 100, for the daily average quantity query.
         */
        public static final String SERVER_CODE = "135";

        public static final String GET_AVG_TRADE_QTY_REQ = "100";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Post-trade reporting reuses order code 111 and adds call 213, which OrderServiceDefine does
     * not declare.
     */
    @Creatable
    @Singleton
    public static class PostServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "111";

        public static final String TRADECAPTURE_REPORT = "213";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * Shares query code 110 with QueryServiceDefine; its QUERY value 402 is not among that class's
     * constants.
     */
    @Creatable
    @Singleton
    public static class BlockQueryDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "110";

        public static final String QUERY = "402";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }


    /**
     * Also on code 111, with USER_AUTHENTICATE at 403.
     */
    @Creatable
    @Singleton
    public static class DeepSuperviseServiceDefine implements IServiceDefine
    {
        public static final String SERVER_CODE = "111";

        public static final String USER_AUTHENTICATE = "403";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * 合规校验
     */
    @Creatable
    @Singleton
    public static class RiskCheckServiceDefine implements IServiceDefine
    {
        /**
         * Compliance check on code 370, with the single call 101.
         */
        public static final String SERVER_CODE = "370";

        public static final String RISK_CHECK = "101";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }

    /**
     * 批量下单服务
     */
    @Creatable
    @Singleton
    public static class BatchJobService implements IServiceDefine
    {
        /**
         * Batch jobs on code 144, with add (420), status update (421) and get (422); unlike the
         * other nested classes, its name does not end in Define.
         */
        public static final String SERVER_CODE = "144";

        public static final String ADD_BATCH_JOB = "420";
        public static final String UPDATE_BATCH_JOB_STATUS = "421";
        public static final String GET_BATCH_JOB = "422";

        public String getServerType(String method)
        {
            return SERVER_TYPE;
        }

        public String getServerCode()
        {
            return SERVER_CODE;
        }
    }
}

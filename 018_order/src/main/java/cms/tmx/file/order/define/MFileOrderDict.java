/*
 * Holds a shared dictionary of string and int constants: map keys, configuration property names,
 * message field names, fixed values and path fragments used in handling order files. Every field
 * is public static final and set from a literal or a concatenation of literals, so each is a
 * compile-time constant that javac copies into every class that reads it; after changing a value
 * here, those readers must be recompiled. The class has no state and no methods, so no call order
 * applies. Several constants share the same text, and any such constants address one and the same
 * map entry or property.
 */
package cms.tmx.file.order.define;

/**
 * Reading any of these fields does not initialize this class, because they are constant variables.
 * The class keeps the default public constructor, but an instance adds nothing, since every member
 * is static.
 */
public class MFileOrderDict {
	
	/**
	 * This key is MONOFILE_PREFIX with "model" appended, giving "req.monofile.model". A key scan
	 * that uses startsWith(MONOFILE_PREFIX) therefore also picks up this key.
	 */
	public static final String MONOFILE_MODEL = "req.monofile.model";
	/**
	 * The two model values, "monofile" here and "multifile" below, contain no dots, unlike the
	 * keys they are paired with. That keeps a stored value from being taken for a key prefix.
	 */
	public static final String MONOFILE_MODEL_VALUE = "monofile";
	/**
	 * Built the same way as MONOFILE_MODEL: "req.multifile." plus "model". It starts with
	 * MULTIFILE_PREFIX and not with MONOFILE_PREFIX, so prefix scans keep the two modes apart.
	 */
	public static final String MULTIFILE_MODEL = "req.multifile.model";
	/**
	 * Monitor and scan keys come in pairs here, at the work-mode keys, at the folder keys and at
	 * the subscribe-status keys. In each pair only the monitor/scan word differs.
	 */
	public static final String MONITOR_RESPONSE_FILE_MODEL = "monitor.response.model";
	public static final String SCAN_RESPONSE_FILE_MODEL = "scan.response.model";
	public static final String MULTIFILE_MODEL_VALUE = "multifile";
	/**
	 * FILE_PREFIX is the name of a key ("file.prefix"). RESPONSE_FILE_PREFIX and RES_FILE_PREFIX
	 * are literal prefix texts. The two kinds are not interchangeable.
	 */
	public static final String FILE_PREFIX = "file.prefix";
	/**
	 * Same text as CLIENT_REPORT_FILE_PREFIX, so both constants match the same file names.
	 */
	public static final String RESPONSE_FILE_PREFIX = "report";
	/**
	 * "res" carries no separator, so startsWith("res") is also true for names that begin with
	 * "response", such as RES_FOLDER_NAME. Its text is equal to CLIENT_RES_FILE_PREFIX.
	 */
	public static final String RES_FILE_PREFIX = "res";
	/**
	 * ALL_FILE_SUFFIX includes the leading dot, and FILE_SUFFIX_FIELD on the next line is the bare
	 * "csv". Choose the one whose form matches the value being compared: for example,
	 * "a.csv".endsWith(".csv") is true, while an extension already cut off as "csv" only equals
	 * the bare form.
	 */
	public static final String ALL_FILE_SUFFIX = ".csv";
	public static final String FILE_SUFFIX_FIELD = "csv";
	/**
	 * Both prefixes end with a dot, so a key must have text after the dot to match. "req.monofile"
	 * without the dot does not start with MONOFILE_PREFIX.
	 */
	public static final String MONOFILE_PREFIX = "req.monofile.";
	public static final String MULTIFILE_PREFIX = "req.multifile.";
	/**
	 * The count of fields in a split format record. Positions 0 through 4 below each appear once,
	 * so together they cover every slot of a five-element array. An index of FILE_FORMAT_FIELDS
	 * itself would be out of bounds.
	 */
	public static final int FILE_FORMAT_FIELDS = 5;
	/**
	 * Worked mapping for a five-part split array p: p[0] is the req part, p[1] the model, p[2] the
	 * type, p[3] the guid and p[4] the ext. Note that type comes before guid, so swapping
	 * positions 2 and 3 would read each field into the other's slot.
	 */
	public static final int FILE_FORMAT_REQ_FIELDS_POS = 0;
	public static final int FILE_FORMAT_MODEL_FIELDS_POS = 1;
	public static final int FILE_FORMAT_TYPE_FIELDS_POS = 2;
	public static final int FILE_FORMAT_GUID_FIELDS_POS = 3;
	public static final int FILE_FORMAT_EXT_FIELDS_POS = 4;
	/**
	 * Same text as FILE_ORDER_FLAG, so the two are the same key or value wherever they are
	 * compared.
	 */
	public static final String FILE = "file";
	/**
	 * These three bare folder names have no separator. RECORD_FOLDER and the DEFAULT_*_FOLDER
	 * paths further down carry a leading backslash, so a bare name here must be joined with a
	 * separator before use as a path part.
	 */
	public static final String REC_FOLDER_NAME = "record";
	public static final String REQ_FOLDER_NAME = "request";
	public static final String RES_FOLDER_NAME = "response";
	/**
	 * These "file." keys and FILE_MODEL, FILE_GUID and FILE_TYPE below share one prefix, so a
	 * startsWith("file.") scan matches all of them together with FILE_PREFIX, FILE_LINE and the
	 * FILE_MANIPULATE_RECORD keys.
	 */
	public static final String FILE_NAME = "file.name";
	public static final String FILE_FORMAT = "file.format";
	public static final String FILE_STEAM = "file.steam";
	/**
	 * Unlike FILE_STEAM, this key begins with "res_" joined by an underscore, so it does not start
	 * with "file." and escapes scans on that prefix.
	 */
	public static final String RES_FILE_STEAM = "res_file.steam";
	/**
	 * WORK_MODE is a general key, and the scan and monitor variants that follow are separate
	 * entries. Storing a value under one does not make it visible under the others.
	 */
	public static final String WORK_MODE = "work.mode";
	public static final String SCAN_WORK_MODE = "scan.work.mode";
	public static final String MONITOR_WORK_MODE = "monitor.work.mode";
	public static final String USER_CONFIRM = "user.confirm";
	/**
	 * Base of the record keys that follow. Each one is this text, a dot and a suffix: for example,
	 * FILE_MANIPULATE_RECORD_UUID is "file.manipulate.record.uuid". Renaming the base renames all
	 * of them together.
	 */
	public static final String FILE_MANIPULATE_RECORD = "file.manipulate.record";
	/**
	 * Because the concatenation uses only constants, the result is itself a compile-time constant
	 * and interned, so == and equals agree on it within one JVM.
	 */
	public static final String FILE_MANIPULATE_RECORD_UUID = FILE_MANIPULATE_RECORD + ".uuid";
	/**
	 * This key is built like FILE_MANIPULATE_RECORD_UUID, but with ".md5" appended. The two
	 * names therefore read and write separate entries of a map.
	 */
	public static final String FILE_MANIPULATE_RECORD_MD5 = FILE_MANIPULATE_RECORD + ".md5";
	/**
	 * Start and end times use the suffixes ".start.time" and ".end.time", which differ from each
	 * other, so both can be stored for one record without overwriting.
	 */
	public static final String FILE_MANIPULATE_RECORD_START_TIME = FILE_MANIPULATE_RECORD + ".start.time";
	public static final String FILE_MANIPULATE_RECORD_END_TIME = FILE_MANIPULATE_RECORD + ".end.time";
	/**
	 * The four counters (fail, succ, error, withdraw) have distinct suffixes and so hold separate
	 * values. They are not the same keys as the platform fields FAIL_COUNT ("fail_count") or
	 * SUCC_COUNT ("succ_count"), which use underscores and no base.
	 */
	public static final String FILE_MANIPULATE_RECORD_FAIL_COUNT = FILE_MANIPULATE_RECORD + ".fail.count";
	public static final String FILE_MANIPULATE_RECORD_SUCC_COUNT = FILE_MANIPULATE_RECORD + ".succ.count";
	public static final String FILE_MANIPULATE_RECORD_ERROR_COUNT = FILE_MANIPULATE_RECORD + ".error.count";
	public static final String FILE_MANIPULATE_RECORD_WITHDRAW_COUNT = FILE_MANIPULATE_RECORD + ".withdraw.count";
	/**
	 * FILE_LINE and DOC_ORDER_PARAM_SET are key names only; the shape of the values stored under
	 * them is set by the code that uses them.
	 */
	public static final String FILE_LINE = "file.line";
	public static final String DOC_ORDER_PARAM_SET = "doc.order.param.set";
	
	/**
	 * All six folder keys end in ".req.folder", and the rec/req/res word sits just before it. For
	 * example "monitor.res.req.folder" and "scan.res.req.folder" differ only in the first word.
	 */
	public static final String MONITOR_REC_REQ_FOLDER = "monitor.rec.req.folder";
	public static final String SCAN_REC_REQ_FOLDER = "scan.rec.req.folder";
	public static final String MONITOR_REQ_REQ_FOLDER = "monitor.req.req.folder";
	public static final String SCAN_REQ_REQ_FOLDER = "scan.req.req.folder";
	public static final String MONITOR_RES_REQ_FOLDER = "monitor.res.req.folder";
	public static final String SCAN_RES_REQ_FOLDER = "scan.res.req.folder";
	
	/**
	 * Only the request prefix ends with a dot ("req."). The response and report prefixes do not,
	 * so "reqx" fails the request test while "result" passes the "res" test.
	 */
	public static final String CLIENT_REQ_FILE_PREFIX = "req.";
	public static final String CLIENT_RES_FILE_PREFIX = "res";
	public static final String CLIENT_REPORT_FILE_PREFIX = "report";
	/**
	 * A key name only; nothing here fixes what type or value is stored under it.
	 */
	public static final String NO_COPY = "no.copy";
	
	/**
	 * The four position entries are keys, not positions. The positions themselves are stored under
	 * them elsewhere, so no range is set here.
	 */
	public static final String FORMAT_ERROR_FIELD_POS = "format.error.field.pos";
	public static final String FORMAT_ERROR_LINE_POS = "format.error.line.pos";
	public static final String FORMAT_CURRENT_LINE_POS = "format.current.line.pos";
	public static final String MONOFILE_LAST_READ_POS = "monofile.last.read.pos";
	
	/**
	 * Literal message text, used as is in output. Its apostrophe is part of the string and needs
	 * no escaping in Java.
	 */
	public static final String CANNOT_HANDLE = "cann't handle";
	public static final String FILE_PARSING_ERROR = " fail to parse file content, ";

	public static final String FILE_MODEL = "file.model";
	
	public static final String FILE_GUID = "file.guid";
	
	public static final String FILE_TYPE = "file.type";
	
	
	/**
	 * TRAN_GUID is "guid", not FILE_GUID's "file.guid", so the two name different entries.
	 * TRAN_RETURN_MESSAGE equals MESSAGE and TRAN_RETURN_CODE equals CODE, so each of those pairs
	 * names one entry.
	 */
	public static final String TRAN_GUID = "guid";
	public static final String TRAN_RETURN = "return";
	public static final String TRAN_RETURN_MESSAGE = "message";
	public static final String TRAN_RETURN_CODE = "code";

	/**
	 * Same text as E_METHOD; either constant reads the same entry.
	 */
	public static final String METHOD = "method";
	

	/* 以下是平台字段 */

	public static final String TRANSACTIONS = "transactions";


	/**
	 * Several option keys share text with general keys: OPTION_INCOME_BALANCE equals
	 * INCOME_BALANCE, OPTION_MARKET_VALUE equals MARKET_VALUE, OPTION_ENTRUST_STATUS equals
	 * ENTRUST_STATUS, and the three OPTION_DONE_* keys equal DONE_PRICE, DONE_VOL and DONE_AMT.
	 * Values under those keys are shared across both sets.
	 */
	public static final String OPTION_HOLD_VOL = "hold_vol";
	public static final String OPTION_ENABLE_VOL = "enable_vol";
	public static final String OPTION_COST_BALANCE = "cost_balance";
	public static final String OPTION_INCOME_BALANCE = "income_balance";
	/**
	 * The stored text is exactly "uty_used_bail". A peer that builds the key from the constant's
	 * name would write different text and miss the entry, so refer to the constant instead.
	 */
	public static final String OPTION_DUTY_USED_BAIL = "uty_used_bail";
	public static final String OPTION_MARKET_VALUE = "market_value";
	public static final String OPTION_REAL_OPEN_VOL = "real_open_vol";
	public static final String OPTION_REAL_DROP_VOL = "real_drop_vol";
	public static final String OPTION_ENTRUST_STATUS = "entrust_status";
	public static final String OPTION_NAME = "option_name";
	public static final String OPTION_DONE_PRICE = "done_price";
	public static final String OPTION_DONE_VOL = "done_vol";
	public static final String OPTION_DONE_AMT = "done_amt";
	
	/**
	 * INDEX is "index", which differs from QUERY_INDEX ("query_index") and ORDER_INDEX
	 * ("order_index"), so the three never collide.
	 */
	public static final String INDEX = "index";
	public static final String ENTRUST_NO_SET = "entrust_no_set";
	public static final String AMOUNT_PER_HAND = "amount_per_hand";
	public static final String CUST_NO = "cust_no";
	public static final String CUST_BAT_NO = "cust_bat_no";
	public static final String FUNC_NO = "func_no";
	public static final String SERVER_FUNC_NO = "server_func_no";
	public static final String USER_ID = "user_id";
	/**
	 * PASSWD, PWD, TRADE_PWD, FUNDACCT_PASSWD and OP_USER_PWD are five distinct key names; a value
	 * stored under one cannot be read through another.
	 */
	public static final String PASSWD = "password";
	public static final String LOGIN_INFO = "login_info";
	public static final String BAL_AMT = "bal_amt";
	public static final String BASKET_INFO = "basket_info";
	public static final String BATCH_SNO = "batch_sno";
	public static final String BATCH_LEG_SNO = "batch_leg_sno";
	public static final String QUERY_BATCH_SNO = "query_batch_sno";
	public static final String BATCH_NO = "batch_no";
	public static final String BATCH_LOGIC = "batch_logic";
	public static final String SEAT_NO = "seat_no";
	public static final String BATCH_CANCEL_RESULT_LIST = "batch_cancel_result_list";
	public static final String BEGIN_EQUITY_BALANCE = "begin_equity_balance";
	/**
	 * The value is "branch_addr", with the longer spelling, so lookups must use that exact text.
	 */
	public static final String BRANCH_ADR = "branch_addr";
	public static final String BRANCH_CODE = "branch_code";
	public static final String BRANCH_NAME = "branch_name";
	public static final String BREAK_FLAG = "break_flag";
	public static final String BROKER_ID = "broker_id";
	public static final String BROKER_NAME = "broker_name";
	public static final String BROKER_FULL_NAME = "broker_full_name";
	public static final String BROKER_VERSION = "broker_version";
	/**
	 * Map and equals lookups on String are case-sensitive: "Bsflag" does not match "bsflag" or BS
	 * ("bs"). The same holds for the capitalised keys Condition_switch, Condition_param,
	 * Date_switch, Relative_id, Begindate, Risklayer, Stoplosstype, LR_include and party_Id.
	 */
	public static final String BS_FLAG = "Bsflag";
	public static final String BUSINESS_FARE = "business_fare";
	public static final String CLIENT_RISK_RATE = "client_risk_rate";
	public static final String CONDITION_SWITCH = "Condition_switch";
	public static final String CONDITION_PARAM = "Condition_param";
	public static final String CONTACT_USER = "contact_user";
	public static final String CONTACT_INFO = "contact_info";
	public static final String COST_PRICE = "cost_price";
	public static final String AVG_PRICE = "avg_price";
	public static final String COUNTER_ID = "counter_id";
	public static final String COUNTER_NAME = "counter_name";
	public static final String COUNTER_FULL_NAME = "counter_full_name";
	public static final String COUNTER_VERSION = "counter_version";
	/**
	 * Same text as TRAN_RETURN_CODE, so both constants name one entry.
	 */
	public static final String CODE = "code";
	public static final String CAL_TYPE = "cal_type";
	public static final String CANCEL_INFO = "cancel_info";
	public static final String CURRENCY_TYPE = "currency_type";
	/**
	 * This value is "contract_no", identical to CONTRACT_NO, so both constants read and write one
	 * entry.
	 */
	public static final String CONTACT_NO = "contract_no";
	public static final String FUND_DAY_START = "fund_day_start";
	public static final String BALANCE = "balance";
	public static final String CURRENT_BALANCE = "current_balance";
	/**
	 * COUNT, ENTRUST_COUNT, SUBSCRIBE_COUNT and SUBSCRIBE_CANCEL_COUNT all hold "count". In a
	 * single map they share one slot, and the last write wins.
	 */
	public static final String COUNT = "count";
	public static final String CONTRACT_NO = "contract_no";
	public static final String COVERED_FLAG = "covered_flag";
	public static final String CURRENT_VOL = "current_vol";
	public static final String CUST_FEE = "cust_fee";
	public static final String CLOSE_PROFIT = "close_profit";
	/**
	 * "Date_switch" is capitalised while TIME_SWITCH is "time_switch", so the two keys follow
	 * different case rules.
	 */
	public static final String DATE_SWITCH = "Date_switch";
	public static final String DEALER_USERID = "dealer_userid";
	public static final String DEALER_ID = "dealer_id";
	public static final String DEPARTMENT_ID = "department_id";
	public static final String DEPARTMENT_NAME = "department_name";
	public static final String DONE_AMT = "done_amt";
	public static final String DONE_NO = "done_no";
	public static final String DONE_TYPE = "done_type";
	public static final String DONE_STATUS = "done_status";
	public static final String DONE_TIMES = "done_times";
	public static final String DROP_INCOME = "drop_income";
	public static final String DROP_INCOME_FLOAT = "drop_income_float";
	public static final String DYNA_MARKET_VALUE = "dyna_market_value";
	public static final String ENABLE_BALANCE = "enable_balance";
	public static final String T2_ENABLE_BALANCE = "t2_enable_balance";
	public static final String PREDICT_INTEREST = "predict_interest";
	public static final String ENABLE_BAIL_BALANCE = "enable_bail_balance";
	public static final String ENABLE_PUR_BALANCE = "enable_pur_balance";
	public static final String ENABLE_PUR_QUOTA_SH = "enable_pur_quota_sh";
	public static final String ENABLE_PUR_QUOTA_SZ = "enable_pur_quota_sz";
	public static final String END_DATE = "end_date";
	public static final String ENTRUST_DROP_VOL = "entrust_drop_vol";
	public static final String ENTRUST_NO_OLD = "entrust_no_old";
	public static final String ENTRUST_PRICE = "entrust_price";
	/**
	 * ENTRUST_BS and BS both hold "bs", but OPTION_ENTRUST_BS holds "entrust_bs", so option and
	 * general entrust direction sit under different keys.
	 */
	public static final String ENTRUST_BS = "bs";
	public static final String ENTRUST_BALANCE = "entrust_balance";
	public static final String ENTRUST_COUNT = "count";
	public static final String ENTRUST_DATE = "entrust_date";
	public static final String ENTRUST_VOL = "entrust_vol";
	public static final String CANCEL_VOL = "cancel_vol";
	public static final String ENTRUST_FARE = "entrust_fare";
	public static final String ENTRUST_FLAG = "entrust_flag";
	public static final String ENTRUST_LOGIC_JUDGE = "entrust_logic_judge";
	public static final String ENTRUST_METHOD = "entrust_method";
	public static final String ENTRUST_NO = "entrust_no";
	public static final String ENTRUST_SRC = "entrust_src";
	public static final String ENTRUST_STATUS = "entrust_status";
	public static final String ENTRUST_STATUS_OLD = "entrust_status_old";
	public static final String ENTRUST_TIME = "entrust_time";
	public static final String ENTRUST_TYPE = "entrust_type";
	public static final String EQUITY_BALANCE = "equity_balance";
	/**
	 * ERR_CODE ("err_code"), ERROR_NO, ERROR_CODE ("error_code"), EXCHANGE_ERR_CODE and
	 * RETURN_CODE are five distinct keys; none of them aliases another.
	 */
	public static final String ERR_CODE = "err_code";
	public static final String ERROR_NO = "error_no";
	public static final String ERROR_INFO = "error_info";

	public static final String EXCHANGE_TYPE = "exchange_type";
	public static final String EXCH_HOLD_MARGIN = "exch_hold_margin";
	public static final String EXCH_RISK_RATE = "exch_risk_rate";
	public static final String EXERCISE_DATE = "exercise_date";
	public static final String EXERCISE_INCOME = "exercise_income";
	public static final String EXERCISE_PRICE = "exercise_price";
	public static final String EXERCISE_PROFIT_RATIO = "exercise_profit_ratio";
	public static final String EXTERN_CODE = "extern_code";
	public static final String FETCH_BALANCE = "fetch_balance";
	public static final String FROZEN_BALANCE = "frozen_balance";
	public static final String T2_FROZEN_BALANCE = "t2_frozen_balance";
	/**
	 * Three account spellings coexist: "fund_acct" here, "fund_account_opt" a line below, and
	 * FUND_ACC_NO's "fund_acc_no". Each is a separate entry.
	 */
	public static final String FUND_ACCOUNT = "fund_acct";
	public static final String OTHER_FUND_ACCOUNT = "other_fund_acct";
	public static final String FUND_ACCOUNT_OPT = "fund_account_opt";
	public static final String FUND_ACCT_NAME = "fund_acctname";
	public static final String FUND_ACCT_TYPE = "fund_accttype";
	public static final String INST_CODE = "inst_code";
	/**
	 * The stored text is just "fee", not "fee_rate".
	 */
	public static final String FEE_RATE = "fee";
	public static final String FROZEN_MONEY =  "frozen_money";
	public static final String FLOAT_PROFIT =  "float_profit";
	public static final String FUND_ASSET =  "fund_asset";
	public static final String DEBT_MONEY =  "debt_money";
	public static final String LIQUIDATION_MONEY =  "liquidation_money";
	
	
	public static final String FUNDACCT_PASSWD = "fundacct_pwd";
	
	
	public static final String HOLDER_ACC_NO_SH = "holder_acc_no_sh";
	public static final String HOLDER_ACC_NO_SZ = "holder_acc_no_sz";
	public static final String HOLD_INCOME = "hold_income";
	public static final String HOLD_INCOME_FLOAT = "hold_income_float";
	public static final String HOLD_MARGIN = "hold_margin";
	public static final String IN_BALANCE = "in_balance";
	public static final String INCOME_BALANCE = "income_balance";
	public static final String IN_INPAWN_BALANCE = "in_inpawn_balance";
	public static final String INTEREST_BALANCE = "interest_balance";
	/**
	 * IN_PREMIUM and OUT_PREMIUM, like IN_BALANCE and OUT_BALANCE, are paired keys that differ
	 * only in their in/out word.
	 */
	public static final String IN_PREMIUM = "in_premium";
	public static final String LAST_PRICE = "last_price";
	public static final String LIMIT_PARAM = "limit_param";
	public static final String LIMIT_TYPE = "limit_type";
	public static final String AVL_VOL = "avl_vol";
	public static final String LOCATE_ENTRUST_NO = "locate_entrust_no";
	public static final String LOCK_DIRECTION = "lock_direction";
	public static final String LR_INCLUDE = "LR_include";
	public static final String MARKET_CODE = "market_code";
	public static final String AMOUNT = "amount";
	/**
	 * Same text as ENTRUST_BS.
	 */
	public static final String BS = "bs";
	public static final String MARKET_DATA = "market_data";
	public static final String MARKET_VALUE = "market_value";
	public static final String MENU_ID = "menu_id";
	public static final String MENU_RIGHT = "menu_right";
	/**
	 * Same text as TRAN_RETURN_MESSAGE.
	 */
	public static final String MESSAGE = "message";
	public static final String MAX_PARAM_VALUE = "maxparamvalue";
	public static final String MIN_PARAM_VALUE = "minparamvalue";
	/**
	 * Same text as METHOD.
	 */
	public static final String E_METHOD = "method";
	public static final String ORDER_INFO = "order_info";
	public static final String ORDER_FLAG = "order_flag";
	public static final String ORG_LEVERL = "org_level";
	public static final String ORG_NAME = "org_name";
	public static final String ORG_FULL_NAME = "org_full_name";
	public static final String OPT_COST_PRICE = "opt_cost_price";
	public static final String OPT_LAST_PRICE = "opt_last_price";
	public static final String OPTHOLD_TYPE = "opthold_type";
	public static final String OPTION_ACCOUNT = "option_account";
	public static final String OPTION_CODE = "option_code";
	/**
	 * OPTION_ENTRUST_PRICE equals ENTRUST_PRICE and OPTION_ENTRUST_VOL equals ENTRUST_VOL, while
	 * OPTION_ENTRUST_BS ("entrust_bs") and OPTION_ENTRUST_OC have no general twin.
	 */
	public static final String OPTION_ENTRUST_BS = "entrust_bs";
	public static final String OPTION_ENTRUST_OC = "entrust_oc";
	public static final String OPTION_ENTRUST_PRICE = "entrust_price";
	public static final String OPTION_ENTRUST_PROP = "entrust_prop";
	public static final String OPTION_ENTRUST_VOL = "entrust_vol";
	public static final String OPTION_TYPE = "option_type";
	public static final String OP_INFO = "op_info";
	public static final String OP_ROLE_ID = "op_role_id";
	public static final String OP_USER_NAME = "op_user_name";
	public static final String OP_USER_ID = "op_user_id";
	public static final String OP_USER_PWD = "op_user_pwd";
	public static final String OP_USER_TYPE = "op_user_type";
	public static final String OP_USER_ROLE = "op_user_role";
	public static final String OPEN_DATE = "open_date";
	public static final String OPTCOMB_USED_VOL = "optcomb_used_vol";
	public static final String OPTCONTRACT_ID = "optcontract_id";
	public static final String ORDER_TYPE = "order_type";
	public static final String ORG_CONTRACT_NO = "org_contract_no";
	public static final String ORG_ENTRUST_STATUS = "org_entrust_status";
	public static final String ORG_ID = "org_id";
	public static final String ORDER_COUNT = "order_count";
	public static final String OCCUR_COUNT = "occur_count";
	
	public static final String OUT_BALANCE = "out_balance";
	public static final String OUT_PREMIUM = "out_premium";
	public static final String PARENT_ORG_ID = "parent_org_id";
	public static final String POS = "pos";
	public static final String PRE_ENTRUST_BALANCE = "pre_entrust_balance";
	public static final String PRICE_TYPE = "price_type";
	public static final String PRODUCT_ID = "product_id";
	public static final String PRODUCT_CODE = "product_code";
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_FULL_NAME = "product_full_name";
	public static final String PRODUCT_TYPE = "product_type";
	public static final String PRODUCT_SHARE = "product_share";
	public static final String PRODUCT_STATUS = "product_status";
	
	/**
	 * REPORT_NO_OLD is REPORT_NO with "_old" appended, following the same form as ENTRUST_NO_OLD
	 * and ENTRUST_STATUS_OLD.
	 */
	public static final String REPORT_NO = "report_no";
	public static final String REPORT_NO_OLD = "report_no_old";
	
	public static final String PUR_QUOTA = "pur_quota";
	public static final String PUR_QUOTA_SZ = "pur_quota_sz";
	public static final String PUR_QUOTA_SH = "pur_quota_sh";
	public static final String QUERY_COUNT = "query_count";
	public static final String QUERY_INDEX = "query_index";
	/**
	 * Same text as QUERY_INDEX on the line above, so the two constants name one entry.
	 */
	public static final String QUERY_INDEX_POS = "query_index";
	public static final String QUERY_FLAG = "query_flag";
	public static final String QUERY_MODE = "query_mode";
	public static final String QUERY_KIND = "query_kind";
	public static final String QUERY_TYPE = "query_type";
	public static final String REAL_HOLD_MARGIN = "real_hold_margin";
	public static final String REAL_USED_BAIL = "real_used_bail";
	public static final String RELATIVE_ID = "Relative_id";
	public static final String RETURN_CODE = "return_code";
	public static final String RETURN_MESSAGE = "return_message";
	public static final String REPORT_TIME = "report_time";
	/**
	 * Within this risk group only "Begindate" starts with a capital; "begintime", "enddate" and
	 * "endtime" do not. RISK_STATUS holds "status", equal to STATUS and FUND_ACCOUNT_STATUS.
	 */
	public static final String RISK_BEGIN_DATE = "Begindate";
	public static final String RISK_BEGIN_TIME = "begintime";
	public static final String RISK_END_DATE = "enddate";
	public static final String RISK_END_TIME = "endtime";
	public static final String RISK_ID = "riskid";
	public static final String RISK_LAYER = "Risklayer";
	public static final String RISK_STATUS = "status";
	public static final String RISK_TYPE = "risktype";
	public static final String ROLE_ID = "role_id";
	public static final String SERIAL_NO = "serial_no";
	public static final String SORT_DIRECTION = "sort_direction";
	
	public static final String STATIC_HOLD_MARGIN = "static_hold_margin";
	public static final String STATUS = "status";
	public static final String START_DATE = "start_date";
	/**
	 * STOCK_MARKET's key is just "market", unlike MARKET_CODE ("market_code").
	 */
	public static final String STOCK_MARKET = "market";
	/**
	 * STOCKHOLDER_CODE and HOLDER_ACC_NO both hold "holder_acc_no". The _SH and _SZ variants above
	 * are separate keys.
	 */
	public static final String STOCKHOLDER_CODE = "holder_acc_no";
	public static final String HOLDER_ACC_NO = "holder_acc_no";
	public static final String ACCNT_TYPE = "accnt_type";
	/**
	 * STOCK_CODE equals SEC_CODE, STOCK_TYPE equals SEC_TYPE, and STOCK_VOL equals SEC_VOL. Each
	 * pair addresses one entry.
	 */
	public static final String STOCK_CODE = "sec_code";
	public static final String MARKET_INDICATOR = "market_indicator";
	
	public static final String STOCK_TYPE = "sec_type";
	public static final String STOCK_NAME = "stock_name";
	public static final String STOCK_VOL = "sec_vol";
	public static final String STOCK_LIST = "stock_list";
	public static final String STOP_LOSS_TYPE = "Stoplosstype";
	/**
	 * "topic" is also RES_TYPE's text, so the subscribe topic and the response type share one
	 * entry.
	 */
	public static final String SUBSCRIBE_TOPIC = "topic";
	public static final String IS_LAST = "is_last";
	public static final String STREAM_QUERY = "stream_query";
	
	/**
	 * Both subscribe counts also hold "count", the same as COUNT.
	 */
	public static final String SUBSCRIBE_COUNT = "count";
	public static final String SUBSCRIBE_DATA = "subscribe_data";
	public static final String SUBSCRIBE_CANCEL_COUNT = "count";
	public static final String SUCC_COUNT = "succ_count";
	public static final String RISK_SUMMARY = "summary";
	public static final String TEMPLATE_FLAG = "templateflag";
	public static final String TIME_SWITCH = "time_switch";
	public static final String TOTAL_ASSET = "total_asset";
	/**
	 * Same text as ENTRUST_FAIL_COUNT.
	 */
	public static final String FAIL_COUNT = "fail_count";
	public static final String TRADE_RANGE = "trade_range";
	public static final String TRADE_MODE = "trade_mode";
	public static final String TRADE_NAME = "trade_name";
	public static final String KNOCK_FLAG = "knock_flag";
	public static final String TRADE_FEE = "trade_fee";
	public static final String TRADE_PWD = "trd_pwd";
	public static final String USED_BAIL_BALANCE = "used_bail_balance";
	public static final String USED_PUR_BALANCE = "used_pur_balance";
	public static final String USED_PUR_QUOTA_SH = "used_pur_quota_sh";
	public static final String USED_PUR_QUOTA_SZ = "used_pur_quota_sz";
	public static final String USER_INSTITUTION = "institution";
	public static final String USER_STATE = "state";
	public static final String USER_OPERATION = "operation";
	public static final String USER_ROLE = "role";

	/**
	 * The four operation codes are distinct one-letter upper-case strings. Compare them with
	 * equals, which is case-sensitive: "a" does not match USER_OPERATION_ADD.
	 */
	public static final String USER_OPERATION_ADD = "A";
	public static final String USER_OPERATION_DELETE = "D";
	public static final String USER_OPERATION_UPDATE = "U";
	public static final String USER_OPERATION_QUERY = "Q";

	public static final String WITHDRAW_CONTRACT_NO = "withdraw_contract_no";
	public static final String WITHDRAW_NO = "withdraw_no";
	public static final String WITHDRAW_COUNT = "withdraw_count";
	public static final String WITHDRAW_VOL = "withdraw_vol";
	public static final String DEAL_COUNT = "deal_count";
	public static final String TOTAL_DEAL_COUNT = "total_deal_count";
	public static final String TOTAL_DEAL_MONEY = "total_deal_money";
	public static final String DEAL_MONEY = "deal_money";

	public static final String WITHDRAW_FLAG = "withdraw_flag";

	
	public static final String STREAM = "stream";
	/**
	 * CONF and EVENT_TYPE_CONF both hold "conf", while EVENT_TYPE_CALL holds "call". Only these
	 * two event values are defined here.
	 */
	public static final String CONF = "conf";
	/**
	 * The key text is "paras", not the constant's name.
	 */
	public static final String OUTPUT_PARAS = "paras";
	public static final String EVENT_TYPE_CONF = "conf";
	public static final String EVENT_TYPE_CALL = "call";
	
	
	public static final String FUND_ACC_NO = "fund_acc_no";
	public static final String FROZEN_AMT = "frozen_amt";
	public static final String AMT = "amt";
	public static final String OPERATE_TYPE = "operate_type";
	
	public static final String SEC_VOL = "sec_vol";
	
	
	
	public static final String BASKET_NO = "basket_no";
	public static final String CLIENT_SEQ = "client_seq";
	public static final String TRANSFER_TYPE = "transfer_type";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	public static final String TRANSFER_AMT = "transfer_amt";
	public static final String TRANSFER_QTY = "transfer_qty";
	public static final String TRANSFER_PRICE = "transfer_price";
	public static final String OPER_DATE = "oper_date";
	public static final String OPER_TIME = "oper_time";	
	public static final String PARTY_ID = "party_Id";
	public static final String BEGIN_DATE = "begin_date";
	public static final String PORTFOLIO_ID = "portfolio_id";
	public static final String CONFIRM_TIME = "confirm_time";
	public static final String PORTFOLIO_NAME = "portfolio_name";
	public static final String CL_LIST_ID = "cl_list_id";
	public static final String CL_INSTRUCTION_ID = "cl_instruction_id";
	public static final String CL_ORDER_ID = "cl_order_id";
	
	public static final String BATCH_ID = "batch_id";
	public static final String DATASOURCE = "datasource";
	public static final String REMARK = "remark";
	
	public static final String RANK_TYPE = "rank_type";
	public static final String RESPONSE_CONTENT = "response_content";
	
	/**
	 * Same text as SUBSCRIBE_TOPIC.
	 */
	public static final String RES_TYPE = "topic";

	/**
	 * The monitor and scan subscribe-status keys differ only in their first word, like the other
	 * monitor/scan pairs.
	 */
	public static final String IS_ADD = "is_add";
	public static final String MONITOR_SUBSCRIBE_STATUS = "monitor_subscribe_status";
	public static final String SCAN_SUBSCRIBE_STATUS = "scan_subscribe_status";

	// 登录密码
	public static final String PWD = "pwd";

	/**
	 * ENTRUST_SUC_COUNTS ("entrust_suc_counts") has no twin, but ENTRUST_FAIL_COUNT holds
	 * "fail_count", the same as FAIL_COUNT.
	 */
	public static final String ENTRUST_SUC_COUNTS = "entrust_suc_counts";
	public static final String ENTRUST_FAIL_COUNT = "fail_count";

	public static final String DATA = "data";
	public static final String SEQUENCE = "sequence";

	/**
	 * All 23 response type values from here through RES_TYPE_INSTRUCTION_QUERY are distinct, so
	 * they can stand together as case labels in a switch on String without a compile error.
	 * RES_TYPE_MARGIN_CONTRACT_QUERY and RES_TYPE_MARGIN_RATE_QUERY hold "contract_query" and
	 * "rate_query", without a "margin_" prefix.
	 */
	public static final String RES_TYPE_MARGIN_TRANSFER = "margin_transfer_resp";
	public static final String RES_TYPE_FUND_SEC_CHANGE = "fund_sec_change";
	public static final String RES_TYPE_ENTRUST_CONFIRM = "entrust_confirm";
	public static final String RES_TYPE_ENTRUST_CANCEL = "entrust_cancel";
	public static final String RES_TYPE_ENTRUST_REJECT = "entrust_reject";
	public static final String RES_TYPE_CANCEL_REJECT = "cancel_reject";
	public static final String RES_TYPE_BATCH_ENTRUST_FAILED = "batch_entrust_fail";
	public static final String RES_TYPE_ENTRUST_DONE = "entrust_done";
	public static final String RES_TYPE_FUND_CHANGE = "fund_change";
	public static final String RES_TYPE_ORDER_QUERY = "order_query";
	public static final String RES_TYPE_DEAL_QUERY = "deal_query";
	public static final String RES_TYPE_POSITION_QUERY = "position_query";
	public static final String RES_TYPE_MARGIN_ORDER_QUERY = "margin_order_query";
	public static final String RES_TYPE_MARGIN_DEAL_QUERY = "margin_deal_query";
	public static final String RES_TYPE_MARGIN_POSITION_QUERY = "margin_position_query";
	public static final String RES_TYPE_PLEDGE_SECURITY_QUERY = "pledge_security_query";
	public static final String RES_TYPE_UNDERLYING_SECURITY_QUERY = "underlying_security_query";
	public static final String RES_TYPE_MARGIN_CONTRACT_QUERY = "contract_query";
	public static final String RES_TYPE_MARGIN_RATE_QUERY = "rate_query";
	public static final String RES_TYPE_ACCOUNT_QUERY = "account_query";
	public static final String RES_TYPE_TRANSFER_QUERY = "transfer_query";
	public static final String RES_TYPE_MARGIN_ACCOUNT_QUERY = "margin_account_query";
	public static final String RES_TYPE_INSTRUCTION_QUERY = "instruction_query";
	
	
	
	public static final String RESPONSE_ENTRUST_CONFIRM = "response_entrust_confirm";
	public static final String RESPONSE_BATCH_ENTRUST_CONFIRM = "response_batch_entrust_confirm";
	public static final String RESPONSE_BATCH_ORDER_CONFIRM = "response_batch_order_confirm";

	/**
	 * The value has a double underscore, "entrust__cancel", so a key typed with a single
	 * underscore does not match it.
	 */
	public static final String RESPONSE_BATCH_ENTRUST_CANCEL_CONFIRM = "response_batch_entrust__cancel_confirm";
	public static final String RESPONSE_ENTRUST_CANCEL_CONFIRM = "response_entrust_cancel_confirm";

	public static final String RESPONSE_NEW_SINGLE_ADVICE = "response_new_single_advice";
	public static final String RESPONSE_NEW_BASKET_ADVICE = "response_new_basket_advice";
	public static final String RESPONSE_INSTRUCTION_REVOKE = "response_instruction_revoke";
	public static final String RESPONSE_MARGIN_TRANSFER = "response_margin_transfer";
	public static final String RESPONSE_MARGIN_TRANSFER_CANCEL = "response_margin_transfer_cancel";
	public static final String INSTRUCTION_FLOW = "instruction_flow";
	/**
	 * The value is "response_batch_cancel_margin_confirm", and the text is what peers must match.
	 */
	public static final String RESPONSE_BATCH_CANCENL_MARGIN_CONFIRM = "response_batch_cancel_margin_confirm";
	/**
	 * In this upper-case group each value equals its constant's name exactly, e.g.
	 * INSTRUCTION_STATUS_CODE holds "INSTRUCTION_STATUS_CODE", so the names can be read as the key
	 * text.
	 */
	public static final String INSTRUCTION_ID = "INSTRUCTION_ID";
	public static final String INSTRUCTION_BELONG_TO = "INSTRUCTION_BELONG_TO";
	public static final String INSTRUCTION_TYPE = "INSTRUCTION_TYPE";
	public static final String INSTRUCTION_TARGET_NAME = "INSTRUCTION_TARGET_NAME";
	public static final String INSTRUCTION_COUNT = "INSTRUCTION_COUNT";
	public static final String INSTRUCTION_PRICE = "INSTRUCTION_PRICE";
	public static final String INSTRUCTION_SIDE = "INSTRUCTION_SIDE";
	public static final String INSTRUCTION_PROGRESS = "INSTRUCTION_PROGRESS";
	public static final String INSTRUCTION_CUM_AMOUNT = "INSTRUCTION_CUM_AMOUNT";
	public static final String INSTRUCTION_AVG_PRICE = "INSTRUCTION_AVG_PRICE";
	public static final String INSTRUCTION_STATUS_CODE = "INSTRUCTION_STATUS_CODE";
	public static final String INSTRUCTION_STATUS = "INSTRUCTION_STATUS";
	public static final String INSTRUCTION_BEGIN = "INSTRUCTION_BEGIN";
	public static final String INSTRUCTION_END = "INSTRUCTION_END";

	public static final String INSTRUCTION_REMARK = "INSTRUCTION_REMARK";
	public static final String PLEDGE_RATE = "PLEDGE_RATE";
	public static final String SYSTEM_DATE = "SYSTEM_DATE";
	public static final String UPDATE_TIME = "UPDATE_TIME";
	public static final String CREDIT_SEC_CTRL = "CREDIT_SEC_CTRL";
	public static final String CREDIT_FUND_CTRL = "CREDIT_FUND_CTRL";
	public static final String MARGIN_RATE_SEC = "MARGIN_RATE_SEC";
	public static final String MARGIN_RATE_FUND = "MARGIN_RATE_FUND";

	
	public static final String BZ = "bz";
	public static final String S1 = "s1";
	public static final String LX = "lx";
	/**
	 * Each short code key from here down to BROWINDEX holds the lowercase form of its own constant
	 * name, e.g. CJBH holds "cjbh" and WTPCH holds "wtpch".
	 */
	public static final String CJBH = "cjbh";
	public static final String CJJE = "cjje";
	public static final String CJJG = "cjjg";
	public static final String CJSJ = "cjsj";
	public static final String CJSL = "cjsl";
	public static final String GDH = "gdh";
	public static final String JYS = "jys";
	public static final String LSH = "lsh";
	public static final String QSJE = "qsje";
	public static final String QSZJ = "qszj";
	public static final String WTFS = "wtfs";
	public static final String WTH = "wth";
	public static final String WTJG = "wtjg";
	public static final String WTJE = "wtje";
	public static final String CJJJ = "cjjj";
	public static final String WTLB = "wtlb";
	public static final String WTSL = "wtsl";

	public static final String ZQDM = "zqdm";
	public static final String ZQLB = "zqlb";
	public static final String ZQMC = "zqmc";
	public static final String WTSJ = "wtsj";
	public static final String SBSJ = "sbsj";
	public static final String SBJG = "sbjg";
	public static final String CXBZ = "cxbz";
	public static final String HBXH = "hbxh";
	public static final String DJZJ = "djzj";
	public static final String ZJZH = "zjzh";
	public static final String JGSM = "jgsm";
	public static final String CDSL = "cdsl";
	public static final String SBWTH = "sbwth";
	public static final String DDLX = "ddlx";

	public static final String WTPCH = "wtpch";
	public static final String ZJDJLSH = "zjdjlsh";
	public static final String ZQDJLSH = "zqdjlsh";
	public static final String SBRQ = "sbrq";
	public static final String SBJLH = "sbjlh";
	public static final String WTRQ = "wtrq";
	public static final String BROWINDEX = "browindex";
	/**
	 * "addr_ip" and "addr_mac" are separate entries from any key without the "addr_" prefix.
	 */
	public static final String ADDR_IP = "addr_ip";
	public static final String IP = "ip";
	public static final String ADDR_MAC = "addr_mac";
	public static final String MAC = "mac";
	public static final String ORDER_INDEX = "order_index";
	/**
	 * From here through LXBJ, every value except WTSX and YXRQ begins with a space. equals is
	 * exact, so " zqsl".equals("zqsl") is false, and a field name read from input with the space
	 * trimmed would not find these entries.
	 */
	public static final String DRMCCJJE = " drmccjje";
	public static final String DRMCCJSL = " drmccjsl";
	public static final String DRMCWTSL = " drmcwtsl";
	public static final String DRMRCJJE = " drmrcjje";
	public static final String DRMRCJSL = " drmrcjsl";
	public static final String DRMRWTSL = " drmrwtsl";
	public static final String FLTSL = " fltsl";
	public static final String KCRQ = " kcrq";
	/**
	 * WTSX and YXRQ have no leading space, unlike the keys around them.
	 */
	public static final String WTSX = "wtsx";
	public static final String YXRQ = "yxrq";
	public static final String KMCSL = " kmcsl";
	public static final String ZQSL = " zqsl";
	public static final String JCCL = " jccl";
	public static final String WJSSL = " wjssl";
	public static final String BDRQ = " bdrq";
	public static final String KSGSL = " ksgsl";
	public static final String KSHSL = " kshsl";
	public static final String DJSL = " djsl";
	public static final String MCDXSL = " mcdxsl";
	public static final String MRDXSL = " mrdxsl";
	public static final String SGCJSL = " sgcjsl";
	public static final String SHCJSL = " shcjsl";
	public static final String JYDW = " jydw";
	public static final String MCSL = " mcsl";
	public static final String MRSL = " mrsl";
	public static final String PGSL = " pgsl";
	public static final String SGSL = " sgsl";
	public static final String TBFDYK = " tbfdyk";
	public static final String TBBBJ = " tbbbj";
	public static final String TBCBJ = " tbcbj";
	public static final String CCJJ = " ccjj";
	public static final String FDYK = " fdyk";
	public static final String HLJE = " hlje";
	public static final String LJYK = " ljyk";
	public static final String MCJE = " mcje";
	public static final String MRJE = " mrje";
	public static final String MRJJ = " mrjj";
	public static final String PGJE = " pgje";
	public static final String ZXSZ = " zxsz";
	public static final String BBJ = " bbj";
	public static final String ZXJ = " zxj";
	public static final String GPSZ = " gpsz";
	public static final String LXBJ = " lxbj";
	
	/**
	 * Like the instruction group, each of these upper-case keys holds its own constant name as
	 * text, e.g. UN_PUNI_FEE_REPAY holds "UN_PUNI_FEE_REPAY".
	 */
	public static final String SNO = "SNO";	
	public static final String CREDIT_DIRECT = "CREDIT_DIRECT";	
	public static final String LIFE_STATUS = "LIFE_STATUS";	
	public static final String DEBT_END_DATE = "DEBT_END_DATE";	
	public static final String RATE = "RATE";	
	public static final String BAIL_RATIO = "BAIL_RATIO";	
	public static final String REPAY_AMOUNT = "REPAY_AMOUNT";	
	public static final String UN_REPAY_AMOUNT = "UN_REPAY_AMOUNT";	
	public static final String REPAY_QTY = "REPAY_QTY";	
	public static final String UN_REPAY_QTY = "UN_REPAY_QTY";	
	public static final String FEE_REPAY = "FEE_REPAY";	
	public static final String OVERDUE_FEE = "OVERDUE_FEE";	
	public static final String PUNI_FEE_REPAY= "PUNI_FEE_REPAY";	
	public static final String UN_PUNI_FEE_REPAY = "UN_PUNI_FEE_REPAY";	
	public static final String CLOSE_DATE = "CLOSE_DATE";	
	public static final String CASH_INTRRATE = "CASH_INTRRATE";	
	public static final String STK_INTRRATE = "STK_INTRRATE";	
	public static final String FCREDIT_AVL = "FCREDIT_AVL";	
	public static final String DCREDIT_AVL = "DCREDIT_AVL";	
	public static final String FTOTAL_DEBTS = "FTOTAL_DEBTS";	
	public static final String DTOTAL_DEBTS = "DTOTAL_DEBTS";	
	/**
	 * The four market info keys are lowercase and distinct from STOCK_NAME and MARKET_DATA.
	 */
	public static final String STOCK_STATIC_INFO = "stock_static_info";
	public static final String STOCK_DYNAMIC_INFO = "stock_dynamic_info";
	public static final String MARKET_INFO_BUY = "market_info_buy";
	public static final String MARKET_INFO_SELL = "market_info_sell";
	
	public static final String PRICE = "price";
	/**
	 * PRICE_NOW ("price_now") and NOW_PRICE ("now_price") are different keys despite naming the
	 * same words.
	 */
	public static final String PRICE_NOW = "price_now";
	public static final String PRICE_LASTDAY = "price_lastday";	
	public static final String PRICE_TODAY = "price_today";
	public static final String PRICE_UP_LIMIT = "price_up_limit";	
	public static final String PRICE_DOWN_LIMIT = "price_down_limit";
	public static final String PERCENTAGE = "percentage";
	public static final String SEC_NAME = "sec_name";	
	/**
	 * SEC_CODE equals STOCK_CODE, so both read one entry.
	 */
	public static final String SEC_CODE = "sec_code";
	public static final String FUND_AVL = "fund_avl";
	public static final String TRANSFER_IN_AMT = "transfer_in_amt";
	public static final String TRANSFER_OUT_AMT = "transfer_out_amt";
	public static final String RPT_CONTRACT_NO = "rpt_contract_no";	
	public static final String EXCHANGE_ERR_CODE = "exchange_err_code";
	public static final String ERR_MSG = "err_msg";
	public static final String TOTAL_VOL = "total_vol";
	public static final String SEC_DAY_START = "sec_day_start";
	public static final String SEC_AVL = "sec_avl";
	public static final String SEC_TRANS_AVL = "sec_trans_avl";
	/**
	 * SELL_VOL and TO_SELL_VOL both hold "sell_vol", while CUR_SELL_VOL and COMM_SELL_VOL are
	 * separate keys.
	 */
	public static final String BUY_VOL = "buy_vol" ;
	public static final String SELL_VOL = "sell_vol";
	public static final String BUY_FROZEN_COUNT = "buy_frozen_vol";
	/**
	 * SELL_FROZEN_COUNT holds "sell_frozen_vol", the same as SELL_FROZEN_VOL, and BUY_FROZEN_COUNT
	 * holds "buy_frozen_vol". The "_count" in those names is not in the key text.
	 */
	public static final String SELL_FROZEN_COUNT = "sell_frozen_vol";
	public static final String HOLD_PROFIT = "hold_profit";
	public static final String EVEN_PROFIT = "even_profit";
	public static final String BUY_COST = "buy_cost";
	public static final String SELL_COST = "sell_cost";
	public static final String NOW_PRICE = "now_price";
	public static final String CUR_SELL_VOL = "cur_sell_vol";
	public static final String CUR_BUY_VOL = "cur_buy_vol";
	public static final String SEC_TYPE = "sec_type";
	public static final String SELL_FROZEN_VOL = "sell_frozen_vol";
	public static final String MANUAL_FROZEN_VOL = "manual_frozen_vol";
	public static final String MANUAL_UNFROZEN_VOL = "manual_unfrozen_vol";
	public static final String TRANSFER_IN_VOL = "transfer_in_vol";
	public static final String TRANSFER_OUT_VOL = "transfer_out_vol";
	public static final String PROFIT = "profit";
	public static final String TO_SELL_VOL = "sell_vol";
	public static final String FROZEN_VOL = "frozen_vol";
	public static final String ALLOC_VOL = "alloc_vol";
	/**
	 * DONE_VOL and DONE_PRICE equal OPTION_DONE_VOL and OPTION_DONE_PRICE.
	 */
	public static final String DONE_VOL = "done_vol";
	public static final String DONE_PRICE = "done_price";
	public static final String DONE_TIME = "done_time";
	public static final String CLEAR_VOL = "clear_vol";
	/**
	 * Same text as STATUS and RISK_STATUS.
	 */
	public static final String FUND_ACCOUNT_STATUS = "status";
	public static final String COMM_SELL_VOL = "comm_sell_vol";
	public static final String COMM_BUY_VOL = "comm_buy_vol";
	
	public static final String ORDER_TIME = "order_time";
	public static final String DATE = "date";
	

	

	/**
	 * These path fragments start with a backslash and end without one, so appending one to a base
	 * that lacks a trailing separator gives a full path: base X plus DEFAULT_SCAN_REQUEST_FOLDER
	 * is X\docOrder\scan\request. java.io.File reads the backslash as a separator only on Windows;
	 * elsewhere it is an ordinary name character.
	 */
	public static final String RECORD_FOLDER = "\\record";
	public static final String DEFAULT_MONITOR_REQUEST_FOLDER = "\\docOrder\\monitor\\request";
	public static final String DEFAULT_MONITOR_RESPONSE_FOLDER = "\\docOrder\\monitor\\response";
	/**
	 * The record paths end with RECORD_FOLDER's text: "\docOrder\monitor\record" ends with
	 * "\record".
	 */
	public static final String DEFAULT_MONITOR_RECORD_FOLDER = "\\docOrder\\monitor\\record";
	
	public static final String DEFAULT_SCAN_REQUEST_FOLDER = "\\docOrder\\scan\\request";
	public static final String DEFAULT_SCAN_RESPONSE_FOLDER = "\\docOrder\\scan\\response";
	public static final String DEFAULT_SCAN_RECORD_FOLDER = "\\docOrder\\scan\\record";
	/**
	 * "user.dir" is the standard Java system property that names the working directory.
	 */
	public static final String USER_DIR = "user.dir";
	public static final String USERS = "users";
	
	/**
	 * These two are bare file names with no folder part, so they resolve against whatever location
	 * the reader supplies.
	 */
	public static final String SCAN_ORDER_TRADE_CONF_FILE = "scan_order_trade_conf.properties";
	public static final String DOC_TRADE_CONF_FILE = "doc_trade_conf.properties";

	/**
	 * The plural and singular keys differ only by a trailing "s" and are separate entries. The
	 * same holds for the response pair below.
	 */
	public static final String REQUEST_SAVED_DIRS = "request.saved.dirs";
	public static final String REQUEST_SAVED_DIR = "request.saved.dir";
	
	public static final String RESPONSE_SAVED_DIRS = "response.saved.dirs";
	public static final String RESPONSE_SAVED_DIR = "response.saved.dir";
	
	public static final String TRAN_HANDLER_THREAD = "tran.handler.thread";

	public static final String REQUEST_FUND_CODE_SET = "request_fund_code_set";
	public static final String DOC_ORDER_FUND_CODE = "doc_order_fund_code";
	/**
	 * The stored text is "is_contain_cntrust", so lookups must use the constant, not a spelling
	 * derived from its name.
	 */
	public static final String IS_CONTAIN_ENTRUST = "is_contain_cntrust";

	public static final String BATCH_COUNT = "batch_count";		
	public static final String REAL_REQUEST_COUNT = "real_request_count";
	public static final String HOT_KEY_VC = "hot_key_vc";
	
	/**
	 * QUERY_ALL_FLAG is the string "0", not an int, so it matches only the text "0" through
	 * equals.
	 */
	public static final String QUERY_ALL_FLAG = "0";
	public static final String QUERY_ALL = "query_all";
	public static final String QUERY_ALL_END = "query_all_end";
	public static final String QUERY_ALL_PAGE_INDEX = "query_all_page_index";
	/**
	 * If rows are fetched this many per page, 450 rows need three pages: 200, 200 and 50.
	 */
	public static final int QUERY_PAGE_SIZE = 200;
	public static final String ORDER_ID = "order_id";
	public static final String INVEST_ID = "invest_id";	
	/**
	 * ERROR_CODE ("error_code") differs from ERR_CODE ("err_code"). ERROR_MSG holds "erroe_msg"
	 * exactly and differs from ERR_MSG ("err_msg").
	 */
	public static final String ERROR_CODE = "error_code";
	public static final String ERROR_MSG = "erroe_msg";
	public static final String TRANS_SEQ = "trans_seq";

	//读取文件报文请求 篮子单中  每个笔数的订单详情字段
	public static final String BASKET_ORDERS = "basket_orders";
	//读取文件报文请求 篮子单中  篮子单账户编号字段
	public static final String LIST_ID = "list_id";
	//读取文件报文请求 篮子单中  篮子单账户编号序号字段
	public static final String LIST_LEG_ID = "list_leg_id";
	
	public static final String FILE_ORDER_FLAG = "file";
	/**
	 * String.split takes a regex, in which a bare "|" matches empty text. For example,
	 * "a|b".split("|") yields ["a", "|", "b"], not ["a", "b"]; Pattern.quote gives the literal
	 * bar.
	 */
	public static final String FILE_ORDER_LINE = "|";
	
	//判断返回报文处理方式
	public static final String IS_RES = "isRes";
	
	//拒绝码
	public static final String REJ_CODE ="rejCode";
	
	//拒绝信息
	public static final String REJ_MSG ="rejMsg";
	
}

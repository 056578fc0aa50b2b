/*
 * Gathers string and int constants for DBF file handling: dotted lower-case lookup keys such as
 * file.name or dbf.scan.req.req.folder, literal values such as the monofile and multifile mode
 * names, file name prefixes and the dbf suffix, record field names, response type names, default
 * backslash folder paths, DBF file names and the GB2312 charset name. The class has no methods or
 * state; every member is a static final compile-time constant, so classes that use one get its
 * value inlined and need recompiling after a change.
 */
package cms.tmx.file.dbf.define;

/**
 * Equal text across constants matters here, since String.equals compares content and string
 * literals with equal text are the same interned object.
 */
public class MFileOrderDict {
	/**
	 * The key req.monofile.model pairs by name with MONOFILE_MODEL_VALUE, whose text monofile is
	 * also the middle part of this key; MULTIFILE_MODEL and MULTIFILE_MODEL_VALUE follow the same
	 * pattern.
	 */
	public static final String MONOFILE_MODEL = "req.monofile.model";
	public static final String MONOFILE_MODEL_VALUE = "monofile";
	public static final String MULTIFILE_MODEL = "req.multifile.model";
	public static final String DBF_MONITOR_RESPONSE_FILE_MODEL = "dbf.monitor.response.model";
	public static final String DBF_SCAN_RESPONSE_FILE_MODEL = "dbf.scan.response.model";
	public static final String MULTIFILE_MODEL_VALUE = "multifile";

	/**
	 * FILE_PREFIX is a dotted key, while the next constants hold literal name parts;
	 * RESPONSE_FILE_PREFIX and CLIENT_REPORT_FILE_PREFIX are both report, and RES_FILE_PREFIX and
	 * CLIENT_RES_FILE_PREFIX are both res, so a comparison by value cannot tell which constant
	 * supplied the text.
	 */
	public static final String FILE_PREFIX = "file.prefix";
	public static final String RESPONSE_FILE_PREFIX = "report";
	public static final String RES_FILE_PREFIX = "res";
	/**
	 * The suffix has no leading dot, unlike full names such as order.dbf below, so joining needs
	 * an explicit dot: order plus "." plus dbf gives order.dbf.
	 */
	public static final String ALL_FILE_SUFFIX = "dbf";
	public static final String MONOFILE_PREFIX = "order";
	public static final int FILE_FORMAT_EXT_FIELDS_POS = 4;
	public static final String FILE = "file";
	public static final String REC_FOLDER_NAME = "record";
	public static final String REQ_FOLDER_NAME = "request";
	public static final String RES_FOLDER_NAME = "response";
	public static final String FILE_NAME = "file.name";
	public static final String FILE_FORMAT = "file.format";
	public static final String FILE_STEAM = "file.steam";
	public static final String RES_FILE_STEAM = "res_file.steam";
	public static final String WORK_MODE = "work.mode";
	public static final String SCAN_WORK_MODE = "scan.work.mode";
	public static final String DBF_MONITOR_WORK_MODE = "dbf.monitor.work.mode";
	public static final String USER_CONFIRM = "user.confirm";
	/**
	 * Every key starting with file.manipulate.record. belongs to this group, so a startsWith test
	 * on that prefix separates these record fields from the other keys in the class.
	 */
	public static final String FILE_MANIPULATE_RECORD_UUID = "file.manipulate.record.uuid";
	/**
	 * This key has its own text, distinct from FILE_MANIPULATE_RECORD_UUID, so values stored under
	 * the two names are kept apart in any map keyed by string.
	 */
	public static final String FILE_MANIPULATE_RECORD_MD5 = "file.manipulate.record.md5";
	public static final String FILE_MANIPULATE_RECORD_START_TIME = "file.manipulate.record.start.time";
	public static final String FILE_MANIPULATE_RECORD_END_TIME = "file.manipulate.record.end.time";
	public static final String FILE_MANIPULATE_RECORD_FAIL_COUNT = "file.manipulate.record.fail.count";
	public static final String FILE_MANIPULATE_RECORD_SUCC_COUNT = "file.manipulate.record.succ.count";
	public static final String FILE_MANIPULATE_RECORD_SUM_COUNT = "file.manipulate.record.sum.count";
	public static final String FILE_MANIPULATE_RECORD_ERROR_COUNT = "file.manipulate.record.error.count";
	public static final String FILE_MANIPULATE_RECORD_WITHDRAW_COUNT = "file.manipulate.record.withdraw.count";
	public static final String FILE_LINE = "file.line";
	public static final String DOC_ORDER_PARAM_SET = "doc.order.param.set";
	/**
	 * Folder keys follow dbf.<mode>.<kind>.req.folder, where mode is monitor or scan and kind is
	 * rec, req or res; the scan response key is therefore dbf.scan.res.req.folder.
	 */
	public static final String DBF_MONITOR_REC_REQ_FOLDER = "dbf.monitor.rec.req.folder";
	public static final String DBF_SCAN_REC_REQ_FOLDER = "dbf.scan.rec.req.folder";
	public static final String DBF_MONITOR_REQ_REQ_FOLDER = "dbf.monitor.req.req.folder";
	public static final String DBF_SCAN_REQ_REQ_FOLDER = "dbf.scan.req.req.folder";
	// 用于表示response文件路径的标志
	public static final String DBF_MONITOR_RES_REQ_FOLDER = "dbf.monitor.res.req.folder";
	public static final String DBF_SCAN_RES_REQ_FOLDER = "dbf.scan.res.req.folder";
	/**
	 * Only the request prefix ends with a dot, so appending order gives req.order for it but
	 * resorder for the res prefix.
	 */
	public static final String CLIENT_REQ_FILE_PREFIX = "req.";
	public static final String CLIENT_RES_FILE_PREFIX = "res";
	public static final String CLIENT_REPORT_FILE_PREFIX = "report";

	public static final String NO_COPY = "no.copy";
	// 解析错误字段位置
	public static final String FORMAT_ERROR_FIELD_POS = "format.error.field.pos";
	/**
	 * The error line position and the current line position use separate keys, so storing one in a
	 * map never overwrites the other.
	 */
	public static final String FORMAT_ERROR_LINE_POS = "format.error.line.pos";
	public static final String FORMAT_CURRENT_LINE_POS = "format.current.line.pos";
	public static final String MONOFILE_LAST_READ_POS = "monofile.last.read.pos";
	public static final String CANNOT_HANDLE = "cann't handle";
	/**
	 * The leading space and the trailing comma and space belong to the value, so text joined
	 * before and after it is already separated.
	 */
	public static final String FILE_PARSING_ERROR = " fail to parse file content, ";
	// 内容对应的字段名称
	public static final String CL_LIST_ID = "cl_list_id";
	public static final String CLIENT_SEQ = "client_seq";
	public static final String FUND_ACCOUNT = "fund_acct";

	// 文件的模式和GUID
	public static final String FILE_MODEL = "file.model";
	public static final String FILE_GUID = "file.guid";
	public static final String FILE_TYPE = "file.type";

	/**
	 * entrust_confirm here has the same text as TranCode.TOPIC_TP_ENTRUST_CONFIRM, so equals
	 * treats the two as one value.
	 */
	public static final String RES_TYPE_ENTRUST_CONFIRM = "entrust_confirm";
	public static final String RES_TYPE_ENTRUST_CANCEL = "entrust_cancel";
	public static final String RES_TYPE_ENTRUST_REJECT = "entrust_reject";
	public static final String RES_TYPE_CANCEL_REJECT = "cancel_reject";
	// 系统级别配置目录
	// 录播文件工作目录
	public static final String RECORD_FOLDER = "\\record";
	public static final String DEFAULT_MONITOR_REQUEST_FOLDER = "\\dbfOrder\\monitor\\request";
	public static final String DEFAULT_MONITOR_RESPONSE_FOLDER = "\\dbfOrder\\monitor\\response";
	public static final String DEFAULT_MONITOR_RECORD_FOLDER = "\\dbfOrder\\monitor\\record";
	public static final String DEFAULT_SCAN_REQUEST_FOLDER = "\\dbfOrder\\scan\\request";
	public static final String DEFAULT_SCAN_RESPONSE_FOLDER = "\\dbfOrder\\scan\\response";
	public static final String DEFAULT_SCAN_RECORD_FOLDER = "\\dbfOrder\\scan\\record";
	// 文件存放目录的Key值
	public static final String REQUEST_SAVED_DIRS = "request.saved.dirs";
	public static final String REQUEST_SAVED_DIR = "request.saved.dir";
	public static final String    RESPONSE_SAVED_DIRS = "response.saved.dirs";
	public static final String    RESPONSE_SAVED_DIR = "response.saved.dir";
	/**
	 * FILE_ORDER_FLAG has the same text, file, as FILE above.
	 */
	public static final String FILE_ORDER_FLAG = "file";
	/**
	 * A pipe is a regex metacharacter, so String.split with this value unescaped splits between
	 * every character; Pattern.quote keeps it literal.
	 */
	public static final String FILE_ORDER_LINE = "|";
	/**
	 * These DBF names are lower case and already include the .dbf extension.
	 */
	public static final String DBF_ORDER_NAME = "order.dbf";
	public static final String DBF_ORDER_STATUS_NAME = "orderstatus.dbf";
	public static final String DBF_DEAL_NAME = "deal.dbf";
	public static final String DBF_FUND_NAME = "fund.dbf";
	public static final String DBF_POSITION_NAME = "position.dbf";
	public static final String DBF_ORDER_REPORT = "dbf.order.report";
	public static final String DBF_DEAL_REPORT = "dbf.deal.report";
	/**
	 * GB2312 is a standard Simplified Chinese encoding name that Java accepts in Charset.forName.
	 */
	public static final String DBF_CHARSET = "GB2312";
}

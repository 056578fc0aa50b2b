/*
 * Collects string constants shaped as slash-separated paths, grouped into file input and change,
 * write requests, folder property updates, request-processing stages and success notices. There
 * are no methods and no state. Every field is public static final, so the compiler copies each
 * value into the code that uses it, and a changed value needs those callers rebuilt.
 */
package cms.tmx.file.order.define;

public class FileOrderTopic {
	public static final String TOPIC_MULTIFILE_INPUT = "multifile/input";
	public static final String TOPIC_MONOFILE_INPUT = "monofile/input";
	public static final String TOPIC_MULTIFILE_CHANGE = "multifile/change";
	public static final String TOPIC_MONOFILE_CHANGE = "monofile/change";
	public static final String TOPIC_FILE_OUTPUT = "file/output";
	public static final String TOPIC_FILE_DELETE = "file/delete";
	
	public static final String ENTRUST_WRITE_FILE = "entrust/write/file";
	public static final String DEAL_WRITE_FILE = "deal/write/file";
	
	
	public static final String PROPS_UPDATE_FILE_REQFOLDER = "props/update/file/reqfolder";
	public static final String PROPS_UPDATE_FILE_RESFOLDER = "props/update/file/resfolder";
	
	/**
	 * This path and the next two end in a slash, unlike the other paths here, so text appended to
	 * them forms a deeper path without adding a separator.
	 */
	public static final String FILE_PARSING_REQUEST = "file/parsing/request/";
	public static final String FILE_PACK_REQUEST = "file/pack/request/";
	public static final String FILE_CHECK_FORMAT_REQUEST = "file/check/format/request/";
	/**
	 * Written out in full as the value of FILE_CHECK_FORMAT_REQUEST followed by the word line, not
	 * built by concatenation.
	 */
	public static final String FILE_CHECK_FORMAT_REQUEST_LINE = "file/check/format/request/line";
	public static final String FILE_REQUEST_RECORD = "file/request/record";
	public static final String FILE_REQUEST_ERROR = "file/request/error";
	public static final String FILE_REQUEST_FAILED = "file/request/failed";
	public static final String FILE_REQUEST_SUCCESS = "file/request/success";
	
	public static final String FILE_ENTRUST_SUCCESS = "file/entrust/success";
	/**
	 * This is the only path in the class that starts with monitor/; the neighbouring success paths
	 * start with file/.
	 */
	public static final String FILE_DEAL_SUCCESS = "monitor/file/deal/success";
	public static final String FILE_FUND_CHANGE_SUCCESS = "file/fund/change/success";
	public static final String FILE_FUND_SEC_CHANGE_SUCCESS = "file/fund/sec/change/success";
	
	public static final String FILE_ORDER_REQUEST_CONFIRM = "file/order/request/confirm";
	
	public static final String TRAN_FILE = "tran/file";
	public static final String PARAM_SET_CHANGE = "param/set/change";
	public static final String SUBSCRIBE_RES_INFO = "subscribe/res/info";
	public static final String ADD_RES_TYPE = "add/res/type";
	
}

/*
 * Holds two slash-separated topic strings sharing the dbf/file/request/ prefix.
 */
package cms.tmx.file.dbf.define;

public class FileOrderTopic {
	// order
	public static final String DBF_FILE_REQUEST_RECORD = "dbf/file/request/record";
	// res
	public static final String DBF_FILE_REQUEST_UPDATE = "dbf/file/request/update";
}

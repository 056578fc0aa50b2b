/*
 * Defines integer error codes for events, from GENERAL at 999999 down to MOVE_FILE_ERROR at 999979
 * in declaration order. They are public static final ints, so they are compile-time constants that
 * callers compare by value and that get inlined into compiled callers.
 */
package cms.tmx.file.order.define;

public class MEventError {
	/**
	 * Top of the range; the more specific causes below it count downward from here.
	 */
	public static final int GENERAL = 999999;
	public static final int NULL_INPUT = 999998;
	public static final int NOT_LOGGED_IN = 999997;
	public static final int CANNOT_HANDLE = 999996;
	public static final int DUP = 999995;
	public static final int NOT_FOUND = 999994;
	public static final int DATA_INCOMPLETE = 999993;
	public static final int AUTH_FAILED = 999992;
	public static final int SERVICE_EXCPETION = 999991;
	public static final int ROUTE_ERROR = 999990;
	public static final int FILE_PARSING_ERROR = 999989;
	public static final int INPUT_ERROR = 999988;
	public static final int MANUAL_STOP = 999987;
	public static final int BUNDLE_START = 999986;
	public static final int NO_SERVICE = 999985;
	public static final int FORMAT_FIELD_ERROR = 999984;
	public static final int FORMAT_COUNTS_ERROR = 999983;
	public static final int FORMAT_IO_ERROR = 999982;
	public static final int FORMAT_PACK_ERROR = 999981;
	public static final int EXCEPTION = 999981;
	public static final int USER_CANCCEL = 999980;
	public static final int MOVE_FILE_ERROR = 999979;
}

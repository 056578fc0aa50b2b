/*
 * Defines the map key err_code and integer error codes. Most codes count down from 999999, and one
 * sits apart at 111112. Two small codes, 1 and 11, are grouped separately.
 */
package cms.tmx.define;

public class MxError {
    public static final String ERR_CODE = "err_code";
    public static final int ERR_UNKNOWN = 999999;
    public static final int ERR_NOT_FOUND = 999998;
    public static final int ERR_INPUT = 999997;
    public static final int ERR_COMM = 999996;
    public static final int ERR_NOT_DONE = 111112;
    public static final int ERR_AUTH = 999995;
    public static final int ERR_WEB = 999994;
    public static final int ERR_QUERY_MENU = 999993;

    //exception code
    public static final int MEXCEPTION_COMMON_ERR = 1; //常见错误
    //承销模块code
    public static final int QUERY_SEC_ACCNT_ERR = 11;
}

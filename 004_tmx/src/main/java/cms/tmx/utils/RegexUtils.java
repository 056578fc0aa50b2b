/*
 * Checks fund account numbers and stockholder codes against whole-string regular expressions; null
 * gives false.
 */
package cms.tmx.utils;

public class RegexUtils {

	/** 资金账号：1到20位数字 */
	public static boolean isFUND_ACCOUNT(String str) {
		return str != null && str.matches("\\d{1,20}");
	}

	/** 股东代码：沪市一位字母加9位数字，深市10位数字 */
	public static boolean isSTOCKHOLDER_CODE(String str) {
		return str != null && str.matches("[A-Za-z]\\d{9}|\\d{10}");
	}
}

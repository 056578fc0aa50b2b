package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

/** 输入约束用的正则表达式 */
public class RegEx extends StringUtils {
	/** 表达式：任意字符 */
	public static final String ANY = "[\\s\\S]*";
	/** 表达式：整数 */
	public static final String NUMBER = "[0-9]*";
	/** 表达式：只允许输入大小写字母、数字、_、.、@ */
	public static final String EMAIL = "[A-Za-z0-9_.@]*";
	/** 表达式：限制输入中文、英文、数字、.号 */
	public static final String NAME = "[A-Za-z0-9\u4e00-\u9fa5\\.]*";
}

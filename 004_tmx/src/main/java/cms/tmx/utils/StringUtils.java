/*
 * Converts between numeric text and numbers, formats numbers with fixed decimals, grouping or
 * units, and validates input text against whole-string patterns. Parsing goes through clean and
 * toDecimal, so commas and surrounding blanks are ignored. Text that does not parse becomes null,
 * which the parse methods turn into 0 and the thousands formatters into the unchanged input.
 * Formatting starts from a double's shortest decimal text in BigDecimal, so HALF_UP rounding works
 * on the digits as written.
 */
package cms.tmx.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Pattern;

/**
 * 字符串与数字文本的转换、格式化和校验。
 */
public class StringUtils {

	/** 四位小数的数字格式 */
	public static final NumberFormat nf = new DecimalFormat("0.0000");

	private static final String[] CN_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/** 去掉千分位逗号和首尾空白 */
	private static String clean(String str) {
		// Every comma is removed, not only grouping ones, so 1,2,3 reads as 123; null becomes
		// empty text.
		return str == null ? "" : str.replace(",", "").trim();
	}

	private static BigDecimal toDecimal(String str) {
		try {
			// Empty text and non-numbers throw NumberFormatException and yield null; exponent
			// forms such as 1E3 parse.
			return new BigDecimal(clean(str));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 非数字文本为0 */
	public static double parseDouble(String str) {
		BigDecimal bd = toDecimal(str);
		return bd == null ? 0d : bd.doubleValue();
	}

	/** 按scale位小数四舍五入 */
	public static double parseDouble(String str, int scale) {
		BigDecimal bd = toDecimal(str);
		// Rounding happens on the decimal text, so 1.125 with scale 2 gives 1.13.
		return bd == null ? 0d : bd.setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/** 非数字文本为0，小数部分截去 */
	public static int parseInt(String str) {
		BigDecimal bd = toDecimal(str);
		// intValue truncates toward zero, so -1.9 gives -1, and values beyond the int range wrap.
		return bd == null ? 0 : bd.intValue();
	}

	public static long parseLong(String str) {
		BigDecimal bd = toDecimal(str);
		return bd == null ? 0L : bd.longValue();
	}

	/** 单元格文本转为Double，非数字文本为0 */
	public static Double parseString(String str) {
		return parseDouble(str);
	}

	/** 保留scale位小数，不带千分位 */
	public static String toStr(double d, int scale) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return "";
		}
		// valueOf starts from the double's shortest decimal text, so 1234.565 rounds half up to
		// 1234.57.
		return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	/** 千分位，保留scale位小数 */
	public static String toThousands(Number n, int scale) {
		if (n == null) {
			return "";
		}
		// The number goes through toString, so a Double may arrive as exponent text like 1.0E7,
		// which toDecimal still parses.
		return toThousands(n.toString(), scale);
	}

	/** 千分位，非数字文本原样返回 */
	public static String toThousands(String str, int scale) {
		BigDecimal bd = toDecimal(str);
		// Non-numeric text, null included, is returned exactly as passed in.
		return bd == null ? str : thousands(bd.setScale(scale, RoundingMode.HALF_UP));
	}

	/** 千分位，小数位保持原样 */
	public static String toThousands(String str) {
		BigDecimal bd = toDecimal(str);
		return bd == null ? str : thousands(bd);
	}

	/** 千分位，去掉小数末尾的0 */
	public static String toThousands(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return "";
		}
		BigDecimal bd = BigDecimal.valueOf(d).stripTrailingZeros();
		// stripTrailingZeros can leave a negative scale: 1234567.0 becomes 1.234567E+6 with scale
		// -6, and setScale(0) turns it back into 1234567 before grouping.
		return thousands(bd.scale() < 0 ? bd.setScale(0) : bd);
	}

	private static String thousands(BigDecimal bd) {
		DecimalFormat df = new DecimalFormat("#,##0");
		// The minimum and maximum fraction digits both equal the scale, so every stored decimal is
		// shown and none is rounded; a negative scale counts as 0.
		df.setMinimumFractionDigits(Math.max(bd.scale(), 0));
		df.setMaximumFractionDigits(Math.max(bd.scale(), 0));
		return df.format(bd);
	}

	/** 价格文本：千分位，保留scale位小数 */
	public static String toPriceStr(double d, int scale) {
		// The cast boxes the value so the Number overload is chosen, which reaches
		// toThousands(String, int) through toString.
		return toThousands((Double) d, scale);
	}

	/** 由价格单位得出小数位数，如0.01为两位 */
	public static String toPriceStr(double d, double unit) {
		return toPriceStr(d, DecimalUtils.getScale(unit));
	}

	/** 金额文本：千分位，两位小数 */
	public static String toPriceStr(double d) {
		return toPriceStr(d, 2);
	}

	/** 文本重新格式化为两位小数的金额文本，空文本不变 */
	public static String toPriceStr(String str) {
		if (isEmpty(clean(str))) {
			return "";
		}
		// Any non-empty text that is not a number becomes 0 and prints as 0.00.
		return toPriceStr(parseDouble(str));
	}

	/** 去掉末尾多余的0，不用科学计数法，如1.50为1.5 */
	public static String formatDouble(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return "";
		}
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/** 小数点后的位数 */
	public static int getScale(String str) {
		String s = clean(str);
		// Exponent text is measured by its BigDecimal scale, so 1E-3 gives 3 and 1E3 gives 0.
		// Otherwise the characters after the first dot are counted as written, so 1.500 gives 3.
		if (s.contains("E") || s.contains("e")) {
			BigDecimal bd = toDecimal(s);
			return bd == null ? 0 : Math.max(bd.scale(), 0);
		}
		int idx = s.indexOf('.');
		return idx < 0 ? 0 : s.length() - idx - 1;
	}

	public static boolean belongto(String str, String... values) {
		if (str == null || values == null) {
			return false;
		}
		for (String v : values) {
			if (str.equals(v)) {
				return true;
			}
		}
		return false;
	}

	/** 整个文本匹配正则 */
	public static boolean patternCheck(String regex, String str) {
		return str != null && Pattern.matches(regex, str);
	}

	/** 正整数（不含0） */
	public static boolean isNum(String str) {
		// A leading zero fails, so both 0 and 05 are rejected.
		return patternCheck("[1-9]\\d*", str);
	}

	/** 纯数字 */
	public static boolean isNumeric(String str) {
		return patternCheck("\\d+", str);
	}

	/** 整数, also as the spinners show it, with thousands separators (3,000) */
	public static boolean isInt(String str) {
		// Commas are removed first, so 3,000 passes, as does any text that is all digits once its
		// commas are gone.
		return patternCheck("-?\\d+", clean(str));
	}

	/** 非负小数, also with thousands separators (1,234.50) */
	public static boolean isDouble(String str) {
		// A trailing dot such as 12. passes; there is no sign, so -1 fails.
		return patternCheck("\\d+(\\.\\d*)?", clean(str));
	}

	/** 非负小数，最多scale位小数 */
	public static boolean isDouble(String str, int scale) {
		// Unlike the one-argument form, this one keeps commas, so grouped text fails.
		return patternCheck("\\d+(\\.\\d{0," + scale + "})?", str);
	}

	/** 可带负号的小数 */
	public static boolean isMinusDouble(String str) {
		return patternCheck("-?\\d+(\\.\\d*)?", str);
	}

	/** 可带负号的小数，最多num位小数 */
	public static boolean isMinusDouble(String str, int num) {
		return patternCheck("-?\\d+(\\.\\d{0," + num + "})?", str);
	}

	/** 小于100，最多scale位小数，可带千分位 */
	public static boolean isLessThan100(String str, int scale) {
		// One or two integer digits are allowed, so 99.99 passes and 100 fails.
		return patternCheck("\\d{1,2}(\\.\\d{0," + scale + "})?", clean(str));
	}

	/** 小于1亿（10000万），最多scale位小数，可带千分位 */
	public static boolean isLessThan10000M(String str, int scale) {
		// Up to eight integer digits are allowed once commas are removed: 99,999,999.00 passes and
		// 100000000 fails.
		return patternCheck("\\d{1,8}(\\.\\d{0," + scale + "})?", clean(str));
	}

	public static boolean isLetters(String str) {
		return patternCheck("[A-Za-z]+", str);
	}

	public static boolean isIp(String str) {
		String seg = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
		// Each segment takes 0 to 255 with no leading zero, so 256 and 01 both fail.
		return patternCheck(seg + "(\\." + seg + "){3}", str);
	}

	public static boolean isMac(String str) {
		// Six hex pairs; each separator is checked on its own as - or :, so mixed separators pass.
		return patternCheck("[0-9A-Fa-f]{2}([-:][0-9A-Fa-f]{2}){5}", str);
	}

	/** 密码不能为空，不能含中文 */
	public static boolean isPwd(String str) {
		// Printable ASCII from ! to ~ only, so a space, Chinese text or empty text fails.
		return patternCheck("[\\x21-\\x7E]+", str);
	}

	/** 资金账号密码：字母或数字，最多16位 */
	public static boolean isAccntPwd(String str) {
		return patternCheck("[A-Za-z0-9]{1,16}", str);
	}

	/** 内部（Apama引擎）算法类型：TWAP、VWAP、RANG、LIQU_BUY、LIQU_SELL、LIMIT_TWAP、LIMIT_VWAP */
	public static boolean isApama(String type) {
		return belongto(type, "5", "6", "7", "10", "11", "12", "13");
	}

	/** 数字的量级，如12345为"万"；非数字或小于1为空 */
	public static String getMagnitude(String str) {
		BigDecimal bd = toDecimal(str);
		if (bd == null || bd.abs().compareTo(BigDecimal.ONE) < 0) {
			return "";
		}
		String[] units = { "个", "十", "百", "千", "万", "十万", "百万", "千万", "亿", "十亿", "百亿", "千亿", "万亿" };
		// Counts the integer digits of the absolute value: 12,345 has 5, which gives 万; more than
		// 13 digits gives empty text.
		int len = bd.abs().toBigInteger().toString().length();
		return len > units.length ? "" : units[len - 1];
	}

	/** 0到99的中文小写数字，如10为"十"，12为"十二" */
	public static String numToChinese(int num) {
		if (num < 0 || num > 99) {
			return String.valueOf(num);
		}
		if (num < 10) {
			return CN_DIGITS[num];
		}
		int tens = num / 10;
		int ones = num % 10;
		// A tens digit of 1 is left out: 12 gives 十二, 20 gives 二十 and 10 gives 十.
		return (tens == 1 ? "" : CN_DIGITS[tens]) + "十" + (ones == 0 ? "" : CN_DIGITS[ones]);
	}

	/** 非ASCII字符换成其十六进制编码 */
	public static String chineseToAscii(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			if (c < 128) {
				sb.append(c);
			} else {
				// Lowercase hex, with no padding and no separator between characters.
				sb.append(Integer.toHexString(c));
			}
		}
		return sb.toString();
	}

	/** 右补空格到len位 */
	public static String rightPad(String str, int len) {
		StringBuilder sb = new StringBuilder(str == null ? "" : str);
		// Only pads: text already longer than len comes back whole.
		while (sb.length() < len) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** 客户端环境的显示名 */
	public static String getClientVersion(String env) {
		if (env == null) {
			return "";
		}
		switch (env) {
		case "exp":
			return "体验版";
		case "dev":
			return "开发版";
		case "test":
			return "测试版";
		case "integ":
			return "集成版";
		case "prod":
			return "正式版";
		default:
			return "";
		}
	}

	/** 带单位的大数，如1234567为1.23M */
	public static String bigNumToString(int num) {
		return bigDoubleNumToString(num);
	}

	public static String bigDoubleNumToString(double num) {
		// The thresholds use the absolute value, so negatives get the same unit. 1234567 divides
		// to 1.234567 and prints as 1.23M; below 1000 the number prints without trailing zeros.
		double abs = Math.abs(num);
		if (abs >= 1e9) {
			return toStr(num / 1e9, 2) + "B";
		}
		if (abs >= 1e6) {
			return toStr(num / 1e6, 2) + "M";
		}
		if (abs >= 1e3) {
			return toStr(num / 1e3, 2) + "K";
		}
		return formatDouble(num);
	}
}

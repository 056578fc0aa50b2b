/*
 * Numeric format helpers for amounts and prices: all-nines maximums for a digit count, regex
 * checks of integer and decimal strings, conversion between a tick unit and its decimal scale, and
 * cutting a double to a scale. Values pass through their Double.toString text into BigDecimal, so
 * rounding works on the printed decimal digits rather than on the binary fraction. Parsing and
 * scale counting are handed to StringUtils.
 */
package cms.tmx.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalUtils {

    /**
     * Builds a string of len nines and parses it, so len 3 gives 999; zero or negative len returns
     * 0.
     */
    public static int getIntMax(int len) {
        if (len <= 0)
            return 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append("9");
        }
        return StringUtils.parseInt(sb.toString());
    }

    public static long getLongMax(int len) {
        if (len <= 0)
            return 0L;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append("9");
        }
        return StringUtils.parseLong(sb.toString());
    }

    /**
     * Reuses the long version, so the result is a whole number such as 99.0 for len 2.
     */
    public static double getDoubleMax(int len) {
        return getLongMax(len);
    }

    /**
     * 格式化校验，整数部分以大于0的数字开头，或为单个0
     * ^(([1-9]{1}\d{0,length-1})|([0]{1})){1}(\.(\d){0,scale})?$
     * [0]只允许一个
     * @param length 不含小数点整数最大位数
     */
    public static boolean isDecimal(String str, boolean positive, int length, int scale) {
        String formateStr = "^%s(([1-9]{1}\\d{0,%d})|([0]{1})){1}(\\.(\\d){0,%d})?$";
        // With positive false, length 3 and scale 2 the pattern accepts "-123.45", "0.5" and "12."
        // but rejects "0123" and "1234", because the integer part is either a single 0 or a
        // nonzero digit followed by at most length-1 digits.
        String pattern = String.format(formateStr, positive ? "" : "[-]?", length - 1, scale);
        return str.matches(pattern);
    }

    /**
     * 格式化校验
     * ^(([1-9]{1}\d{0,length-1})|([0]{1}))$
     * [0]只允许一个
     */
    public static boolean isInt(String str, boolean positive, int length) {
        String formateStr = "^%s(([1-9]{1}\\d{0,%d})|([0]{1}))$";
        // Same integer rule with no fraction: for length 4, "1234" and "0" match while "00" and
        // "12345" do not.
        String pattern = String.format(formateStr, positive ? "" : "[-]?", length - 1);
        return str.matches(pattern);
    }

    /**
     * 格式化校验
     * ^(([0-9]{1}\d{0,length-1})|([0]{1}))$
     * [0]可以是一串
     */
    public static boolean isIntIncludeZero(String str, boolean positive, int length) {
        String formateStr = "^%s(([0-9]{1}\\d{0,%d})|([0]{1}))$";
        // The first digit may be 0 here, so for length 3 "007" matches; the single-0 alternative
        // is already covered by the first one.
        String pattern = String.format(formateStr, positive ? "" : "[-]?", length - 1);
        return str.matches(pattern);
    }

    public static int getScale(double unit) {
        // Stripping trailing zeros first means 0.010 is read as 0.01, so the counted scale is 2.
        String str = BigDecimal.valueOf(unit).stripTrailingZeros().toString();
        return StringUtils.getScale(str);
    }

    public static double getUnit(int scale) {
        // Divides by ten scale times: scale 2 gives about 0.01, and a scale of 0 or less returns
        // 1.
        double ret = 1;
        for (int i = 0; i < scale; i++) {
            ret = ret / 10;
        }
        return ret;
    }

    public static double getValueByScale(double value, int scale) {
        // Double.toString keeps the short decimal text, so 1.126 enters BigDecimal as exactly
        // 1.126; DOWN then drops digits toward zero, giving 1.12 for scale 2.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        return bd.setScale(scale, RoundingMode.DOWN).doubleValue();
    }

    // buy 表示买入订单
    public static double getValueByScale(double value, int scale, boolean buy) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        // Non-buy values round away from zero and buy values truncate: at scale 2, 1.121 becomes
        // 1.13 when buy is false, and 1.129 becomes 1.12 when buy is true.
        if (!buy)
            return bd.setScale(scale, RoundingMode.UP).doubleValue();
        return bd.setScale(scale, RoundingMode.DOWN).doubleValue();
    }

    public static void main(String[] args) {
        // Prints 1.12, the truncated form of 1.126.
        System.out.println(getValueByScale(1.126, 2));
    }
}

/*
 * Spells a money amount in Chinese capital numerals. The amount is rounded to fen and split into
 * yuan, jiao and fen. The yuan part is spelled four digits at a time: sectionText spells each
 * group, SECTIONS adds its suffix, and integerPart decides where a 零 joins two groups.
 */
package cms.tmx.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转中文大写，如1234.56为"壹仟贰佰叁拾肆元伍角陆分"。
 */
public class NumToCN {

	private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

	public static String number2CNMontrayUnit(BigDecimal number) {
		// Rounds half up to fen first, so 0.005 becomes 0.01; longValueExact throws
		// ArithmeticException if the fen count does not fit a long.
		BigDecimal amt = number.setScale(2, RoundingMode.HALF_UP);
		String sign = amt.signum() < 0 ? "负" : "";
		long fen = amt.abs().movePointRight(2).longValueExact();
		long yuan = fen / 100;
		int jiao = (int) (fen / 10 % 10);
		int f = (int) (fen % 10);
		if (fen == 0) {
			return "零元整";
		}
		StringBuilder sb = new StringBuilder(sign);
		if (yuan > 0) {
			sb.append(integerPart(yuan)).append("元");
		}
		if (jiao == 0 && f == 0) {
			return sb.append("整").toString();
		}
		if (jiao > 0) {
			sb.append(DIGITS[jiao]).append("角");
		} else if (yuan > 0) {
			sb.append("零");
		}
		if (f > 0) {
			sb.append(DIGITS[f]).append("分");
		} else {
			sb.append("整");
		}
		return sb.toString();
	}

	private static String integerPart(long n) {
		StringBuilder sb = new StringBuilder();
		int section = 0;
		boolean zeroPending = false;
		while (n > 0) {
			// Groups are read from the low end and prepended. A group below 1000 sets zeroPending,
			// so the next higher group is followed by 零: for 10005 the result builds as 伍, then
			// 壹万零伍.
			int part = (int) (n % 10000);
			if (part != 0) {
				String s = sectionText(part) + SECTIONS[section];
				if (zeroPending) {
					s += "零";
				}
				sb.insert(0, s);
				zeroPending = part < 1000;
			} else if (sb.length() > 0) {
				zeroPending = true;
			}
			n /= 10000;
			section++;
		}
		String s = sb.toString();
		return s.startsWith("零") ? s.substring(1) : s;
	}

	private static String sectionText(int part) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int i = 3; i >= 0; i--) {
			// i counts from the thousands down. A zero digit marks a pending 零 only after a digit
			// has been written, so 1010 gives 壹仟零壹拾 and trailing zeros add nothing.
			int d = part / (int) Math.pow(10, i) % 10;
			if (d == 0) {
				zero = sb.length() > 0;
			} else {
				if (zero) {
					sb.append("零");
					zero = false;
				}
				sb.append(DIGITS[d]).append(UNITS[i]);
			}
		}
		return sb.toString();
	}
}

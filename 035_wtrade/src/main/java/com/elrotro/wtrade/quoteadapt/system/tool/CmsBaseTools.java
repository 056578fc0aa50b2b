/*
 * Collects unrelated helpers: writing an amount of money in capital numerals from three lookup
 * tables, AES wrappers around Aes that use a key held by the class, XML entity escaping and
 * unescaping, lenient number parsing with defaults, and GZIP compression. Most methods catch their
 * own exceptions and fall back to the input or to a default value instead of throwing.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CmsBaseTools {

	/**
	 * mStrNum is indexed by a single digit 0–9. mStrDot is indexed by the four-digit group, 0–2,
	 * counting from the lowest. mStrTh is indexed by a digit's position within its group, 0 for
	 * the lowest.
	 */
	private static String[] mStrNum = { "\ufffd\ufffd", "\u04bc", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\u00bd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd" };
	private static String[] mStrDot = { "", "\ufffd\ufffd", "\ufffd\ufffd" };
	private static String[] mStrTh = { "", "\u02b0", "\ufffd\ufffd", "\u01ea" };

	/**
	 * 
	 * <br>
	 * 返回金钱的大写表示<br>
	 * 
	 * @param totalMoney
	 * @return
	 */
	public static String getHighMoney(long totalMoney) {

		String strNum;

		// The amount is in hundredths. The last two digits go to getHighMoneyDot and the rest is
		// the whole part; for example, 123456 splits into 56 and 1234.
		int mo1 = (int) (totalMoney % 100);

		totalMoney /= 100;

		strNum = getHighMoneyDot(mo1);

		// When the hundredths are 00, getHighMoneyDot returns an empty string, and this fixed
		// suffix takes its place.
		if (strNum == null || strNum.length() == 0)
			strNum = "\ufffd\ufffd";

		strNum = "\u052a" + strNum;

		// With a whole part of zero, the result is the zero digit followed by the fraction text.
		if (totalMoney <= 0)
			return mStrNum[0] + strNum;

		// There are at most three four-digit groups, so the whole part must stay below 10^12. In
		// each pass the group word is put in front, then the group's digits in front of that. For
		// example, 50000 gives group 0 = 0, which adds nothing, and group 1 = 5.
		for (int i = 0; i < 3; i++) {
			if (totalMoney <= 0) {
				break;
			}

			strNum = mStrDot[i] + strNum;
			int mo5 = (int) (totalMoney % 10000);
			strNum = getUperMoneyTh(mo5, strNum);
			totalMoney /= 10000;

		}

		// A whole part still left after three groups is too large to write, so the result is an
		// empty string.
		if (totalMoney != 0) {
			strNum = "";
		}
		return strNum;

	}

	// 参数：
	// 1. 需要按大写数字表示的数值(最多四位)
	// 2. 拼接在结果之后的已有字符串
	// 函数功能：逐位转换四位一组的数值，并拼接在已有字符串之前
	private static String getUperMoneyTh(int moneyPart,
			String defaultUperValueTh) {
		String strNum = defaultUperValueTh;
		int pos = 0;
		int temp = 0;
		int flag = 0;
		// Digits are read from the lowest up. flag becomes 1 once a non-zero digit has been
		// written and 2 when a zero follows it, so a run of zeros gives one extra marker. Tracing
		// 1005: 5 written (flag 1), 0 (flag 2), 0 (flag 2), then 1 written with the marker.
		// Trailing zeros, as in 1200, add no marker.
		while (pos < 4 && moneyPart != 0) {
			temp = moneyPart % 10;
			moneyPart /= 10;
			if (temp != 0) {
				strNum = mStrNum[temp] + mStrTh[pos]
						+ (flag == 2 ? "\ufffd\ufffd" : "") + strNum;
				flag = 1;
			} else if (pos != 0 && flag == 1) {
				flag = 2;
			}
			pos++;
		}
		return strNum;
	}

	// 参数：
	// 1. 金额中不足一元的部分(0-99)
	// 函数功能：转换金额的小数部分
	private static String getHighMoneyDot(int moneyPart) {

		String strNum = "";
		// mo1 is the ones digit of the hundredths and mo3 is the tens digit, so 56 gives mo3 = 5
		// and mo1 = 6.
		int mo1 = moneyPart % 10;
		int mo3 = (moneyPart / 10);
		if (mo1 != 0)
			strNum = mStrNum[mo1] + "\ufffd\ufffd";

		// If both digits are zero, the result is empty. If only mo3 is zero, the zero digit is
		// written with no unit; 6 gives zero digit + digit 6 + unit.
		String strDot = (mo1 == 0 && mo3 == 0 ? "" : mStrNum[mo3]);
		strDot += (mo3 != 0 ? "\ufffd\ufffd" : "");
		strNum = strDot + strNum;

		return strNum;
	}

	/**
	 * Aes needs this to Base64-decode to exactly 16 bytes. The literal must therefore be 16 bytes
	 * long in the platform charset, or every call falls back to returning its input unencrypted.
	 */
	private static String Key = Base64.encode("YOUR_AES_KEY_16B".getBytes());

	/**
	 * 
	 * <br>
	 * 加密字符串，结果为Base64编码<br>
	 * 
	 * @param content
	 * @return
	 */
	public static String enCode(String content) {
		String result = "";
		try {
			// When Aes.Encrypt falls back, it returns the plaintext bytes, so the result may be
			// the plaintext in Base64.
			byte[] contentByteArr = Aes.Encrypt(content, Key);
			result = Base64.encode(contentByteArr);
		} catch (Exception e) {
			e.printStackTrace();
			result = content;
		}
		return result;
	}

	/**
	 * 
	 * <br>
	 * 解密由enCode生成的字符串<br>
	 * 
	 * @param hexString
	 *            Base64编码的密文
	 * @return
	 */
	public static String deCode(String hexString) {
		String result = "";
		try {
			byte[] contentByteArr;
			try {
				// If Base64.decode throws, the raw string bytes are decrypted instead. That
				// usually fails, and those bytes come back as they are.
				contentByteArr = Base64.decode(hexString);
			} catch (Exception e) {
				e.printStackTrace();
				contentByteArr = (hexString == null ? null : hexString
						.getBytes());
			}
			// On decryption failure DecryptToString returns the decoded bytes as text, so the
			// result need not equal hexString.
			result = Aes.DecryptToString(contentByteArr, Key);
		} catch (Exception e) {
			e.printStackTrace();
			result = hexString;
		}
		return result;
	}

	public static byte[] enCode(byte[] content) {
		try {
			byte[] contentByteArr = Aes.Encrypt(content, Key);

			return contentByteArr;

		} catch (Exception e) {

			e.printStackTrace();

			return content;

		}

	}

	public static byte[] deCode(byte[] hexString) {
		try {

			byte[] resArr = Aes.Decrypt(hexString, Key);
			return resArr;

		} catch (Exception e) {

			e.printStackTrace();

			return hexString;

		}

	}

	/**
	 * 判断是否是Url字符串路径
	 * 
	 * @param url
	 *            字符串
	 * @return true 是，false 不是
	 */
	public static boolean isUrl(String url) {
		if (url != null && url.startsWith("http://")) {
			return true;
		}
		return false;
	}

	/**
	 * 替换xml的格式类型
	 */
	public static String replaceXmlType(String content) {
		// "&amp;" is replaced last so that already-escaped text is unescaped only once: "&amp;lt;"
		// becomes "&lt;", not "<". The patterns have no regex metacharacters.
		return content.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">").replaceAll("&apos;", "'")
				.replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
	}

	/**
	 * 将普通格式的字符转换为xml转换格式
	 * 
	 * @param content
	 *            字符
	 * @return 转换后的字符
	 */
	public static String changeXmlType(String content) {

		// "&" is escaped first so that the entities added afterwards are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;".
		return content.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;");
	}

	/**
	 * 实现BigDecimal 解析
	 * 
	 * @param str
	 * @param dft
	 * @return
	 */
	public static BigDecimal parseBigDecimal(String str, float dft) {
		try {
			// A null or malformed str falls back to dft. new BigDecimal(float) keeps the exact
			// binary value, so 0.1f gives 0.100000001490116119384765625.
			return new BigDecimal(str);
		} catch (Exception e) {
			return new BigDecimal(dft);
		}
	}

	public static final int parseInt(String value) {
		return parseInt(value, 0);
	}

	/**
	 * 以某个默认值解析字符串为整形变量
	 * 
	 * @param value
	 *            字符串
	 * @param dft
	 *            默认值
	 * @return
	 */
	public static final int parseInt(String value, int dft) {
		try {
			// Null input, text with spaces and values outside the int range all return dft.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return dft;
		}
	}

	/**
	 * 将字符串解析为Float
	 * 
	 * @param value
	 *            要解析的字符串
	 * @return
	 */
	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			return 0f;
		}
	}

	/**
	 * 将字符串解析为Double
	 * 
	 * @param value
	 *            要解析的字符串
	 * @return
	 */
	public static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0d;
		}
	}

	/**
	 * GZIP解压数据
	 * 
	 * @return 返回数据字节流
	 */
	public static byte[] gzipDecompress(byte[] data) {

		try {
			// The GZIP stream and the copy loop use 32-byte buffers. Input that is not GZIP
			// throws, and data is returned unchanged.
			GZIPInputStream gunzip = new GZIPInputStream(
					new ByteArrayInputStream(data), 32);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[32];
			int len;
			while ((len = gunzip.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			gunzip.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
	}

	/**
	 * gzip压缩
	 * 
	 * @param data
	 *            待压缩的数据
	 * @return byte[] 返回的数据
	 */
	public static byte[] gzipCompress(byte[] data) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(os);

			ByteArrayInputStream is = new ByteArrayInputStream(data);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				gzip.write(buffer, 0, len);
			}
			// finish() writes the GZIP trailer before os is read. Any exception skips to the final
			// return, which hands back the uncompressed input.
			gzip.finish();
			gzip.close();
			os.close();
			return os.toByteArray();
		} catch (Exception e) {
		}
		return data;
	}

}

/*
 * Translates between quote-source display labels and the short source codes used in pricing job
 * legs, and checks numeric text. getSource drops the BID_/OFR_ side and getSourceName restores it
 * from a flag, so getSourceName(getSource("OFR_平安"), false) returns the original label.
 */
package cms.tmx.bond;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BondUtils {
	/**
	 * Any label outside the twelve listed cases yields an empty string.
	 */
	public static String getSource(String source) {
		switch(source) {
			case "BID_国利": case "OFR_国利": return "TP";
			case "BID_信唐": case "OFR_信唐": return "TJXT";
			case "BID_中诚": case "OFR_中诚": return "CBBJ";
			case "BID_国际": case "OFR_国际": return "ICAP";
			case "BID_平安": case "OFR_平安": return "PATR";
			case "BID_最优": case "OFR_最优": return "BEST";
		}
		return "";
	}
	
	public static String getSourceName(String source, boolean isBid) {
		if (source == null) {
			return "";
		}
		String bs = "OFR_";
		if (isBid) {
			bs = "BID_";
		}
		switch (source) {
			case "TP": return bs + "国利";
			case "TJXT": return bs + "信唐";
			case "CBBJ": return bs + "中诚";
			case "ICAP": return bs + "国际";
			case "PATR": return bs + "平安";
			case "BEST": return bs + "最优";
		}
		return "";
	}
	
	/**
	 * Accepts unsigned decimals without a leading zero: "0", "12", "12." and "0.50" pass, while
	 * "01", "-1" and "" fail.
	 */
	public static boolean isMatch(String text) {
		Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$");
		Matcher match = pattern.matcher(text);
		
		if (!match.matches()) return false;
		
		return true;
	}
}

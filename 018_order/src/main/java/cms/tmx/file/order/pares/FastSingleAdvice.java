/*
 * Parses fast single-advice lines through two lookup tables keyed by 1-based field number instead
 * of switch statements. BUILDER_MAP gives each field its event key and value conversion for build.
 * MATHER_MAP gives each field its pattern and name for regexMatchLine. A field without an entry is
 * skipped when building and accepted when checking, and packLine turns a processed event into a
 * five-column result row.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.builder.DoubleFieldBuilder;
import cms.tmx.file.order.utils.builder.FieldBuilder;
import cms.tmx.file.order.utils.builder.IntegerFieldBuilder;
import cms.tmx.file.order.utils.builder.StringFieldBuilder;
import cms.tmx.file.order.utils.matcher.RegexMatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastSingleAdvice {

	private static Logger logger = LogManager.getLogger(FastSingleAdvice.class);
	/**
	 * Filled once in an instance initializer of an anonymous HashMap subclass, which is why it
	 * carries a serialVersionUID. Field 5 becomes a double built with 3, field 7 an integer, and
	 * the rest strings.
	 */
	private static final Map<Integer, FieldBuilder> BUILDER_MAP = new HashMap<Integer, FieldBuilder>(16) {

		private static final long serialVersionUID = 1L;

		{
			put(2, new StringFieldBuilder("fund_acct"));
			put(3, new StringFieldBuilder("market_code"));
			put(4, new StringFieldBuilder("holder_acc_no"));
			put(5, new DoubleFieldBuilder("price", 3));
			put(6, new StringFieldBuilder("Bsflag"));
			put(7, new IntegerFieldBuilder("count"));
			put(8, new StringFieldBuilder("sec_code"));
			put(9, new StringFieldBuilder("client_seq"));
			put(10, new StringFieldBuilder("portfolio_id"));
		}
	};

	/**
	 * The boolean argument is true only for the last two fields, client_seq and portfolio_id.
	 */
	private static final Map<Integer, RegexMatcher> MATHER_MAP = new HashMap<Integer, RegexMatcher>(16) {
		private static final long serialVersionUID = 1L;
		{
			put(2, new RegexMatcher("^[0-9]+$", false, "FUND_ACCOUNT"));
			put(3, new RegexMatcher("^[1|2]{1,1}$", false, "FUND_MARKET"));
			put(4, new RegexMatcher("^[a-zA-Z0-9]{1,}[0-9]{9,10}$", false, "STOCKHOLDER_CODE"));
			put(5, new RegexMatcher("^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|[0-9]\\d*|0{1,20}$", false, "PRICE"));
			put(6, new RegexMatcher("^[a-zA-Z@#!0-9]{1,2}$", false, "ENTRUST_BS"));
			put(7, new RegexMatcher("^[1-9]\\d*|0$", false, "INTEGER_POSITIVE"));
			put(8, new RegexMatcher("^[0-9]\\d{5}$", false, "STOCK_CODE"));
			put(9, new RegexMatcher("[^\\|]{1,30}$", true, "CLIENT_SEQ"));
			put(10, new RegexMatcher("^[P][0-9]{7}$", true, "PORTFOLIO_ID"));
		}
	};

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.FAST_SINGLE_ADVICE);
		// Index 0 is skipped; i + 1 is the field number looked up in BUILDER_MAP.
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty() || value.equals(""))
				continue;
			// Field numbers with no builder, such as 11 and above, are ignored, as are blank
			// values.
			FieldBuilder fieldBuilder = BUILDER_MAP.get(i + 1);
			if (fieldBuilder != null) {
				event.put(fieldBuilder.getKey(), fieldBuilder.build(value));
			}
		}
		event.setOK();
		return event;
	}

	/**
	 * 校验一行各字段的格式
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		event.put("func_no", 620006);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			// The matcher decides whether the field passes; field numbers with no matcher, such as
			// 11 and above, always pass.
			RegexMatcher regexMatcher = MATHER_MAP.get(count);
			if (regexMatcher != null) {
				isMatch = regexMatcher.match(value);
			} else {
				isMatch = true;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// At least nine fields are required, so portfolio_id in field 10 may be left off. For
		// example an 8-value line ends with count 8, returns 999983, and the message is also
		// logged.
		if (count < 9) {
			String log = String.format("格式效验 line %d field counts error", pos);
			logger.info(log);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	public static String packLine(MEvent event) {
		// Writes five columns: numeric code, description, contract number, fund account and
		// client_seq.
		String line = String.format("%d,%s,%s,%s,%s", event.getCode(), event.getDesc(), event.getStr("contract_no"),
				event.getStr("fund_acct"), event.getStr("client_seq"));
		return line;
	}
}

/*
 * Builds and validates lighting single-advice order lines from two static tables keyed by field
 * number (array index plus one). BUILDER_MAP gives each of fields 2 to 11 its event key and value
 * type, and MATHER_MAP gives its pattern. build converts and stores non-empty fields under the
 * LIGHTING_SINGLE_ADVICE code. regexMatchLine checks the line field by field and requires at least
 * nine fields, and packLine writes the result back as a five-column line.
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

public class LightingSingleAdvice {
	/**
	 * Used only to log field-count failures in regexMatchLine.
	 */
	private static Logger logger = LogManager.getLogger(LightingSingleAdvice.class);
	private static final Map<Integer, FieldBuilder> BUILDER_MAP;

	static {
		BUILDER_MAP = new HashMap<Integer, FieldBuilder>(16) {
			private static final long serialVersionUID = 1L;
			{
				put(2, new StringFieldBuilder("fund_acct"));
				put(3, new StringFieldBuilder("market_code"));
				put(4, new StringFieldBuilder("holder_acc_no"));
				// Only price (field 5) and count (field 7) are converted from text; every other
				// field is stored as a string.
				put(5, new DoubleFieldBuilder("price", 3));
				put(6, new StringFieldBuilder("Bsflag"));
				put(7, new IntegerFieldBuilder("count"));
				put(8, new StringFieldBuilder("sec_code"));
				put(9, new StringFieldBuilder("basket_no"));
				put(10, new StringFieldBuilder("client_seq"));
				put(11, new StringFieldBuilder("portfolio_id"));
			}
		};
	}

	/*
	 * fund_acct: 资金账号 market_code: 证券交易市场种类 holder_acc_no: 股东卡号
	 * price: 报价 Bsflag: 买卖标识 count: 数量 sec_code: 证券代码
	 * basket_no: 批次号 client_seq: 客户委托流水号 portfolio_id: 组合编码
	 */
	private static final Map<Integer, RegexMatcher> MATHER_MAP;
	static {
		MATHER_MAP = new HashMap<Integer, RegexMatcher>(16) {
			private static final long serialVersionUID = 1L;
			{
				put(2, new RegexMatcher("^[0-9]+$", false, "FUND_ACCOUNT"));
				put(3, new RegexMatcher("^[1|2]{1,1}$", false, "FUND_MARKET"));
				put(4, new RegexMatcher("^[a-zA-Z0-9]{1,}[0-9]{9,10}$", false, "STOCKHOLDER_CODE"));
				put(5, new RegexMatcher("^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|[0-9]\\d*|0{1,20}$", false, "PRICE"));
				put(6, new RegexMatcher("^[a-zA-Z@#!0-9]{1,2}$", false, "ENTRUST_BS" ));
				put(7, new RegexMatcher("^[1-9]\\d*|0$", false, "INTEGER_POSITIVE"));
				put(8, new RegexMatcher("^[0-9]\\d{5}$", false, "STOCK_CODE"));
				put(9, new RegexMatcher("[^\\|]{1,30}$", true, "BASKET_NO"));
				put(10, new RegexMatcher("[^\\|]{1,30}$", true, "CLIENT_SEQ"));
				put(11, new RegexMatcher("^[P][0-9]{7}$", true, "PORTFOLIO_ID"));
			}
		};
	}


	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.LIGHTING_SINGLE_ADVICE);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (!value.isEmpty() && !value.equals("")) {
				// The field number i+1 selects the builder; fields 1 and 12 onward have none and
				// are skipped.
				FieldBuilder fieldBuilder = BUILDER_MAP.get(i + 1);
				if (fieldBuilder != null) {
					event.put(fieldBuilder.getKey(), fieldBuilder.build(value));
				}
			}
		}

		event.setOK();
		return event;
	}

	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		// This form records func_no 620008 and, unlike build, sets no function code.
		event.put("func_no", 620008);

		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			// Fields 12 and above have no matcher and pass.
			RegexMatcher regexMatcher = MATHER_MAP.get(count);
			if (regexMatcher != null) {
				isMatch = regexMatcher.match(value);
			} else {
				isMatch = true;
			}

			if(!isMatch) {
				String log = String.format("line[%d] field[%d] %s",new Object[] { pos, count, event.getDesc() });
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// Nine fields are the minimum, so basket_no (field 9) must be present while client_seq and
		// portfolio_id (fields 10 and 11) may be left off. A line of eight fields that passes
		// every check still ends here with 999983, and the message is also logged.
		if (count < 9) {
			String log = String.format("格式效验 line %d field counts error", new Object[] { pos });
			logger.info(log);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}

		event.setOK();
		return event;
	}

	public static String packLine(MEvent event) {
		// contract_no is not a key that build stores, so the line carries it only if something
		// else put it on the event.
		String line = String.format("%d,%s,%s,%s,%s",
				new Object[] {event.getCode(),event.getDesc(),event.getStr("contract_no"),event.getStr("fund_acct"),event.getStr("client_seq")});
		return line;
	}
}

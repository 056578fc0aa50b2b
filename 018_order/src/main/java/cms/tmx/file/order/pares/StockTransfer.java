/*
 * Checks one comma-separated stock transfer line and maps it into an event for function 654112.
 * Both regexMatchLine overloads require exactly eight fields and check positions 2 to 8: fund
 * account, operate type, stock code, market, holder account, volume and remark. They return at the
 * first failure. build copies the non-blank fields into keys, and packLine reports only the result
 * code and description.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class StockTransfer {
	/**
	 * values[i] is field i+1 from index 1. Trimmed blank fields are skipped, so an empty remark
	 * leaves "remark" absent, and the volume is stored as an int parsed through StringUtils.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(654112);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
				case 2:
					event.put("fund_acct", value);
					break;
				case 3:
					event.put("operate_type", value);
					break;
				case 4:
					event.put("sec_code", value);
					break;
				case 5:
					event.put("market_code", value);
					break;
				case 6:
					event.put("holder_acc_no", value);
					break;
				case 7:
					event.put("count", StringUtils.parseInt(value));
					break;
				case 8:
					event.put("remark", value);
				}
			}
		}
		event.setOK();
		return event;
	}

	/**
	 * remark[0] must be supplied, since field 2 is compared with it. Called with no remark
	 * arguments, a fund account that passes the format check makes that access throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(654112);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && value.equals(remark[0]);
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
				break;
			case 3:
				isMatch = RegexUtils.isOPERATE_TYPE(value);
				event.setDesc("OPERATE_TYPE'format is error !");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("HOLDER_ACC_NO'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("SEC_VOL'format is error!");
				break;
			case 8:
				// The remark is the only field allowed to be empty.
				isMatch = RegexUtils.isREMARK(value) || value.isEmpty();
				event.setDesc("REMARK'format is error!");
				break;
			// default leaves isMatch false, so a ninth field fails with 999984 while the
			// description still holds the remark message, e.g. "line[3] field[8] REMARK'format is
			// error!".
			default:
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// Extra fields have already failed in the loop, so this check catches lines with fewer
		// than eight fields. A one-field line leaves count at 0.
		if (count != 8) {
			String log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	public static MEvent regexMatchLine(MEvent event) {
		int count = 0;
		int pos = event.getInt("format.current.line.pos");
		String line = event.getStr("file.line");
		// A limit of -1 keeps trailing empty strings, so an eight-field line ending in a comma,
		// with a blank remark, still counts eight fields.
		String[] values = line.split(",", -1);
		event.setFunctionCode(654112);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				// The fund account must equal the USER_ID stored in this event rather than a
				// remark argument.
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && event.getStr(MxDict.USER_ID).equals(value);
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 3:
				isMatch = RegexUtils.isOPERATE_TYPE(value);
				event.setDesc("OPERATE_TYPE'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("HOLDER_ACC_NO'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("SEC_VOL'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isREMARK(value) || value.isEmpty();
				event.setDesc("REMARK'format is error!");
				break;
			// Fields past the eighth fall into default, leave isMatch false and fail the line.
			default:
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		if (count != 8) {
			String log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	/**
	 * @param event
	 *            函数调用的结果
	 * @return 输出行
	 */
	public static String packLine(MEvent event) {
		// Only the code and description are written, with no account or transfer fields.
		return String.format("%d,%s", event.getCode(), event.getDesc());
	}
}

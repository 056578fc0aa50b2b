/*
 * Builds and validates limit-sell query lines of exactly eight fields, where field n sits at array
 * index n-1 and field 1 is never read. build copies fields 2 to 8 into the event under the
 * LIMIT_SELL_QUERY code. The two regexMatchLine forms check each field with RegexUtils and also
 * require field 2 to equal the login account, taken from remark[0] in the array form and from
 * MxDict.USER_ID on the event in the other. packLine writes the query result back as a four-column
 * line.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class LimitSellQuery {

	/*
	 * *********************************************
	 * 				报盘加工(build)
	 * *********************************************
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.LIMIT_SELL_QUERY);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty()) {
				continue;
			}
			switch (i + 1) {
			case 2:
				event.put("fund_acct", value);
				break;
			case 3:
				event.put("market_code", value);
				break;
			case 4:
				event.put("holder_acc_no", value);
				break;
			case 5:
				event.put("Bsflag", value);
				break;
			case 6:
				event.put("sec_code", value);
				break;
			case 7:
				// Only entrust_method and price are converted. A blank field 7 is skipped by the
				// check above, so entrust_method is then absent rather than zero.
				event.put("entrust_method", StringUtils.parseInt(value));
				break;
			case 8:
				event.put("price", StringUtils.parseDouble(value, 3));
				break;
			default:
				break;
			}
		}

		event.setOK();
		return event;
	}

	/*
	 * *********************************************
	 * 				报盘效验(regexMatchLine)
	 * *********************************************
	 * remark[0] 为登录资金账号，第 2 字段须与之相同
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();

		event.setFunctionCode(TranCode.LIMIT_SELL_QUERY);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				// remark must hold at least one element, or reading remark[0] throws
				// ArrayIndexOutOfBoundsException once field 2 is reached. The && skips the
				// comparison when the format check fails.
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && value.equals(remark[0]);
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 3:
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("HOLDER_ACC_NO'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isBS_FLAG(value);
				event.setDesc("BS_FLAG'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 7:
				// An empty field 7 passes even if isENTRUST_METHOD rejects it, because the empty
				// test is or-ed in.
				isMatch =  RegexUtils.isENTRUST_METHOD(value) || value.isEmpty();
				event.setDesc("ENTRUST_METHOD'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isPRICE(value);
				event.setDesc("PRICE'format is error!");
				break;
			// Any field past 8 leaves isMatch false. A ninth field therefore fails the line with
			// 999984 and the description left by field 8, before the count check is reached.
			default:
				break;
			}
			if(!isMatch) {
				String log = String.format("line[%d] field[%d] %s",new Object[] { pos, count, event.getDesc() });
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// Only eight fields get through. Longer lines are already rejected in the loop, so this
		// test catches short ones, such as a seven-field line ending with count 7.
		if (count != 8) {
			String log = String.format("line %d field counts error", new Object[] { pos });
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
		// Limit -1 keeps trailing empties, so a line ending in a comma adds one more field to the
		// count.
		String[] values = line.split(",", -1);
		event.setFunctionCode(TranCode.LIMIT_SELL_QUERY);
		for (int i = 1; i < values.length; i++) {
			 count = i + 1;
			 String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				// The account is compared with MxDict.USER_ID on the event itself, so the caller
				// must put the login id there before this runs.
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && event.getStr(MxDict.USER_ID).equals(value);
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
				break;
			case 3:
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("HOLDER_ACC_NO'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isBS_FLAG(value);
				event.setDesc("BS_FLAG'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 7:
				isMatch =  RegexUtils.isENTRUST_METHOD(value) || value.isEmpty();
				event.setDesc("ENTRUST_METHOD'format is error!");
				break;
			case 8:
				// This form checks the price with isDOUBLE_POSITIVE, whereas the array form uses
				// isPRICE, so the two forms apply different price rules.
				isMatch = RegexUtils.isDOUBLE_POSITIVE(value);
				event.setDesc("PRICE'format is error!");
				break;
			default:
				break;
			}
			if(!isMatch) {
				String log = String.format("line[%d] field[%d] %s",new Object[] { pos, count, event.getDesc() });
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		if (count != 8) {
			String log = String.format("line %d field counts error", new Object[] { pos });
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}

		event.setOK();
		return event;
	}

	public static String packLine(MEvent event) {
		// avl_vol is read as a string and parsed to int to fill the %d slot; fund_acct is the last
		// column.
		return String.format("%d,%s,%d,%s", new Object[] { event.getCode(), event.getDesc(), StringUtils.parseInt(event.getStr("avl_vol")), event.getStr("fund_acct") });
	}
}

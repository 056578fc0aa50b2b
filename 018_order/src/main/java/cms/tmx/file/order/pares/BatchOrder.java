/*
 * Parses and checks lines of an ordinary batch-order file in the same way as the margin parser,
 * but with thirteen field positions that add a password and an order count ahead of the market
 * fields. regexMatchLine validates a comma-split line, and build copies each non-blank field from
 * 2 to 13 into the event. packLine renders a processed event as a ten-column result row.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class BatchOrder {

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.BATCH_ORDER);
		// Index 0 is skipped; i + 1 is the 1-based field number used by the cases.
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			// Blank values are skipped, so an empty password or optional field leaves its key
			// unset.
			if (value.isEmpty() || value.equals(""))
				continue;
			switch (i + 1) {
			case 2:
				event.put("fund_acct", value);
				break;
			case 3:
				event.put("pwd", value);
				break;
			case 4:
				// order_count, price and count become numbers; the other fields are stored as
				// trimmed text.
				event.put("order_count", StringUtils.parseInt(value));
				break;
			case 5:
				event.put("market_code", value);
				break;
			case 6:
				event.put("price", StringUtils.parseDouble(value, 3));
				break;
			case 7:
				event.put("Bsflag", value);
				break;
			case 8:
				event.put("count", StringUtils.parseInt(value));
				break;
			case 9:
				event.put("sec_code", value);
				break;
			case 10:
				event.put("holder_acc_no", value);
				break;
			// Field 11 fills cl_list_id only; cl_order_id comes from field 12 alone.
			case 11:
				event.put("cl_list_id", value);
				break;
			case 12:
				event.put("cl_order_id", value);
				break;
			case 13:
				event.put("portfolio_id", value);
				break;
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
		event.setFunctionCode(TranCode.BATCH_ORDER);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
				break;
			case 3:
				// The password may be empty; any non-empty value must match isPWD.
				isMatch = RegexUtils.isPWD(value)||value.isEmpty();
				event.setDesc("TRADE_PASSWORD'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("ORDER_COUNT'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isPRICE(value);
				event.setDesc("PRICE'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isENTRUST_BS(value);
				event.setDesc("ENTRUST_BS'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error!");
				break;
			case 9:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 10:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			case 11:
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error!");
			case 12:
				isMatch = RegexUtils.isCLIENT_LIST_SEQ(value)||value.isEmpty();
				event.setDesc("CL_LIST_ID'format is error!");
				break;
			case 13:
				// Field 13 is optional in two ways: it may be empty, and a 12-field line passes
				// the count check without it.
				isMatch = RegexUtils.isPORTFOLIO_ID(value)||value.isEmpty();
				event.setDesc("PORTFOLIO_ID'format is error!");
				break;
			default:
				// Fields past 13 are accepted unchecked.
				isMatch = true;
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// At least 12 fields are required; for example an 11-value line ends with count 11 and
		// returns 999983.
		if (count < 12) {
			String log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	public static String packLine(MEvent event) {
		// Uses the same ten-column layout as the margin result row: code, description, success and
		// fail counts, batch number, account, pos, contract number, error code and client_seq.
		return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s", event.getCode(), event.getDesc(),
				event.getStr("entrust_suc_counts"), event.getStr("fail_count"), event.getStr("batch_sno"),
				event.getStr("fund_acct"), event.getStr("pos"), event.getStr("contract_no"), event.getStr("err_code"),
				event.getStr("client_seq"));
	}
}

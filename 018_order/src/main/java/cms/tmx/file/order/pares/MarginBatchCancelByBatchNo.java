/*
 * Builds and validates margin batch-cancel lines, where field n is array index n-1 and field 1 is
 * not read. build stores non-empty fields 2 to 5 under the MARGIN_BATCH_CANCEL_BY_BATCH_NO code.
 * regexMatchLine puts func_no 620051 and checks each field, stopping at the first failure with
 * 999984, or setting 999983 for a line under three fields.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class MarginBatchCancelByBatchNo {

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty()) {
				continue;
			}
			switch (i + 1) {
			case 2: // 资金账号
				event.put("fund_acct", value);
				break;
			case 3: // 批次号
				event.put("batch_leg_sno", value);
				break;
			case 4:
				event.put("cl_list_id", value);
				break;
			case 5: // 客户委托流水号
				event.put("cl_order_id", value);
				break;
			default:
				break;
			}
		}

		event.setOK();
		return event;
	}

	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		event.put("func_no", 620051);

		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			// Only field 2 must match a pattern; fields 3 to 5 pass when empty, and fields past 5
			// always pass.
			switch (count) {
			case 2:
				// Only the account format is checked; this method compares no login account
				// despite the wording of the description.
				isMatch = RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("FUND_ACCOUNT'format is error! or account doesn't match longin account!");
				break;
			case 3:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isENG_NUM_20(value);
				}
				event.setDesc("BATCH_LEG_SNO'format is error!");
				break;
			case 4:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isCLIENT_SEQ(value);
				}
				event.setDesc("CL_LIST_ID'format is error!");
				break;
			case 5:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isCLIENT_SEQ(value);
				}
				event.setDesc("CL_ORDER_ID'format is error!");
				break;
			default:
				isMatch = true;
				break;
			}

			if(!isMatch) {
				String log = String.format("line[%d] field[%d] %s",new Object[] { pos, count, event.getDesc() });
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// A line needs the fund account and the batch field. A two-element array ends with count 2
		// and is rejected, while three elements with an empty batch field pass this test.
		if (count < 3) {
			String log = String.format("line %d field counts error", new Object[] { pos });
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}

		event.setOK();
		return event;
	}
}

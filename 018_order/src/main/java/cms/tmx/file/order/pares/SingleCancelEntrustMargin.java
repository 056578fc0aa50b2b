/*
 * Validates one comma-separated margin order-cancel line and maps it into an event carrying the
 * cancel transaction code. A regexMatchLine overload checks the line first, taking values from an
 * array or from the event's "file.line" and "format.current.line.pos" entries. build then copies
 * the non-blank fields into named keys, and packLine writes the result line. Only fields 2 to 4
 * carry data; the first field and any past the fourth are never checked or copied.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import javax.inject.Inject;
import javax.inject.Named;

public class SingleCancelEntrustMargin {
	/**
	 * Read only by the event-based regexMatchLine, where the fund account must equal this event's
	 * USER_ID.
	 */
	@Inject
	@Named(value = MxDict.CORE_EVENT)
	private static MEvent eCore;

	/**
	 * Index i is field i+1, so values[1..3] become fund_acct, entrust_no and client_seq. A field
	 * that is blank after trimming is left out, not stored empty.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.SINGLE_ENTRUST_CANCEL_MARGIN);
		for (int i = 0; i < values.length; i++) {
			String value = values[i].trim();
			if (!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
				case 2:
					event.put("fund_acct", value);
					break;
				case 3:
					event.put("entrust_no", value);
					break;
				case 4:
					event.put("client_seq", value);
					break;
				}
			}
		}
		event.setOK();
		return event;
	}

	/**
	 * @param values
	 *            每个字段的值
	 * @param pos
	 *            行号
	 * @param remark
	 *            预留
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.SINGLE_ENTRUST_CANCEL_MARGIN);
		// Starting at index 1 skips the first field. count ends as the 1-based position of the
		// last field and drives the length check after the loop.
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
				// Entrust number and client sequence may be empty; only a non-empty value is
				// format-checked.
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isENG_NUM_20(value);
				}
				event.setDesc("ENTRUST_NO_OLD'format is error!");
				break;
			case 4:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isCLIENT_SEQ(value);
				}
				event.setDesc("CLIENT_SEQ'format is error!");
				break;
			default:
				isMatch = true;
				break;
			}
			if (!isMatch) {
				// The field number printed is the 0-based index i, so a bad fund account in
				// position 2 shows as field[1].
				String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// Fewer than three fields fails with 999983. A one-element array skips the loop and leaves
		// count at 0.
		if (count < 3) {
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
		// A limit of -1 keeps trailing empty strings, so a line ending in a comma still counts its
		// blank last field.
		String[] values = line.split(",", -1);
		event.setFunctionCode(TranCode.SINGLE_ENTRUST_CANCEL_MARGIN);
		// This loop starts at 0 and does not trim, so surrounding spaces reach the format checks.
		// Field 1 falls into default and is accepted.
		for (int i = 0; i < values.length; i++) {
			count = i + 1;
			String value = values[i];
			boolean isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && eCore.getStr(MxDict.USER_ID).equals(value);
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 3:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isENG_NUM_20(value);
				}
				event.setDesc("ENTRUST_NO_OLD'format is error!");
				break;
			case 4:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isCLIENT_SEQ(value);
				}
				event.setDesc("CLIENT_SEQ'format is error!");
				break;
			default:
				isMatch = true;
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		if (count < 3) {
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
		String line = String.format("%d,%s,%s,%s", event.getCode(), event.getDesc(),
				event.getStr("withdraw_no"), event.getStr("fund_acct"));
		return line;
	}
}

/*
 * Turns one comma-separated instruction-cancel line into an MEvent and checks its format, using
 * the field number (array index plus one) to pick the key or the rule, so field 1 is never read.
 * build copies the non-empty fields 2 to 4 into keys under the INSTRUCTION_REVOKE function code.
 * The two regexMatchLine forms apply the same per-field checks: one works on a pre-split array,
 * the other on the line and position held in a caller's event. Both stop at the first bad field
 * with code 999984, or set 999983 when fewer than four fields are present.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class InstructionCancel {

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.INSTRUCTION_REVOKE);
		// Index i holds field i+1. Blank fields are skipped rather than stored as empty strings,
		// so a blank field leaves its key absent from the event.
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty()) {
				continue;
			}
			switch (i + 1) {
			case 2:
				event.put("INSTRUCTION_ID", value);
				break;
			case 3:
				event.put("invest_id", value);
				break;
			case 4:
				event.put("cl_instruction_id", value);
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

		event.setFunctionCode(TranCode.INSTRUCTION_REVOKE);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			// Each case sets the description before the result is tested, so a failure report
			// carries the text for the field that failed. Fields past 4 always pass.
			switch (count) {
			case 2:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isENG_NUM(value);
				}
				event.setDesc("INSTRUCTION_ID'format is error!");
				break;
			case 3:
				// Field 3 has no empty-value branch, so whether a blank invest id passes rests on
				// RegexUtils.isFUND_ACCOUNT alone.
				isMatch = RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("INVEST_ID'format is error!");
				break;
			case 4:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isCLIENT_LIST_SEQ(value);
				}
				event.setDesc("CL_INSTRUCTION_ID'format is error!");
				break;
			default:
				isMatch = true;
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", new Object[] { pos, count, event.getDesc() });
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// count holds the last field number reached. A three-value array ends with count 3 and is
		// rejected here; fields beyond 4 are allowed.
		if (count < 4) {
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
		// Limit -1 keeps trailing empty fields, so "X,A1,123," splits into four values and counts
		// as four fields, with field 4 empty and accepted.
		String[] values = line.split(",", -1);

		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isENG_NUM(value);
				}
				event.setDesc("INSTRUCTION_ID'format is error!");
				break;
			case 3:
				isMatch = RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("INVEST_ID'format is error!");
				break;
			case 4:
				if (StringUtils.isEmpty(value)) {
					isMatch = true;
				} else {
					isMatch = RegexUtils.isCLIENT_LIST_SEQ(value);
				}
				event.setDesc("CL_INSTRUCTION_ID'format is error!");
				break;
			default:
				isMatch = true;
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", new Object[] { pos, count, event.getDesc() });
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		if (count < 4) {
			String log = String.format("line %d field counts error", new Object[] { pos });
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}

		event.setOK();
		return event;
	}

}

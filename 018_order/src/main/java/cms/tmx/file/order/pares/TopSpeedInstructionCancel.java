/*
 * Turns one comma-split line of a top-speed instruction cancel record into an MEvent and checks
 * the format of its fields. Index 0 of the value array is always skipped. Indexes 1 to 3 are read
 * as columns 2 to 4: instruction id, invest id and client instruction id. Any later columns are
 * ignored. build only copies non-blank columns and always marks the event OK, so it does no
 * checking of its own; the two regexMatchLine overloads apply the same rules and differ only in
 * where the line and its number come from.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class TopSpeedInstructionCancel {

	/**
	* 
	* @Title: build 
	* @Description: 生成一个内部标准事件
	* @param values
	* @return
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		
		event.setFunctionCode(TranCode.TOP_SPEED_INSTRUCTION_REVOKE);

		for (int i = 1; i < values.length; i++) {

			String value = values[i].trim();

			// Blank columns are left out of the event instead of being stored as empty strings, so
			// a later lookup of that key finds nothing.
			if (!value.isEmpty()) {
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

				}

			}

		}

		event.setOK();
		return event;

	}

	/**
	* 
	* @Title: regexMatchLine 
	* @Description: 校验一行撤单字段的格式
	* @param values
	* @param pos
	* @param remark
	* @return
	 */
	public static MEvent regexMatchLine(String[] values, int pos,
			String... remark) {
		boolean isMatch;
		int count = 0;
		String log;

		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.TOP_SPEED_INSTRUCTION_REVOKE);

		for (int i = 1; i < values.length; i++) {

			// count is the 1-based column number, so index 1 is column 2. After a full pass it
			// equals values.length, which the column-count check below relies on.
			count = i + 1;
			String value = values[i].trim();

			isMatch = false;

			switch (count) {

			// Columns 2 and 4 may be blank. Column 3 has no blank exemption and is always passed
			// to the fund account check.
			case 2:

				if (StringUtils.isEmpty(value)) {
					isMatch = true;

				} else {
					isMatch = RegexUtils.isENG_NUM(value);
				}
				// The message is set before the result is known. On failure it names the column
				// that failed and is then wrapped with the line and field numbers, e.g. "line[5]
				// field[3] INVEST_ID'format is error!".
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
					isMatch = RegexUtils.isCLIENT_SEQ(value);
				}
				event.setDesc("CL_INSTRUCTION_ID'format is error!");

				break;

			default:
				isMatch = true;
				break;

			}

			if (!isMatch) {
				log = String.format("line[%d] field[%d] %s", pos, count,
						event.getDesc());
			
				
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// A line with fewer than four values gets 999983. For example, three values leave count at
		// 3, and a single value leaves it at 0. A format error found in the loop returns first
		// with 999984.
		if (count < 4) {
			log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;

		}

		event.setOK();
		return event;

	}

	
	/**
	* 
	* @Title: regexMatchLine 
	* @Description: 校验事件中当前行撤单字段的格式
	* @param event
	* @return
	 */
	public static MEvent regexMatchLine(MEvent event) {
		boolean isMatch;
		int count = 0;
		String log;
		// The line number and raw line must already be in the event. The same event is changed and
		// returned, not a new one.
		int pos = event.getInt("format.current.line.pos");
		String line = event.getStr("file.line");
		// The -1 limit keeps trailing empty columns, so "A,B,C," gives four values and passes the
		// column count check with a blank column 4.
		final String[] values = line.split(",", -1);

		for (int i = 1; i < values.length; i++) {

			count = i + 1;
			String value = values[i].trim();

			isMatch = false;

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
					isMatch = RegexUtils.isCLIENT_SEQ(value);
				}
				event.setDesc("CL_INSTRUCTION_ID'format is error!");

				break;

			default:
				isMatch = true;
				break;

			}

			if (!isMatch) {
				log = String.format("line[%d] field[%d] %s", pos, count,
						event.getDesc());

				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		if (count < 4) {
			log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;

		}

		event.setOK();
		return event;

	}
	
}

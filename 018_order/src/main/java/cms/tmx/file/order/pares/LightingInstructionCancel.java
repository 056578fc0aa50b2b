/*
 * Builds and validates lighting instruction-cancel lines from two static tables keyed by field
 * number (array index plus one). BUILDER_MAP gives the event key for fields 2 to 6, and MATHER_MAP
 * gives the pattern for each of them. build stores non-empty fields through their builders under
 * the LIGHTING_INSTRUCTION_REVOKE code. The array form of regexMatchLine checks every field
 * against MATHER_MAP, while the event form checks fields 2 and 3 with it and field 4 with
 * RegexUtils; both reject the first bad field with 999984 and a line under four fields with
 * 999983.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.file.order.utils.builder.FieldBuilder;
import cms.tmx.file.order.utils.builder.StringFieldBuilder;
import cms.tmx.file.order.utils.matcher.RegexMatcher;
import cms.tmx.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class LightingInstructionCancel {

	/**
	 * Field 2 is the invest id and field 3 the instruction id here, the reverse of the order
	 * InstructionCancel uses.
	 */
	private static final Map<Integer, FieldBuilder> BUILDER_MAP;

	static {
		// The anonymous HashMap subclass fills itself in an instance initializer; the
		// serialVersionUID is declared because HashMap is Serializable.
		BUILDER_MAP = new HashMap<Integer, FieldBuilder>(16) {
			private static final long serialVersionUID = 1L;
			{
				put(2, new StringFieldBuilder("invest_id"));
				put(3, new StringFieldBuilder("INSTRUCTION_ID"));
				put(4, new StringFieldBuilder("cl_instruction_id"));
				put(5, new StringFieldBuilder("order_id"));
				put(6, new StringFieldBuilder("cl_order_id"));
			}
		};
	}

	/**
	 * Each matcher gets a pattern, a boolean flag and a field label; regexMatchLine treats a field
	 * with no entry as passing.
	 */
	private static final Map<Integer, RegexMatcher> MATHER_MAP;

	static {
		MATHER_MAP = new HashMap<Integer, RegexMatcher>(16) {
			private static final long serialVersionUID = 1L;
			{
				put(2, new RegexMatcher("^[0-9]+$", false, "INVEST_ID"));
				put(3, new RegexMatcher("^[A-Za-z0-9]{1,16}$", true, "INSTRUCTION_ID"));
				put(4, new RegexMatcher("[^\\|]{1,30}$", true, "CL_INSTRUCTION_ID"));
				put(5, new RegexMatcher("[^\\|]{1,30}$", true, "ORDER_ID"));
				put(6, new RegexMatcher("[^\\|]{1,30}$", true, "CL_ORDER_ID"));
			}
		};
	}

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.LIGHTING_INSTRUCTION_REVOKE);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty()) {
				continue;
			}
			// A field number with no builder (1, or 7 onward) is dropped without error.
			FieldBuilder fieldBuilder = BUILDER_MAP.get(i + 1);
			if (fieldBuilder != null) {
				event.put(fieldBuilder.getKey(), fieldBuilder.build(value));
			}
		}

		event.setOK();
		return event;
	}

	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();

		event.setFunctionCode(TranCode.LIGHTING_INSTRUCTION_REVOKE);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			// Fields 7 and above have no matcher and pass, so only fields 2 to 6 can fail the
			// line.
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

		// The array form needs at least four fields; fields 5 and 6 are checked only when present.
		if (count < 4) {
			String log = String.format("line %d field counts error", new Object[] { pos });
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}

		event.setOK();
		return event;
	}

	/**
	 * This form validates fields 2 and 3 with MATHER_MAP, field 2 as the invest id and field 3 as
	 * the instruction id, as the array form does; field 4 is checked through RegexUtils.
	 */
	public static MEvent regexMatchLine(MEvent event) {
		int count = 0;
		// This form works on the caller's event and, unlike the array form, sets no function code.
		int pos = event.getInt("format.current.line.pos");
		String line = event.getStr("file.line");
		String[] values = line.split(",", -1);

		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			boolean isMatch = false;
			// Fields past 4 pass here, so order_id and cl_order_id (fields 5 and 6) go unchecked
			// in this form, even though MATHER_MAP has patterns for them.
			switch (count) {
			case 2:
				// MATHER_MAP holds keys 2 and 3, so these lookups never return null.
				isMatch = MATHER_MAP.get(count).match(value);
				event.setDesc("INVEST_ID'format is error!");
				break;
			case 3:
				isMatch = MATHER_MAP.get(count).match(value);
				event.setDesc("INSTRUCTION_ID'format is error!");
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

/*
 * Handles the current-day instruction query. build only tags an event with the
 * CUR_DAY_INSTRUCTION_QUERY function code, and both regexMatchLine forms accept every line and put
 * func_no 500011. packLine turns a result event back into a comma-separated line of code,
 * description and fourteen instruction columns.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;

public class InstructionQuery {

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CUR_DAY_INSTRUCTION_QUERY);
		// The loop stores nothing, so no field of the line reaches the event; the query carries
		// only its function code.
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty()) {
				continue;
			}

			if (value.equals("")){

			}

		}

		event.setOK();
		return event;
	}

	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		// The values, position and remark are not read, so every call returns a success event.
		MEvent event = new MEvent();

		event.put("func_no", 500011);
		event.setOK();
		return event;


	}

	public static MEvent regexMatchLine(MEvent event) {

		event.put("func_no", 500011);
		event.setOK();

		return event;
	}

	/**
	 * The format has one placeholder per argument, so code, description and every key appear.
	 */
	public static String packLine(MEvent event) {
		// Count, progress, cumulative amount and average price are read as long or double and
		// printed through %s, so they appear in Java's toString form, e.g. 100 or 1.5.
		String line = String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
				new Object[] {
						event.getCode(),
						event.getDesc(),
						event.getStr("INSTRUCTION_ID"),
						event.getStr("INSTRUCTION_BELONG_TO"),
						event.getStr("INSTRUCTION_TYPE"),
						event.getStr("INSTRUCTION_TARGET_NAME"),
						event.getLong("INSTRUCTION_COUNT"),
						event.getStr("INSTRUCTION_PRICE"),
						event.getStr("INSTRUCTION_SIDE"),
						event.getDouble("INSTRUCTION_PROGRESS"),
						event.getDouble("INSTRUCTION_CUM_AMOUNT"),
						event.getDouble("INSTRUCTION_AVG_PRICE"),
						event.getStr("INSTRUCTION_STATUS"),
						event.getStr("INSTRUCTION_BEGIN"),
						event.getStr("INSTRUCTION_END"),
						event.getStr("INSTRUCTION_REMARK")
				});
		return line;
	}

}

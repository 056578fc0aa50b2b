/*
 * Handles capital-information query lines (TranCode.CAPITAL_INFO_QUERY). It validates a line,
 * builds a request event keyed by fund_acct and portfolio_id, and formats a result event back into
 * one comma-separated output line. There are two validators. One takes a line that is already
 * split. The other reads the line and its position from the event itself and also requires the
 * fund account to equal the event's user id.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryCapital {

	/**
	 * Only fields 2 and 3 are read, and a blank one leaves its key unset.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CAPITAL_INFO_QUERY);

		for (int i = 1; i < values.length; ++i) {
			String value = values[i].trim();
			if (!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
				case 2:
					event.put("fund_acct", value);
					break;
				case 3:
					event.put("portfolio_id", value);
					break;
				default:
					break;
				}
			}
		}
		event.setOK();
		return event;
	}

	/**
	 * remark is not read. In a failure message the field number is the array index i, not count,
	 * so a bad portfolio id in values[2] is reported as field[2].
	 */
	public static MEvent regexMatchLine(String[] values,int pos,String[] remark){
		
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CAPITAL_INFO_QUERY);
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch(count){ 
				case 2: 
					isMatch=RegexUtils.isFUND_ACCOUNT(value);
					event.setDesc("FUND_ACCOUNT\'format "
							+ " is error or account doesn't match longin account!");
					break;
				case 3:
					isMatch=RegexUtils.isPORTFOLIO_ID(value)|| value.isEmpty();
					event.setDesc("PORTFOLIO_ID\' format is error!");
					break;
				default:isMatch=true;
					break;
			}
			if( !isMatch ){
				String log = String.format("line[%d] field[%d] %s",pos,i,event.getDesc());
                event.setDesc(log);
				event.setCode(999984);
                return event;
            }
			
		}
		
		// Any line with at least one field after the first reaches this check with count 2 or more
		// and passes. Only a single-field line leaves count at 0 and returns 999983.
		if( count < 2 ){
			String log = String.format("line %d field counts error",pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        } 
		event.setOK();
		
		return event;
	}

	/*
	 * Validates the line held in the event; the fund account must match the logged-in user
	 * and any field beyond the second is rejected.
	 */
	public static MEvent regexMatchLine(MEvent event ){
		
		int count = 0;
		int pos = event.getInt("format.current.line.pos");
		String line = event.getStr("file.line");
		// The limit of -1 keeps trailing empty strings, so "Q,acct," splits into three values and
		// the empty third field is seen and rejected.
		String []values = line.split(",",-1);
		
		event.setFunctionCode(TranCode.CAPITAL_INFO_QUERY);
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch(count){ 
				case 2: 
					// equals is evaluated only after the format check passes.
					isMatch=RegexUtils.isFUND_ACCOUNT(value) &&
					event.getStr(MxDict.USER_ID).equals(value);
					event.setDesc("FUND_ACCOUNT\'format is error!");
					break;
				default:
					break;
			}
			if( !isMatch ){
				String log = String.format("line[%d] field[%d] %s",pos,i,event.getDesc());
                event.setDesc(log);
				event.setCode(999984);
                return event;
            }
			
		}
		
		if( count != 2 ){
			String log = String.format("line %d field counts error",pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        } 
		event.setOK();
		
		return event;
	}

	/**
	 * Writes the code, the description and eight event values in a fixed order. balance goes
	 * through StringUtils.parseDouble and is printed with two decimals; every other value is
	 * written as getStr returns it.
	 */
	public static String packLine(MEvent event){
		
		return  String.format("%d,%s,%s,%s,%s,%.2f,%s,%s,%s,%s",
				event.getCode(),
				event.getDesc(),
				event.getStr("fund_acct"),
				event.getStr("currency_type"),
				event.getStr("fund_day_start"),
				StringUtils.parseDouble( event.getStr("balance"), 3),
				event.getStr("fund_acc_no"),
				event.getStr("frozen_amt"),
				event.getStr("transfer_in_amt"), 
				event.getStr("transfer_out_amt")  );
	}
	
}

/*
 * Handles deal queries with function code 630006. It validates an order-file line, builds a
 * request event from the line's non-blank columns, and formats a result event into a 22-column
 * output line. The array validator accepts eleven or more fields. The event-based validator reads
 * the line from "file.line", demands exactly eleven fields, and requires the fund account to equal
 * the event's user id. Both validators stop at the first bad field with code 999984 and use 999983
 * for a wrong field count.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryDeal {


	/**
	 * batch_sno, query_flag and query_count are converted with StringUtils.parseInt; the other
	 * fields stay as trimmed strings. Blank columns are omitted rather than stored as empty
	 * values, and columns past the twelfth are ignored.
	 */
	public static MEvent build(String[] values ){
		
		MEvent event = new MEvent();
		event.setFunctionCode( 630006 );
		for( int i = 1; i < values.length; ++i )
		{
			String value = values[i].trim();
			if( !value.isEmpty() && !value.equals("") ){
				switch(i+1){
					case 2:
						event.put( "fund_acct", value );
						break;
					case 3:
						event.put( "market_code", value );
						break;
					case 4:
						event.put( "holder_acc_no", value );
						break;
					case 5:
						event.put( "contract_no", value );
						break;
					case 6:
						event.put( "bs", value);
						break;
					case 7:
						event.put( "batch_sno", StringUtils.parseInt(value) );
						break;
					case 8:
						event.put( "sec_code", value );
						break;
					case 9:
						event.put( "query_flag", StringUtils.parseInt(value) );
						break;
					case 10:
						event.put( "query_index", value );
						break;
					case 11:
						event.put( "query_count", StringUtils.parseInt(value) );
						break;
					case 12:
						event.put( "portfolio_id", value );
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
	 * remark is unused. Each case records a description before its test, so a failure names the
	 * column. The field number reported is i, which is one less than the column number the cases
	 * switch on.
	 */
	public static MEvent regexMatchLine(String[] values,int pos,String... remark){
		
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode( 630006 );
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch(count){ 
				case 2: 
					isMatch=RegexUtils.isFUND_ACCOUNT(value);
					event.setDesc("FUND_ACCOUNT\'format"
							+ " is error or account doesn\'t match longin account!!");
					break;
				case 3:
					isMatch=RegexUtils.isFUND_MARKET(value)|| value.isEmpty();
					event.setDesc("MARKET\'format"
							+ " is error!");
					break;
				case 4:
					isMatch=RegexUtils.isSTOCKHOLDER_CODE(value)|| value.isEmpty();
					event.setDesc("STOCKHOLDER_CODE\'format"
							+ " is error!");
					break;
				case 5:
					isMatch=RegexUtils.isCONTRACT_NO(value)|| value.isEmpty();
					event.setDesc("CONTRACT_NO\'format"
							+ " is error!");
					break;
				case 6:
					isMatch=RegexUtils.isBS_FLAG(value)|| value.isEmpty();
					event.setDesc("BS_FLAG\'format"
							+ " is error!");
					break;
				case 7:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value)|| value.isEmpty();
					event.setDesc("BATCH_NO\'format"
							+ " is error!");
					break;
				case 8:
					isMatch=RegexUtils.isSTOCK_CODE(value)|| value.isEmpty();
					event.setDesc("STOCK_CODE\'format"
							+ " is error!");
					break;
				case 9:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value)|| value.isEmpty();
					event.setDesc("QUERY_FLAG\'format"
							+ " is error!");
					break;
				case 10:
					isMatch=RegexUtils.isQUERY_INDEX(value)|| value.isEmpty();
					event.setDesc("QUERY_INDEX\'format"
							+ " is error!");
					break;
				case 11:
					// In this variant the query count is the one field besides the fund account
					// that may not be blank. The event-based variant lets it be empty.
					isMatch=RegexUtils.isINTEGER_POSITIVE(value);
					event.setDesc("QUERY_COUNTS\'format"
							+ " is error!");
					break;
				case 12:
					isMatch=RegexUtils.isPORTFOLIO_ID(value)|| value.isEmpty();
					event.setDesc("PORTFOLIO_ID\'format"
							+ " is error!");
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
		
		// At least eleven fields are required, so the query count column must exist. A twelfth
		// field, the portfolio id, is checked when present, and any further columns pass through
		// the default case.
		if( count < 11 ){
			String log = String.format("line %d field counts error",pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        } 
		event.setOK();
		
		return event;
	}

	/**
	 * Validates the line held in the event; the fund account must match the logged-in user
	 * and any field beyond the eleventh is rejected.
	 */
	public static MEvent regexMatchLine(MEvent event){
		
		int count = 0;
		int pos = event.getInt("format.current.line.pos");
		String line = event.getStr("file.line");
		// The limit of -1 keeps trailing blanks, so "D,acct,,,,,,,,," still counts eleven fields
		// and passes if acct matches the user id.
		String []values = line.split(",",-1);
		event.setFunctionCode( 630006 );
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch(count){ 
				case 2: 
					// equals runs only after the account format matches. A user-id mismatch
					// produces the same description as a bad format.
					isMatch=RegexUtils.isFUND_ACCOUNT(value) && 
					event.getStr(MxDict.USER_ID).equals(value);
					event.setDesc("FUND_ACCOUNT\'format is error!");
					break;
				case 3:
					isMatch=RegexUtils.isFUND_MARKET(value)|| value.isEmpty();
					event.setDesc("MARKET\'format"
							+ " is error!");
					break;
				case 4:
					isMatch=RegexUtils.isSTOCKHOLDER_CODE(value)|| value.isEmpty();
					event.setDesc("STOCKHOLDER_CODE\'format"
							+ " is error!");
					break;
				case 5:
					isMatch=RegexUtils.isCONTRACT_NO(value)|| value.isEmpty();
					event.setDesc("CONTRACT_NO\'format"
							+ " is error!");
					break;
				case 6:
					isMatch=RegexUtils.isBS_FLAG(value)|| value.isEmpty();
					event.setDesc("BS_FLAG\'format"
							+ " is error!");
					break;
				case 7:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value)|| value.isEmpty();
					event.setDesc("BATCH_NO\'format"
							+ " is error!");
					break;
				case 8:
					isMatch=RegexUtils.isSTOCK_CODE(value)|| value.isEmpty();
					event.setDesc("STOCK_CODE\'format"
							+ " is error!");
					break;
				case 9:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value)|| value.isEmpty();
					event.setDesc("QUERY_FLAG\'format"
							+ " is error!");
					break;
				case 10:
					isMatch=RegexUtils.isQUERY_INDEX(value)|| value.isEmpty();
					event.setDesc("QUERY_INDEX\'format"
							+ " is error!");
					break;
				case 11:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value)|| value.isEmpty();
					event.setDesc("QUERY_COUNTS\'format"
							+ " is error!");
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
		
		// Shorter lines end here: a ten-field line that lacks the query count column returns
		// 999983.
		if( count != 11 ){
			String log = String.format("line %d field counts error",pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        } 
		event.setOK();
		
		return event;
	}

	/**
	 * Writes the code and the description, then twenty event values in a fixed column order.
	 * Unlike QueryCapital.packLine, every value is written as the getStr string with no number
	 * formatting.
	 */
	public static String packLine(MEvent e){
		
		return  String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
				e.getCode(),
				e.getDesc(),
				e.getStr("fund_acct"),
				e.getStr("query_index"),
				e.getStr("contract_no"),
				e.getStr("currency_type"),
				e.getStr("bs"),
				e.getStr("done_no"),
				e.getStr("done_amt"),
				e.getStr("done_price"),
				e.getStr("done_time"),
				e.getStr("done_vol"),
				e.getStr("market_code"),
				e.getStr("sec_code"),
				e.getStr("sec_name"),
				e.getStr("withdraw_flag"),
				e.getStr("done_status"),
				e.getStr("cust_fee"),
				e.getStr("rpt_contract_no"),
				e.getStr("basket_no"),
				e.getStr("exchange_err_code"),
				e.getStr("err_msg"));
	}
	
}

/*
 * Turns one comma-split order-file line into a margin-transfer request event with function code
 * 620050. It also checks each field of such a line before the event is built. regexMatchLine tests
 * fields 2 to 10 against RegexUtils patterns. It returns code 999984 on the first bad field, or
 * 999983 when too few fields are present. build then copies the non-empty fields into named keys.
 * Both methods read values[i] as field i+1, so values[0] is never read.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarginTransfer {
	
	private static Logger logger = LogManager.getLogger(MarginTransfer.class);
	
	/**
	 * Fields that are empty after trimming are left out, so a missing key means the column was
	 * blank. Price goes through StringUtils.parseDouble and count through StringUtils.parseInt;
	 * the other fields stay as strings. Columns past the tenth are ignored.
	 */
	public static MEvent build(String[] values){
		MEvent event = new MEvent();
		event.setFunctionCode( 620050 );
		
		for( int i = 1; i < values.length; ++i )
		{
			String value = values[i].trim();
			if( !value.isEmpty() && !value.equals("") ){
				switch(i+1){
					case 2:
						event.put( "fund_acct", value );
						break;
					case 3:
						event.put( "amount", value );
						break;
					case 4:
						event.put( "market_code", value );
						break;
					case 5:
						event.put( "holder_acc_no", value );
						break;
					case 6:
						event.put( "price", StringUtils.parseDouble(value,3) );
						break;
					case 7:
						event.put( "count", StringUtils.parseInt(value) );
						break;
					case 8:
						event.put( "sec_code", value );
						break;
					case 9:
						event.put( "market_indicator", value );
						break;
					case 10:
						event.put( "client_seq", value );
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
	 * Unlike build, this method stores 620050 under "func_no" instead of setting the function
	 * code. remark is not read. Each case sets a description before its test, so a failure names
	 * the field: a bad holder code in values[4] gives "line[pos] field[5] STOCKHOLDER_CODE'format
	 * is error! ...".
	 */
	public static MEvent regexMatchLine(String[] values,int pos,String... remark){
		
		int count = 0;
		MEvent event = new MEvent();
		event.put( "func_no", 620050 );
		boolean isMatch = false;
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			logger.info(" "+"字段值："+value);
			
			switch(count){ 
				// The fund account (case 2) and the market indicator (case 9) must match their
				// patterns even when blank. Every other field also passes when empty.
				case 2: 
					isMatch=RegexUtils.isFUND_ACCOUNT(value);
					event.setDesc("FUND_ACCOUNT\'format"
							+ " is error or account doesn't match longin account! FUND_ACCOUNT value:"+value);
					break;
				case 3:
					isMatch=RegexUtils.isPRICE(value)|| value.isEmpty();
					event.setDesc("Amount"
							+ " is error! MARKET value:"+value);
					break;
				case 4:
					isMatch=RegexUtils.isFUND_MARKET(value)|| value.isEmpty();
					event.setDesc("MARKET\'format"
							+ " is error! MARKET value:"+value);
					break;
				case 5:
					isMatch=RegexUtils.isSTOCKHOLDER_CODE(value)|| value.isEmpty();
					event.setDesc("STOCKHOLDER_CODE\'format"
							+ " is error! STOCKHOLDER_CODE value:"+value);
					break;
				case 6:
					isMatch=RegexUtils.isPRICE(value)|| value.isEmpty();
					event.setDesc("PRICE\'format"
							+ " is error! PRICE value:"+value);
					break;
				case 7:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value)|| value.isEmpty();
					event.setDesc("COUNT\'format"
							+ " is error! COUNT value:"+value);
					break;
				case 8:
					isMatch=RegexUtils.isSTOCK_CODE(value)|| value.isEmpty();
					event.setDesc("STOCK_CODE\'format"
							+ " is error! STOCK_CODE value:"+value);
					break;
				case 9:
					isMatch=RegexUtils.isMARKET_INDICATOR(value);
					event.setDesc("CLIENT_SEQ\'format"
							+ " is error! CLIENT_SEQ value:"+value);
					break;
				case 10:
					isMatch=RegexUtils.isCLIENT_SEQ(value)|| value.isEmpty();
					event.setDesc("CLIENT_SEQ\'format"
							+ " is error! CLIENT_SEQ value:"+value);
					break;
				default:isMatch=true;
				break;
			}
			if( !isMatch ){
				String log = String.format("line[%d] field[%d] %s",pos,count,event.getDesc());
                event.setDesc(log);
				event.setCode(999984);
                return event;
            }
			
		}
		
		// After the loop, count equals values.length, so a line with fewer than nine fields fails
		// here. Eight fields give count 8 and code 999983. A line with nothing after the first
		// field leaves count at 0.
		if( count < 9 ){
			String log = String.format("格式效验 line %d field counts error",pos);
			logger.info(log);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        } 
		event.setOK();
		
		return event;
	}

	
}

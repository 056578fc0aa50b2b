/*
 * Uses the same two-step scheme to cancel a margin transfer, with function code 620060.
 * regexMatchLine checks fields 2 to 5, and build maps the non-blank ones to fund_acct,
 * holder_acc_no, trans_seq and client_seq. A bad field returns 999984 and a short line returns
 * 999983; either way the description carries the line number pos.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.utils.RegexUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarginTransferCancel {

private static Logger logger = LogManager.getLogger(MarginTransferCancel.class);
	
	/**
	 * Blank columns are skipped, so their keys stay absent. Every value is kept as a trimmed
	 * string, and columns past the fifth are ignored.
	 */
	public static MEvent build(String[] values){
		MEvent event = new MEvent();
		event.setFunctionCode( 620060 );
		for( int i = 1; i < values.length; ++i )
		{
			String value = values[i].trim();
			if( !value.isEmpty() && !value.equals("") ){
				switch(i+1){
					case 2:
						event.put( "fund_acct", value );
						break;
					case 3:
						event.put( "holder_acc_no", value );
						break;
					case 4:
						event.put( "trans_seq", value );
						break;
					case 5:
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
	
	public static MEvent regexMatchLine(String[] values,int pos,String... remark){
		
		int count = 0;
		MEvent event = new MEvent();
		event.put( "func_no", 620060 );
		boolean isMatch = false;
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			logger.info(" "+"字段值："+value);
			
			switch(count){ 
				// The fund account and the holder code must match their patterns even when empty.
				// The trans seq and client seq fields may be blank.
				case 2: 
					isMatch=RegexUtils.isFUND_ACCOUNT(value);
					event.setDesc("FUND_ACCOUNT\'format"
							+ " is error or account doesn't match longin account! FUND_ACCOUNT value:"+value);
					break;
				case 3:
					isMatch=RegexUtils.isSTOCKHOLDER_CODE(value);
					event.setDesc("STOCKHOLDER_CODE\'format"
							+ " is error! STOCKHOLDER_CODE value:"+value);
					break;
				case 4:
					isMatch=RegexUtils.isENG_NUM_20(value)|| value.isEmpty();
					event.setDesc("trans seq\'format"
							+ " is error! trans seq value:"+value);
					break;
				case 5:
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
		
		// At least four fields are needed: "X,acct,holder" gives count 3 and code 999983. The
		// fifth column, client seq, is optional.
		if( count < 4 ){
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

/*
 * Validates and builds contract query lines with function code 640009. Field 2 is the fund account
 * and field 3 is the query count, which build stores as an int via StringUtils.parseInt.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryContract {

	public static MEvent build(String[] values){
		MEvent event = new MEvent();
		event.setFunctionCode( 640009 );

		for( int i = 1; i < values.length; ++i )
		{
			String value = values[i].trim();
			if( !value.isEmpty() && !value.equals("") ){
				switch(i+1){
					case 2:
						event.put( "fund_acct", value );
						break;
					case 3:
						event.put( "query_count", StringUtils.parseInt(value) );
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
		event.setFunctionCode( 640009 );
		for (int i = 1; i < values.length; i++) {
			count = i+1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch(count){ 
				case 2: 
					// The fund account is only checked for being non-empty, with no pattern. The
					// query count in case 3 must be a positive integer and cannot be blank.
					isMatch=!value.isEmpty();
					event.setDesc("FUND_ACCOUNT\'format"
							+ " is error!");
					break;
				case 3:
					isMatch=RegexUtils.isINTEGER_POSITIVE(value);
					event.setDesc("QUERY_COUNT\'format"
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
		
		// At least three fields are needed, and anything after the third passes through the
		// default case. Failure messages number fields by i.
		if( count < 3 ){
			String log = String.format("line %d field counts error",pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        } 
		event.setOK();
		
		return event;
	}
	
}

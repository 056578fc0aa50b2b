/*
 * Checks one comma-separated margin buy-order line and maps it into an event carrying the margin
 * entrust transaction code. The layout follows the single-order file but has no buy/sell flag: a
 * market indicator sits at position 8 and the client sequence at 9. The array regexMatchLine and
 * the event-based regexMatchLine, which reads "file.line" and "format.current.line.pos" from the
 * event, both put func_no 620041 and stop at the first bad field. build then copies the non-blank
 * fields into keys, and packLine writes the result line.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 融资融券融资买入委托
 */
public class SingleEntrustMargin {

	private static Logger logger = LogManager.getLogger(SingleEntrustMargin.class);

	/**
	 * values[i] is field i+1 from index 1 on. Trimmed blank fields are skipped so their keys stay
	 * absent, and price and count are parsed through StringUtils.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.SINGLE_ENTRUST_MARGIN);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
				case 2:
					event.put("fund_acct", value);
					break;
				case 3:
					event.put("market_code", value);
					break;
				case 4:
					event.put("holder_acc_no", value);
					break;
				case 5:
					event.put("price", StringUtils.parseDouble(value, 3));
					break;
				case 6:
					event.put("count", StringUtils.parseInt(value));
					break;
				case 7:
					event.put("sec_code", value);
					break;
				case 8:
					event.put("market_indicator", value);
					break;
				case 9:
					event.put("client_seq",value);
				}
			}
		}
		event.setOK();
		return event;
	}

	/**
	 * 
	 * @param values 每个字段的值
	 * @param pos 行号
	 * @param remark 预留
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		// Stored as a "func_no" entry, while build sets the function code from TranCode.
		event.put("func_no", 620041);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value = values[i].trim();
			logger.info(" 字段值："+value);
			boolean isMatch = false;
			switch (count) {
			case 2:// FUND_ACCOUNT
				isMatch = RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account! FUND_ACCOUNT value:"+value);
				break;
			case 3:// MARKET CODE
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error! MARKET value:"+value);
				break;
			case 4:// STOCK_HOLDER_ACCOUNT
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("STOCKHOLDER_CODE'format is error! STOCKHOLDER_CODE value:"+value);
				break;
			case 5:// PRICE
				isMatch = RegexUtils.isPRICE(value);
				event.setDesc("PRICE'format is error! PRICE value:"+value);
				break;
				
			case 6:// COUNT
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error! COUNT value:"+value);
				break;
			case 7:// STOCK_CODE
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error! STOCK_CODE value:"+value);
				break;
			case 8:// MARKET_INDICATOR
				isMatch = RegexUtils.isMARKET_INDICATOR(value);
				event.setDesc("MARKET_INDICATOR'format is error! MARKET_INDICATOR value:"+value);
				break;
			case 9:// CLIENT_SEQ
				// Only the client sequence may be empty; any field beyond the ninth is accepted
				// unchecked.
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error! CLIENT_SEQ value:"+value);
				 break;
			default:
				isMatch = true;
				break;
			}
			if (!isMatch) {
				// Prints the 1-based count, so a bad stock code at position 7 shows as field[7].
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// 总字段数最少8个 因为CLIENT_SEQ可以为空
		if (count < 8) {
			// Eight fields give count 8 and pass, so the client sequence column may be left off
			// entirely; seven or fewer fail with 999983.
			String log = String.format("格式效验 line %d field counts error", pos);
			logger.info(log);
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
		// A limit of -1 keeps trailing empty strings, so a line ending in a comma still yields an
		// empty last field, which the client sequence check accepts.
		String[] values = line.split(",",-1);
		event.put("func_no", 620041);
		for(int i=1;i< values.length;i++){
			count=i+1;
			String value = values[i].trim();
			boolean isMatch = false;
			switch(count){
			case 2: //FUND_ACCOUNT
				// Besides its format, the fund account must equal the USER_ID stored in this same
				// event.
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && event.getStr(MxDict.USER_ID).equals(value);
				event.setDesc("FUND_ACCOUNT'format is error!  FUND_ACCOUNT value:"+value);
				 break;
			case 3://MARKET CODE
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error! MARKET value:"+value);
				break;
			case 4://STOCK_HOLDER ACCOUNT
				 isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				 event.setDesc("STOCKHOLDER_CODE'format is error! STOCKHOLDER_CODE value:"+value);
				 break;
			case 5://PRICE
				// Price is checked with isDOUBLE_POSITIVE here, whereas the array overload uses
				// isPRICE.
				isMatch = RegexUtils.isDOUBLE_POSITIVE(value);
				event.setDesc("PRICE'format is error! PRICE value:"+value);
				break;
			case 6://COUNT
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error! COUNT value:"+value);
				break;
			case 7://STOCK_CODE
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error! STOCK_CODE value:"+value);
				break;
			case 8://MARKET_INDICATOR
				isMatch = RegexUtils.isMARKET_INDICATOR(value);
				event.setDesc("MARKET_INDICATOR'format is error! MARKET_INDICATOR value:"+value);
				break;
			case 9:// CLIENT_SEQ
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error! CLIENT_SEQ value:"+value);
				 break;
			default:
				 isMatch = true;
				 break;
			}
			if (!isMatch) {
				// Unlike the array overload, this prints the 0-based index i, so the same bad
				// stock code shows as field[6].
				String log = String.format("line[%d] field[%d] %s",pos,i,event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		if(count<8){
			String log = String.format("line %d field counts error",pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}
	
	
	/**
	 * @param event 函数调用的结果
	 * @return 输出行
	 */
	public static String packLine(MEvent event){
		// Columns: result code, description, contract number, fund account and client sequence.
		return String.format("%d,%s,%s,%s,%s",event.getCode(),event.getDesc(),event.getStr("contract_no"),event.getStr("fund_acct"),event.getStr("client_seq"));
	}
}

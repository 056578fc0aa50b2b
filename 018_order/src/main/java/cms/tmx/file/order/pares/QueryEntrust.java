/*
 * Turns current-day entrust query lines into MEvent requests, and turns result events back into
 * lines. The two regexMatchLine overloads check a split line field by field and only set a code
 * and message. build copies non-blank fields into named keys under CUR_DAY_ENTRUST_QUERY without
 * checking them. packLine writes a 25-column reply, and statusChange maps numeric entrust states
 * to one-character codes.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryEntrust {

	/**
	 * Maps fields by position: values[0] is never read and values[i] is field i+1, so values[1]
	 * becomes fund_acct and values[13] becomes portfolio_id. Entries past index 13 match no case
	 * and are dropped.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CUR_DAY_ENTRUST_QUERY);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			// A field that is blank after trimming leaves its key unset, so an empty field and an
			// absent one look the same in the event.
			if(!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
				case 2:
					event.put("fund_acct", value);//资金账号,string
					break;
				case 3:
					event.put("market_code", value);//交易市场代码,string
					break;
				case 4:
					event.put("holder_acc_no", value);//股东代码,string
					break;
				case 5:
					event.put("contract_no", value);//委托合同号,string
					break;
				case 6:
					event.put("bs", value); //买卖标识,string
					break;
				case 7:
					event.put("batch_sno", StringUtils.parseInt(value)); //批号,int
					break;
				case 8:
					event.put("sec_code", value); //证券代码,string
					break;
				case 9:
					event.put("query_flag", StringUtils.parseInt(value)); //查询标记,int
					break;
				case 10:
					event.put("withdraw_flag", StringUtils.parseInt(value)); //可撤标志,int
					break;
				case 11:
					event.put("rank_type", StringUtils.parseInt(value)); //排序标记,int
					break;
				case 12:
					event.put("query_index", value); //查询索引号,string
					break;
				case 13:
					event.put("query_count", StringUtils.parseInt(value)); //查询请求行数,int
					break;
				case 14:
					event.put("portfolio_id", value); //组合编号,string
					break;
				}
			}
		}
		// The event is marked OK whatever the input, so a line of blank fields still gives a
		// successful event that holds only the function code.
		event.setOK();
		return event;
	}

	/**
	 * Checks a pre-split line into a new event, giving code 999984 for the first field that fails,
	 * 999983 for a short line, and OK otherwise. Field 2 must be a fund account and field 13 a
	 * positive integer. The other checked fields may be empty, and fields past 14 pass unchecked.
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count=0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CUR_DAY_ENTRUST_QUERY);
		for (int i = 1; i < values.length; i++) {
			// After the loop, count equals values.length, which is the number of fields. With one
			// entry or none the loop never runs and count stays 0.
			count=(i + 1);
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isFUND_ACCOUNT(value);//资金账号,string
				// Each case sets its message before the check, so on failure getDesc already holds
				// the failing field's text.
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
				break;
			case 3:
				isMatch = RegexUtils.isFUND_MARKET(value) || value.isEmpty();//交易市场代码,string
				event.setDesc("MARKET'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value) || value.isEmpty();//股东代码,string
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isCONTRACT_NO(value) || value.isEmpty();//委托合同号,string
				event.setDesc("CONTRACT_NO'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isBS_FLAG(value) || value.isEmpty(); //买卖标识,string
				event.setDesc("BS_FLAG'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //批号,int
				event.setDesc("BATCH_NO'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isSTOCK_CODE(value) || value.isEmpty(); //证券代码,string
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 9:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //查询标记,int
				event.setDesc("QUERY_FLAG'format is error!");
				break;
			case 10:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //可撤标志,int
				event.setDesc("WITHDRAW_FLAG'format is error!");
				break;
			case 11:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //排序标记,int
				event.setDesc("RANK_TYPE'format is error!");
				break;
			case 12:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //查询索引号,string
				event.setDesc("QUERY_INDEX'format is error!");
				break;
			case 13:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value); //查询请求行数,int
				event.setDesc("QUERY_COUNT'format is error!");
				break;
			case 14:
				isMatch = RegexUtils.isPORTFOLIO_ID(value) || value.isEmpty(); //组合编号,string
				event.setDesc("PORTFOLIO_ID'format is error!");
				break;
			default:
				isMatch=true;
			}
			if(!isMatch){
			    String log = String.format("line[%d] field[%d] %s", pos, i,event.getDesc());
	            event.setDesc(log);
	            event.setCode(999984);
	            return event;
			}
		}
		// This check is reached only when every field has passed, so a short line with a bad field
		// gets 999984 instead. A line of 13 entries passes, which leaves portfolio_id in field 14
		// optional.
		if (count < 13) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }
		event.setOK();
		return event;
	}
	/**
	 * Validates the incoming event in place: it takes the line number from format.current.line.pos
	 * and the text from file.line, then writes the function code and result into that same event.
	 * Field 2 must also equal the event's MxDict.USER_ID value, and the line must have exactly 13
	 * fields.
	 */
	public static MEvent regexMatchLine(MEvent event) {
		int count = 0;
		int pos = event.getInt("format.current.line.pos");
		String line=event.getStr("file.line");
		// The -1 limit keeps trailing empty strings, so "a,b," gives three fields and empty
		// optional fields at the end still count toward the total.
		String[] values=line.split(",",-1);
		event.setFunctionCode(TranCode.CUR_DAY_ENTRUST_QUERY);
		for (int i = 1; i < values.length; i++) {
			count=(i + 1);
			String value = values[i].trim();
			boolean isMatch = false;
			// This switch has no default branch, so a 14th field leaves isMatch false and the line
			// is rejected with 999984 before the count check is reached.
			switch (count) {
			case 2:	
				isMatch = RegexUtils.isFUND_ACCOUNT(value) && event.getStr(MxDict.USER_ID).equals(value);//资金账号,string
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 3:
				isMatch = RegexUtils.isFUND_MARKET(value) || value.isEmpty();//交易市场代码,string
				event.setDesc("MARKET'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value) || value.isEmpty();//股东代码,string
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			case 5:
				isMatch = RegexUtils.isCONTRACT_NO(value) || value.isEmpty();//委托合同号,string
				event.setDesc("CONTRACT_NO'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isBS_FLAG(value) || value.isEmpty(); //买卖标识,string
				event.setDesc("BS_FLAG'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //批号,int
				event.setDesc("BATCH_NO'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isSTOCK_CODE(value) || value.isEmpty(); //证券代码,string
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 9:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //查询标记,int
				event.setDesc("QUERY_FLAG'format is error!");
				break;
			case 10:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //可撤标志,int
				event.setDesc("WITHDRAW_FLAG'format is error!");
				break;
			case 11:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //排序标记,int
				event.setDesc("RANK_TYPE'format is error!");
				break;
			case 12:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value) || value.isEmpty(); //查询索引号,string
				event.setDesc("QUERY_INDEX'format is error!");
				break;
			case 13:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value); //查询请求行数,int
				event.setDesc("QUERY_COUNT'format is error!");
				break;
			}
			if(!isMatch){
			    String log = String.format("line[%d] field[%d] %s", pos, i,event.getDesc());
	            event.setDesc(log);
	            event.setCode(999984);
	            return event;
			}
		}
		// Only a line of exactly 13 fields passes; a line of 12 fields leaves count at 12 and
		// gives 999983.
		if (count != 13) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }
		event.setOK();
		return event;
	}
	
	/**
	 * Writes the reply as 25 comma-separated columns: error code and message first, then the
	 * record fields in a fixed order that differs from the request layout. The argument order is
	 * the column order.
	 */
	public static String packLine(MEvent event) {
		return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
				event.getCode(),		//错误代码,long
				event.getDesc(),		//错误内容,string
				event.getStr("fund_acct"), 		    //资金账号,string
				event.getStr("batch_sno"),			//批号,string
				event.getStr("query_index"),		//查询索引号,string
				event.getStr("contract_no"),		//委托合同号,string
				event.getStr("currency_type"),	    //币种,string
				event.getStr("entrust_price"),		//委托价格,string
				event.getStr("bs"),			        //买卖标识,string
				event.getStr("entrust_vol"),		//委托股数,string
				event.getStr("holder_acc_no"),		//股东代码,string
				event.getStr("market_code"),		//交易市场代码,string
				event.getStr("sec_code"),			//证券代码 ,string
				event.getStr("sec_name"),			//证券名称,string
				event.getStr("entrust_time"),		//委托时间,string
				event.getStr("entrust_status"),  	//委托状态,string
				event.getStr("withdraw_flag"),      //可撤标志,string
				event.getStr("entrust_date"),		//委托日期,string
				event.getStr("org_contract_no"),	//原合同号,string
				event.getStr("done_vol"),			//成交股数,string
				event.getStr("done_price"), 	    //成交均价,string
				event.getStr("withdraw_vol"),		//撤单股数,string
				event.getStr("rpt_contract_no"),	//统一交易平台合同号,string
				event.getStr("basket_no"),			//篮子号,string		
				event.getStr("client_seq")			//用户自定义合同号,string
		);
	}
	
	/**
	 * Maps states 3 to 10 to output codes, so 7 gives "5" and 9 gives "C". Any other number comes
	 * back as its decimal text, so 11 gives "11".
	 */
	public static String statusChange(int status){
		String resStatus="";
		switch (status) {
		case 3:
			resStatus="E";//	委托失败
			break;
		case 4:
			resStatus="F";//	废单
			break;
		case 5:
			resStatus="7";//	订单委托成功,未成交
			break;
		case 6:
			resStatus="8";//	订单委托成功,部分成交
			break;
		case 7:
			resStatus="5";//	委托成功，全部成交
			break;
		case 8:
			resStatus="6";//	部分成交已撤单
			break;
		case 9:
			resStatus="C";//	已撤单
			break;
		case 10:
			resStatus="D";//	已撤废单失败
			break;
		default:
			resStatus=Integer.toString(status);
			break;
		}
		return resStatus;
	}
}

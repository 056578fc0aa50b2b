/*
 * Turns one comma-split line of a margin batch-entrust file into an MEvent, and turns results back
 * into text. regexMatchLine checks a line field by field, and build copies the line's non-blank
 * fields into named keys. buildData flattens the batch-entrust children of a result event into
 * pipe-separated strings, and packLine writes one comma-separated result row. Both validators
 * number fields from 1 and skip array index 0. They stop at the first bad field with code 999984
 * and report too few fields with 999983.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public class BatchEntrustMargin {

	public static  MEvent build(String[] values){

		MEvent event=new MEvent();
		event.setFunctionCode(TranCode.BATCH_ENTRUST_MARGIN);
		// Index 0 is never read; i + 1 below is the 1-based field number, so values[1] is field 2.
		for (int i = 1; i < values.length; i++) {
			String value=values[i].trim();
			// Blank fields are skipped, so their keys stay absent from the event rather than being
			// set to an empty string.
			if(value.isEmpty()||value.equals(""))
				continue;
			// Field 9 is stored as cl_list_id only; cl_order_id comes from field 10 alone.
			switch (i+1) {
			// Field numbers above 10 match no case and are dropped.
			case 2:
				event.put("fund_acct", value);
				break;
			case 3:
				event.put("market_code", value);
				break;
			case 4:
				// Price and count are stored as numbers converted by StringUtils; the other fields
				// stay as trimmed text.
				event.put("price",StringUtils.parseDouble(value,3));
				break;
			case 5:
				event.put("market_indicator", value);
				break;
			case 6:
				event.put("count",StringUtils.parseInt(value));
				break;
			case 7:
				event.put("sec_code", value);
				break;
			case 8:
				event.put("holder_acc_no", value);
				break;
			case 9:
				event.put("cl_list_id", value);
				break;
			case 10:
				event.put("cl_order_id", value);
				break;
			}
		}
		// The event is marked OK unconditionally; field formats are checked separately by
		// regexMatchLine.
		event.setOK();
		return event;
	}

	/**
	 * 构造字符串
	 */
	public static String[] buildData(MEvent event) {
		// 筛选出功能号为620002的子事件
		List<MEvent> batchlist = event.children.stream().filter(val -> val.getFunctionCode() == TranCode.BATCH_ENTRUST)
				.collect(Collectors.toList());
		// The array is sized to the filtered list, so children with other function codes leave no
		// gaps, and an event without batch-entrust children yields an empty array.
		String[] perEntrusts = new String[batchlist.size()];
		int i = 0;
		for (MEvent sub : batchlist) {
			// Seven fields are joined by '|' in this order: holder account, market, price, Bsflag,
			// count, security code, client_seq. The output follows the order of the children.
			String perEntrust = sub.getStr("holder_acc_no") + "|" + sub.getStr("market_code") + "|"
					+ sub.getDouble("price") + "|" + sub.getStr("Bsflag") + "|" + sub.getInt("count")
					+ "|" + sub.getStr("sec_code") + "|" + sub.getStr("client_seq");
			perEntrusts[i] = perEntrust;
			++i;
		}
		return perEntrusts;
	}

	/**
	 * 校验一行各字段的格式
	 */
	public  static MEvent regexMatchLine(String[] values, int pos, String... remark) {

		// count ends as the number of the last field read. That equals values.length once the
		// array has two or more entries, and stays 0 otherwise.
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.BATCH_ENTRUST_MARGIN);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value=values[i].trim();
			boolean isMatch=false;
			switch (count) {
			case 2:
				isMatch=RegexUtils.isFUND_ACCOUNT(value);
				// Each case sets its message before the result is tested, so a failure reports the
				// message of the field being checked.
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
				break;
			case 3:
				isMatch=RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 4:
				isMatch=RegexUtils.isPRICE(value);
				event.setDesc("PRICE'format is error!");
				break;
			case 5:
				isMatch=RegexUtils.isMARKET_INDICATOR(value);
				event.setDesc("ENTRUST_BS'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			case 9:
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error!");
			case 10:
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CL_LIST_ID'format is error!");
				break;
			default:
				// Fields beyond 10 are accepted without a check, so extra trailing columns do not
				// fail the line.
				isMatch =true;
				break;
			}
			if(!isMatch){
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc()) ;
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// A line split into fewer than 8 values fails here; for example 7 values leave count at 7
		// and return 999983.
		if(count<8) {
			String log = String.format("line %d field counts error", pos) ;
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	/**
	 * Validates the line held in the event itself, read from "file.line" with its number in
	 * "format.current.line.pos". It writes the result into that same event instead of a new one.
	 */
	public  static MEvent regexMatchLine(MEvent event) {

		int count = 0;
		int pos = event.getInt("format.current.line.pos");
		String line = event.getStr("file.line");
		// The limit of -1 keeps trailing empty strings, so "a,b,," yields four values and empty
		// trailing optional fields still count toward the field total.
		String[] values = line.split(",", -1);

		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value=values[i].trim();
			boolean isMatch=false;
			switch (count) {
			case 2:			
				// Besides matching the format, field 2 must equal the event's MxDict.USER_ID
				// value.
				isMatch=RegexUtils.isFUND_ACCOUNT(value)&&event.getStr(MxDict.USER_ID).equals(value);
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 3:
				isMatch=RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error!");
				break;
			case 4:
				// This overload checks price with isDOUBLE_POSITIVE and field 5 with isBS_FLAG,
				// where the array overload uses isPRICE and isMARKET_INDICATOR.
				isMatch=RegexUtils.isDOUBLE_POSITIVE(value);
				event.setDesc("PRICE'format is error!");
				break;
			case 5:
				isMatch=RegexUtils.isBS_FLAG(value);
				event.setDesc("BS_FLAG'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			case 9:
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error!");
			case 10:
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CL_LIST_ID'format is error!");
				
				break;
			default:
				isMatch=true;
				break;
			}
			if(!isMatch){
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc()) ;
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		if(count<8) {
			String log = String.format("line %d field counts error", pos) ;
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	/**
	 * Writes ten comma-separated columns: numeric code, description, success and fail counts,
	 * batch number, fund account, pos, contract number, error code and client_seq. Every column
	 * except the code is read as a string.
	 */
	public static String packLine(MEvent event) {

		return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s",
				event.getCode(),
				event.getDesc(),
				event.getStr("entrust_suc_counts"),
				event.getStr("fail_count"),
				event.getStr("batch_sno"),
				event.getStr("fund_acct"),
				event.getStr("pos"),
				event.getStr("contract_no"),

				event.getStr("err_code"),
				event.getStr("client_seq")
				);
	}
}

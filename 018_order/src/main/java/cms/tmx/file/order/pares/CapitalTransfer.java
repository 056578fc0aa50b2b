/*
 * Handles lines of a capital-transfer file. regexMatchLine checks each field and ties the fund
 * account to the logged-in user, and build copies the non-blank fields 2 to 8 into an event with
 * the capital-transfer function code. Unlike the order parsers, a line must have exactly eight
 * fields. packLine writes a three-column result of code, description and sequence.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class CapitalTransfer {

	public static MEvent build(String[] values) {

		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CAPITAL_TRANSFER);
		// Index 0 is skipped and field numbers above 8 have no case, so only fields 2 to 8 reach
		// the event; blank ones leave their keys unset.
		for (int i = 1; i < values.length; i++) {
			String value=values[i].trim();
			if(value.isEmpty()||value.equals(""))
				continue;
			switch (i+1) {
			case 2:
				event.put("datasource", value);
				break;
			case 3:
				event.put("fund_acct", value);
				break;
			case 4:
				event.put("currency_type", value);
				break;
			case 5:
				event.put("other_fund_acct", value);
				break;
			case 6:
				// The amount is parsed with 2 as the second argument, where the order parsers pass
				// 3 for price.
				event.put("amt",StringUtils.parseDouble(value,2));
				break;
			case 7:
				event.put("operate_type", value);
				break;
			case 8:
				event.put("remark", value);
				break;
			
			}
		}
		event.setOK();
		return event;
	}

	/**
	 * 校验一行各字段的格式
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {

		// count ends as the number of the last field examined, or 0 when the array has fewer than
		// two entries.
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.CAPITAL_TRANSFER);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value=values[i].trim();
			boolean isMatch=false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isDATASOURCE(value);
				event.setDesc("DATASOURCE'format is error!");
				break;
			case 3:
				// remark[0] must hold the login account, because field 3 has to equal it. Calling
				// without any remark throws ArrayIndexOutOfBoundsException once field 3 is
				// reached.
				isMatch=RegexUtils.isFUND_ACCOUNT(value)&&value.equals(remark[0]);
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
				break;
			case 4:
				isMatch = RegexUtils.isBZ(value);
				event.setDesc("CURRENCY_TYPE'format is error!");
				break;
			case 5:
				isMatch=RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("OTHER_FUND_ACCOUNT'format is error!");
				break;
			case 6:
				isMatch = RegexUtils.isAMT(value);
				event.setDesc("AMT'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isOPERATE_TYPE(value);
				event.setDesc("OPERATE_TYPE'format is error!");
				break;
			case 8:
				// The remark column may be empty.
				isMatch = RegexUtils.isREMARK(value)||value.isEmpty();
				event.setDesc("REMARK'format is error!");
				break;
			// A ninth or later field lands here with isMatch still false, so an overlong line
			// fails at that field with 999984 before the count check runs.
			default:
				break;
			}
			if(!isMatch){
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc()) ;
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		// Exactly eight fields are required. Since longer lines already fail above, this check
		// rejects short ones; for example six values end with count 6 and return 999983.
		if(count!=8) {
			String log = String.format("line %d field counts error", pos) ;
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;

	}

	/**
	 * Validates the line stored in the event under "file.line", taking its number from
	 * "format.current.line.pos". It sets the capital-transfer function code on that same event and
	 * records the outcome there.
	 */
	public static MEvent regexMatchLine(MEvent event) {

		int count = 0;
		int pos=event.getInt("format.current.line.pos");
		String line=event.getStr("file.line");
		// A limit of -1 keeps trailing empty strings, so an empty remark at the end still counts
		// as field 8.
		String[] values=line.split(",",-1);
		event.setFunctionCode(TranCode.CAPITAL_TRANSFER);
		for (int i = 1; i < values.length; i++) {
			count = i + 1;
			String value=values[i].trim();
			boolean isMatch=false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isDATASOURCE(value);
				event.setDesc("DATASOURCE'format is error!");
				break;
			case 3:
				// Here the account is compared with the event's MxDict.USER_ID value instead of a
				// remark argument.
				isMatch=RegexUtils.isFUND_ACCOUNT(value)&&event.getStr(MxDict.USER_ID).equals(value);
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isBZ(value);
				event.setDesc("CURRENCY_TYPE'format is error!");
				break;
			case 5:
				isMatch=RegexUtils.isFUND_ACCOUNT(value);
				event.setDesc("OTHER_FUND_ACCOUNT'format is error!");
				break;
			case 6:
				// This overload checks the amount with isDOUBLE_POSITIVE instead of isAMT.
				isMatch = RegexUtils.isDOUBLE_POSITIVE(value);
				event.setDesc("AMT'format is error!");
				break;
			case 7:
				isMatch = RegexUtils.isOPERATE_TYPE(value);
				event.setDesc("OPERATE_TYPE'format is error!");
				break;
			case 8:
				isMatch = RegexUtils.isREMARK(value)||value.isEmpty();
				event.setDesc("REMARK'format is error!");
				break;
			default:
				break;
			}
			if(!isMatch){
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc()) ;
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}

		if(count!=8) {
			String log = String.format("line %d field counts error", pos) ;
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;

	}

	/**
	 * Writes one result row per line: numeric code, description and the event's "sequence" value.
	 */
	public  static String packLine(MEvent e){
		return String.format("%d,%s,%s",
				e.getCode(),
				e.getDesc(),
				e.getStr("sequence")
		);
	}
}

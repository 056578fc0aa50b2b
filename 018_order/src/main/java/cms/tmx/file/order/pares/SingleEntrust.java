/*
 * Checks one comma-separated single-order line and maps it into an event for function 620001.
 * regexMatchLine validates fields 2 to 10 in position order and returns at the first bad field.
 * build copies the non-blank fields into keys such as fund_acct, price and count, parsing price
 * and count through StringUtils. packLine writes the code, description, contract number, fund
 * account and client sequence as a result line.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 单笔委托文件解析
 */
public class SingleEntrust {
	private static Logger logger = LogManager.getLogger(SingleEntrust.class);
	/**
	 * Field i+1 comes from values[i], starting at index 1, so the first field is ignored. Trimmed
	 * blank fields are skipped, so an empty client_seq or portfolio_id leaves its key absent.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(620001);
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
					event.put("Bsflag", value);
					break;
				case 7:
					event.put("count", StringUtils.parseInt(value));
					break;
				case 8:
					event.put("sec_code", value);
					break;
				case 9:
					event.put("client_seq",value);
					break;
				case 10:
					event.put("portfolio_id",value);					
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
		// The function number is put as a "func_no" entry, not through setFunctionCode as build
		// does.
		event.put("func_no", 620001);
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
			case 4:// STOCK_HOLDER ACCOUNT
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("STOCKHOLDER_CODE'format is error! STOCKHOLDER_CODE value:"+value);
				break;
			case 5:// PRICE
				isMatch = RegexUtils.isPRICE(value);
				event.setDesc("PRICE'format is error! PRICE value:"+value);
				break;
			case 6:// BS_FLAG 委托类型
				isMatch = RegexUtils.isENTRUST_BS(value);
				event.setDesc("BS_FLAG'format is error! BS_FLAG value:"+value);
				break;
			case 7:// COUNT
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error! COUNT value:"+value);
				break;
			case 8:// STOCK_CODE
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error! STOCK_CODE value:"+value);
				break;
			case 9:// CLIENT_SEQ
				// Client sequence and portfolio id may be empty; every earlier field must match
				// its pattern.
				isMatch = RegexUtils.isCLIENT_SEQ(value)||value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error! CLIENT_SEQ value:"+value);
				 break;
			case 10:// PORTFOLIO_ID
				isMatch = RegexUtils.isPORTFOLIO_ID(value)||value.isEmpty();	
				event.setDesc("PORTFOLIO_ID'format is error! PORTFOLIO_ID value:"+value);
				 break;
			default:
				// Fields past the tenth are accepted unchecked.
				isMatch = true;
				break;
			}
			if (!isMatch) {
				// Here the printed field number is the 1-based count, so a bad price shows as
				// field[5].
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// 总字段数最少9个
		if (count < 9) {
			// An array of nine elements gives count 9 and passes, so the portfolio id column may
			// be missing entirely. Eight elements fail with 999983.
			String log = String.format("格式效验 line %d field counts error", pos);
			logger.info(log);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	/**
	 * @param event
	 *            函数调用的结果
	 * @return 输出行
	 */
	public static String packLine(MEvent event) {
		String line = String.format("%d,%s,%s,%s,%s", event.getCode(), event.getDesc(), event.getStr("contract_no"),
				event.getStr("fund_acct"), event.getStr("client_seq"));
		return line;
	}
}

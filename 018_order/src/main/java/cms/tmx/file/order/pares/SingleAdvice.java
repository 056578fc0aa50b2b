/*
 * Validates and parses a single order line into an MEvent for TranCode.SINGLE_ADVICE, and formats
 * the reply with the contract number, fund account and client sequence. regexMatchLine checks
 * columns 2 to 10 in turn, logging each value and stopping at the first bad one. build maps the
 * same columns to keys, parsing price as a double and count as an int. Columns 2 to 8 must match
 * their patterns, while client_seq and portfolio_id may be empty.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleAdvice {
	private static Logger logger = LogManager.getLogger(SingleAdvice.class);

	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.SINGLE_ADVICE);

		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if (value.isEmpty() || value.equals("")) {
				continue;
			}
			switch (i + 1) {// 从1索引开始；并跳过第一列
			case 2:// 第二个字段
				event.put("fund_acct", value);
				break;
			case 3:
				event.put("market_code", value);
				break;
			case 4:
				event.put("holder_acc_no", value);
				break;
			case 5:
				// Price goes through StringUtils.parseDouble with 3 as its second argument and
				// count below through StringUtils.parseInt; every other column stays a string.
				event.put("price", StringUtils.parseDouble(value, 3));
				break;
			case 6:
				// The key is stored as "Bsflag" with this exact casing, so readers must use the
				// same spelling.
				event.put("Bsflag", value);
				break;
			case 7:
				event.put("count", StringUtils.parseInt(value));
				break;
			case 8:
				event.put("sec_code", value);
				break;
			case 9:
				event.put("client_seq", value);
				break;
			case 10:
				event.put("portfolio_id", value);
				break;

			default:
				break;

			}
		}

		event.setOK();

		return event;
	}

	/**
	 * 正则表达式验证函数
	 * 
	 * @param values
	 * @param pos
	 * @param remark
	 * @return code 0=成功, 非0=错误码, desc是错误描述。
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		// This validator stores 620004 under func_no instead of calling setFunctionCode as build
		// does.
		event.put("func_no", 620004);
		boolean isMatch = false;

		for (int i = 1; i < values.length; i++) {
			count = i + 1;// 跳过首字段
			String value = values[i].trim();
			// Every field value, including the fund account and holder account values, is written
			// to the info log.
			logger.info(" 字段值：" + value);

			isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isFUND_ACCOUNT(value);
				// Each message here appends the raw value, so a failure report shows what was
				// rejected.
				event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account! FUND_ACCOUNT value:"
						+ value);// 验证加替换
				break;
			case 3:
				isMatch = RegexUtils.isFUND_MARKET(value);
				event.setDesc("MARKET'format is error! MARKET value:" + value);// 验证加替换
				break;

			case 4:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
				event.setDesc("STOCKHOLDER_CODE'format is error! STOCKHOLDER_CODE value:" + value);// 验证加替换
				break;
			case 5:
				isMatch = RegexUtils.isPRICE(value);
				event.setDesc("PRICE'format is error! PRICE value:" + value);// 验证加替换

				break;
			case 6:
				isMatch = RegexUtils.isENTRUST_BS(value);
				event.setDesc("BS_FLAG'format is error! BS_FLAG value:" + value);// 验证加替换
				break;
			case 7:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);
				event.setDesc("COUNT'format is error! COUNT value:" + value);// 验证加替换
				break;
			case 8:
				isMatch = RegexUtils.isSTOCK_CODE(value);
				event.setDesc("STOCK_CODE'format is error! STOCK_CODE value:" + value);// 验证加替换
				break;
			case 9:
				isMatch = RegexUtils.isCLIENT_SEQ(value) || value.isEmpty();
				event.setDesc("CLIENT_SEQ'format is error! CLIENT_SEQ value:" + value);// 验证加替换
				break;

			case 10:
				isMatch = RegexUtils.isPORTFOLIO_ID(value) || value.isEmpty();
				event.setDesc("PORTFOLIO_ID'format is error! PORTFOLIO_ID value:" + value);// 验证加替换
				break;

			default:
				isMatch = true;
				break;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}

		}
		// 存在10，可选字段 portfolio，contract_no无
		if (count < 9) {
			// At least 9 columns are needed. The client_seq column must be present even if empty,
			// while portfolio column 10 may be absent. An 8-element split ends with count 8 and
			// code 999983.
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
	 * 组包
	 * 
	 */
	public static String packLine(MEvent event) {
		/**
		 * CONTRACT_NO 合同编号，签名 FUND_ACCOUNT 资金帐号，签名 CLIENT_SEQ 客户合同编号，签名
		 **/
		String line = String.format("%d,%s,%s,%s,%s", event.getCode(), event.getDesc(),
				event.getStr("contract_no"),
				event.getStr("fund_acct"), event.getStr("client_seq"));
		return line;
	}

}

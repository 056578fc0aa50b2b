/*
 * Handles a MARGIN_DEAL_QUERY request line and its reply. regexMatchLine checks the first fields
 * of the split line, and build copies query_count, fund_acct and holder_acc_no from fields 2 to 4.
 * packLine writes a result event as a 22-column line led by the error code and message.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryMarginDeal {

	/**
	 * query_count in field 2 goes through StringUtils.parseInt, while the account fields stay
	 * strings. Blank fields are skipped, and fields after 4 are ignored.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.MARGIN_DEAL_QUERY);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if(!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
					case 2:
						event.put("query_count", StringUtils.parseInt(value));
						break;
					case 3:
						event.put("fund_acct", value); //资金账号,string
						break;
					case 4:
						event.put("holder_acc_no", value); //股东代码,string
						break;
				}
			}
		}
		event.setOK();
		return event;
	}

	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.MARGIN_DEAL_QUERY);
		for (int i = 1; i < values.length; i++) {
			count = (i + 1);
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value);//查询请求行数,int
				event.setDesc("QUERY_COUNT'format is error!");
				break;
			case 3:
				isMatch = RegexUtils.isFUND_ACCOUNT(value);//资金账号,string
				event.setDesc("FUND_ACCOUNT'format is error!");
				break;
			case 4:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value) || value.isEmpty();//股东代码,string
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			default:
				isMatch=true;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// A line needs at least three fields, so the holder code is optional. A line with only the
		// first two fields gives count 2 and code 999983.
		if (count < 3) {
			String log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}

	public static String packLine(MEvent event) {
		return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
				event.getCode(),					//错误代码,long
				event.getDesc(),					//错误内容,string
				event.getStr("fund_acct"),			//资金账号,string
				event.getStr("query_index"),		//查询索引号,string
				event.getStr("contract_no"),		//委托合同号,string
				event.getStr("currency_type"),		//币种,string
				event.getStr("bs"),					//买卖标识,string
				event.getStr("done_no"),			//成交编号,string
				event.getStr("done_amt"),			//成交金额,string
				event.getStr("done_price"),			//成交价格,string
				event.getStr("done_time"),			//成交时间,string
				event.getStr("done_vol"),			//成交数量,string
				event.getStr("market_code"),		//交易市场代码,string
				event.getStr("sec_code"),			//证券代码,string
				event.getStr("sec_name"),			//证券名称,string
				event.getStr("withdraw_flag"),		//可撤标志,string
				event.getStr("done_status"),		//成交状态,string
				event.getStr("cust_fee"), 			//客户费用,string
				event.getStr("rpt_contract_no"),    //统一交易平台合同号,string
				event.getStr("basket_no"),			//篮子号,string
				event.getStr("exchange_err_code"),	//交易所错误码,string	
				event.getStr("err_msg")				//委托失败原因,string
				);
	}
}

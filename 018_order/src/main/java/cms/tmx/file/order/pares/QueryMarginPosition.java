/*
 * Handles a MARGIN_POSITION_QUERY request line and its reply. regexMatchLine checks the split
 * fields, build copies query_count and holder_acc_no from fields 2 and 3, and packLine writes a
 * holdings result as 22 comma-separated columns led by the error code and message.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryMarginPosition {

	/**
	 * A blank field leaves its key unset. query_count is parsed with StringUtils.parseInt, and
	 * fields after 3 are dropped.
	 */
	public static MEvent build(String[] values) {
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.MARGIN_POSITION_QUERY);
		for (int i = 1; i < values.length; i++) {
			String value = values[i].trim();
			if(!value.isEmpty() && !value.equals("")) {
				switch (i + 1) {
				case 2:
					event.put("query_count", StringUtils.parseInt(value)); //查询请求行数,int
					break;
				case 3:
					event.put("holder_acc_no", value); //股东代码,string
					break;
				}
			}
		}
		event.setOK();
		return event;
	}
	
	/**
	 * Unlike the other margin queries, this one requires the holder code. Field 2 must be a
	 * positive integer and field 3 a holder code, neither may be empty, and later fields pass
	 * unchecked.
	 */
	public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
		int count = 0;
		MEvent event = new MEvent();
		event.setFunctionCode(TranCode.MARGIN_POSITION_QUERY);
		for (int i = 1; i < values.length; i++) {
			count = (i + 1);
			String value = values[i].trim();
			boolean isMatch = false;
			switch (count) {
			case 2:
				isMatch = RegexUtils.isINTEGER_POSITIVE(value); //查询请求行数,int
				event.setDesc("QUERY_COUNT'format is error!");
				break;
			case 3:
				isMatch = RegexUtils.isSTOCKHOLDER_CODE(value); //股东代码,string
				event.setDesc("STOCKHOLDER_CODE'format is error!");
				break;
			default:
				isMatch = true;
			}
			if (!isMatch) {
				String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
				event.setDesc(log);
				event.setCode(999984);
				return event;
			}
		}
		// Three fields are the minimum, so a line that has the row count but no holder code fails
		// here with 999983.
		if (count < 3) {
			String log = String.format("line %d field counts error", pos);
			event.setCode(999983);
			event.setDesc(log);
			return event;
		}
		event.setOK();
		return event;
	}
	
	/**
	 * Apart from holder_acc_no, none of the keys read here is set by build.
	 */
	public static String packLine(MEvent event) {
		return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
				event.getCode(),					//错误代码,long
				event.getDesc(),					//错误内容,string
				event.getStr("fund_acct"),			//资金账号,string
				event.getStr("query_index"),		//查询索引号,string
				event.getStr("total_vol"),			//账户日初证券数量,string
				event.getStr("sec_day_start"),		//账户日初证券余额,string
				event.getStr("sec_avl"),			//证券可用余额,string
				event.getStr("sec_trans_avl"),		//证券转让可用余额,double
				event.getStr("cur_sell_vol"),		//当前卖出委托量,string
				event.getStr("cur_buy_vol"),		//当前买入委托量,string 
				event.getStr("holder_acc_no"),		//股东代码,string
				event.getStr("market_code"),		//交易市场代码,string
				event.getStr("sec_code"),			//证券代码,string
				event.getStr("sec_name"),			//证券名 ,string
				event.getStr("sec_type"),			//证券类型,string
				event.getStr("sell_frozen_vol"),	//卖出成交份额当日冻结证券,string
				event.getStr("manual_frozen_vol"),	//手工冻结证券数量,string
				event.getStr("manual_unfrozen_vol"),//手工解冻证券数量,string
				event.getStr("transfer_in_vol"),    //累计调入证券数量,string
				event.getStr("transfer_out_vol"),	//累计调出证券数量,string
				event.getStr("cost_price"),			//证券成本价,string
				event.getStr("profit")				//股票盈亏,double      
				);
	}
}

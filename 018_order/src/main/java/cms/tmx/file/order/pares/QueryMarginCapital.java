/*
 * Converts a margin capital query line into an MEvent under MARGIN_CAPITAL_INFO_QUERY and renders
 * its result as a line. regexMatchLine checks the split fields, build copies field 2 into
 * fund_acct, and packLine writes ten result columns.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryMarginCapital {
    
    /**
     * Only values[1], which is field 2, is read. A blank fund account leaves fund_acct unset, and
     * the event is still marked OK.
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.MARGIN_CAPITAL_INFO_QUERY);
        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if(!value.isEmpty() && !value.equals("")) {
                switch (i + 1) {
                case 2:
                    event.put("fund_acct", value); //资金账号,string
                    break;
                }
            }
        }
        event.setOK();
        return event;
    }
    
    /**
     * Field 2 must be a fund account and cannot be empty; any further fields pass unchecked. The
     * line needs at least two fields: with a single entry the loop never runs, count stays 0 and
     * the result is 999983.
     */
    public static MEvent regexMatchLine(String[] values, int pos, String[] remark) {
        int count=0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.MARGIN_CAPITAL_INFO_QUERY);
        for (int i = 1; i < values.length; i++) {
            count=(i + 1);
            String value = values[i].trim();
            boolean isMatch = false;
            switch (count) {
            case 2:
                isMatch = RegexUtils.isFUND_ACCOUNT(value);//资金账号,string
                event.setDesc("FUND_ACCOUNT'format is error!");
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
        if (count < 2) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }
        event.setOK();
        return event;
    }
    
    /**
     * The balance is parsed by StringUtils.parseDouble and printed by %.2f with two decimals
     * rounded half-up, so 1234.5 prints as 1234.50. Every other column is passed through as text.
     */
    public static String packLine(MEvent event) {
        return String.format("%d,%s,%s,%s,%s,%.2f,%s,%s,%s,%s",
                event.getCode(),                //错误代码,long
                event.getDesc(),                //错误内容,string
                event.getStr("fund_acct"),      //资金账号,string
                event.getStr("currency_type"),  //币种,string
                event.getStr("fund_day_start"), //账户日初资金余额,string
                StringUtils.parseDouble(event.getStr("balance"),3),             //账户可用资金余额,double
                event.getStr("fund_acc_no"),    //资金调拨账户,string
                event.getStr("frozen_amt"),     //冻结资金,string
                event.getStr("transfer_in_amt"), //累计调入资金,string
                event.getStr("transfer_out_amt")   //累计调出资金,string
                );
    }
}

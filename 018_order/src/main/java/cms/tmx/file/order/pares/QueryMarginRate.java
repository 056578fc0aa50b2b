/*
 * Handles a MARGIN_RATE_QUERY line with the same shape as the margin capital query. build copies
 * field 2 into fund_acct, regexMatchLine requires that field to be a fund account, and packLine
 * writes ten columns of fund figures led by the error code and message.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryMarginRate {
    
    /**
     * values[0] is never read, and only field 2 is stored. A blank value leaves fund_acct unset,
     * while the event is still marked OK.
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.MARGIN_RATE_QUERY);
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
    
    public static MEvent regexMatchLine(String[] values, int pos, String[] remark) {
        int count=0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.MARGIN_RATE_QUERY);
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
        // count equals values.length after the loop. With fewer than two entries the loop never
        // runs, count stays 0, and the line fails with 999983.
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
     * The balance is the only numeric column: it is parsed by StringUtils.parseDouble and shown
     * with two decimals by %.2f, so 0.5 prints as 0.50.
     */
    public static String packLine(MEvent event) {
        return String.format("%d,%s,%s,%s,%s,%.2f,%s,%s,%s,%s",
                event.getCode(),                //错误代码,long
                event.getDesc(),                //错误内容,string
                event.getStr("fund_acct"),      //资金账号,string
                event.getStr("currency_type"),  //币种,string
                event.getStr("fund_day_start"), //账户日初资金余额,string
                StringUtils.parseDouble(event.getStr("balance"),3),   //账户可用资金余额,double
                event.getStr("fund_acc_no"),    //资金调拨账户,string
                event.getStr("frozen_amt"),     //冻结资金,string
                event.getStr("transfer_in_amt"), //累计调入资金,string
                event.getStr("transfer_out_amt")   //累计调出资金,string
                );
    }
}

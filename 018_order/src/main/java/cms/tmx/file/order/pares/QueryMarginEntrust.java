/*
 * Handles a MARGIN_ENTRUST_QUERY request line and its reply. build maps fields 2 to 6 to
 * query_count, fund_acct, holder_acc_no, withdraw_flag and batch_id, parsing the count and the
 * flag as ints. regexMatchLine checks the split line into a fresh event. packLine writes the same
 * 25-column layout as the current-day entrust reply, with the error code and message first.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryMarginEntrust {
    
    /**
     * Blank fields are skipped, so an empty withdraw flag leaves withdraw_flag unset instead of
     * being passed to parseInt. Fields past 6 are ignored.
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.MARGIN_ENTRUST_QUERY);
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
                case 5:
                    event.put("withdraw_flag", StringUtils.parseInt(value)); //可撤标志,int
                    break;
                case 6:
                    event.put("batch_id", value); //批次号,string
                    break;
                }
            }
        }
        event.setOK();
        return event;
    }
    
    /**
     * Validation positions follow build: field 4 is the holder code and is not checked,
     * while field 5 is checked as the withdraw flag.
     */
    public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
        // Once the loop has run, count equals values.length, and the minimum-length check below
        // uses that value.
        int count=0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.MARGIN_ENTRUST_QUERY);
        for (int i = 1; i < values.length; i++) {
            count=(i + 1);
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
            case 5:
                // Only "0", "1" or an empty field pass after trimming, so " 1 " is accepted while
                // "01" or "2" is rejected with 999984.
                isMatch = "0".equals(value) || "1".equals(value) || value.isEmpty();//可撤标志,int
                event.setDesc("WITHDRAW_FLAG'format is error!");
                break;
            case 6:
                // The missing break falls through to default, which also sets true, so field 6 is
                // never rejected.
                isMatch = true; //BATCH_ID
                event.setDesc("BATCH_ID'format is error!");
            default:
                isMatch=true;
            }
            // On failure, the message left by the failing field's case is prefixed with the line
            // number and the array index i, which is one less than the field number.
            if(!isMatch){
                String log = String.format("line[%d] field[%d] %s", pos, i,event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }
        }
        // A line needs fields 1 to 3, so the holder code, withdraw flag and batch id are optional;
        // two fields give count 2 and code 999983. Field checks run first, so a bad query count on
        // a two-field line reports 999984 instead.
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
     * The columns match QueryEntrust.packLine: 25 values in the same order, each read from the
     * event by key.
     */
    public static String packLine(MEvent event) {
        return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
                event.getCode(),                    //错误代码,long
                event.getDesc(),                    //错误内容,string
                event.getStr("fund_acct"),          //资金账号,string
                event.getStr("batch_sno"),          //批号,string
                event.getStr("query_index"),        //查询索引号,string
                event.getStr("contract_no"),        //委托合同号,string
                event.getStr("currency_type"),      //币种,string
                event.getStr("entrust_price"),      //委托价格,string
                event.getStr("bs"),                 //买卖标识,string
                event.getStr("entrust_vol"),        //委托股数,string
                event.getStr("holder_acc_no"),      //股东代码,string
                event.getStr("market_code"),        //交易市场代码,string
                event.getStr("sec_code"),           //证券代码 ,string
                event.getStr("sec_name"),           //证券名称,string
                event.getStr("entrust_time"),       //委托时间,string
                event.getStr("entrust_status"),     //委托状态,string
                event.getStr("withdraw_flag"),      //可撤标志,string
                event.getStr("entrust_date"),       //委托日期,string
                event.getStr("org_contract_no"),    //原合同号,string
                event.getStr("done_vol"),           //成交股数,string
                event.getStr("done_price"),         //成交均价,string
                event.getStr("withdraw_vol"),       //撤单股数,string
                event.getStr("rpt_contract_no"),    //统一交易平台合同号,string
                event.getStr("basket_no"),          //篮子号,string      
                event.getStr("client_seq")          //用户自定义合同号,string
                );
    }
}

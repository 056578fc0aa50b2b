/*
 * Turns one comma-split row of a basket order file into an MEvent tagged TranCode.BASKET_ADVICE,
 * and turns a result event back into a response row. regexMatchLine checks each column against a
 * RegexUtils pattern and stops at the first bad one. build copies the non-empty columns into named
 * keys. packLine writes the code, the description and eight result keys as ten comma-separated
 * values. Both column loops start at index 1, so column 0 is never read, and the 1-based column
 * number i + 1 picks the key or pattern.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

/**
 * 一篮子委托
 */
public class BasketAdvice {


    /**
     * 转换成mevent
     *
     * @param values
     * @return
     */
    public static MEvent build(String[] values) {
        // Columns are read by 1-based number (i + 1), so values[1] is column 2 and becomes
        // fund_acct. Any column past 13 matches no case and is dropped.
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.BASKET_ADVICE);
        for (int i = 1; i < values.length; i++) {
            // Columns that are blank after trimming are skipped rather than stored, so optional
            // values such as pwd, cl_list_id or portfolio_id are simply absent from the event.
            String value = values[i].trim();
            if (value.isEmpty() || value.equals("")) {
                continue;
            }
            switch (i + 1) {
                case 2:
                    event.put("fund_acct",value);
                    break;
                case 3:
                    event.put("pwd",value);
                    break;
                case 4:
                    // order_count and count are stored as numbers through StringUtils.parseInt.
                    // regexMatchLine accepts only positive integers in columns 4 and 8.
                    event.put("order_count", StringUtils.parseInt(value));
                    break;
                case 5:
                    event.put("market_code",value);
                    break;
                case 6:
                    event.put("price", StringUtils.parseDouble(value,3));
                    break;
                case 7:
                    event.put("Bsflag",value);
                    break;
                case 8:
                    event.put("count", StringUtils.parseInt(value));
                    break;
                case 9:
                    event.put("sec_code",value);
                    break;
                case 10:
                    event.put("holder_acc_no",value);
                    break;
                case 11:
                    event.put("cl_list_id",value);
                    break;
                case 12:
                    event.put("client_seq",value);
                    break;
                case 13:
                    event.put("portfolio_id",value);
                    break;
            }
        }
        // The event is marked OK whatever the columns held; column checks come only from
        // regexMatchLine.
        event.setOK();
        return event;
    }

    /**
     * 正则匹配行
     *
     * @param values
     * @param pos
     * @return
     */
    public static MEvent regexMatchLine( String[] values, int pos, String... remark) {
        // count ends as the number of the last column seen. That equals values.length when the
        // array has at least two elements, and stays 0 otherwise; the field-count check below uses
        // it.
        int count = 0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.BASKET_ADVICE);
        for (int i = 1; i < values.length; i++) {
            count = i + 1;
            String value = values[i].trim();
            boolean isMatch = false;
            // Each case sets its description before the result is tested, so on failure getDesc
            // already names the column that failed.
            switch (count) {
                case 2:
                    isMatch = RegexUtils.isFUND_ACCOUNT(value);
                    event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
                    break;
                case 3:
                    // Password, CL_LIST_ID, CLIENT_SEQ and PORTFOLIO_ID accept an empty value as
                    // well as their pattern. Columns 2 and 4 to 10 must match.
                    isMatch = RegexUtils.isPWD(value) || value.isEmpty();
                    event.setDesc("TRADE_PASSWORD'format is error!");
                    break;
                case 4:
                    isMatch = RegexUtils.isINTEGER_POSITIVE(value);
                    event.setDesc("ORDER_COUNT'format is error!");
                    break;
                case 5:
                    isMatch = RegexUtils.isFUND_MARKET(value);
                    event.setDesc("MARKET'format is error!");
                    break;
                case 6:
                    isMatch = RegexUtils.isPRICE(value);
                    event.setDesc("PRICE'format is error!");
                    break;
                case 7:
                    isMatch = RegexUtils.isENTRUST_BS(value);
                    event.setDesc("ENTRUST_BS'format is error!");
                    break;
                case 8:
                    isMatch = RegexUtils.isINTEGER_POSITIVE(value);
                    event.setDesc("COUNT'format is error!");
                    break;
                case 9:
                    isMatch = RegexUtils.isSTOCK_CODE(value);
                    event.setDesc("STOCK_CODE'format is error!");
                    break;
                case 10:
                    isMatch = RegexUtils.isSTOCKHOLDER_CODE(value);
                    event.setDesc("STOCKHOLDER_CODE'format is error!");
                    break;
                case 11:
                    isMatch = RegexUtils.isCLIENT_LIST_SEQ(value) || value.isEmpty();
                    event.setDesc("CL_LIST_ID'format is error!");
                    break;
                case 12:
                    isMatch =RegexUtils.isCLIENT_SEQ(value) || value.isEmpty();
                    event.setDesc("CLIENT_SEQ'format is error!");
                    break;
                case 13:
                    isMatch = RegexUtils.isPORTFOLIO_ID(value) || value.isEmpty();
                    event.setDesc("PORTFOLIO_ID'format is error!");
                    break;
                // Columns beyond 13 pass without any check.
                default:
                    isMatch = true;
                    break;
            }
            // Stops at the first failing column with code 999984. For example, pos 7 with a bad
            // price gives "line[7] field[6] PRICE'format is error!".
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }
        }
        // At least 12 columns are required, so column 13 may be left off entirely. An 11-column
        // row that passes every field check still returns 999983.
        if (count < 12) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }

        event.setOK();
        return event;
    }


    /**
     * 解析行到文件
     *
     * @param event
     * @return
     */
    public static String packLine(MEvent event) {
        //第一个是resp code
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

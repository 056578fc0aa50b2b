/*
 * Parses a comma-separated position query line into an MEvent tagged with
 * TranCode.ACC_POSITION_QUERY, validates its columns, and formats a result event as a 22-column
 * reply line. There are two validators. One takes a split array plus a line position and builds a
 * fresh event. The other reads the raw line and the position from a given event, splits the line
 * itself and writes the result code into that same event. The array version accepts seven or more
 * columns with an optional portfolio column 8, while the event version needs exactly seven and
 * checks query index as a positive integer.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

public class QueryStock {

    /**
     * 提取返回结果对象数据集
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.ACC_POSITION_QUERY);

        // Columns 2 to 8 map to keys. values[0] is skipped, and blank columns leave their key
        // unset.
        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if (value.isEmpty() || value.equals("")) {
                continue;
            }
            switch (i + 1) {// 从1索引开始；并跳过第一列
            case 2:
                event.put("fund_acct", value);
                break;
            case 3:
                event.put("market_code", value);
                break;
            case 4:
                event.put("sec_code", value);
                break;
            case 5:
                event.put("sec_type", value);
                break;
            case 6:
                event.put("query_index", value);
                break;
                
            case 7:
                // Only query_count is stored as a parsed int; every other column is stored as the
                // trimmed string.
                event.put("query_count", StringUtils.parseInt(value));
                break;   
                
            case 8:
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
     * @param values 第一个是占位值，要从第二个开始
     * @param pos
     * @param remark
     * @return code 0=成功, 非0=错误码, desc是错误描述。
     */
    public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
        int count = 0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.ACC_POSITION_QUERY);
        boolean isMatch = false;
        for (int i = 1; i < values.length; i++) {
            count = i + 1;//跳过占位值
            String value = values[i].trim();
            isMatch = false;
            switch (count) {
            case 2:
                // Fund account and query count (column 7) are the only columns that must be
                // non-empty here; every other check also accepts an empty value.
                isMatch = RegexUtils.isFUND_ACCOUNT(value);
                event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");//验证加替换
                break;
            case 3:
                isMatch = RegexUtils.isFUND_MARKET(value)||value.isEmpty();
                event.setDesc("MARKET'format is error!");//验证加替换
                break;
            case 4:
                isMatch = RegexUtils.isSTOCK_CODE(value)||value.isEmpty();
                event.setDesc("STOCK_CODE'format is error!");//验证加替换
                break;
            case 5:
                isMatch = RegexUtils.isSTOCK_TYPE(value)||value.isEmpty();
                event.setDesc("STOCK_TYPE'format is error!");//验证加替换
                break;
            case 6:
                isMatch = RegexUtils.isQUERY_INDEX(value)||value.isEmpty();
                event.setDesc("QUERY_INDEX'format is error!");//验证加替换
                break;
            case 7:
                isMatch = RegexUtils.isINTEGER_POSITIVE(value);
                event.setDesc("QUERY_COUNT'format is error!");//验证加替换
                break;
                
            case 8:
                isMatch = RegexUtils.isPORTFOLIO_ID(value)||value.isEmpty();
                event.setDesc("PORTFOLIO_ID'format is error!");//验证加替换
                break;    
            default:
                isMatch = true;
                break;
            }
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }

        }
        // Seven columns are the minimum, so the portfolio column 8 may be missing; any line with 7
        // or more columns passes this check.
        if (count < 7) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }
        event.setOK();
        return event;
    }

    /**
     * 正则表达式验证函数
     * @param event 传入参数，包括第一个是占位值，要从第二个开始
     * @return code 0=成功, 非0=错误码, desc是错误描述。
     */
    public static MEvent regexMatchLine(MEvent event) {
        int count = 0;
        // Position and line come from the event's "format.current.line.pos" and "file.line" keys,
        // so both must be set before this is called.
        int pos=event.getInt("format.current.line.pos");//当前行
        String line=event.getStr("file.line");
        // The -1 limit keeps trailing empty strings, so "0,A1,,,,," splits into 7 elements instead
        // of 2, and empty optional trailing columns still count toward the exact-seven check.
        String[] values = line.split(",", -1);
        
        // The function code, and later the code and description, are written onto the caller's
        // event rather than onto a new one.
        event.setFunctionCode(TranCode.ACC_POSITION_QUERY);
        boolean isMatch = false;
        for (int i = 1; i < values.length; i++) {
        	
            count = i + 1;//跳过占位值
            String value = values[i].trim();
            isMatch = false;
            switch (count) {
            case 2:
                isMatch = RegexUtils.isFUND_ACCOUNT(value);
                event.setDesc("FUND_ACCOUNT'format is error!");//验证加替换
                break;
            case 3:
                isMatch = RegexUtils.isFUND_MARKET(value)||value.isEmpty();
                event.setDesc("MARKET'format is error!");//验证加替换
                break;
            case 4:
                isMatch = RegexUtils.isSTOCK_CODE(value)||value.isEmpty();
                event.setDesc("STOCK_CODE'format is error!");//验证加替换
                break;
            case 5:
                isMatch = RegexUtils.isSTOCK_TYPE(value)||value.isEmpty();
                event.setDesc("STOCK_TYPE'format is error!");//验证加替换
                break;
            case 6:
                // Unlike the array version, query index here is checked as a positive integer, and
                // query count below may be empty.
                isMatch = RegexUtils.isINTEGER_POSITIVE(value)||value.isEmpty();
                event.setDesc("QUERY_INDEX'format is error!");//验证加替换
                break;
            case 7:
                isMatch = RegexUtils.isINTEGER_POSITIVE(value)||value.isEmpty();
                event.setDesc("QUERY_COUNT'format is error!");//验证加替换
                break;
            // This default leaves isMatch false, so a line with an eighth column fails as a field
            // error (999984) carrying the column-7 message before the count check runs.
            default:
                break;
            }
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }

        }
        
        
        // Exactly seven columns are required here; fewer, such as a 6-element split, end with
        // 999983.
        if (count != 7) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }
        
        event.setOK();
        return event;
    }

    /**
     * 组包
     */
    public static String packLine(MEvent event) {
        // Reply order is fixed: the code, the description, then 20 result keys from fund_acct to
        // profit. The format holds one %d and 21 %s, so adding a key means adding a placeholder
        // too.
        String line = String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", event.getCode(), event.getDesc(),
                event.getStr("fund_acct"), event.getStr("query_index"), event.getStr("total_vol"),
                event.getStr("sec_day_start"), event.getStr("sec_avl"), event.getStr("sec_trans_avl"),
                event.getStr("cur_sell_vol"), event.getStr("cur_buy_vol"), event.getStr("holder_acc_no"),
                event.getStr("market_code"), event.getStr("sec_code"), event.getStr("sec_name"),
                event.getStr("sec_type"), event.getStr("sell_frozen_vol"),
                event.getStr("manual_frozen_vol"), event.getStr("manual_unfrozen_vol"),
                event.getStr("transfer_in_vol"), event.getStr("transfer_out_vol"),
                event.getStr("cost_price"), event.getStr("profit"));
        return line;
    }

}

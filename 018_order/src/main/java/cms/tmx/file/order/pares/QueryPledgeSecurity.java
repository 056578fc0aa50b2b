/*
 * Turns one comma-split pledge-security query line into an MEvent tagged with
 * TranCode.PLEDGE_SECURITY_QUERY, and formats a result event back into a CSV reply line.
 * regexMatchLine checks each column and reports the first failure as a coded event. build copies
 * the non-blank columns under named keys, and packLine writes the code, the description and six
 * result fields. In both regexMatchLine and build, values[0] is a placeholder column that is never
 * read.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

/**
 * 提取质押券查询返回结果对象数据集
 */
public class QueryPledgeSecurity {

    /**
     * 提取返回结果对象数据集
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.PLEDGE_SECURITY_QUERY);

        // Starting at 1 skips the placeholder. Blank columns are skipped, so their keys are simply
        // absent from the event.
        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if (value.isEmpty() || value.equals("")) {
                continue;
            }
            // i + 1 turns the array index into a 1-based column number: values[1] is column 2
            // (market) and values[2] is column 3 (count). Any later column falls to default and is
            // ignored.
            switch (i + 1) {// 从1索引开始；并跳过第一列
            case 2:
                event.put("market_code", value);
                break;
            case 3:
                event.put("query_count", StringUtils.parseInt(value));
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
        event.setFunctionCode(TranCode.PLEDGE_SECURITY_QUERY);
        boolean isMatch = false;
        for (int i = 1; i < values.length; i++) {
            count = i + 1;//跳过占位值
            String value = values[i].trim();
            isMatch = false;
            switch (count) {
            case 2:
                isMatch = RegexUtils.isFUND_MARKET(value)||value.isEmpty();
                event.setDesc("MARKET'format is error!");//验证加替换
                break;
            case 3:
                isMatch = RegexUtils.isINTEGER_POSITIVE(value);
                event.setDesc("QUERY_COUNTS'format is error!");//验证加替换
                break;
            default:
                isMatch=true;
                break;
            }
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, i, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }

        }
        // After the loop, count equals values.length. A line holding only the placeholder never
        // enters the loop, so count stays 0 and is rejected with 999983. Columns beyond the third
        // pass.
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
     * 组包
     */
    public static String packLine(MEvent event) {
        String line = String.format("%d,%s,%s,%s,%s,%s,%s,%s", event.getCode(), event.getDesc(),
                event.getStr("market_code"), event.getStr("sec_code"),
                event.getStr("sec_name"), event.getStr("PLEDGE_RATE"),
                event.getStr("SYSTEM_DATE"), event.getStr("UPDATE_TIME"));
        return line;
    }

}

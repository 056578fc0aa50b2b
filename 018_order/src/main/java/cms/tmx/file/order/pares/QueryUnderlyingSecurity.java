/*
 * Handles an underlying-security query line. regexMatchLine checks the market and query-count
 * columns, build stores them in an MEvent tagged with TranCode.UNDERLYING_SECURITY_QUERY, and
 * packLine renders a result event as an eleven-column reply. values[0] is a placeholder column
 * that neither method reads, and columns after the third are accepted but ignored.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

/**
 * 提取标的证券返回结果对象数据集
 */
public class QueryUnderlyingSecurity {

    /**
     * 提取返回结果对象数据集
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.UNDERLYING_SECURITY_QUERY);

        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if (value.isEmpty() || value.equals("")) {
                continue;
            }
            // values[1] becomes column 2 (market_code) and values[2] becomes column 3
            // (query_count); blank values leave the key unset.
            switch (i + 1) {// 从1索引开始；并跳过第一列
            case 2:
                event.put("market_code", value);
                break;
            case 3:
                // query_count is stored as an int from StringUtils.parseInt, while market_code
                // stays a string.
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
        event.setFunctionCode(TranCode.UNDERLYING_SECURITY_QUERY);
        boolean isMatch = false;
        for (int i = 1; i < values.length; i++) {
            count = i + 1;//跳过占位值
            String value = values[i].trim();
            isMatch = false;
            switch (count) {
            case 2:
                // Market may be left empty; query count below must match the positive-integer
                // pattern and has no empty allowance.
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
        // At least 3 columns are needed; a line with just the placeholder and the market (2
        // elements) ends with count 2 and code 999983.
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
        // Fixed reply order: the code, the description, the market, the security code and name,
        // then six further keys, some in upper case. The key spelling must match whatever fills
        // the event.
        String line = String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", event.getCode(), event.getDesc(),
                event.getStr("market_code"), event.getStr("sec_code"),
                event.getStr("sec_name"), event.getStr("CREDIT_SEC_CTRL"),
                event.getStr("CREDIT_FUND_CTRL"), event.getStr("MARGIN_RATE_SEC"),
                event.getStr("MARGIN_RATE_FUND"), event.getStr("UPDATE_TIME"),
                event.getStr("SYSTEM_DATE"));
        return line;
    }

}

/*
 * Checks and parses a transfer query line into an MEvent tagged with TranCode.TRANSFER_QUERY;
 * there is no reply formatter here. regexMatchLine validates the portfolio, the transfer type and
 * the begin and end dates. It returns 999984 for a bad column or 999983 for too few columns. build
 * copies the non-blank columns 2 to 5 under named keys and ignores values[0].
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;

public class QueryTransfer {

    /**
     * 提取返回结果对象数据集
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.TRANSFER_QUERY);

        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if (value.isEmpty() || value.equals("")) {
                continue;
            }
            // Uses the same 1-based column numbering as the validator: values[1] is column 2
            // (portfolio_id), through values[4], which is column 5 (end_date). All values stay
            // strings.
            switch (i + 1) {
            case 2:
                event.put("portfolio_id", value);
                break;
            case 3:
                event.put("transfer_type", value);
                break;
            case 4:
                event.put("begin_date", value);
                break;
            case 5:
                event.put("end_date", value);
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
     * @param values
     * @param pos
     * @param remark
     * @return code 0=成功, 非0=错误码, desc是错误描述。
     */
    public static MEvent regexMatchLine(String[] values, int pos, String[] remark) {
        // remark is a plain String[] here, not varargs, so callers must pass an array explicitly.
        int count = 0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.TRANSFER_QUERY);
        boolean isMatch = false;
        for (int i = 1; i < values.length; i++) {
            count = i + 1;
            String value = values[i].trim();
            isMatch = false;
            switch (count) {
            case 2:
                // Every column from 2 to 5 is required; no case in this switch accepts an empty
                // value.
                isMatch = RegexUtils.isPORTFOLIO_ID(value);
                event.setDesc("PORTFOLIO_ID' format is error!");//验证加替换
                break;
            case 3:
                isMatch = RegexUtils.isTANSFER_TYPE(value);
                event.setDesc("TANSFER_TYPE  is error!");//验证加替换
                break;
            case 4:
                isMatch = RegexUtils.isDate(value);
                event.setDesc("BEGIN_DATE'format  is error!");//验证加替换
                break;
            case 5:
                // Each date is checked on its own; nothing compares begin_date with end_date.
                isMatch = RegexUtils.isDate(value);
                event.setDesc("END_DATE'format  is error!");//验证加替换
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
        // Fewer than 5 columns gives 999983; columns beyond 5 hit default and pass.
        if (count < 5) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }
        event.setOK();
        return event;
    }
    
}

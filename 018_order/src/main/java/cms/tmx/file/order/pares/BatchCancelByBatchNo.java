/*
 * Parses and validates rows of a batch cancel file under TranCode.BATCH_CANCEL_BY_BATCH_NO. The
 * columns carry a fund account, batch number, batch leg number, list id and order id. build maps
 * the non-empty columns 2 to 6 to event keys. Two regexMatchLine overloads run the same column
 * checks: one takes a split row and a line number and builds a new event, while the other reads
 * both from an existing event and also compares the account with the logged-in user id. packLine
 * turns a result event into a nine-value response row whose first value is the code.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

/**
 * 一篮子委撤（依据 BATCH_NO & BATCH_LEG_SNO）
 */
public class BatchCancelByBatchNo {


    /**
     * 转换成mevent
     *
     * @param values
     * @return
     */
    public static MEvent build(String[] values) {
        // Column 0 is not read, columns 2 to 6 map to keys, and later columns are ignored. Empty
        // columns leave their key unset, so any of the four optional ids may be absent from the
        // event.
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.BATCH_CANCEL_BY_BATCH_NO);

        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if (value.isEmpty()) {
                continue;
            }
            switch (i + 1) {
                case 2:
                    event.put("fund_acct", value);
                    break;
                case 3:
                    event.put("batch_sno", value);
                    break;
                case 4:
                    event.put("batch_leg_sno", value);
                    break;
                case 5:
                    event.put("cl_list_id", value);
                    break;
                case 6:
                    event.put("cl_order_id", value);
                    break;

            }
        }

        // Marks the event OK without validating anything.
        event.setOK();
        return event;
    }


    /**
     * 正则匹配行
     *
     * @param values
     * @param pos
     * @param remark
     * @return
     */
    public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
        // count ends at values.length when the array has at least two elements, and at 0
        // otherwise.
        int count = 0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.BATCH_CANCEL_BY_BATCH_NO);
        for (int i = 1; i < values.length; i++) {
            count = i + 1;
            String value = values[i].trim();
            boolean isMatch = false;
            // Only the account column must be filled. Columns 3 to 6 pass when empty and otherwise
            // must match their pattern, which is ENG_NUM_20 for both batch numbers.
            switch (count) {
                case 2:
                    isMatch = RegexUtils.isFUND_ACCOUNT(value);
                    event.setDesc("FUND_ACCOUNT'format is error!");
                    break;
                case 3:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isENG_NUM_20(value);
                    }
                    event.setDesc("BATCH_SNO'format is error!");
                    break;
                case 4:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isENG_NUM_20(value);
                    }
                    event.setDesc("BATCH_LEG_SNO'format is error!");
                    break;
                case 5:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isCLIENT_LIST_SEQ(value);
                    }
                    event.setDesc("CL_LIST_ID'format is error!");
                    break;
                case 6:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isCLIENT_SEQ(value);
                    }
                    event.setDesc("CL_ORDER_ID'format is error!");
                    break;

                // Columns past 6 are not checked.
                default:
                    isMatch = true;
                    break;
            }
            // The first failure returns code 999984 with the line and column, for example "line[3]
            // field[4] BATCH_LEG_SNO'format is error!".
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }
        }
        // Rows need at least six columns even though four of them may be blank. A two-element
        // array fails with 999983, while six elements with four empty strings pass.
        if (count < 6) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }

        event.setOK();
        return event;
    }


    /**
     * Validates the same columns as the other overload, but takes the row and line number from the
     * passed event. It writes the code and description into that same event and returns it.
     */
    public static MEvent regexMatchLine( MEvent event) {
        int count = 0;
        // The line number comes from format.current.line.pos and the raw row from file.line of the
        // passed event.
        int pos =event.getInt("format.current.line.pos");
        String line =event.getStr("file.line");
        // Splitting with limit -1 keeps trailing empty columns. For example, "0,ACC,,,," gives six
        // elements and passes the count check, whereas a split without a limit would drop the four
        // empties and leave two.
        String[] values=line.split(",",-1);
        for (int i = 1; i < values.length; i++) {
            count = i + 1;
            String value = values[i].trim();
            boolean isMatch = false;
            switch (count) {
                case 2:
                    // Besides matching the format, the account must equal the event's
                    // MxDict.USER_ID value; any other account fails at field 2.
                    isMatch = RegexUtils.isFUND_ACCOUNT(value)&&event.getStr(MxDict.USER_ID).equals(value);
                    event.setDesc("FUND_ACCOUNT'format is error! or account doesn't match longin account!");
                    break;
                case 3:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isENG_NUM_20(value);
                    }
                    event.setDesc("BATCH_SNO'format is error!");
                    break;
                case 4:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isENG_NUM_20(value);
                    }
                    event.setDesc("BATCH_LEG_SNO'format is error!");
                    break;
                case 5:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isCLIENT_LIST_SEQ(value);
                    }
                    event.setDesc("CL_LIST_ID'format is error!");
                    break;
                case 6:
                    if (StringUtils.isEmpty(value)) {
                        isMatch = true;
                    } else {
                        isMatch = RegexUtils.isCLIENT_SEQ(value);
                    }
                    event.setDesc("CL_ORDER_ID'format is error!");
                    break;

                default:
                    isMatch = true;
                    break;
            }
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }
        }
        // Uses the same at-least-six-columns rule as the array overload. Whether the row fails or
        // passes, the passed event itself carries the result.
        if (count < 6) {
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
        return String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s",
                event.getCode(),
                event.getDesc(),
                event.getStr("entrust_suc_counts"),
                event.getStr("fail_count"),
                event.getStr("batch_sno"),
                event.getStr("fund_acct"),
                event.getStr("withdraw_contract_no"),
                event.getStr("org_contract_no"),
                event.getStr("err_code")
        );
    }


}

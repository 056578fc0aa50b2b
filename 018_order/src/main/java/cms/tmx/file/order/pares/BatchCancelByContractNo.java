/*
 * Handles rows of a batch cancel file that list orders by number: column 2 is the fund account,
 * column 3 the number of orders, and column 4 the order numbers joined by "|". build copies them
 * into fund_acct, count and entrust_no_set under TranCode.BATCH_CANCEL_BY_CONTRACT_NO.
 * regexMatchLine checks them against a login account passed in remark, or against MxDict.USER_ID
 * in a passed event. packLine writes a result event as an eight-value response row that starts
 * with the code.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

/**
 * 批量撤单(依据 ENTRUST_NO)
 */
public class BatchCancelByContractNo {


    /**
     * 转换成mevent
     *
     * @param values
     * @return
     */
    public static MEvent build(String[] values) {
        // entrust_no_set keeps the raw "|"-joined text without splitting it. Blank columns are
        // skipped and leave their key unset.
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.BATCH_CANCEL_BY_CONTRACT_NO);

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
                    event.put("count", StringUtils.parseInt(value));
                    break;
                case 4:
                    event.put("entrust_no_set", value);
                    break;
            }
        }

        event.setCode(MEvent.OK);
        return event;
    }


    /**
     * 正则匹配行
     *
     * @param values
     * @param pos
     * @param remark remark[0]为长登录账号
     * @return
     */
    public static MEvent regexMatchLine(String[] values, int pos, String... remark) {
        // entrustCount is the number the row declares and realEntrustCount is the number of ids
        // actually listed. The two are compared after the column loop.
        int count = 0;
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.BATCH_CANCEL_BY_CONTRACT_NO);
        int entrustCount = 0;
        int realEntrustCount = 0;
        for (int i = 1; i < values.length; i++) {
            count = i + 1;
            String value = values[i].trim();
            boolean isMatch = false;
            switch (count) {
                case 2:
                    // remark must hold at least one element, because the account is compared with
                    // remark[0] after the format check.
                    isMatch = RegexUtils.isFUND_ACCOUNT(value) && value.equals(remark[0]);
                    event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
                    break;
                case 3:
                    // The count must be a positive integer whose parsed value is not 0. It is kept
                    // only when valid and is 0 otherwise.
                    isMatch = RegexUtils.isINTEGER_POSITIVE(value) && (StringUtils.parseInt(value) != 0);
                    entrustCount = isMatch ? StringUtils.parseInt(value) : 0;
                    event.setDesc("COUNT'format is error or count isn't 0!");
                    break;
                case 4:
                    // The "|" is escaped because split takes a regex. Each piece must match
                    // ENG_NUM, and the loop leaves isMatch false at the first bad piece, or
                    // holding the last piece's result when all pieces match.
                    String[] subVal = value.split("\\|");
                    for (String val : subVal) {
                        isMatch = RegexUtils.isENG_NUM(val);
                        if (!isMatch) {
                            break;
                        }
                    }
                    // A value made only of separators, such as "|", splits into no pieces and
                    // fails here. An empty value gives one empty piece, which is tested by
                    // ENG_NUM.
                    isMatch = isMatch && subVal.length != 0;
                    realEntrustCount = subVal.length;
                    event.setDesc("ENTRUST_NO'format is error!");
                    break;
            }
            // Column 5 or later has no case, so isMatch stays false and such a row fails at that
            // column with 999984.
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }
        }
        // This runs before the column count check. For example, count 3 with "A1|B2" fails here,
        // and so does a three-column row, whose realEntrustCount stays 0.
        if (entrustCount != realEntrustCount) {
            event.setDesc("COUNT=\ufffd\ufffd" + entrustCount + "\ufffd\ufffd\ufffd\ufffdENTRUST_NO size=\ufffd\ufffd" + realEntrustCount + "\ufffd\ufffd");
            event.setCode(999984);
            return event;
        }
        // Exactly four columns are allowed.
        if (count != 4) {
            String log = String.format("line %d field counts error", pos);
            event.setCode(999983);
            event.setDesc(log);
            return event;
        }

        event.setOK();
        return event;
    }

/**
     * 正则匹配行
     *
     * @param event 透传event
     * @return
     */
    public static MEvent regexMatchLine( MEvent event) {
        // Reads the row from file.line and its number from format.current.line.pos. Splitting with
        // limit -1 keeps trailing empty columns.
        int count = 0;
        int pos =event.getInt("format.current.line.pos");
        String line =event.getStr("file.line");
        String[] values=line.split(",",-1);

        for (int i = 1; i < values.length; i++) {
            count = i + 1;
            String value = values[i].trim();
            boolean isMatch = false;
            switch (count) {
                case 2:
                    // The account must match the event's MxDict.USER_ID value as well as the
                    // format.
                    isMatch = RegexUtils.isFUND_ACCOUNT(value)&&event.getStr(MxDict.USER_ID).equals(value);
                    event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");
                    break;
                case 3:
                    // Unlike the array overload, this one does not compare the declared count with
                    // the number of listed ids.
                    isMatch = RegexUtils.isINTEGER_POSITIVE(value);
                    event.setDesc("COUNT'format is error or isn't 0!");
                    break;
                case 4:
                    String[] subVal = value.split("\\|");
                    for (String val : subVal) {
                        isMatch = RegexUtils.isENG_NUM(val);
                        if (!isMatch) {
                            break;
                        }
                    }
                    event.setDesc("ENTRUST_NO'format is error!");
                    break;
            }
            if (!isMatch) {
                String log = String.format("line[%d] field[%d] %s", pos, count, event.getDesc());
                event.setDesc(log);
                event.setCode(999984);
                return event;
            }
        }
        if (count != 4) {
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
        return String.format("%d,%s,%s,%s,%s,%s,%s,%s",
                event.getCode(),
                event.getDesc(),
                event.getStr("entrust_suc_counts"),
                event.getStr("fail_count"),
                event.getStr("fund_acct"),
                event.getStr("withdraw_contract_no"),
                event.getStr("org_contract_no"),
                event.getStr("err_code")
        );
    }


}

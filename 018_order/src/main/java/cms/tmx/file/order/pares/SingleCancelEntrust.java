/*
 * Validates and parses a single cancel line into an MEvent tagged with
 * TranCode.SINGLE_ENTRUST_CANCEL and formats its reply. regexMatchLine requires only the fund
 * account column. The entrust number, client sequence, portfolio and market may each be empty and
 * are pattern-checked only when present. build copies non-blank columns 2 to 6 under named keys,
 * and packLine writes the code, the description, withdraw_no, the fund account and the client
 * sequence.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.utils.StringUtils;

import javax.inject.Inject;
import javax.inject.Named;

public class SingleCancelEntrust {

    @Inject
    @Named(MxDict.CORE_EVENT)
    private static MEvent eCore;

    /**
     * 提取返回结果对象数据集
     */
    public static MEvent build(String[] values) {
        MEvent event = new MEvent();
        event.setFunctionCode(TranCode.SINGLE_ENTRUST_CANCEL);

        // This loop starts at 0, but i + 1 = 1 has no case, so the placeholder column is still
        // ignored.
        for (int i = 0; i < values.length; i++) {
            String value = values[i].trim();
            if (value.isEmpty() || value.equals("")) {
                continue;
            }
            switch (i + 1) {// 从1索引开始；
            case 2:
                event.put("fund_acct", value);
                break;
            case 3:
                event.put("entrust_no", value);
                break;
            case 4:
                event.put("client_seq", value);
                break;
            case 5:
                event.put("portfolio_id", value);
                break;
            case 6:
                event.put("market_code", value);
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
        event.setFunctionCode(TranCode.SINGLE_ENTRUST_CANCEL);
        boolean isMatch = false;
        for (int i = 1; i < values.length; i++) {
            count = i + 1;//跳过占位值
            String value = values[i].trim();
            isMatch = false;
            switch (count) {
            case 2:
                isMatch = RegexUtils.isFUND_ACCOUNT(value);
                event.setDesc("FUND_ACCOUNT'format is error or account doesn't match longin account!!");//验证加替换
                break;
            case 3:
                //非必填项，可以为空
                if (StringUtils.isEmpty(value)) {
                    isMatch = true;
                } else {
                    // A non-empty entrust number must pass isENG_NUM_20. Because this column and
                    // client_seq may both be empty, nothing requires either one to be given.
                    isMatch = RegexUtils.isENG_NUM_20(value);
                }
                event.setDesc("ENTRUST_NO_OLD'format is error!");//验证加替换
                break;
            case 4:
                //非必填项，可以为空
                if (StringUtils.isEmpty(value)) {
                    isMatch = true;
                } else {
                    isMatch = RegexUtils.isCLIENT_SEQ(value);
                }
                event.setDesc("CLIENT_SEQ'format is error!");//验证加替换
                break;
            case 5://本参数为：portfolio_id。
                //非必填项，可以为空
                if (StringUtils.isEmpty(value)) {
                    isMatch = true;
                } else {
                    isMatch = RegexUtils.isPORTFOLIO_ID(value);
                }
                event.setDesc("PORTFOLIO_ID format is error!");//验证加替换
                break;

            case 6:
                //非必填项，可以为空
                if (StringUtils.isEmpty(value)) {
                    isMatch = true;
                } else {
                    isMatch = RegexUtils.isFUND_MARKET(value);
                }
                // Only the market message appends the raw value; the other messages in this
                // validator do not.
                event.setDesc("MARKET'format is error! MARKET value:" + value);// 验证加替换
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
        // At least 4 columns (placeholder, account, entrust number, client_seq) are required. The
        // portfolio and market columns may be missing entirely, and columns past 6 pass.
        if (count < 4) {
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
        // The reply reads withdraw_no, a key build does not set, alongside fund_acct and
        // client_seq after the code and description.
        String line = String.format("%d,%s,%s,%s,%s", event.getCode(), event.getDesc(), event.getStr("withdraw_no"),
                event.getStr("fund_acct"), event.getStr("client_seq"));
        return line;

    }

}

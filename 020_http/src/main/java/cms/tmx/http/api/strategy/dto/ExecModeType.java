/*
 * Maps execution-mode ints to constants and back, for plain use and for JSON through GsonEnum. The
 * constants use 0-19, 200-202 and 300. There are two ways to look up a constant by int:
 * getExecModeType, a switch over 0-19 only, and getEnumByValue, a scan of every constant.
 * serialize writes the int as a string, and deserialize reads either digits or a constant name.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.utils.GsonEnum;
import cms.tmx.utils.StringUtils;

public enum ExecModeType implements GsonEnum<ExecModeType>{

    EXEC_MODE_TYPE_UNDEFINED(0), //未定义

    EXEC_MODE_TYPE_MANUAL(1), //手工

    EXEC_MODE_TYPE_AUTO(2), //自动

    EXEC_MODE_TYPE_ALGORITHM(3), //算法

    EXEC_MODE_TYPE_INSTRUCTION(4), //指令

    EXEC_MODE_TYPE_ALGOORDER(5), //算法单

    EXEC_MODE_TYPE_MARKETMAKING(6), //单券做市

    EXEC_MODE_TYPE_HEDGE(7), //对冲点差交易

    EXEC_MODE_TYPE_SDF_ARBITRAGE(8), //sdf做市

    EXEC_MODE_TYPE_TBF_ARBITRAGE(9), //tbf做市

    EXEC_MODE_TYPE_HEDGE_MANUAL(10), //对冲手动

    EXEC_MODE_TYPE_XBOND_ACTIVE_DEAL(11),

    EXEC_MODE_TYPE_XBOND_BOTH_DEAL(12),


    EXEC_MODE_TYPE_XBOND_SINGLE_DEAL(13),
    EXEC_MODE_TYPE_XBOND_ACTIVE_DEAL_HEDGE(14),
    EXEC_MODE_TYPE_XBOND_SINGLE_DEAL_HEDGE(15),
    EXEC_MODE_TYPE_XBOND_CUSTOM_BUY(16),
    EXEC_MODE_TYPE_XBOND_CUSTOM_SELL(17),
    EXEC_MODE_TYPE_XBOND_CUSTOM_MARKETMAKING(18),
    EXEC_MODE_TYPE_XBOND_CUSTOM_HEGED(19),

    EXEC_MODE_TYPE_SBF_ARBITRAE_BUY(200),	// sbf套利买入
    EXEC_MODE_TYPE_SBF_ARBITRAE_SELL(201),	// sbf套利卖出
    EXEC_MODE_TYPE_SBF_ARBITRAE_MARKETMAKING(202),	// sbf套利做市
    EXEC_MODE_TYPE_REPO_ALGO(300);	// 回购算法
    /**
     * This is the code matched by getEnumByValue and written out by serialize.
     */
    private int value;

    ExecModeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String strValue() {
        return String.valueOf(value);
    }

    public void setValue(int value) {
        this.value = value;
    }

    // 仅映射0-19，其余值返回EXEC_MODE_TYPE_UNDEFINED
    public static ExecModeType getExecModeType(int value) {
        // The switch has no default branch, so any value outside 0-19 keeps this initial
        // UNDEFINED. For example, 200 returns UNDEFINED here, while getEnumByValue(200) returns
        // EXEC_MODE_TYPE_SBF_ARBITRAE_BUY.
        ExecModeType result = EXEC_MODE_TYPE_UNDEFINED;
        switch (value) {
            case 0:
                result = EXEC_MODE_TYPE_UNDEFINED;
                break;
            case 1:
                result = EXEC_MODE_TYPE_MANUAL;
                break;
            case 2:
                result = EXEC_MODE_TYPE_AUTO;
                break;
            case 3:
                result = EXEC_MODE_TYPE_ALGORITHM;
                break;
            case 4:
                result = EXEC_MODE_TYPE_INSTRUCTION;
                break;
            case 5:
                result = EXEC_MODE_TYPE_ALGOORDER;
                break;
            case 6:
                result = EXEC_MODE_TYPE_MARKETMAKING;
                break;
            case 7:
                result = EXEC_MODE_TYPE_HEDGE;
                break;
            case 8:
                result = EXEC_MODE_TYPE_SDF_ARBITRAGE;
                break;
            case 9:
                result = EXEC_MODE_TYPE_TBF_ARBITRAGE;
                break;
            case 10:
                result = EXEC_MODE_TYPE_HEDGE_MANUAL;
                break;
            case 11:
                result = EXEC_MODE_TYPE_XBOND_ACTIVE_DEAL;
                break;
            case 12:
                result = EXEC_MODE_TYPE_XBOND_BOTH_DEAL;
                break;
            case 13:
                result = EXEC_MODE_TYPE_XBOND_SINGLE_DEAL;
                break;
            case 14:
                result = EXEC_MODE_TYPE_XBOND_ACTIVE_DEAL_HEDGE;
                break;
            case 15:
                result = EXEC_MODE_TYPE_XBOND_SINGLE_DEAL_HEDGE;
                break;
            case 16:
                result = EXEC_MODE_TYPE_XBOND_CUSTOM_BUY;
                break;
            case 17:
                result = EXEC_MODE_TYPE_XBOND_CUSTOM_SELL;
                break;
            case 18:
                result = EXEC_MODE_TYPE_XBOND_CUSTOM_MARKETMAKING;
                break;
            case 19:
                result = EXEC_MODE_TYPE_XBOND_CUSTOM_HEGED;
                break;
        }
        return result;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose value matches, so
     * it covers every code, including 200-202 and 300. Any unmatched int, such as 20 or -1, falls
     * back to UNDEFINED.
     */
    public static ExecModeType getEnumByValue(int value) {
        for (ExecModeType s : values()) {
            if (value == s.getValue()) {
                return s;
            }
        }
        return EXEC_MODE_TYPE_UNDEFINED;

    }

    /**
     * Writes the numeric code rather than the name, so EXEC_MODE_TYPE_REPO_ALGO becomes "300", and
     * deserialize("300") maps it back.
     */
    @Override
    public String serialize() {
        return String.valueOf(getValue());
    }

    @Override
    public ExecModeType deserialize(String jsonEnum) {
        // Digit strings go through getEnumByValue, so "13" gives EXEC_MODE_TYPE_XBOND_SINGLE_DEAL.
        // Any other string is treated as a constant name, and a name that matches no constant
        // makes Enum.valueOf throw IllegalArgumentException.
        if (StringUtils.isNum(jsonEnum))
        {
            return getEnumByValue(Integer.parseInt(jsonEnum));
        }
        return valueOf(ExecModeType.class, jsonEnum);
    }
}

/*
 * Adds block-trade dictionary keys and codes to the shared MxDict constants: a trade report
 * subtype key with four code values, a shareholder type key, two application ID strings and two
 * integer settings.
 */
package cms.tmx.block;

import cms.tmx.define.MxDict;

public class BlockDict extends MxDict {
    public static final int CCS_MKT_GEAR = 10;
    public static final String TRADE_REPORT_SUB_TYPE = "trade_report_sub_type";    // 交易申报交易子类型
    public static final String TRADE_REPORT_SUB_TYPE_NO_SPECIAL_CONTROL = "1";      // 无特殊事务申报（受控托管账户）
    public static final String TRADE_REPORT_SUB_TYPE_NO_SPECIAL_UNCONTROL = "2";      // 无特殊事务申报（非受控托管账户）
    public static final String TRADE_REPORT_SUB_TYPE_NO_SPECIAL = "3";      // 无特殊事务申报
    public static final String TRADE_REPORT_SUB_TYPE_SPECIAL = "4";      // 有特殊事务申报

    public static final String SHAREHOLDER_TYPE = "shareholder_type";    // 股东类型

    /**
     * The application IDs are three-character strings with a leading zero, so they must be
     * compared as text and not as numbers.
     */
    public static final String CONFIRM_TRADE_APPID = "053";
    public static final String APPOINT_TRADE_APPID = "054";

    public static final int TRADE_REPORT_TYPE_NO_OR_WAS = 1;
}

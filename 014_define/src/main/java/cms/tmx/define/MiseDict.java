/*
 * Defines string keys as compile-time constants on top of what MxDict declares. There are two
 * upper-case section names, PARA and DATA, and a set of lower-case snake_case field keys. Callers
 * get these literals copied in when they compile, so a changed value only reaches them after they
 * are recompiled.
 */
package cms.tmx.define;

public class MiseDict extends MxDict{
    public static final String PARA = "PARA";
    public static final String DATA = "DATA";

    public static final String RET_CODE = "ret_code";
    public static final String RET_MSG = "ret_msg";
    public static final String HAS_REMAIN = "has_remain";
    public static final String BASKET = "basket";
    /**
     * The text is biz_acct, so any map read or written through this constant uses biz_acct; the
     * constant's own name never appears in the data.
     */
    public static final String ACCNT_ID = "biz_acct";
    public static final String ALGO_ORDER_ID = "algo_order_id";
    public static final String ALGO_TYPE = "algo_type";
    public static final String ALGO_STATUS = "algo_status";
    public static final String ENTRUST_DATE = "entrust_date";
    public static final String ENTRUST_TIME = "entrust_time";
    public static final String UPDATE_TIME = "update_time";
    /**
     * Buy and sale results each come as a quantity key plus a percent key. DONE_VOL and
     * EXEC_PERCENT further down are separate keys with no buy/sale split.
     */
    public static final String BUY_EXECUTED_QTY = "buy_executed_qty";
    public static final String BUY_EXECUTED_PERCENT = "buy_executed_percent";
    public static final String SALE_EXECUTED_QTY = "sale_executed_qty";
    public static final String SALE_EXECUTED_PERCENT = "sale_executed_percent";
    public static final String REMARK = "remark";
    public static final String EXTRA_FIELDS = "extra_fields";
    public static final String SEC_CODE = "sec_code";
    public static final String TARGET_VOL = "target_vol";
    public static final String SIDE = "side";
    public static final String DONE_VOL = "done_vol";
    public static final String EXEC_PERCENT = "exec_percent";

}

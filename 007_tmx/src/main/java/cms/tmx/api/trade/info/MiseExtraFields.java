/*
 * Holds the algorithm's extra parameters, and toString turns them into one JSON object through
 * Gson reflection. Each non-transient field becomes a key named exactly like the field, so
 * renaming a snake_case field changes the key sent out. Boxed fields left null are dropped under
 * Gson's default settings. The primitive fields extra_fund, order_depth and sweep_ratio are always
 * written, as 0 or 0.0 when unset. The getters and setters only read and store fields.
 */
package cms.tmx.api.trade.info;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * @see 底层算法 iql 参数
 */
public class MiseExtraFields {

    /**
     * 股票篮记录
     */
    private ArrayList<Object[]> basket;

    /**
     * 备注
     */
    private String remark;

    //    以下为扩展参数
    /**
     * 第三方网关数据
     */
    private String gateway_data;
    /**
     * 开始时间
     */
    private String start_time;
    /**
     * 结束时间
     */
    private String end_time;

    /**
     * 价格激进程度
     */
    private Integer aggressiveLevel;
    /**
     * 拆单数量
     */
    private Integer numSlice;
    /**
     * 下单价格类型
     */
    private Integer price_type;
    /**
     * 显示量
     */
    private Integer qty_exposed;
    /**
     * 指定的基准价格
     */
    private Double limit_price;

    /**
     * 交易平台id
     */
    private String trade_platform_id;
    /**
     * 申报价计算基准类型
     */
    private Integer base_price_type;
    /**
     * 委托价格乘数
     */
    private Double above_price_rate;
    /**
     * 委托量计算基准类型
     */
    private Integer base_vol_type;

    /**
     * 委托量计算基准比例
     */
    private Integer base_vol_rate;
    /**
     * 触发重新下单的时间间隔
     */
    private Integer entrust_interval;
    /**
     * 撤单时间间隔
     */
    private Integer withdraw_interval;
    /**
     * 超越价格指数
     */
    private Integer above_price_index;
    /**
     * 下单价格与基准价格相比偏差比例的阈值
     */
    private Integer price_limit_range;
    /**
     * 单笔最小委托量
     */
    private Integer min_order_vol;
    /**
     * 单笔最大委托量
     */
    private Integer max_order_vol;
    /**
     * 委托合同最大总数
     */
    private Integer max_entrust_num;


    /**
     * 尾单委托量
     */
    private Integer last_entrust_vol_rate;
    /**
     * 是否启动资金额度检查与控制
     */
    private Boolean fund_control;
    /**
     * 额外资金控制
     */
    private double extra_fund;

    /**
     * Each entry is one basket row as an Object array, the same shape that
     * MiseBasketInfo.getBasketInfo returns.
     */
    public ArrayList<Object[]> getBasket() {
        return basket;
    }

    /**
     * Stores the given list itself, so rows added to it later still appear in toString.
     */
    public void setBasket(ArrayList<Object[]> basket) {
        this.basket = basket;
    }

    /**
     * A new Gson is built on each call. With only remark set to "x", the output holds remark plus
     * extra_fund 0.0, order_depth 0 and sweep_ratio 0.0. An empty but non-null basket gives
     * "basket":[], and rows come out as nested arrays.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGateway_data() {
        return gateway_data;
    }

    /**
     * Stored as a plain string, so JSON placed here is escaped inside the output rather than
     * nested.
     */
    public void setGateway_data(String gateway_data) {
        this.gateway_data = gateway_data;
    }


    public String getStart_time() {
        return start_time;
    }

    /**
     * Start and end times pass through unchanged; no format is checked here.
     */
    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public Integer getAggressiveLevel() {
        return aggressiveLevel;
    }

    public void setAggressiveLevel(Integer aggressiveLevel) {
        this.aggressiveLevel = aggressiveLevel;
    }

    public Integer getNumSlice() {
        return numSlice;
    }

    public void setNumSlice(Integer numSlice) {
        this.numSlice = numSlice;
    }


    public Integer getPrice_type() {
        return price_type;
    }

    public void setPrice_type(Integer price_type) {
        this.price_type = price_type;
    }

    public Integer getQty_exposed() {
        return qty_exposed;
    }

    public void setQty_exposed(Integer qty_exposed) {
        this.qty_exposed = qty_exposed;
    }

    public Double getLimit_price() {
        return limit_price;
    }

    /**
     * Null leaves limit_price out of the JSON, whereas 0.0 is written.
     */
    public void setLimit_price(Double limit_price) {
        this.limit_price = limit_price;
    }

    public Double getAbove_price_rate() {
        return above_price_rate;
    }

    public void setAbove_price_rate(Double above_price_rate) {
        this.above_price_rate = above_price_rate;
    }

    public Integer getBase_price_type() {
        return base_price_type;
    }

    public void setBase_price_type(Integer base_price_type) {
        this.base_price_type = base_price_type;
    }

    public Integer getBase_vol_type() {
        return base_vol_type;
    }

    public void setBase_vol_type(Integer base_vol_type) {
        this.base_vol_type = base_vol_type;
    }

    public Integer getBase_vol_rate() {
        return base_vol_rate;
    }

    public void setBase_vol_rate(Integer base_vol_rate) {
        this.base_vol_rate = base_vol_rate;
    }

    public Integer getEntrust_interval() {
        return entrust_interval;
    }

    public void setEntrust_interval(Integer entrust_interval) {
        this.entrust_interval = entrust_interval;
    }

    public Integer getWithdraw_interval() {
        return withdraw_interval;
    }

    public void setWithdraw_interval(Integer withdraw_interval) {
        this.withdraw_interval = withdraw_interval;
    }

    public Integer getAbove_price_index() {
        return above_price_index;
    }

    public void setAbove_price_index(Integer above_price_index) {
        this.above_price_index = above_price_index;
    }

    public Integer getPrice_limit_range() {
        return price_limit_range;
    }

    public void setPrice_limit_range(Integer price_limit_range) {
        this.price_limit_range = price_limit_range;
    }

    public Integer getMin_order_vol() {
        return min_order_vol;
    }

    public void setMin_order_vol(Integer min_order_vol) {
        this.min_order_vol = min_order_vol;
    }

    public Integer getMax_order_vol() {
        return max_order_vol;
    }

    public void setMax_order_vol(Integer max_order_vol) {
        this.max_order_vol = max_order_vol;
    }

    public Integer getMax_entrust_num() {
        return max_entrust_num;
    }

    public void setMax_entrust_num(Integer max_entrust_num) {
        this.max_entrust_num = max_entrust_num;
    }

    public Integer getLast_entrust_vol_rate() {
        return last_entrust_vol_rate;
    }

    public void setLast_entrust_vol_rate(Integer last_entrust_vol_rate) {
        this.last_entrust_vol_rate = last_entrust_vol_rate;
    }

    public Boolean getFund_control() {
        return fund_control;
    }

    /**
     * A null Boolean drops fund_control from the JSON; only an explicit true or false is sent.
     */
    public void setFund_control(Boolean fund_control) {
        this.fund_control = fund_control;
    }

    /**
     * Primitive double, so it is always serialized, as 0.0 unless set.
     */
    public double getExtra_fund() {
        return extra_fund;
    }

    public void setExtra_fund(double extra_fund) {
        this.extra_fund = extra_fund;
    }

    public String getTrade_platform_id() {
        return trade_platform_id;
    }

    public void setTrade_platform_id(String trade_platform_id) {
        this.trade_platform_id = trade_platform_id;
    }

    /**
     * Declared after the methods but serialized like the other fields; as an int it always
     * appears, 0 by default.
     */
    private int order_depth;
    /**
     * Likewise always present in the JSON, 0.0 by default.
     */
    private double sweep_ratio;

    public int getOrder_depth() {
        return order_depth;
    }

    public void setOrder_depth(int order_depth) {
        this.order_depth = order_depth;
    }

    public double getSweep_ratio() {
        return sweep_ratio;
    }

    public void setSweep_ratio(double sweep_ratio) {
        this.sweep_ratio = sweep_ratio;
    }
}

/*
 * Carries the data for replacing an existing order: who asks, which instrument, the original order
 * id, the accounts, and the new order type and price. It only holds values. Each getter returns
 * the field as it was set, and nothing checks the fields or links them to one another.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.marketdata.dto.YieldData;

public class OrderCancelReplaceRequest {
    //用户信息
    private OpUser opUser;
    //订单产品信息
    private Instrument instrument;
    //原始订单Id
    private String orderId;
    //现金账户外部Id（A股系统标识用户的字段），期货用于指定否
    private String extCashAccntId;
    //证券账户外部Id
    private String extSecAccntId;
    //订单类型
    private OrdType ordType;
    //价格
    private double price;
    //交易员Id
    private String traderId;
    //收益率数据
    private YieldData yieldData;
    //交易平台Id
    private String tradePlatformId;
    //现金账户外部Id（期货用于标识用户的字段）
    private String cashAccntId;
    //订单类型
    private String orderType;
    //当对接不同的平台时需要携带该字段进行区分
    private String platformId;

    public OpUser getOpUser() {
        return opUser;
    }

    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getExtCashAccntId() {
        return extCashAccntId;
    }

    public void setExtCashAccntId(String extCashAccntId) {
        this.extCashAccntId = extCashAccntId;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    /**
     * price is a primitive double, so a request built without setPrice carries 0.0 rather than an
     * absent value.
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * ordType holds the typed enum and orderType holds a free string. They are stored separately,
     * and setting one leaves the other unchanged.
     */
    public OrdType getOrdType() {
        return ordType;
    }

    public void setOrdType(OrdType ordType) {
        this.ordType = ordType;
    }

    public String getTraderId() {
        return traderId;
    }

    public void setTraderId(String traderId) {
        this.traderId = traderId;
    }

    public YieldData getYieldData() {
        return yieldData;
    }

    public void setYieldData(YieldData yieldData) {
        this.yieldData = yieldData;
    }

    /**
     * tradePlatformId and platformId are separate fields that may both be filled. Neither is
     * derived from the other.
     */
    public String getTradePlatformId() {
        return tradePlatformId;
    }

    public void setTradePlatformId(String tradePlatformId) {
        this.tradePlatformId = tradePlatformId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    /**
     * cashAccntId and extCashAccntId are independent fields. The field comments tie the first to
     * identifying the user for futures and the second to the A-share system.
     */
    public String getCashAccntId() {
        return cashAccntId;
    }

    public void setCashAccntId(String cashAccntId) {
        this.cashAccntId = cashAccntId;
    }
}

/*
 * Plain holder for the order parameters of an algorithm trade, all kept as strings: algorithm
 * type, accounts, branch, client identity, product, broker, order reference and remark, gateway
 * and extra fields. setOpUser is the one method beyond getters and setters, and it copies four
 * identity values from the operator user in one step. Nothing here serializes the object, so each
 * value is whatever was last set, and null by default.
 */
package cms.tmx.api.trade.info;

import cms.tmx.datatype.proto.PBase;

/**
 * @see 下单参数
 */
public class MiseParam {
    /**
     * 算法类型
     */
    private String algo_type;
    /**
     * 业务账户
     */
    private String biz_acct;
    /**
     * 营业部代码
     */
    private String branch_code;
    /**
     * 客户端ip地址
     */
    private String client_ip;
    /**
     * mac地址
     */
    private String mac_addr;
    /**
     * 下单人的id
     */
    private String user_id;
    /**
     * 所属机构
     */
    private String org_id;

    /**
     * 产品编号
     */
    private String product_id;
    /**
     * 经纪公司的代码
     */
    private String broker_id;
    /**
     * 报单引用
     */
    private String counter_id;
    /**
     * 报单备注
     */
    private String order_flag;
    /**
     * 网关接口类型
     */
    private String gateway_id;
    /**
     * 算法扩展参数
     */
    private String extra_fields;

    /**
     * 赋值，客户端基本信息
     *
     * @param user 客户端基本信息
     */
    public void setOpUser(PBase.OpUser user) {
        // Copies ip, mac, user id and party id into client_ip, mac_addr, user_id and org_id,
        // overwriting earlier values. The other nine fields stay as they were. A null user throws
        // NullPointerException here.
        setClient_ip(user.getIp());
        setMac_addr(user.getMac());
        setUser_id(user.getUserId());
        setOrg_id(user.getPartyId());
    }

    public String getAlgo_type() {
        return algo_type;
    }

    public void setAlgo_type(String algo_type) {
        this.algo_type = algo_type;
    }

    public String getBiz_acct() {
        return biz_acct;
    }

    public void setBiz_acct(String biz_acct) {
        this.biz_acct = biz_acct;
    }

    public String getBranch_code() {
        return branch_code;
    }

    public void setBranch_code(String branch_code) {
        this.branch_code = branch_code;
    }

    public String getClient_ip() {
        return client_ip;
    }

    public void setClient_ip(String client_ip) {
        this.client_ip = client_ip;
    }

    public String getMac_addr() {
        return mac_addr;
    }

    public void setMac_addr(String mac_addr) {
        this.mac_addr = mac_addr;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getBroker_id() {
        return broker_id;
    }

    public void setBroker_id(String broker_id) {
        this.broker_id = broker_id;
    }

    public String getCounter_id() {
        return counter_id;
    }

    public void setCounter_id(String counter_id) {
        this.counter_id = counter_id;
    }

    public String getOrder_flag() {
        return order_flag;
    }

    public void setOrder_flag(String order_flag) {
        this.order_flag = order_flag;
    }

    public String getGateway_id() {
        return gateway_id;
    }

    public void setGateway_id(String gateway_id) {
        this.gateway_id = gateway_id;
    }

    public String getExtra_fields() {
        return extra_fields;
    }

    /**
     * Takes text, so structured extras such as a MiseExtraFields must first be turned into a
     * string, for example with its toString.
     */
    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }
}

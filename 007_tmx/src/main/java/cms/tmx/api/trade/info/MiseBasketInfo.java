/*
 * Holds one stock-basket row for an algorithm order, and getBasketInfo flattens it into a
 * fixed-order array. String fields start as empty strings, while count, sampleVol and weight start
 * as null, so an unset number shows up as null in that array.
 */
package cms.tmx.api.trade.info;

import com.google.gson.Gson;

public class MiseBasketInfo {
    /**
     * 市场代码
     */
    private String marketCode = "";
    /**
     * 证券代码 String
     */
    private String secCode = "";
    /**
     * 股东账号(填证券账号) String
     */
    private String holderAccNo = "";
    /**
     * 下单量
     */
    private Long count;
    /**
     * 买卖标识 String
     */
    private String side = "";
    /**
     * 采样量
     */
    private Integer sampleVol;

    /**
     * Weight, placed at index 6 of the array, between sampleVol and reserved1.
     */
    private Integer weight;
    /**
     * 预留字段1  默认为“”
     */
    private String reserved1 = "";
    /**
     * 预留字段2  默认为“”
     */
    private String reserved2 = "";
    Gson gson = new Gson();

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    /**
     * 获取  算法参数列表
     *
     * @return Object[]
     */
    public Object[] getBasketInfo() {
        // Index order is fixed: 0 market, 1 security, 2 holder account, 3 count, 4 side, 5 sample
        // volume, 6 weight, 7 and 8 reserved. Changing the order here shifts the index of every
        // later value.
        return new Object[]{marketCode, secCode, holderAccNo, count, side, sampleVol, weight, reserved1, reserved2};
    }

    public String getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(String marketCode) {
        this.marketCode = marketCode;
    }

    public String getSecCode() {
        return secCode;
    }

    public void setSecCode(String secCode) {
        this.secCode = secCode;
    }

    public String getHolderAccNo() {
        return holderAccNo;
    }

    public void setHolderAccNo(String holderAccNo) {
        this.holderAccNo = holderAccNo;
    }

    public Long getCount() {
        return count;
    }

    /**
     * Boxed Long, so passing null puts null at index 3 of the array.
     */
    public void setCount(Long count) {
        this.count = count;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public Integer getSampleVol() {
        return sampleVol;
    }

    public void setSampleVol(Integer sampleVol) {
        this.sampleVol = sampleVol;
    }

    public String getReserved1() {
        return reserved1;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    /**
     * The reserved fields keep their empty-string default unless set; setting null puts null at
     * index 8.
     */
    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }
}

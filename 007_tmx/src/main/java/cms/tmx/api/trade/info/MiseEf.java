/*
 * Aggressiveness parameters whose toString builds a JSON object by hand with two string
 * properties, ef and lp. All four fields are transient, so plain Gson or Java serialization of the
 * object skips them, and toString is the only place they are written out.
 */
package cms.tmx.api.trade.info;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * @describe 积极程度相关参数
 */
public class MiseEf {
    /**
     * 累计时间
     */
    private transient Integer sumMinute;
    /**
     * 市场比例
     */
    private transient Double marketPercent;
    /**
     * 价格上限
     */
    private transient Double priceUp;
    /**
     * 价格下限
     */
    private transient Double priceLow;

    public MiseEf(Integer sumMinute, Double marketPercent, Double priceUp, Double priceLow) {
        super();
        this.sumMinute = sumMinute;
        this.marketPercent = marketPercent;
        this.priceUp = priceUp;
        this.priceLow = priceLow;
    }

    @Override
    public String toString() {
        Integer[] arrSm = {sumMinute};
        Object[] arrMp1 = {null, 0, marketPercent};
        Object[] arrMp2 = {0, null, marketPercent};
        Object[] ef = {arrSm, arrMp1, arrMp2};
        JsonObject povObject = new JsonObject();
        String jsonEf = new Gson().toJson(ef);
        // For sumMinute 30 and marketPercent 0.2, Gson gives [[30],[null,0,0.2],[0,null,0.2]].
        // Cutting the first and last character leaves [30],[null,0,0.2],[0,null,0.2], which is
        // stored as one string value rather than a nested array.
        povObject.addProperty("ef", jsonEf.substring(1, jsonEf.length() - 1));
        // A null bound is written as the text null, for example 10.5#null.
        povObject.addProperty("lp", priceUp + "#" + priceLow);
        return povObject.toString();
    }

    public Integer getSumMinute() {
        return sumMinute;
    }

    public void setSumMinute(Integer sumMinute) {
        this.sumMinute = sumMinute;
    }

    public Double getMarketPercent() {
        return marketPercent;
    }

    public void setMarketPercent(Double marketPercent) {
        this.marketPercent = marketPercent;
    }

    public Double getPriceUp() {
        return priceUp;
    }

    public void setPriceUp(Double priceUp) {
        this.priceUp = priceUp;
    }

    public Double getPriceLow() {
        return priceLow;
    }

    public void setPriceLow(Double priceLow) {
        this.priceLow = priceLow;
    }
}

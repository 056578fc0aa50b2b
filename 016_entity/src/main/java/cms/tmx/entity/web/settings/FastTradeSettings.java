/*
 * Extends BaseTradeSettings with four Integer key settings that are stored and returned exactly as
 * given.
 */
package cms.tmx.entity.web.settings;

public class FastTradeSettings extends BaseTradeSettings {
    /**
     * These are boxed Integers, so an unset key reads as null, and comparing two keys with ==
     * checks object identity, which matches values only inside Integer's small cached range.
     */
    private Integer toSellAreaKey;

    private Integer toBuyAreaKey;

    private Integer buyOrderKey;

    private Integer sellOrderKey;

    public Integer getToSellAreaKey() {
        return toSellAreaKey;
    }

    public void setToSellAreaKey(Integer toSellAreaKey) {
        this.toSellAreaKey = toSellAreaKey;
    }

    public Integer getToBuyAreaKey() {
        return toBuyAreaKey;
    }

    public void setToBuyAreaKey(Integer toBuyAreaKey) {
        this.toBuyAreaKey = toBuyAreaKey;
    }

    public Integer getBuyOrderKey() {
        return buyOrderKey;
    }

    public void setBuyOrderKey(Integer buyOrderKey) {
        this.buyOrderKey = buyOrderKey;
    }

    public Integer getSellOrderKey() {
        return sellOrderKey;
    }

    public void setSellOrderKey(Integer sellOrderKey) {
        this.sellOrderKey = sellOrderKey;
    }
}

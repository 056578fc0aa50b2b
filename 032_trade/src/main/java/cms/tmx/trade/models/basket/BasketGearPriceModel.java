/*
 * Works out a basket line's order price from its market snapshot and a gear code. The code picks
 * the line's own price, the last or close price, a limit price, or the nth bid or ask level with
 * fallbacks. It then rounds to the tick scale, applies the float, rounds again with a
 * side-dependent rule, and floors the result at zero.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.trade.utils.TradeUtils;
import cms.tmx.utils.DecimalUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 计算不同档位下的委托价格
 */
@Creatable
public class BasketGearPriceModel {

    /**
     * 参考价基准
     *
     * @param item      篮子Item
     * @param gear      基准
     * @param floatVal  浮动值
     * @param isPctUnit 浮动值单位
     * @return 委托价格
     */
    public double getPrice(BasketTradeItem item, MxNode gear, double floatVal, boolean isPctUnit) {
        MarketItem mktItem = item.getItem().getMktItem();
        RefItem refItem = item.getItem().getRefItem();
        // Without a market snapshot the price is 0 before any gear is checked; refItem comes from
        // the line item, while the scale comes from the snapshot's own ref item.
        if (mktItem == null) {
            return 0.0D;
        }

        int scale = DecimalUtils.getScale(mktItem.getRefItem().getPriceUnit());
        double price = 0;

        double closePrice = mktItem.getClosePrice();
        double nowPrice = mktItem.getNowPrice();
        double uplimitPrice = mktItem.getUpLimitPrice();
        double downlimitPrice = mktItem.getDownLimitPrice();

        switch (gear.getRaw()) {

            case "11":
                price = item.getItem().getPrice();
                break;
            case "0":
                // A last price of 0 is treated as no trade, so the close price is used.
                price = (nowPrice == 0) ? closePrice : nowPrice;
                break;

            case "100":
                // Bonds ignore limit prices and take the last price, or the close; other types
                // take the up limit, falling back to last, then close.
                if (refItem.getType().equals("BOND")) {
                    price = (nowPrice == 0) ? closePrice : nowPrice;
                } else {
                    price = (uplimitPrice == 0) ? ((nowPrice == 0) ? closePrice : nowPrice) : uplimitPrice;
                }
                break;

            case "-100":
                if (refItem.getType().equals("BOND")) {
                    price = (nowPrice == 0) ? closePrice : nowPrice;
                } else {
                    price = (downlimitPrice == 0) ? ((nowPrice == 0) ? closePrice : nowPrice) : downlimitPrice;
                }
                break;

            default:
                // 正向对应买一至买十
                // 负向对应卖一卖十
                int level = Integer.parseInt(gear.getRaw());
                // Walks down from the requested bid level to the first positive price: gear "3"
                // tries bid indexes 2, 1 and 0. Levels above 10 skip the loop and fall back to
                // last or close.
                if (level > 0 && !"11".equals(gear.getRaw())) {
                    while (price <= 0 && level > 0 && level <= 10) {
                        price = mktItem.getBuyPrice(level - 1);
                        level--;
                    }
                    if (price <= 0) {
                        price = (nowPrice == 0) ? closePrice : nowPrice;
                    }
                }
                // Reached only for negative codes, because the bid loop stops at level 0. Gear
                // "-2" tries ask indexes 1 and then 0.
                if (level < 0) {
                    level = Math.abs(level);
                    while (price <= 0 && level > 0 && level <= 10) {
                        price = mktItem.getSellPrice(level - 1);
                        level--;
                    }
                    if (price <= 0) {
                        price = (nowPrice == 0) ? closePrice : nowPrice;
                    }
                }
        }

        // Building from Double.toString rounds the decimal text, so 10.005 at scale 2 becomes
        // 10.01.
        BigDecimal bd = new BigDecimal(Double.toString(price));
        price = bd.setScale(scale, RoundingMode.HALF_UP).doubleValue();
        price = TradeUtils.calValueByFloating(price, floatVal, isPctUnit);

        // The second rounding depends on whether the trade side is "49", after the float has been
        // applied to the already rounded price.
        price = DecimalUtils.getValueByScale(
                price, scale, item.getBsTrade().is("49"));
        // A float that drives the price below zero yields 0.
        return (price < 0) ? 0 : price;
    }
}

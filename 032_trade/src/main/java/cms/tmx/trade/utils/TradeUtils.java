/*
 * Small static helpers for trading: a market-group lookup, a price adjusted by an absolute or
 * percentage offset, and a lot-unit label chosen by security type and market.
 */
package cms.tmx.trade.utils;

import cms.tmx.utils.MarketUtils;

public class TradeUtils {
    /**
     * 查询市场所在的市场组
     * 
     * @param market
     * @return
     */
    public static String findMarketGrp(String market) {
        return MarketUtils.getMarketGroup(market);
    }

    public static double calValueByFloating(double value, double floating, boolean bPct) {
        double ret = 0;

        if (bPct) {
            // Example: a value of 10 with floating 5 becomes 10.5 when bPct is true, and 15 when
            // it is false.
            ret = value * (1.0 + floating / 100.0);
        } else {
            ret = value + floating;
        }

        return ret;
    }

    /**
     * 根据品种和市场获取单位
     * 
     * @param secType
     * @param market
     * @return
     */
    public static String getUnitBySecTypeAndMarket(String secType, String market) {
        // Any combination not matched below, such as a bond in another market, returns an empty
        // string.
        if ("STOCK".equals(secType)) {
            return "股";
        } else if ("BOND".equals(secType) && "XSHG".equals(market)) {
            return "手";
        } else if ("BOND".equals(secType) && "XSHE".equals(market)) {
            return "张";
        } else if ("FUND".equals(secType)) {
            return "份";
        } else {
            return "";
        }
    }

}

/*
 * Translates exchange codes, buy/sell flags, currency and order status between two encodings by
 * fixed lookups. A value with no mapping, null included, yields an empty string, or 0 for
 * getBsFlag(String). The two getBsFlag overloads are inverses: "01" gives 49 and 49 gives "01",
 * and "02" and 50 pair the same way.
 */
package cms.tmx.file.order.utils;

public class ConvertUtils {
    /**
     * 上海证券交易所.
     */
    public static final String ShangJS = "1";

    /**
     * 深圳证券交易所.
     */
    public static final String ShenJS = "2";

    public static final String BUY = "01";

    public static final String SELL = "02";

    /**
     * "1" gives "XSHG" and "2" gives "XSHE". getMarketInt maps these back to "1" and "2".
     */
    public static String getMarket(String market) {
        if (ShangJS.equals(market)) {
            return "XSHG";
        } else if (ShenJS.equals(market)) {
            return "XSHE";
        } else {
            return "";
        }
    }

    public static int getBsFlag(String flag) {
        if (BUY.equals(flag)) {
            return 49;
        } else if (SELL.equals(flag)) {
            return 50;
        } else {
            return 0;
        }
    }

    public static String getBsFlag(int flag) {
        if(49 == flag) {
            return "01";
        } else if(50 == flag) {
            return "02";
        } else {
            return "";
        }
    }

    public static String getMarketInt(String market) {
        if ("XSHG".equals(market)) {
            return "1";
        } else if ("XSHE".equals(market)) {
            return "2";
        } else {
            return "";
        }
    }

    /**
     * Only "CNY" is known; it becomes "01".
     */
    public static String getCurrency(String cuy) {
        if ("CNY".equals(cuy)) {
            return "01";
        } else {
            return "";
        }
    }

    /**
     * The int is turned into its decimal string before matching, so 49 matches case "49" and
     * yields "7". Any code not listed, such as 51, yields "".
     */
    public static String getOrderStatus(int code) {
        try {
            switch (Integer.toString(code)) {
                case "49":
                    return "7";
                case "48":
                    return "2";
                case "50":
                    return "8";
                case "54":
                    return "10";
                case "53":
                    return "14";
                case "69":
                    return "13";
                case "65":
                    return "1";
                case "52":
                    return "6";
                case "57":
                    return "12";
                case "999":
                    return "9";
                case "70":
                    return "5";
                case "56":
                    return "11";
                case "90":
                    return "0";
                default:
                    return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getOrderType() {
        return "";
    }

}

package cms.tmx.query.utils;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.utils.MarketUtils;

import javafx.scene.control.TableColumn;

/**
 * 查询通用工具.
 */
public class QueryUtils {
    /**
     * Face value per bond unit, used for STD_BOND amounts, where price is ignored.
     */
    private static final int PAR_VALUE = 100; // 面值100

    /**
     * 获取市场分组.
     *
     * @param market 市场
     * @return 市场分组
     */
    public static String findMarketGrp(String market) {
        return MarketUtils.getMarketGroup(market);
    }

    /**
     * 证券类型和市场获取单位.
     *
     * @param secType 证券类型
     * @param market  市场
     * @return 单位
     */
    public static String getUnit(String secType, String market) {
        // "OIS" maps to shares here; QueryModel remaps OIS subtypes before calling when reference
        // data allows.
        if ("STOCK".equals(secType) || "OIS".equals(secType)) { // 股票
            return "股";
        } else if (("BOND".equals(secType) && "XSHG".equals(market))
                || ("STD_BOND".equals(secType) && "XSHG".equals(market))
                || ("REPO".equals(secType) && "XSHG".equals(market))
                || ("PLEDGE".equals(secType) && "XSHG".equals(market))) {
            // 沪市债券、回购、质押
            return "手";
        } else if (("BOND".equals(secType) && "XSHE".equals(market))
                || ("STD_BOND".equals(secType) && "XSHE".equals(market))
                || ("REPO".equals(secType) && "XSHE".equals(market))
                || ("PLEDGE".equals(secType) && "XSHE".equals(market))) {
            // 深市债券、回购、质押
            return "张";
        } else if ("FUND".equals(secType)) {
            return "份";
        } else {
            // Unknown types, and bonds outside the two exchanges, get an empty unit.
            return "";
        }
    }

    /**
     * 字符串比较, 先按照长度排序, 可解决时间排序的问题.
     *
     * @param column 字符串列
     * @param s1     字符串1
     * @param s2     字符串2
     * @return 排序值
     */
    public static int compareString(TableColumn<?, ?> column, Object s1,
                                    Object s2) {
        // Longer strings rank after shorter ones in ascending order, so "9:30" sorts before
        // "10:00". This only holds when the values are compared by length first.
        String sort1 = (String) s1;
        String sort2 = (String) s2;

        if (column.getSortType() == TableColumn.SortType.ASCENDING) {
            if (sort1.length() == sort2.length()) {
                return sort1.compareTo(sort2);
            } else if (sort1.length() > sort2.length()) {
                return 1;
            }
        } else {
            if (sort1.length() == sort2.length()) {
                return sort2.compareTo(sort1);
            } else if (sort2.length() > sort1.length()) {
                return 1;
            }
        }

        // Reached when the first string is shorter when ascending, or longer when descending.
        return -1;
    }

    /**
     * MxNode比较函数.
     *
     * @param column 字符串列
     * @param s1     字符串1
     * @param s2     字符串2
     * @return 排序值
     */
    public static int compareMxNode(TableColumn<?, ?> column, Object s1,
                                    Object s2) {
        MxNode m1 = MxNode.class.cast(s1);
        MxNode m2 = MxNode.class.cast(s2);

        if (column.getSortType() == TableColumn.SortType.ASCENDING) {
            // The MxNode values must be Comparable with each other; direction is flipped by
            // swapping the operands.
            return m1.getValue().compareTo(m2.getValue());
        } else {
            return m2.getValue().compareTo(m1.getValue());
        }
    }

    /**
     * 数值比较函数.
     *
     * @param column 字符串列
     * @param s1     字符串1
     * @param s2     字符串2
     * @return 排序值
     */
    public static int compareNumber(TableColumn<?, ?> column, Object s1,
                                    Object s2) {
        return MxPagePart.compareNumber(column, s1, s2);
    }

    /**
     * 根据证券类型和市场计算成交金额.
     *
     * @param market   市场
     * @param secType  证券类型
     * @param qty      数量
     * @param price    价格
     * @return double
     */
    public static double calAmountByMarketAndSecType(String market, String secType, double qty, double price) {
        double amount = 0d;

        // A null secType throws NullPointerException from the string switch.
        switch (secType) {
            case "BOND":
                // Shanghai bond quantities are in lots of 10, e.g. 5 lots at 101.2 give 5060.
                amount = qty * price * ("XSHG".equals(market) ? 10 : 1);
                break;
            case "STD_BOND":
                // Standard bonds are valued at par, e.g. 3 lots in XSHG give 3 × 1000 = 3000,
                // while elsewhere 3 × 100 = 300.
                amount = qty * ("XSHG".equals(market) ? PAR_VALUE * 10 : PAR_VALUE);
                break;
            default:
                amount = qty * price;
        }
        return amount;
    }
}

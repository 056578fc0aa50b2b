/*
 * Classifies a reference item by type and market. A null item is neither kind; repo means type
 * REPO, and Hong Kong stock means type STOCK on market XHKG.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.entity.data.RefItem;

public class AlgoUtils {
    /**
     * 是否为回购
     */
    public static boolean isRepo(RefItem ref) {
        if (ref == null) {
            return false;
        }

        if (ref.getType().equals("REPO")) {
            return true;
        }

        return false;
    }

    /**
     * 是否为港股
     */
    public static boolean isHK(RefItem ref) {
        if (ref == null) {
            return false;
        }

        if (ref.getType().equals("STOCK") && ref.getMarket().equals("XHKG")) {
            return true;
        }

        return false;
    }
}

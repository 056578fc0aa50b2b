/*
 * Helper that picks a subset of reference data items.
 */
package cms.tmx.futures;

import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FuturesUtils {
    
    /**
     * Returns, in iteration order, each CtpRefItem whose product id StringUtils.belongto matches
     * against TS, TF or T; other item types are skipped and empty input gives an empty list.
     */
    public static List<RefItem> getNationalDebtCode(Collection<RefItem> items) {
        List<RefItem> list = new ArrayList<>();
        for(RefItem item : items) {
            if(item instanceof CtpRefItem) {
            	CtpRefItem it = CtpRefItem.class.cast(item);
                if(StringUtils.belongto(it.getProductId(), new String[] {"TS", "TF", "T"})) {
                    list.add(it);
                }
            }
        }
        return list;
    }
}

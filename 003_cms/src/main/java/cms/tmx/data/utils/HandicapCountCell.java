/*
 * Shows an order-book volume in a table cell, scaled by the instrument's lot size or market
 * convention, and blank for the -1 value or cleared data.
 */
package cms.tmx.data.utils;

import cms.tmx.define.BsDict;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

public class HandicapCountCell<E extends HandicapInfo> extends TableCell<HandicapInfo, Number> {
    private MarketItem info;
    private static final int INVALID_COUNT = -1;

    public HandicapCountCell(MarketItem info) {
        this.info = info;
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        if (empty || item.longValue() == INVALID_COUNT) {
            setText(null);
            return;
        }
        HandicapInfo handiInfo = getTableRow().getItem();
        if (handiInfo == null || handiInfo.isClear() || info.isClear()) {
            setText(null);
            return;
        }
        // Instruments of type CtpRefItem show the raw number unchanged.
        if (info.getRefItem() instanceof CtpRefItem) {
            setText(String.valueOf(item));
        }
        else {
            int unit = info.getRefItem().getBuyUnit();
            if (info.getRefItem().getCode().startsWith("688") || "NEEQ".equals(info.getRefItem().getMarket())) {
                // Codes starting "688" and the "NEEQ" market divide by a fixed 100 and ignore the
                // buy unit; integer division truncates, so 250 shows as 2.
                setText(String.valueOf(item.longValue() / 100));
            }
            else if (BsDict.HKUSA_MARKET.contains(info.getRefItem().getMarket())) {
                // Markets listed in BsDict.HKUSA_MARKET show the full count with thousands
                // grouping.
                setText(StringUtils.toThousands(String.valueOf(item.longValue())));
            }
            else if (unit != 0) {
                // Other markets divide by the buy unit, so 2300 with unit 100 shows 23; with unit
                // 0 the text is not set.
                setText(String.valueOf(item.longValue() / unit));
            }
        }
    }

}

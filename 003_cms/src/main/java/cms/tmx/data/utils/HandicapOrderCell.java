/*
 * Shows an order count in an order-book table cell, scaled like the volume cell but with no
 * thousands grouping, and blank for -1, zero or cleared data.
 */
package cms.tmx.data.utils;

import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;

import javafx.scene.control.TableCell;

public class HandicapOrderCell extends TableCell<HandicapInfo, Number> {
    public MarketItem info;
    private static final int INVALID_COUNT = -1;

    public HandicapOrderCell(MarketItem info) {
        this.info = info;
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        // Zero is blanked as well as -1, so levels without orders show nothing.
        if (empty || item.longValue() == INVALID_COUNT || item.longValue() == 0) {
            setText(null);
            return;
        }
        HandicapInfo handiInfo = getTableRow().getItem();
        if (handiInfo == null || handiInfo.isClear() || info.isClear()) {
            setText(null);
            return;
        }
        if (info.getRefItem() instanceof CtpRefItem) {
            setText(String.valueOf(item));
        }
        else {
            int unit = info.getRefItem().getBuyUnit();
            if (info.getRefItem().getCode().startsWith("688") || "NEEQ".equals(info.getRefItem().getMarket())) {
                // "688" codes and the "NEEQ" market divide by 100 whatever the buy unit is; other
                // markets divide by a non-zero buy unit, so 500 with unit 100 shows 5.
                setText(String.valueOf(item.longValue() / 100));
            }
            else if (unit != 0) {
                setText(String.valueOf(item.longValue() / unit));
            }
        }
    }

}

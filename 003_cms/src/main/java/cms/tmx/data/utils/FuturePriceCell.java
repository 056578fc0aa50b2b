/*
 * Renders a futures order-book price cell, colouring it against the previous settlement price and
 * printing it with the instrument's scale; the cell is blank when the row or market data is
 * cleared.
 */
package cms.tmx.data.utils;

import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

public class FuturePriceCell extends TableCell<HandicapInfo, String> {

    private MarketItem info;

    public FuturePriceCell(MarketItem info) {
        CssUtils.priceTag(this);
        this.info = info;
    }

    @Override
    public void updateItem(String item, boolean empty) {
        // A non-empty cell must carry a non-null string; an empty string blanks the cell too.
        if (empty || item.isEmpty()) {
            setText(null);
            return;
        }

        HandicapInfo handiInfo = getTableRow().getItem();
        if (handiInfo == null || handiInfo.isClear() || info.isClear()) {
            setText(null);
            return;
        }

        double price = Double.parseDouble(item);
        // Styling runs before the text is chosen, so a price that is later blanked still gets its
        // colour.
        CssUtils.checkPrice(this, info.getPreSettlementPrice(), price);
        if (price > 0) {
            String txt = StringUtils.toStr(price, info.getRefItem().getScale());
            setText(txt);
        }
        else if (price <= 0 && handiInfo.getIndex() == 1) {
            String txt = StringUtils.toStr(price, info.getRefItem().getScale());
            setText(txt);
        }
        else {
            setText(null);
        }
    }
}

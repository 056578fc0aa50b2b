/*
 * Renders an order-book price cell, coloured either by a fixed side or by comparison with the
 * close price, and printed with the instrument's scale.
 */
package cms.tmx.data.utils;

import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.TableCell;

public class PriceCell<E extends HandicapInfo> extends TableCell<HandicapInfo, String> {

    private MarketItem info;
    /**
     * When null, the price is compared with the close price; true forces the fall style and false
     * forces the rise style.
     */
    private Boolean bs;

    public PriceCell(MarketItem info) {
        CssUtils.priceTag(this);
        this.info = info;
    }

    public PriceCell(MarketItem info, Boolean bs) {
        this(info);
        this.bs = bs;
    }

    @Override
    public void updateItem(String item, boolean empty) {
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
        if (bs != null && bs) {
            CssUtils.makeFall(this);
        }
        else if (bs != null && !bs) {
            CssUtils.makeRise(this);
        }
        else {
            CssUtils.checkPrice(this, info.getClosePrice(), price);
        }
        if (price > 0) {
            // Decimal places come from the instrument's scale, so 10.5 at scale 2 prints "10.50".
            String txt = String.format("%." + info.getRefItem().getScale() + "f", price);
            if(info.getRefItem().getMarket().equals("XHKG")) {
                // The "XHKG" market always prints three decimals, so 10.5 becomes "10.500".
                txt = String.format("%.3f", price);
            }
            setText(txt);
        }
        else {
            // Zero and negative prices show nothing.
            setText(null);
        }
    }
}

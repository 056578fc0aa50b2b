/*
 * Tooltip cell for the CcsOrder rows of UnusualOrderPart: it keeps that part, and its tooltip()
 * override reads getErrInfo() from getValue() once the table row has an item.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsOrder;

/**
 * Cell that shows the order's error info as its tooltip.
 */
class UnusualOrderPartErrInfoCell extends TooltipTableCell<CcsOrder, String> {

    final UnusualOrderPart part;

    UnusualOrderPartErrInfoCell(UnusualOrderPart part) {
        this.part = part;
    }

    @Override
    public String tooltip() {
        // Empty or recycled rows have no item, so no tooltip is shown for them.
        if (getTableRow().getItem() != null) {
            return getValue().getErrInfo();
        }
        return null;
    }
}

/*
 * Tooltip cell for the CtpOrder table of HedgeUnfinishedOrderListPart; the constructor keeps that
 * part in owner, and tooltip() supplies the text, checking the table row's item before it reads
 * getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CtpOrder;

class HedgeUnfinishedOrderListPartErrInfoCell extends TooltipTableCell<CtpOrder, String> {
    final HedgeUnfinishedOrderListPart owner;

    HedgeUnfinishedOrderListPartErrInfoCell(HedgeUnfinishedOrderListPart part) {
        owner = part;
    }

    /**
     * Returns the order's error text as the tooltip, or null when the cell's row has no item.
     */
    public String tooltip() {
        if (getTableRow().getItem() != null) {
            return getValue().getErrInfo();
        }
        return null;
    }
}

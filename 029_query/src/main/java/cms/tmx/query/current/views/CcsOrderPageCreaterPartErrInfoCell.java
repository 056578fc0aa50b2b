/*
 * TooltipTableCell over ObCcsOrder rows whose tooltip is the order's error text from getErrInfo.
 * The guard tests the table row's item, not the cell value, so an empty row returns null and a
 * filled row returns the error text.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsOrder;

class CcsOrderPageCreaterPartErrInfoCell extends TooltipTableCell<ObCcsOrder, String> {
    final CcsOrderPageCreaterPart part;

    CcsOrderPageCreaterPartErrInfoCell(CcsOrderPageCreaterPart orderCreaterPart) {
        this.part = orderCreaterPart;
    }

    public String tooltip() {
        // Rows with no item get a null tooltip, unlike the empty string used by the sibling cells.
        if (getTableRow().getItem() != null) {
            // Only the row item is checked; a row with a null cell value would fail the
            // cast-and-call here.
            return getValue().getErrInfo();
        }
        return null;
    }
}

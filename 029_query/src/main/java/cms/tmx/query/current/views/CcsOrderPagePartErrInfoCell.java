/*
 * TooltipTableCell for ObCcsOrder rows of the order page. The tooltip is the error text from
 * getErrInfo for rows holding an order, and null for empty rows.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsOrder;

class CcsOrderPagePartErrInfoCell extends TooltipTableCell<ObCcsOrder, String> {
    final CcsOrderPagePart part;

    CcsOrderPagePartErrInfoCell(CcsOrderPagePart orderPart) {
        this.part = orderPart;
    }

    public String tooltip() {
        // Rows with no item get a null tooltip; the value itself is not null-checked before the
        // call.
        if (getTableRow().getItem() != null) {
            return getValue().getErrInfo();
        }
        return null;
    }
}

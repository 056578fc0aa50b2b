/*
 * TooltipTableCell over ObCcsOrder rows whose tooltip is the user name of the order. It keeps the
 * CcsOrderPageCreaterPart it was made for in part.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsOrder;

class CcsOrderPageCreaterPartUserNameCell extends TooltipTableCell<ObCcsOrder, String> {
    final CcsOrderPageCreaterPart part;

    CcsOrderPageCreaterPartUserNameCell(CcsOrderPageCreaterPart hisPart) {
        this.part = hisPart;
    }

    public String tooltip() {
        // Empty cells show an empty tooltip; otherwise the order's user name is shown.
        return getValue() == null ? "" : getValue().getUserName();
    }
}

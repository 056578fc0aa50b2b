/*
 * TooltipTableCell over ObCcsOrder rows whose tooltip is the account name. It keeps the
 * CcsOrderPageCreaterPart it was made for in part.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsOrder;

class CcsOrderPageCreaterPartAccNameCell extends TooltipTableCell<ObCcsOrder, String> {
    final CcsOrderPageCreaterPart part;

    CcsOrderPageCreaterPartAccNameCell(CcsOrderPageCreaterPart hisPart) {
        this.part = hisPart;
    }

    public String tooltip() {
        // Empty cells get an empty tooltip rather than null; the account name is read from the row
        // object this cell's value holds.
        return getValue() == null ? "" : getValue().accNameProperty().get();
    }
}

/*
 * Tooltip cell for the CcsOrder rows of InstructionUnfinishedOrderPart; the constructor keeps the
 * part, and tooltip(), an override of TooltipTableCell's, yields getErrInfo() of getValue() in one
 * conditional.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsOrder;

class InstructionUnfinishedOrderPartErrInfoCell extends TooltipTableCell<CcsOrder, String> {
    final InstructionUnfinishedOrderPart part;

    InstructionUnfinishedOrderPartErrInfoCell(InstructionUnfinishedOrderPart part) {
        super();
        this.part = part;
    }

    @Override
    public String tooltip() {
        // Rows without an order get a null tooltip, so no error text appears on empty rows.
        return this.getTableRow().getItem() != null ? this.getValue().getErrInfo() : null;
    }
}

/*
 * Tooltip cell for NewInstructionQueryPart's ObInstruction rows; the constructor keeps the part,
 * and tooltip() overrides TooltipTableCell's, checking the table row's item before calling
 * getErrInfo() on getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.ObInstruction;

/**
 * Tooltip shows the row's error info; empty rows get no tooltip.
 */
class NewInstructionQueryPartErrInfoCell extends TooltipTableCell<ObInstruction, String> {
    final NewInstructionQueryPart part;

    NewInstructionQueryPartErrInfoCell(final NewInstructionQueryPart part) {
        super();
        this.part = part;
    }

    @Override
    public String tooltip() {
        return getTableRow().getItem() != null ? this.getValue().getErrInfo() : null;
    }
}

/*
 * Table cell for the error-info column whose tooltip is the cell value's error info; it returns
 * null when the row has no instruction, such as on empty rows.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

class ErrInfoTableCell extends TooltipTableCell<ObSimpleInstruction, String> {
    final HKInstructionQueryPart owner;

    ErrInfoTableCell(HKInstructionQueryPart part) {
        owner = part;
    }

    @Override
    public String tooltip() {
        if (this.getTableRow().getItem() != null) {
            return this.getValue().getErrInfo();
        } else {
            return null;
        }
    }

}

/*
 * Tooltip cell for InstructionQueryPart's Instruction rows that gives each instruction's
 * getErrInfo() as its tooltip; the row check and the read are folded into one conditional
 * expression.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

class InstructionQueryPartErrInfoCell extends TooltipTableCell<Instruction, String> {
    final InstructionQueryPart part;

    InstructionQueryPartErrInfoCell(InstructionQueryPart part) {
        super();
        this.part = part;
    }

    @Override
    public String tooltip() {
        // Checks the row item rather than the cell value; empty rows get no tooltip at all.
        return this.getTableRow().getItem() != null ? this.getValue().getErrInfo() : null;
    }
}

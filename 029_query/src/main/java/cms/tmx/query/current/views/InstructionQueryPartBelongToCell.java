/*
 * Tooltip cell for InstructionQueryPart's Instruction rows; the constructor keeps the part, and
 * tooltip() overrides TooltipTableCell's, reading belongTo through its property's get() so the
 * current value is shown.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

class InstructionQueryPartBelongToCell extends TooltipTableCell<Instruction, String> {
    final InstructionQueryPart part;

    InstructionQueryPartBelongToCell(InstructionQueryPart part) {
        super();
        this.part = part;
    }

    @Override
    public String tooltip() {
        // Uses an empty tooltip when the cell has no value, otherwise the value's belongTo text.
        return this.getValue() == null ? "" : this.getValue().belongToProperty().get();
    }
}

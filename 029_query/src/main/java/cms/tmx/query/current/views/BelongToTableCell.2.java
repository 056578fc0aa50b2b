package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

class BelongToTableCell extends TooltipTableCell<ObSimpleInstruction, String> {
    final HKInstructionQueryPart owner;

    BelongToTableCell(HKInstructionQueryPart part) {
        owner = part;
    }

    @Override
    public String tooltip() {
        // Empty string instead of null when the cell has no value.
        return this.getValue() == null ? "" : this.getValue().belongToProperty().get();
    }
}

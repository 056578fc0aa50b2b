package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

class InstructionCreaterQueryPartClosure extends TooltipTableCell<Instruction, String> {
    final InstructionCreaterQueryPart owner;

    InstructionCreaterQueryPartClosure(InstructionCreaterQueryPart owner) {
        this.owner = owner;
    }

    @Override
    public String tooltip() {
        // An empty row gives an empty tooltip; otherwise it shows the authorizers.
        return getValue() == null ? "" : getValue().getAuthorizers();
    }
}

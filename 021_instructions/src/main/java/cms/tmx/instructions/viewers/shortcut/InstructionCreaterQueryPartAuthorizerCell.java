/*
 * Tooltip cell for the authorizer column of Instruction rows: the tooltip is the value's
 * getAuthorizers() text, and an empty cell yields an empty string, not null; the
 * InstructionCreaterQueryPart passed in is kept in owner.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

class InstructionCreaterQueryPartAuthorizerCell extends TooltipTableCell<Instruction, String> {
    final InstructionCreaterQueryPart owner;

    InstructionCreaterQueryPartAuthorizerCell(InstructionCreaterQueryPart owner) {
        this.owner = owner;
    }

    @Override
    public String tooltip() {
        // An empty row gives an empty tooltip; otherwise it shows the authorizers.
        return getValue() == null ? "" : getValue().getAuthorizers();
    }
}

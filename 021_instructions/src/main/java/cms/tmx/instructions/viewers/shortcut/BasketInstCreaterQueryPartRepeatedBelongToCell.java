/*
 * Supplies the tooltip for belong-to cells of Instruction rows: the value's belongToProperty when
 * the cell holds an Instruction, otherwise an empty string; the BasketInstCreaterQueryPart passed
 * in is kept in owner.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

class BasketInstCreaterQueryPartRepeatedBelongToCell extends TooltipTableCell<Instruction, String> {
    final BasketInstCreaterQueryPart owner;

    BasketInstCreaterQueryPartRepeatedBelongToCell(BasketInstCreaterQueryPart owner) {
        this.owner = owner;
    }

    @Override
    public String tooltip() {
        // An empty row gives an empty tooltip; otherwise it shows the belong-to value.
        return getValue() == null ? "" : getValue().belongToProperty().get();
    }
}

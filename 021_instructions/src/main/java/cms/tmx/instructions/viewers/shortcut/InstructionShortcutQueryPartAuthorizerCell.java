/*
 * Gives the authorizer column of Instruction rows its tooltip, read from getAuthorizers() on the
 * cell's value, and stores the InstructionShortcutQueryPart it is built with in the part field.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

/**
 * 批准人员TableCell
 */
class InstructionShortcutQueryPartAuthorizerCell extends TooltipTableCell<Instruction, String> {
	/**
	 * Stored but never read by this cell.
	 */
	final InstructionShortcutQueryPart part;

	InstructionShortcutQueryPartAuthorizerCell(InstructionShortcutQueryPart part) {
		super();
		this.part = part;
	}

	@Override
	public String tooltip() {
		// An empty row gives an empty tooltip, not a null one.
		return getValue() == null ? "" : getValue().getAuthorizers();
	}
}

/*
 * Tooltip cell for InstructDialog's InstructionExec table, frozen-info column; the constructor
 * keeps the dialog, and tooltip() reads getFrozenInfo() from getValue() under a row-item guard.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.InstructionExec;

class InstructDialogFrozenInfoCell extends TooltipTableCell<InstructionExec, String> {

	final InstructDialog dialog;

	InstructDialogFrozenInfoCell(InstructDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Tooltip shows the execution's frozen info only for rows that hold an item.
	 */
	public String tooltip() {
		if (getTableRow().getItem() != null) {
			return getValue().getFrozenInfo();
		} else {
			return null;
		}
	}
}

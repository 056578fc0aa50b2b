/*
 * Tooltip cell for InstructDialog's InstructionLog table; it keeps the dialog, and tooltip()
 * returns getInfo() of getValue(), checking the table row's item rather than the value first.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.InstructionLog;

class InstructDialogLogInfoCell extends TooltipTableCell<InstructionLog, String> {

	final InstructDialog dialog;

	InstructDialogLogInfoCell(InstructDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Tooltip shows the log entry's info only for rows that hold an item.
	 */
	public String tooltip() {
		if (getTableRow().getItem() != null) {
			return getValue().getInfo();
		} else {
			return null;
		}
	}
}

/*
 * Tooltip cell for InstructDialog's InstructionExec table, risk-info column; it keeps the dialog,
 * and tooltip() reads getRiskInfo() from getValue() after the table row's item check.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.InstructionExec;

class InstructDialogRiskInfoCell extends TooltipTableCell<InstructionExec, String> {

	final InstructDialog dialog;

	InstructDialogRiskInfoCell(InstructDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Tooltip shows the execution's risk info only for rows that hold an item.
	 */
	public String tooltip() {
		if (getTableRow().getItem() != null) {
			return getValue().getRiskInfo();
		} else {
			return null;
		}
	}
}

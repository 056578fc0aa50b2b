/*
 * Tooltip cell for the BlockOrder table of InstructDialog; it keeps the dialog and tests
 * getValue() for null before reading the remark, not the table row's item.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.BlockOrder;

class InstructDialogBlockRemarkCell extends TooltipTableCell<BlockOrder, String> {

	final InstructDialog dialog;

	InstructDialogBlockRemarkCell(InstructDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Tooltip shows the block order's remark, or null when the cell is empty.
	 */
	public String tooltip() {
		return getValue() == null ? null : getValue().getRemark();
	}
}

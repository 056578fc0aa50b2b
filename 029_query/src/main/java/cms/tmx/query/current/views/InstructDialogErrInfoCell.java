/*
 * Tooltip cell for InstructDialog's Order table; it keeps the dialog, and tooltip() takes
 * getErrInfo() from getValue() once the table row holds an item.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.Order;

class InstructDialogErrInfoCell extends TooltipTableCell<Order, String> {

	final InstructDialog dialog;

	InstructDialogErrInfoCell(InstructDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Tooltip shows the order's error info only for rows that hold an item.
	 */
	public String tooltip() {
		if (getTableRow().getItem() != null) {
			return getValue().getErrInfo();
		} else {
			return null;
		}
	}
}

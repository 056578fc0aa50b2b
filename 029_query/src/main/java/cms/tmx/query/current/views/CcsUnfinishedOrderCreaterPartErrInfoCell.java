/*
 * Gives cells of CcsUnfinishedOrderCreaterPart's CcsOrder table a tooltip: the constructor stores
 * the part in owner, and tooltip() answers with getErrInfo() of the object getValue() returns.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsOrder;

class CcsUnfinishedOrderCreaterPartErrInfoCell extends TooltipTableCell<CcsOrder, String> {
	final CcsUnfinishedOrderCreaterPart owner;

	CcsUnfinishedOrderCreaterPartErrInfoCell(CcsUnfinishedOrderCreaterPart part) {
		this.owner = part;
	}

	public String tooltip() {
		// Checks the row, not the value, before reading; returns null for empty rows so no tooltip
		// appears.
		if (this.getTableRow().getItem() != null) {
			return getValue().getErrInfo();
		}
		return null;
	}
}

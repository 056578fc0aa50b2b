/*
 * Overrides tooltip() so a CcsOrder table cell of CcsUnfinishedOrderCreaterPart shows text read
 * from getValue(); the constructor only records that part in owner.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsOrder;

/**
 * Tooltip cell showing the order's account name, or an empty string when there is no value.
 */
class CcsUnfinishedOrderCreaterPartAccNameCell extends TooltipTableCell<CcsOrder, String> {
	final CcsUnfinishedOrderCreaterPart owner;

	CcsUnfinishedOrderCreaterPartAccNameCell(CcsUnfinishedOrderCreaterPart part) {
		this.owner = part;
	}

	public String tooltip() {
		return getValue() == null ? "" : getValue().getAccName();
	}
}

/*
 * Tooltip cell for CtpOrderPagePart's ObCtpOrder table; the constructor runs the superclass setup
 * first, then keeps the part, and tooltip() reads getErrInfo() from getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCtpOrder;

class CtpOrderPagePartErrInfoCell extends TooltipTableCell<ObCtpOrder, String> {
	final CtpOrderPagePart part;

	CtpOrderPagePartErrInfoCell(CtpOrderPagePart part) {
		super();
		this.part = part;
	}

	@Override
	public String tooltip() {
		// Empty rows carry no item and return null, so they show no tooltip.
		if (getTableRow().getItem() != null) {
			return getValue().getErrInfo();
		}
		return null;
	}

}

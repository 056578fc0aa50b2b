/*
 * Tooltip cell for HkwolunOrderPagePart's ObCcsOrder rows; the constructor runs the superclass
 * setup and keeps the part, and tooltip() gives getErrInfo() of getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsOrder;

class HkwolunOrderPagePartErrInfoCell extends TooltipTableCell<ObCcsOrder, String> {

	final HkwolunOrderPagePart part;

	HkwolunOrderPagePartErrInfoCell(HkwolunOrderPagePart part) {
		super();
		this.part = part;
	}

	/**
	 * The guard checks the row item, not the cell value; an empty row gives no tooltip.
	 */
	public String tooltip() {
		if (this.getTableRow().getItem() != null) {
			return getValue().getErrInfo();
		}
		return null;
	}
}

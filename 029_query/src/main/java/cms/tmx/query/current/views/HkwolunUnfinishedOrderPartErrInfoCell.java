/*
 * Tooltip cell for the CcsOrder rows of HkwolunUnfinishedOrderPart: it holds that part, and
 * tooltip() gives the error info read from getValue() for rows holding an item.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsOrder;

class HkwolunUnfinishedOrderPartErrInfoCell extends TooltipTableCell<CcsOrder, String> {

	final HkwolunUnfinishedOrderPart part;

	HkwolunUnfinishedOrderPartErrInfoCell(HkwolunUnfinishedOrderPart part) {
		super();
		this.part = part;
	}

	/**
	 * The guard checks the row item, not the cell value; an empty row gives no tooltip.
	 */
	public String tooltip() {
		if (getTableRow().getItem() != null) {
			return getValue().getErrInfo();
		}
		return null;
	}
}

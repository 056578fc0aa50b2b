/*
 * Tooltip cell for MarginUnfinishedOrderPart's ObSingleOrderMargin rows; the constructor runs the
 * superclass setup and stores the part in outer, and tooltip() returns getErrInfo() of getValue().
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;

/**
 * Table cell whose tooltip shows the order's error info.
 */
class MarginUnfinishedOrderPartErrInfoCell extends TooltipTableCell<ObSingleOrderMargin, String> {
	final MarginUnfinishedOrderPart outer;

	MarginUnfinishedOrderPartErrInfoCell(MarginUnfinishedOrderPart outer1) {
		super();
		outer = outer1;
	}

	@Override
	public String tooltip() {
		// Empty rows have no order, so no tooltip is shown for them.
		if (getTableRow().getItem() != null) {
			return getValue().getErrInfo();
		}
		return null;
	}
}

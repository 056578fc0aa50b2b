/*
 * TooltipTableCell over CcsDeal rows with string values. The tooltip reads the investor name
 * through the plain getter getInvestorName on the object getValue returns.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsDeal;

/**
 * Tooltip shows the investor name of the row value, empty when there is none.
 */
class CcsDealCreaterPagePartCountInvestorNameCell extends TooltipTableCell<CcsDeal, String> {
	CcsDealCreaterPagePartCountInvestorNameCell(CcsDealCreaterPagePart part) {
	}

	public String tooltip() {
		return getValue() == null ? "" : getValue().getInvestorName();
	}
}

/*
 * TooltipTableCell over ObCcsDeal rows with string values. The tooltip reads the investor name
 * from investorNameProperty on the object getValue returns, taking its current value at call time.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsDeal;

/**
 * Tooltip shows the investor name of the row value, empty when there is none.
 */
class CcsDealCreaterPagePartInvestorNameCell extends TooltipTableCell<ObCcsDeal, String> {
	CcsDealCreaterPagePartInvestorNameCell(CcsDealCreaterPagePart part) {
	}

	public String tooltip() {
		return getValue() == null ? "" : getValue().investorNameProperty().get();
	}
}

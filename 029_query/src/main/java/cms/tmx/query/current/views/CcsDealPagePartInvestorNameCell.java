/*
 * Same tooltip rule for ObCcsDeal rows of the deal page: the investor name is read from
 * investorNameProperty of the object getValue returns.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsDeal;

/**
 * Tooltip shows the investor name of the row value, empty when there is none.
 */
class CcsDealPagePartInvestorNameCell extends TooltipTableCell<ObCcsDeal, String> {
	CcsDealPagePartInvestorNameCell(CcsDealPagePart part) {
	}

	public String tooltip() {
		return getValue() == null ? "" : getValue().investorNameProperty().get();
	}
}

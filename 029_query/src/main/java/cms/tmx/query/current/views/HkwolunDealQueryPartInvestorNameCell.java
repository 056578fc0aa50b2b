/*
 * Tooltip cell for HkwolunDealQueryPart's ObCcsDeal rows; the name is read through
 * investorNameProperty().get(), the property's current value, rather than through a plain getter.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.ObCcsDeal;

class HkwolunDealQueryPartInvestorNameCell extends TooltipTableCell<ObCcsDeal, String> {

	final HkwolunDealQueryPart part;

	HkwolunDealQueryPartInvestorNameCell(HkwolunDealQueryPart part) {
		super();
		this.part = part;
	}

	/**
	 * Tooltip shows the investor name of the row's deal, or an empty string when the cell has no
	 * value.
	 */
	public String tooltip() {
		return getValue() == null ? "" : getValue().investorNameProperty().get();
	}
}

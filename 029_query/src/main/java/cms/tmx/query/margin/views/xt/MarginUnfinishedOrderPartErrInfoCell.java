/*
 * Tooltip cell for the ObSingleOrderMargin rows of the MarginUnfinishedOrderPart in this package,
 * separate from the like-named cell in the parent package; its tooltip() override reads
 * getErrInfo() from getValue().
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;

/**
 * Error tooltip cell for unfinished margin orders.
 */
class MarginUnfinishedOrderPartErrInfoCell extends TooltipTableCell<ObSingleOrderMargin,String>{
	
	final MarginUnfinishedOrderPart part;
	
	MarginUnfinishedOrderPartErrInfoCell(MarginUnfinishedOrderPart part) {this.part = part;}
	
	@Override
	public String tooltip() {
		// Empty rows have no order, so they get no tooltip.
		if(getTableRow().getItem()!=null){
			return getValue().getErrInfo();
		} else {
			return null;	
		}
	}
	

}

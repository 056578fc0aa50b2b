/*
 * Tooltip cell for the CcsOrder rows of CcsUnfinishedOrderPart: it is built with that part, stored
 * in owner, and tooltip() reads its text from getValue() after checking the table row.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CcsOrder;

class CcsUnfinishedOrderPartErrInfoCell extends TooltipTableCell<CcsOrder, String>{
    final CcsUnfinishedOrderPart owner;
    CcsUnfinishedOrderPartErrInfoCell(final CcsUnfinishedOrderPart part){
        this.owner = part;
    }
    
    public String tooltip(){
    	// The tooltip is the order's error info, and only rows holding an item get one.
    	if(getTableRow().getItem() != null){
    		return getValue().getErrInfo();
    	}
    	return null;
    }
}

/*
 * Tooltip cell for AlgoQueryPart's AlgoBaseOrder rows; the constructor keeps the part in owner,
 * and tooltip() reads the order's getOrderErrInfo(), not getErrInfo() as the order cells do.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.AlgoBaseOrder;

/**
 * 订单表格提示单元格
 * 
 *
 */
class AlgoQueryPartErrInfoCell extends TooltipTableCell<AlgoBaseOrder, String> {
	
	final AlgoQueryPart owner;
	
	AlgoQueryPartErrInfoCell(AlgoQueryPart part){
		this.owner=part;
	}
	
	 /**
     * 提示框内容
     */
    public String tooltip() {
        // Empty rows have no item and get no tooltip.
        if (this.getTableRow().getItem()!= null) {
        	AlgoBaseOrder base = getValue();
        	return base.getOrderErrInfo();
        }
        return null;
    }

}

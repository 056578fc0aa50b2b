/*
 * Tooltip cell for the CtpOrder rows of CtpUnfinishedOrderPart: it stores the part passed in, and
 * tooltip() overrides TooltipTableCell's to answer with getErrInfo() of getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.CtpOrder;

/**
 * 错误提示
 */
class CtpUnfinishedOrderPartErrInfoCell extends TooltipTableCell<CtpOrder, String>
{
	final CtpUnfinishedOrderPart part;
	CtpUnfinishedOrderPartErrInfoCell(CtpUnfinishedOrderPart part)
	{
		super();
		this.part=part;
	}

	@Override
	public String tooltip()
	{
		// Empty rows return null, so no tooltip is shown for them.
		if(this.getTableRow().getItem()!=null)
		{
			return this.getValue().getErrInfo();
		}else
		{
			return null;
		}
	}
}

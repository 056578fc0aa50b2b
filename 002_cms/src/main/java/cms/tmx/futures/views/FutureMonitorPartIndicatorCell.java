/*
 * Table cell for an indicator column whose text and tooltip come from the row's Indicator, not
 * from the MxNode item the column supplies. updateItem sets the text after the superclass has done
 * its update, and tooltip builds two lines, one per threshold tier, with each colour code turned
 * into text by the owning part.
 */
package cms.tmx.futures.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.Indicator;
import cms.tmx.javafx.MxNode;

/**
 * Table cell that shows an indicator's name and, as tooltip, its two threshold tiers with colour
 * names from the owning part.
 */
class FutureMonitorPartIndicatorCell extends TooltipTableCell<Indicator, MxNode> {
	/**
	 * The part that turns colour codes into text for the tooltip; it is set once, at construction.
	 */
	final FutureMonitorPart owner;

	FutureMonitorPartIndicatorCell(FutureMonitorPart part) {
		super();
		owner = part;
	}

	@Override
	protected void updateItem(MxNode item, boolean empty) {
		super.updateItem(item, empty);
		// Empty or row-less cells keep whatever the superclass set; text comes from the row's
		// Indicator, not from the MxNode item.
		if (getTableRow() != null && !empty) {
			Indicator indicator = getTableRow().getItem();
			if (indicator != null) {
				setText(indicator.getIndicator().getValue());
			}
		}
	}

	@Override
	public String tooltip() {
		if (getTableRow().getItem() != null) {
			// Assumes getValue() holds an Indicator whenever the row has an item.
			Indicator i = getValue();
			StringBuilder sb = new StringBuilder();
			sb.append("档位一  阈值：" + i.getValue1() + "  颜色 " + owner.getColorString(i.getColor1()) + "\n");
			sb.append("档位二  阈值：" + i.getValue2() + "  颜色 " + owner.getColorString(i.getColor2()) + "\n");
			return sb.toString();
		} else
			return null;
	}
}

/*
 * A table cell that shows a basket item's price as text. The decimal places come from a fixed
 * scale when one is given, and otherwise from the row item's price unit.
 */
package cms.tmx.trade.utils;

import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

/**
 * 现价
 *
 */
public class ItemPriceCell extends TableCell<BasketTradeItem, Number> {

	private int scale = 0;
	private boolean isPercent = false;

	public ItemPriceCell(int i, boolean isPercent) {
		this.scale = i;
		this.isPercent = isPercent;
	}

	public ItemPriceCell() {

	}

	@Override
	public void updateItem(final Number value, boolean empty) {
		super.updateItem(value, empty);
		// A zero value is shown blank rather than as 0.
		if (empty || value.doubleValue() == 0) {
			super.setText(null);
			return;
		}
		BasketTradeItem item = BasketTradeItem.class.cast(getTableRow().getItem());
		if (item == null) {
			super.setText(null);
			return;
		}

		// Falls back to 2.0 when the item has no market item.
		double unit = (item.getItem().getMktItem() != null ? item.getItem().getMktItem().getRefItem().getPriceUnit() : 2.0);
		String text;
		// A scale of 0, the no-argument default, means the unit decides the formatting.
		if (scale == 0) {
			text = StringUtils.toPriceStr(value.doubleValue(), unit);
		} else {
			text = StringUtils.toPriceStr(value.doubleValue(), scale);
		}
		super.setText(isPercent ? text + "%" : text);
	}
}

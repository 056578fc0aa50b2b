/*
 * Number cell that formats its value with thousands separators at the given scale, 0 by default.
 * The value shows only on rows whose buy flag matches isBuy, so one column can serve buys and
 * another sells.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

/**
 * @function 单元格重绘-数字
 *
 */
public class AdjItemNumberCell extends TableCell<BasketAlgoItem, Number> {

	protected boolean isBuy = true;
	private int scale = 0;
	
	public AdjItemNumberCell(boolean isBuy, int scale) {
		this.isBuy = isBuy;
		this.scale = scale;
	}
	
	public AdjItemNumberCell(boolean isBuy) {
		this.isBuy = isBuy;
	}

	public AdjItemNumberCell() {
	}
	
	@Override
	public void updateItem(Number value, boolean empty) {
		super.updateItem(value, empty);
		if (empty) {
			setText(null);
		} else {
			BasketAlgoItem item = BasketAlgoItem.class.cast(this.getTableRow().getItem());
			// A row with no item still shows the value.
			if (item == null || ( isBuy == item.isBs())) {
				setText(StringUtils.toThousands(value, scale));
			} else {
				setText(null);
			}
		}
	}
}

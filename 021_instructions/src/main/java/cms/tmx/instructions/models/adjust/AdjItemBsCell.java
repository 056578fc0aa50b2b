/*
 * Shows a buy or sell label for a basket algo item row. A raw node value of "49" shows buy, styled
 * as rising. Any other value shows sell, styled as falling, unless the item has zero current
 * position and zero target weight, in which case the label is blank.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/**
 * @function 单元格重绘-买卖
 *
 */
public class AdjItemBsCell extends TableCell<BasketAlgoItem, MxNode> {

	protected Label label = new Label();
	
	public AdjItemBsCell() {
		label.getStyleClass().add("priceTag");
	}
	
	@Override
	public void updateItem(MxNode value, boolean empty) {
		super.updateItem(value, empty);
		if (empty) {
			setGraphic(null);
		} else {
			BasketAlgoItem b = this.getTableRow().getItem();
			// A row with no item still gets the label, blank.
			if (b == null) {
				label.setText("");
				setGraphic(label);
			} else {
				boolean  side = value.getRaw().equals("49");
				if (side) {
					label.setText("买入");
					CssUtils.makeRise(label);
				} else if(side == false && !(b.getNowPos() == 0 && b.getDestWeight() == 0)){
					label.setText("卖出");
					CssUtils.makeFall(label);
				}else {
					label.setText("");
				}
				setGraphic(label);
			}
		}
	}
}

/*
 * A table cell that shows a basket item's side text in one reused label. The label gets the rise
 * style when the node's raw value equals "49" and the fall style otherwise. Empty rows show no
 * graphic.
 */
package cms.tmx.trade.utils;

import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/**
 * Buy（红）\Sell（绿）
 *
 */
public class BsCell extends TableCell<BasketTradeItem, MxNode> {
	private Label label = new Label();

	public BsCell() {
		label.getStyleClass().add("priceTag");

	}

	@Override
	public void updateItem(final MxNode value, boolean empty) {
		super.updateItem(value, empty);
		if (empty) {
			setGraphic(null);
			return;
		}
		// The label is reused across rows, so its style is set again on every update.
		label.setText(value.getValue());
		if (value.getRaw().equals("49")) {
			CssUtils.makeRise(label);
		} else {
			CssUtils.makeFall(label);
		}
		this.setGraphic(label);
	}
}

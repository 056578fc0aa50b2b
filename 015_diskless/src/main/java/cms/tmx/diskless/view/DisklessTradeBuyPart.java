/*
 * Buy form built on DisklessTradePart: it sets isBuy, titles the label and styles it as rising,
 * shows only the buy components, and fills the code field from a Position sent to it.
 */
package cms.tmx.diskless.view;

import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.utils.CssUtils;

import javafx.application.Platform;

public class DisklessTradeBuyPart extends DisklessTradePart {
	@Override
	protected void initValue() {
		super.initValue();
		isBuy = true;
		lbTitle.getStyleClass().add("priceTag");
		lbTitle.setText("买入委托");
		CssUtils.makeRise(lbTitle);

		vboxComponent.getChildren().setAll(buyComponents);
	}

	@Override
	public void sendMsgToPart(Object obj) {
		if (obj instanceof Position) {
			Position pos = Position.class.cast(obj);
			Platform.runLater(() -> txtCode.setText(pos.getSecId()));
		}
	}
}

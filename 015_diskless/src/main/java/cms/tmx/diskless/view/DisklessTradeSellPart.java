/*
 * Sell form built on DisklessTradePart: it sets isSell, titles the label and styles it as falling,
 * shows only the sell components, and fills the code field from a Position sent to it.
 */
package cms.tmx.diskless.view;

import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.utils.CssUtils;

import javafx.application.Platform;

public class DisklessTradeSellPart extends DisklessTradePart {
	@Override
	protected void initValue() {
		super.initValue();
		isSell = true;
		lbTitle.getStyleClass().add("priceTag");
		lbTitle.setText("卖出委托");
		CssUtils.makeFall(lbTitle);

		vboxComponent.getChildren().setAll(sellComponents);
	}

	@Override
	public void sendMsgToPart(Object obj) {
		if (obj instanceof Position) {
			Position pos = Position.class.cast(obj);
			Platform.runLater(() -> txtCode.setText(pos.getSecId()));
		}
	}
}

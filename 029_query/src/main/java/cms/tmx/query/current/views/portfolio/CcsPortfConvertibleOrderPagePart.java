/*
 * Portfolio order page that shows only orders whose side raw code is "200"; initialize also adds a
 * listener that shows lbQuerying while the model is querying.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.entity.trade.CcsOrder;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

public class CcsPortfConvertibleOrderPagePart extends CcsPortfOrderPagePart{
	
	@Override
	public void initialize() {
		super.initialize();
		model.queryingProperty().addListener((ChangeListener<? super Boolean>) (ob, oldV, newV) -> {
			Platform.runLater(() -> {
				if (newV) {
					this.lbQuerying.setVisible(true);
				} else {
					this.lbQuerying.setVisible(false);
				}
			});
		});
	}

	@Override
	public boolean premise(CcsOrder order) {
		if(!"200".equals(order.getSide().getRaw())){
			return false;
		}
		return true;
	}
	
}

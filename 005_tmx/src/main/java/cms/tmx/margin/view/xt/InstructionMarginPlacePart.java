/*
 * Variant of the margin instruction form that creates its model with "4" before the base setup. It
 * also detaches the limited-price combo from the model and limits the combo to the single entry
 * "2". It recomputes the price whenever mktItem changes. Its price check needs a positive price
 * when the trade type is "14"; otherwise a market price, a positive price or business type "13" is
 * enough.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;

public class InstructionMarginPlacePart extends InstructionMarginBasePart {

	@Override
	public void initialize() {
		marginModel.create("4");
		super.initialize();
		cmbPriceTypeLimited.valueProperty().unbindBidirectional(marginModel.priceTypeLimitedStgProperty());
		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		node.removeOthers("2");
		cmbPriceTypeLimited.setItems(node.getNodes());
		cmbPriceTypeLimited.setValue(node.getNode("2"));
		mktItem.changedProperty().addListener((InvalidationListener) ob -> setPrePrice());
	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";

		if ("14".equals(marginModel.getCurrentTradeType())) {
			// alert.check shows the warning and yields false when the condition fails, which stops
			// the action.
			if (!alert.check(marginModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		} else {
			if (!alert
					.check(marginModel.isMktPrice() || marginModel.getPrice() > 0
							|| "13".equals(marginModel.getBusinessType().getRaw()), Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected Result doAction() throws MException {
		return super.doAction();
	}
}

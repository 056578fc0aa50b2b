/*
 * Provides the margin pane for entering instructions; it creates its model with "0" and submits
 * through submitAdvice. Price validation requires a positive price in three cases: trade type
 * "14"; limit or after-hours prices, unless the price is unlimited or the business type is "13";
 * and bid/ask prices. The count-strategy selector is reset to its first entry and disabled when
 * the limited price type is "3".
 */
package cms.tmx.margin.view.xt;

import cms.tmx.core.MException;
import cms.tmx.javafx.MxNode;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;

public class InstructionMarginInstructPart extends InstructionMarginBasePart {
	/**
	 * Init
	 */
	@Override
	public void initialize() {
		marginModel.create("0");
		setConfirmSymbol("指令");
		setBtnNamePrefix("指令");
		super.initialize();
		// The base binding is dropped so the last two business types can be removed before the
		// combo is rebound bidirectionally to the model. At least two items must exist here, or
		// the removals throw.
		cmbType.valueProperty().unbind();
		cmbType.getItems().remove(cmbType.getItems().size() - 2);
		cmbType.getItems().remove(cmbType.getItems().size() - 1);
		cmbType.valueProperty().bindBidirectional(marginModel.businessTypeProperty());
		// The preset price is recomputed whenever the market item changes.
		mktItem.changedProperty().addListener((InvalidationListener) observable -> setPrePrice());
	}

	@Override
	protected cms.tmx.entity.Result doAction() throws MException {
		return marginModel.submitAdvice();
	}

	@Override
	protected boolean priceValid() {
		final String tip3 = "未输入价格";
		// Trade type "14" requires a positive price regardless of the price type.
		if ("14".equals(marginModel.getCurrentTradeType())) {
			if (!alert.check(marginModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		} else {
			if (!alert.check(
					(!marginModel.isLimitPrice() && !marginModel.isAfterHoursPrice()) || marginModel.isUnlimited()
							|| marginModel.getPrice() > 0 || "13".equals(marginModel.getBusinessType().getRaw()),
					Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		}

		if (marginModel.isBidAskPrice()) {
			if (!alert.check(marginModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// The selector is re-enabled before the base handling so that it stays disabled only while
		// the new limited type is "3".
		countStg.setDisable(false);
		super.onPriceTypeLimitedChange(newV);
		if (newV.is("3")) {
			countStg.getSelectionModel().select(0);
			countStg.setDisable(true);
		}
	}

	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		// The selector is locked only for the combination of price type "50" with limited type
		// "3".
		boolean isDisable = cmbPriceType.getValue().is("50")
				&& cmbPriceTypeLimited.getValue().is("3");
		countStg.setDisable(isDisable);
		if (isDisable) {
			countStg.getSelectionModel().select(0);
		}
	}

}

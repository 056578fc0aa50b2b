/*
 * Sets up the instruction-entry variant of the abroad futures panel for XHKG, creating the model
 * as "0", and then hands over to the base initialization. From then on it keeps the suggested
 * price in step with the market item, checks the entered price, and switches the count strategy
 * and modify checkbox as price types change.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.core.MException;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstAbroadFutInstructPart extends InstAbroadFutBasePart {

	@Inject
	public InstAbroadFutInstructPart() {
	}

	@Override
	@FXML
	public void initialize() {
		model.setMarketStr("XHKG");
		model.create("0");
		setBuySymbol("指令买入");
		setSellSymbol("指令卖出");
		setConfirmSymbol("指令");

		super.initialize();

		// Registered after super.initialize(); every invalidation of the market item re-runs
		// setPrePrice.
		mktItem.changedProperty().addListener((InvalidationListener) ob -> {
			setPrePrice();
		});

		checkBoxModify.setSelected(true);
		checkBoxModify.setVisible(true);

	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// Passes if the type is neither limit nor after-hours, or is unlimited, or the price is
		// above 0; a limit type with price 0 warns and fails.
		if (!alert.check(!model.isLimitPrice() && !model.isAfterHoursPrice() || model.isUnlimited()
				|| model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
			return false;

		if (model.isBidAskPrice())
			if (!alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
				return false;

		return true;
	}

	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		countStg.setDisable(false);

		checkBoxModify.setVisible(false);
		super.onPriceTypeLimitedChange(newV);

		if (newV.is("3")) {
			countStg.getSelectionModel().select(0);
			countStg.setDisable(true);
		}

		if (StringUtils.belongto(newV.getRaw(), new String[] { "3", "1", "4" })) {
			checkBoxModify.setVisible(true);
		}
	}

	@Override
	protected Result doAction() throws MException {
		return model.submitAdvice();
	}

	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		boolean isDisable = (cmbPriceType.getValue().is("50")
				&& cmbPriceTypeLimited.getValue().is("3"));
		countStg.setDisable(isDisable);
		if (isDisable) {
			countStg.getSelectionModel().select(0);
		}

		isDisable = (cmbPriceType.getValue().is("50")
				&& StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), new String[] { "3", "1", "4" }));
		checkBoxModify.setVisible(isDisable);

	}

}

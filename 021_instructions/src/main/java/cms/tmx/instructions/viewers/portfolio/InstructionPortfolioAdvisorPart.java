/*
 * Runs the advisor ("建议") variant of the portfolio instruction part. initialize sets the model and
 * algorithm node to type "2", sets the labels, runs the base setup and refreshes the pre-price
 * whenever the market item changes. doAction submits the instruction, first showing the trade
 * query part when the preference asks for it. priceValid and the price-type handlers decide when a
 * price is required, when the count strategy is locked to its first entry and when the modify
 * check box shows.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;

import javax.inject.Inject;

public class InstructionPortfolioAdvisorPart extends InstructionPortfolioBasePart {

	@Inject
	public InstructionPortfolioAdvisorPart() {
	}

	@Override
	@FXML
	public void initialize() {
		// The type is set on both the model and the algorithm node before super.initialize, so the
		// base setup runs as type "2".
		model.create("2");
		algoNode.instructionType = "2";

		setBuySymbol("建议买入");
		setSellSymbol("建议卖出");
		setDialogSymbol("下达建议确认");

		super.initialize();

		mktItem.changedProperty().addListener((InvalidationListener) observable -> {
			setPrePrice();
		});

		checkBoxModify.setSelected(true);
		checkBoxModify.setVisible(true);
	}

	@Override
	protected String doAction() throws MException {
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_PART);
		}

		return model.submitInstruction();
	}

	@Override
	protected boolean priceValid() {
		// 限价/盘后定价没填价格 提示
		String tip3 = "未输入价格";
		// Passes when the price type is neither limit nor after-hours, when it is unlimited, or
		// when the price is positive; for example, a limit order with price 0 that is not
		// unlimited shows "未输入价格" and returns false.
		if (!alert.check((!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited() || model.getPrice() > 0, AlertType.WARNING,
				tip3)) {
			return false;
		}
		// 竞价提示
		if (model.isBidAskPrice() && !alert.check(model.getPrice() > 0, AlertType.WARNING, tip3)) {
			return false;
		}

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
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		// Both rules apply only when the price type is "50"; any other type re-enables the count
		// strategy and hides the check box.
		boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
		countStg.setDisable(isDisable);
		if (isDisable) {
			countStg.getSelectionModel().select(0);
		}

		isDisable = cmbPriceType.getValue().is("50")
				&& StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), new String[] { "3", "1", "4" });
		checkBoxModify.setVisible(isDisable);
	}
}

/*
 * Sets up the advice part of brokerage instructions. It fixes the model and the algorithm node to
 * type "2" before base initialization and shows the allow-modify checkbox by default. Submission
 * may first open the instruction query part and then calls submitAdvice. Price-type changes decide
 * whether the count strategy is locked and whether the modify checkbox is visible.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 经纪指令建议
 *
 */
public class InstructionCcsAdvisorPart extends InstructionCcsBasePart {

	@Inject
	public InstructionCcsAdvisorPart() {
	}

	@Override
	@FXML
	public void initialize() {
		// Type "2" and the labels are set before super.initialize runs.
		ccsModel.create("2");
		algoNode.instructionType = "2";
		setBuySymbol("建议买入");
		setSellSymbol("建议卖出");
		setConfirmSymbol("建议");
		super.initialize();
		// The pre price is recomputed whenever the market item reports a change.
		mktItem.changedProperty().addListener(ob -> setPrePrice());
		// 默认允许修改
		checkBoxModify.setSelected(true);
		checkBoxModify.setVisible(true);
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_TRADE_INSTRUCTION_QUERY_PART);
		}
		return ccsModel.submitAdvice();
	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// A limit or after-hours price passes when it is unlimited or above zero. A bid/ask price
		// must be above zero. Any other price type passes.
		if (!alert.check(ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()
				? (ccsModel.isUnlimited() || ccsModel.getPrice() > 0) : true, Alert.AlertType.WARNING, tip3))
			return false;
		if (ccsModel.isBidAskPrice()) {
			if (!alert.check(ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3))
				return false;
		}
		return true;
	}

	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// The count strategy is enabled and the checkbox hidden first, then reapplied. Limited
		// type "3" forces the first strategy and locks it, and types "3", "1" and "4" show the
		// checkbox again.
		countStg.setDisable(false);
		this.checkBoxModify.setVisible(false);
		super.onPriceTypeLimitedChange(newV);
		if (newV.is("3")) {
			countStg.getSelectionModel().select(0);
			countStg.setDisable(true);
		}
		if (StringUtils.belongto(newV.getRaw(), new String[]{"3", "1", "4"})) {
			this.checkBoxModify.setVisible(true);
		}
	}

	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		// The lock applies only for price type "50" with limited type "3". With "50" and "1", for
		// example, the combo stays enabled and the checkbox is shown.
		boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
		countStg.setDisable(isDisable);
		if (isDisable)
			countStg.getSelectionModel().select(0);

		boolean isVisible = cmbPriceType.getValue().is("50") && StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), new String[]{"3", "1", "4"});
		checkBoxModify.setVisible(isVisible);
	}

}

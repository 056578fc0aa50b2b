/*
 * Sets up the advice ("2") variant of the hkwolun instruction panel and refreshes the preset price
 * on market changes. Submission first opens the instruction query part when the pre-model reports
 * unfinished-after-order, then submits advice. The price-type handlers lock the quantity strategy
 * to its first entry for limited type "3". They show the modify checkbox only for limited types
 * "3", "1" and "4".
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionHkwolunAdvisorPart extends InstructionHkwolunBasePart {

	@Inject
	public InstructionHkwolunAdvisorPart() {
	}

	@Override
	@FXML
	public void initialize() {
		// The type and labels are set ahead of super.initialize() so that the base setup runs with
		// them.
		ccsModel.create("2");
		algoNode.instructionType = "2";
		setBuySymbol("建议买入");
		setSellSymbol("建议卖出");
		setConfirmSymbol("建议");
		super.initialize();

		mktItem.changedProperty().addListener((InvalidationListener) observable -> {
			// 行情变化时更新预设价格
			setPrePrice();
		});

		checkBoxModify.setSelected(true);
		checkBoxModify.setVisible(true);
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.HKWOLUN_TRADE_INSTRUCTION_QUERY_PART);
		}
		return ccsModel.submitAdvice();
	}

	@Override
	protected boolean priceValid() {
		// 是否输入价格
		boolean isEmpty = (ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()) && !ccsModel.isUnlimited()
				&& ccsModel.getPrice() <= 0;
		// A price is required for bid/ask pricing, and for limit or after-hours pricing that is
		// not unlimited. For example, a limit order with price 0 fails with the warning.
		if (ccsModel.isBidAskPrice() || isEmpty) {
			String tip3 = "未输入价格";
			return alert.check(ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3);
		}
		return true;
	}

	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// The strategy is re-enabled and the checkbox hidden first, so each change starts from the
		// same state before the rules below apply.
		countStg.setDisable(false);
		checkBoxModify.setVisible(false);
		super.onPriceTypeLimitedChange(newV);
		// 特指情况下，数量策略不可用，选中第一项
		if (newV.is("3")) {
			countStg.getSelectionModel().select(0);
			countStg.setDisable(true);
		}
		if (StringUtils.belongto(newV.getRaw(), new String[]{"3", "1", "4"})) {
			checkBoxModify.setVisible(true);
		}
	}
	
	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		// 价格类型为50且特指时不可以用数量策略
		boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
		countStg.setDisable(isDisable);
		if (isDisable) {
			countStg.getSelectionModel().select(0);
		}

		isDisable = cmbPriceType.getValue().is("50")
				&& StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), new String[]{"3", "1", "4"});
		checkBoxModify.setVisible(isDisable);
	}
}

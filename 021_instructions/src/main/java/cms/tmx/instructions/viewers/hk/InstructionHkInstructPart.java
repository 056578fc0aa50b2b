/*
 * Publishes Hong Kong market instructions. The model and algorithm node are set up with type code
 * "0", and submission goes through submitAdvice. The quantity strategy and the modify checkbox are
 * enabled, reset or shown according to the selected price type and limited price type.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.core.MException;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 
 * 港股模块-发布指令.
 * 
 *
 */
public class InstructionHkInstructPart extends
		InstructionHkBasePart {

	@Inject
	public InstructionHkInstructPart() {
		super();
	}

	@Override
	@FXML
	public void initialize() {
		model.setMarketStr("XHKG");
		model.create("0");
		algoNode.setInstructionType("0");
		setUSA(true); // 港股暂定
		setBuySymbol("指令买入");
		setSellSymbol("指令卖出");
		setSellShortSymbol("指令卖空");
		setConfirmSymbol("指令");
		super.initialize();
		// 行情变化时刷新价格
		mktItem.changedProperty().addListener(e->setPrePrice());
		checkBoxModify.setSelected(true);  //指令模块允许修改默认钩上
		checkBoxModify.setVisible(true);
	}

	@Override
	protected Result doAction() throws MException {
		return model.submitAdvice();
	}

	/**
	 * 验证价格是否合理
	 */
	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// 限价是需要验证的
		if (!alert.check((!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited()
				|| model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		if (model.isBidAskPrice()
				&& !alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			// 输入价格无效
			return false;
		}
		return true;
	}
	/**
	 * 修正港股限价类型和其他不同的修改系列
	 */
	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// Both controls are reset before the base handler runs, so each change starts from enabled
		// and hidden.
		countStg.setDisable(false);
		checkBoxModify.setVisible(false);
		super.onPriceTypeLimitedChange(newV);
		if (newV.is("3")) {
			countStg.getSelectionModel().select(0);
			countStg.setDisable(true);
		}
		//限价类型为3、1、4时显示修改选项
		if(StringUtils.belongto(newV.getRaw(), "3","1","4")){
			checkBoxModify.setVisible(true);
		}
	}
	/**
	 * 对于港股市场修改成交数量的规则是这样的
	 * 1.只有限价价格才显示,只有限量限价才显示
	 */
	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		// Type "50" with limited "3" disables the count and forces its first option. Type "50"
		// with limited "3", "1" or "4" shows the modify box.
		boolean isDisable = cmbPriceType
				.getValue().is("50")
				&& cmbPriceTypeLimited.getValue().is("3");
		countStg.setDisable(isDisable);
		if (isDisable) {
			countStg.getSelectionModel().select(0);
		}
		isDisable = cmbPriceType
				.getValue()
				.is("50")
				&& StringUtils
						.belongto(cmbPriceTypeLimited
								.getValue().getRaw(), "3", "1", "4");
		checkBoxModify.setVisible(isDisable);
	}
}

/*
 * Sets up the trade panel in mode "0" for entering instructions. Its price check and count locking
 * follow the same rules as the advice panel. initialize sets the captions before the base setup,
 * then recomputes the previous price whenever the market item changes. doAction submits through
 * submitAdvice without the unfinished-order check the advice panel makes.
 */
package cms.tmx.neeq.view;

import cms.tmx.core.MException;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * <h1> 指令（下单）使用 </h1>
 */
public class NeeqTradeInstructionPart extends NeeqTradeBasePart {

	/**
	 * <h1> 构造方法 </h1>
	 */
	@Inject
	public NeeqTradeInstructionPart() {
	}

	/**
	 * <h1> 初始化 </h1>
	 */
	@FXML
	@Override
	public void initialize() {
		// The mode and captions are set before super.initialize runs.
		this.neeqModel.create("0");
		this.setBuySymbol("指令买入");
		this.setSellSymbol("指令卖出");
		this.setConfirmSymbol("指令");
		super.initialize();
		this.mktItem.changedProperty().addListener((InvalidationListener) ob -> {
			setPrePrice();
		});
	}

	/**
	 * <h1> 执行 </h1>
	 * @throws MException 
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#doAction()
	 */
	@Override
	protected Result doAction() throws MException {
		return this.neeqModel.submitAdvice();
	}

	/**
	 * <h1> 价格验证 </h1>
	 */
	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// For example, an after-hours price of 0 that is not unlimited shows the warning and
		// stops.
		if (!this.alert.check(!this.neeqModel.isLimitPrice() && !this.neeqModel.isAfterHoursPrice()
				|| this.neeqModel.isUnlimited() || this.neeqModel.getPrice() > 0., Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		if (this.neeqModel.isBidAskPrice()) {
			if (!this.alert.check(this.neeqModel.getPrice() > 0., Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// Re-enabled first, so leaving limited type "3" unlocks the count choice again.
		this.countStg.setDisable(false);
		super.onPriceTypeLimitedChange(newV);
		if (newV.is("3")) {
			this.countStg.getSelectionModel().select(0);
			this.countStg.setDisable(true);
		}
	}

	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();
		// The count choice is locked only for price type "50" together with limited type "3", and
		// its first option is then forced.
		boolean isDisable = this.cmbPriceType.getValue().is("50")
				&& this.cmbPriceTypeLimited.getValue().is("3");
		this.countStg.setDisable(isDisable);
		if (isDisable) {
			this.countStg.getSelectionModel().select(0);
		}
	}

}

/*
 * Sets up the shared NEEQ trade panel in advice mode "1", so it submits advice rather than orders.
 * initialize sets the mode and button captions before the base setup runs, then recomputes the
 * previous price whenever the market item changes. The price check and the locking of the count
 * choice depend on the price type and limited price type selections.
 */
package cms.tmx.neeq.view;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * <h1> 指令（建议）使用 </h1>
 */
public class NeeqTradeAdvisePart extends NeeqTradeBasePart {

	/**
	 * <h1> 构造方法 </h1>
	 */
	@Inject
	public NeeqTradeAdvisePart() {
	}

	/**
	 * <h1> 初始化 </h1>
	 */
	@FXML
	@Override
	public void initialize() {
		// The part type and model mode are set before super.initialize runs.
		this.partType = "1";
		this.neeqModel.create("1");
		this.setBuySymbol("建议买入");
		this.setSellSymbol("建议卖出");
		this.setConfirmSymbol("建议");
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
		// When the pre-model reports an unfinished after-order, the instruction query part is
		// shown. The advice is still submitted either way.
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_TRADE_INSTRUCTION_QUERY_PART);
		}
		return this.neeqModel.submitAdvice();
	}

	/**
	 * <h1> 价格验证 </h1>
	 */
	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// The check passes when the price is neither limit nor after-hours, or is unlimited, or is
		// a positive entered price. For example, a limit price of 0 that is not unlimited shows
		// the warning and stops.
		if (!this.alert.check(!this.neeqModel.isLimitPrice() && !this.neeqModel.isAfterHoursPrice()
				|| this.neeqModel.isUnlimited() || this.neeqModel.getPrice() > 0., Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		// A bid/ask price needs a positive price even when the first check passed through the
		// unlimited case.
		if (this.neeqModel.isBidAskPrice()) {
			if (!this.alert.check(this.neeqModel.getPrice() > 0., Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// Re-enabled first, so moving away from limited type "3" unlocks the count choice again.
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
		// The count choice is locked only when price type "50" is paired with limited type "3".
		// When locked, its first option is forced.
		boolean isDisable = this.cmbPriceType.getValue().is("50")
				&& this.cmbPriceTypeLimited.getValue().is("3");
		this.countStg.setDisable(isDisable);
		if (isDisable) {
			this.countStg.getSelectionModel().select(0);
		}
	}
	
}

/*
 * Suggestion panel for portfolio convertible bond subscriptions. It reuses the shared FXML,
 * creates the model with "2", relabels the buy, sell and confirm texts, submits through
 * model.submitInstruction(), and refreshes the preset price whenever the market item changes.
 */
package cms.tmx.portfolio.viewers.convertible;

import cms.tmx.core.MException;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 可转债申购投组买入可提交的指令面板
 */
public class InstructionConvertiblePortfAdvPart extends PortfolioConvertibleBondTradePart {

	@Inject
	public InstructionConvertiblePortfAdvPart() {
		path = "PortfolioConvertibleBondTradePart.fxml";
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		model.create("2");
		setBuySymbol("建议申购");
		setSellSymbol("建议申购");
		setDialogSymbol("下达建议确认");

		mktItem.changedProperty().addListener(ob -> setPrePrice());
	}

	@Override
	protected String doAction() throws MException {
		return model.submitInstruction();
	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";

		// A price is needed only for a limit or after-hours price that is not unlimited; e.g. a
		// limit price of 0 fails, while a market price passes.
		if (!alert.check((!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited() || model.getPrice() > 0,
				Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		if (model.isBidAskPrice() && !alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}
}

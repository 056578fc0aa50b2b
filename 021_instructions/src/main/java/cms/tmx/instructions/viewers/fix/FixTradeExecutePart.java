/*
 * Panel for placing orders against an instruction at its order step: it receives instructions from
 * the INSTRUCTION_SET_ON_PANEL event, fills the shared trade form, and on confirm submits through
 * ccsModel with the account distribution root, then clears the form. Focus-loss listeners on the
 * price and quantity editors pull entered values back within the instruction's limits. doFill
 * waits for initFinished, so filling happens whichever of the event and initialize comes last.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;

public class FixTradeExecutePart extends FixTradeBasePart {
	@Override
	@PostConstruct
	public void init() {
		super.init();
		partType = "3";
		this.instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	public void initialize() {
		ccsModel.create("3");
		super.setConfirmSymbol("指令执行");
		super.onApprove(false);
		super.initialize();

		// Unbinding comes first because JavaFX throws when a bound property is set directly.
		lbCan.visibleProperty().unbind();
		lbCanCount.visibleProperty().unbind();

		lbCan.setVisible(false);
		lbCanCount.setVisible(false);

		priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		this.initFinished.set(true);
		doFill();
	}

	protected void priceDisableBind() {
		// Recomputed whenever the price strategy, limited price type or account distribution
		// activity changes; the spinner is editable only for a limit price that is not specified
		// while distribution is inactive.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> !ccsModel.isLimitPrice() || ccsModel.isSpecify() || ccsModel.getAccDisModel().isActive(),
				ccsModel.priceStgProperty(), ccsModel.priceTypeLimitedStgProperty(), ccsModel.getAccDisModel().activeProperty()));
	}

	protected MEventHandler hSetCodeApp = event -> {
		if (event.get("instruction") == null || !(event.get("instruction") instanceof ObSimpleInstruction)) {
			return;
		}
		ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));
		if (!validOrderFill(ins)) {
			return;
		}
		this.instruction = ins;
		doFill();
	};

	protected ChangeListener<Boolean> lstnFocusPrice = (ob, old, newV) -> {
		if (instruction == null) {
			return;
		}
		// Checks run only on focus loss (newV false). With an up limit, a price above the
		// instruction price, e.g. 10.5 against 10.0, is reset to 10.0 and the editor refocused
		// with its text selected; the down limit does the same for prices below.
		if (ccsModel.isUpLimit() && !newV && ccsModel.getPrice() > instruction.getOrderDetail().getPrice()) {
			ccsModel.setPrice(instruction.getOrderDetail().getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
		if (ccsModel.isDownLimit() && !newV && ccsModel.getPrice() < instruction.getOrderDetail().getPrice()) {
			ccsModel.setPrice(instruction.getOrderDetail().getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	};

	protected ChangeListener<Boolean> lstnFocusQuantity = (ob, old, newV) -> {
		if (instruction == null) {
			return;
		}
		// Acts only on focus loss; modifyQuantity caps the count at the instruction's available
		// quantity.
		if (newV) {
			return;
		}
		modifyQuantity();
	};

	private boolean validOrderFill(ObSimpleInstruction ins) {
		if (!StringUtils.belongto(ins.getType(), "SimpleDetail") || !ins.getIsOrderStep()) {
			return false;
		}
		return true;
	}

	@Override
	protected void submitOrder() {
		// The base submit runs first, then the form is cleared.
		super.submitOrder();
		super.clearInfo();
	}

	@Override
	protected Result doAction() throws MException {
		// Submits against the root of the account distribution model together with the current
		// instruction.
		return ccsModel.submit(ccsModel.getAccDisModel().getRoot(), instruction);
	}

	private void doFill() {
		Platform.runLater(() -> {
			if (!initFinished.get() || this.instruction == null) {
				return;
			}
			try {
				fillInstruction();
				btnOrder.setDisable(false);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		});
	}

	private void modifyQuantity() {
		// E.g. with 500 available and 800 entered, the count drops to 500 and the editor regains
		// focus with its text selected; counts of 500 or less are left alone.
		long effectiveQuantity = instruction.getAvailOrderQty();
		if (ccsModel.getCount() > effectiveQuantity) {
			ccsModel.setCount(effectiveQuantity);
			quantitySpn.getEditor().requestFocus();
			quantitySpn.getEditor().selectAll();
		}
	}
}

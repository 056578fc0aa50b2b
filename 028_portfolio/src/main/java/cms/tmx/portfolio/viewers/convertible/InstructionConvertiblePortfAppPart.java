/*
 * Approval panel for portfolio convertible bond instructions. The model is created with "3", both
 * sides read 审批通过, and the panel handles INSTRUCTION_SET_ON_PANEL from init until destroy. The
 * price and quantity spinners are disabled and priceValid always passes, so doAction sends the
 * held instruction to model.submitApprove unchanged.
 */
package cms.tmx.portfolio.viewers.convertible;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 投组可转债买入可审批的指令面板
 */
public class InstructionConvertiblePortfAppPart extends InstructionConvertiblePortfPassPart {

	@Inject
	public InstructionConvertiblePortfAppPart() {
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		model.create("3");
		setBuySymbol("审批通过");
		setSellSymbol("审批通过");
		setDialogSymbol("审批确认");
	}

	@PreDestroy
	public void destroy() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	protected boolean validOrderFill() {
		Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
		// Only types 3 or 9 that are not at the order step qualify; e.g. type 9 before the order
		// step gives true, and type 3 at the order step gives false.
		if (!("3".equals(eventInstr.getType().getRaw()) || "9".equals(eventInstr.getType().getRaw()))
				|| eventInstr.getIsOrderStep()) {
			return false;
		}
		return true;
	}

	@Override
	protected String doAction() {
		String submitApprove = "";
		// A failed approval is printed and shown, and an empty string is returned.
		try {
			submitApprove = model.submitApprove(instruction);
		} catch (MException e) {
			e.printStackTrace();
			alert.alert(Alert.AlertType.ERROR, "可转债申购指令审批失败" + e.getMessage());
		}
		return submitApprove;
	}

	@Override
	protected void priceDisableBind() {
		priceSpn.setDisable(true);
	}

	@Override
	protected void quantityDisableBind() {
		quantitySpn.setDisable(true);
	}

	protected void priceVisibleBind() {
		// The price editor is visible only for specify or after-hours price types and is
		// recomputed when either price strategy property changes.
		priceSpn.getEditor().visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> {
					if (model.isSpecify() || model.isAfterHours()) {
						return true;
					}
					return false;
				}, model.priceTypeLimitedStgProperty(), model.priceStgProperty()));

	}

	@Override
	protected boolean priceValid() {

		return true;
	}

	@Override
	protected void doSetCode() {
		super.doSetCode();
		// Layout is redone only after initialization has finished and an instruction is held.
		if (!initFinished || instruction == null) {
			return;
		}
		layout();
	}
}

/*
 * Sets up the approval part of brokerage instructions, with type "3". It subscribes hSetCode to
 * the set-on-panel event in init and unsubscribes it on destroy, and this pairing keeps the
 * handler from outliving the panel. Price and quantity are not editable, and submission approves
 * the current instruction. After a code is set, only the tab matching the instruction type is
 * enabled.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 经纪指令审批
 *
 */
public class InstructionCcsApprovePart extends InstructionCcsPassivePart {

	@Inject
	public InstructionCcsApprovePart() {
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// The handler is added after the base init, and destroy removes it again.
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		ccsModel.create("3");
		algoNode.instructionType = "3";
		setBuySymbol("审批通过");
		setConfirmSymbol("审批");
		setSellSymbol("审批通过");
		super.initialize();
	}

	// 面板销毁时候处理
	@PreDestroy
	public void destroy() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	/**
	 * 仅普通或算法指令，且非新股申购、非分步下单时允许填单
	 */
	@Override
	protected boolean validOrderFill() {
		// The instruction is read from the event under the "instruction" key.
		Instruction eventInstr = (Instruction) instructEvent.get("instruction");
		if (!"2".equals(eventInstr.getType().getRaw()) && !"8".equals(eventInstr.getType().getRaw()))
			return false;
		if (eventInstr.getSide().equals("新股申购") || eventInstr.getIsOrderStep())
			return false;
		return true;
	}

	@Override
	protected void priceDisableBind() {
		// Price and quantity spinners are always disabled instead of bound to a condition.
		priceSpn.setDisable(true);
	}

	@Override
	protected void quantityDisableBind() {
		quantitySpn.setDisable(true);
	}

	@Override
	protected void priceVisibleBind() {
		// The editor is shown only for specify or after-hours pricing, and it is recomputed when
		// either price property changes.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (ccsModel.isSpecify() || ccsModel.isAfterHours()) {
				return true;
			}
			return false;
		}, ccsModel.priceTypeLimitedStgProperty(), ccsModel.priceStgProperty()));

		// The protected-price box appears only for price type "49" on a market item the model
		// reports as star.
		hboxProtectedPrice.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> cmbPriceType.getValue().is("49") && ccsModel.isStar() ? true
						: false, cmbPriceType.valueProperty(), mktItem.changedProperty()));
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_TRADE_INSTRUCTION_QUERY_PART);
		}
		return ccsModel.submitApprove(instruction);
	}

	@Override
	protected void disable(boolean isDisable) {
		// The algorithm type is taken from the instruction under approval, not from the combo box.
		algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), isDisable, false);
	}

	@Override
	protected boolean priceValid() {
		// Approval runs no price check.
		return true;
	}

	// 设置证券代码后按指令类型切换普通/算法页签
	@Override
	protected void doSetCode() {
		super.doSetCode();
		// Acts only after initialization and with an instruction present. Type "2" enables the
		// normal tab and type "8" the algorithm tab, other types leave both tabs unchanged, and
		// layout() runs each time.
		if (initFinished && null != instruction) {
			if (instruction.getType().getRaw().equals("2")) {
				tabNormal.setDisable(false);
				tabAlgo.setDisable(true);
			} else if (instruction.getType().getRaw().equals("8")) {
				tabNormal.setDisable(true);
				tabAlgo.setDisable(false);
			}
			layout();
		}
	}

}

/*
 * Sets up the approval ("3") variant of the hkwolun instruction panel and locks the offer way,
 * price and quantity inputs. It subscribes the set-code handler to instruction-on-panel events
 * after base init and unsubscribes it on destroy. validOrderFill accepts only type "2" or "8"
 * instructions for hkwolun markets that are neither new-share subscriptions nor already in the
 * order step. When an instruction is set, type "2" enables only the normal tab and type "8" only
 * the algo tab, and submission goes through submitApprove.
 */
package cms.tmx.instructions.viewers.hkwolun;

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

public class InstructionHkwolunApprovePart
		extends InstructionHkwolunPassivePart {

	@Inject
	public InstructionHkwolunApprovePart() {
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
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

	@PreDestroy
	public void destroy() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	protected boolean validOrderFill() {
		Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
		// 只有类型为2、8的指令可以下单填报
		if (("2".equals(eventInstr.getType().getRaw()) || "8".equals(eventInstr.getType().getRaw()))
				// 排除新股申购及已处于下单步骤的指令
				&& !eventInstr.getSide().equals("新股申购") && !eventInstr.getIsOrderStep()
				// 过滤非港股通标的
				&& isHkwolumn(eventInstr.getMarket())) {
			return true;
		}
		return false;
	}

	@Override
	protected void offerWayDisableBind() {
		cmbOfferWay.setDisable(true);
	}

	@Override
	protected void priceDisableBind() {
		priceSpn.setDisable(true);
	}

	@Override
	protected void quantityDisableBind() {
		quantitySpn.setDisable(true);
	}

	@Override
	protected void priceVisibleBind() {
		// The price editor shows only for specify or after-hours pricing. The protected-price box
		// shows for price type "49" when ccsModel.isStar() holds, and it is re-evaluated on
		// price-type or market changes.
		priceSpn.getEditor().visibleProperty().bind(
				Bindings.createBooleanBinding(() -> ccsModel.isSpecify() || ccsModel.isAfterHours() ? true : false,
						ccsModel.priceTypeLimitedStgProperty(), ccsModel.priceStgProperty()));
		hboxProtectedPrice.visibleProperty().bind(
				Bindings.createBooleanBinding(() -> (cmbPriceType.getValue().is("49") && ccsModel.isStar()) ? true : false,
						cmbPriceType.valueProperty(), mktItem.changedProperty()));
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.HKWOLUN_TRADE_INSTRUCTION_QUERY_PART);
		}
		
		return ccsModel.submitApprove(instruction);
	}

	@Override
	protected void disable(boolean disable) {
		algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, false);
	}

	@Override
	protected boolean priceValid() {
		// No price check is made, since priceDisableBind keeps the price input disabled on this
		// panel.
		return true;
	}

	@Override
	protected void doSetCode() {
		super.doSetCode();
		// Tab switching is skipped until initialization has finished and while no instruction is
		// set.
		if (!initFinished || instruction == null) {
			return;
		}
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

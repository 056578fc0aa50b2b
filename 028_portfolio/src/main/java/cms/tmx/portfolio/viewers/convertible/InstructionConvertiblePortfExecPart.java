/*
 * Execution panel for portfolio convertible bond instructions. The model is created with "4", the
 * code field is locked, and the panel handles INSTRUCTION_SET_ON_PANEL. Only instructions of type
 * 3 or 9 that are at the order step qualify for order fill. doOrderFill copies quantity, portfolio
 * distribution, price type, side and, at the order step with a limit price, the advised price into
 * the controls. doAction executes the instruction on the model, then runs the inherited action and
 * clears the panel.
 */
package cms.tmx.portfolio.viewers.convertible;

import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 可转债买入可提交的指令面板
 */
public class InstructionConvertiblePortfExecPart extends InstructionConvertiblePortfPassPart {

	private static final Logger logger = LogManager.getLogger(InstructionConvertiblePortfExecPart.class);

	@Inject
	public InstructionConvertiblePortfExecPart() {
		path = "PortfolioConvertibleBondTradePart.fxml";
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
		model.create("4");
		setBuySymbol("指令申购");
		setSellSymbol("指令申购");

		initPane();

		mktItem.changedProperty().addListener(ob -> setPrePrice());
	}

	private void initPane() {
		txtCode.setDisable(true);
	}

	@PreDestroy
	public void destroy() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	protected boolean validOrderFill() {
		Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
		if (!("3".equals(eventInstr.getType().getRaw()) || "9".equals(eventInstr.getType().getRaw()))
				|| !eventInstr.getIsOrderStep()) {
			return false;
		}
		return true;
	}

	@Override
	protected String doAction() {
		// A failed execute is logged and shown, and super.doAction() and clearPanel() are skipped.
		try {
			model.execute(instruction);
		} catch (MException e) {
			logger.error("可转债申购投组指令执行失败 " + e.getMessage());
			alert.alert(Alert.AlertType.ERROR, "可转债申购投组指令执行失败 " + e.getMessage());
			return null;
		}
		String doAction = super.doAction();
		clearPanel();

		return doAction;
	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// A market price needs no input; any other price type needs a positive price.
		if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}

	@Override
	public void setPrice(double price) {
		// 前端限价，设置价格 建议价格无法修改
		if ((model.isLimitPrice() || model.isAfterHoursPrice()) && !model.isSpecify() && price > 0) {
			model.setPrice(price);
			priceSpn.getValueFactory().setValue(price);
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	}

	@Override
	protected void setPrePrice() {
		// priceSettle latches once a positive preset price is obtained, so later market updates
		// stop overwriting it; until then each market change retries.
		if (model.isBidAskPrice() && !priceSettle) {
			model.setBidAskPrice();
			if (model.getPrice() > 0) {
				priceSettle = true;
			}
			return;
		} else if (model.isMktPrice() && !priceSettle) {
			model.setMktPrice();
			if (model.getPrice() > 0) {
				priceSettle = true;
			}
			return;
		}
	}

	@Override
	protected void priceDisableBind() {
		// The spinner is disabled unless the price is a limit price, and also when it is specified
		// or the account distribution is active; it is recomputed when any of those three
		// properties changes.
		priceSpn.disableProperty()
				.bind(Bindings.createBooleanBinding(
						() -> !model.isLimitPrice() || model.isSpecify() || model.getAccDisModel().isActive(),
						model.priceStgProperty(), model.priceTypeLimitedStgProperty(),
						model.getAccDisModel().activeProperty()));
	}

	@Override
	protected void doSetCode() {
		super.doSetCode();
		if (!initFinished || instruction == null) {
			return;
		}
		// A modifiable instruction returns before layout() runs.
		if (instruction.isCanModify()) {
			return;
		}
		layout();
	}

	@Override
	public void doOrderFill() {
		// Without a valid advice reference there is nothing to fill.
		if (getValidRef() == null) {
			return;
		}
		// At the order step the order-available quantity is used; otherwise the advised order
		// quantity is used.
		long effectiveQuantity = instruction.getIsOrderStep() ? advice.getOrderAvailableQuantity()
				: advice.getOrderQty();
		quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		model.getAccDisModel().fillPorfolio(instruction);
		// The price type node is looked up by the advice's order type, converted to a string.
		cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(Integer.toString(advice.getOrdType())));
		// side codes 50 and 70 are sell sides
		if (advice.getSide() == BsDict.SELL || advice.getSide() == BsDict.SIDE_LEND) {
			sellRadio.setSelected(true);
		} else {
			buyRadio.setSelected(true);
		}
		if (instruction.getIsOrderStep() && model.isLimitPrice())
			model.setPrice(advice.getPrice());
		onApprove(true);
	}
}

/*
 * Sets up the trade panel in mode "3" for executing an instruction as a real order. Like the
 * approval panel, it fills the form once initialization is done, but from "SimpleDetail"
 * instructions at an order step, and price and quantity stay editable within the instruction's
 * limits. Focus-loss listeners reset the price to the instruction price when a limit is crossed
 * and cap the quantity at the available order quantity. Submitting sends the order together with
 * the instruction, then clears the form.
 */
package cms.tmx.neeq.view;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * <h1> 指令（执行）使用 </h1>
 */
public class NeeqTradeExecutePart extends NeeqTradeBasePart {

	// ======== ======== ======== ======== Inject Field ======== ======== ======== ========
	@Inject
	private NewInstructionModel insModel;

	/**
	 * <h1> 构造方法 </h1>
	 */
	@Inject
	public NeeqTradeExecutePart() {
	}

	@Override
	@PostConstruct
	public void init() {
		// Subscribes during construction, so an early event waits for initFinished before being
		// filled.
		super.init();
		this.partType = "3";
		instruction = null;
		this.es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, this.hSetCodeApp);
	}

	/**
	 * <h1> 初始化 </h1>
	 */
	@Override
	public void initialize() {
		this.neeqModel.create("3");
		this.setConfirmSymbol("指令执行");
		this.onApprove(false);
		super.initialize();
		// Turns off the can-buy display in the account model after the base setup.
		this.neeqModel.getAccDisModel().setShowCanBuy(false);
		// Both listeners act only when the editor loses focus, and only once an instruction is
		// set.
		this.priceSpn.getEditor().focusedProperty().addListener(this.lstnFocusPrice);
		this.quantitySpn.getEditor().focusedProperty().addListener(this.lstnFocusQuantity);
		// initFinished is set before doFill, so an instruction that arrived earlier gets filled
		// now.
		this.initFinished.set(true);
		this.doFill();
		// The bindings are removed first because calling setVisible on a bound property throws.
		this.lbCan.visibleProperty().unbind();
		this.lbCanCount.visibleProperty().unbind();
		this.lbCan.setVisible(false);
		this.lbCanCount.setVisible(false);
	}

	/**
	 * <h1> 显示指令详情 </h1>
	 */
	protected MEventHandler hSetCodeApp = e -> {
		if (null == e.get("instruction") || e.get("instruction") instanceof ObSimpleInstruction == false) {
			return;
		}

		ObSimpleInstruction ins = ObSimpleInstruction.class.cast(e.get("instruction"));

		if (!this.validOrderFill(ins)) {
			return;
		}

		this.instruction = ins;
		this.doFill();
	};

	/**
	 * <h1> 交易价格是否可修改 </h1>
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#priceDisableBind()
	 */
	@Override
	protected void priceDisableBind() {
		// The price is editable only for a limit price that is not "specify" while the account
		// model is inactive. The binding is recomputed whenever any of the three listed properties
		// changes.
		this.priceSpn.disableProperty().bind(
				Bindings.createBooleanBinding(
						() -> !(this.neeqModel.isLimitPrice() && !this.neeqModel.isSpecify() && !this.neeqModel.getAccDisModel().isActive()),
						this.neeqModel.priceStgProperty(),
						this.neeqModel.priceTypeLimitedStgProperty(),
						this.neeqModel.getAccDisModel().activeProperty()
				)
		);
	}

	/**
	 * <h1> 验证是否可执行 </h1>
	 * @param ins
	 */
	private boolean validOrderFill(ObSimpleInstruction ins) {
		// Requires an order step, where the approval panel requires an approval step.
		if (StringUtils.belongto(ins.getType(), new String[] { "SimpleDetail" }) && ins.getIsOrderStep()) {
			return true;
		}
		return false;
	}

	/**
	 * <h1> 下单处理 </h1>
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#submitOrder()
	 */
	@Override
	protected void submitOrder() {
		// clearInfo runs after the base submission returns.
		super.submitOrder();
		this.clearInfo();
	}

	/**
	 * <h1> 执行 </h1>
	 * @throws MException
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#doAction()
	 */
	@Override
	protected Result doAction() throws MException {
		// Submits using the account model's root and the current instruction.
		return this.neeqModel.submit(this.neeqModel.getAccDisModel().getRoot(), this.instruction);
	}

	// ======== ======== ======== ======== Private Method ======== ======== ======== ========

	protected ChangeListener<Boolean> lstnFocusPrice = (ob, old, newV) -> {
		if (instruction == null) { return; }
		// 价格失去焦点时，验证报价不超过上下限
		if (this.neeqModel.isUpLimit() && !newV) {
			if (this.neeqModel.getPrice() > instruction.getOrderDetail().getPrice()) {
				this.neeqModel.setPrice(instruction.getOrderDetail().getPrice());
				this.priceSpn.getEditor().requestFocus();
				this.priceSpn.getEditor().selectAll();
			}
		}
		// The mirror case: with a down limit, an entered 9.50 is raised back to 10.00.
		if (this.neeqModel.isDownLimit() && !newV) {
			if (this.neeqModel.getPrice() < instruction.getOrderDetail().getPrice()) {
				this.neeqModel.setPrice(instruction.getOrderDetail().getPrice());
				this.priceSpn.getEditor().requestFocus();
				this.priceSpn.getEditor().selectAll();
			}
		}
	};

	protected ChangeListener<Boolean> lstnFocusQuantity = (ob, old, newV) -> {
		if (instruction == null) { return; }
		// 数量失去焦点时，验证不可超过可委托数量
		if (newV) { return; }
		// Checks the quantity only on focus loss, when the new focus value is false.
		this.modifyQuantity();
	};

	private void doFill() {
		Platform.runLater(() -> {
			if (!this.initFinished.get() || this.instruction == null) {
				return;
			}
			try {
				this.fillInstruction();
				this.btnOrder.setDisable(false);
			} catch (MException e) {
				this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		});
	}

	/**
	 * <h1> 填充价格 </h1>
	 * @param price
	 */
	@Override
	public void setPrice(double price) {
		// Ignored unless the price is a limit price, is not "specify", and is positive. A value of
		// 0, for example, leaves the field unchanged.
		if (this.neeqModel.isLimitPrice() && !this.neeqModel.isSpecify() && price > 0.) {
			this.neeqModel.setPrice(price);
			this.priceSpn.getValueFactory().setValue(price);
			this.priceSpn.getEditor().requestFocus();
			this.priceSpn.getEditor().selectAll();
		}
	}

	/**
	 * <h1> 数量失去焦点时进行判断 </h1>
	 */
	private void modifyQuantity() {
		// With 3000 available and a count of 5000, the count becomes 3000 and the editor is
		// refocused. A count equal to or below 3000 is left alone.
		long effectiveQuantity = instruction.getAvailOrderQty();
		if (this.neeqModel.getCount() > effectiveQuantity) {
			this.neeqModel.setCount(effectiveQuantity);
			this.quantitySpn.getEditor().requestFocus();
			this.quantitySpn.getEditor().selectAll();
		}
	}

}

/*
 * Runs the instruction-execution tab. It listens for INSTRUCTION_SET_ON_PANEL and accepts only
 * SimpleDetail or SimpleAlgoDetail instructions that are at the order step, then fills the panel
 * from them on the FX thread once initialize has finished. For a SimpleDetail instruction with a
 * valid security, the fill copies quantity, price and accounts and locks the side, time-in-force
 * and price type. Focus listeners pull price and quantity back within the instruction's limits
 * when the user leaves those fields. doAction submits the loaded instruction through the model,
 * and clearPanel empties the form for the next one.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * 页签“指令执行”
 *
 */
public class InstAbroadExecutionPart extends InstAbroadFutBasePart {
	/** 标识是否由instructionEvent提交的数据 **/
	protected boolean isInstructionEvent = false;
	/**
	 * 接收面板上设置的指令
	 */
	protected MEventHandler hSetCodeApp = event -> {
		// The event must carry an ObSimpleInstruction under the key "instruction"; null or any
		// other type is ignored.
		if (event.get("instruction") == null || !(event.get("instruction") instanceof ObSimpleInstruction)) {
			return;
		}
		final ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));
		if (!validOrderFill(ins))
			return;
		// The account view is hidden before the fill. In this class only initialize sets it back
		// to shown.
		model.getAccDisModel().setIsShow(false);
		instruction = ins;
		doSetCode();
	};

	/**
	 * On focus loss in up-limit mode, a price above the instruction price is reset to it; in
	 * down-limit mode, a price below it is reset. For example, with an instruction price of 10.5
	 * and up-limit on, a typed 11 becomes 10.5 and the editor text is reselected.
	 */
	protected ChangeListener<Boolean> lstnFocusPrice = (observable, oldValue, newValue) -> {
		if (instruction == null) {
			return;
		}
		if (model.isUpLimit() && !newValue) {//只有在focus out时才验证是否超出指令价格
			if (model.getPrice() > instruction.getOrderDetail().getPrice()) {
				model.setPrice(instruction.getOrderDetail().getPrice());
				this.priceSpn.getEditor().requestFocus();
				this.priceSpn.getEditor().selectAll();
			}
		}
		if (model.isDownLimit() && !newValue) {
			if (model.getPrice() < instruction.getOrderDetail().getPrice()) {
				model.setPrice(instruction.getOrderDetail().getPrice());
				this.priceSpn.getEditor().requestFocus();
				this.priceSpn.getEditor().selectAll();
			}
		}
	};
	protected ChangeListener<Boolean> lstnFocusQuantity = (observable, oldValue, newValue) -> {
		if (instruction == null) {
			return;
		}
		if (newValue) {
			return;
		}
		modifyQuantity();
	};

	@Inject
	public InstAbroadExecutionPart() {
		super();
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Starts with no instruction, so doSetCode stays idle until an event arrives.
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	public void initialize() {
		model.setMarketStr("XHKG");
		model.create("3");
		setConfirmSymbol("指令执行");
		setBuySymbol("买入");
		setSellSymbol("卖出");
		onApprove(false);
		super.initialize();
		model.getAccDisModel().setShowCanBuy(false);
		this.priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		this.quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		// initFinished is set only after both listeners are attached. doSetCode then fills any
		// instruction that arrived earlier, since calls made before this point return without
		// doing anything.
		initFinished.set(true);
		doSetCode();
		// doSetCode queues its work with runLater, so this enable happens before the fill, which
		// may disable the field again.
		txtCodeDisable();
		model.getAccDisModel().setIsShow(true);
	}

	/**
	 * The code field is always disabled here; the argument only sets whether it is editable.
	 */
	protected void onApprove(boolean disable) {
		txtCode.setEditable(disable);
		txtCode.setDisable(true);
	}

	@Override
	protected void priceDisableBind() {
		// The price spinner is disabled unless a limit price is chosen, and also when the price is
		// specified or the account model is active. The binding re-evaluates when the price
		// strategy, limited-price type or active flag changes.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> !model.isLimitPrice() || model.isSpecify() || model.getAccDisModel().isActive(),
				model.priceStgProperty(), model.priceTypeLimitedStgProperty(), model.getAccDisModel().activeProperty()));
	}

	@Override
	protected void txtCodeDisable() {
		txtCode.setDisable(false);
	}

	private boolean validOrderFill(final ObSimpleInstruction ins) {
		if (StringUtils.belongto(ins.getType(), new String[] { "SimpleDetail", "SimpleAlgoDetail" })
				&& ins.getIsOrderStep()) {
			return true;
		}
		return false;
	}

	/**
	 * 非算法指令单下单
	 * 
	 */
	@Override
	protected void submitOrder() {
		// After the inherited non-algo submission, the panel is reset for the next instruction.
		super.submitOrder();
		clearPanel();
	}

	/**
	 * 发送购单指令至后台
	 */
	@Override
	protected Result doAction() throws MException {
		return model.submit(instruction);
	}

	/**
	 * Returns the form to its no-instruction state: empty fields, buy side, first count strategy,
	 * a blank instruction on the model, both tabs enabled and the common pane disabled.
	 */
	public void clearPanel() {
		onApprove(false);
		instruction = null;
		txtCode.requestFocus();
		txtCode.clear();
		onSecurityChange(txtCode, "");
		buyRadio.setSelected(true);
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		model.getAccDisModel().removeTree();
		model.getAccDisModel().setActive(true);
		countStg.getSelectionModel().select(0);
		model.setInstruction(new ObSimpleInstruction());
		onApprove(false);
		model.getAccDisModel().setActive(true);
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
	}

	private void doSetCode() {
		// The checks of initFinished and instruction run when the queued task executes, not when
		// it is queued.
		Platform.runLater(() -> {
			if (!initFinished.get() || instruction == null) {
				return;
			}
			try {
				fillInstruction();
				// The order button is enabled only after a fill that did not throw; an error
				// leaves it as it was.
				btnOrder.setDisable(false);
			} catch (final MException e) {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}

		});
	}

	protected void fillInstruction() throws MException {
		// initPanel sets isInstructionEvent, which the check below consumes, so every fill starts
		// from a reset panel.
		initPanel();
		model.setInstruction(instruction);
		final SimpleDetail orderDetail = instruction.getOrderDetail();
		// Without order detail, the instruction is stored on the model but no security or fields
		// are filled.
		if (orderDetail == null)
			return;
		// The reference lookup type is the security type followed directly by the market, with no
		// separator.
		final String type = instruction.getSecType() + instruction.getSecMarket();
		final RefItem refItem = refMng.getItem(type, instruction.getSecMarket(), instruction.getSecurityCode());
		doChange(refItem, instruction.getSecurityCode());
		//如果getValidRef不为空且isInstructionEvent为true，则填充normal TAB页面
		if (isInstructionEvent && getValidRef() != null && "SimpleDetail".equals(instruction.getType())) {
			// isInstructionEvent is cleared before filling, so the normal tab is filled once per
			// initPanel. A SimpleAlgoDetail instruction stops after doChange.
			tabNormal.getTabPane().getSelectionModel().select(tabNormal);
			isInstructionEvent = false;
			doOrderFill();
			tabNormal.setDisable(false);
			tabAlgo.setDisable(true);

		}
	}

	/** 按指令明细填充普通下单面板 **/
	private void doOrderFill() {
		if (getValidRef() == null)
			return;
		final SimpleDetail orderDetail = instruction.getOrderDetail();

		if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
			final ExecJob job = instruction.getJobs().get(0);
			// Quantity comes from the first execution job's available quantity, cast to long for
			// display. Without jobs, the field stays empty from initPanel.
			final long effectiveQuantity = (long) job.getAvailOrderQty();
			quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		}
		// Time-in-force is selected by the detail's tif value as text and then locked.
		cmbTif.getSelectionModel().select(
				model.getTif().getNode(String.valueOf(orderDetail.getTif().getValue())));// 有效时间
		cmbTif.setDisable(true);
		cmbPriceTypeLimited.setDisable(true);
		txtCode.setDisable(true);
		model.getAccDisModel().setIsShow(false);
		// Accounts are filled from the instruction while the account selection view is hidden.
		model.getAccDisModel().fillAccount(instruction);
		cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(orderDetail.getOrdType().getValue()));
		cmbPriceType.setDisable(true);

		// Outside the order step, a limit order takes the instruction price. At the order step,
		// the price is copied only in specify mode and is otherwise cleared for the user to enter.
		if (!instruction.getIsOrderStep() && model.isLimitPrice()) {
			model.setPrice(orderDetail.getPrice());
		}

		// Sell and lend select the sell radio, and buy selects buy. Any other side keeps buy from
		// initPanel, and both radios are then locked.
		if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue())
				|| Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue())) {
			sellRadio.setSelected(true);
		} else if (Side.SIDE_BUY.getValue().equals(orderDetail.getSide().getValue())) {
			buyRadio.setSelected(true);
		}
		sellRadio.setDisable(true);
		buyRadio.setDisable(true);
		// For limit orders, the limited-price type is looked up by the detail's price restriction
		// number as text.
		if (model.getPriceTypeLimitedStg() != null
				&& OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue())) {// 限价类型
			cmbPriceTypeLimited.getSelectionModel().select(model.getPriceTypeLimitedStg()
					.getNode(Integer.toString(orderDetail.getPriceRestriction())));
		}
		if (OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {// 市价
			// Market orders pick price-type node "0" and let the model set its market price.
			cmbPriceTypeMkt.getSelectionModel().select(model.getPriceTypeMktStg().getNode("0"));
			model.setMktPrice();
		}
		if (instruction.getIsOrderStep() && model.isLimitPrice()) {
			if (model.isSpecify()) {
				model.setPrice(orderDetail.getPrice());
			} else {
				priceSpn.getEditor().clear();
			}

		}
		if (!instruction.getIsOrderStep() && model.isLimitPrice()) {
			model.setPrice(orderDetail.getPrice());
		}
		// 订单类型99
		if ("99".equals(orderDetail.getOrdType().getValue())) {
			model.setPrice(orderDetail.getPrice());
		}
		model.setPriceProtected(orderDetail.getStopPrice()); // 止盈止损价格
		model.getAccDisModel().setShowCanBuy(false);

		// A limited-price type with raw value "3" forces the price to 0, overriding any price set
		// above, so this step has to stay last.
		if (model.getPriceTypeLimitedStg() != null && "3".equals(model.getPriceTypeLimitedStg().getRaw())) {
			model.setPrice(0);
		}
	}

	private void doAlgoOrderFill() {
		if (getValidRef() == null)
			return;
		final SimpleDetail orderDetail = instruction.getOrderDetail();

		if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
			final ExecJob job = instruction.getJobs().get(0);
			job.getAvailOrderQty();
		}
		model.getAccDisModel().setIsShow(false);
		model.getAccDisModel().fillAccount(instruction);

		if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue())) {
		} else if (Side.SIDE_BUY.getValue().equals(orderDetail.getSide().getValue())) {
		}
		sellRadio.setDisable(true);
		buyRadio.setDisable(true);

		// 先设置algo_name ，因为algo选项变化后priceType的stg会随之改变
		final String ordType = instruction.getOrderDetail().getOrdType().getValue();
		final String algoType = instruction.getAttachment().getAlgorithmName();
		final String algo = ordType + "#" + algoType;
		MxNodeFactory.create("hk_algo_name", algo);
		// 算法
		if (OrdType.ORD_TYPE_LIMIT.getValue().equals(ordType)) {// 限价
			StringUtils.toStr(orderDetail.getPrice(), model.getValidRef().getScale());
		}

		final String startTime = instruction.getAttachment().getStartTime();
		final int blank = startTime.indexOf(" ");
		final int colon1 = startTime.indexOf(":");
		final int colon2 = startTime.indexOf(":", colon1 + 1);
		startTime.substring(blank + 1, colon1);// 小时
		startTime.substring(colon1 + 1, colon2);

		final String endTime = instruction.getAttachment().getEndTime();
		endTime.substring(blank + 1, colon1);
		endTime.substring(colon1 + 1, colon2);
	}

	/**
	 * The code field becomes editable but disabled, and isInstructionEvent is set so
	 * fillInstruction fills the normal tab. The account model is made inactive, which under
	 * priceDisableBind lets the price spinner enable for limit prices.
	 */
	private void initPanel() {
		onApprove(true);
		isInstructionEvent = true;
		txtCode.clear();
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		countStg.getSelectionModel().select(0);
		model.setInstruction(new ObSimpleInstruction());
		model.getAccDisModel().setActive(false);
		buyRadio.setSelected(true);
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
	}

	/**
	 * 设置价格
	 * 
	 * @param price
	 */
	@Override

	public void setPrice(final double price) {
		// Outside prices are taken only with a limit price that is not in specify mode, and only
		// if positive; zero or negative values are ignored. The editor is then focused with its
		// text selected.
		if (model.isLimitPrice() && !model.isSpecify()) {
			if (price > 0) {
				model.setPrice(price);
				priceSpn.getValueFactory().setValue(price);
				priceSpn.getEditor().requestFocus();
				priceSpn.getEditor().selectAll();
			}
		}
	}

	/**
	 * 修改委托量
	 */
	private void modifyQuantity() {
		// Caps the count at the instruction's available quantity. For example, with 800 available,
		// a typed 1000 becomes 800 and the text is reselected; counts at or below 800 are left
		// alone.
		final long effectiveQuantity = instruction.getAvailOrderQty();
		if (model.getCount() > effectiveQuantity) {
			model.setCount(effectiveQuantity);
			quantitySpn.getEditor().requestFocus();
			quantitySpn.getEditor().selectAll();
		}
	}

}

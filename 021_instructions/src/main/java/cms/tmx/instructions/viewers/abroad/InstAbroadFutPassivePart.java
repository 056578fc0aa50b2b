/*
 * Turns the abroad futures panel into an approval screen for a SimpleDetail instruction at its
 * approve step. The instruction arrives as an INSTRUCTION_SET_ON_PANEL event and is copied into
 * the controls on the FX thread once initialization has finished. Code, time-in-force, price and
 * quantity stay locked. Submitting completes the instruction's workflow task through
 * NewInstructionModel and then resets the panel.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class InstAbroadFutPassivePart extends InstAbroadFutBasePart {
	@Override
	protected URL getFXMLLocation() {
		// Falls back to an FXML named after the grandparent class's simple name, resolved relative
		// to the package of load's class.
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	@Inject
	public InstAbroadFutPassivePart() {
	}

	@Inject
	private NewInstructionModel insModel;

	/**
	 * Set by initPanel and cleared just before doOrderFill runs, so each fill copies the order
	 * details only once.
	 */
	protected boolean isInstructionEvent = false;

	@PostConstruct
	@Override
	public void init() {
		super.init();
		// Starts with no instruction, so doFill does nothing until an event supplies one.
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	public void initialize() {
		// Its market is XHKG, as the other abroad parts', so the account tree keeps the instruction's HK security accounts.
		model.setMarketStr("XHKG");
		model.create("2");
		setBuySymbol("审批通过");
		setSellSymbol("审批通过");
		setConfirmSymbol("审批");

		onApprove(true);

		super.initialize();
		// Set before doFill so that an instruction received before initialize can be filled now.
		initFinished.set(true);
		doFill();

	}

	protected void onApprove(boolean disable) {
		txtCode.setEditable(!disable);
		cmbTif.setEditable(!disable);
		cmbPriceTypeLimited.setEditable(!disable);
	}

	/**
	 * Ignores events that carry no instruction or carry some other type; rejected instructions
	 * leave the current one in place.
	 */
	protected MEventHandler hSetCodeApp = event -> {
		if (event.get("instruction") == null) {
			return;
		} else {
			if (!(event.get("instruction") instanceof ObSimpleInstruction)) {
				return;
			}
		}

		ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));
		if (!validOrderFill(ins)) {
			return;
		}

		instruction = ins;
		doFill();

	};

	@Override
	protected void priceDisableBind() {
		// The price spinner stays disabled because its value comes from the instruction.
		priceSpn.setDisable(true);
	}

	@Override
	protected void quantityDisableBind() {
		quantitySpn.setDisable(true);
	}

	private boolean validOrderFill(ObSimpleInstruction ins) {
		if (StringUtils.belongto(ins.getType(), new String[] { "SimpleDetail" }) && ins.isIsApproveStep()) {
			return true;
		}
		return false;
	}

	@Override
	protected void submitOrder() {
		WorkflowTask task = null;
		List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
		String operation = "";
		// There is no break, so the last matching task wins, and "6" beats "2" within one task: a
		// task permitting both yields "6".
		for (WorkflowTask workflowTask : workflowTasks) {
			if (workflowTask.getPermissibleList().contains("2")) {
				task = workflowTask;
				operation = "2";
			}
			if (workflowTask.getPermissibleList().contains("6")) {
				task = workflowTask;
				operation = "6";
			}

		}

		if (task == null) {
			alert.alert(Alert.AlertType.ERROR, "指令审批失败，未取到审批任务");
			return;
		}

		try {

			insModel.complateTask(instruction.getId(), instruction.getEntryId(), operation, task, null);

		} catch (MException | Exception e) {
			// On failure the panel is not cleared, so the same instruction can be submitted again.
			alert.alert(Alert.AlertType.ERROR, "指令审批失败:" + e.getMessage());
			return;
		}
		alert.alert(Alert.AlertType.INFORMATION, "指令审批成功");
		clearPanel();
	}

	public void clearPanel() {
		// Unlocks the fields, drops the instruction, and swaps in an empty ObSimpleInstruction
		// with the account model active.
		onApprove(false);
		instruction = null;
		txtCode.requestFocus();
		txtCode.clear();
		onSecurityChange(txtCode, "");
		buyRadio.setSelected(true);
		cmbPriceType.getSelectionModel().select(0);
		cmbPriceTypeLimited.getSelectionModel().select(0);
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

	private void doFill() {
		// The conditions are checked when the runnable runs, not when doFill is called; the order
		// button is enabled only after a fill without MException.
		Platform.runLater(() -> {
			if (initFinished.get() && instruction != null) {
				try {
					fillInstruction();
					btnOrder.setDisable(false);
				} catch (MException e) {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				}
			}
		});
	}

	protected void fillInstruction() throws MException {
		// initPanel sets isInstructionEvent, so the check below depends on the type and the
		// resolved reference.
		initPanel();
		model.setInstruction(instruction);
		// With no order detail the fill stops here, but doFill still enables the order button.
		if (instruction.getOrderDetail() == null) {
			return;
		}
		// The reference key joins security type and market, e.g. type "F" and market "XHKG" give
		// "FXHKG".
		RefItem refItem = refMng.getItem(instruction.getSecType() + instruction.getSecMarket(),
				instruction.getSecMarket(), instruction.getSecurityCode());
		txtCode.setUserData(refItem);
		doChange(refItem, instruction.getSecurityCode());
		if (isInstructionEvent && getValidRef() != null) {
			if ("SimpleDetail".equals(instruction.getType())) {
				isInstructionEvent = false;
				doOrderFill();
			}
		}
	}

	private void doOrderFill() {
		if (getValidRef() == null) {
			return;
		}

		ExecJob job = null;
		SimpleDetail orderDetail = instruction.getOrderDetail();
		// Only the first execution job is used.
		if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
			job = instruction.getJobs().get(0);
		}

		// 内扭数量取jobs的availOrderQty字段; with no execution job yet (the approval step), the instruction's own
		long effectiveQuantity = job != null ? (long) job.getAvailOrderQty() : instruction.getAvailOrderQty();
		quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		model.getAccDisModel().fillAccount(instruction);

		StringUtils.toPriceStr(orderDetail.getPrice(), getValidRef().getPriceUnit());
		cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(orderDetail.getOrdType().getValue()));

		// Rounded half-up to the security's scale, e.g. 12.345 at scale 2 becomes 12.35.
		setPrice(new BigDecimal(orderDetail.getPrice()).setScale(getValidRef().getScale(), BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// Sell and lend both select the sell button; any other side selects buy.
		if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue())
				|| Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue())) {
			sellRadio.setSelected(true);
		} else {
			buyRadio.setSelected(true);
		}

		if (model.getPriceTypeLimitedStg() != null) {
			if (OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue())) {
				// For limit orders the price restriction is turned into a string key, e.g. 3
				// becomes "3".
				cmbPriceTypeLimited.getSelectionModel().select(
						model.getPriceTypeLimitedStg().getNode(Integer.toString(orderDetail.getPriceRestriction())));
			}
		}
		// 设定市价价格取值
		if (model.getPriceTypeMktStg() != null) {
			if (OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {
				// For market orders the dropdown key comes from time-in-force and the maximum
				// price levels.
				String marketType = MarketUtils.getNeeqMarketPriceType(orderDetail.getTif().getValue(),
						orderDetail.getMaxPriceLevels());
				cmbPriceTypeMkt.getSelectionModel().select(model.getPriceTypeMktStg().getNode(marketType));
				model.setMktPrice();
			}
		}
		// 设定盘口揭示档位取值
		if (model.getPriceTypeBidAskStg() != null) {
			if (OrdType.ORD_TYPE_UNDEFINED.getValue().equals(orderDetail.getOrdType().getValue())) {
				// An undefined order type selects the bid/ask level from the plate levels.
				cmbPriceTypeBidAsk.getSelectionModel().select(
						model.getPriceTypeBidAskStg().getNode(Integer.toString(orderDetail.getPlateLevels())));
				model.setBidAskPrice();
			}
		}

		// 指令编辑步骤，限价价格需优先取用户输入
		if (instruction.getIsOrderStep() && model.isLimitPrice()) {
			if (model.isSpecify()) {
				model.setPrice(orderDetail.getPrice());
			} else {
				priceSpn.getEditor().clear();
			}
		}

		// 功能指令审批步奏，限价价格取用指令中的价格
		if (!instruction.getIsOrderStep() && model.isLimitPrice()) {
			model.setPrice(orderDetail.getPrice());
		}

		if ("99".equals(orderDetail.getOrdType().getValue())) {
			model.setPrice(orderDetail.getPrice());
		}

		model.setPriceProtected(orderDetail.getStopPrice());
		model.getAccDisModel().setShowCanBuy(false);
		// Runs last, so a limited strategy of "3" overrides any price set above with 0.
		if (model.getPriceTypeLimitedStg() != null && "3".equals(model.getPriceTypeLimitedStg().getRaw())) {
			model.setPrice(0);
		}

	}

	private void initPanel() {
		// Locks editing, arms the one-shot fill flag and clears the inputs; unlike clearPanel it
		// leaves the account model inactive.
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

}

/*
 * Fills and executes Hong Kong market instructions on this panel. A subscribed event delivers an
 * ObSimpleInstruction, which is accepted only if it is a simple or algorithm detail in its order
 * step. The instruction is then replayed onto the normal or algorithm tab on the FX thread, and
 * the fields taken from it are locked. Focus listeners pull the price and quantity back to the
 * instruction's limits when an editor loses focus. Submitting passes the held instruction to the
 * model and then resets the panel.
 */
package cms.tmx.instructions.viewers.hk;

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
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * 
 * .港股执行指令.
 * 
 *
 */
public class InstructionHkExecutionPart extends
		InstructionHkBasePart {

	/**是否执行指令事件*/
	protected boolean isInstructionEvent = false;

	@Inject
	public InstructionHkExecutionPart() {
		super();
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Clear the instruction after base init so that doSetCode does nothing until an event
		// delivers one.
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	public void initialize() {
		model.setMarketStr("XHKG");
		model.create("3");
		algoNode.setInstructionType("3");
		setConfirmSymbol("指令执行");
		setBuySymbol("买入");
		setSellSymbol("卖出");
		setSellShortSymbol("指令卖空");
		onApprove(false);
		super.initialize();
		// 不显示可买数量
		model.getAccDisModel().setShowCanBuy(false);
		priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		// Set before doSetCode so that an instruction that arrived before initialize finished is
		// filled now; the flag is read inside the deferred runnable.
		initFinished.set(true);
		doSetCode();
		// Re-enables the code field, because onApprove(false) just above disabled it.
		txtCodeDisable();
		model.getAccDisModel().setIsShow(true);
	}

	/**
	 * 代码框设为可编辑或不可编辑，并始终禁用
	 */
	protected void onApprove(boolean disable) {
		txtCode.setEditable(disable);
		txtCode.setDisable(true);
	}

	/**
	 * 指令号填充指令
	 * */
	protected MEventHandler hSetCodeApp = (event) -> {
		// Events with no instruction, or with another kind of payload, are ignored.
		if (event.get("instruction") == null
				|| !(event.get("instruction") instanceof ObSimpleInstruction)) {
			return;
		}
		ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event
				.get("instruction"));
		// 校验一下状态机
		if (!this.validOrderFill(ins)) {
			return;
		}
		model.getAccDisModel().setIsShow(false);
		instruction = ins;
		// 代码，侧别已改
		algoNode.instruction = ins;
		doSetCode();
	};

	/**
	 * 价格焦点改变
	 */
	protected ChangeListener<Boolean> lstnFocusPrice = (v,old,newV) -> onFocusPriceChanged(v, old, newV);

	/**
	 * 数量焦点改变
	 */
	protected ChangeListener<Boolean> lstnFocusQuantity = (v,old, newV)-> onFocusQuantityChanged(v, old, newV);

	/*
	 * 价格非限价、指定价或委托账户激活时价格不可用
	 */
	@Override
	protected void priceDisableBind() {
		// The binding is recomputed whenever the price strategy, the limited price type or the
		// account activation changes. The price is disabled when the type is not limit, when it is
		// a specified price, or when accounts are active.
		priceSpn.disableProperty().bind(
				Bindings.createBooleanBinding(() -> !model.isLimitPrice()
						|| model.isSpecify() || model.getAccDisModel().isActive(), model.priceStgProperty(), 
						model.priceTypeLimitedStgProperty(), model.getAccDisModel().activeProperty()));
	}
	@Override
	protected void txtCodeDisable() {
		txtCode.setDisable(false);
	}
	/**
	 * 只有普通或算法指令且处于下单步骤时才允许填充
	 */
	private boolean validOrderFill(ObSimpleInstruction ins) {
		// Both checks must hold: a "SimpleDetail" instruction that is not in its order step
		// returns false.
		if(StringUtils.belongto(ins.getType(), "SimpleDetail","SimpleAlgoDetail") && ins.getIsOrderStep()) {
			return true;
		}
		return false;
	}

	@Override
	protected void submitOrder() {
		// The panel is cleared after the base submit flow returns.
		super.submitOrder();
		// 下单清空面板
		clearPanel();
	}

	@Override
	protected Result doAction() throws MException {
		return model.submit(instruction);
	}

	/**
	 * 清空整个面板 normaltab&& algotab
	 */
	public void clearPanel() {
		onApprove(false);
		instruction = null;
		algoNode.instruction = null;
		txtCode.requestFocus();
		txtCode.clear();
		// Notifies the base class of an empty code, so state tied to the security follows the
		// cleared field.
		onSecurityChange(txtCode, "");
		buyRadio.setSelected(true);
		// 数量和价格必须编辑器清空
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		// 清除账户树所有
		model.getAccDisModel().removeTree();
		// 委托账户设置成激活
		model.getAccDisModel().setActive(true);
		countStg.getSelectionModel().select(0);
		// Gives the model a blank instruction, so the model no longer points at the one just
		// handled.
		model.setInstruction(new ObSimpleInstruction());
		onApprove(false);
		model.getAccDisModel().setActive(true);
		// fillInstruction disables one of the two tabs, so both are re-enabled here.
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		// 指令执行下不让其他修改
		stkPaneCommon.setDisable(true);
	}



	/** 指令生成的指令赋值 */
	private void doSetCode() {
		// Deferred to the FX thread. initFinished and instruction are checked when the runnable
		// runs, not when it is queued. A failed fill is shown as an error alert instead of being
		// thrown to the caller.
		Platform.runLater(()->{
			if (!initFinished.get() || instruction == null) {
				// 未初始化任何操作无效
				return;
			}
			try {
				fillInstruction();
				// Also reached when fillInstruction returns early because the order detail is
				// null.
				btnOrder.setDisable(false);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		});
	}

	protected void fillInstruction() throws MException {
		// initPanel sets isInstructionEvent, which opens the fill branch below.
		initPanel();
		model.setInstruction(instruction);

		if (instruction.getOrderDetail() == null) {
			// 无法识别该指令类型！
			return;
		}
		// 回填证券信息
		String type = String.valueOf(instruction.getSecType())+instruction.getSecMarket();
		RefItem refItem = refMng.getItem(type, instruction.getSecMarket(),
				instruction.getSecurityCode());
		doChange(refItem, instruction.getSecurityCode());
		// The flag is cleared in both branches, so one initPanel allows one fill. Any other
		// instruction type leaves the flag set.
		if (isInstructionEvent && getValidRef() != null) {
			if ("SimpleDetail".equals(instruction.getType())) {
				// 普通指令回写
				tabNormal.getTabPane().getSelectionModel().select(tabNormal);
				isInstructionEvent = false;
				doOrderFill();
				tabNormal.setDisable(false);
				tabAlgo.setDisable(true);
			} else if ("SimpleAlgoDetail".equals(instruction.getType())) {
				tabNormal.getTabPane().getSelectionModel().select(tabAlgo);
				isInstructionEvent = false;
				doAlgoOrderFill();
				tabNormal.setDisable(true);
				tabAlgo.setDisable(false);
			}
		}
	}

	/**
	 * 普通指令填充面板指令
	 */
	private void doOrderFill() {
		if (getValidRef() == null) {
			return;
		}
		algoNode.txtCode.setEditable(false); //防止算法页输错代码
		SimpleDetail orderDetail = instruction.getOrderDetail();
		// The quantity comes from the first job's available order quantity. The cast to long drops
		// any fractional part, so 1500.0 is shown as "1500".
		if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
			ExecJob job = instruction.getJobs().get(0);
			long effectiveQuantity = (long)job.getAvailOrderQty();
			quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		}
		cmbTif.getSelectionModel().select(
				model.getTif().getNode(
						String.valueOf(orderDetail.getTif().getValue())));
		cmbTif.setDisable(true);
		// 限价类型是必填项 回写后不允许用户动
		cmbPriceTypeLimited.setDisable(true);
		txtCode.setDisable(true);
		//委托账户不可用
		model.getAccDisModel().setIsShow(false);
		model.getAccDisModel().fillAccount(instruction);
		cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(orderDetail.getOrdType().getValue()));
		// 价格类型必填项 回写后不允许用户动
		cmbPriceType.setDisable(true);
		// These price steps are ordered, and later setPrice calls override earlier ones. Limited
		// type "3" at the end forces 0 over all of them.
		if (!instruction.getIsOrderStep() && model.isLimitPrice()) {
			// 指定指令的价格
			model.setPrice(orderDetail.getPrice());
		}
		// 如果是卖出或者借券卖出 只能选择卖出
		if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue())
				|| Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue())) {
			sellRadio.setSelected(true);
		} else if (Side.SIDE_BUY.getValue().equals(orderDetail.getSide().getValue())) {
			buyRadio.setSelected(true);
		} else {
			sellShortRadio.setSelected(true);
		}
		
		// 委托侧别不可改
		sellRadio.setDisable(true);
		buyRadio.setDisable(true);
		sellShortRadio.setDisable(true);
		// The limited price type node is looked up by the integer price restriction, turned into a
		// string.
		if (model.getPriceTypeLimitedStg() != null && OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue())) {
			// 限价 回填限价类型
			cmbPriceTypeLimited.getSelectionModel().select(model.getPriceTypeLimitedStg().getNode(Integer.toString(orderDetail.getPriceRestriction())));
		}
		if (OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {
			// 市价时选定缺省市价类型
			cmbPriceTypeMkt.getSelectionModel().select(model.getPriceTypeMktStg().getNode("0"));
			model.setMktPrice();
		}
		if (instruction.getIsOrderStep() && model.isLimitPrice()) {
			if (this.model.isSpecify()) {
				model.setPrice(orderDetail.getPrice());
			} else {
				priceSpn.getEditor().clear();
			}
		}
		if (!instruction.getIsOrderStep() && model.isLimitPrice()) {
			// 用户输入指定价，回填原用户输入
			model.setPrice(orderDetail.getPrice());
		} 
		
		// 订单类型为99时回填价格
		if ("99".equals(orderDetail.getOrdType().getValue())) {
			model.setPrice(orderDetail.getPrice());
		}
		// The stop price is written as the protected price, whatever the order type.
		model.setPriceProtected(orderDetail.getStopPrice());
		model.getAccDisModel().setShowCanBuy(false);
		if(model.getPriceTypeLimitedStg() != null && "3".equals(model.getPriceTypeLimitedStg().getRaw())) {
			model.setPrice(0);
		}
		
	}

	/**
	 * 回填算法指令
	 */
	private void doAlgoOrderFill() {
		if (getValidRef() == null) {
			return;
		}
		algoNode.txtCode.setEditable(false); //防止算法页输错代码
		SimpleDetail orderDetail = instruction.getOrderDetail();
		if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
			ExecJob job = instruction.getJobs().get(0);
			long effectiveQuantity = (long)job.getAvailOrderQty();
			algoNode.spnQty.getEditor().setText(Long.toString(effectiveQuantity));
		}
		model.getAccDisModel().setIsShow(false);
		model.getAccDisModel().fillAccount(instruction);
		// 方向必填不允许变动
		if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue())
				|| Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue())) {
			// 卖出
			algoNode.sellRadio.setSelected(true);
		} else if (Side.SIDE_BUY.getValue().equals(orderDetail.getSide().getValue())) {
			// 买入
			algoNode.buyRadio.setSelected(true);
		} else {
			// 卖空
			algoNode.sellShortRadio.setSelected(true);
		}
		sellRadio.setDisable(true);
		buyRadio.setDisable(true);
		sellShortRadio.setDisable(true);
		// 带#的算法名称
		String ordType = instruction.getOrderDetail().getOrdType().getValue();
		String algoType = instruction.getAttachment().getAlgorithmName();
		String algo = ordType + "#" + algoType;
		// 填充算法 生成一个假的MxNode
		MxNode node = MxNodeFactory.create("hk_algo_name",algo );
		algoNode.cmbAlgo.setValue(node);
		algoNode.cmbAlgo.setDisable(true);
		// 限价参数回写
		if (OrdType.ORD_TYPE_LIMIT.getValue().equals(ordType)) {
			// 填充价格
			String price = StringUtils.toStr(orderDetail.getPrice(), model.getValidRef().getScale());
			algoNode.spnPrice.getEditor().setText(price);
		}
		// 提取开始结束时间
		String startTime = instruction.getAttachment().getStartTime();

		// Hour and minute are cut between the first space and the first colon, then between the
		// first and second colons. For "<date> 09:30:00" this gives "09" and "30". With no space,
		// indexOf returns -1 and the cut starts at 0. With fewer than two colons, substring
		// throws.
		int blank = startTime.indexOf(" ");
		int colon1 = startTime.indexOf(":");
		int colon2 = startTime.indexOf(":", colon1 + 1);
		String startHour = startTime.substring(blank + 1, colon1);
		String startMinute = startTime.substring(colon1 + 1, colon2);
		algoNode.txtStartHour.setText(startHour);
		algoNode.txtStartMinute.setText(startMinute);

		String endTime = instruction.getAttachment().getEndTime();
		int endBlank = endTime.indexOf(" ");
		int endColon1 = endTime.indexOf(":");
		int endColon2 = endTime.indexOf(":", endColon1 + 1);
		String endHour = endTime.substring(endBlank + 1, endColon1);
		String endMinute = endTime.substring(endColon1 + 1, endColon2);
		algoNode.txtEndHour.setText(endHour);
		algoNode.txtEndMinute.setText(endMinute);
		// 参与POV
		if ("POV".equals(algoType)) {
			// The participation rate is filled only when the algorithm name is exactly "POV".
			Integer dealPrecent = instruction.getAttachment().getParticipationRate();
			algoNode.txtDealPercent.setText(String.valueOf(dealPrecent));
		}
		// 所有不可编辑
		disable(algo, true);

	}

	/**
	 * 算法可以禁用的地方
	 * 
	 * @param type
	 *            根据type作判断 （instruction.getOrderDetail().getOrdType().getValue()）
	 * @param disabled
	 *            true不可编辑 false反之
	 */
	protected void disable(String type, boolean disabled) {
		algoNode.disable(type, disabled, true);
	}

	private void initPanel() {
		// Makes the code field editable but keeps it disabled, as onApprove always does.
		onApprove(true);
		isInstructionEvent = true;
		txtCode.clear();
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		countStg.getSelectionModel().select(0);
		model.setInstruction(new ObSimpleInstruction());
		// 委托账户
		model.getAccDisModel().setActive(false);
		buyRadio.setSelected(true);
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		// 指令执行下不让其他修改
		stkPaneCommon.setDisable(true);
	}

	/**
	 * 自动回填价格
	 */
	@Override
	public void setPrice(double price) {
		// Applies only to limit prices that are not specified prices. A price of 0 or less is
		// ignored. On success, the editor text is selected for overwriting.
		if (model.isLimitPrice() && !this.model.isSpecify() && price > 0) { // 如果限价回写
			this.model.setPrice(price);
			this.priceSpn.getValueFactory().setValue(price);
			this.priceSpn.getEditor().requestFocus();
			this.priceSpn.getEditor().selectAll(); // 全选所有数
		}
	}

	/**
	 * 指令数量高于委托数量的处理数量
	 */
	private void modifyQuantity() {
		// The count is capped at the instruction's available quantity. For example, 2000 against
		// 1500 available becomes 1500, and an equal value is left alone.
		long effectiveQuantity = instruction.getAvailOrderQty(); // 最大修改值，可用委托数量
		if (model.getCount() > effectiveQuantity) { // 这里是大于才修正
			model.setCount(effectiveQuantity);
			quantitySpn.getEditor().requestFocus();
			quantitySpn.getEditor().selectAll();
		}
		
	}

	/**
	 * 价格失去焦点时按指令价格修正
	 */
	private void onFocusPriceChanged(ObservableValue v, Boolean old, Boolean newV) {
		if (instruction == null) {
			return;
		}
		// This runs on focus loss only. With an upper limit and an instruction price of 10.5, an
		// entered 11 is reset to 10.5. The down-limit check below mirrors this for lower values.
		if (model.isUpLimit() && !newV && model.getPrice() > instruction.getOrderDetail().getPrice()) {
			// 高于指令价格
			model.setPrice(instruction.getOrderDetail().getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
		if (model.isDownLimit() && !newV && model.getPrice() < instruction.getOrderDetail().getPrice()) {
			// 低于指令价格
			model.setPrice(instruction.getOrderDetail().getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	}

	private void onFocusQuantityChanged(ObservableValue v, Boolean old, Boolean newV) {
		if (instruction == null) {
			return;
		}
		// 只在失去焦点时修正数量
		if (newV) {
			return;
		}
		modifyQuantity();
	}

}

/*
 * Drives a JavaFX algorithmic-order form that is prefilled from one instruction held in a static
 * field and then submitted as an algorithm strategy. setInstruction must be called before
 * initialize, which runs initAlgo, initControl, checks and then doOrderFill. doOrderFill copies
 * the security, side, quantity, engine, algorithm and price bounds into the controls. The checks
 * method binds error labels to the algorithm, quantity and end time. order rejects some securities
 * and instruction statuses, then executes and submits through the trade model and closes the
 * dialog given by setMxDialog.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoNode;
import cms.tmx.algorithm.viewers.AlgoUtils;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.instructions.models.regular.InstructionShortcutTradeModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionShortcutAlgoNode extends AlgoNode {

	@Inject
	private InstructionShortcutTradeModel model;

	@Inject
	private UserPreOrderTips setTips;

	@Inject
	private AlgoModel param;

	@Inject
	private IMarketDataMng mktMng;

	protected SecSuggest spCode = new SecSuggest();

	protected AutoCompletion<RefItem> autoCompletionAlgo;

	protected Map<Integer, List<Node>> mapParent = new HashMap<Integer, List<Node>>();

	/**
	 * Algorithms of type 18 pass the algorithm check only while this stays "0".
	 */
	public String instructionType = "0";

	/**
	 * Static, so one instruction is shared by every instance of this node; if it is still null
	 * when initialize runs, doOrderFill logs an error and leaves the form unfilled.
	 */
	public static Instruction instruction;

	/**
	 * Set through setMxDialog; order closes it, so it must be set before the order button is used.
	 */
	private MxDialog dialog;

	@FXML
	public void initialize() {
		initAlgo();
		initControl();
		checks();
		// Runs last, so it fills controls that initControl and checks have already set up.
		doOrderFill();
	}

	/**
	 * Returns the parents in argument order; with no arguments the list is empty.
	 */
	protected List<Node> getNodeParent(Node... nodes) {
		List<Node> list = new LinkedList<Node>();
		for (Node node : nodes) {
			list.add(node.getParent());
		}
		return list;
	}

	@Inject
	private IRefDataMng refMng;

	/**
	 * 从指令列表直接下算法单!
	 */
	private void doOrderFill() {
		if (instruction == null) {
			logger.error("shortcut algo dialog: instruction is null");
			return;
		}

		// 基础信息
		final OrderAdvice o = instruction.getOrderAdvice();
		final String code = o.getSec(), type = o.getSecType(), mkt = o.getMarket();
		this.refItem = refMng.getItem(type, mkt, code);
		final String unit = QueryUtils.getUnit(type, mkt);
		final int scale = refItem.getScale();
		List<RefItem> codeList = new ArrayList<RefItem>();
		codeList.add(refItem);
		// The one-item list is queried before getInfo reads this security's market info, which
		// supplies the limit prices used below.
		mktMng.query(codeList, new Gears());
		MarketItem mktItem = mktMng.getInfo(refItem);
		// 设置 代码 名称
		this.txtCode.setText(code);
		this.lbName.setText(o.getSecName());

		// 按指令方向设置买卖
		final int side = o.getSide();
		// side is an int compared with char codes: '1' or 'G' select buy, and any other value
		// selects sell.
		boolean isBuy = side == '1' || o.getSide() == 'G';
		buyRadio.setSelected(isBuy);
		sellRadio.setSelected(!isBuy);
		this.btnOrder.setText(isBuy ? "买入" : "卖出");
		this.btnOrder.setVisible(true);
		// 设置数量
		spnQty.getValueFactory().setValue((int) instruction.getResource().getAvailOrderQty());
		cmbEngine.getSelectionModel().select("Apama引擎");
		cmbEngine.setDisable(true);

		cmbAlgo.setItems(getAlgoList());
		cmbAlgo.getSelectionModel().select(0);
		// 单位
		ctrlCount.setUnit(refItem.getBuyUnit());
		lbUnit.setText(unit);

		ctrlPriceLow.setScale(scale);
		ctrlPriceUp.setScale(scale);
		ctrlPriceMost.setScale(scale);

		// 限价单按限价类型, 以指令价格和涨停价/跌停价设参与价格区间
		if ('2' == o.getOrdType()
				&& "1".equals(String.valueOf(o.getPriceLimit()))) {
			spnPriceUp.getEditor().setText(
					StringUtils.toPriceStr(o.getPrice(), refItem.getPriceUnit()));
			spnPriceLow.getEditor().setText(
					StringUtils.toPriceStr(mktItem.getDownLimitPrice(), refItem.getPriceUnit()));
		} else if ('2' == o.getOrdType()
				&& "4".equals(String.valueOf(o.getPriceLimit()))) {
			spnPriceUp.getEditor().setText(
					StringUtils.toPriceStr(mktItem.getUpLimitPrice(), refItem.getPriceUnit()));
			spnPriceLow.getEditor().setText(
					StringUtils.toPriceStr(o.getPrice(), refItem.getPriceUnit()));
		}

		// 锁定 股票代码 控件 的编辑状态
		this.txtCode.setEditable(false);
	}

	// 获取可用的Algo列表
	private ObservableList<Algorithm> getAlgoList() {
		ObservableList<Algorithm> list = FxUtils.newList();
		List<Algorithm> engines = getAlgos("Apama引擎");
		for (Algorithm a : engines) {
			// Keeps only types 12 and 13; each kept entry is copied through update, so later edits
			// do not reach the engine's list.
			if (a.getType() != 12
					&& a.getType() != 13)
				continue;

			// 复制一份, 不与原列表共用同一对象
			Algorithm clone = new Algorithm();
			clone.update(a);
			list.add(clone);
		}
		return list;
	}

	@Override
	public void initControl() {
		super.initControl();

		/** 控件内事件监听事件 **/
		// 时间片: Tab 跳到委托按钮
		spnTimeSlice.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, e -> focuseOrder(e));
		// 确认委托
		btnOrder.addEventFilter(KeyEvent.KEY_PRESSED, e -> enterKeyOrder(e));
	}

	/**
	 * Tab键 change to order
	 */
	private void focuseOrder(KeyEvent key) {
		// Consuming the event stops the default Tab traversal after focus moves to the order
		// button.
		if (KeyCode.TAB == key.getCode()) {
			this.btnOrder.requestFocus();
			key.consume();
		}
	}

	@Override
	protected void checks() {
		super.checks();
		/** 指令类型与Algo不匹配 **/
		registerCheck(lbAlgoErr,
				Bindings.createBooleanBinding(() -> {
					// Fails only for a type-18 algorithm when instructionType is not "0". A null
					// selection fails the check too, while an exception is logged and lets the
					// check pass.
					try {
						if (cmbAlgo.getValue() == null)
							return false;
						if (cmbAlgo.getValue().getType() == 18
								&& !"0".equals(instructionType))
							return false;
						return true;
					} catch (Exception e) {
						logger.error(e, e);
					}
					return true;
				}, cmbAlgo.valueProperty()));
		/** 检查委托数量 **/
		registerCheck(lbQtyErr,
				Bindings.createBooleanBinding(() -> {
					// A count of zero fails. The cap is the instruction's available order quantity
					// when it is modifiable with raw type "2". Otherwise it is the algorithm
					// parameter's available quantity for step orders, or its count for other
					// orders. For example, 500 against a cap of 300 shows "cannot exceed 300".
					// Without an instruction only the non-zero rule applies.
					int count = getInt(spnQty.getEditor());
					if (count == 0) {
						lbQtyErr.setText("请输入委托数量");
						return false;
					}
					long canCount = 0;
					if (instruction != null) {
						if (instruction.isCanModify() && instruction.getType().getRaw().equals("2")) {
							canCount = instruction.getAvailOrderQty();
						} else {
							canCount = instruction.getIsOrderStep() ? instruction.getAlgoParam()
									.getOrderAvailableQuantity()
									: instruction.getAlgoParam().getCount();
						}
						if (count > canCount) {
							lbQtyErr.setText("不能超过指令数量" + canCount);
							return false;
						}
					}

					return true;
				}, spnQty.getEditor().textProperty()));
		/** 结束时间检查 **/
		registerCheck(lbEndErr,
				Bindings.createBooleanBinding(() -> {
					// Times are minutes since midnight, so 10:05 becomes 605. The current clock is
					// not an observed dependency, so the comparison with it is redone only when
					// one of the listed properties changes.
					int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
					int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
					boolean isRepo = AlgoUtils.isRepo(refItem);
					if (!AlgoModel.timeIsValid(end, isRepo)) {
						if (isRepo) {
							lbEndErr.setText("范围 09:30-11:29 13:00-15:29");
						} else {
							lbEndErr.setText("范围 09:30-11:29 13:00-14:59");
						}
						return false;
					}
					if (end <= start) {
						lbEndErr.setText("结束时间需大于起始时间");
						return false;
					}
					// 判断结束时间大于 当前系统时间
					final java.util.Calendar calender = Calendar.getInstance();
					int hour = calender.get(Calendar.HOUR_OF_DAY);
					int minuter = calender.get(Calendar.MINUTE);
					if (end < hour * 60 + minuter) {
						lbEndErr.setText("结束时间不能小于当前系统时间");
						return false;
					}
					return true;
				}, txtStartHour.textProperty(), txtStartMinute.textProperty(),
						txtEndHour.textProperty(), txtEndMinute.textProperty(),
						param.minuteProperty()));
	}

	/**
	 * 委托
	 */
	@FXML
	@SuppressWarnings("static-access")
	public void order() {
		txtCode.requestFocus();
		// Codes starting with 688 are refused before any validation runs.
		if (refItem.getCode().startsWith("688")) {
			alert.alert(Alert.AlertType.ERROR, "科创板暂不支持算法交易！");
			return;
		}
		if (!valid())
			return;
		// Status "61" (cancelled) and "4" (completed) stop the order before anything is executed.
		String status = instruction.getResource().getStatus();
		if ("61".equals(status)) {
			alert.alert(Alert.AlertType.ERROR, "指令已撤销，执行失败");
			return;
		}
		if ("4".equals(status)) {
			alert.alert(Alert.AlertType.ERROR, "指令已完成，执行失败");
			return;
		}

		try {
			// execute runs before the parameters are built and submitted. An MException from
			// either call is shown as an error, and the dialog still closes after the catch; only
			// the early returns above leave it open.
			model.execute(instruction);
			// This local param hides the injected AlgoModel field of the same name.
			AlgoParam param = submitParam(refItem);
			String id = model.submit(instruction, param);
			alert.alert(Alert.AlertType.INFORMATION, "策略执行成功：" + id);
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		dialog.close();
	}

	@Override
	public void selectedAlgo(Algorithm engine) {
		if (engine == null)
			return;

		int algoType = engine.getType();

		buyRadio.setDisable(false);
		sellRadio.setDisable(false);

		// Type 10 forces buy and type 11 forces sell; both lock the side radios and relabel the
		// price-limit field.
		switch (algoType) {
		case 10:
			buyRadio.setSelected(true);
			buyRadio.setDisable(true);
			sellRadio.setDisable(true);
			lbPriceMost.setText("最高买价");
			break;
		case 11:
			sellRadio.setSelected(true);
			buyRadio.setDisable(true);
			sellRadio.setDisable(true);
			lbPriceMost.setText("最低卖价");
			break;
		}

		// Types 19 and 20 pick their panel from the selected side, so a type-19 algorithm with
		// sell selected shows the type-20 panel. These types also clear priceUpAndDownLimit, which
		// is set for every other type.
		if (algoType == 19 || algoType == 20) {
			algoType = buyRadio.isSelected() ? 19 : 20;
			priceUpAndDownLimit = false;
		} else {
			priceUpAndDownLimit = true;
		}
		List<Node> children = mapAlgo.get(algoType);
		vboxAlgo.getChildren().setAll(children);
		clear(true);
		// A modifiable instruction always locks the side radios, overriding the enabling done at
		// the top.
		if (instruction != null && instruction.isCanModify()) {
			buyRadio.setDisable(true);
			sellRadio.setDisable(true);
		}
	}

	public TextField getTxtCode() {
		return txtCode;
	}

	/**
	 * 按引擎和买卖方向获取常规算法列表
	 */
	public List<Algorithm> getAlgos(String string, Boolean isBuy) {
		return algoFunc.getRegularAlgo(string, isBuy);
	}

	/**
	 * 注入公共dialog对象
	 */
	public void setMxDialog(MxDialog dialog) {
		this.dialog = dialog;
	}

	public static void setInstruction(Instruction inst) {
		// Replaces the instruction for every instance; it has to be set before the next initialize
		// for the form to be filled.
		instruction = inst;
	}
}

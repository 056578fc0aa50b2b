/*
 * Abstract Hong Kong connect algorithm order panel built on AlgoNode. initAlgo records, for each
 * algorithm type number, the parent containers of the inputs that type uses, and disable() later
 * toggles those containers. checks() registers two validations: one compares the quantity with
 * what the current instruction allows, and the other checks the end time against the trading
 * window and the current clock. instructionType chooses the order button labels in resetBtnText,
 * and onBSChange applies them on the FX thread. setPrice writes a price into whichever price
 * fields the selected algorithm uses.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoNode;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.Instruction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 港股通
 */
@Creatable
public abstract class AlgoNodeHkwolun extends AlgoNode {

	/**
	 * Keys are algorithm type numbers. Several keys share one list instance, for example 5, 6, 15
	 * and 16.
	 */
	protected Map<Integer, List<Node>> mapParent = new HashMap<>();

	public Instruction instruction;
	public String instructionType = "0";

	@Override
	protected void initAlgo() {
		super.initAlgo();
		List<Node> list;


		// getNodeParent reads each control's current parent, so initAlgo must run after the
		// controls are placed in their containers.
		list = getNodeParent(spnQty, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
		mapParent.put(5, list);
		mapParent.put(6, list);
		mapParent.put(15, list);
		mapParent.put(16, list);


		list = getNodeParent(spnPriceLow, spnPriceUp, spnQty, cmbDepth, cmbTimeSlice);
		mapParent.put(7, list);

		list = getNodeParent(spnQty, spnPriceMost, txtRise, cmbPriceBase, cmbDepth, txtPercent, txtDelay);
		mapParent.put(10, list);
		mapParent.put(11, list);

		list = getNodeParent(spnQty, spnPriceLow, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
		mapParent.put(12, list);
		mapParent.put(13, list);

		list = getNodeParent(spnQty, spnPriceLow, spnPriceUp, txtStartHour, txtEndHour, txtPartication, spnWithdrawTime);
		mapParent.put(0, list);

		list = getNodeParent(spnQty, spnPriceBid, cmbTarget, spnOrderIntevel);
		mapParent.put(1, list);

		list = getNodeParent(spnQty, txtStartHour, txtEndHour);
		mapParent.put(2, list);
		mapParent.put(18, list);

		list = getNodeParent(spnQty, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
		mapParent.put(19, list);

		list = getNodeParent(spnQty, spnPriceLow, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
		mapParent.put(20, list);
	}

	/**
	 * Returns the containers rather than the controls, so disabling an entry also greys out the
	 * label that sits in the same container.
	 */
	protected List<Node> getNodeParent(Node... nodes) {
		List<Node> list = new LinkedList<>();
		for (Node node : nodes) {
			list.add(node.getParent());
		}
		return list;
	}

	@Override
	protected void checks() {
		super.checks();

		// The limit depends on the instruction. A modifiable instruction whose raw type is "3" or
		// "2" uses the advice's available quantity. A stepped instruction uses the algorithm
		// parameter's available quantity. Any other instruction uses the parameter's count.
		// Example: entering 500 against a limit of 300 shows "不能超过指令数量300". With no instruction,
		// only the zero check applies.
		registerCheck(lbQtyErr, Bindings.createBooleanBinding(() -> {
			int count = getInt(spnQty.getEditor());
			if (count == 0) {
				lbQtyErr.setText("请输入委托数量");
				return false;
			}

			long canCount = 0;
			if (instruction != null) {
				boolean isAdviceTrans = instruction.isCanModify() && (instruction.getType().getRaw().equals("3") || instruction.getType().getRaw().equals("2"));
				canCount = isAdviceTrans ? instruction.getOrderAdvice().getOrderAvailableQuantity() : (instruction.getIsOrderStep() ? instruction.getAlgoParam().getOrderAvailableQuantity() : instruction.getAlgoParam().getCount());
				if (count > canCount) {
					lbQtyErr.setText("不能超过指令数量" + canCount);
					return false;
				}
			}

			return true;
		}, spnQty.getEditor().textProperty()));

		if (algoConf.limitTime()) {

			// Times are compared as minutes since midnight, so 14:30 becomes 870. The checks run
			// in order: trading range, then later than the start, then not earlier than the clock.
			// If the clock reads 14:45 (885), an end of 870 fails only the last check.
			registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
				int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
				int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
				if (!AlgoModel.timeIsValidHk(end)) {
					lbEndErr.setText("范围 09:30-11:29 13:00-15:59");
					return false;
				}
				if (end <= start) {
					lbEndErr.setText("结束时间需大于起始时间");
					return false;
				}
				Calendar calender = Calendar.getInstance();
				int hour = calender.get(Calendar.HOUR_OF_DAY);
				int minuter = calender.get(Calendar.MINUTE);

				if (end < hour * 60 + minuter) {
					lbEndErr.setText("结束时间不能小于当前系统时间");
					return false;
				}
				return true;
			}, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(), txtEndMinute.textProperty(), minuteProperty()));
		}
	}

	@Override
	public void onBSChange(Boolean now) {
		// Both steps are posted to the FX thread, so the label is set before the superclass
		// handling runs.
		Platform.runLater(() -> {
			resetBtnText(now);
			super.onBSChange(now);
		});
	}

	/**
	 * If instructionType matches no case, both texts stay empty and the button is left blank.
	 */
	protected void resetBtnText(Boolean now) {
		String textBuy = "";
		String textSell = "";
		switch (instructionType) {
			case "0":
				textBuy = "买入";
				textSell = "卖出";
				break;
			case "1":
				textBuy = "指令买入";
				textSell = "指令卖出";
				break;
			case "2":
				textBuy = "建议买入";
				textSell = "建议卖出";
				break;
			case "3":
				textBuy = "审批通过";
				textSell = "审批通过";
				break;
			case "4":
				textBuy = "买入";
				textSell = "卖出";
				break;
		}
		btnOrder.setText((now) ? textBuy : textSell);
	}

	/**
	 * algoType must be one of the keys filled in initAlgo. passQty keeps the quantity container
	 * enabled even while everything else is locked.
	 */
	public void disable(int algoType, boolean disable, boolean passQty) {
		for (Node node : mapParent.get(algoType)) {
			node.setDisable(disable);
		}
		lbStart.setDisable(disable);
		lbEnd.setDisable(disable);

		spnPriceLow.getParent().setDisable(disable);
		spnPriceUp.getParent().setDisable(disable);
		if (passQty)
			spnQty.getParent().setDisable(false);

		cmbAlgo.getParent().setDisable(disable);

		txtCode.setEditable(!disable);
		buyRadio.getParent().setDisable(disable);

		// Locking keeps the entered values. Only unlocking clears the fields, resets the times
		// through timeLimitHk and moves focus to the code field.
		if (disable)
			return;

		txtCode.clear();
		lbName.setText("");
		txtCode.requestFocus();
		spnPriceLow.getEditor().clear();
		spnPriceUp.getEditor().clear();
		spnPriceMost.getEditor().clear();
		txtRise.clear();
		txtPercent.clear();
		spnQty.getEditor().clear();
		AlgoModel.timeLimitHk(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute);
		spnTimeSlice.getEditor().clear();
		txtDelay.clear();
	}

	@Override
	public void selectedAlgo(Algorithm algo) {
		super.selectedAlgo(algo);

		// For a modifiable instruction, the buy and sell sides stay locked after each algorithm
		// change.
		if (instruction != null && instruction.isCanModify()) {
			buyRadio.setDisable(true);
			sellRadio.setDisable(true);
		}
	}

	/**
	 * 按当前算法类型将价格填入可用的价格输入框
	 */
	public void setPrice(Double price) {
		Algorithm algo = cmbAlgo.getSelectionModel().getSelectedItem();
		if (algo == null)
			return;

		// Types 19 and 20 fill a single bound chosen by the buy or sell side. Types 0, 7, 12 and 13
		// fill the focused bound, or both when neither bound is focused. Each branch writes only
		// to containers that are enabled.
		switch (algo.getType()) {
			case 19:
			case 20:
				if (!spnPriceLow.getParent().isDisable() && sellRadio.isSelected()) {
					spnPriceLow.getEditor().setText(price.toString());
				} else if (!spnPriceUp.getParent().isDisable() && buyRadio.isSelected()) {
					spnPriceUp.getEditor().setText(price.toString());
				}
				break;
			case 0:
			case 12:
			case 13:
			case 7:
				if (!spnPriceLow.getParent().isDisable() && !spnPriceUp.getParent().isDisable()) {
					if (spnPriceLow.isFocused()) {
						spnPriceLow.getEditor().setText(price.toString());
					} else if (spnPriceUp.isFocused()) {
						spnPriceUp.getEditor().setText(price.toString());
					} else {
						spnPriceLow.getEditor().setText(price.toString());
						spnPriceUp.getEditor().setText(price.toString());
					}
				}
				break;
			case 10:
			case 11:
				if (!spnPriceMost.getParent().isDisable()) {
					spnPriceMost.getEditor().setText(price.toString());
				}
				break;
			case 1:
				if (!spnPriceBid.getParent().isDisable()) {
					spnPriceBid.getEditor().setText(price.toString());
				}
				break;
			default:
				break;
		}
	}

	public TextField getTxtCode() {
		return txtCode;
	}

	public boolean isHk() {
		return true;
	}

	/**
	 * The end-time check lists this property as a dependency, so the check is re-evaluated
	 * whenever the property changes.
	 */
	public abstract IntegerProperty minuteProperty();

}

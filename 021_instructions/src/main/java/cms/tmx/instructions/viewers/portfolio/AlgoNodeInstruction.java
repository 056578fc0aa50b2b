/*
 * An abstract order-entry viewer that extends AlgoNode with behaviour tied to an Instruction.
 * initAlgo maps each algorithm type number to the parent containers of the input controls that
 * type uses. disable then switches a whole group on or off from that map, so it relies on initAlgo
 * having filled the entry for the requested type. checks adds validation bindings for quantity and
 * for the time window. setPrice and onBSChange adapt fields and button text to the selected
 * algorithm, the buy or sell side and instructionType.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoNode;
import cms.tmx.algorithm.viewers.AlgoUtils;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.Instruction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令相关的 委托
 *
 */

@Creatable
abstract public class AlgoNodeInstruction extends AlgoNode {

	/**
	 * Several keys share one List instance: 5, 6, 15 and 16 share one, as do 10 and 11, and 12 and
	 * 13. A type that was never put here makes get return null.
	 */
	protected Map<Integer, List<Node>> mapParent = new HashMap<>();
	public Instruction instruction;
	/**
	 * Selects the order-button labels in resetBtnText; a value outside "0" to "4" leaves the
	 * button with empty text.
	 */
	public String instructionType = "0";

	@Override
	protected void initAlgo() {
		super.initAlgo();

		// The list variable is reassigned after each group is stored, so earlier map entries keep
		// their own lists.
		List<Node> list = getNodeParent(spnQty, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);

		mapParent.put(5, list);
		mapParent.put(6, list);
		mapParent.put(15, list);
		mapParent.put(16, list);

		mapParent.put(7, getNodeParent(spnPriceLow, spnPriceUp, spnQty, cmbDepth, cmbTimeSlice));

		list = getNodeParent(spnQty, spnPriceMost, txtRise, cmbPriceBase, cmbDepth, txtPercent, txtDelay);

		mapParent.put(10, list);
		mapParent.put(11, list);

		list = getNodeParent(spnQty, spnPriceLow, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);

		mapParent.put(12, list);
		mapParent.put(13, list);

		list = getNodeParent(spnQty, spnPriceLow, spnPriceUp, txtStartHour, txtEndHour, txtPartication,
				spnWithdrawTime);
		mapParent.put(0, list);

		list = getNodeParent(spnQty, spnPriceBid, cmbTarget, spnOrderIntevel);
		mapParent.put(1, list);

		list = getNodeParent(spnQty, txtStartHour, txtEndHour);
		mapParent.put(2, list);

		list = getNodeParent(spnQty, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
		mapParent.put(19, list);
		list = getNodeParent(spnQty, spnPriceLow, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
		mapParent.put(20, list);

		list = getNodeParent(spnQty, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice, spnSumMinute,
				txtMarketPercent);
		mapParent.put(21, list);
		// 22、23 用于智能冰山
		list = getNodeParent(spnQty, spnQtyExposed, cmbIcePriceType, spnPriceUp, txtStartHour, txtEndHour);
		mapParent.put(22, list);
		list = getNodeParent(spnQty, spnQtyExposed, cmbIcePriceType, spnPriceLow, txtStartHour, txtEndHour);
		mapParent.put(23, list);
		list = getNodeParent(spnQty, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice, spnSumMinute,
				txtMarketPercent);
		mapParent.put(24, list);
		list = getNodeParent(spnQty, spnPriceLow, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice, spnSumMinute,
				txtMarketPercent);
		mapParent.put(25, list);

	}

	/**
	 * Collects each control's parent rather than the control, because disabling a JavaFX parent
	 * also disables all of its children.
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
		// Rejects a quantity of 0, which also covers the case where getInt yields 0 for an empty
		// editor. When an instruction is present, the limit depends on it. A modifiable
		// instruction whose raw type is "3" or "2" uses the order advice's available quantity. Any
		// other instruction uses the algo param's available quantity when isOrderStep, or its
		// count otherwise. Example: canCount 1000 and entered 1200 gives false, with 1000 appended
		// to the message. With no instruction, any nonzero quantity passes.
		registerCheck(lbQtyErr, Bindings.createBooleanBinding(() -> {
			int count = getInt(spnQty.getEditor());
			if (count == 0) {
				lbQtyErr.setText("请输入委托数量");
				return false;
			}
			long canCount = 0;
			if (instruction != null) {
				if (instruction.isCanModify()
						&& (instruction.getType().getRaw().equals("3") || instruction.getType().getRaw().equals("2"))) {
					canCount = instruction.getOrderAdvice().getOrderAvailableQuantity();
				} else {
					canCount = instruction.getIsOrderStep()
							? instruction.getAlgoParam().getOrderAvailableQuantity()
							: instruction.getAlgoParam().getCount();
				}
				if (count > canCount) {
					lbQtyErr.setText(new StringBuilder("不能超过指令数量").append(canCount).toString());
					return false;
				}
			}
			return true;
		}, spnQty.getEditor().textProperty()));

		// The end-time check is registered only when the algorithm configuration limits time.
		if (algoConf.limitTime()) {
			registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
				// Converts times to minutes since midnight, so 13:05 becomes 13*60+5 = 785.
				int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
				int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
				boolean isRepo = AlgoUtils.isRepo(refItem);
				// The allowed range is checked with the repo flag of refItem, and the message
				// shown differs between repo and non-repo items.
				if (!AlgoModel.timeIsValid(end, isRepo)) {
					if (isRepo) {
						lbEndErr.setText("范围 09:30-11:29 13:00-15:29");
					} else
						lbEndErr.setText("范围 09:30-11:29 13:00-14:59");

					return false;
				}
				if (end <= start) {
					lbEndErr.setText("结束时间需大于起始时间");
					return false;
				}
				// Compares the end time with the current wall-clock time. For example, at 14:10
				// (850) an end of 14:00 (840) fails. minuteProperty is a binding dependency, so
				// the check is recomputed whenever that property changes.
				Calendar calender = Calendar.getInstance();
				int hour = calender.get(Calendar.HOUR_OF_DAY);
				int minuter = calender.get(Calendar.MINUTE);
				if (end < hour * 60 + minuter) {
					lbEndErr.setText("结束时间不能小于当前系统时间");
					return false;
				}
				return true;
			}, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(),
					txtEndMinute.textProperty(), minuteProperty()));
		}
	}

	@Override
	public void onBSChange(Boolean now) {
		// Queued on the JavaFX application thread so the button is relabelled before the base
		// class reacts to the side change.
		Platform.runLater(() -> {
			resetBtnText(now);
			super.onBSChange(now);
		});
	}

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
		default:
			break;
		}
		// A true value means the buy side, and false means sell.
		btnOrder.setText(now ? textBuy : textSell);
	}

	/**
	 * The loop disables the type's groups first, and passQty then re-enables the quantity
	 * container afterwards. Swapping these steps would leave quantity disabled.
	 */
	public void disable(int algoType, boolean disable, boolean passQty) {
		for (Node node : mapParent.get(algoType)) {
			node.setDisable(disable);
		}
		lbStart.setDisable(disable);
		lbEnd.setDisable(disable);

		spnPriceLow.getParent().setDisable(disable);
		spnPriceUp.getParent().setDisable(disable);

		if (passQty) {
			spnQty.getParent().setDisable(false);
		}

		cmbAlgo.getParent().setDisable(disable);

		txtCode.setEditable(!disable);
		buyRadio.getParent().setDisable(disable);

		// When enabling, the code and price inputs, the quantity and the other inputs are cleared,
		// and the time fields are reset through AlgoModel.timeLimit using the repo flag.
		if (!disable) {
			txtCode.clear();
			lbName.setText("");
			txtCode.requestFocus();
			spnPriceLow.getEditor().clear();
			spnPriceUp.getEditor().clear();
			spnPriceMost.getEditor().clear();
			txtRise.clear();
			txtPercent.clear();
			spnQty.getEditor().clear();
			AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, AlgoUtils.isRepo(refItem));
			spnTimeSlice.getEditor().clear();
			txtDelay.clear();
		}
	}

	@Override
	public void selectedAlgo(Algorithm algo) {
		super.selectedAlgo(algo);
		// While an existing modifiable instruction is being edited, the buy and sell radios stay
		// locked so the side cannot change.
		if (instruction != null && instruction.isCanModify()) {
			buyRadio.setDisable(true);
			sellRadio.setDisable(true);
		}
	}

	/**
	 * Writes a picked price into the fields that fit the selected algorithm type, skipping any
	 * field whose container is disabled. For types 0, 7, 12 and 13 it fills the focused bound, or
	 * both bounds when neither is focused. For 19, 20, 22 and 23, sell fills the low bound and buy
	 * fills the up bound.
	 */
	public void setPrice(Double price) {
		Algorithm algo = cmbAlgo.getSelectionModel().getSelectedItem();
		if (algo == null)
			return;
		switch (algo.getType()) {
		case 1:
			if (!spnPriceBid.getParent().isDisable())
				spnPriceBid.getEditor().setText(price.toString());
			break;
		case 0:
		case 7:
		case 12:
		case 13:
			if (spnPriceLow.getParent().isDisable() || spnPriceUp.getParent().isDisable())
				break;
			if (spnPriceLow.isFocused()) {
				spnPriceLow.getEditor().setText(price.toString());
			} else if (spnPriceUp.isFocused()) {
				spnPriceUp.getEditor().setText(price.toString());
			} else {
				spnPriceLow.getEditor().setText(price.toString());
				spnPriceUp.getEditor().setText(price.toString());
			}

			break;
		case 10:
		case 11:
			if (!spnPriceMost.getParent().isDisable())
				spnPriceMost.getEditor().setText(price.toString());
			break;
		case 19:
		case 20:
		case 22:
		case 23:
			if (!spnPriceLow.getParent().isDisable() && sellRadio.isSelected()) {
				spnPriceLow.getEditor().setText(price.toString());
			} else if (!spnPriceUp.getParent().isDisable() && buyRadio.isSelected()) {
				spnPriceUp.getEditor().setText(price.toString());
			}
			break;

		default:
			break;
		}
	}

	public TextField getTxtCode() {
		return txtCode;
	}

	/**
	 * Relabels the side radios according to whether refItem is repo, and copies its code into the
	 * code field.
	 */
	protected void checkRadioName() {
		boolean isRepo = AlgoUtils.isRepo(refItem);
		buyRadio.setText(isRepo ? "正回购" : "买");
		sellRadio.setText(isRepo ? "逆回购" : "卖");
		txtCode.setText(refItem.getCode());
	}

	/**
	 * Supplies the minute value the end-time binding depends on, so subclasses decide how often
	 * that check is refreshed.
	 */
	public abstract IntegerProperty minuteProperty();

}

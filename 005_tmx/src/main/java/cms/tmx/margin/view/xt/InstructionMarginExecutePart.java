/*
 * Provides the margin pane that executes a simple instruction received from the event bus. The
 * pane subscribes to a bus topic in init and unsubscribes in destroy. An event that carries an
 * ObSimpleInstruction of type "SimpleDetail" becomes the current instruction and is written into
 * the form on the JavaFX thread. Filling waits until initialize has set initFinished; an
 * instruction set before then is filled by the doFill call at the end of initialize. Focus-loss
 * listeners keep the price and quantity within the instruction's order price and its first job's
 * available quantity. Submission sends the account root together with the current instruction,
 * then clears the form.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * A part for simple instruction execute.
 */
public class InstructionMarginExecutePart extends InstructionMarginBasePart {
	/** fills the pane with an instruction received from the event bus **/
	protected MEventHandler hSetCodeApp = event -> {
		if (event.get("instruction") == null) {
			return;
		}

		// Values that are not ObSimpleInstruction are ignored without feedback, and the current
		// instruction stays as it was.
		if (event.get("instruction") instanceof ObSimpleInstruction) {
			ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));

			// A rejected type leaves the previously filled instruction in place and does not
			// refill the form.
			if (!validOrderFill(ins)) {
				return;
			}

			instruction = ins;

			doFill();
		}
	};

	/**
	 * The listener receives newValue false when the price editor loses focus, and only that case
	 * changes the price.
	 */
	protected ChangeListener<Boolean> lstnFocusPrice = (observable, oldValue, newValue) -> {
		if (instruction == null) {
			return;
		}

		// In up-limit mode the price may not exceed the instruction's order price. For example,
		// with an order price of 10.5, an entered 11 is reset to 10.5 and the editor is refocused
		// with its text selected for re-entry.
		if (marginModel.isUpLimit() && !newValue && marginModel.getPrice() > instruction.getOrderDetail().getPrice()) {
			marginModel.setPrice(instruction.getOrderDetail().getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}

		// This mirrors the up-limit rule. In down-limit mode a price below the order price is
		// raised back to it.
		if (marginModel.isDownLimit() && !newValue && marginModel.getPrice() < instruction.getOrderDetail().getPrice()) {
			marginModel.setPrice(instruction.getOrderDetail().getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	};

	protected ChangeListener<Boolean> lstnFocusQuantity = (observable, oldValue, newValue) -> {
		if (instruction == null) {
			return;
		}

		// The clamp runs only on focus loss, so intermediate values typed into the quantity editor
		// are not corrected.
		if (newValue) {
			return;
		}

		modifyQuantity();
	};

	/**
	 * Init
	 */
	@Override
	public void initialize() {
		marginModel.create("3");
		setConfirmSymbol("指令执行");
		setBtnNamePrefix("指令执行");
		onApprove(false);
		super.initialize();
		lbUpDownPrice.setVisible(false);
		lbUpDownPrice.setDisable(true);
		// These listeners are attached after super.initialize(), which is where the spinners are
		// set up for this part.
		priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		// doFill's deferred task checks this flag, so it must be set before doFill runs for a
		// pending instruction to be filled.
		initFinished.set(true);
		doFill();
		// hide is also called at the end of every reloadComponent, so the availability labels stay
		// hidden even after a case makes them visible.
		hide();
		btnOrder.setText("指令执行");
	}

	// 根据业务类型重新装载对应JFX
	@Override
	protected void reloadComponent() {
		// The switch is on the raw code of the selected business type. Each case sets panelType,
		// which picks the sub-panel from panelMap, binds the availability labels and chooses the
		// table columns. An unlisted code keeps the previous panelType.
		switch (MxNode.class.cast(cmbType.getValue()).getRaw()) {
		case "1":
			panelType = "margin_trade";
			// 相关label绑定
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
			lbCanOne.setText("可买");
			// 设置表格
			showTreeTableCol(canBuyCol, null, null);

			// The containment check prevents a second add when switching between types. Type "14"
			// removes hboxMoney, and the other cases add it back.
			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbPriceMoney.setText("价格");

			// The second count label is unbound because this type hides it, while types "5", "8",
			// "13" and "14" bind it to their own values.
			lbCanCountTwo.textProperty().unbind();

			lbCanTwo.setVisible(false);
			lbCanCountTwo.setVisible(false);
			CssUtils.addStyleClass(btnOrder, "btnRed");
			break;
		case "2":
			panelType = "margin_trade";
			// 相关label绑定
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canSellProperty());

			lbCanOne.setText("可卖");

			// 设置表格
			showTreeTableCol(canSellCol, null, null);

			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbCanCountTwo.textProperty().unbind();

			lbCanTwo.setVisible(false);
			lbCanCountTwo.setVisible(false);
			CssUtils.removeStyleClass(btnOrder, "btnRed");
			break;
		case "3":
			panelType = "margin_trade";
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
			lbCanOne.setText("可融资买入数量");

			canMetalCol.setText("可融资买入数量");
			showTreeTableCol(canMetalCol, null, null);

			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbPriceMoney.setText("价格");

			lbCanCountTwo.textProperty().unbind();

			lbCanTwo.setVisible(false);
			lbCanCountTwo.setVisible(false);
			CssUtils.addStyleClass(btnOrder, "btnRed");
			break;
		case "5":// 卖券还款
			panelType = "margin_cash_sell_payoff";
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
			lbCanOne.setText("可用数量");
			MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(), 2);
			lbCanTwo.setText("融资负债金额");
			MxBindings.bindSD(lbCanCountThree.textProperty(), marginModel.getAccDisModel().debtContractsProperty(), 2);
			lbCanThree.setText("负债合约息费(可还)");

			canReturnCol.setText("可用数量");
			showTreeTableCol(canReturnCol, null, debtContractsCol);

			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbPriceMoney.setText("价格");

			lbCanTwo.setVisible(true);
			lbCanCountTwo.setVisible(true);
			lbCanCountThree.setVisible(true);
			CssUtils.removeStyleClass(btnOrder, "btnRed");
			break;
		case "6":
			panelType = "margin_trade";
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
			lbCanOne.setText("可融券卖出数量");
			canMetalCol.setText("可融券卖出数量");
			showTreeTableCol(canMetalCol, null, null);

			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbPriceMoney.setText("价格");

			lbCanCountTwo.textProperty().unbind();

			lbCanTwo.setVisible(false);
			lbCanCountTwo.setVisible(false);
			CssUtils.removeStyleClass(btnOrder, "btnRed");
			break;
		case "8":// 买券还券
			panelType = "margin_pos_buy_payoff";
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
			lbCanOne.setText("可买数量");
			MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
			lbCanTwo.setText("融券负债数量");

			canBuyCol.setText("可买数量");
			notReturnCol.setText("融券负债金额");
			showTreeTableCol(canBuyCol, notReturnCol, posBuyavailableCol);

			debtContractsCol.setVisible(false);

			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbPriceMoney.setText("价格");

			lbCanTwo.setVisible(true);
			lbCanCountTwo.setVisible(true);
			CssUtils.addStyleClass(btnOrder, "btnRed");
			break;
		case "14":
			panelType = "margin_cash";
			MxBindings.bindSD(lbCanCount.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(), 2);
			lbCanOne.setText("融资负债金额");
			MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().canReturnMoneyProperty(), 2);
			lbCanTwo.setText("可用金额");
			MxBindings.bindSD(lbCanCountThree.textProperty(), marginModel.getAccDisModel().debtContractsProperty(), 2);
			lbCanThree.setText("负债合约息费(可还)");


			canReturnMoneyCol.setText("可用金额");
			notReturnMoneyCol.setText("融资负债金额");
			showTreeTableCol(canReturnMoneyCol, notReturnMoneyCol, null);

			// Type "14" clears the code and removes the money/price row. amtMag's visible property
			// is unbound first, because JavaFX throws if a bound property is set directly.
			doChange(null, "");

			lbPriceMoney.setText("金额");

			txtCode.setText("");
			stkPaneCommon.getChildren().remove(hboxMoney);
			amtMag.visibleProperty().unbind();
			amtMag.setVisible(false);

			lbCanTwo.setVisible(true);
			lbCanCountTwo.setVisible(true);

			// This selects the price type whose raw code is "50"; if no item matches, the current
			// selection is kept.
			for (MxNode mxNode : cmbPriceType.getItems()) {
				if ("50".equals(mxNode.getRaw())) {
					cmbPriceType.getSelectionModel().select(mxNode);
					break;
				}
			}

			CssUtils.addStyleClass(btnOrder, "btnRed");
			break;
		case "10":// 划入
			// Both transfer directions show the model count in txtTransfer and display no
			// availability columns.
			panelType = "margin_transfer";
			MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());

			// 设置表格
			showTreeTableCol(null, null, null);
			lbTransferQty.setText("划入数量");
			break;
		case "11":// 划出
			panelType = "margin_transfer";
			MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());

			// 设置表格
			showTreeTableCol(null, null, null);
			lbTransferQty.setText("划出数量");
			break;
		case "13":
			panelType = "margin_voucher";
			MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
			lbCanOne.setText("可还数量");
			MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
			lbCanTwo.setText("融券负债数量");

			canReturnCol.setText("可还数量");
			notReturnCol.setText("融券负债金额");
			showTreeTableCol(canReturnCol, notReturnCol, null);

			if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
				stkPaneCommon.getChildren().add(hboxMoney);
				amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
			}

			lbPriceMoney.setText("价格");

			lbCanTwo.setVisible(true);
			lbCanCountTwo.setVisible(true);

			for (MxNode mxNode : cmbPriceType.getItems()) {
				if ("50".equals(mxNode.getRaw())) {
					cmbPriceType.getSelectionModel().select(mxNode);
					break;
				}
			}

			CssUtils.addStyleClass(btnOrder, "btnRed");
			break;
		default:
			break;
		}

		// The quantity is reset to zero on every business-type switch, so a count from the
		// previous type is not carried over.
		marginModel.setCount(0L);

		// This replaces the sub-panel with the one registered for the panelType chosen above.
		vboxCompent.getChildren().setAll(panelMap.get(panelType));

		// Focus and check() are deferred until after the current event is handled, once the new
		// sub-panel is in place.
		Platform.runLater(() -> {
			vboxCompent.requestFocus();
			check();
		});

		btnOrder.setText("指令执行");
		// This hides all six availability labels, overriding any visibility set in the cases
		// above.
		hide();
	}

	@PostConstruct
	@Override
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL_MARGIN, hSetCodeApp);
	}

	@PreDestroy
	public void destroy() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL_MARGIN, hSetCodeApp);
	}

	@Override
	public void setPrice(double price) {
		// Prices are applied only for limit or after-hours price types, only when not in specify
		// mode, and only when positive; for example, a price of 0 is ignored.
		if ((marginModel.isLimitPrice() || marginModel.isAfterHoursPrice()) && !marginModel.isSpecify() && price > 0) {
			marginModel.setPrice(price);

			priceSpn.getValueFactory().setValue(price);
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	}

	private void hide() {
		this.lbCanOne.setVisible(false);
		this.lbCanTwo.setVisible(false);
		this.lbCanThree.setVisible(false);
		this.lbCanCount.setVisible(false);
		this.lbCanCountTwo.setVisible(false);
		this.lbCanCountThree.setVisible(false);
	}

	@Override
	protected void priceDisableBind() {
		// The spinner stays disabled unless the price is a limit price, and also whenever specify
		// mode or the account model's active flag is on. The three listed properties trigger
		// re-evaluation.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> !marginModel.isLimitPrice() || marginModel.isSpecify() || marginModel.getAccDisModel().isActive(),
				marginModel.priceStgProperty(), marginModel.priceTypeLimitedStgProperty(),
				marginModel.getAccDisModel().activeProperty()));
	}

	@Override
	protected void submitOrder() {
		// The form is cleared only after super.submitOrder() returns normally.
		super.submitOrder();
		clearInfo();
	}

	@Override
	protected cms.tmx.entity.Result doAction() throws MException {
		return marginModel.submit(marginModel.getAccDisModel().getRoot(), instruction);
	}

	private boolean validOrderFill(ObSimpleInstruction ins) {
		if (StringUtils.belongto(ins.getType(), new String[] { "SimpleDetail" })) {
			return true;
		}

		return false;
	}

	private void doFill() {
		// The fill runs on the JavaFX thread and only when initialization has finished and an
		// instruction exists. An MException is shown as an error alert, and the order button is
		// then not re-enabled.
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

	/**
	 * 委托数量超过指令首个作业的可委托数量时, 限制为可委托数量
	 */
	private void modifyQuantity() {
		// An instruction with no jobs applies no quantity limit.
		if (instruction.getJobs() == null || instruction.getJobs().size() <= 0) {
			return;
		}

		ExecJob job = instruction.getJobs().get(0);
		// The cast to long drops any fractional part of the available quantity.
		long effectiveQuantity = (long) job.getAvailOrderQty();

		// Example: an entered 2000 with 1500 available becomes 1500, and the editor is refocused
		// with its text selected.
		if (marginModel.getCount() > effectiveQuantity) {
			marginModel.setCount(effectiveQuantity);
			quantitySpn.getEditor().requestFocus();
			quantitySpn.getEditor().selectAll();
		}
	}

	@Override
	protected void onItemSelected(HandicapInfo now) {
		if (now != null) {
			// A clicked quote row sets the price only in up-limit, down-limit or unlimited modes,
			// and setPrice then applies its own checks.
			if (marginModel.isUpLimit() || marginModel.isDownLimit() || marginModel.isUnlimited()) {
				setPrice(now.getPrice());
			}

			// Clearing the selection is deferred until after the current selection event has been
			// handled.
			Platform.runLater(() -> clearSelection());
		}
	}
}

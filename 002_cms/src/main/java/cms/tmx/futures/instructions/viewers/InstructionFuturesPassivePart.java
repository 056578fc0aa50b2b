/*
 * Drives a futures order-entry panel whose fields are filled from an approved instruction instead
 * of typed by the user. An instruction arrives through hSetCode or the deferred call at the end of
 * initialize, and then runs through doSetCode, initPanel, doSecurityChange and doOrderFill. The
 * flag isInstructionEvent links these steps: initPanel sets it and doSecurityChange clears it, so
 * the form is filled only once per instruction. After each order, the panel is either cleared or
 * refilled with the remaining quantity. Focus listeners and key handlers keep the quantity and
 * price within the advice's limits.
 */
package cms.tmx.futures.instructions.viewers;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 期货被动下单界面
 *
 */
public class InstructionFuturesPassivePart extends InstructionFuturesBasePart{

	@FXML
	private StackPane stkPaneCommon;

	@FXML
	private HBox hBoxDistStg;

	/**
	 * Order advice of the current instruction; null means no instruction is loaded, and most
	 * handlers then do nothing.
	 */
	protected OrderAdvice advice;
	protected MEvent instructEvent = new MEvent();
	/**
	 * Set by initPanel and cleared by doSecurityChange, so doOrderFill runs only once per loaded
	 * instruction.
	 */
	protected boolean isInstructionEvent = false;
	/**
	 * True while an instruction is loaded; valid() refuses to place an order without it.
	 */
	private boolean inApprove = false;

	public boolean isInApprove() {
		return inApprove;
	}

	public void setInApprove(boolean inApprove) {
		this.inApprove = inApprove;
	}

	@Inject
	private IMarketDataMng mktMng;

	@FXML
	private Label lbUpDownPrice;
	@Override
	protected URL getFXMLLocation() {
		// If the base class finds no FXML, this falls back to a file named after the grandparent
		// class's simple name, resolved relative to the package of the injected LoadPartModel.
		URL url= super.getFXMLLocation();
		if(url==null) {
			url = load.getClass().getResource( this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;

	}

	@Inject
	private LoadPartModel load;

	@Inject
	public InstructionFuturesPassivePart() {
	}


	@Override
	@FXML
	public void initialize() {
		// Hidden before super.initialize, and shown again only by doOrderFill when the model
		// reports a limit.
		this.lbUpDownPrice.setVisible(false);
		super.initialize();

		// Fields that come from the advice are locked, so the user cannot change the approved
		// terms.
		this.cmbPriceType.setDisable(true);
		this.cmbHedgeType.setDisable(true);
		this.cmbPriceTypeLimited.setDisable(true);
		this.lbUpDownPrice.setDisable(true);
		this.cmbPriceTypeBidAsk.setDisable(true);
		this.countStg.setDisable(true);
		this.stkPaneCommon.setDisable(true);
		this.hBoxDistStg.setDisable(true);
		this.checkBoxCol.setEditable(false);
		CssUtils.addStyleClass(this.btnOrder, "btnRed");
		this.priceSpn.getEditor().focusedProperty().addListener(this.lstnFocusPrice);
		this.countSpn.getEditor().focusedProperty().addListener(this.lstnFocusQuantity);

		// Marks the controls as ready; doSetCode returns early until this is true.
		this.initFinished = true;

		// Deferred so that an instruction assigned before initialization is applied once the view
		// has been built.
		Platform.runLater
		(
			( ) ->
			{
				this.doSetCode();
			}
		);
	}

	@PreDestroy
	private void close() {
		// Removes the same listener instances that initialize added, which is why they are kept in
		// fields.
		this.priceSpn.getEditor().focusedProperty().removeListener(lstnFocusPrice);
		this.countSpn.getEditor().focusedProperty().removeListener(lstnFocusQuantity);
	}

	protected boolean initFinished = false;

	protected MEventHandler hSetCode = ( event ) ->
	{
		Platform.runLater( () ->
		{
			this.instructEvent = event;

			// The event must carry an Instruction under the key "instruction"; any other event is
			// ignored.
			if (this.instructEvent.get("instruction") != null  && this.instructEvent.get("instruction") instanceof Instruction )
			{
				// validOrderFill returns false here, so the handler stops before taking the
				// instruction unless a subclass overrides it.
				if(!validOrderFill()) {
					return;
				}

				super.instruction = Instruction.class.cast(this.instructEvent.get("instruction"));

				this.doSetCode();
			}
		});
	};

	protected void doSetCode() {
		if (!this.initFinished)
		{
			return;
		}
		if( super.instruction != null)
		{
			// Resets the form and arms isInstructionEvent before the security change can trigger
			// the fill.
			this.initPanel();

			// Only instructions whose raw type is "64" are loaded; others leave the form cleared
			// and read-only.
			if (instruction.getType().getRaw().equals("64")) {
				this.advice = super.instruction.getOrderAdvice();

				this.model.setInstruction(super.instruction);
				if(this.advice==null) {
					// The model still receives the instruction even when there is no advice to
					// fill from.
					return;
				}

				if(instruction.getIsOrderStep()) {
					this.stkPaneCommon.setDisable(false);
				}

				// Resolves the security from the advice's market and code; the resulting change
				// drives doOrderFill.
				RefItem refItem = this.refMng.getItem(this.advice.getMarket(), this.advice.getSec());
				this.doSecurityChange(refItem);
			}

		}
	}

	private void doSecurityChange(RefItem refItem) {
		super.doChange(refItem);
		// The fill needs the armed flag, an advice and a resolved reference item; the flag is
		// cleared first so a later security change does not refill the form.
		if(this.isInstructionEvent && this.advice != null && this.getValidRef()!= null && instruction.getType().getRaw().equals("64"))
		{
			isInstructionEvent = false;
			this.doOrderFill();
		}
	}

	protected boolean validOrderFill() {
		return false;
	}

	private void doOrderFill() {
		this.lbUpDownPrice.setVisible(false);
		if(getValidRef() == null) {
			return ;
		}
		// Order-step instructions use the quantity still available; others use the full advice
		// quantity. For example, with an order quantity of 10 and 4 still available, an order-step
		// instruction fills in 4.
		long effectiveQuantity = this.instruction.getIsOrderStep() ? this.advice.getOrderAvailableQuantity() : this.advice.getOrderQty();
		this.countSpn.getEditor().setText( Long.toString(effectiveQuantity) );


//将交易账号填入账户列表
		this.cmbDist.getSelectionModel().select(1);
		this.model.getAccDis().fillAccount(this.instruction);
		this.tableAcct.setItems(this.model.getAccDis().getAccList());
			lbUpDownPrice.setText(StringUtils.toPriceStr(advice.getPrice(),getValidRef().getPriceUnit()));

		this.cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(Integer.toString(this.advice.getOrdType())));
		this.cmbHedgeType.getSelectionModel().select(model.getHedgeType().getNode(Integer.toString(this.advice.getShFlag())));	//对冲类型

		// All six direction buttons are disabled first, and only the one matching the advice is
		// enabled again below; if no branch matches, all of them stay disabled.
		buyIn2Sty.setDisable(true);
		sellIn2Sty.setDisable(true);
		openBuy.setDisable(true);
		closeBuy.setDisable(true);
		openSell.setDisable(true);
		closeSell.setDisable(true);

		// Side '1' is labelled as buy and '2' as sell; flag 'O' opens, while 'C' or 'T' closes.
		// Key style "1" enables the two-button buy/sell control, and style "2" enables the
		// four-button open/close control.
		if(this.advice.getSide() == '1' && this.advice.getOcFlag() == 'O') {
			this.btnOrder.setText("买开审批通过");
			CssUtils.addStyleClass(this.btnOrder, "btnRed");
			setOrderType("order_open_buy");
			if(isExecution() && model.getPreModel().getKeyStyle().equals("1")) {
				buyIn2Sty.requestFocus();
				buyIn2Sty.setDisable(false);
			}else if(isExecution() && model.getPreModel().getKeyStyle().equals("2")) {
				openBuy.requestFocus();
				openBuy.setDisable(false);

			}

		}else if(this.advice.getSide() == '1' && (this.advice.getOcFlag() == 'C' || this.advice.getOcFlag() == 'T')) {
			this.btnOrder.setText("买平审批通过");
			CssUtils.addStyleClass(this.btnOrder, "btnRed");
			setOrderType("order_close_buy");
			if(isExecution() && model.getPreModel().getKeyStyle().equals("1")) {
				buyIn2Sty.requestFocus();
				buyIn2Sty.setDisable(false);
			}else if(isExecution() && model.getPreModel().getKeyStyle().equals("2")) {
				closeBuy.requestFocus();
				closeBuy.setDisable(false);
			}

		}else if(this.advice.getSide() == '2' && this.advice.getOcFlag() == 'O') {
			this.btnOrder.setText("卖开审批通过");
			CssUtils.removeStyleClass(this.btnOrder, "btnRed");
			setOrderType("order_open_sell");
			if(isExecution() && model.getPreModel().getKeyStyle().equals("1")) {
				sellIn2Sty.requestFocus();
				sellIn2Sty.setDisable(false);
			}else if(isExecution() && model.getPreModel().getKeyStyle().equals("2")) {
				openSell.requestFocus();
				openSell.setDisable(false);
			}
		}else if(this.advice.getSide() == '2' && (this.advice.getOcFlag() == 'C' || this.advice.getOcFlag() == 'T')) {
			this.btnOrder.setText("卖平审批通过");
			CssUtils.removeStyleClass(this.btnOrder, "btnRed");

			setOrderType("order_close_sell");
			if(isExecution() && model.getPreModel().getKeyStyle().equals("1")) {
				sellIn2Sty.requestFocus();
				sellIn2Sty.setDisable(false);
			}else if(isExecution() && model.getPreModel().getKeyStyle().equals("2")) {
				closeSell.requestFocus();
				closeSell.setDisable(false);
			}
		}

		// A price limit of 0 leaves the combo unchanged; limits 1 and 4 both map to node "5", and
		// any other value selects the node with the same number.
		if(model.getPriceTypeLimitedStg()!= null && this.advice.getPriceLimit() != 0) {
			String limitStg = "";
			if(this.advice.getPriceLimit() == 1 || this.advice.getPriceLimit() == 4) {
				limitStg = "5";
				cmbPriceTypeLimited.getSelectionModel().select(model.getPriceTypeLimitedStg().getNode(limitStg));
			}else {
				limitStg = Integer.toString(this.advice.getPriceLimit());
				cmbPriceTypeLimited.getSelectionModel().select(model.getPriceTypeLimitedStg().getNode(limitStg));
			}
		}

		if(model.getPriceTypeBidAskStg()!= null) {
		//设置价格类型-买卖盘价
			cmbPriceTypeBidAsk.getSelectionModel().select(model.getPriceTypeBidAskStg().getNode(Integer.toString(this.advice.getPriceTypeBidAsk())));
			//限定买卖盘价格
			this.model.setBidAskPrice();
		}

		// For order-step instructions the advice price is filled in only when the model is in
		// specify mode; otherwise the price is cleared for manual entry.
		if(this.instruction.getIsOrderStep() && model.isLimitPrice()) {
			if(model.isSpecify()) {
				double price = this.advice.getPrice();
				int scale;
				if(this.model.isValidRef()) {
					 scale = this.getValidRef().getScale();
					 if(scale == 0) {
						 // A zero scale writes the truncated integer as text (3500.0 becomes
						 // "3500"); other scales go through the value factory.
						 this.priceSpn.getEditor().setText((int) price+"");
						 this.model.setPrice(price);
					 }else {
						 this.model.setPrice(price);
						 this.priceSpn.getValueFactory().setValue(price);
					 }
				}
			}else {
				this.priceSpn.getEditor().clear();
			}
		}

		if(!this.instruction.getIsOrderStep() && model.isLimitPrice()) {
			double price = this.advice.getPrice();
			int scale;
			if(this.model.isValidRef()) {
				 scale = this.getValidRef().getScale();
				 if(scale == 0) {
					 this.priceSpn.getEditor().setText((int) price+"");
					 this.model.setPrice(price);
				 }else {
					 this.model.setPrice(price);
					 this.priceSpn.getValueFactory().setValue(price);
				 }
			}
		}
		if(model.isLimit()) {
			this.lbUpDownPrice.setVisible(true);
		}
		// Keeps the code field read-only while the instruction is loaded.
		this.onApprove(true);
		this.tableAcct.refresh();
	}

	/**
	 * Returns the panel to its empty state: no advice or instruction, an editable and focused code
	 * field, combos at their first entry, and the account distribution active.
	 */
	private void clearPanel() {
		setInApprove(false);
		this.advice = null;
		this.instruction = null;

		this.lbUpDownPrice.setVisible(false);

		txtCode.requestFocus();
		this.txtCode.clear();


		this.onSecurityChange();
		cmbPriceType.getSelectionModel().select(0);
		cmbHedgeType.getSelectionModel().select(0);
		this.cmbPriceTypeLimited.getSelectionModel().select(0);
		this.countSpn.getEditor().clear();
		this.priceSpn.getEditor().clear();
		model.getAccDis().setActive(true);
		this.countStg.getSelectionModel().select(0);
		model.setInstruction(new Instruction());
		this.onApprove(false);
		model.getAccDis().setActive(true);
		this.stkPaneCommon.setDisable(true);
	}

	/**
	 * Prepares for a new instruction: sets the approval state, arms the one-time fill, locks the
	 * code field and deactivates the account distribution until doOrderFill fills the accounts.
	 */
	private void initPanel() {
		setInApprove(true);
		isInstructionEvent=true;
		this.onApprove(true);

		this.lbUpDownPrice.setVisible(false);

		this.txtCode.clear();
		this.countSpn.getEditor().clear();
		this.priceSpn.getEditor().clear();
		this.countStg.getSelectionModel().select(0);
		model.setInstruction(new Instruction());
		model.getAccDis().setActive(false);
		this.stkPaneCommon.setDisable(true);
	}

	/**
	 * Passing true makes the code field read-only, and false makes it editable again.
	 */
	protected void onApprove(boolean disable) {
		 txtCode.setEditable(!disable);
	}

	@Override @FXML
	protected void orderOpenBuy() {
		// Each direction handler caps the quantity at the advice's limit before delegating to the
		// base order logic.
		modifyQuantity();
		super.orderOpenBuy();
	}

	@Override @FXML
	protected void orderOpenSell() {
		modifyQuantity();
		super.orderOpenSell();
	}

	@Override @FXML
	protected void orderCloseBuy() {
		modifyQuantity();
		super.orderCloseBuy();
	}

	@Override @FXML
	protected void orderCloseSell() {
		modifyQuantity();
		super.orderCloseSell();
	}

	@Override @FXML
	protected void orderBuy() {
		modifyQuantity();
		super.orderBuy();
	}

	@Override @FXML
	protected void orderSell() {
		modifyQuantity();
		super.orderSell();
	}

	@Override
	protected void order() {
		super.order();
		// Instruct type "3" or the clear-after-order preference resets the panel at once;
		// otherwise the remaining quantity is reloaded after a delay.
		if ("3" .equals(model.getAccDis().getInstructType()))
		{
			this.clearPanel();
		}
		else if (this.preModel.isClearAfterOrder())
		{
			this.clearPanel();
		}
		else
		{
			// A daemon timer that cancels itself on its first run, so it fires once after 1000 ms
			// and its thread ends; the UI work is passed back to the FX thread.
			Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					Platform.runLater(( ) ->
					{
						try {
							model.getInstructionModel().refreshResource(instruction);
						} catch (MException e) {
							// After the alert, the code still checks the resource's available
							// quantity.
							alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单");
						}
						// If nothing is left to order the panel is cleared; otherwise the advice
						// is reloaded and the remaining quantity is entered as the new count.
						if(instruction.getResource().getAvailOrderQty()<=0) {
							clearPanel();
						}else{
							advice = instruction.getOrderAdvice();
							countSpn.getEditor().clear();
							priceSpn.getEditor().clear();
							model.onSecChange();
							countSpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(), 0));
						}
					});
				}
			};
			timer.schedule(task, 1000);
		}
	}

	@Override
	public boolean valid() {
		String tip1 = "请从指令列表中填入指令";
		// Without a loaded instruction, a warning tells the user to fill the form from the
		// instruction list.
		if(!alert.check(this.isInApprove(), Alert.AlertType.WARNING, tip1)) {
			return false;
		}
		return super.valid();

	}

	@Override
	protected void priceDisableBind() {
		// The price is disabled unless the price type is limit, the limited type is neither
		// unlimited nor specify, and the account distribution is inactive; it is recomputed
		// whenever one of the three listed properties changes.
		this.priceSpn.disableProperty().bind(Bindings.createBooleanBinding
		(
			( ) -> !this.model.isLimitPrice() || this.model.isUnlimited() || this.model.isSpecify() || model.getAccDis().isActive(),
			this.model.priceStgProperty(), this.model.priceTypeLimitedStgProperty(), this.model.getAccDis().activeProperty()
		));
	}

	@Override
	protected void countDisableBind() {
		// The quantity can be edited only when the count strategy is "1" and the account
		// distribution is inactive.
		this.countSpn.disableProperty().bind((Bindings.createBooleanBinding(
				() -> !this.model.getCountStg().is("1") || this.model.getAccDis().isActive(),
                this.model.countStgProperty(), this.model.getAccDis().activeProperty())));
	}

	@Override
	public void setPrice(double price) {
		// Prices arriving from outside are ignored unless the price is a positive limit price, not
		// unlimited, and the spinner is enabled.
		if ( this.model.isLimitPrice() && price>0 && !this.model.isUnlimited() && !this.priceSpn.isDisabled() )
		{
			this.priceSpn.getValueFactory().setValue(price);
		}
	}

	/**
	 * Replaces the base handling with no action, so market item changes do not touch this panel.
	 */
	@Override
	protected void onMktItemChange()
	{

	}

	@Override
	protected void quantityKeyPress(KeyEvent key) {
		//回车进行下单
		if(KeyCode.TAB== key.getCode()) {
			this.txtCode.requestFocus();
			this.txtCode.selectAll();
			key.consume();

		}else if(KeyCode.ENTER == key.getCode()) {

			this.priceSpn.requestFocus();
	//		数量假如大于填入，强制最大
			modifyQuantity();
			if(this.advice == null) {
				// With no advice, valid() only shows the "fill from instruction list" warning.
				this.valid();
			}else if(this.advice.getSide() == '1' && this.advice.getOcFlag() == 'O') {
				orderOpenBuy();
			}else if(this.advice.getSide() == '1' && this.advice.getOcFlag() == 'C') {
				orderCloseBuy();
			}else if(this.advice.getSide() == '2' && this.advice.getOcFlag() == 'O') {
				orderOpenSell();
			}else if(this.advice.getSide() == '2' && this.advice.getOcFlag() == 'C') {
				orderCloseSell();
			}

			this.preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}

	/**
	 * Caps the model count at the effective quantity and selects it for re-entry; for example, a
	 * count of 12 against 8 available becomes 8.
	 */
	private void modifyQuantity() {
		if(this.instruction == null || this.advice == null) {
			return;
		}
		long effectiveQuantity = this.instruction.getIsOrderStep() ? this.advice.getOrderAvailableQuantity() : this.advice.getOrderQty();
		if(this.model.getCount()>effectiveQuantity ) {
			this.model.setCount(effectiveQuantity);
			countSpn.getEditor().requestFocus();
			countSpn.getEditor().selectAll();
		}
	}


	private void onPriceFocusChanged(ObservableValue ob, Boolean old, Boolean newV){
		if(advice == null)
			return;
		// Checked on focus loss only. With price limit 1 the price may not exceed the advice
		// price, and with limit 4 it may not fall below it. For example, an advice price of 100
		// with limit 1 turns an entered 101 back into 100.
		if(model.isLimit() && advice.getPriceLimit()==1 && !newV && model.getPrice() > advice.getPrice())
		{
			model.setPrice(advice.getPrice());
			this.priceSpn.getEditor().requestFocus();
			this.priceSpn.getEditor().selectAll();
		}
		if(model.isLimit() && advice.getPriceLimit()==4 && !newV && model.getPrice() < advice.getPrice())
		{
			model.setPrice(advice.getPrice());
			this.priceSpn.getEditor().requestFocus();
			this.priceSpn.getEditor().selectAll();
		}

	}


	private void onQuantityFocusChanged(ObservableValue ob, Boolean old, Boolean newV)
	{
		if(advice == null)
			return;
		// Runs when focus is lost, so typing is not interrupted.
		if(newV)
		{
			//当失去焦点的时候才进行设置
			return;
		}
		modifyQuantity();
	}

	/**
	 * Kept as fields so close() can remove the exact instances that initialize registered.
	 */
	protected ChangeListener<Boolean> lstnFocusPrice = (ob, old, newV) -> this.onPriceFocusChanged(ob, old, newV);
	protected ChangeListener<Boolean> lstnFocusQuantity = (ob, old, newV) -> this.onQuantityFocusChanged(ob, old, newV);

}

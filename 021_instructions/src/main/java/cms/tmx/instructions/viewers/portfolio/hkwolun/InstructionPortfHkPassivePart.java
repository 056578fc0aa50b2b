/*
 * Fills a mostly locked order-entry panel from an instruction delivered by event, then lets the
 * user place the order. hSetCode takes the event on the FX thread and stores the instruction.
 * doSetCode resets the panel through initPanel and selects the normal tab for raw type "3" (order
 * advice) or the algo tab for "9" (algo parameters). doSecurityChange then runs the base doChange
 * and, once per event, doOrderFill or doAlgoOrderFill. After submitOrder, a type "3" instruction
 * clears the panel; otherwise the remaining quantity is refilled.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class InstructionPortfHkPassivePart extends InstructionPortfHkBasePart {
	/**
	 * Disabled by default; doSetCode enables it only for order-step instructions, and initPanel
	 * and clearPanel disable it again.
	 */
	@FXML
	private StackPane stkPaneCommon;
	@FXML
	private HBox hboxCanBS;
	
	/**
	 * advice is taken from a type "3" instruction and algoAdvice from a type "9" one; clearPanel
	 * nulls advice and instruction but leaves algoAdvice as it was.
	 */
	protected OrderAdvice advice;
	protected AlgoParam   algoAdvice;
	protected Instruction instruction;
	
	
	/** 指令事件 */
	protected MEvent instructEvent = new MEvent();
	
	/**
	 * Set by initPanel and reset by doSecurityChange only when a fill actually runs, so each
	 * doSetCode fills the form at most once.
	 */
	protected boolean isInstructionEvent = false;
	
	/**
	 * valid() refuses to order unless this is true; initPanel sets it and clearPanel clears it.
	 */
	private boolean inApprove = false;

	@Inject private IMarketDataMng mktMng;
	@Inject protected AlgoFuncControl algoFunc;
	
	@FXML private Label lbUpDownPrice;

	@Inject
	private LoadPartModel load;

	public boolean isInApprove() { return inApprove;}
	public void setInApprove(boolean inApprove) { this.inApprove = inApprove;}

	/** 找不到FXML时使用祖父类同名的FXML */
	@Override
	protected URL getFXMLLocation() {
		URL location = super.getFXMLLocation();
		if (location == null) {
			location = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
		}
		return location; 
	}

	@Inject
	public InstructionPortfHkPassivePart() {
	}

	@Override
	@FXML
	public void initialize() {
		protectedPriceSpn.setDisable(true);
		
		hboxCanBS.setVisible(false);
		lbUpDownPrice.setVisible(false);
		super.initialize();
		buyRadio.setDisable(true);
		sellRadio.setDisable(true);
		cmbPriceType.setDisable(true);
		cmbPriceTypeAfterHours.setDisable(true);

		cmbPriceTypeLimited.setDisable(true);
		lbUpDownPrice      .setDisable(true);
		cmbPriceTypeMkt    .setDisable(true);
		cmbPriceTypeBidAsk .setDisable(true);
		countStg           .setDisable(true);
		stkPaneCommon      .setDisable(true);
		tabNormal          .setDisable(false);
		tabAlgo            .setDisable(false);
		priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		initFinished = true;
		
		Platform.runLater(()-> {
			doSetCode();
		});
	}

	/** 接收设置值事件 */
	protected MEventHandler hSetCode = (e) -> {
		Platform.runLater(() -> {
			instructEvent = e;
			if (instructEvent.get("instruction") == null || !(instructEvent.get("instruction") instanceof Instruction)) {
				return;
			}
			if (!validOrderFill()) {
				return;
			}

			instruction = Instruction.class.cast(instructEvent.get("instruction"));
			algoNode.instruction = instruction;
			doSetCode();
		});

	};

	/**
	 * Guards doSetCode so it does nothing until initialize has finished.
	 */
	protected boolean initFinished;
	protected void doSetCode() {
		
		// Returns without touching the panel when called before initialize or before any
		// instruction has arrived.
		if(!initFinished ||  instruction == null){
			return;
		}
		initPanel();

		// The raw type "3" carries an OrderAdvice and fills the normal tab; "9" carries an
		// AlgoParam and fills the algo tab; any other type only resets the panel.
		if (instruction.getType().getRaw().equals("3")) {
			tabNormal.getTabPane().getSelectionModel().select(tabNormal);
			advice = instruction.getOrderAdvice();
			model.setInstruction(instruction);
			if (advice == null) {
				return;
			}
			if(instruction.getIsOrderStep()){
				stkPaneCommon.setDisable(false);
			}

			// The reference lookup key is the security type and the market concatenated as
			// strings.
			String key = advice.getSecType() + advice.getMarket();
			RefItem marketItem = refMng.getItem(key, advice.getMarket(), advice.getSec());

			// For a modifiable instruction, the previously selected algorithm is passed to
			// algoNode.disable with both flags false before the security changes.
			if (instruction.isCanModify()) {
				Algorithm old = algoNode.cmbAlgo.getSelectionModel().getSelectedItem();
				if (old != null) {
					algoNode.disable(old.getType(), false, false);
				}
			}
			
			doSecurityChange(marketItem, advice.getSec());
		} else if (instruction.getType().getRaw().equals("9")) {
			tabAlgo.getTabPane().getSelectionModel().select(tabAlgo);
			algoAdvice = instruction.getAlgoParam();
			model.setInstruction(instruction);
			
			if (algoAdvice == null) {
				return;
			}
			String key = algoAdvice.getType() + algoAdvice.getMarket();
			RefItem marketItem = refMng.getItem(key, algoAdvice.getMarket(), algoAdvice.getCode());			
			doSecurityChange(marketItem, algoAdvice.getCode());
			
		}
		
		portfolioTreeTable.refresh();
		layout();
	}
	
	private void doSecurityChange(RefItem marketItem, String code){
		// For a pending type "3" fill, the advice's market is selected and locked before doChange,
		// so the security resolves in that market.
		if(isInstructionEvent && advice != null && instruction.getType().getRaw().equals("3")){
			cmbMarket.getSelectionModel().select(cmbMarket.getValue().getNode(advice.getMarket()));
			cmbMarket.setDisable(true);
		}
		
		super.doChange(marketItem, code);
		
		// A fill needs a resolved reference; if getValidRef is null, isInstructionEvent stays true
		// and nothing is filled.
		if (isInstructionEvent && advice != null && getValidRef() != null && instruction.getType().getRaw().equals("3")) {
			isInstructionEvent = false;			
			doOrderFill();
		}
		
		if (isInstructionEvent && algoAdvice != null && getValidRef() != null && instruction.getType().getRaw().equals("9")) {			
			isInstructionEvent = false;			
			doAlgoOrderFill();
		}
	}
	
	/**
	 * Returns false here, which makes hSetCode ignore every event; a subclass must return true to
	 * accept instructions.
	 */
	protected boolean validOrderFill(){
		return false;
	}

	private void doOrderFill() {
		lbUpDownPrice.setVisible(false);
		if(getValidRef()==null){
			return;
		}

		// 50、70 为卖方向
		if(advice.getSide() == BsDict.SELL || advice.getSide() == BsDict.SIDE_LEND){
			sellRadio.setSelected(true);
		}else{
			buyRadio.setSelected(true);
		}
		cmbOfferWay.getSelectionModel().select(cmbOfferWay.getValue().getNode(String.valueOf(advice.getMaxLevels())));

		// An order-step instruction fills only the quantity still available, for example 400 of an
		// advice for 1000; otherwise the whole order quantity is filled.
		long effectiveQuantity = instruction.getIsOrderStep() ? advice.getOrderAvailableQuantity() : advice.getOrderQty();
		quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		model.getAccDisModel().fillPorfolio(instruction);
		lbUpDownPrice.setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
		cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(Integer.toString(advice.getOrdType())));
		
		/** 港股限价 */
		if (model.getPriceTypeLimitedStg() != null && advice.getPriceLimit() != 0) {
			cmbPriceTypeLimited.getSelectionModel().select(model.getPriceTypeLimitedStg().getNode(Integer.toString(advice.getPriceLimit())));
		}
		if (model.getPriceTypeMktStg() != null && !advice.getMarketPriceLimit().isEmpty()) {
			cmbPriceTypeMkt.getSelectionModel().select(model.getPriceTypeMktStg().getNode(advice.getMarketPriceLimit()));
			model.setMktPrice();
		}
		if (model.getPriceTypeBidAskStg() != null) {
			cmbPriceTypeBidAsk.getSelectionModel().select (model.getPriceTypeBidAskStg().getNode(Integer.toString(advice.getPriceTypeBidAsk())));
			model.setBidAskPrice();
		}
		// For a limit price, an order-step instruction copies the advice price only when the price
		// is specified and otherwise clears it; a non-step instruction always copies it.
		if(instruction.getIsOrderStep() && model.isLimitPrice()){
			if(model.isSpecify()){
				model.setPrice(advice.getPrice());
			}else{
				priceSpn.getEditor().clear();
			}
		}
		if(!instruction.getIsOrderStep() && model.isLimitPrice()){
			model.setPrice(advice.getPrice());
		}

		// An order type of 99 copies the advice price whatever the price strategy.
		if(instruction.getOrderAdvice().getOrdType() == 99){
			model.setPrice(advice.getPrice());			
		}
		
		// Only security codes starting with "688" get the advice's protected limit price.
		if(instruction.getSecurityCode().startsWith("688")){
			model.setPriceProtected(advice.getProtectedLimitPrice());			
		}

		if(model.isUpLimit()){
			lbUpDownPrice.setVisible(true);
		}
		if(model.isDownLimit()){
			lbUpDownPrice.setVisible(true);
		}
		
		// For a modifiable instruction the algo tab is pre-filled with the same security and
		// quantity, with the code and sides locked, so the order can be re-entered as an
		// algorithm.
		if(instruction.isCanModify()){
			algoNode.cmbAlgo.setItems(getAlgoList());
			algoNode.cmbAlgo.getSelectionModel().select(0);
			algoNode.txtCode.setText(instruction.getOrderAdvice().getSec());
			algoNode.txtCode.setEditable(false);
			algoNode.buyRadio.setDisable(true);
			algoNode.sellRadio.setDisable(true);
			algoNode.spnQty.getEditor().setText(Long.toString(effectiveQuantity));
			algoNode.model.setCountAlgo(effectiveQuantity);

			algoNode.priceUpLimit  = 0;
			algoNode.priceDownLimit = 0;
			// With an up limit, the advice price becomes the algorithm's upper price and the
			// market's down-limit price (queried first) becomes the lower one; the down-limit
			// branch mirrors this.
			if(model.isUpLimit()){
				algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
				List<RefItem> list = new ArrayList<>();
				list.add(model.getMI().getRefItem());
				mktMng.query(list, new Gears());
				algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(model.getMI().getRefItem()).getDownLimitPrice(), getValidRef().getPriceUnit()));
				algoNode.priceUpLimit = advice.getPrice();
			}
			if(model.isDownLimit()){
				List<RefItem> list = new ArrayList<>();
				list.add(model.getMI().getRefItem());
				mktMng.query(list, new Gears());
				algoNode.spnPriceUp .getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(model.getMI().getRefItem()).getUpLimitPrice(), getValidRef().getPriceUnit()));
				algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
				algoNode.priceDownLimit = advice.getPrice();
			}
			checkBoxModify.setVisible(true);
			checkBoxModify.setSelected(true);
			checkBoxModify.setDisable(true);
		}else{
			checkBoxModify.setSelected(false);
			algoNode.priceUpLimit   = 0;
			algoNode.priceDownLimit = 0;
		} 
		algoNode.scale = getValidRef().getScale();
		// The modify checkbox is shown, and locked, only when the price strategy is up-limit,
		// down-limit or unlimited.
		if(!model.isUpLimit() &&!model.isDownLimit() &&!model.isUnlimited() ){
			checkBoxModify.setVisible(false);
		}else{
			checkBoxModify.setVisible(true);
			checkBoxModify.setDisable(true);
		}
		// Keeps the security code field read-only while an instruction is loaded.
		onApprove(true);
	}

	/**
	 * Builds the algorithm choices as copies made with update, so the combo never holds the
	 * engine's own objects. With an up or down limit, types 12 and 13 come from the default
	 * engine; if that engine has no algorithms, types 19 and 20 come from the alternate engine; if
	 * neither has any, the list is empty. Otherwise a sell excludes type 10 and a buy excludes
	 * type 11.
	 */
	private ObservableList<Algorithm> getAlgoList() {
		ObservableList<Algorithm> list = FxUtils.newList();
		algoNode.cmbEngine.getSelectionModel().select("Apama引擎");
		if (model.isUpLimit() || model.isDownLimit()) {
			List<Algorithm> listApama = algoNode.getAlgos("Apama引擎");
			if (!listApama.isEmpty()) {
				for (Algorithm algo : listApama) {
					if (algo.getType() == 12 || algo.getType() == 13) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			} else {
				algoNode.cmbEngine.getSelectionModel().select("Mise引擎");
				List<Algorithm> listMise = algoNode.getAlgos("Mise引擎");
				if (!listMise.isEmpty()) {
					for (Algorithm algo : algoNode.getAlgos("Mise引擎")) {
						if (algo.getType() == 19 || algo.getType() == 20) {
							Algorithm a = new Algorithm();
							a.update(algo);
							list.add(a);
						}
					}
					return list;
				}
			}
		} else {
			algoNode.cmbEngine.setDisable(false);
			// Also records the side in algoNode.isBuy for the algo form.
			if (advice.getSide() == BsDict.SELL || advice.getSide() == BsDict.SIDE_LEND) {
				algoNode.isBuy = false;
				for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
					if (algo.getType() != 10) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			} else {
				algoNode.isBuy = true;
				for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
					if (algo.getType() != 11) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Copies an algo instruction into the algo form and then locks it with disable(true); does
	 * nothing until the security reference has resolved.
	 */
	private void doAlgoOrderFill() {
		if(getValidRef()==null){
			return;
		}
		cmbDist.getSelectionModel().select(1);
		model.getAccDisModel().fillPorfolio(instruction);
		AlgoParam algo = instruction.getAlgoParam();
		// Types 15, 16, 19 and 20 use the alternate engine; every other type uses the default
		// engine.
		String engine = "Apama引擎";
		switch (algo.getAlgorithm().getType()) {
		case 15:
		case 16:
		case 19:
		case 20:
			engine = "Mise引擎";
			break;
		default:
			break;
		}
		algoNode.cmbEngine.getSelectionModel().select(engine);
		// Matches the algorithm by type number; the filter gets true for a buy and null, not
		// false, for a sell.
		for (Algorithm a : algoFunc.getPortfolioAlgo(engine, algo.isBuy() ? true : null)) {
			if (a.getType() == algo.getAlgorithm().getType()) {
				algoNode.cmbAlgo.getSelectionModel().select(a);
				break;
			}
		}
		algoNode.buyRadio .setSelected(algo.isBuy());
		algoNode.sellRadio.setSelected(!algo.isBuy());
		long effectiveQuantity = instruction.getIsOrderStep() ? algo.getOrderAvailableQuantity() : algo.getCount();
		algoNode.spnQty.getEditor().setText(String.valueOf(effectiveQuantity));
		algoNode.priceUpLimit   = 0;
		algoNode.priceDownLimit = 0;

		String key = algoAdvice.getType() + algoAdvice.getMarket();
		RefItem item = refMng.getItem(key, algo.getMarket(), algo.getCode());
		
		// Price scale comes from the reference item and falls back to 2 decimals when the item is
		// missing or its scale is not positive.
		int scale = ((item != null && item.getScale() > 0) ? item.getScale() : 2);
		algoNode.ctrlPriceUp.setScale    (scale);
		algoNode.ctrlPriceLow.setScale   (scale);
		algoNode.ctrlPriceMost.setScale(scale);
		// Each group of algorithm types fills only the fields that type uses; any other type
		// leaves the form with just the common fields.
		switch (algo.getAlgorithm().getType()) {
		case 5:
		case 6:
		case 15:
		case 16:
			algoNode.txtStartHour.setText  	(String.valueOf(instruction.getAlgoParam().getStartHour()));
			algoNode.txtStartMinute.setText	(String.valueOf(instruction.getAlgoParam().getStartMinute()));
			algoNode.txtEndHour.setText   	(String.valueOf(instruction.getAlgoParam().getEndHour()));
			algoNode.txtEndMinute.setText 	(String.valueOf(instruction.getAlgoParam().getEndMinute()));
			algoNode.cmbAggress.getSelectionModel().select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
			sliceCheck(algoNode.txtStartHour);
			sliceCheck(algoNode.txtStartMinute);
			sliceCheck(algoNode.txtEndHour);
			sliceCheck(algoNode.txtEndMinute);
			algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
			break;
		case 7:
			algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(), scale));
			algoNode.spnPriceLow.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(), scale));
			algoNode.cmbDepth.getSelectionModel().select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
			algoNode.cmbTimeSlice.getSelectionModel().select(algoNode.nodeInterval.getNode(String.valueOf(instruction.getAlgoParam().getSlice())));
			break;
		case 10:
		case 11:
			algoNode.cmbDepth.getSelectionModel().select (algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
			// The depth fraction is shown as a whole percent, truncated: 0.25 gives "25" and 0.125
			// gives "12".
			algoNode.txtPercent.setText     	(String.valueOf(BigDecimal.valueOf(instruction.getAlgoParam().getPercentDepth()).movePointRight(2).intValue()));
			algoNode.txtDelay.setText     	(String.valueOf(instruction.getAlgoParam().getDelay()));
			// A base price of 0 means an absolute price limit; otherwise the rise percent and base
			// are used, with 1 shown as "100" and 0.5 as "50.00".
			if(String.valueOf(instruction.getAlgoParam().getBasePrice()).equals("0")){
				double price = algo.getPriceMost();
				algoNode.spnPriceMost.getEditor().setText(StringUtils.toStr(price, scale));
			}else{
				algoNode.cboxRise.setSelected(true);
				if(algo.getPercentRise() == 1){
					algoNode.txtRise.setText("100");
				}else{
					algoNode.txtRise.setText(String.format("%1$,.2f",algo.getPercentRise()*100));
				}
				algoNode.cmbPriceBase.getSelectionModel().select(algoNode.cmbPriceBase.getValue().getNode(String.valueOf(instruction.getAlgoParam().getBasePrice())));
			}
			break;
		case 12:
		case 13:
		case 19:
		case 20:			
			algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(), scale));
			algoNode.spnPriceLow.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(), scale));
			algoNode.txtStartHour.setText  	(String.valueOf(instruction.getAlgoParam().getStartHour()));
			algoNode.txtStartMinute.setText	(String.valueOf(instruction.getAlgoParam().getStartMinute()));
			algoNode.txtEndHour.setText   	(String.valueOf(instruction.getAlgoParam().getEndHour()));
			algoNode.txtEndMinute.setText 	(String.valueOf(instruction.getAlgoParam().getEndMinute()));
			algoNode.cmbAggress.getSelectionModel().select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
			sliceCheck(algoNode.txtStartHour);
			sliceCheck(algoNode.txtStartMinute);
			sliceCheck(algoNode.txtEndHour);
			sliceCheck(algoNode.txtEndMinute);
			algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
			break;
		default:
			break;	
		}
		
		disable(true);
	}
	
	/**
	 * When StringUtils.patternCheck accepts the text against "[0-9]?", a leading "0" is inserted,
	 * so a time part such as "5" becomes "05".
	 */
	protected void sliceCheck(TextField tf){
		String slice = tf.getText();
		if (StringUtils.patternCheck("[0-9]?", slice)) {
			tf.insertText(0, "0");
		}
	}
	
	/**
	 * Needs the current instruction to carry algo parameters, because the algorithm type is read
	 * from them.
	 */
	protected void disable(boolean disable){
		algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
	}

	@Override
	@FXML
	public void order() {
		super.order();
	}
	
	/**
	 * Returns the panel to manual entry. Setting the account-distribution model active makes the
	 * bindings in priceDisableBind and quantityDisableBind disable both spinners.
	 */
	private void clearPanel(){
		setInApprove(false);
		advice      = null;
		instruction = null;
		algoNode.instruction = null;
		lbUpDownPrice.setVisible(false);
		txtCode.requestFocus();
		txtCode.clear();
		onSecurityChange(txtCode,"");
		buyRadio.setSelected(true);
		cmbPriceType.getSelectionModel().select(0);
		cmbPriceTypeLimited.getSelectionModel().select(0);
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		model.getAccDisModel().removeTree();

		countStg.getSelectionModel().select(0);
		model.setInstruction(new Instruction());
		onApprove(false);
		model.getAccDisModel().setActive(true);
		
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
	}

	/**
	 * Prepares for a newly arrived instruction. It raises isInstructionEvent for the single fill
	 * and deactivates the account-distribution model so the spinners can enable.
	 */
	private void initPanel(){
		setInApprove(true);
		isInstructionEvent = true;
		lbUpDownPrice.setVisible(false);
		txtCode.clear();
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		countStg.getSelectionModel().select(0);
		model.setInstruction(new Instruction());
		onApprove(true);
		model.getAccDisModel().setActive(false);
		buyRadio.setSelected(true); 
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
		
	}

	protected void onApprove(boolean disable) {
		txtCode.setEditable(!disable);
	}

	@Override
	protected void submitOrder() {
		super.submitOrder();
		// A type "3" instruction clears the panel after each order; other types either clear the
		// counts or refill the remaining quantity.
		if("3".equals(model.getAccDisModel().getInstructType())){
			clearPanel();
		}else{//自动刷新剩余数量
			if(preModel.isClearAfterOrder()){
				clearCountCheck();
			}else{
				// A daemon timer fires once after 1000 ms and cancels itself, so its thread ends.
				// The refresh runs on the FX thread, and the availability check runs even after a
				// refresh error.
				Timer timer = new Timer(true);
				TimerTask task = new TimerTask() {
					
					@Override 
					public void run() {
						timer.cancel();
						Platform.runLater(() -> {
							try {
								model.getInstructionModel().refreshResource(instruction);
							} catch (MException e) {
								alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单");
							}
							// With nothing left to order the counts are force-cleared; otherwise
							// the portfolio, advice and quantity are refilled from the refreshed
							// resource.
							if(instruction.getResource().getAvailOrderQty()<=0){
								clearCountCheckForce();
							}else{
								model.getAccDisModel().fillPorfolio(instruction);//刷新资源
								advice = instruction.getOrderAdvice();
								model.onSecChange();
								quantitySpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(),0));
							}
						
						});
					}
				};
				timer.schedule(task, 1000);
			}
		}
		
	}

	@Override
	public boolean valid(){
		String tip1 = "请从指令列表中填入指令";
		// Ordering is allowed only while an instruction is loaded; the base checks run after that.
		if(!alert.check(isInApprove(), Alert.AlertType.WARNING, tip1)) return false;
		
		return super.valid();
	}
	
	@Override
	protected void priceDisableBind(){
		// The binding is recomputed only when the price strategy, the limited-price strategy or
		// the account-distribution active flag changes.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> (!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited() || model.isSpecify() || model.getAccDisModel().isActive(),
				model.priceStgProperty(), model.priceTypeLimitedStgProperty(), model.getAccDisModel().activeProperty()));
	}
	
	@Override
	protected void quantityDisableBind(){
		// Quantity is editable only under count strategy "1" and while the account-distribution
		// model is inactive.
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> !model.getCountStg().is("1") || model.getAccDisModel().isActive(),
				model.countStgProperty(), model.getAccDisModel().activeProperty()));
	}
	
	@Override
	protected void checkRepo(){}

	@Override
	public void setPrice(double price) {
		// The price is ignored unless it is a limit or after-hours price above zero (0, negatives
		// and NaN fail), the strategy is not unlimited, and the spinner is enabled.
		if(!(model.isLimitPrice() || model.isAfterHoursPrice()) || !(price > 0) || model.isUnlimited() || priceSpn.isDisabled()){
			return;
		}
		priceSpn.getValueFactory().setValue(price);
	}
	
	@Override
	protected void quantityKeyPress(KeyEvent key) {
		// TAB cycles back to the code field; ENTER clamps the quantity to the instruction before
		// ordering.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			modifyQuantity();
			order();
			preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}

	/**
	 * Caps the entered count at the instruction's effective quantity: 1500 against 1000 becomes
	 * 1000, and the field is reselected for editing.
	 */
	private void modifyQuantity() {
		if (instruction == null || advice == null) {
			return;
		}
		long effectiveQuantity = instruction.getIsOrderStep() ? advice.getOrderAvailableQuantity() : advice.getOrderQty();
		if(model.getCount()>effectiveQuantity){
			model.setCount(effectiveQuantity);
			quantitySpn.getEditor().requestFocus();
			quantitySpn.getEditor().selectAll();
		}
	}
	
	/**
	 * On focus loss the advice price acts as a bound: with an up limit of 10.00, a typed 10.50 is
	 * reset to 10.00; with a down limit, a lower price is raised to it.
	 */
	protected ChangeListener<Boolean> lstnFocusPrice = (obv, oldValue, newValue) -> {
		if (advice == null) {
			return;
		}
		if (model.isUpLimit() && !newValue && model.getPrice() > advice.getPrice()) {
			model.setPrice(advice.getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
		if (model.isDownLimit() && !newValue && model.getPrice() < advice.getPrice()) {
			model.setPrice(advice.getPrice());
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	};
	
	
	/**
	 * Clamps the quantity only when focus leaves the field and an advice is loaded.
	 */
	protected ChangeListener<Boolean> lstnFocusQuantity = (obv, oldValue, newValue) -> {
		if (advice == null) {
			return;
		}
		if (newValue) {
			return;
		}
		modifyQuantity();
	};
	
	@Override
	protected void onMktItemChange() {
		RefItem ref = mktItem.getRefItem();
		// The tick label is cleared when there is no resolved item or its code is empty. The
		// latest-price label is cleared when there is no resolved item.
		if (ref != null && !ref.getCode().isEmpty()) {
			lbOfferPrice.setText(String.valueOf(ref.getPriceUnit()));
		} else {
			lbOfferPrice.setText("");
		}
		lbLatest.setText(ref != null ? StringUtils.toStr(mktItem.getNowPrice(), ref.getScale()) : "");
	}
	
	/**
	 * True only when the instruction's descId equals the id of WorkflowTemplete.MAIL.
	 */
	protected boolean isMail(Instruction ins){
		if(ins.getDescId() == WorkflowTemplete.MAIL.getId()){
			return true;
		}
		
		return false;
	}


}

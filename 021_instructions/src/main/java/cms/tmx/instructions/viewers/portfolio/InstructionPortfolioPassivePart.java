/*
 * Fills an order panel from an instruction carried by an event and then keeps most of its inputs
 * locked. The hSetCode handler stores the instruction. doSetCode resets the panel, chooses the
 * normal or algorithm tab by the instruction's raw type ("3" or "9") and resolves the security.
 * doSecurityChange then runs one fill per loaded instruction, guarded by isInstructionEvent. The
 * inApprove flag, set by initPanel and cleared by clearPanel, decides whether valid() lets an
 * order through. After submitOrder the panel is either cleared or refreshed one second later from
 * the instruction's remaining resources.
 */
package cms.tmx.instructions.viewers.portfolio;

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
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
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

/*
 * 由指令列表转入的下单面板
 */
public class InstructionPortfolioPassivePart extends InstructionPortfolioBasePart {

	/**
	 * Stays disabled unless the loaded type "3" instruction is an order-step one; initPanel and
	 * clearPanel disable it again.
	 */
	@FXML private StackPane stkPaneCommon;
	@FXML private HBox hboxCanBS;

	protected OrderAdvice advice;
	protected AlgoParam algoAdvice;
	protected Instruction instruction;
	protected MEvent instructEvent = new MEvent();
	/**
	 * Set to true by initPanel and reset by doSecurityChange once a fill has run, so each loaded
	 * instruction is filled at most once.
	 */
	protected boolean isInstructionEvent = false;
	/**
	 * Holds true from initPanel until clearPanel; valid() rejects ordering while it is false.
	 */
	private boolean inApprove = false;

	@Inject private IMarketDataMng mktMng;
	@Inject protected AlgoFuncControl algoFunc;
	@FXML private Label lbUpDownPrice;

	/**
	 * 用于按类名称定位布局文件：[类名称].fxml
	 */
	@Inject private LoadPartModel load;

	public boolean isInApprove() {
		return inApprove;
	}

	public void setInApprove(boolean inApprove) {
		this.inApprove = inApprove;
	}


	/**
	 * Falls back to an fxml file named after the grandparent class's simple name.
	 * Class.getResource resolves it relative to the package of the injected load object's class.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if(url==null){
			url = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
		}
		
		return url;
	}


	@Inject
	public InstructionPortfolioPassivePart(){
		
	}

	/**
	 * Some controls are hidden before super.initialize and others are disabled after it. doSetCode
	 * is deferred with runLater, so an instruction stored before initFinished became true is still
	 * applied.
	 */
	@FXML
	@Override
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
		lbUpDownPrice.setDisable(true);
		cmbPriceTypeMkt.setDisable(true);
		cmbPriceTypeBidAsk.setDisable(true);
		countStg.setDisable(true);
		stkPaneCommon.setDisable(true);
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		initFinished = true;
		Platform.runLater(() -> doSetCode());
	}

	/**
	 * 所有类型指令的分配/处理
	 */
	
	
	protected  MEventHandler hSetCode = event -> Platform.runLater(() -> {
		// Runs on the FX thread and ignores events that have no Instruction under the key
		// "instruction".
		instructEvent = event;
		if (instructEvent.get("instruction") == null || !(instructEvent.get("instruction") instanceof Instruction)) {return;}
		// The handler only stores the instruction when validOrderFill returns true; in this class
		// it returns false.
		if (!validOrderFill()) {return;}
		instruction = Instruction.class.cast(instructEvent.get("instruction"));
		// The algorithm node keeps the same instruction reference, so both tabs work on one
		// object.
		algoNode.instruction = instruction;
		doSetCode();
	});
	
	
	/**
	 * Gates doSetCode until initialize has wired the controls and listeners.
	 */
	protected boolean initFinished = false;

	/**
	 * Always calls initPanel first. Type "3" uses the order advice and type "9" uses the algorithm
	 * parameters to find the security. Any other type only resets the panel, refreshes the tree
	 * and lays it out.
	 */
	protected void doSetCode() {
		if (!initFinished || instruction == null) {return;}
		initPanel();
		if (instruction.getType().getRaw().equals("3")) {
			tabNormal.getTabPane().getSelectionModel().select(tabNormal);
			advice = instruction.getOrderAdvice();
			model.setInstruction(instruction);
			// Returning here skips the tree refresh and layout as well as the fill.
			if (advice == null) {return;}
			 //部分成交指令允许手动修改数量后下单
			if (instruction.getIsOrderStep()) stkPaneCommon.setDisable(false);
			RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSec());
			txtCode.setUserData(refItem);
			algoNode.txtCode.setUserData(refItem);
			// For a modifiable instruction, the algorithm already selected gets its controls
			// re-enabled through disable(type, false, false).
			if (instruction.isCanModify()) {
				Algorithm old = algoNode.cmbAlgo.getSelectionModel().getSelectedItem();
				if (old != null) {
					algoNode.disable(old.getType(), false, false);
				}
				
			}
			doSecurityChange(refItem, advice.getSec());
		}
		else if (instruction.getType().getRaw().equals("9")) {
			tabAlgo.getTabPane().getSelectionModel().select(tabAlgo);
			algoAdvice = instruction.getAlgoParam();
			model.setInstruction(instruction);
			if (algoAdvice == null) {return;}
			RefItem refItem = refMng.getItem(algoAdvice.getType(), algoAdvice.getMarket(), algoAdvice.getCode());
			txtCode.setUserData(refItem);
			algoNode.txtCode.setUserData(refItem);			
			doSecurityChange(refItem, algoAdvice.getCode());
		}
		portfolioTreeTable.refresh();
		layout();
	}

	/**
	 * super.doChange runs first, so getValidRef reflects the new security before either fill
	 * checks it. Whichever fill runs clears the flag, so the second condition cannot fire as well.
	 */
	private void doSecurityChange(RefItem refItem, String secCode) {
		super.doChange(refItem, secCode);
		if (isInstructionEvent && advice != null && getValidRef() != null && instruction.getType().getRaw().equals("3")) {isInstructionEvent = false; doOrderFill();}
		if (isInstructionEvent && algoAdvice != null && getValidRef() != null && instruction.getType().getRaw().equals("9")) {isInstructionEvent = false; doAlgoOrderFill();}
	}

	protected boolean validOrderFill() {
		return false;
	}

	/**
	 * Copies the order advice into the normal tab and, for modifiable instructions, preloads the
	 * algorithm tab with the same side, quantity and price bounds.
	 */
	private void doOrderFill() {

		lbUpDownPrice.setVisible(false);
		
		if (getValidRef() == null) {return;}
		//部分成交指令默认数量为可委托数量，否则为指令数量
		long effectiveQuantity =  instruction.getIsOrderStep() ? advice.getOrderAvailableQuantity() : advice.getOrderQty();
		quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		model.getAccDisModel().fillPorfolio(instruction);
		lbUpDownPrice.setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
		cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(String.valueOf(advice.getOrdType())));
		// Every side other than SELL and SIDE_LEND is treated as a buy.
		if (advice.getSide() != BsDict.SELL && advice.getSide() != BsDict.SIDE_LEND) {
			buyRadio.setSelected(true);
		} else {
			sellRadio.setSelected(true);
		}
		/** 价格限制类型的选中 */
		if (model.getPriceTypeLimitedStg() != null && advice.getPriceLimit() != 0){
			cmbPriceTypeLimited.getSelectionModel().select(model.getPriceTypeLimitedStg().getNode(String.valueOf(advice.getPriceLimit())));
		}
		if (model.getPriceTypeMktStg() != null && !advice.getMarketPriceLimit().isEmpty()){
			cmbPriceTypeMkt.getSelectionModel().select(model.getPriceTypeMktStg().getNode(advice.getMarketPriceLimit()));
			model.setMktPrice();
		}
		if (model.getPriceTypeBidAskStg() != null){
			cmbPriceTypeBidAsk.getSelectionModel().select(model.getPriceTypeBidAskStg().getNode(String.valueOf(advice.getPriceTypeBidAsk())));
			model.setBidAskPrice();
		}
		//部分成交指令
		if (instruction.getIsOrderStep() && model.isLimitPrice() ){
			//指定价格时取指令的价格
			if (model.isSpecify()){
				model.setPrice(advice.getPrice());
			}else{
				//否则清空价格
				priceSpn.getEditor().clear();
			}
		}
		//不是部分成交指令
		if (!instruction.getIsOrderStep() && model.isLimitPrice() ){
			model.setPrice(advice.getPrice());
		}

		// Order type 99 copies the advice price whatever price type was selected above.
		if (instruction.getOrderAdvice().getOrdType() == 99) {
			model.setPrice(advice.getPrice());
		}
		
		/** 科创板价格保护限价 */
		if (instruction.getSecurityCode().startsWith("688")) {
			model.setPriceProtected(advice.getProtectedLimitPrice());
			
		}
		
		if (model.isUpLimit()) {
			lbUpDownPrice.setVisible(true);
		}
		if (model.isDownLimit()) {
			lbUpDownPrice.setVisible(true);
		}
		// At an up limit, the advice price becomes the algorithm's upper bound and the market
		// down-limit price becomes the lower bound. At a down limit the roles are swapped. In both
		// cases market data for the single ref item is queried before its limit price is read.
		if(instruction.isCanModify()){
			algoNode.cmbAlgo.setItems(getAlgoList());
			algoNode.cmbAlgo.getSelectionModel().select(0);
			algoNode.txtCode.setText(instruction.getOrderAdvice().getSec());
			algoNode.txtCode.setEditable(false);
			algoNode.buyRadio.setDisable(true);
			algoNode.sellRadio.setDisable(true);
			algoNode.buyRadio.setSelected(buyRadio.isSelected());
			algoNode.sellRadio.setSelected(sellRadio.isSelected());
			algoNode.spnQty.getEditor().setText(Long.toString(effectiveQuantity));
			algoNode.model.setCountAlgo(effectiveQuantity);
			// Both bounds are reset to 0.0 and then set only in the matching limit branch below.
			algoNode.priceUpLimit = 0.0;
			algoNode.priceDownLimit = 0.0;
			if (model.isUpLimit()){
				algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
				List<RefItem> list = new ArrayList<RefItem>();
				list.add(model.getMI().getRefItem());
				mktMng.query(list,new Gears());
				algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(model.getMI().getRefItem()).getDownLimitPrice(),getValidRef().getPriceUnit()));
				algoNode.priceUpLimit = advice.getPrice();
			}
			if (model.isDownLimit()){
				List<RefItem> list = new ArrayList<RefItem>();
				list.add(model.getMI().getRefItem());
				mktMng.query(list,new Gears());
				algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(model.getMI().getRefItem()).getUpLimitPrice(),getValidRef().getPriceUnit()));
				algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
				algoNode.priceDownLimit = advice.getPrice();
			}
			checkBoxModify.setVisible(true);
			checkBoxModify.setSelected(true);
			checkBoxModify.setDisable( true);
		}
		else{
			checkBoxModify.setSelected(false);
			algoNode.priceUpLimit = 0.0;
			algoNode.priceDownLimit = 0.0;
		}
		algoNode.scale = getValidRef().getScale();
		// The checkbox stays visible but locked for up-limit, down-limit and unlimited prices; in
		// every other case it is hidden, whatever was selected above.
		if(model.isUpLimit() || model.isDownLimit() || model.isUnlimited()){
			checkBoxModify.setVisible(true);
			checkBoxModify.setDisable( true);
		}
		else {
			checkBoxModify.setVisible(false);
		}
		// Keeps the code field read-only while an instruction is loaded.
		onApprove(true);
	}
	
	
	/**
	 * Every returned entry is a new Algorithm copied with update. At an up or down limit, only
	 * types 12 and 13 are taken from the default engine. The second engine, types 19 and 20, is
	 * tried only when the default engine has no algorithms at all, so a non-empty default list
	 * without 12 or 13 yields an empty result. Otherwise a buy drops type 11, a sell drops type
	 * 10, and isBuy is set to match.
	 */
	private ObservableList<Algorithm> getAlgoList() {
		ObservableList<Algorithm> list = FxUtils.newList();
		algoNode.cmbEngine.getSelectionModel().select("Apama引擎");
		if ((model.isUpLimit() || model.isDownLimit())){
			List<Algorithm> listApama = algoNode.getAlgos("Apama引擎");
			if (!listApama.isEmpty()){
				for (Algorithm algo : listApama) {
					if (algo.getType() == 12 || algo.getType() == 13) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			}
			algoNode.cmbEngine.getSelectionModel().select("Mise引擎");
			List<Algorithm> listMise = algoNode.getAlgos("Mise引擎");
			if (!listMise.isEmpty()){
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
		else{
			algoNode.cmbEngine.setDisable(false);
			//买入
			if (advice.getSide() != BsDict.SELL && advice.getSide() != BsDict.SIDE_LEND) {
				algoNode.isBuy = true;
				for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
					if (algo.getType() != 11) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			}
			//卖出
			else{
				algoNode.isBuy = false;
				for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
					if (algo.getType() != 10) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			}
		}
		return list;
	}

	/**
	 * Fills the algorithm tab from the instruction's algorithm parameters and then locks the
	 * controls for that algorithm type.
	 */
	private void doAlgoOrderFill() {
		if (getValidRef() == null) {return;}
		cmbDist.getSelectionModel().select(1);
		model.getAccDisModel().fillPorfolio(instruction);

		AlgoParam algo = instruction.getAlgoParam();

		String engine = "Apama引擎";

		// Types 15, 16, 19 and 20 select the second engine; every other type keeps the default
		// engine.
		switch(algo.getAlgorithm().getType()) {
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

		// Passes true for a buy and null otherwise, then selects the first listed algorithm whose
		// type matches the instruction's.
		for (Algorithm a : algoFunc.getPortfolioAlgo(engine, (algo.isBuy() ? true : null))) {
			if (a.getType() == algo.getAlgorithm().getType()) {
				algoNode.cmbAlgo.getSelectionModel().select(a);
				break;
			}
		}

		algoNode.buyRadio.setSelected(algo.isBuy());
		algoNode.sellRadio.setSelected(!algo.isBuy());
		// Uses the same rule as the normal tab: the available quantity for order-step
		// instructions, otherwise the full count.
		long effectiveQuantity = instruction.getIsOrderStep() ? algo.getOrderAvailableQuantity() : algo.getCount();
		algoNode.spnQty.getEditor().setText(String.valueOf(effectiveQuantity));
		algoNode.priceUpLimit = 0.0;
		algoNode.priceDownLimit = 0.0;
		
		RefItem item = refMng.getItem(algo.getType(), algo.getMarket(), algo.getCode());
		// Prices are formatted with 3 decimals when the security cannot be resolved.
		int scale = (item == null ? 3 : item.getScale());
		
		switch (algo.getAlgorithm().getType()) {
		case 5:
		case 6:
		case 15:
		case 16:
			algoNode.txtStartHour.setText(String.valueOf(instruction.getAlgoParam().getStartHour()));
			algoNode.txtStartMinute.setText(String.valueOf(instruction.getAlgoParam().getStartMinute()));
			algoNode.txtEndHour.setText(String.valueOf(instruction.getAlgoParam().getEndHour()));
			algoNode.txtEndMinute.setText(String.valueOf(instruction.getAlgoParam().getEndMinute()));
			algoNode.cmbAggress.getSelectionModel().select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
			sliceCheck(algoNode.txtStartHour);
			sliceCheck(algoNode.txtStartMinute);
			sliceCheck(algoNode.txtEndHour);
			sliceCheck(algoNode.txtEndMinute);
			algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
			break;
		case 7:
			
			algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(),scale));
			algoNode.spnPriceLow.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(),scale));
			algoNode.cmbDepth.getSelectionModel().select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
			algoNode.cmbTimeSlice.getSelectionModel().select(algoNode.nodeInterval.getNode(String.valueOf(instruction.getAlgoParam().getSlice())));			
			break;
		case 10:
		case 11:
			algoNode.cmbDepth.getSelectionModel().select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
			// The percentage is scaled by 100 and truncated; for example 0.255 becomes 25.5 and is
			// shown as 25.
			algoNode.txtPercent.setText(String.valueOf(BigDecimal.valueOf(instruction.getAlgoParam().getPercentDepth()).movePointRight(2).intValue()));		
			algoNode.txtDelay.setText(String.valueOf(instruction.getAlgoParam().getDelay()));
			// A base price that prints as "0" shows the absolute most price; any other value
			// switches to rise-percentage mode.
			if (String.valueOf(instruction.getAlgoParam().getBasePrice()).equals("0")) {
				double price = algo.getPriceMost();
				algoNode.spnPriceMost.getEditor().setText(StringUtils.toStr(price,scale));				
			}
			else {
				algoNode.cboxRise.setSelected(true);
				// A rise of 1 shows "100"; 0.125 is formatted as "12.50".
				if (algo.getPercentRise() == 1){
					algoNode.txtRise.setText("100");
				}else algoNode.txtRise.setText(String.format("%1$,.2f", algo.getPercentRise() * 100));
				algoNode.cmbPriceBase.getSelectionModel().select(algoNode.cmbPriceBase.getValue().getNode(String.valueOf(instruction.getAlgoParam().getBasePrice())));
			}
			break;
		case 12:
		case 13:
		case 19:
		case 20:
			algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(),scale));
			algoNode.spnPriceLow.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(),scale));
			algoNode.txtStartHour.setText(String.valueOf(instruction.getAlgoParam().getStartHour()));
			algoNode.txtStartMinute.setText(String.valueOf(instruction.getAlgoParam().getStartMinute()));
			algoNode.txtEndHour.setText(String.valueOf(instruction.getAlgoParam().getEndHour()));
			algoNode.txtEndMinute.setText(String.valueOf(instruction.getAlgoParam().getEndMinute()));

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
	 * Inserts a leading "0" when the text passes the [0-9]? check, so the hour and minute fields
	 * get zero-padded values.
	 */
	protected void sliceCheck(TextField tf) {
		String slice = tf.getText();
		if (StringUtils.patternCheck("[0-9]?",slice)) tf.insertText(0, "0");
	}

	/**
	 * Hands the instruction's algorithm type to the algorithm node, with true as the third
	 * argument.
	 */
	protected void disable(boolean disable) {
		algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
	}


	@FXML
	@Override
	public void order() {
		super.order();
	}

	/**
	 * Undoes initPanel. It drops the instruction from both tabs, empties the security through
	 * onSecurityChange, resets selections and reactivates the account distribution. After this,
	 * valid() rejects orders again.
	 */
	private void clearPanel() {
		setInApprove(false);
		advice = null;
		instruction = null;
		algoNode.instruction = null;
		lbUpDownPrice.setVisible(false);
		txtCode.requestFocus();
		txtCode.clear();
		onSecurityChange(txtCode, "");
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
	 * Sets inApprove and isInstructionEvent before doSetCode resolves the security, which allows
	 * the fill in doSecurityChange to run.
	 */
	private void initPanel() {
		setInApprove(true);
		isInstructionEvent = true;
		lbUpDownPrice.setVisible(false);
		txtCode.clear();
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		countStg.getSelectionModel().select(0);
		model.setInstruction(new Instruction());
		onApprove(true);
		// With the distribution inactive, that condition no longer disables the price and quantity
		// spinners through their bindings.
		model.getAccDisModel().setActive(false);
		buyRadio.setSelected(true);
		tabNormal.setDisable(false);
		tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
	}

	/**
	 * true makes the code field read-only; false makes it editable again.
	 */
	protected void onApprove(boolean disable) {
		txtCode.setEditable(!disable);
	}

	/**
	 * A distribution whose instruct type is "3" clears the panel. Any other type schedules a
	 * refresh, and the refresh rewrites the quantity only when the preferences do not clear it
	 * after an order.
	 */
	@Override
	protected void submitOrder() {
		super.submitOrder();
		if ("3".equals(model.getAccDisModel().getInstructType())) clearPanel();
		else {
			if (preModel.isClearAfterOrder()) {
				clearCountCheck();
				updateInstruction(false);
			}
			else updateInstruction(true);
		}
	}
	
	/** 延时刷新界面，计算可委托数量等 */
	private void updateInstruction(boolean updateCount) {
		// A new daemon Timer is created on each call and cancelled once its task runs.
		Timer timer = new Timer(true);
		// Cancelling inside run ends the timer thread after this single execution.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				// The refresh and the control updates run on the FX thread.
				Platform.runLater(() -> {
					try {
						model.getInstructionModel().refreshResource(instruction);
					} catch (MException e) { alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单"); }
    				// With no quantity left to order, the count is cleared and the refill is
    				// skipped.
    				if (instruction.getResource().getAvailOrderQty() <= 0) {clearCountCheckForce(); return;}
    				model.getAccDisModel().fillPorfolio(instruction);
    				advice = instruction.getOrderAdvice();
    				model.onSecChange();
    				if (updateCount) 
    					quantitySpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(), 0));
    			});
			}
		};	
		// The task runs once, 1000 ms after the order was submitted.
		timer.schedule(task, 1000);
	}	

	@Override
	public boolean valid() {
		String tip1 = "请从指令列表中填入指令";
		// Ordering is blocked with a warning unless an instruction has been loaded from the
		// instruction list.
		if (!alert.check(isInApprove(), Alert.AlertType.WARNING,tip1)) {
			return false;
		}
		return super.valid();
	}
	
	@Override
	protected void priceDisableBind() {
		// The price spinner is disabled when the price is neither limit nor after-hours, when it
		// is unlimited or specified, or when the distribution is active. It is re-evaluated when
		// any of the three listed properties changes.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(()->(!model.isLimitPrice()  && !model.isAfterHoursPrice()) || model.isUnlimited() || model.isSpecify() || model.getAccDisModel().isActive(), 
				model.priceStgProperty(), model.priceTypeLimitedStgProperty(), model.getAccDisModel().activeProperty()));
	}
	
	@Override
	protected void quantityDisableBind() {
		// Quantity can be edited only while the count strategy is "1" and the distribution is
		// inactive.
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(()->!model.getCountStg().is("1") || model.getAccDisModel().isActive(), 
				model.countStgProperty(), model.getAccDisModel().activeProperty()));
	}

	
	@Override
	public void setPrice(double price) {
		// Only positive prices are written, and only into an enabled spinner for a limit or
		// after-hours price that is not unlimited.
		if ((model.isLimitPrice() || model.isAfterHoursPrice()) && price > 0 && !model.isUnlimited() && !priceSpn.isDisabled()) priceSpn.getValueFactory().setValue(price);
	}
	
	@Override
	protected void checkRepo() {
	}
	
	@Override
	protected void quantityKeyPress(KeyEvent key) {
		// TAB returns focus to the security code and selects it. ENTER caps the quantity and
		// places the order.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} 
		else if (KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			modifyQuantity();
			order();
			preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}

	private void modifyQuantity() {
		if (instruction == null || advice == null) {return;}
		long effectiveQuantity =  instruction.getIsOrderStep() ? advice.getOrderAvailableQuantity() : advice.getOrderQty();
		// A count of 1500 against an effective quantity of 1000 is reduced to 1000, and the editor
		// is refocused so the user sees the change.
		if (model.getCount() > effectiveQuantity){
			model.setCount(effectiveQuantity);
			quantitySpn.getEditor().requestFocus();
			quantitySpn.getEditor().selectAll();
		}
	}
	
	/**
	 * 是否为邮件模板指令
	 */
	protected boolean isMail(Instruction ins) {
		// Compares the instruction's descriptor id with the mail workflow template id.
		if (ins.getDescId() == WorkflowTemplete.MAIL.getId()) return true;
		return false;
	}	

	 protected ChangeListener<Boolean> lstnFocusPrice = (ob, old, newV) -> {
		 // Acts only when focus leaves the price field with advice loaded. At an up limit, a price
		 // above the advice price, such as 10.5 against 10.0, is reset to 10.0. At a down limit, a
		 // price below the advice price is raised back to it.
		 if (advice == null) {return;}

		// 当价格为涨停时,填入的价格不得大于指令价格
		 if (model.isUpLimit() && !newV && model.getPrice() > advice.getPrice()) {
			   model.setPrice(advice.getPrice()); priceSpn.getEditor().requestFocus(); priceSpn.getEditor().selectAll();
		  }
		 // 当价格为跌停时,填入的价格不得小于指令价格
		 if (model.isDownLimit() && !newV && model.getPrice() < advice.getPrice()) {
			 model.setPrice(advice.getPrice()); priceSpn.getEditor().requestFocus(); priceSpn.getEditor().selectAll();
		 }
		    
	 };
	
	 protected ChangeListener<Boolean> lstnFocusQuantity = (ob, old, newV) -> {
	 if (advice == null) {return;}
	 // Only losing focus triggers the cap on quantity.
	 if (newV) {return;}
	 modifyQuantity();
	 };
}

/*
 * Fills a read-only order ticket from an instruction chosen in a list, instead of from user
 * typing. hSetCode takes an event holding an Instruction, stores it and calls doSetCode on the FX
 * thread. doSetCode resets the panel through initPanel, picks the normal tab for raw type "2" or
 * the algo tab for "8", and resolves the security. doSecurityChange then runs doOrderFill or
 * doAlgoOrderFill once, gated by isInstructionEvent. After submitOrder the panel is cleared, or a
 * one-second timer reloads the remaining quantity. The focus listeners keep the user's price and
 * quantity within the advice.
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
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

/**
 * Subclass of the base ticket that locks most order controls and lets only instruction data drive
 * them; valid() refuses orders until initPanel has run.
 */
public class InstructionHkwolunPassivePart extends InstructionHkwolunBasePart {

	@FXML
	private StackPane stkPaneCommon;
	@FXML
	private HBox hBoxDistStg;
	@FXML
	private HBox hboxCanBS;

	/**
	 * Normal-order advice of the current instruction, set in doSetCode and in the post-submit
	 * refresh; null means the focus listeners do nothing.
	 */
	protected OrderAdvice advice;
	/**
	 * Algo parameters of a type "8" instruction, read by doSecurityChange and doAlgoOrderFill.
	 */
	protected AlgoParam algoAdvice;
	protected Instruction instruction;
	protected MEvent instructEvent = new MEvent();
	/**
	 * Set by initPanel and cleared by doSecurityChange just before a fill, so each loaded
	 * instruction is filled into the controls only once.
	 */
	protected boolean isInstructionEvent = false;
	/**
	 * True from initPanel until clearPanel; valid() blocks ordering while it is false.
	 */
	private boolean inApprove = false;

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	protected AlgoFuncControl algoFunc;
	@FXML
	private Label lbUpDownPrice;

	public boolean isInApprove() {
		return this.inApprove;
	}

	public void setInApprove(boolean inApprove) {
		this.inApprove = inApprove;
	}

	@Inject
	private LoadPartModel load;

	/**
	 * doSetCode returns at once while this is false, so an instruction cannot be applied before
	 * initialize has set up the controls.
	 */
	protected boolean initFinished = false;

	/**
	 * Uses the superclass location if it has one. Otherwise it loads "<simple name of the
	 * grandparent class>.fxml", resolved relative to the LoadPartModel class, so this part reuses
	 * the grandparent's layout.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass()
					.getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	@Inject
	public InstructionHkwolunPassivePart() {
		super();
	}

	/**
	 * Hides the label and box, runs the base setup, then disables the side, price-type, count and
	 * distribution controls so they reflect only the instruction. The runLater call applies an
	 * instruction that may have been stored before initialization finished.
	 */
	@FXML
	public void initialize() {
		this.hboxCanBS.setVisible(false);
		this.lbUpDownPrice.setVisible(false);
		super.initialize();
		this.buyRadio.setDisable(true);
		this.sellRadio.setDisable(true);
		this.cmbPriceTypeAfterHours.setDisable(true);
		this.protectedPriceSpn.setDisable(true);
		this.cmbPriceType.setDisable(true);
		this.cmbPriceTypeLimited.setDisable(true);
		this.lbUpDownPrice.setDisable(true);
		this.cmbPriceTypeMkt.setDisable(true);
		this.cmbPriceTypeBidAsk.setDisable(true);
		this.countStg.setDisable(true);
		this.stkPaneCommon.setDisable(true);
		this.hBoxDistStg.setDisable(true);
		this.tabNormal.setDisable(false);
		this.tabAlgo.setDisable(false);
		// These listeners clamp price and quantity when the editors lose focus; see lstnFocusPrice
		// and lstnFocusQuantity.
		this.priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
		this.quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
		initFinished = true;
		Platform.runLater(() -> {
			doSetCode();
		});
	}

	/**
	 * Runs on the FX thread and ignores events with no Instruction under the key "instruction". In
	 * this class validOrderFill returns false, so the handler stops before storing the instruction
	 * unless a subclass overrides that check.
	 */
	protected MEventHandler hSetCode = event -> {
		Platform.runLater(() -> {
			this.instructEvent = event;
			if ((this.instructEvent.get("instruction") != null)
					&& (this.instructEvent.get("instruction") instanceof Instruction)) {
				if (!validOrderFill()) {
					return;
				}

				this.instruction = Instruction.class.cast(this.instructEvent.get("instruction"));
				this.algoNode.instruction = this.instruction;

				doSetCode();
				return;
			}
		});
	};

	
	/**
	 * Does nothing until both initialize has finished and an instruction is present. For any raw
	 * type other than "2" or "8", only the panel reset happens. The security is looked up by a key
	 * made of the security type followed by the market code.
	 */
	protected void doSetCode() {
		if ((!initFinished) || (instruction == null)) {
			return;
		}

		initPanel();
		if (instruction.getType().getRaw().equals("2")) {
			//普通委托填单
			this.tabNormal.getTabPane().getSelectionModel().select(this.tabNormal);
			this.advice = this.instruction.getOrderAdvice();
			this.ccsModel.setInstruction(this.instruction);
			if (advice == null) {
				return;
			}
			if (instruction.getIsOrderStep()) {
				this.stkPaneCommon.setDisable(false);
			}
			String type = advice.getSecType() + advice.getMarket();
			RefItem refItem = this.refMng.getItem(type, advice.getMarket(), advice.getSec());
			// When the instruction may be modified and an algorithm is already selected,
			// algoNode.disable is called for that algorithm's type with both flags false, before
			// the new security is applied.
			Algorithm old=this.algoNode.cmbAlgo.getSelectionModel().getSelectedItem();
			if(instruction.isCanModify()&&(old!=null)) {
				algoNode.disable(old.getType(), false,false);
			}
			doSecurityChange(refItem, advice.getSec());
		} else if (instruction.getType().getRaw().equals("8")) {
			//算法委托填单
			this.tabAlgo.getTabPane().getSelectionModel().select(this.tabAlgo);
			this.algoAdvice = this.instruction.getAlgoParam();
			this.ccsModel.setInstruction(this.instruction);
			if (algoAdvice == null) {
				return;
			}
			String type = algoAdvice.getType() + algoAdvice.getMarket();
			RefItem refItem = this.refMng.getItem(type, algoAdvice.getMarket(), algoAdvice.getCode());
			doSecurityChange(refItem, algoAdvice.getCode());
		}
	}

	/**
	 * For a normal instruction the market combo is set to the advice's market and locked before
	 * the base change runs. A fill runs only if the base change produced a valid reference item.
	 * The flag is cleared before filling, so a second call does nothing until initPanel sets it
	 * again.
	 */
	private void doSecurityChange(RefItem refItem, String secCode) {

		if (this.isInstructionEvent && (this.advice != null)&&instruction.getType().getRaw().equals("2")) {
			this.cmbMarket.getSelectionModel().select(this.cmbMarket.getValue().getNode(advice.getMarket()));
			this.cmbMarket.setDisable(true);
		}

		super.doChange(refItem, secCode);
		if ((this.isInstructionEvent) && (this.advice != null) && (getValidRef() != null)&&instruction.getType().getRaw().equals("2")) {
			this.isInstructionEvent = false;
			doOrderFill();
		}
		if ((this.isInstructionEvent) && (this.algoAdvice != null) && (getValidRef() != null)&&instruction.getType().getRaw().equals("8")) {
			this.isInstructionEvent = false;
			doAlgoOrderFill();
		}
		return;
	}

	/**
	 * Hook checked by hSetCode before it accepts an instruction; this class always rejects.
	 */
	protected boolean validOrderFill() {
		return false;
	}

	/**
	 * Copies the normal-order advice into the ticket. Any side other than SELL or SIDE_LEND
	 * selects buy. Quantity is the available quantity for a step order, otherwise the full order
	 * quantity: with qty 1000 and 400 available, a step order shows 400.
	 */
	private void doOrderFill() {
		this.lbUpDownPrice.setVisible(false);
		if (getValidRef() == null) {
			return;
		}
		if (!(advice.getSide() == BsDict.SELL||advice.getSide() == BsDict.SIDE_LEND)) {
			buyRadio.setSelected(true);
		} else {
			this.sellRadio.setSelected(true);
		}
		this.cmbOfferWay.getSelectionModel().select(cmbOfferWay.getValue().getNode(String.valueOf(this.advice.getMaxLevels())));

		long effectiveQuantity = this.instruction.getIsOrderStep() ? this.advice.getOrderAvailableQuantity()
				: this.advice.getOrderQty();
		this.quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		// Index 1 of the distribution combo is selected before the accounts are filled from the
		// instruction.
		cmbDist.getSelectionModel().select(1);
		ccsModel.getAccDisModel().fillAccount(this.instruction);
		lbUpDownPrice.setText(StringUtils.toPriceStr(this.advice.getPrice(), getValidRef().getPriceUnit()));
		this.cmbPriceType.getSelectionModel()
				.select(this.ccsModel.getPriceStg().getNode(Integer.toString(advice.getOrdType())));

		if ((this.ccsModel.getPriceTypeLimitedStg() != null) && (this.advice.getPriceLimit() != 0)) {
			this.cmbPriceTypeLimited.getSelectionModel().select(this.ccsModel.getPriceTypeLimitedStg()
					.getNode(Integer.toString(this.advice.getPriceLimit())));
		}

		if ((this.ccsModel.getPriceTypeMktStg() != null) && (!this.advice.getMarketPriceLimit().isEmpty())) {
			this.cmbPriceTypeMkt.getSelectionModel()
					.select(this.ccsModel.getPriceTypeMktStg().getNode(this.advice.getMarketPriceLimit()));

			this.ccsModel.setMktPrice();
		}

		if (this.ccsModel.getPriceTypeBidAskStg() != null) {
			this.cmbPriceTypeBidAsk.getSelectionModel()
					.select(this.ccsModel.getPriceTypeBidAskStg().getNode(Integer.toString(advice.getPriceTypeBidAsk())));

			this.ccsModel.setBidAskPrice();
		}
		// For limit prices a step order copies the advice price only in specify mode and otherwise
		// leaves the price empty, while a non-step order always copies it.
		if ((this.instruction.getIsOrderStep()) && (this.ccsModel.isLimitPrice())) {
			if (ccsModel.isSpecify()) {
				this.ccsModel.setPrice(this.advice.getPrice());
			} else {
				this.priceSpn.getEditor().clear();
			}
		}
		if ((!this.instruction.getIsOrderStep()) && (this.ccsModel.isLimitPrice())) {
			this.ccsModel.setPrice(this.advice.getPrice());
		}
		// Order type 99 copies the advice price whatever the limit-price check says.
		if (this.instruction.getOrderAdvice().getOrdType() == 99) {
			this.ccsModel.setPrice(this.advice.getPrice());
		}
		// Only codes starting with "688" get the advice's protected limit price.
		if (this.instruction.getSecurityCode().startsWith("688")) {
			this.ccsModel.setPriceProtected(this.advice.getProtectedLimitPrice());
		}
		//涨停价和跌停价情况下的price_type,如果涨停价,则只能挂涨停价,跌停价则只能挂跌停价
		if(ccsModel.isUpLimit()) {
			lbUpDownPrice.setVisible(true);
		}
		if(ccsModel.isDownLimit()) {
			lbUpDownPrice.setVisible(true);
		}
		//自动算法选项
		algoNode.isBuy=null;
		// A modifiable instruction also prepares the algo tab: the filtered algorithm list, the
		// first entry selected, the code and side locked, and the quantity mirrored.
		if(instruction.isCanModify()) {
			algoNode.cmbAlgo.setItems(getAlgoList());
			algoNode.cmbAlgo.getValue();
			algoNode.cmbAlgo.getItems();
			algoNode.cmbAlgo.getSelectionModel().select(0);
			algoNode.txtCode.setText(instruction.getOrderAdvice().getSec());
			algoNode.txtCode.setEditable(false);
			algoNode.buyRadio.setDisable(true);
			algoNode.sellRadio.setDisable(true);
			algoNode.spnQty.getEditor().setText(Long.toString(effectiveQuantity));
			algoNode.model.setCountAlgo(effectiveQuantity);
			algoNode.priceUpLimit=0;
			algoNode.priceDownLimit=0;
			
			// At the up limit the algo upper price is the advice price and the lower bound comes
			// from a fresh market-data query for the down-limit price. The down-limit branch
			// mirrors this. priceUpLimit or priceDownLimit records the advice price, and is 0
			// otherwise.
			if(ccsModel.isUpLimit()) {
				algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(this.advice.getPrice(), getValidRef().getPriceUnit()));
				List<RefItem> list=new ArrayList<RefItem>();
				list.add(ccsModel.getMI().getRefItem());
				mktMng.query(list,new Gears());
				algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(ccsModel.getMI().getRefItem()).getDownLimitPrice(), getValidRef().getPriceUnit()));
				algoNode.priceUpLimit=this.advice.getPrice();
			}
			if(ccsModel.isDownLimit()) {
				List<RefItem> list=new ArrayList<RefItem>();
				list.add(ccsModel.getMI().getRefItem());
				mktMng.query(list,new Gears());
				algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(ccsModel.getMI().getRefItem()).getUpLimitPrice(), getValidRef().getPriceUnit()));
				algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(this.advice.getPrice(), getValidRef().getPriceUnit()));
				algoNode.priceDownLimit=this.advice.getPrice();
			}
			
			checkBoxModify.setVisible(true);
			this.checkBoxModify.setSelected(true);
			this.checkBoxModify.setDisable(true);
			
		}else {
			checkBoxModify.setSelected(false);
			algoNode.priceUpLimit=0;
			algoNode.priceDownLimit=0;
		}
		// The modify checkbox stays visible, but disabled, only at the up limit, the down limit or
		// in the unlimited case.
		algoNode.scale=getValidRef().getScale();
		if(!(ccsModel.isUpLimit()||ccsModel.isDownLimit()||ccsModel.isUnlimited())) {
			checkBoxModify.setVisible(false);
		}else {
			checkBoxModify.setVisible(true);
			checkBoxModify.setDisable(true);
		}
		onApprove(true);
		
	}
	/**
	 * Builds copies of the engine's algorithms so the combo holds its own Algorithm objects. Away
	 * from a price limit it uses the Apama list, leaving out type 11 for buys and type 10 for
	 * sells. At a limit it keeps only Apama types 12 and 13; if Apama has none, it keeps Mise
	 * types 19 and 20. It also sets algoNode.isBuy in the non-limit case.
	 */
	private ObservableList<Algorithm> getAlgoList(){
		ObservableList<Algorithm> list = FxUtils.newList(); 
		algoNode.cmbEngine.getSelectionModel().select("Apama引擎");
		//涨停后有特殊的打板算法,需要特殊处理
		if(!(ccsModel.isUpLimit()||ccsModel.isDownLimit())) {
			algoNode.cmbEngine.setDisable(false);
			if (!(advice.getSide() == BsDict.SELL||advice.getSide() == BsDict.SIDE_LEND)) {//买单
				algoNode.isBuy=true;
				for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
					if (algo.getType() != 11) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			} else {
				algoNode.isBuy=false;
				for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
					if (algo.getType() != 10) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			}
		}else {
			List<Algorithm> listApama=algoNode.getAlgos("Apama引擎");
			if(!listApama.isEmpty()) {
				for(Algorithm algo:listApama) {
					if(algo.getType()==12||algo.getType()==13) {
						Algorithm a = new Algorithm();
						a.update(algo);
						list.add(a);
					}
				}
				return list;
			}else {
				List<Algorithm> listMise=algoNode.getAlgos("Mise引擎");
				if(!listMise.isEmpty()) {
					for (Algorithm algo : algoNode.getAlgos("Mise引擎")) {
						if (algo.getType()==19||algo.getType()==20) {
							Algorithm a = new Algorithm();
							a.update(algo);
							list.add(a);
						}
					}
					return list;
				}
			}
		}
		// Reached when both engines return empty lists at a limit, so the combo gets no
		// algorithms.
		return list;
	}
	
	/**
	 * Copies the algo instruction into the algo tab. Types 15, 16, 19 and 20 select the Mise
	 * engine and every other type selects Apama. If no regular algorithm of that type exists, the
	 * algorithm selection is left unchanged.
	 */
	private void doAlgoOrderFill() {
		if (getValidRef() == null) {
			return;
		}
		cmbDist.getSelectionModel().select(1);
		this.ccsModel.getAccDisModel().fillAccount(instruction);

		AlgoParam algo = instruction.getAlgoParam();
		
		int type = algo.getAlgorithm().getType();
		String engine = "Apama引擎";
		switch(type) {
		case 15:
		case 16:
		case 19:
		case 20:
			engine="Mise引擎";
			break;
		default:
				break;
		}
		algoNode.cmbEngine.getSelectionModel().select(engine);
		// Passes true for a buy and null, not false, for a sell.
		List<Algorithm> allAlgorithm=algoFunc.getRegularAlgo(engine, algo.isBuy()?true:null);
		for(Algorithm a:allAlgorithm) {
			if(a.getType()==type) {
				this.algoNode.cmbAlgo.getSelectionModel().select(a);
				break;
			}
		}
		algoNode.buyRadio.setSelected(algo.isBuy());
		algoNode.sellRadio.setSelected(!algo.isBuy());

		// A step order shows the available quantity, otherwise the full count.
		int effectiveQuantity = this.instruction.getIsOrderStep() ? algo.getOrderAvailableQuantity()
				: algo.getCount();
		algoNode.spnQty.getEditor().setText(String.valueOf(effectiveQuantity));
		algoNode.priceUpLimit=0;
		algoNode.priceDownLimit=0;
		//行情获取
		String secType = algoAdvice.getType() + algoAdvice.getMarket();
		RefItem item=refMng.getItem(secType, algo.getMarket(), algo.getCode());
		// Price scale falls back to 3 decimals when the reference item is missing or has a scale
		// of 0 or less.
		int scale=(item!=null)&&(item.getScale()>0)?item.getScale():3;
		algoNode.ctrlPriceUp.setScale(scale);
		algoNode.ctrlPriceLow.setScale(scale);
		algoNode.ctrlPriceMost.setScale(scale);
		
		// Each algorithm type fills only its own fields: 5, 6, 15 and 16 a time window,
		// aggressiveness and slice; 7 a price band, depth and interval; 10 and 11 depth, percent,
		// delay and base price; 12, 13, 19 and 20 a price band and time window.
		switch (type) {
		case 5:
		case 6:
		case 15:
		case 16:
			algoNode.txtStartHour.setText(String.valueOf(instruction.getAlgoParam().getStartHour()));
			algoNode.txtStartMinute.setText(String.valueOf(instruction.getAlgoParam().getStartMinute()));
			algoNode.txtEndHour.setText(String.valueOf(instruction.getAlgoParam().getEndHour()));
			algoNode.txtEndMinute.setText(String.valueOf(instruction.getAlgoParam().getEndMinute()));
			algoNode.cmbAggress.getSelectionModel()
					.select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
			sliceCheck(algoNode.txtStartHour);
			sliceCheck(algoNode.txtStartMinute);
			sliceCheck(algoNode.txtEndHour);
			sliceCheck(algoNode.txtEndMinute);
			algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
			break;
		case 7:
			algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(), scale));
			algoNode.spnPriceLow
					.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(),scale));
			algoNode.cmbDepth.getSelectionModel()
					.select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
			algoNode.cmbTimeSlice.getSelectionModel().select(
					algoNode.nodeInterval.getNode(String.valueOf(instruction.getAlgoParam().getSlice())));

			break;
		case 10:
		case 11:
			algoNode.cmbDepth.getSelectionModel()
					.select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
			// The percent depth fraction becomes a whole percentage, truncated: 0.255 gives 25.
			algoNode.txtPercent
					.setText(String.valueOf(BigDecimal.valueOf(instruction.getAlgoParam().getPercentDepth()).movePointRight(2).intValue()));
			algoNode.txtDelay.setText(String.valueOf(instruction.getAlgoParam().getDelay()));
			// A base price of "0" means a fixed top price; any other value means a rise percentage
			// over the chosen base price.
			if (String.valueOf(instruction.getAlgoParam().getBasePrice()).equals("0")) {
				double price = algo.getPriceMost();
				algoNode.spnPriceMost.getEditor().setText(StringUtils.toStr(price, scale));
			} else {
				algoNode.cboxRise.setSelected(true);
				// A rise of exactly 1.0 shows "100"; any other value shows two decimals, so 0.125
				// gives "12.50".
				if (algo.getPercentRise() == 1.0) {
					algoNode.txtRise.setText("100");
				} else {
					algoNode.txtRise.setText(String.format("%1$,.2f", 100 * algo.getPercentRise()));
				}
				this.algoNode.cmbPriceBase.getSelectionModel()
						.select(this.algoNode.cmbPriceBase.getValue()
								.getNode(String.valueOf(instruction.getAlgoParam().getBasePrice())));
			}
			break;
		case 12:
		case 13:
		case 19:
		case 20:
			algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(), scale));
			algoNode.spnPriceLow
					.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(),scale));
			algoNode.txtStartHour.setText(String.valueOf(instruction.getAlgoParam().getStartHour()));
			algoNode.txtStartMinute.setText(String.valueOf(instruction.getAlgoParam().getStartMinute()));
			algoNode.txtEndHour.setText(String.valueOf(instruction.getAlgoParam().getEndHour()));
			algoNode.txtEndMinute.setText(String.valueOf(instruction.getAlgoParam().getEndMinute()));
			algoNode.cmbAggress.getSelectionModel()
					.select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
			sliceCheck(algoNode.txtStartHour);
			sliceCheck(algoNode.txtStartMinute);
			sliceCheck(algoNode.txtEndHour);
			sliceCheck(algoNode.txtEndMinute);
			algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
			break;
		default:
			break;
		}
		// Locks the algo fields after filling so the instruction's parameters cannot be edited.
		disable(true);
	}

	// 单个数字(或为空)时在前面补0
	protected void sliceCheck(TextField tf) {
		String slice = tf.getText();
		if (StringUtils.patternCheck("[0-9]?", slice)) {
			tf.insertText(0, "0");
		}
	}

	/**
	 * Needs an instruction with algo parameters, since it reads the algorithm type from them.
	 */
	protected void disable(boolean disable) {
		this.algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
	}

	@FXML
	public void order() {
		super.order();
	}
	/**
	 * Full reset after a type "3" submission: it drops the instruction, clears the security and
	 * inputs, unlocks the code field and makes account distribution active again. Through the
	 * bindings, that disables the price and quantity spinners.
	 */
	private void clearPanel() {
		setInApprove(false);
		this.advice = null;
		this.instruction = null;
		this.algoNode.instruction=null;
		this.lbUpDownPrice.setVisible(false);
		
		this.txtCode.requestFocus();
		this.txtCode.clear();
		onSecurityChange(this.txtCode, "");
		this.buyRadio.setSelected(true);
		this.cmbPriceType.getSelectionModel().select(0);
		this.cmbPriceTypeLimited.getSelectionModel().select(0);

		this.quantitySpn.getEditor().clear();
		this.priceSpn.getEditor().clear();
		this.protectedPriceSpn.getEditor().clear();

		this.ccsModel.getAccDisModel().removeTree();
		this.ccsModel.getAccDisModel().setActive(true);

		this.countStg.getSelectionModel().select(0);
		this.ccsModel.setInstruction(new Instruction());
		
		onApprove(false);
		ccsModel.getAccDisModel().setActive(true);
		this.tabNormal.setDisable(false);
		this.tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
	}
	
	/**
	 * Prepares for a newly loaded instruction. It arms the one-time fill flag, locks the code
	 * field and makes account distribution inactive, so the price and quantity spinners can become
	 * editable.
	 */
	private void initPanel() {
		setInApprove(true);
		this.isInstructionEvent = true;
		onApprove(true);
		this.cmbMarket.getSelectionModel().select(0);
		this.cmbOfferWay.getSelectionModel().select(0);
		this.lbUpDownPrice.setVisible(false);
		this.txtCode.clear();

		this.quantitySpn.getEditor().clear();
		this.priceSpn.getEditor().clear();
		this.protectedPriceSpn.getEditor().clear();

		this.countStg.getSelectionModel().select(0);
		this.ccsModel.setInstruction(new Instruction());
		this.ccsModel.getAccDisModel().setActive(false);
		buyRadio.setSelected(true);
		this.tabNormal.setDisable(false);
		this.tabAlgo.setDisable(false);
		stkPaneCommon.setDisable(true);
	}
	
	/**
	 * Passing true makes the security code field read-only.
	 */
	protected void onApprove(boolean disable) {
		this.txtCode.setEditable(!disable);
	}

	/**
	 * After the base submission there are three outcomes. Instruct type "3" clears the whole
	 * panel. The clear-after-order preference clears counts only. Otherwise a daemon timer runs
	 * once after one second and refreshes the instruction's resource on the FX thread.
	 */
	@Override
	protected void submitOrder() {
		super.submitOrder();

		if ("3".equals(this.ccsModel.getAccDisModel().getInstructType())) {
			clearPanel();
		} else if (preModel.isClearAfterOrder()) {
			clearCountCheck();
		} else {
				Timer timer = new Timer(true);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						Platform.runLater(() -> {
							try {
								// If the refresh fails, an error alert is shown and execution
								// continues to the quantity check.
								ccsModel.getInstructionModel().refreshResource(instruction);
							} catch (MException e) {
								alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单");
							}

							// Nothing left to order forces the counts to be cleared. Otherwise the
							// remaining quantity is filled in: with 1000 instructed and 600
							// ordered, 400 is shown.
							if (instruction.getResource().getAvailOrderQty() <= 0) {
								clearCountCheckForce(); 
								return;
							}
							ccsModel.getAccDisModel().fillAccount(instruction);
							advice = instruction.getOrderAdvice();
							ccsModel.onSecChange();
							quantitySpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(), 0));
						});
					}
				};
			timer.schedule(task, 1000);
		}
	}
	
	@Override
	public boolean valid() {
		String tip1 = "请从指令列表中填入指令";
		if (!this.alert.check(isInApprove(), Alert.AlertType.WARNING, tip1)) {
			return false;
		}
		return super.valid();
	}

	@Override
	protected void checkRepo() {
	}

	@Override
	protected void priceDisableBind() {
		priceSpn.disableProperty()
				.bind(Bindings.createBooleanBinding(
						() -> (!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice()) || ccsModel.isUnlimited()
								|| ccsModel.isSpecify() || ccsModel.getAccDisModel().isActive(),
						ccsModel.priceStgProperty(), ccsModel.priceTypeLimitedStgProperty(),
						ccsModel.getAccDisModel().activeProperty()));
	}

	/**
	 * 关联数量是否可编辑
	 */
	@Override
	protected void quantityDisableBind() {
		// Quantity is editable only when the count strategy is "1" and account distribution is
		// inactive.
		quantitySpn.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> !ccsModel.getCountStg().is("1")||ccsModel.getAccDisModel().isActive(),
						ccsModel.countStgProperty(), ccsModel.getAccDisModel().activeProperty()));
	}

	@Override
	public void setPrice(double price) {

		if (((ccsModel.isLimitPrice()) || (ccsModel.isAfterHoursPrice())) && (price > 0) && !ccsModel.isUnlimited()
				&& !priceSpn.isDisabled()) {

			priceSpn.getValueFactory().setValue(Double.valueOf(price));
		}
	}


	/**
	 * Shows the price unit as the offer price only for a reference item with a non-empty code, and
	 * formats the latest price with that item's scale.
	 */
	protected void onMktItemChange() {
		RefItem ref = this.mktItem.getRefItem();
		if ((ref != null) && (!ref.getCode().isEmpty())) {
			this.lbOfferPrice.setText(String.valueOf(ref.getPriceUnit()));
		} else {
			this.lbOfferPrice.setText("");
		}
		this.lbLatest.setText(StringUtils.toStr(this.mktItem.getNowPrice(), this.mktItem.getRefItem().getScale()));
	}

	/**
	 * When the price editor loses focus, a price beyond the advice price in the limit direction is
	 * reset and reselected. At the up limit with an advice of 10.50, an entry of 10.60 returns to
	 * 10.50.
	 */
	protected ChangeListener<Boolean> lstnFocusPrice = (observable, oldValue, newValue) -> {
		if (advice == null) {
			return;
		}
		if ((ccsModel.isUpLimit()) && (!newValue) && (this.ccsModel.getPrice() > this.advice.getPrice())) {
			this.ccsModel.setPrice(advice.getPrice());
			this.priceSpn.getEditor().requestFocus();
			this.priceSpn.getEditor().selectAll();
		}
		if ((ccsModel.isDownLimit()) && (!newValue) && (this.ccsModel.getPrice() < this.advice.getPrice())) {
			this.ccsModel.setPrice(advice.getPrice());
			this.priceSpn.getEditor().requestFocus();
			this.priceSpn.getEditor().selectAll();
		}
	};

	/**
	 * Acts only when focus is lost, and caps the quantity through modifyQuantity.
	 */
	protected ChangeListener<Boolean> lstnFocusQuantity = (observable, oldValue, newValue) -> {
		if (advice == null) {
			return;
		}
		if (newValue) {
			return;
		}
		modifyQuantity();
	};

	@Override
	protected void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			modifyQuantity();
			order();
			this.preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}

	/**
	 * Caps the count at the same effective quantity used by the fill. With 400 available on a step
	 * order, an entry of 500 becomes 400 and is reselected, while 300 is kept.
	 */
	private void modifyQuantity() {
		if (this.instruction == null || this.advice == null) {
			return;
		}
		long effectiveQuantity = this.instruction.getIsOrderStep() ? this.advice.getOrderAvailableQuantity()
				: this.advice.getOrderQty();

		if (this.ccsModel.getCount() > effectiveQuantity) {
			this.ccsModel.setCount(effectiveQuantity);
			this.quantitySpn.getEditor().requestFocus();
			this.quantitySpn.getEditor().selectAll();
		}
	}

}

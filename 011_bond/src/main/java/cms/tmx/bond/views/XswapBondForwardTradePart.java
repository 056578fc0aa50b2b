/*
 * Runs a trading panel for one bond-forward instrument. The user picks a code, either through
 * autocompletion on txtCode or by selecting a row in the deal-market table. The panel then fills
 * the five-level buy and sell depth tables from mktItem and adds the remaining quantity of the
 * user's own unfinished orders to each matching price level. The entry fields are bound to model,
 * and order() validates them, copies them into the model through sendMessage, may show a confirm
 * dialog, then calls model.submit. Depth refreshes run on the executor exe, while control changes
 * go through Platform.runLater. resetMarketOrder is synchronized because both threads call it.
 */
package cms.tmx.bond.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.bond.SecFormatter;
import cms.tmx.bond.models.XswapBondForwardOrderModel;
import cms.tmx.bond.models.XswapBondForwardTradeModel;
import cms.tmx.bond.models.XswapDealMarketModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.Formatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.XBondDealMarketItem;
import cms.tmx.entity.trade.ObSingleOrderXswapBond;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.trade.models.UserPreCtrl;
import cms.tmx.trade.views.StdBondEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XswapBondForwardTradePart extends MxPart{
	private static final Logger logger = LogManager.getLogger(XswapBondForwardTradePart.class);
	@FXML private TableView<HandicapInfo> tableMktSell;
	@FXML private TableView<HandicapInfo> tableMktBuy;
	@FXML private TableColumn<String, String> indexSell;
	@FXML private TableColumn<String, String> indexBuy;
	@FXML private TableColumn<HandicapInfo, String> mktSellPrice;
	@FXML private TableColumn<HandicapInfo, String> mktBuyPrice;
	@FXML private TableColumn<HandicapInfo, String> mktSellYield;
	@FXML private TableColumn<HandicapInfo, String> mktBuyYield;
	@FXML private TableColumn<HandicapInfo, String> colSellCount;
	@FXML private TableColumn<HandicapInfo, String> colBuyCount;
	@FXML private TableColumn<HandicapInfo, String> colSelfSellCount;
	@FXML private TableColumn<HandicapInfo, String> colSelfBuyCount;
	
	@FXML private TableView<XBondDealMarketItem> tableDealMarket;
	@FXML private TableColumn<XBondDealMarketItem, String> code;
	@FXML private TableColumn<XBondDealMarketItem, Number> nowPrice;
	@FXML private TableColumn<XBondDealMarketItem, Number> nowCount;
	@FXML private TableColumn<XBondDealMarketItem, Number> offset;
	@FXML private TableColumn<XBondDealMarketItem, Number> openPrice;
	@FXML private TableColumn<XBondDealMarketItem, Number> highYield;
	@FXML private TableColumn<XBondDealMarketItem, Number> lowYield;
	@FXML private TableColumn<XBondDealMarketItem, Number> volume;
	@FXML private TableColumn<XBondDealMarketItem, Number> yestd;
	
	@FXML private TextField txtCode;
	@FXML private Label lbName;
	@FXML private TextField txtTime;
	@FXML private Button btnOrd;
	@FXML private Spinner<Double> priceSpn;
	@FXML private Spinner<Integer> countSpn;
	@FXML private ComboBox<MxNode> cmbOcFlag;
	@FXML private ComboBox<MxNode> cmbType;
	@FXML private RadioButton sellRadio;
	@FXML private RadioButton buyRadio;
	@FXML private Label lbEndErr;
	
	/**
	 * Makes the buy and sell radios mutually exclusive; only buyRadio is bound to
	 * model.buyProperty, so a false buy value stands for sell.
	 */
	private ToggleGroup group = new ToggleGroup();

	@Inject private MarketDataModel marketDataModel;
	@Inject private XswapBondForwardOrderModel unfinishedModel;
	@Inject protected UserPreCtrl preModel;
	@Inject protected DialogFactory df;
	@Inject private XswapBondForwardTradeModel model ;
	
	@Inject protected MxAlert alert;
	@Inject protected IRefDataMng ref;
	@Inject protected MEventService es;
	@Inject protected MObjFactory of;
	
	/**
	 * Rows of the deal-market table: initSecurity seeds one row per status "B" code, and lstnModel
	 * later merges dmModel's list into it with updatePart.
	 */
	MxList<XBondDealMarketItem> mlist = new MxList<>();
	
	@Inject private XswapDealMarketModel dmModel;
	@Inject private MScheduler scheduler;
	@Inject private IBaseApi baseApi;
	private AutoCompletion<RefItem> auto;
	/**
	 * Depth item created in initialize with createItem(5); it must exist before initControls,
	 * because createTableview shows its lists and initListenerUnfinish listens to it.
	 */
	private MarketItem mktItem ;
	private StdSecSuggest suggest = new StdSecSuggest();
	private Collection<RefItem> codeList = new ArrayList<>();
	private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true,6,3);
	private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9,1);
	/**
	 * Both listeners are kept as fields so close() can remove the same instances it added.
	 */
	private InvalidationListener listenerMktItem = ob->onMarketChange();
	private InvalidationListener listenerUnfinishChange=ob->resetMarketOrder();
	
	/**
	 * Stays null until initSecurity runs, and is replaced whenever the reference data changes;
	 * lstnTxtcode searches it for the selected code.
	 */
	private Collection<RefItem> refs = null;
	
	/**
	 * Last-seen copies of the depth (five entries each, indexed 1 to 5 in initControls);
	 * onMarketChange compares them with mktItem to decide whether the own-order overlay must be
	 * rebuilt.
	 */
	private List<HandicapInfo> listBuyHandicap = new ArrayList<>();
	private List<HandicapInfo> listSellHandicap = new ArrayList<>();
	
	private Predicate<XBondDealMarketItem> pd = t->{return true;};

	/**
	 * Copies dmModel's list while holding its lock, so the merge into mlist happens without that
	 * lock; the table refresh is queued on the FX thread.
	 */
	private InvalidationListener lstnModel = ob->{
		List<XBondDealMarketItem> newList = new ArrayList<>();
		synchronized (dmModel.getList()) {
			newList.addAll(dmModel.getList());
		}
		mlist.updatePart(newList);
		Platform.runLater(()->tableDealMarket.refresh());
	};
	/**
	 * When a deal-market row is selected, it copies its code into txtCode and stores the first
	 * RefItem with that code as userData. It then clears price and count and calls auto.setChange,
	 * which fires the autocompletion listener that sets model.refItem.
	 */
	private InvalidationListener lstnTxtcode = ob->{
		XBondDealMarketItem selectedItems = tableDealMarket.getSelectionModel().getSelectedItem();
		txtCode.setText(selectedItems.getCode());
		for(RefItem ref:refs) {
			if(ref.getCode().equals(txtCode.getText())) {
				txtCode.setUserData(ref);
				break;
			}
		}
		priceSpn.getEditor().clear();
		countSpn.getEditor().clear();
		
		auto.setChange(selectedItems.getCode());
	};
	/**
	 * Scratch copy of the unfinished orders, reused by every resetMarketOrder call so iteration
	 * happens outside the order list's lock.
	 */
	private List<ObSingleOrderXswapBond> orders = new ArrayList<>();
	/**
	 * Set to true only when sendMessage passes every check and fills the model; order() reads it
	 * right after calling sendMessage.
	 */
	private boolean messageReady;
	
	/**
	 * The unfinished-order query starts first so the overlay has data. Calling
	 * listenerUnfinishChange.invalidated(null) runs resetMarketOrder once directly.
	 * dmModel.changed() comes after initDealMarket has registered lstnModel, so any notification
	 * it raises reaches the table.
	 */
	@FXML private void initialize() {
		unfinishedModel.setUnfinishedOrder(true);
		
		unfinishedModel.query();
		
		mktItem = marketDataModel.createItem(5);
		
		initControls();
		keyEvent();

		listenerUnfinishChange.invalidated(null);
		
		dmModel.changed();
	}
	/**
	 * Removes the three listeners added to the shared models so they no longer call into this part
	 * after it is closed.
	 */
	@PreDestroy
	public void close() {
		dmModel.changedProperty().removeListener(lstnModel);
		
		mktItem.changedProperty().removeListener(listenerMktItem);
		unfinishedModel.changedProperty().removeListener(listenerUnfinishChange);
	}
	/**
	 * Runs on exe. When either side's depth differs from the snapshot, it rebuilds the own-order
	 * overlay; if the model is in bid/ask price mode, it reads the level price on the worker and
	 * sets it on the FX thread. update() runs in both branches so the next change is compared with
	 * this one.
	 */
	private void onMarketChange() {
		exe.execute(()->{
			long start = System.currentTimeMillis();
			
			if(!model.isSame(listSellHandicap, mktItem.getListSellHandicap()) || !model.isSame(listBuyHandicap, mktItem.getListBuyHandicap()) ) {
				logger.error("下达委托，行情不相同，刷新！");
				resetMarketOrder();
				if(model.isBidAskPrice()) {
					double price = model.getHandicapPrice();
					Platform.runLater(()->{
						model.setPrice(price);
					});
				}
			} else logger.error("下达委托，行情相同，不刷新！");
			update();
			
			logger.error("行情变化："+ (System.currentTimeMillis()-start)+"毫秒");
		});
		
	}
	/**
	 * Copies the current depth into the snapshots; it must run after the isSame check in
	 * onMarketChange, or every comparison would find the lists equal.
	 */
	private void update() {
		model.updateHandicapInfo(listBuyHandicap, mktItem.getListBuyHandicap());
		model.updateHandicapInfo(listSellHandicap, mktItem.getListSellHandicap());
	}
	
	/**
	 * Registers the market and unfinished-order listeners. When the unfinished list holds no
	 * orders yet, it repeats the query on exe.
	 */
	public void initListenerUnfinish() {
		mktItem.changedProperty().addListener(listenerMktItem);
		unfinishedModel.changedProperty().addListener(listenerUnfinishChange);
		if(unfinishedModel.getObList().num == 0) { 
			exe.execute(()->{
				unfinishedModel.setUnfinishedOrder(true);
				unfinishedModel.query();  
			});
			
		}
	}
	/**
	 * initSecurity runs first because it fills mlist and creates auto, which the deal table and
	 * lstnTxtcode rely on.
	 */
	private void initControls() {
		initSecurity();
		createTableview();
		createDealTableview();
		txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*",12));
		initTime();
		
		initSpn();
		initCmb();
		
		initDealMarket();
		
		sellRadio.setToggleGroup(group);
		buyRadio.setToggleGroup(group);
		// The listener is added before the bidirectional binding, so the value pushed by the
		// binding already updates the button through onBSChange.
		buyRadio.selectedProperty().addListener((ob,old,now)->{onBSChange(old, now);});
		buyRadio.selectedProperty().bindBidirectional(model.buyProperty());
		
		initListenerUnfinish();
		
		// Seeds five snapshot entries numbered 1 to 5, the same depth as createItem(5), for
		// model.isSame and updateHandicapInfo to compare against.
		for (int i = 0; i < 5; i++) {
			HandicapInfo infoBuy = new HandicapInfo();
			HandicapInfo infoSell = new HandicapInfo();
			infoBuy.setIndex(i + 1);
			infoSell.setIndex(i + 1);
			listBuyHandicap.add(infoBuy);
			listSellHandicap.add(infoSell);
		}
		
		
	}
	/**
	 * Listens before subscribing so no update from the subscription is missed; selecting a deal
	 * row drives lstnTxtcode.
	 */
	private void initDealMarket() {
		dmModel.changedProperty().addListener(lstnModel);
		dmModel.subscribe("*");
		tableDealMarket.getSelectionModel().selectedItemProperty().addListener(lstnTxtcode);
	}
	private void createDealTableview() {
		TableUtils.initValueFactory(tableDealMarket);
		code.setCellValueFactory(cell->cell.getValue().codeProperty());
		nowPrice.setCellValueFactory(cell->cell.getValue().nowPriceProperty());
		nowCount.setCellValueFactory(cell->cell.getValue().nowYieldProperty());
		offset.setCellValueFactory(cell->cell.getValue().offsetProperty());
		openPrice.setCellValueFactory(cell->cell.getValue().openPriceProperty());
		highYield.setCellValueFactory(cell->cell.getValue().highYieldProperty());
		lowYield.setCellValueFactory(cell->cell.getValue().lowYieldProperty());
		volume.setCellValueFactory(cell->cell.getValue().volumeProperty());
		tableDealMarket.setPlaceholder(new Label());
		tableDealMarket.setItems(mlist.getList());
	}
	private void initTime() {
	   	// The text is bound before the default is set, so "19:00" also becomes
	   	// model.timeProperty's initial value.
	   	txtTime.textProperty().bindBidirectional(model.timeProperty());
	   	txtTime.setText("19:00");
	   	// Accepts up to five characters made of digits and ASCII or full-width colons; the focus
	   	// listener below turns full-width colons into ASCII ones.
	   	txtTime.setTextFormatter(new Formatter("^[0-9:：]{0,5}$",5));
	   	txtTime.setStyle("red");
	   	// on focus loss: normalize to HH:mm and check the end time is not already past
	   	txtTime.focusedProperty().addListener((ob,old,now)->{
	   		if(now == false) {
	   			String txt = txtTime.getText();
	   			txt = txt.replace("：", ":");
	   			// The hour may be empty, one digit, or 00 to 23, and the minute may be zero or one
	   			// digit, or 00 to 59, after a colon.
	   			if(!StringUtils.patternCheck("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3])):(([0-9]{0,1})|([0-5][0-9]))$", txt)){
	   				alert.alert(AlertType.ERROR, "有效时间格式不正确, 例 19:00");
	   				return;
	   			}
	   			// Zero-pads both parts; for example, "9：5" becomes "9:5", then hour 9 and minute
	   			// 5, and the field shows "09:05".
	   			int hour = Integer.valueOf(txt.substring(0, txt.indexOf(":")));
	   			int minute = Integer.valueOf(txt.substring(txt.indexOf(":")+1, txt.length()));
	   			String hourStr=hour+"";
	   			if(hour<10) {
	   				hourStr = "0"+hourStr;
	   			}
	   			String minuteStr=minute+"";
	   			if(minute<10) {
	   				minuteStr = "0"+minuteStr;
	   			}
	   			txtTime.setText(hourStr+":"+minuteStr);
	   			// Compares minutes since midnight on the same day: "09:05" gives 545, so at 10:00
	   			// (600) the error label is set, while at 09:00 (540) it is cleared.
	   			int end = (hour*60)+minute;
		   		Calendar calender = Calendar.getInstance();
		   		int hours = calender.get(Calendar.HOUR_OF_DAY);
		   		int minuter = calender.get(Calendar.MINUTE);
		   		
		   		if(end < (hours*60)+minuter) {
		   			lbEndErr.setText("结束时间不能小于当前系统时间");
		   			return;
		   		}else
		   			lbEndErr.setText("");
				
	   		}
		});
	}
	
	private void initSpn() {
		// Arrow keys and the spinner control both step by 0.005; the editor text is bound to
		// model.priceProperty, so typed prices reach the model without sendMessage.
		SpinnerUtils.addDoubleArrowKeyHandler(getPriceSpn(), 0.005, 0.0);
	   	ctrlPrice.ctrl(priceSpn);
	   	ctrlPrice.setUnit(0.005);
	   	MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
	   	// Clicking selects the whole text so a new value replaces the old one.
	   	priceSpn.getEditor().setOnMouseClicked(event->priceSpn.getEditor().selectAll());
	   	
	   	ctrlCount.ctrl(countSpn);
		MxBindings.bindSI(countSpn.getEditor().textProperty(), model.countProperty());
		countSpn.getEditor().setOnMouseClicked(event->countSpn.getEditor().selectAll());
	}
	private void quantityKeyPress(KeyEvent key) {
		if(KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			key.consume();
		}
	}
	private void initCmb() {
		MxNode node = MxNodeFactory.createNew("xswap_position_effect","70");
		// The bidirectional binding is set before setValue, so the default node is pushed into
		// model.ocFlagProperty.
		cmbOcFlag.valueProperty().bindBidirectional(model.ocFlagProperty());
		cmbOcFlag.setItems(node.getNodes());
		cmbOcFlag.setValue(node);
		
		cmbType.setItems(model.getOrderType().getNodes());
		cmbType.valueProperty().bindBidirectional(model.orderTypeProperty());
	}
	/**
	 * Event filters run before the controls handle the key. Enter moves the focus from code to
	 * time to price. In the count spinner, Tab returns to the code field and Enter places the
	 * order.
	 */
	private void keyEvent() {
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event->codeKeyPress(event));
    	countSpn.addEventFilter(KeyEvent.KEY_PRESSED, event->qtyKeyPress(event));
    	txtTime.addEventFilter(KeyEvent.KEY_PRESSED, event->timeKeyPress(event));
	}
	private void codeKeyPress(KeyEvent key) {
		if(KeyCode.ENTER == key.getCode()) {
    		txtTime.requestFocus();
    		key.consume();
    	}
	}
	private void timeKeyPress(KeyEvent key) {
		if(KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
    		key.consume();
    	}
	}
	private void priceKeyPress(KeyEvent key) {
		if(KeyCode.ENTER == key.getCode()) {
			countSpn.requestFocus();
    		key.consume();
    	}
	}
	private void qtyKeyPress(KeyEvent key) {
		if(KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		} else if(KeyCode.ENTER == key.getCode()) {
			order();
    		key.consume();
    	}
	}
	
	
	private void initSecurity() {
		// Only the "SBFWD" items are loaded. When the reference data changes, refs and the full
		// suggestion set are replaced, while codeList and mlist keep the rows built here.
		refs = ref.getItems(new String[] {"SBFWD"});
		ref.changedProperty().addListener((ob, old, now) -> {
			refs = ref.getItems(new String[] {"SBFWD"});
			suggest.setAllSuggestions(refs);
		});
		// Only StdBondForward items with status "B" become initial suggestions and deal-market
		// rows.
		for (RefItem ref : refs) {
			if (ref instanceof StdBondForward) {
				StdBondForward std = (StdBondForward) ref;
				if (std.getStatus().equals("B")) {
					codeList.add(ref);
				}
			}
		}
		codeList.forEach(data->{
			mlist.add(new XBondDealMarketItem(data.getMarket(), data.getCode()));
		});
		
		suggest.addPossibleSuggestions(codeList);
		
		auto =Search.bindAutoCompletion(txtCode, suggest,of.create(SecConverter.class));
		// On each autocompletion change, model.refItem is taken from txtCode's userData, which
		// lstnTxtcode sets for table picks. The name label follows it, and the depth is reloaded
		// through onRefItemChange.
		auto.changedProperty().addListener((ob,old,now)->{
			model.refItem = (StdBondForward)  txtCode.getUserData();
			if(model.refItem != null)
				lbName.setText(model.refItem.getName());
			else 
				lbName.setText("");
			onRefItemChange();

		});
		
		txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*", 12));

	}
	
	/**
	 * Clears the depth, then loads the selected instrument's item from marketDataModel's map. It
	 * subscribes first when that instrument has no map entry yet. The inner key is the market
	 * followed by the code, with no separator. Negative-priced levels are blanked and the
	 * own-order overlay is rebuilt; with no instrument, only the overlay step runs, and it returns
	 * early.
	 */
	private void onRefItemChange() {
		
		mktItem.clear();
		if(model.refItem !=null) {
		RefItem ref = model.refItem;
			Map<String, MarketItem> map = marketDataModel.getMapInfo()
					.get(ref);
			if (map == null) {
				marketDataModel.subMarketItem(ref);
			}
			String mKey = ref.getMarket()+ref.getCode();
			MarketItem item = marketDataModel.getMapInfo().get(ref).get(mKey);
			mktItem.setRefItem(ref);
			mktItem.update(item);
			updateHandicapInfo(mktItem.getListBuyHandicap());
			updateHandicapInfo(mktItem.getListSellHandicap());
			resetMarketOrder();
		}else {
			resetMarketOrder();
		}
	}

	/**
	 * Clearing a level makes isClear true, so every cell factory below renders it blank instead of
	 * showing a negative price.
	 */
	private void updateHandicapInfo(ObservableList<HandicapInfo> infos) {
		for(HandicapInfo info : infos) {
			if(info.getPrice()<0) {
				info.clear();
			} 
		}
	}
	
	// quantities are displayed in units of ten million
	private void setNum(MarketItem mi) {
		ObservableList<HandicapInfo> listBuy = mi.getListBuyHandicap();
		for(HandicapInfo buy : listBuy) {
			buy.setSumQtyStr(buy.getSumQty() / 10000000+"");
			buy.setCountStr(buy.getCount() / 10000000+"");
			buy.setOrderStr(buy.getOrder()+"");
		}
		ObservableList<HandicapInfo> listSell = mi.getListSellHandicap();
		for(HandicapInfo sell : listSell) {
			sell.setSumQtyStr(sell.getSumQty() / 10000000+"");
			sell.setCountStr(sell.getCount() / 10000000+"");
			sell.setOrderStr(sell.getOrder()+"");
		}
	}
	/**
	 * The model is updated at once, and the button's text and colour change on the FX queue:
	 * selling shows "卖出" without btnRed, buying shows "买入" with btnRed.
	 */
	protected void onBSChange(Boolean old, Boolean now) {
		model.setBuy(now);
		Platform.runLater(()->{
			
			
			if (sellRadio.isSelected()) {
				btnOrd.setText("卖出");
				CssUtils.removeStyleClass(btnOrd, "btnRed");
			} else {
				btnOrd.setText("买入");
				CssUtils.addStyleClass(btnOrd, "btnRed");
			}
			
		});

	}
	/**
	 * Handler for the order button; it does the same as Enter in the count spinner.
	 */
	@FXML public void submit() {
		order();
    }
	
	/**
	 * Checks the time format, a non-zero count, a count of at most 99, a non-empty non-zero price,
	 * and an end time not before now. It then fills the model through sendMessage, asks for
	 * confirmation when the user preference says so, and submits. Each failure shows an alert or
	 * the end-time label and stops before submit.
	 */
	public void order() {
		if (!StringUtils.patternCheck("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3])):(([0-9]{0,1})|([0-5][0-9]))$",txtTime.getText())){
			alert.alert(AlertType.ERROR, "有效时间格式不正确, 例 19:00");
				return;
		}
		if(countSpn.getEditor().getText().isEmpty() || Double.valueOf(countSpn.getEditor().getText())==0) {
    		alert.alert(AlertType.ERROR, "数量不能为0");
    		return;
    	}
		if(Double.valueOf(countSpn.getEditor().getText())>99) {
    		alert.alert(AlertType.ERROR, "买卖数量不能超过99(千万)");
    		return;
    	}
    	// An empty price field is rejected here before Double.valueOf reads it.
    	if(priceSpn.getEditor().getText().isEmpty() || Double.valueOf(priceSpn.getEditor().getText())==0) {
    		alert.alert(AlertType.ERROR, "价格不能为0");
    		return;
    	}
    	
		// getInt maps an empty hour to 0, so ":30" splits into "" and "30" and gives an end of 30
		// minutes.
		String [] time = txtTime.getText().split(":");
		int end = (getInt(time[0])*60)+getInt(time[1]);
    	Calendar calender = Calendar.getInstance();
		int hour = calender.get(Calendar.HOUR_OF_DAY);
		int minuter = calender.get(Calendar.MINUTE);
		
		if(end < (hour*60)+minuter) {
			lbEndErr.setText("结束时间不能小于当前系统时间");
			return;
		}
		
		// sendMessage validates again and copies the fields into the model. When a check fails
		// it leaves messageReady unset, and order() stops before confirming.
		sendMessage();
		if(!messageReady) return;
    	
    	try {
    		
			// A dialog result other than OK cancels the order silently; an MException from
			// building or showing the dialog is reported, and the order is not sent.
			if(preModel.isPopBeforeOrder()) {

				StdBondEntrustConfirmDialog  obj = of.create(StdBondEntrustConfirmDialog.class);
				obj.setRefItem(model.refItem);
				obj.setUnit("元");
				obj.setList(model.getEntrustList());
				MxDialog dialog = df.create(obj,"下单确认");
				ButtonType bt = dialog.launch();
				if (bt != ButtonType.OK) {
					return ;
				} 
			} 
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
			return;
		}
		
		try {
			// A failed submit is shown and logged; the entry fields keep their values so the user
			// can retry.
			model.submit();
			alert.alert(Alert.AlertType.INFORMATION, "下单成功");
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
		}
    }
	/**
	 * Repeats the checks that order() makes, except for the zero-price check, and adds a check
	 * that an instrument is chosen. It then copies the code, time, flags and count into the model.
	 * The price is not copied, because initSpn binds it to model.priceProperty.
	 */
	private void sendMessage() {
		messageReady = false;
		if(model.refItem == null) {
    		alert.alert(AlertType.ERROR, "输入的代码无效");
    		return;
    	}
		if (!StringUtils.patternCheck("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3])):(([0-9]{0,1})|([0-5][0-9]))$",txtTime.getText())){
			alert.alert(AlertType.ERROR, "有效时间格式不正确, 例 19:00");
				return;
		}
		if(countSpn.getEditor().getText().isEmpty() || Double.valueOf(countSpn.getEditor().getText())==0) {
    		alert.alert(AlertType.ERROR, "数量不能为0");
    		return;
    	}
		if(priceSpn.getEditor().getText().isEmpty()) {
    		alert.alert(AlertType.ERROR, "金额不能为0");
    		return;
    	}
		if(Double.valueOf(countSpn.getEditor().getText())>99) {
    		alert.alert(AlertType.ERROR, "买卖数量不能超过99(千万)");
    		return;
    	}
		String [] time = txtTime.getText().split(":");
		int end = (getInt(time[0])*60)+getInt(time[1]);
    	Calendar calender = Calendar.getInstance();
		int hour = calender.get(Calendar.HOUR_OF_DAY);
		int minuter = calender.get(Calendar.MINUTE);
		
		if(end < (hour*60)+minuter) {
			lbEndErr.setText("结束时间不能小于当前系统时间");
			return;
		}
		model.setSecurity(txtCode.getText());
		// Seconds and milliseconds are appended, so "19:00" is sent as "19:00:00.000".
		model.setTime(txtTime.getText()+":00.000");

		MxNode ocFlag = cmbOcFlag.getSelectionModel().getSelectedItem();
		model.setOcFlagString(ocFlag.getValue());
		String type = cmbType.getSelectionModel().getSelectedItem().getValue();
		model.setOrderTypeString(type);
		

		model.setCount(Integer.valueOf(countSpn.getEditor().getText()));
		messageReady = true;
	}
	
	public RefItem getValidRef() {
		return model.getValidRef();
	}
	/**
	 * Returns 0 for an empty string and otherwise lets StringUtils.parseInt read the text.
	 */
	protected int getInt(String txt) {
		return "".equals(txt)?0:StringUtils.parseInt(txt);
	}
	
	private void createTableview() {
		
		// The sell label counts down from the table size: with five rows, the top row gets "卖"
		// plus the Chinese numeral for 5. Buy labels count up from 1. Both use indexOf on each
		// table's own item list.
		indexSell.setCellValueFactory(cell->new ReadOnlyStringWrapper("卖"+StringUtils.numToChinese(tableMktSell.getItems().size()-tableMktSell.getItems().indexOf(cell.getValue()))+""));
		indexBuy.setCellValueFactory(cell->new ReadOnlyStringWrapper("买"+StringUtils.numToChinese(tableMktBuy.getItems().indexOf(cell.getValue())+1)+""));
		
		mktBuyPrice.setCellValueFactory(cell->cell.getValue().priceStrProperty());
		mktSellPrice.setCellValueFactory(cell->cell.getValue().priceStrProperty());
		mktBuyPrice.setCellFactory(cell->new PriceCell(true)) ;
		mktSellPrice.setCellFactory(cell->new PriceCell(false));
		
		mktBuyYield.setCellValueFactory(cell->cell.getValue().sumQtyStrProperty());
		mktSellYield.setCellValueFactory(cell->cell.getValue().sumQtyStrProperty());
		mktBuyYield.setCellFactory(cell->new QtyCell());
		mktSellYield.setCellFactory(cell->new QtyCell());
		
		colSellCount.setCellValueFactory(cell->cell.getValue().countStrProperty());
		colBuyCount.setCellValueFactory(cell->cell.getValue().countStrProperty());
		colSellCount.setCellFactory(cell->new QtyCell());
		colBuyCount.setCellFactory(cell->new QtyCell());
		
		colSelfSellCount.setCellValueFactory(cell->cell.getValue().orderStrProperty());
		colSelfBuyCount.setCellValueFactory(cell->cell.getValue().orderStrProperty());
		colSelfSellCount.setCellFactory(cell->new SelfQtyCell());
		colSelfBuyCount.setCellFactory(cell->new SelfQtyCell());
		
		// The count columns are removed from both depth tables, so only price, quantity and
		// own-order columns are shown.
		tableMktSell.getColumns().remove(colSellCount);
		tableMktBuy.getColumns().remove(colBuyCount);
		tableMktSell.setPlaceholder(new Label());
		tableMktBuy.setPlaceholder(new Label());
		
		// Clicking a depth level prefills an order against it: a bid level selects sell, an ask
		// level selects buy.
		tableMktBuy.getSelectionModel().selectedItemProperty()
				.addListener((ob,old,now)->onItemBuySelected(true,now));
		tableMktSell.getSelectionModel().selectedItemProperty()
				.addListener((ob,old,now)->onItemSellSelected(false,now));
		tableMktBuy.setItems(mktItem.getListBuyHandicap());
		// The sell table shows a sorted view in which a higher index comes first, so the level
		// furthest from the spread is at the top and level 1 sits next to the buy table.
		tableMktSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex()?-1:1));
	}
	
	/**
	 * Shows a count, leaving it blank for empty cells, the -1 marker, rows with no item, or
	 * cleared levels.
	 */
	class HandicapCountCell extends TableCell<HandicapInfo, Number>{
		private static final int INVALID_COUNT = -1;

		@Override
		public void updateItem(Number item, boolean empty) {
			if (empty || item.longValue() == INVALID_COUNT
							|| getTableRow().getItem()==null 
							|| getTableRow().getItem().isClear()) {
				setText(null);
			} else {
				setText(item+"");
			}
		}
	}
	
	/**
	 * Shows the own-order total for a level, on pink when the level is marked as self and yellow
	 * otherwise. A value of 0 or the -1 marker set by resetMarketOrder renders blank.
	 */
	public class SelfQtyCell extends TableCell<HandicapInfo, String> {
		
		SelfQtyCell() {
			
		}
		@Override
		public void updateItem(String item, boolean empty) {
			if ( empty || item.isEmpty() || getTableRow().getItem()==null || getTableRow().getItem().isClear()) {
				setText(null);
			} else {
				HandicapInfo handiInfo =  getTableRow().getItem();
				if(handiInfo.isSelf() == true) {
					CssUtils.makePink(this);
				}else {
					CssUtils.makeYellow(this);
				}
				double price = Double.parseDouble(item);
				if(price > 0) {
					setText(String.format("%.4f", price));
				}else {
					setText(null);
				}
			}
		}
	}
	/**
	 * Shows a positive quantity with four decimals; empty, cleared or non-positive values render
	 * blank.
	 */
	public class QtyCell extends TableCell<HandicapInfo, String> {
		
		QtyCell() {
			
		}
		@Override
		public void updateItem(String item, boolean empty) {
			if ( empty || item.isEmpty() || getTableRow().getItem()==null || getTableRow().getItem().isClear()) {
				setText(null);
			} else {
				double price = Double.parseDouble(item);
				if(price > 0) {
					setText(String.format("%.4f", price));
				}else {
					setText(null);
				}
			}
		}
	}
	
	/**
	 * Colours a price by who is quoting it. If the level has trader ids, it turns pink when they
	 * include TraderModel.traderId and yellow otherwise; with none, it uses the fall colour on the
	 * sell side and the rise colour on the buy side. For example, ",T1,T2" splits into "", "T1"
	 * and "T2" before the lookup.
	 */
	public class PriceCell extends TableCell<HandicapInfo, String> {
		private boolean buy = false;
		
		PriceCell(boolean buy) {
			CssUtils.priceTag(this);
			this.buy = buy;
		}
		@Override
		public void updateItem(String item, boolean empty) {
			if ( empty || item.isEmpty() || getTableRow().getItem()==null || getTableRow().getItem().isClear()) {
				setText(null);
			} else {
				HandicapInfo handiInfo =  getTableRow().getItem();
				double price = Double.parseDouble(item);
				String traderId = handiInfo.getTraderId();
				String [] split = traderId.split(",");
				if(!StringUtils.isEmpty(traderId)) {
					List<String> list = Arrays.asList(split);
					if(list.contains(TraderModel.traderId)) {
						CssUtils.makePink(this);
					}else {
						CssUtils.makeYellow(this);
					}
				}else if(buy == false)CssUtils.makeFall(this);
				else CssUtils.makeRise(this);
				
				if(price > 0) {
					String txt = String.format("%.3f", price);
					setText(txt);
				}else {
					setText(null);
				}
			}
		}
	}
	

	// adds the remaining quantity of own unfinished orders to each matching price level
	private synchronized void resetMarketOrder() {
		// Works only when txtCode still shows the code loaded into mktItem. It first sets each
		// level's order to -1, and levels priced at -1 keep it so they render blank. Other levels
		// restart at 0 and add orderQty minus cumQty for each matching order. For example, orders
		// of 30 with 10 filled and 20 with 0 filled at the level price give 40.
		if(mktItem.getRefItem() == null) return;

		if(txtCode.getText().equals(mktItem.getRefItem().getCode()) && !mktItem.getRefItem().getCode().isEmpty()) {
			long start = System.currentTimeMillis();
			synchronized (unfinishedModel.getObList()) {
				orders.clear();
				orders.addAll(unfinishedModel.getObList().getList());
			}
			for(HandicapInfo info:mktItem.getListSellHandicap()) {
				info.setOrder(-1);
				if(info.getPrice() == -1) continue;
				info.setOrder(0);
				if(orders!=null &&!orders.isEmpty()) {
					for(ObSingleOrderXswapBond order:orders) {
						if(!order.getSecurityId().equals(txtCode.getText())) continue;
						// Only orders whose raw side is "81" count toward sell levels; the buy
						// loop below uses "80". Each new trader id is appended after a comma, so
						// the list starts with an empty entry.
						if(order.getPrice() == info.getPrice() && "81".equals(order.getSide().getRaw())) {
							if(StringUtils.isEmpty(info.getTraderId())|| !info.getTraderId().contains(order.getTraderId())) {
								info.setTraderId((StringUtils.isEmpty(info.getTraderId())?"":info.getTraderId())+","+order.getTraderId());
							}
							info.setSelf(true);
							double count = info.getOrder()+ order.getOrderQty()-order.getCumQty();
							info.setOrder((int) count);
						}else continue;
					}
				}
			}
			for(HandicapInfo info:mktItem.getListBuyHandicap()) {
				info.setOrder(-1);
				if(info.getPrice() == -1) continue;
				info.setOrder(0);
				if(orders!=null &&!orders.isEmpty()) {
					for(ObSingleOrderXswapBond order:orders) {
						if(!order.getSecurityId().equals(txtCode.getText())) continue;
						if(order.getPrice() == info.getPrice() && "80".equals(order.getSide().getRaw())) {
							if(StringUtils.isEmpty(info.getTraderId())|| !info.getTraderId().contains(order.getTraderId())) {
								info.setTraderId((StringUtils.isEmpty(info.getTraderId())?"":info.getTraderId())+","+order.getTraderId());
							}
							info.setSelf(true);
							double count = info.getOrder()+ order.getOrderQty()-order.getCumQty();
							info.setOrder((int) count);
						}else continue;
					}
				}
			}
			logger.error("resetMarketOrder耗时："+(System.currentTimeMillis() - start));
		}
		// Runs even when the code check above fails, so the display strings still follow the
		// latest quantities.
		setNum(mktItem);
    }
	
	/**
	 * Clearing the selection afterwards on the FX queue lets a second click on the same level fire
	 * the listener again.
	 */
	private void onItemBuySelected(boolean b,HandicapInfo now) {
		if(now != null) {
			priceSpn.getEditor().setText(now.getPriceStr());
			countSpn.getEditor().setText(now.getSumQtyStr());
			sellRadio.setSelected(true);
		}
		Platform.runLater(()->clearSelection());
	}

	private void onItemSellSelected(boolean b, HandicapInfo now) {
		if(now != null) {
			priceSpn.getEditor().setText(now.getPriceStr());
			countSpn.getEditor().setText(now.getSumQtyStr());
			buyRadio.setSelected(true);
		}
		Platform.runLater(()->clearSelection());
	}
	
	/**
	 * Clears both tables so neither keeps a highlighted level after its values are copied into the
	 * entry fields.
	 */
	private void clearSelection() {
		tableMktBuy.getSelectionModel().clearSelection();
		tableMktSell.getSelectionModel().clearSelection();
	}
	/**
	 * initSpn reads the price spinner through this getter when it attaches the arrow-key handler.
	 */
	public Spinner<Double> getPriceSpn() {
		return priceSpn;
	}
	public void setPriceSpn(Spinner<Double> priceSpn) {
		this.priceSpn = priceSpn;
	}
	public Spinner<Integer> getCountSpn() {
		return countSpn;
	}
	public void setCountSpn(Spinner<Integer> countSpn) {
		this.countSpn = countSpn;
	}
}

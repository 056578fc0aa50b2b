/*
 * Drives a JavaFX order-instruction panel for XHKG-market securities: a code field with
 * autocompletion, buy/sell/short radios, price, quantity, percentage and money inputs, a buy/sell
 * handicap table and a tree of fund and security accounts. initialize() sets the market, takes the
 * shared MarketItem from the model and registers listeners before it builds controls, the market
 * table and the account tree, in that order. A code arriving from typing, the algo tab or a
 * TRADE_PANEL_SET_CODE event always ends in doChange, which resets the MarketItem, the inputs and
 * the default price. order() validates and may show a confirmation dialog, then submitOrder()
 * hands the account tree to the model and clears the quantity according to saveNum. The normal and
 * algo tabs share one model and keep code, side and user data in step through the tabChange flag.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.utils.JAXB;
import cms.tmx.core.utils.PageXml;
import cms.tmx.core.utils.XmlConfig;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.models.regular.InstructionHkBaseModel;
import cms.tmx.instructions.models.regular.UserPreCtrlHk;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.neeq.view.NeeqEntrustConfirmDialog;
import cms.tmx.query.current.models.HkwolunUnfinishedOrderModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.api.ITradePart;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.INewRefMng;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Base panel whose protected hooks (cmbTifDisable, txtCodeDisable, offerWayDisableBind,
 * isAutotrophy, acctTreeSupplement, doAction, setPriceUnit, checkQuota) are empty or minimal here
 * and can be overridden to change layout or submission.
 */
public class InstructionHkBasePart extends MxPart implements ITradePart {
	/**
	 * Receives algoNode's content as the last step of initialize(); algoNode shares this panel's
	 * model through setBaseModel.
	 */
	@FXML protected HBox hboxAlgo;
	@Inject public AlgoNodeInstructionHk algoNode;
	
    @FXML protected TabPane tabPane;
    @FXML protected Tab tabNormal;
    @FXML protected Tab tabAlgo;
    
    /**
     * Both index columns get value factories in createMarketTable but are then removed from their
     * tables, so they are not displayed.
     */
    @FXML private TableColumn<String, String> indexBuy;
    @FXML private TableColumn<String, String> indexSell;
    @FXML protected ComboBox<MxNode> cmbTif;
    /**
     * Limited by SecFilter to letters and digits and bound both ways to model.securityProperty(),
     * so setting the text also changes the model's security.
     */
    @FXML protected TextField txtCode;

    @FXML protected GridPane gridPanel;
    @FXML private Label lbName;
    @FXML protected Label lbSide;
    @FXML protected RadioButton buyRadio;
    @FXML protected RadioButton sellRadio;
    @FXML protected RadioButton sellShortRadio;
    @FXML protected StackPane stkPaneCommon;
    /**
     * Quantity strategy; by the raw values in initControls, "1" enables the share spinner and the
     * common-quantity row, "2", "3" and "4" show the percentage box, and "5" shows the money box.
     */
    @FXML protected ComboBox<MxNode> countStg;
    /**
     * The raw value picks which of the four sub-combos below is visible (see hideShow) and, with
     * the limited sub-type, whether the price spinner is enabled.
     */
    @FXML protected ComboBox<MxNode> cmbPriceType;
    @FXML protected ComboBox<MxNode> cmbPriceTypeLimited;
    @FXML protected ComboBox<MxNode> cmbPriceTypeMkt;
    @FXML protected ComboBox<MxNode> cmbPriceTypeBidAsk;
    @FXML protected ComboBox<MxNode> cmbPriceTypeAfterHours;   
    
    @FXML protected Spinner<Double> priceSpn;
    @FXML protected Label lbUnit;
    @FXML protected Spinner<Integer> quantitySpn;
    @FXML private Label lbPer;
    @FXML private Label lbPerSymbol;
    @FXML private TextField txtPerCount;
    @FXML protected Spinner<Double> moneySpn;
    @FXML private Label lbRate;
    /**
     * Shows model.priceUnit() for the current price text, recomputed by scaleAndUnit on every
     * price edit.
     */
    @FXML protected Label lbOfferPrice;
    /**
     * Holds the security's buy unit as text; order() parses it back as the divisor for the
     * lot-multiple check, and doChange empties it when no reference item is found.
     */
    @FXML private Label lbOfferCount;    
    @FXML protected Label lbLatest;
    @FXML protected Label lbNewPrice;
    
    @FXML protected TreeTableView<CcsAccountDistribution> acctTreeTable;
    @FXML private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
    @FXML protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> counterCol;
    @FXML protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> assetCol;    
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> weightCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> amountCol;
    @FXML protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;
    @FXML protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
    @FXML protected TreeTableColumn<CcsAccountDistribution, String> productCol;
    
    /**
     * These labels are only exposed through the public getters near the end; no method of this
     * class writes to them.
     */
    @FXML private Label lbCountOne;
    @FXML private Label lbCountTwo;
    @FXML private Label lbCountThree;
    @FXML private Label lbCountFour;
    @FXML protected Label lbCountFive;
    @FXML protected Label lbCountSix;
    @FXML protected Label lbCountSeven;
    @FXML protected Label lbCountEight;
    @FXML private Label lbAmountOne;
    @FXML private Label lbAmountTwo;
    @FXML private Label lbAmountThree;
    @FXML private Label lbAmountFour;
    @FXML private Label lbTotalOne;
    @FXML private Label lbTotalTwo;
    @FXML private Label lbTotalThree;
    @FXML private Label lbTotalFour;
    @FXML private Label lbCanbuyOne;
    @FXML private Label lbCanbuyTwo;
    @FXML private Label lbCanbuyThree;
    @FXML private Label lbCanbuyFour;
    @FXML private Label lbCansellOne;
    @FXML private Label lbCansellTwo;
    @FXML private Label lbCansellThree;
    @FXML private Label lbCansellFour;
    @FXML private HBox hboxCounts;
    @FXML private Label priceMag;
    @FXML private Label amtMag;
    @FXML private Label qtyMag;
    @FXML private HBox hboxPer;    
    @FXML private HBox hboxMoney;
    @FXML private HBox hboxCommAmount;
    @FXML private HBox hboxTotalAsset;
    @FXML private HBox hboxCanbuy;
    @FXML private HBox hboxCansell;
    
    @FXML private TableView<HandicapInfo> tableHKMarketSell;
    @FXML private TableColumn<HandicapInfo, String> mktSellPrice;
    @FXML private TableColumn<HandicapInfo, Number> colSellCount;
    @FXML private TableColumn<HandicapInfo, Number> colSellCount1;
    @FXML private TableColumn<HandicapInfo, Number> colSellOrder;
    @FXML private TableColumn<HandicapInfo, Number> colBuyOrder;
    @FXML private TableView<HandicapInfo> tableHKMarketBuy;
    @FXML private TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML private TableColumn<HandicapInfo, Number> colBuyCount;
    @FXML private TableColumn<HandicapInfo, Number> colBuyCount1;
    
    /**
     * Profit and loss columns and summary labels are filled only when isAutotrophy() returns true;
     * otherwise checkIsAutotrophy removes them.
     */
    @FXML private TreeTableColumn<CcsAccountDistribution, String> accntNameCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> posiCapitalCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> buyCostCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> floatPlCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> realPlCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> totalPlCol;
    @FXML private HBox hbSum;
    @FXML private Label lbNum;
    @FXML private Label lbPosiAmt;
    @FXML private Label lbPosiCapital;
    @FXML private Label lbFloatPL;
    @FXML private Label lbRealPl;
    @FXML private Label lbTotalPl;
    
    @FXML protected Button btnOrder;  
    @FXML protected CheckBox checkBoxModify;
    /**
     * Makes the three side radios exclusive; when leaving the normal tab the selected toggle's id
     * is handed to algoNode.
     */
    private ToggleGroup group = new ToggleGroup();

    @Inject @Named(MxDict.CORE_EVENT) protected MEvent eCore;
    @Inject protected INewRefMng refMng;
    @Inject protected MEventService es;
    @Inject protected MxAlert alert;
    @Inject protected MObjFactory of;
    @Inject protected InstructionHkBaseModel model;
	@Inject protected UserPreCtrlHk preModel;
	@Inject protected DialogFactory df;
	@Inject protected UserPreOrderTips setTips;
	@Inject protected IUIService uiService;
	
	static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected"); 
    static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
 
	/**
	 * Written to lbName by check() when the reference item is missing, has an empty name, or the
	 * model reports no valid reference.
	 */
	private static final String INVALID_CODE = "无效代码";
	/**
	 * Same object as model.getMI(); it must be assigned before initListenerUnfinish and
	 * createMarketTable, which both dereference it.
	 */
	protected MarketItem mktItem;
	private SecConverter secCvt;
	/**
	 * Prefix of the confirmation dialog title and of result messages; when empty the title falls
	 * back to "下单确认".
	 */
	protected String confirmSymbol="";
	
	/**
	 * Ensures the default price is filled at most once per valid security change; doChange resets
	 * it to false before calling setPrePrice.
	 */
	protected boolean priceSettle=false;
	/**
	 * Starts from the user preference in initialize() and may be overwritten by the saved page's
	 * ordMessage flag in initPage.
	 */
	boolean orderMessage = true;//快速交易单,下单验证
	/**
	 * Defaults to true; initialize() restores saved page settings and sends the multi-open request
	 * only while it is true and the instruct type is "0".
	 */
	private boolean isUSA = true;

	protected ObSimpleInstruction instruction = null;
	
	@Inject private HkwolunUnfinishedOrderModel unfinishedModel;
	@Inject private ExecutorService exe;
	@Inject private JAXB jaxb;
	/**
	 * Unfinished orders grouped by instrument security id, rebuilt from scratch on every
	 * listenerUnfinish call.
	 */
	protected Map<String, List<CcsOrder>> map ;
	private String market;
	/**
	 * Compared with the text after '=' in saved page ids by initPage and xmlAcc.
	 */
	private String partId;
	/**
	 * Set by xmlAcc when a saved page matches this panel; openMulti then sends nothing.
	 */
	protected boolean childPage = false;
	/**
	 * Loaded from the saved page; when true, clearCountCheck keeps the entered quantity after a
	 * submission.
	 */
	protected boolean saveNum = false;
	public AtomicBoolean initFinished = new AtomicBoolean(false);
	
	/**
	 * Fires on either MarketItem or unfinished-order changes and moves to the FX thread before
	 * regrouping and recounting. Example: two unfinished orders at 10.0, one of 1000 with 200
	 * filled and one of 500 unfilled, give the 10.0 level an order count of 1300.
	 */
	private InvalidationListener listenerUnfinish = ob -> Platform.runLater(() -> {
		List<CcsOrder> list = unfinishedModel.getList();
		map = list.stream().collect(Collectors.groupingBy(t->t.getInstrument().getSecId()));
		MonitOnRefChange();
	});
	
	/**
	 * Price control; its scale is replaced by the security's scale in doChange and its unit by
	 * model.priceUnit in scaleAndUnit.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	/**
	 * Quantity control; changeUnit replaces its unit with the security's buy unit or a bond-mode
	 * multiple of it.
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);
	
	/**
	 * One suggestion source shared by both autocompletions; the refMng listener replaces its items
	 * whenever the reference data changes.
	 */
	protected SecSuggest spCode = new SecSuggest();
	protected AutoCompletion<RefItem> autoCompletionNormal;
	protected AutoCompletion<RefItem> autoCompletionAlgo;
	/**
	 * Handles TRADE_PANEL_SET_CODE. It ignores the event for instruct types "2" and "3", before
	 * both autocompletions exist, and for markets outside HKUSA_MARKET; otherwise it loads the
	 * code, account, side and count into the active tab.
	 */
	private MEventHandler hSetPst = event -> {
		if("2".equals(model.getAccDisModel().getInstructType())||"3".equals(model.getAccDisModel().getInstructType())) {
			return;
		}
		if(autoCompletionAlgo == null || autoCompletionNormal == null) {
			return;
		}
		String market = event.getStr(MxDict.T_MARKET);
		if(!BsDict.HKUSA_MARKET.contains(market)) {//不在港美股的市场中
			return;
		}
		MxNode node = MxNodeFactory.create("hk_market_code", "XHKG");
		node.setRaw(event.getStr(MxDict.T_MARKET));
		String secCode = event.getStr(MxDict.SEC_CODE);
		txtCode.setText(secCode);
		// The category key joins "STOCK" with this panel's market, e.g. "STOCKXHKG", while the
		// event's market is passed as the second argument.
		RefItem item = refMng.getItem("STOCK"+getMarket(),market,secCode);
		txtCode.setUserData(item);
		//设置默认的账户
		model.setPstAcct(event.getStr(MxDict.SEC_ACCOUNT), event.getStr(MxDict.T_MARKET));
		sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
		// The active tab decides which field and autocompletion receive the code; onSecurityChange
		// then copies the text into the other tab's field.
		if(tabAlgo.isSelected()) {
			autoCompletionAlgo.setChange(secCode);
			onSecurityChange(algoNode.getTxtCode(), secCode);
		} else {
			autoCompletionNormal.setChange(secCode);
			onSecurityChange(txtCode, secCode);
		}
		// Must follow onSecurityChange, because doChange clears the quantity editor and would wipe
		// a count set earlier.
		model.setCount(event.getLong(MxDict.COUNT));
		// The price is preset from the first buy level of this code once its handicap has
		// arrived, in onMktItemChange.
		presetBidCode = secCode;
	}; 
	
	@Inject
	public InstructionHkBasePart() {
	}
	
	/**
	 * The first query waits 15 seconds on the executor; if the sleep is interrupted the error is
	 * logged and the query still runs.
	 */
	public void initListenerUnfinish() {
		mktItem.changedProperty().addListener(listenerUnfinish);
		unfinishedModel.changedProperty().addListener(listenerUnfinish);
		exe.execute(()->{
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e) {
				logger.error("初始化交易面板查询委托失败",e);
			}
			unfinishedModel.query();
		});
	}
	
	/**
	 * Works only when the code field equals the MarketItem's non-empty reference code. Every sell
	 * and buy level's order count is reset to 0, then the remaining quantity (orderQty minus
	 * cumQty) of each unfinished order with exactly that price is added.
	 */
	private void MonitOnRefChange(){
		if(mktItem.getRefItem() == null || !txtCode.getText().equals(mktItem.getRefItem().getCode())){
			return ;
		}
		if(mktItem.getRefItem().getCode().isEmpty()){
			return ;
		}
		// The map is looked up by the reference item's code; a null or empty result leaves every
		// level at 0.
		List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
		for(HandicapInfo info : mktItem.getListSellHandicap()){
			info.setOrder(0);
			if(orders == null || orders.isEmpty()){
				continue;
			}
			for(CcsOrder order : orders){
				if(order.getPrice() == info.getPrice()){
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		for(HandicapInfo info : mktItem.getListBuyHandicap()){
			info.setOrder(0);
			if(orders == null || orders.isEmpty()){
				continue;
			}
			for(CcsOrder order : orders){
				if(order.getPrice() == info.getPrice()){
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
	}
	
	/**部件显示回调*/
	public void onShowEvent(MEvent event){}
	
	@PreDestroy
	private void close(){
		refMng.changedProperty().removeListener(listener);
		es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
		mktItem.changedProperty().removeListener(listenerUnfinish);
		unfinishedModel.changedProperty().removeListener(listenerUnfinish);
	}
	
	/**
	 * Blanks every saved page id and writes the XML back; initPage and xmlAcc stop at the first
	 * empty id, so afterwards no saved page matches any panel.
	 */
	public void clearPageId(){
		XmlConfig formXML = jaxb.getFormXML();
		List<PageXml> pages = formXML.getPage();
		for(PageXml page : pages){
			page.setPageId("");
		}
		jaxb.writeXML();
	}
	
	@FXML 
	public void initialize() {
		orderMessage = preModel.isPopBeforeOrder();
		setMarket("XHKG");
		algoNode.setBaseModel(model);
		mktItem = model.getMI();
		initListenerUnfinish();
		// Both handlers update controls, so they are deferred to the FX application thread with
		// Platform.runLater.
		mktItem.refItemProperty().addListener((InvalidationListener) ob->{
			Platform.runLater(()->onRefChange());});
		mktItem.changedProperty().addListener((InvalidationListener) ob->{
			Platform.runLater(()->onMktItemChange());});
		refMng.changedProperty().addListener(listener);
		
		initUserPre();
		initControls();
		createMarketTable();	
		createAcctTree();
		
		// initPage runs before openMulti because it sets childPage, which openMulti checks.
		if(isUSA() && "0".equals(model.getAccDisModel().getInstructType())) {
			initPage();
			openMulti();
		} 
		// Subscribed only after initControls has created the autocompletions that hSetPst uses.
		es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
		hboxAlgo.getChildren().add(algoNode.getContent());
	}

	/**
	 * Sends UI_NAVIGATE_MULTI_OPEN_HK with a fixed part id only when the form XML exists and this
	 * panel has not been recognised as a child page.
	 */
	private void openMulti() {
		String id = "cms.tmx.stock.cp.hk.trade.instruction";
		MEvent event = new MEvent();
		event.putStr(MxDict.PART_NAME, "自定义面板");
		event.putStr("id", id);
		XmlConfig formXML = jaxb.getFormXML();
		logger.info("港股xml："+formXML);
		if(formXML==null){
			return;
		}
		if(childPage){
			//儿子不发
			return;
		}
		es.sendEvent(MxTopic.UI_NAVIGATE_MULTI_OPEN_HK, event);
		logger.info("港股发送多开请求");
	}
	
	/**
	 * Saved page ids have the form "<toString>=<partId>" and match on either side; e.g.
	 * "Part@1a2b=p7" matches when this.toString() is "Part@1a2b" or partId is "p7". The scan stops
	 * at the first empty id. On the first match the eight common quantities are loaded, and
	 * saveNum and orderMessage become true only for "1".
	 */
	private void initPage(){
		XmlConfig formXML = jaxb.getFormXML();
		logger.info(partId+"港股xml："+formXML);
		if(formXML==null){
			return;
		}
		element = getPartHKMap().get(this.toString());
		// xmlAcc runs first so that childPage and the saved account selection are in place before
		// the quantities are read.
		xmlAcc(formXML);
		List<PageXml> pages = formXML.getPage();
		for (PageXml page : pages) {
			if("".equals(page.getPageId())) {
				break;
			} else if (this.toString().equals(page.getPageId().split("=")[0])
					|| page.getPageId().split("=")[1].equals(partId)){
				preModel.self = true;
				preModel.getCommonQuantity()[0].set(Integer.valueOf(page.getOne()));
				preModel.getCommonQuantity()[1].set(Integer.valueOf(page.getTwo()));
				preModel.getCommonQuantity()[2].set(Integer.valueOf(page.getThree()));
				preModel.getCommonQuantity()[3].set(Integer.valueOf(page.getFour()));
				preModel.getCommonQuantity()[4].set(Integer.valueOf(page.getFive()));
				preModel.getCommonQuantity()[5].set(Integer.valueOf(page.getSix()));
				preModel.getCommonQuantity()[6].set(Integer.valueOf(page.getSeven()));
				preModel.getCommonQuantity()[7].set(Integer.valueOf(page.getEight()));
				saveNum = "1".equals(page.getSaveNum());
				orderMessage = "1".equals(page.getOrdMessage());
				break;
			}
		}
	}
	/**是否儿子页面*/
	private void xmlAcc(XmlConfig formXML){
		if(formXML==null){
			return;
		}
		List<PageXml> xml = formXML.getPage();
		for(PageXml page : xml) {
			if("".equals(page.getPageId())) {
				break;
			}
			if (!this.toString().equals(page.getPageId().split("=")[0])
					&& !page.getPageId().split("=")[1].equals(partId)) {
				continue;
			}
			childPage = true;
			String cashId = page.getCashId();
			if(cashId!=null){
				checkAcc(cashId);
			}
			break;
		}
	}
	
	/**
	 * For each key of the security distribution map, every security account whose investor id
	 * equals cashId is selected. So is each shown fund account whose external account id equals
	 * that key.
	 */
	private void checkAcc(String cashId){
		Map<String, MxTreeList<CcsAccountDistribution>> mapSecDisMxList = model.getAccDisModel().getMapSecDisMxList();
		MxTreeList<CcsAccountDistribution> accMxList = model.getAccDisModel().getAccMxList();
		mapSecDisMxList.keySet().forEach(each->{
			for(CcsAccountDistribution sub : mapSecDisMxList.get(each).getOrList()){
				if(sub.getSecAcc().getInverstorId().equals(cashId)){
					accMxList.getOrList().filtered(pd->pd.isShow()).forEach(accEach->{
						if (accEach.getAcc().getExtAccntId().equals(each)) {
							sub.setSelected(true);
							accEach.setSelected(true);
						}
					});
				}
			}
		});
	}

	/**
	 * The modify checkbox is hidden and disabled here but remains bound to
	 * model.canModifyProperty() at the end.
	 */
	protected void initControls() { 
		checkBoxModify.setVisible(false);
		checkBoxModify.setDisable(true);
		
		model.normalProperty().bind(tabNormal.selectedProperty());
		// tabChange makes the next autocompletion change event return early, so copying the code
		// between tabs does not run a second security change; the flag is shared by both
		// autocompletion listeners.
		tabNormal.selectedProperty().addListener((ob, old, now) -> {
			tabChange = true;
			if(now==false){
				algoNode.onBSChangeNormal(((RadioButton)group.getSelectedToggle()).getId());
				algoNode.txtCode.setUserData(txtCode.getUserData());
				autoCompletionAlgo.setChange(txtCode.getText());
			} else {
				buyRadio.setSelected(algoNode.buyRadio.isSelected());
				sellRadio.setSelected(algoNode.sellRadio.isSelected());
				sellShortRadio.setSelected(algoNode.sellShortRadio.isSelected());
				txtCode.setUserData(algoNode.txtCode.getUserData());
				autoCompletionNormal.setChange(algoNode.getTxtCode().getText());
			}
		});
		
		secCvt = of.create(SecConverter.class);
		spCode.setAllSuggestions(refMng.getItems("STOCK"+getMarket()));
		autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		// Each accepted suggestion runs the full security change and then refreshes both handicap
		// tables and the account tree on the FX thread.
		autoCompletionNormal.changedProperty().addListener((ob, oldV, newV) -> {
			Platform.runLater(() -> {
				if(tabChange){
					tabChange=false;
					return;
				}
				onSecurityChange(txtCode,newV);
				tableHKMarketBuy.refresh();
				tableHKMarketSell.refresh();
				acctTreeTable.refresh();
				layout();
			});
		});
		
		autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);
		autoCompletionAlgo.changedProperty().addListener((ob, oldV, newV) -> {
			Platform.runLater(() -> {
				if(tabChange){
					tabChange=false;
					return;
				}
				onSecurityChange(algoNode.getTxtCode(),newV);
				tableHKMarketBuy.refresh();
				tableHKMarketSell.refresh();
				acctTreeTable.refresh();
				layout();
			});
		});
		
		// Time-in-force follows the model both ways and is disabled; cmbTifDisable is the hook to
		// alter that.
		cmbTif.setItems(model.getTif().getNodes());
		cmbTif.valueProperty().bindBidirectional(model.tifProperty());
		cmbTif.setValue(model.getTif());
		cmbTif.setDisable(true);		
		//对项目加上这些；某些项目具体加上
		offerWayDisableBind();
		
		txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 5)));
		// Tab and Enter are intercepted before the field handles them (see codeKeyPress).
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
		txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));
		txtCode.textProperty().bindBidirectional(model.securityProperty()); 
		lbName.textProperty().bindBidirectional(model.nameProperty());
		TooltipUtil.bind(lbName);
		
		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);			
		sellShortRadio.setToggleGroup(group);			
		
		buyRadio.selectedProperty().addListener((ob, old, now) -> onBChange(old,now));
		sellRadio.selectedProperty().addListener((ob, old, now) -> onSChange(old,now));
		sellShortRadio.selectedProperty().addListener((ob, old, now) -> onSSChange(old,now));
		// Selecting buy here fires onBChange, which gives the order button its buy text and red
		// style at startup.
		buyRadio.setSelected(true);
		
		cmbPriceType.setItems(model.getPriceStg().getNodes());	
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());		
		// Any price-type change clears the price text and switches the visible sub-combo.
		cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> onPriceTypeChange());

		cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
		cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
		cmbPriceTypeLimited.valueProperty().addListener((ob, old, newV) -> onPriceTypeLimitedChange(newV));
		
		cmbPriceTypeMkt.setItems(model.getPriceTypeMktStg().getNodes());	
		cmbPriceTypeMkt.valueProperty().bindBidirectional(model.priceTypeMktStgProperty());
		
		cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());	
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());
		
		cmbPriceTypeAfterHours.setItems(model.getPriceTypeAfterHours().getNodes());
		cmbPriceTypeAfterHours.valueProperty().bindBidirectional(model.priceTypeAfterHoursProperty());
		
		ctrlPrice.ctrl(priceSpn);
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		priceSpn.getEditor().setOnMouseClicked(event->{
			preModel.selectTwoOrAllPriceDecimal();
		});
		// The price editor starts empty rather than showing the spinner's initial value.
		priceSpn.getEditor().setText("");
		
		// Both the committed value and the raw editor text trigger the unit update, so typing
		// refreshes the price unit before the value is committed.
		priceSpn.valueProperty().addListener((ob,old,newV) -> scaleAndUnit(newV+""));
		priceSpn.getEditor().textProperty().addListener((ob,old,newV) -> scaleAndUnit(newV));
		priceDisableBind();
		
		txtCodeDisable();
		cmbTifDisable();
		priceVisibleBind();

		SpinnerUtils.<Double>arrowsStyle(priceSpn);
		SpinnerUtils.<Integer>arrowsStyle(quantitySpn);
		SpinnerUtils.<Double>arrowsStyle(moneySpn);
		TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
		TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
		TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
		
		// Hook: sets the unit label to "股" here; changeUnit later replaces it by security type.
		setPriceUnit();
		ctrlCount.ctrl(quantitySpn);
		quantityDisableBind();
		
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform.runLater(()->quantityKeyPress(event)));
		quantitySpn.getEditor().setOnMouseClicked(event->quantitySpn.getEditor().selectAll());
		
		countStg.setItems(model.getCountStg().getNodes());
		// Registered before the bidirectional binding, so when the model value differs from the
		// combo's, the value copied in at binding time also reaches onCountStgChange.
		countStg.valueProperty().addListener((ob,old,now) -> onCountStgChange());
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));

		//显示股数的监听
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().is("1"), model.countStgProperty()));
		
		//显示百分比的监听
		hboxPer.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().is("3")||model.getCountStg().is("2")||model.getCountStg().is("4"), model.countStgProperty()));
		// TextFieldUtils.setLess100 is applied to the percentage box; the same box is used for
		// strategies "2", "3" and "4".
		TextFieldUtils.setLess100(txtPerCount);
		MxBindings.bindSD(txtPerCount.textProperty(), model.countPerProperty());
		
		//显示总金额的监听
		hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().getRaw().equals("5"),model.countStgProperty()));
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		
		ctrlMoney.ctrl(moneySpn);
		moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), model.moneyProperty());
		// Seeds the money editor with grouped, two-decimal text; e.g. a model money of 12345.6
		// shows as "12,345.60".
		moneySpn.getEditor().setText(String.format("%1$,.2f", model.getMoney()));
		
		// Commission amount appears for "5", total assets for "2", can-buy for "3" and can-sell
		// for "4", matching the percentage and money boxes above.
		hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().getRaw().equals("5"),model.countStgProperty()));		
		hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().getRaw().equals("2"),model.countStgProperty()));
		hboxCanbuy.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().getRaw().equals("3"),model.countStgProperty()));
		hboxCansell.visibleProperty().bind(Bindings.createBooleanBinding(()->model.getCountStg().getRaw().equals("4"),model.countStgProperty()));
		checkBoxModify.selectedProperty().bindBidirectional(model.canModifyProperty());
	}
	protected void cmbTifDisable() {
	}
	
	protected void txtCodeDisable() {
	}
	
	/**
	 * model.priceUnit is evaluated on the raw text, so partial input such as "12." is also passed
	 * through.
	 */
	private void scaleAndUnit(String newV) {		
		lbOfferPrice.setText(model.priceUnit(newV)+"");	
		ctrlPrice.setUnit(model.priceUnit(newV));
	}	
	
	@SuppressWarnings("unchecked")
	protected void createMarketTable() {
		// Buy rows are numbered from the top: the row at position 0 gets 1 in Chinese numerals.
		indexBuy.setCellValueFactory(cell -> new ReadOnlyStringWrapper("买"+StringUtils.numToChinese(tableHKMarketBuy.getItems().indexOf(cell.getValue())+1)));
		mktBuyPrice.setCellFactory(column -> new PriceCell<>(mktItem));
		mktBuyPrice.setCellValueFactory(cell -> (ObservableValue<String>) cell.getValue().priceStrProperty());
		colBuyCount.setCellFactory(column -> new HandicapCountCell<>(mktItem));
		colBuyCount.setCellValueFactory(cell -> (ObservableValue<Number>) cell.getValue().countProperty());
		colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cell -> (ObservableValue<Number>) cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> (ObservableValue<Number>) cell.getValue().orderProperty());
		tableHKMarketBuy.getColumns().remove(indexBuy);
		tableHKMarketSell.getColumns().remove(indexSell);
		TableUtils.beforeClick(tableHKMarketBuy, item->onMktItemClicked(item));
		tableHKMarketBuy.setItems(mktItem.getListHKBuyHandicap());
		tableHKMarketBuy.setPlaceholder(new Label());
		// Sell rows are numbered from the bottom: with five rows the top row gets size minus
		// position, 5 - 0 = 5, and the bottom row gets 1.
		indexSell.setCellValueFactory(cell -> new ReadOnlyStringWrapper("卖"+StringUtils.numToChinese(tableHKMarketSell.getItems().size()-tableHKMarketSell.getItems().indexOf(cell.getValue()))));
		mktSellPrice.setCellFactory(column -> new PriceCell<>(mktItem));
		mktSellPrice.setCellValueFactory(cell -> (ObservableValue<String>) cell.getValue().priceStrProperty());
		colSellCount.setCellFactory(column -> new HandicapCountCell<>(mktItem));
		colSellCount.setCellValueFactory(cell ->  (ObservableValue<Number>) cell.getValue().countProperty());
		TableUtils.beforeClick(tableHKMarketSell, item->onMktItemClicked(item));
		// Sorted by descending index so that the highest sell level appears at the top, directly
		// above the buy table.
		tableHKMarketSell.setItems(mktItem.getListHKSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
		tableHKMarketSell.setPlaceholder(new Label());
		lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
		lbNewPrice.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
		// The latest price and rate labels are visible only when the now price is non-zero and the
		// MarketItem is not cleared.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice()!=0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbNewPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice()!=0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice()!=0 && !mktItem.isClear(), mktItem.changedProperty()));	
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
		Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(lbRate.textProperty());
		lbRate.setTooltip(tooltip);
		// Change-rate updates recolour the latest price against the close price and the rate label
		// by its sign.
		mktItem.pctProperty().addListener(obs-> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});		
	}
	
	@Override
	protected void afterTableRestore(){
		canBuyCol.setVisible(true);
		canSellCol.setVisible(true);
	}

	@SuppressWarnings("unchecked")
	protected void createAcctTree() {	
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccountCollapseCell<>());
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		counterCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		counterCol.setCellFactory(column -> new CounterCell<>());
		availableCol.setCellValueFactory(data -> (data.getValue().getValue().getAcc()==null)?new SimpleDoubleProperty(0.0):data.getValue().getValue().getAcc().hkAvailableProperty());		
		availableCol.setCellFactory(column -> new MoneyCell(2));
		canBuyCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().canBuyProperty());
		canSellCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().canSellProperty());	
		canSellCol.setCellFactory(column -> new NumberTreeTableCell());
		canBuyCol.setEditable(false);//系统字段 不能编辑
		canSellCol.setEditable(false);//系统字段 不能编辑
		assetCol.setCellValueFactory(data -> (data.getValue().getValue().getAcc()==null)?new SimpleDoubleProperty(0.0):data.getValue().getValue().getAcc().assetAmtProperty());
		assetCol.setCellFactory(column -> new MoneyCell(2));
		// When the repo flag turns true the can-buy and can-sell columns are hidden, and they
		// reappear when it turns false.
		model.getAccDisModel().repoProperty().addListener((ob,old,newV) -> {
			canBuyCol.setVisible(!newV);
			canSellCol.setVisible(!newV);
		});
		
		weightCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(column -> new WeightCell(0));
		amountCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().countProperty());
		amountCol.setCellFactory(column -> new NumberTreeTableCell());		
		productCol.setCellValueFactory(data -> (data.getValue().getValue().getAcc()==null)?new SimpleStringProperty(""):data.getValue().getValue().getAcc().productNameProperty());
		checkBoxCol.setCellFactory(checkBoxFactory);
		
		acctTreeTable.setRoot(model.getAccDisModel().getRoot());
		acctTreeTable.setShowRoot(false);
		acctTreeTable.sort();
		acctTreeTable.refresh();
		acctTreeTable.setPlaceholder(new Label());
		acctTreeTable.setEditable(true);	
		acctTreeTable.getColumns().remove(canBuyCol);
		acctTreeTable.getColumns().remove(canSellCol);
		acctTreeTable.getColumns().remove(availableCol);
		acctTreeTable.getColumns().remove(assetCol);
		availableCol.setEditable(false);
		assetCol.setEditable(false);
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		acctTreeTable.setContextMenu(menu);
		itemRefresh.setOnAction(event->model.getAccDisModel().refresh());
		itemCopy.setOnAction(event->copy());
		
		// acctTreeSupplement must run after the columns exist, because it resets the can-buy cell
		// factory and reorganises column widths.
		acctTreeSupplement();
		checkIsAutotrophy();
	}
	
	protected boolean isAutotrophy() {
		return false;
	}
	
	/**
	 * With isAutotrophy() true, the P&L columns and summary labels are bound and the
	 * quantity-strategy controls hidden; otherwise those columns are removed and hbSum is taken
	 * out of its parent, which must be a VBox.
	 */
	private void checkIsAutotrophy() {
		if(isAutotrophy()) {
			accntNameCol.setCellValueFactory(data -> (ObservableValue<String>) data.getValue().getValue().accntNameProperty());
			posiCapitalCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().capitalizationProperty());
			posiCapitalCol.setCellFactory(column -> new NumberCell());
			buyCostCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().buyCostAmtProperty());
			buyCostCol.setCellFactory(column -> new NumberCell());
			floatPlCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().floatPlProperty());
			floatPlCol.setCellFactory(column -> new NumberCell());
			realPlCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().realPlProperty());
			realPlCol.setCellFactory(column -> new NumberCell());
			totalPlCol.setCellValueFactory(data -> (ObservableValue<Number>) data.getValue().getValue().totalPlProperty());
			totalPlCol.setCellFactory(column -> new NumberCell());

			MxBindings.bindSD(lbNum.textProperty(), model.getAccDisModel().numProperty());
			MxBindings.bindSDTwoScale(lbPosiAmt.textProperty(), model.getAccDisModel().buyCostAmtProperty());
			MxBindings.bindSDTwoScale(lbPosiCapital.textProperty(), model.getAccDisModel().capitalProperty());
			MxBindings.bindSDTwoScale(lbFloatPL.textProperty(), model.getAccDisModel().floatPlProperty());
			MxBindings.bindSDTwoScale(lbRealPl.textProperty(), model.getAccDisModel().realPlProperty());
			MxBindings.bindSDTwoScale(lbTotalPl.textProperty(), model.getAccDisModel().totalPlProperty());
			countStg.setVisible(false);
			stkPaneCommon.setVisible(false);
		} else {
			// 去除掉那些不需要的组件
			acctTreeTable.getColumns().remove(accntNameCol);
			acctTreeTable.getColumns().remove(posiCapitalCol);
			acctTreeTable.getColumns().remove(buyCostCol);
			acctTreeTable.getColumns().remove(floatPlCol);
			acctTreeTable.getColumns().remove(realPlCol);
			acctTreeTable.getColumns().remove(totalPlCol);
			
			((VBox)hbSum.getParent()).getChildren().remove(hbSum);
		
		}
	}

	protected void acctTreeSupplement() {
		model.countStgProperty().addListener((InvalidationListener) ob -> model.getCountStg().getRaw());
		// Overrides the can-buy column's cells with MoneyCell(0), which blanks security-account
		// rows.
		canBuyCol.setCellFactory(column -> new MoneyCell(0));
		TableUtils.orgnizeClmWidth(acctTreeTable);
	}
	
	protected void onRefChange() {
		changeUnit();
	}

	/** 代码热键：待该代码行情到达后预设买一价 */
	private volatile String presetBidCode = null;

	/**
	 * Runs on the FX thread after each MarketItem change. A stored preset code is consumed only
	 * when it equals the current reference code, the item is not cleared and the first buy price
	 * is positive. Example: with "X1" stored, an update with buy price 0 leaves it armed and a
	 * later one at 368.2 sets the price and disarms it.
	 */
	protected void onMktItemChange() {
		if(model.isBidAskPrice()) {
			model.setBidAskPrice();
		}
		if (presetBidCode != null && mktItem.getRefItem() != null
				&& presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
				&& mktItem.getBuyPrice(0) > 0) {
			presetBidCode = null;
			model.setPrice(mktItem.getBuyPrice(0));
		}
		
		check();
		// Requires a reference item, since its scale formats the latest price.
		lbLatest.setText(StringUtils.toStr(mktItem.getNowPrice(), mktItem.getRefItem().getScale()));
		lbNewPrice.setText(StringUtils.toStr(mktItem.getNowPrice(), mktItem.getRefItem().getScale()));
		model.updateHandicapInfoList(mktItem);
		// Layout of the handicap tables is deferred to a later FX pulse, after
		// updateHandicapInfoList has changed their rows.
		Platform.runLater(() -> {
		  tableHKMarketBuy.layout();
		  tableHKMarketSell.layout();
		});		
	}	
	/**
	 * These captions become the order button text and are passed to the confirmation dialog.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	public String sellShortSymbol = "卖空";
	public void setBuySymbol(String buySymbol) {
		this.buySymbol = buySymbol;
	}

	public void setSellSymbol(String sellSymbol) {
		this.sellSymbol = sellSymbol;
	}
	public String getBuySymbol() {
		return buySymbol;
	}

	public String getSellSymbol() {
		return sellSymbol;
	}
	
	public String getSellShortSymbol() {
		return sellShortSymbol;
	}
	
	public void setSellShortSymbol(String sellShortSymbol) {
		this.sellShortSymbol = sellShortSymbol;
	}
	/**
	 * The button text and style change only when the radio becomes selected, but the setBuy call
	 * runs on both selection and deselection. The radios pass 49 for buy, 50 for sell and 53 for
	 * short sell.
	 */
	protected void onSChange(Boolean old, Boolean now){
		if(now == true){		
			btnOrder.setText(sellSymbol);		
			CssUtils.removeStyleClass(btnOrder,"btnRed");
		}
		model.setBuy(50);
		layout();
	}
	
	protected void onBChange(Boolean old, Boolean now){
		if(now == true){		
			btnOrder.setText(buySymbol);	
			CssUtils.addStyleClass(btnOrder,"btnRed");
		}
		model.setBuy(49);
		layout();
	}
	
	protected void onSSChange(Boolean old, Boolean now){
		if(now == true) {
			btnOrder.setText(sellShortSymbol);
			CssUtils.removeStyleClass(btnOrder,"btnRed");
		}
		model.setBuy(53);
		layout();
	}
	protected void onPriceTypeChange() {
		priceSpn.getEditor().clear();
		hideShow();
	}
	
	/**
	 * Raw "49" shows only the market sub-combo, "50" only the limited one, "0" only the bid/ask
	 * one, and any other value only the after-hours one; a null value changes nothing.
	 */
	private void hideShow() {
		if(cmbPriceType.getValue()==null){
			return;
		}
		if(cmbPriceType.getValue().is("49")){//市价隐藏其他的		
			cmbPriceTypeMkt.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);	
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		} else if (cmbPriceType.getValue().is("50")) {
			cmbPriceTypeLimited.setVisible(true);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		} else if (cmbPriceType.getValue().is("0")) {
			cmbPriceTypeBidAsk.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		} else {
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(true);
		}
	}
	
	/**
	 * Passes the current side so the preference model can recompute for buy or sell.
	 */
	private void onCountStgChange() {
		preModel.onCountStgChange(buyRadio.isSelected());
	}
	
	/**
	 * Losing focus with non-empty text refreshes the name label. Gaining focus selects all text in
	 * a later pulse, after the focus change has been handled.
	 */
	private void loseFocus(Boolean val) {
		if(!val && txtCode.getText().length() > 0) {
			check();
		} else {
			if(val == true) {
				Platform.runLater(()->txtCode.selectAll());
			}
		}
	}
	
	/**
	 * Copies the given field's text into both tabs' code fields; user data that is not a RefItem
	 * counts as no reference. doChange is timed and the elapsed milliseconds are logged.
	 */
	protected void onSecurityChange(TextField txtCode,String newText) {
		this.txtCode.setText(txtCode.getText());
		algoNode.txtCode.setText(txtCode.getText());
		RefItem refItem=null;
		Object obj = txtCode.getUserData();
		if(obj instanceof RefItem){
			refItem = (RefItem)obj;
		}
		long beginChange = System.currentTimeMillis();
		doChange(refItem,newText);
		logger.info("dochange:"+(System.currentTimeMillis()-beginChange));
	}
	String element = "";
	protected boolean tabChange = false;
	/**
	 * For a market price that has not yet been settled, the model fills the price, and the flag is
	 * set only if that price is positive. For other types, a non-positive price on an enabled
	 * spinner takes the preference default for the current side, and the flag is set only when the
	 * default is non-zero.
	 */
	protected void setPrePrice(){
		if(model.isMktPrice()&&!priceSettle){//市价价格自动填充
			model.setMktPrice();
			if(model.getPrice()>0){
				priceSettle=true;//保证最多填充1次默认价格
			}
			return;
		}else{
			if(!(model.getPrice()>0) && !priceSpn.isDisabled()&&!priceSettle){//限价也要看价格
				model.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
				if(preModel.getDefPrice(buyRadio.isSelected())!=0){
					priceSettle=true;
				}
				return;
			}else{
				return;
			}
		}
	}
	/**
	 * Disarms a preset for any other code, then replaces the MarketItem's reference and clears the
	 * price and quantity editors. It then refreshes scale, model and quantity preferences,
	 * announces CODE_CHANGE, forwards the reference to algoNode and fills a default price only for
	 * a valid reference.
	 */
	protected void doChange(RefItem refItem,String newText){
		if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
			presetBidCode = null;
		}
		model.getMI().setRefItem(refItem);
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		if(model.isValidRef()) {
			ctrlPrice.setScale(refItem.getScale());
		}			
		model.onSecChange();
		preModel.onCountStgChange(buyRadio.isSelected());
		if(refItem != null) {
			txtCode.setText(refItem.getCode());
			algoNode.txtCode.setText(refItem.getCode());
			MEvent event = new MEvent();
			// Reads from mktItem, which was set to the same refItem at the top of this method.
			event.put("code", mktItem.getRefItem().getCode());
			event.put("market", mktItem.getRefItem().getMarket());
			es.postEvent(MxTopic.CODE_CHANGE, event);
			lbOfferCount.setText(String.valueOf(refItem.getBuyUnit()));
		} else {
			lbOfferCount.setText("");
		}		
		checkQuota(refItem);
		txtCode.selectEnd();
		txtCode.deselect();
		// Five characters is the code field's maximum length under SecFilter, so a complete code
		// refreshes the name label immediately.
		if(newText.length()>=5) {
			check();
		}
		algoNode.doChange(refItem);
		if(model.isValidRef()) {//有效代码再默认填充价格
			priceSettle=false;
			setPrePrice();
		}
		layout();		
	}
	
	/**
	 * Clears the price only when the selected node has a child "3" and is itself "3"; other values
	 * and null leave the price alone.
	 */
	protected void onPriceTypeLimitedChange(MxNode newV) {
		if(newV == null){
			return;
		}
		if(newV.getNode("3") == null){
			return;
		}
		if(newV.is("3")){//撤销指定,预设价格委托
			priceSpn.getEditor().clear();
		}
		return;
	}
	

	protected void offerWayDisableBind() {}
	protected void quantityDisableBind(){
		// The quantity spinner is enabled only for strategy "1"; the other strategies use the
		// percentage or money inputs.
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !(model.getCountStg().is("1")), model.countStgProperty()));
	}
	protected void priceDisableBind(){
		// The spinner is disabled unless the type is limit or after-hours, and always when the
		// model reports unlimited. The binding is recomputed only when the price strategy or the
		// limited sub-type changes.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding
				(()-> ((!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited()), model.priceStgProperty(),model.priceTypeLimitedStgProperty()));
	}
	
	protected void priceVisibleBind() {
		// The price text stays visible for no selection and for raw "50", "0" and "99", and is
		// hidden for any other type.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(()->{
			if(cmbPriceType.getValue() == null) {
				return true;
			} else if(cmbPriceType.getValue().is("50")||cmbPriceType.getValue().is("0")||cmbPriceType.getValue().is("99")) {
				return true;
			} else {
				return false;
			}
		},cmbPriceType.valueProperty()));
	}// 绑定价格输入框是否显示
	
	/**
	 * The reference is captured now and the label is written later on the FX thread. A stopped
	 * security shows its status text instead of its name.
	 */
	private void check(){
		RefItem ref = mktItem.getRefItem();
		Platform.runLater(() -> {
			if(ref != null && !ref.getName().equals("") && model.getValidRef()!=null) {				
				if(mktItem.getStop().getValue()){
					lbName.setText(mktItem.getStatus());					
				}else{
					lbName.setText(ref.getName());
				}
			} else {
				lbName.setText(INVALID_CODE);
			}
		});
	}
	
	protected void setPriceUnit(){
		lbUnit.setText("股");
	}

	/**
	 * The quantity step starts as the security's buy unit. For bonds, unit mode "2" divides it by
	 * 10 for non-SH bonds and mode "3" multiplies it by 10, e.g. a unit of 10 becomes 1 or 100.
	 * The bond label set in those branches is then replaced by the isSHbond check below, while the
	 * changed step is kept.
	 */
	private void changeUnit(){
		ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());	
		
		if(model.isBond()){
			if ("1".equals(this.preModel.getUnit())) {// 张手模式
				if (model.isSHbond()) {
					lbUnit.setText("手");
				}else{
					lbUnit.setText("张");
				}
			}else if ("2".equals(this.preModel.getUnit())) {
				//手模式
				lbUnit.setText("手");
				if (!model.isSHbond()) {
					ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit()/10);
				}
			}else if ("3".equals(this.preModel.getUnit())) {
				//张模式
				lbUnit.setText("张");
				model.isSHbond();
				ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit()*10);
			}
		}
		if(model.isBond()){
			if(model.isSHbond()){
				lbUnit.setText("手");
			}else{
				lbUnit.setText("张");
			}
		}
		
		if(model.isStock()){
			lbUnit.setText("股");
		}
		
		if(model.isFund()){
			lbUnit.setText("份");
		}
	}
	
	/**
	 * Checks run in order: valid code, price, at least one selected security account, then a
	 * non-negative count accepted by the distribution model. alert.check receives each condition
	 * with its warning, and the first false result ends validation.
	 */
	public boolean valid(){

		String tip1 = "请输入有效代码";
		if(!alert.check(model.isValidRef(),  Alert.AlertType.WARNING, tip1)) {
			return false;}
		
		if(!priceValid()){return false;}

		String tip4 = "未选择证券账号";
		if(!alert.check(model.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
			return false;}		
		
		String tip5 = "交易数量不合法";
		if(!alert.check(model.getCount()>=0 && model.getAccDisModel().isCountValid(), Alert.AlertType.WARNING, tip5)) {
			return false;}		
		return true;
	}
	
	protected boolean priceValid(){
		// A positive price is required only for limit or after-hours orders that are not
		// unlimited; every other price type passes.
		String tip3 = "未输入价格";
		if(!alert.check(((model.isLimitPrice() || model.isAfterHoursPrice())&&!model.isUnlimited())?model.getPrice()>0:true, Alert.AlertType.WARNING, tip3)) {
			return false;}
		
		return true;
	}
	
	/**
	 * Builds one line per valid security account, e.g. "\n账号   A1 委托数量   200".
	 */
	protected String getOrderInfo() {
		StringBuilder info = new StringBuilder();
		for(CcsAccountDistribution acc : model.getAccDisModel().getValidSecAcc()) {
			info.append(new StringBuilder("\n账号   ").append(acc.getSecAcc().getInverstorSecId()).append(" 委托数量   ").append(acc.getCount()).toString());
		}
		return info.toString();
	}
	
	@FXML
	public void order() {
		model.getAccDisModel().getValidSecAcc();
		
		if(valid()) {
			if(!model.setWorkFlow()) {
				return;
			}
			List<NewCcsSingleEntrust> entrusts = model.getEntrustList(false);
			double num=model.getCount()%(Integer.valueOf(lbOfferCount.getText()).intValue());//输入的数量必须是最小单位的倍数
			if(buyRadio.isSelected() && num!=0.0) {//买入，卖出不控制
				this.alert.alert(Alert.AlertType.WARNING, "您输入的数量必须是最小单位的倍数.");
				return;
			}
			if(orderMessage ) {//快速交易单,下单验证
				try {
					NeeqEntrustConfirmDialog obj = of.create(NeeqEntrustConfirmDialog.class);
					// Instruct types "4" and "3" open the dialog in execution mode; every other
					// type opens it in instruction mode.
					if("4".equals(model.getAccDisModel().getInstructType())||"3".equals(model.getAccDisModel().getInstructType())) {//hk执行面板
						obj.setExecution(true);
					} else {
						obj.setInstruction(true);
					}
					// Outside types "4", "2" and "3", entrusts whose investor has no workflow
					// template are dropped, so the dialog lists only those with one.
					if(!"4".equals(model.getAccDisModel().getInstructType())&&!"2".equals(model.getAccDisModel().getInstructType())&&!"3".equals(model.getAccDisModel().getInstructType())) {
						//  把所有任务拿出来
						for(Iterator<NewCcsSingleEntrust> iterator=entrusts.iterator();iterator.hasNext();){
							if(iterator.hasNext()){
								// 是否有同一条相同的工作流
								WorkflowTemplate afterCheckEntrust = model.getWorkFlowAccountMap().get(iterator.next().getInvestorId());
								if(afterCheckEntrust!=null)
									continue;
								iterator.remove();
							}
						}
					}
					// 取第一个工作流模板
					for (Iterator fundTraderIterator = model.getWorkFlowAccountMap().values().iterator(); fundTraderIterator.hasNext();) {
						WorkflowTemplate workflowTemplate = (WorkflowTemplate) fundTraderIterator.next();
						obj.setShowWarning(!"1".equals(workflowTemplate.getNode().getFrozenCapital()));
						break;
					}					
					obj.setInstructionPanelType(model.getAccDisModel().getInstructType());
					obj.setBuySymbol(buySymbol);
					obj.setSellSymbol(sellSymbol);
					obj.setRefItem(mktItem.getRefItem());
					obj.setPriceStg(model.getPriceStg());
					obj.setPriceTypeMktStg(model.getPriceTypeMktStg());
					obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
					obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
					obj.setUnit(lbUnit.getText());//股
					obj.setBuy(buyRadio.isSelected());
					obj.setHk(true);
					obj.setList(entrusts);
					MxDialog dialog = df.create(obj,StringUtils.isEmpty(confirmSymbol)?"下单确认":confirmSymbol+"确认");
					obj.setDialog(dialog);
					if(dialog.launch() == ButtonType.OK) {
						submitOrder();
					}
				} finally {
					// Runs whether the dialog is confirmed, cancelled or throws, so the
					// fund-trader and expiry maps never carry over to the next order.
					model.getFundTraderMap().clear();
					model.getInsExpiredMap().clear();
				}
			} else {
				submitOrder();
			}
		} 
		layout();
	}

	/**
	 * On any failures the error popup lists success and failure counts and the reasons; otherwise
	 * an information popup lists the counts. Both popups get the negated order-tips setting as
	 * their condition. Exceptions are shown and logged, and the quantity is cleared by the saveNum
	 * rule in every case.
	 */
	protected void submitOrder() {
		Result result=null;
		try {
			result = doAction();
			if(result.failed>0) {
				this.alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, confirmSymbol+"提交成功"+result.successd+"笔"+" "+"失败"+result.failed+"笔"+result.getReason().toString());
			} else {
				this.alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, confirmSymbol+"提交成功"+result.successd+"笔"+" "+"失败"+result.failed+"笔");
			}
		} catch (Exception e) {// 坑：系统原因
			this.alert.alert(Alert.AlertType.ERROR, confirmSymbol+"提交失败"+e.toString());
			logger.error(confirmSymbol+"失败", e);
		} catch (MException e) {
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(confirmSymbol+"失败", e);
		}
		// 委托之后按设置清空数量
		clearCountCheck();	
	}

	protected Result doAction() throws MException {
		// Overridable submission step; here the whole account distribution tree goes to
		// model.submit.
		return model.submit(model.getAccDisModel().getRoot());
	}

	protected void clearCountCheck() {
		if(!saveNum){
			clearCountCheckForce();
		}
	}
	
	/**
	 * Strategy "1" zeroes the share count, "5" zeroes the money, and "2", "3", "4" or any other
	 * value zero the percentage.
	 */
	protected void clearCountCheckForce(){
		switch (model.getCountStg().getRaw()) {
			case "1": model.setCount(0l); break;
			case "2": model.setCountPer(0.0);break;
			case "3": model.setCountPer(0.0);break;
			case "4": model.setCountPer(0.0);break;
			case "5": model.setMoney(0.0);break;
			default : model.setCountPer(0.0);	break;
		}
	}
	
	/**
	 * Tab or Enter first focuses the price. Limit orders stay there with the decimals selected,
	 * market orders with isStar() select the protected-price decimals, and all other types move on
	 * to quantity. The key is consumed to stop default focus traversal.
	 */
	public void codeKeyPress(KeyEvent key) {
		if( KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode() ) {
			priceSpn.requestFocus();	
			preModel.selectTwoOrAllPriceDecimal();
			if(model.isLimitPrice()) {//价格框自动选中,聚焦
				priceSpn.requestFocus();	
				preModel.selectTwoOrAllPriceDecimal();
			} else if(model.isMktPrice() && model.isStar()){
				preModel.selectTwoOrAllProtectedPriceDecimal();
			} else {//否则把聚焦弄到后边
				quantitySpn.requestFocus();				
				quantitySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}
	
	private void priceKeyPress(KeyEvent key) {
		// Moves focus to the input that the current quantity strategy uses: the quantity spinner
		// for "1", the percentage box for "2" to "4" and the money spinner for "5".
		if( KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode() ) {
			if(countStg.getValue().getRaw().equals("1")){
				quantitySpn.requestFocus();				
				quantitySpn.getEditor().selectAll();
			}else if(countStg.getValue().getRaw().equals("2")){
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}else if(countStg.getValue().getRaw().equals("3")){
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}else if(countStg.getValue().getRaw().equals("4")){
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}else if(countStg.getValue().getRaw().equals("5")){
				moneySpn.requestFocus();
				moneySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}
	
	/**
	 * Tab from a quantity, percentage or money input goes back to the code field with its text
	 * selected, which makes a loop for quick entry.
	 */
	protected void quantityKeyPress(KeyEvent key){
		if( KeyCode.TAB == key.getCode() ) {
			txtCode.requestFocus();				
			txtCode.selectAll();
			key.consume();
		}
	}	
	
	private void cmbStgKeyPress(KeyEvent key) {
		if( KeyCode.TAB == key.getCode() ) {
			txtCode.requestFocus();
			key.consume();
		}
	}
	
	/**
	 * A clicked handicap level sets the price on whichever tab is active; null is ignored.
	 */
	protected boolean onMktItemClicked(HandicapInfo now) {
		if(now==null){return false;}
		if(tabNormal.isSelected()) {
			setPrice(now.getPrice());
		} else {
			algoNode.setPrice(now.getPrice());
		}
		return false;
	}
	
	public void setPrice(double price) {
		// A non-positive price, a non-limit or non-after-hours type, or an unlimited order does
		// not set the price. Market and bid/ask types keep the current text, and other types clear
		// it. Otherwise both the spinner and the model receive the price.
		if(!(model.isLimitPrice() || model.isAfterHoursPrice()) || model.isUnlimited() || !(price > 0)) {
			if(model.isMktPrice() || model.isBidAskPrice()) {
				return;//市价 竞价，价格不设置
			}
			priceSpn.getEditor().setText("");
		} else {
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		}	
	}
	
	/**
	 * Copies the tree as tab-separated text: a header of column titles, one row per fund account
	 * with an empty security-account cell, then one row per child security account with empty
	 * account and counter cells.
	 */
	private void copy() {
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(accountCol.getText()).append("\t");
		clipboardString.append(secAcctCol.getText()).append("\t");
		clipboardString.append(counterCol.getText()).append("\t");
		clipboardString.append(weightCol.getText()).append("\t");
		clipboardString.append(amountCol.getText()).append("\t");
		clipboardString.append(productCol.getText()).append("\n");
		for(TreeItem<CcsAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			CcsAccountDistribution accDis = item.getValue();
			clipboardString.append(accDis.getAcc()).append("\t");
			clipboardString.append("").append("\t");
			clipboardString.append(accDis.getAcc().getCounterName()).append("\t");
			clipboardString.append(accDis.getWeight()).append("\t");
			clipboardString.append(accDis.getCount()).append("\t");
			clipboardString.append(accDis.getAcc().getProductName()).append("\n");
			for(TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				CcsAccountDistribution secAccDis = subItem.getValue();
				clipboardString.append("").append("\t");
				clipboardString.append(secAccDis.getSecAcc()).append("\t");
				clipboardString.append("").append("\t");
				clipboardString.append(secAccDis.getWeight()).append("\t");
				clipboardString.append(secAccDis.getCount()).append("\n");
			}
		}
	    final ClipboardContent content = new ClipboardContent();
	    content.putString(clipboardString.toString());
	    Clipboard.getSystemClipboard().setContent(content);
	}
	
	// 子勾选影响父联动
	ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob->{
		if(ob.getList().size()==0) {return;}
		doCheckChildrenSelected(ob.getList().get(0));
	};

	ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();
	
	/**
	 * A parent is selected when at least one child is selected, e.g. children false and true give
	 * true and all false give false; items without a parent value are left alone.
	 */
	final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
		TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		if (prtItem == null || prtItem.getValue() == null) {
			return;
		}
		for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
			if (eachItem.getValue().isSelected()) {
				isSelected = true;
				break;
			}
		}
		prtItem.getValue().setSelected(isSelected);
	}
	
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>,TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new InstructionHkBasePartCheckBoxCell(this);
	
	@Inject protected LoadPartModel load;
	
	private class CounterCell<S> extends TreeTableCell<S,CcsFundAccount> { 
		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if(!empty) {
				setText(item == null? null : item.getCounterName());
			} else {
				setText(null);
			}
		}
	}
	
	/**
	 * The click handler is set again on every non-empty update, and a click on the cell toggles
	 * the row's expanded state.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S,CcsFundAccount> {		
		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {		
			super.updateItem(item, empty);
			if(!empty) {
				setOnMouseClicked(event -> {
					TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
					if (treeItem != null) {
						if (treeItem.isExpanded()) {
							treeItem.setExpanded(false);
						} else {
							treeItem.setExpanded(true);
						}
					}
				});
				setText(item == null? null : String.valueOf(item));
			} else {
				setText(null);
			}
		}
	}
	
	/**
	 * Shows money with the given argument, but leaves the cell blank on security-account rows so
	 * that amounts appear only on fund-account rows.
	 */
	private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {
		MoneyCell(int i) {
			super(i);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = getTreeTableRow().getItem();
			if(!empty && accItem!=null && accItem.isIsSecAcc()) {
				setText("");
			}
		}
	}
	
	private class NumberCell extends NumberTreeTableCell<CcsAccountDistribution> {
		public NumberCell() {
			super(2);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = getTreeTableRow().getItem();
			if(!empty && accItem!=null && accItem.isIsSecAcc()) {
				setText("");
			}
		}
	}
	
	/**
	 * Binds editability to the row's isSecAcc property, so only security-account rows can have
	 * their weight edited.
	 */
	private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {
		WeightCell(int i) {
			super(i);
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);			
			if(!empty) {
				if(getTreeTableRow().getItem() != null) {
					this.editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
				}
			} 
		}
	}
	
	public TreeTableView<CcsAccountDistribution> getAccTreeTable() {
		return acctTreeTable;
	}

	@Override
	public ITradeModel getModel() {
		return model;
	}
	
	@Override
	public InstructionCcsBaseModel createModel() {
		return of.create(InstructionCcsBaseModel.class);
	}
	
	/**
	 * Falls back to an FXML named after the direct superclass, resolved against load's class. E.g.
	 * a subclass FooPart of this class loads "InstructionHkBasePart.fxml".
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		} 
		return url;
	}
		
	/**
	 * Registers this panel with the preference model before initControls, which reads preModel
	 * values such as the default price.
	 */
	public void initUserPre() {
		preModel.setType("1", "141300");
		preModel.setPart(this);
		preModel.initControls();
	}
	/**
	 * Returns at once for a null item and does nothing else here.
	 */
	public void checkQuota(RefItem item){
		if(item==null){
			return;
		}
	}
	/**
	 * Reloads all suggestions for "STOCK" plus the current market whenever the reference manager
	 * reports a change.
	 */
	private InvalidationListener listener = ob -> {
		Collection<RefItem> list = refMng.getItems("STOCK"+getMarket());
		spCode.setAllSuggestions(list);
	};
	
	public Spinner<Double> getPriceSpn() {return priceSpn;}
	public Spinner<Integer> getQuantitySpn() {return quantitySpn;}
	public Spinner<Double> getMoneySpn() {return moneySpn;}
	public Label getLbCountOne() {return lbCountOne;}
	public Label getLbCountTwo() {return lbCountTwo;}
	public Label getLbCountThree() {return lbCountThree;}
	public Label getLbCountFour() {return lbCountFour;}	
	public Label getLbAmountOne() {return lbAmountOne;}
	public Label getLbAmountTwo() {return lbAmountTwo;}
	public Label getLbAmountThree() {return lbAmountThree;}
	public Label getLbAmountFour() {return lbAmountFour;}
	public Label getLbTotalOne() {return lbTotalOne;}
	public Label getLbTotalTwo() {return lbTotalTwo;}
	public Label getLbTotalThree() {return lbTotalThree;}
	public Label getLbTotalFour() {return lbTotalFour;}
	public Label getLbCanbuyOne() {return lbCanbuyOne;}
	public Label getLbCanbuyTwo() {return lbCanbuyTwo;}
	public Label getLbCanbuyThree() {return lbCanbuyThree;}
	public Label getLbCanbuyFour() {return lbCanbuyFour;}
	public Label getLbCansellOne() {return lbCansellOne;}
	public Label getLbCansellTwo() {return lbCansellTwo;}
	public Label getLbCansellThree() {return lbCansellThree;}
	public Label getLbCansellFour() {return lbCansellFour;}
	
	public MxNode getCountStg() {
		return countStg.getValue();
	}
	
	public void setCount(Long buyQuantity) {
		this.model.setCount(buyQuantity);
	}
	
	public void setMoney(double value) {
		this.model.setMoney(value);
	}
	
	public void setCountPer(Double value) {
		this.model.setCountPer(value);
	}
	public MarketItem getMarketItem(){
		return this.mktItem;
	}
	/**
	 * Passes both the auto-slice flag and the slice size to the model.
	 */
	public void setAutoSlice(boolean slice, long size) {
		model.setAutoSlice(slice);
		model.setSliceSize(size);
	}
	
	public RefItem getValidRef(){
		return this.model.getValidRef();
	}
	public String getConfirmSymbol() {
		return confirmSymbol;
	}

	public void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}
	public boolean getActiveFlag() {
		return model.getAccDisModel().isActive();		
	}

	public InstructionHkBaseModel getInstructionCcsBaseModel() {
		return this.model;		
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setPartId(String id) {
		this.partId = id;
	}

	public boolean isUSA() {
		return isUSA;
	}

	public void setUSA(boolean isUSA) {
		this.isUSA = isUSA;
	}
	/**是否港股市场*/
	public boolean isHk(String market) {
		return "XHKG".equals(market);
	}
	public Label getLbCountFive() {
		return lbCountFive;
	}
	public Label getLbCountSix() {
		return lbCountSix;
	}
	public Label getLbCountSeven() {
		return lbCountSeven;
	}
	public Label getLbCountEight() {
		return lbCountEight;
	}
	
	
	/**
	 * Hides the text for cleared rows or a cleared MarketItem and colours the price against the
	 * close price. A positive price is formatted with the reference scale, except on XHKG where
	 * three decimals are always used: 12.5 with scale 2 gives "12.50", but "12.500" on XHKG. Zero
	 * or negative prices show nothing.
	 */
	public class PriceCell<E extends HandicapInfo> extends TableCell<HandicapInfo, String> {
		private MarketItem info;
		public PriceCell(MarketItem info) {
			CssUtils.priceTag(this);
			this.info = info;
		}
		
		@Override
		public void updateItem(String item, boolean empty) {	
			if(!empty && !item.isEmpty()) {
				HandicapInfo handiInfo = this.getTableRow().getItem();
				if(handiInfo == null || handiInfo.isClear() || info.isClear()) {
					setText(null);
					return;
				}
				double price = Double.parseDouble(item);
				CssUtils.checkPrice(this, info.getClosePrice(), price);
				if(price>0){
					String txt = String.format("%." + info.getRefItem().getScale() + "f", price);
					if(info.getRefItem().getMarket().equals("XHKG")){
						StringBuilder formator = new StringBuilder("%.").append(3).append("f");
						txt=String.format(formator.toString(),price);
					}
					setText(txt);
				}else {
					setText(null);
				}							
			}else {
				setText(null);
			}
		}	
	}
	
	/**
	 * A count of -1 shows nothing. CTP references show the raw count, and HKUSA markets show it
	 * with thousands separators plus a matching tooltip. Other markets divide by the buy unit,
	 * e.g. 5000 with unit 100 shows 50, and a unit of 0 leaves the text unchanged.
	 */
	public class HandicapCountCell<E extends HandicapInfo> extends TableCell<HandicapInfo, Number> {
		private MarketItem info;
		private static final int INVALID_COUNT=-1;
		public HandicapCountCell(MarketItem info) {
			this.info = info;
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			
			if(!empty && !(item.longValue()==INVALID_COUNT)) {
				HandicapInfo handiInfo = this.getTableRow().getItem();
				if(handiInfo == null || handiInfo.isClear() || info.isClear()) {
					setText(null);
					return;
				}
				if(info.getRefItem() instanceof CtpRefItem){//CTP期货接口
					setText(String.valueOf(item));
					return;
				}
				
				int unit = info.getRefItem().getBuyUnit();
				if(BsDict.HKUSA_MARKET.contains(info.getRefItem().getMarket())) {//港美股市场放在前面
					//数字转千位分隔符
					String price = StringUtils.toThousands(String.valueOf(item.longValue()));
					Tooltip tooltip = null;
					if(!empty && !(price == null || price.isEmpty())) {
						tooltip = new Tooltip();
						tooltip.setText(price);
						tooltip.setMaxWidth(400);
						tooltip.setWrapText(true);
					} 
					setTooltip(tooltip);
					setText(price);
				} else if(unit != 0) {
					setText(String.valueOf(item.longValue()/unit));
				} 
			}else {
				setText(null);
			}
		}
	}

}

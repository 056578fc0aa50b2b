/*
 * Drives a JavaFX order-entry panel that places portfolio orders on the SHSC and SZSC markets,
 * with a normal tab and an algo tab that share one security code, side and price. Choosing a code,
 * by typing, by a market change or by an event, goes through onSecurityChange and doChange, which
 * store the RefItem in the shared MarketItem and reset price, quantity, unit and name. The
 * MarketItem's buy and sell levels fill two depth tables, and the open quantity of unfinished
 * orders at each level's price is added to them. The account tree shows the model's distribution
 * rows, and order() validates the inputs, can open a confirmation dialog, then submits through the
 * model. initialize must run before the subscribed events can do any work, and close removes the
 * listeners and subscriptions it added.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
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
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.instructions.models.portfolio.InstructionPortfHkBaseModel;
import cms.tmx.instructions.models.portfolio.UserPrePortfolioCtrlHkwolun;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;
import cms.tmx.portfolio.viewers.PortfolioCheckBoxCell;
import cms.tmx.query.current.models.portfolio.CcsPortfUnfinOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Protected members such as offerWayDisableBind, setPriceUnit, priceValid and doAction can be
 * overridden, and getFXMLLocation looks up its layout by the superclass name so that a subclass
 * loads this class's FXML.
 */
public class InstructionPortfHkBasePart extends MxPart
{
	public static final int SECURITY_TYPE = 1;
	@Inject
	protected InstructionPortfHkBaseModel model;
	@FXML
	protected VBox instructionPortfolioTradePart;
	/**
	 * Open unfinished orders grouped by the instrument's security id. listenerUnfinish rebuilds it
	 * and MonitOnRefChange reads it; it stays null until the first rebuild.
	 */
	public Map<String, List<CcsOrder>> map;
	
    protected AutoCompletion<RefItem> autoCompletionNormal;
    protected AutoCompletion<RefItem> autoCompletionAlgo;
    /**
     * Raised by every tab switch, so that the next changed event from either auto-completion
     * returns once without running onSecurityChange, then cleared by that event.
     */
    protected boolean tabChange = false;
	@Inject
	public InstructionPortfHkBasePart()
	{
	}

	public void onShowEvent(MEvent event)
	{
	}
	
	/**
	 * Kept in a field because it is registered only through WeakInvalidationListener wrappers,
	 * which hold it weakly; without this strong reference it could be garbage collected and stop
	 * firing. The regrouping and the depth update run later on the FX thread.
	 */
	private InvalidationListener listenerUnfinish = ob -> Platform.runLater(() -> {
        List<CcsOrder> list = this.unfinishedModel.getList();
        map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
        MonitOnRefChange();
    });
	
	public void initListenerUnfinish()
	{
        // Registered on both the market item and the unfinished-order model, so the order column
        // is recomputed when either the quotes or the open orders change.
        mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        // The query runs on the injected executor, off the FX thread; its result reaches the panel
        // through the model's changed property and the listener above.
        exe.execute(() -> {
            unfinishedModel.query();   
        });
	}
	
	@Inject
	private CcsPortfUnfinOrderModel unfinishedModel;
	@Inject
	private ExecutorService exe;

	// Sums the open quantity of unfinished orders onto the handicap levels with the same price
	private void MonitOnRefChange()
    {
        // Runs only while the code field matches a non-empty code on the current RefItem. The code
        // is used as the key into map, which is keyed by the instrument's security id. Each level
        // is reset to 0 first, so stale counts are cleared even when no orders are found. Prices
        // are compared with exact double equality. Example: a level at 10.5 with orders at 10.5 of
        // 1000 ordered and 200 filled, and of 500 ordered and 0 filled, ends at 800 + 500 = 1300.
        if (mktItem.getRefItem() != null && txtCode.getText().equals(mktItem.getRefItem().getCode()) && !mktItem.getRefItem().getCode().isEmpty())
        {
            List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
            for (HandicapInfo info : mktItem.getListSellHandicap())
            {
                info.setOrder(0);
                if (orders == null || orders.isEmpty()) continue;
                else
                {
                    for (CcsOrder order : orders)
                    {
                        if (order.getPrice() == info.getPrice())
                        {
                            int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                            info.setOrder(count);
                        }
                    }
                }
            }
            // Same reset and summing as for the sell levels, applied to the buy levels with the
            // same order list.
            for (HandicapInfo info : mktItem.getListBuyHandicap())
            {
                info.setOrder(0);
                if (orders == null || orders.isEmpty()) continue;
                else
                {
                    for (CcsOrder order : orders)
                    {
                        if (order.getPrice() == info.getPrice())
                        {
                            int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                            info.setOrder(count);
                        }
                    }
                }
            }
        }
    }

	@FXML
	protected HBox hboxAlgo;
	/**
	 * Also called from the single-mode listener in createMarketTable. The account and
	 * security-account columns are shown only in multi mode, while can-buy and can-sell are forced
	 * back to visible.
	 */
	@Override
	public void afterTableRestore()
	{
		accountCol.setVisible(!model.getAccDisModel().isSingle());
		secAcctCol.setVisible(!model.getAccDisModel().isSingle());
		canBuyCol.setVisible(true);
		canSellCol.setVisible(true);
	}

	@PreDestroy
	private void close()
	{
		refMng.changedProperty().removeListener(listener);
		refMng.changedHkRateProperty().removeListener(lstnHkRate);
		es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE_PORTFOLIO, positionEvent);
		es.unSubscribe(MxDict.INPUT_PORTFOILIO_TRADE, inputEvent);
	}

	@Inject
	public AlgoNodeHkwolunInstructionPortf algoNode;
	/**
	 * Order matters here. mktItem must be taken from the model before initListenerUnfinish,
	 * priceVisibleBind and createMarketTable dereference it. initControls creates both
	 * auto-completions before the two events are subscribed, and the handlers return early while
	 * those are still null.
	 */
	@FXML
	public void initialize() {
		algoNode.setBaseModel(model);
		mktItem = model.getMI();
		initListenerUnfinish();
		// Both listeners are deferred to the FX thread because market item changes can arrive from
		// other threads.
		mktItem.refItemProperty().addListener((InvalidationListener) ob -> Platform.runLater(() -> onRefChange()));
		mktItem.changedProperty().addListener((InvalidationListener) ob -> Platform.runLater(() -> onMktItemChange()));
		// A reference data change reloads the code suggestions for the selected market, and a rate
		// change refreshes the exchange rate label.
		refMng.changedProperty().addListener(listener);
		refMng.changedHkRateProperty().addListener(lstnHkRate);

		initUserPre();
		initControls();
		createMarketTable();
		createAcctTree();
		es.subscribe(MxDict.TRADE_PANEL_SET_CODE_PORTFOLIO, positionEvent);
		es.subscribe(MxDict.INPUT_PORTFOILIO_TRADE, inputEvent);
		hboxAlgo.getChildren().add(algoNode.getContent());
	}

	@FXML
	protected Tab tabNormal;
	@FXML
	protected Tab tabAlgo;

	@FXML
	private TableColumn<String, String> indexBuy;
	@FXML
	private TableColumn<String, String> indexSell;
	@FXML
	protected ComboBox<MxNode> cmbMarket;
	@FXML
	protected ComboBox<MxNode> cmbOfferWay;
	@FXML
	protected TextField txtCode;
	@FXML
	private GridPane gridPanel;
	@FXML
	private Label lbName;
	@FXML
	protected Label lbSide;
	@FXML
	protected RadioButton buyRadio;
	@FXML
	protected RadioButton sellRadio;
	@FXML
	protected ComboBox<MxNode> countStg;
	@FXML
	protected ComboBox<MxNode> cmbPriceType;
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeLimited;
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeMkt;
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBidAsk;
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeAfterHours;
	@FXML
	protected Spinner<Double> protectedPriceSpn;
	@FXML
	protected HBox hboxProtectedPrice;
	@FXML
	protected Spinner<Double> priceSpn;
	@FXML
	protected Label lbUnit;
	@FXML
	protected Spinner<Integer> quantitySpn;
	@FXML
	private Label lbPer;
	@FXML
	private Label lbPerSymbol;
	@FXML
	private TextField txtPerCount;
	@FXML
	protected Spinner<Double> moneySpn;
	@FXML
	private Label lbRate;
	@FXML
	protected Label lbOfferPrice;
	@FXML
	private Label lbOfferCount;
	@FXML
	private Label lbInitAmt;
	@FXML
	private Label lbPosAmt;
	@FXML
	private Label lbRateWay;
	@FXML
	private Label lbExchangeRate;
	@FXML
	protected Label lbLatest;

	@FXML
	protected ComboBox<MxNode> cmbDist;
	@FXML
	protected TreeTableView<PortfolioAccountDistribution> portfolioTreeTable;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> availableCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> assetCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> weightCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> amountCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canBuyCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canSellCol;
	@FXML
	private Label lbCountOne;
	@FXML
	private Label lbCountTwo;
	@FXML
	private Label lbCountThree;
	@FXML
	private Label lbCountFour;
	@FXML
	private Label lbAmountOne;
	@FXML
	private Label lbAmountTwo;
	@FXML
	private Label lbAmountThree;
	@FXML
	private Label lbAmountFour;
	@FXML
	private Label lbTotalOne;
	@FXML
	private Label lbTotalTwo;
	@FXML
	private Label lbTotalThree;
	@FXML
	private Label lbTotalFour;
	@FXML
	private Label lbCanbuyOne;
	@FXML
	private Label lbCanbuyTwo;
	@FXML
	private Label lbCanbuyThree;
	@FXML
	private Label lbCanbuyFour;
	@FXML
	private Label lbCansellOne;
	@FXML
	private Label lbCansellTwo;
	@FXML
	private Label lbCansellThree;
	@FXML
	private Label lbCansellFour;

	@FXML
	private HBox hboxCounts;
	@FXML
	private HBox hboxPer;
	@FXML
	private HBox hboxMoney;
	@FXML
	private HBox hboxCommAmount;
	@FXML
	private HBox hboxTotalAsset;
	@FXML
	private HBox hboxCanbuy;
	@FXML
	private HBox hboxCansell;

	@FXML
	private TableView<HandicapInfo> tableMarketSell;
	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;
	@FXML
	private TableView<HandicapInfo> tableMarketBuy;
	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;
	@FXML
	private TableColumn<HandicapInfo, Number> colSellOrder;
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyOrder;
	@FXML
	protected Label lbCan;
	@FXML
	protected Label lbCanCount;
	@FXML
	private Label priceMag;
	@FXML
	private Label amtMag;
	@FXML
	private Label qtyMag;
	@FXML
	protected Button btnOrder;
	@FXML
	protected CheckBox checkBoxModify;
	@FXML
	private TextField txtSearch;

	private ToggleGroup group = new ToggleGroup();
	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	@Inject
	public IRefDataMng refMng;
	@Inject
	protected MEventService es;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	@Inject
	protected DialogFactory df;
	@Inject
	protected UserPreOrderTips setTips;
	/**
	 * Shown in lbName by check() when the code does not resolve to a valid, named security.
	 */
	private static final String INVALID_CODE = "无效代码";

	/**
	 * Shared with the depth-table cells, whose factories in createMarketTable receive this same
	 * instance.
	 */
	protected MarketItem mktItem;
	private SecConverter secCvt;

	@Inject
	protected UserPrePortfolioCtrlHkwolun preModel;

    /**
     * Marks that a price has already been preset for the current security, so setPrePrice does not
     * overwrite it. doChange clears it whenever a valid security is chosen.
     */
    protected boolean priceSettle = false;

	public Spinner<Double> getPriceSpn() {
		return priceSpn;
	}

	public Spinner<Integer> getQuantitySpn() {
		return quantitySpn;
	}

	public Spinner<Double> getMoneySpn() {
		return moneySpn;
	}

	@Inject
	protected IUIService uiService;
    @Inject
    private IUiRightService right;

    public boolean getActiveFlag()
    {
        return model.getAccDisModel().isActive();
    }

    public InstructionPortfHkBaseModel getInstructionPortfolioBaseModel()
    {
        return model;
    }

	/**
	 * Links the preference model to this part and to the main model before loading it. If loading
	 * fails, an error alert is queued on the FX thread and initialisation continues.
	 */
	public void initUserPre()
	{
		preModel.setType("6", "200052");
		preModel.setPart(this);
		model.setPreModel(preModel);
		try
		{
		    preModel.doSet();
		}
		catch (MException e)
		{
		    Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
		}
	}

	/**
	 * Applied to both priceSpn and protectedPriceSpn in initControls. Its unit and scale are reset
	 * per security in onMktItemChange and doChange.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

	/**
	 * Suggestion source shared by both auto-completions. The reference data listener and the
	 * market combo replace its candidate list.
	 */
	private SecSuggest spCode = new SecSuggest();
	/**
	 * Title used for the confirmation dialog; while it is empty, order() uses its built-in title.
	 * It is set through setDialogSymbol.
	 */
	private String confirmSymbol = "";

	/**
	 * Without the algo right, the algo tab is disabled and its text blanked, but its node is still
	 * built and kept in sync.
	 */
	protected void initControls() {
		boolean authority = right.registerCheck(new String[] { "cms.tmx.instructions.part.portfolio.hkwolun.algo" });
		if (!authority)
		{
			tabAlgo.setDisable(true);
			tabAlgo.setText("");
		}


		model.normalProperty().bind(tabNormal.selectedProperty());
		// The flag is raised before the code is copied across, because setChange on the other
		// auto-completion can raise a changed event that would otherwise run onSecurityChange a
		// second time. Leaving the normal tab moves focus to the algo code field with the caret at
		// the end and pushes the side to the algo node; returning copies the algo side back.
		tabNormal.selectedProperty().addListener((ob, old, now) -> {
			tabChange = true;
			if (!now)
			{
				algoNode.txtCode.requestFocus();
				algoNode.txtCode.selectEnd();
				algoNode.txtCode.deselect();
				algoNode.onBSChange(algoNode.buyRadio.isSelected());
				autoCompletionAlgo.setChange(txtCode.getText());
			}
			else
			{
				buyRadio.setSelected(algoNode.buyRadio.isSelected());
				sellRadio.setSelected(!algoNode.buyRadio.isSelected());
				autoCompletionNormal.setChange(algoNode.getTxtCode().getText());
			}
		});




		secCvt = of.create(SecConverter.class);
		autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		// After the security is applied, all three tables are refreshed so that cells built from
		// mktItem redraw with the new levels and accounts.
		autoCompletionNormal.changedProperty().addListener((ob, oldV, newV) -> Platform.runLater(() -> {
			if (tabChange)
			{
				tabChange = false;
				return;
			}
			onSecurityChange(txtCode, newV);
			tableMarketBuy.refresh();
			tableMarketSell.refresh();
			portfolioTreeTable.refresh();
			layout();
		}));
		
		autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);
		autoCompletionAlgo.changedProperty().addListener((ob, oldV, newV) -> Platform.runLater(() -> {
			if (tabChange)
			{
				tabChange = false;
				return;
			}
			onSecurityChange(algoNode.getTxtCode(), newV);
			tableMarketBuy.refresh();
			tableMarketSell.refresh();
			portfolioTreeTable.refresh();
			layout();
		}));



		// The node is created with SHSC as its default value. Calling the listener once directly
		// loads the suggestions for that market before any reference data change arrives.
		MxNode node = MxNodeFactory.create("hkwolun_market_code", "SHSC");
		cmbMarket.setItems(node.getNodes());
		cmbMarket.setValue(node);
		listener.invalidated(null);
		// Switching the market clears the code and its attached RefItem, then runs
		// onSecurityChange with an empty text, which resets the security to none.
		cmbMarket.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null)
			{
				spCode.setAllSuggestions(refMng.getItems("STOCK" + now.getRaw()));
				txtCode.clear();
				txtCode.setUserData(null);
				onSecurityChange(txtCode, "");
			}
		});

		cmbOfferWay.setItems(model.getOfferWay().getNodes());
		cmbOfferWay.valueProperty().bindBidirectional(model.offerWayProperty());
		cmbOfferWay.setValue(model.getOfferWay());
		offerWayDisableBind();


		txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 5)));

		// An event filter runs before the TextField handles the key, so TAB and ENTER can be
		// redirected and consumed in codeKeyPress.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
		txtCode.requestFocus();
		txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));
		txtCode.textProperty().bindBidirectional(model.securityProperty());

		Tooltip tooltip = new Tooltip();
		lbName.setTooltip(tooltip);
		// The tooltip text is bound to the name label, so it always shows the same text as lbName.
		tooltip.textProperty().bind(lbName.textProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());

		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);
		// Selecting buy at startup fires this listener, so the button text, style and rate label
		// are set by onBSChange.
		buyRadio.selectedProperty().addListener((ob, old, now) -> onBSChange(now));
		buyRadio.setSelected(true);
		// Mirrors the algo side into this tab. A property listener fires only on an actual change,
		// so the mutual sync with onBSChange stops after one round.
		algoNode.buyRadio.selectedProperty().addListener((ob, old, now) -> {
			buyRadio.setSelected(now);
			sellRadio.setSelected(!now);
		});

		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		// Any change of price type clears both price editors and switches which sub-type combo is
		// visible; the combo itself is not user-editable.
		cmbPriceType.valueProperty().addListener(ob -> onPriceTypeChange());
		cmbPriceType.setDisable(true);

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
		priceDisableBind();
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		// Clicking the editor lets the preference model decide which part of the price text to
		// select.
		priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		priceSpn.getEditor().clear();
		priceVisibleBind();

		ctrlPrice.ctrl(protectedPriceSpn);
		MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), model.priceProtectedProperty());
		protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		protectedPriceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		protectedPriceSpn.getEditor().setText("");
		priceDisableBind();

		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);
		SpinnerUtils.arrowsStyle(moneySpn);

		TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
		TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
		TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
		setPriceUnit();

		lbCan.visibleProperty().bind(model.getAccDisModel().showCanBuyProperty());
		lbCanCount.visibleProperty().bind(model.getAccDisModel().showCanBuyProperty());
		// The can-buy count and its caption share the model's show-can-buy flag.
		MxBindings.bindSI(lbCanCount.textProperty(), model.getAccDisModel().canBuyProperty());

		ctrlCount.ctrl(quantitySpn);
		quantityDisableBind();
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
		quantitySpn.getEditor().clear();

		countStg.setItems(model.getCountStg().getNodes());
		countStg.valueProperty().addListener((ob, old, now) -> onCountStgChange(now));
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));

		// Count strategy codes drive the visible inputs: "1" shows the count boxes and enables the
		// quantity spinner, "2", "3" and "4" show the per-count field, and "5" shows the money
		// spinner and commission amount. "2", "3" and "4" also show the total-asset, can-buy and
		// can-sell rows respectively.
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().is("1"), model.countStgProperty()));
		hboxPer.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().is("3") || model.getCountStg().is("2") || model.getCountStg().is("4"),
				model.countStgProperty()));
		TextFieldUtils.setLess100(txtPerCount);
		MxBindings.bindSD(txtPerCount.textProperty(), model.countPerProperty());

		hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().getRaw().equals("5"), model.countStgProperty()));
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		ctrlMoney.ctrl(moneySpn);
		// The money and per-count fields share the quantity key handler, so ENTER in any of them
		// places the order.
		moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), model.moneyProperty());
		// Seeds the editor from the model with two decimals, since the binding above starts from
		// the editor text.
		moneySpn.getEditor().setText(String.format("%.2f", model.getMoney()));
		hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().getRaw().equals("5"), model.countStgProperty()));

		hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().getRaw().equals("2"), model.countStgProperty()));
		hboxCanbuy.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().getRaw().equals("3"), model.countStgProperty()));
		hboxCansell.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().getRaw().equals("4"), model.countStgProperty()));

		// The button text is read from buySymbol only here and in onBSChange, so a later
		// setBuySymbol shows on the button at the next side change.
		btnOrder.setText(buySymbol);

		checkBoxModify.selectedProperty().bindBidirectional(model.canModifyProperty());
	}

	/**
	 * Acts only when the new node has a child "3" and is itself "3"; in that case both price
	 * editors are cleared.
	 */
	protected void onPriceTypeLimitedChange(MxNode newV) {
		if (newV == null) return;
		if (newV.getNode("3") == null) return;
		if (newV.is("3"))
		{
			priceSpn.getEditor().clear();
			protectedPriceSpn.getEditor().clear();
		}
	}

	protected void priceVisibleBind() {
		// The price editor is visible when no price type is chosen or the type is "50", "0" or
		// "99".
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null)
			{
				return true;
			}
			else if (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0") || cmbPriceType.getValue().is("99"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}, cmbPriceType.valueProperty()));

		// The protected-price box needs type "49" together with model.isStar(). The binding also
		// depends on market item changes, so it is recomputed when the security's data changes and
		// not only when the type changes.
		hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null)
			{
				return false;
			}
			else if (cmbPriceType.getValue().is("49") && model.isStar())
			{
				return true;
			}
			else
			{
				return false;
			}
		}, cmbPriceType.valueProperty(), mktItem.changedProperty()));
	}

	/**
	 * Empty here: the offer way combo stays enabled unless an override binds it.
	 */
	protected void offerWayDisableBind() {
	}

	protected void quantityDisableBind() {
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !model.getCountStg().is("1"), model.countStgProperty()));
	}

	/**
	 * The price spinner is enabled only for a limit or after-hours price that is not unlimited. It
	 * is recomputed only when the price strategy or the limited sub-type changes.
	 */
	protected void priceDisableBind() {
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> (!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited(),
				model.priceStgProperty(), model.priceTypeLimitedStgProperty()));
	}

	protected void createMarketTable() {
		// Buy levels are numbered from the top: the row at position 0 is labelled 1. indexOf runs
		// once for each cell.
		indexBuy.setCellValueFactory(p -> new ReadOnlyStringWrapper(String.valueOf("买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1))));
		mktBuyPrice.setCellFactory(column -> new PriceCell(mktItem));
		mktBuyPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
		colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());
		TableUtils.beforeClick(tableMarketBuy, item -> onMktItemClicked(item));
		tableMarketBuy.setItems(mktItem.getListBuyHandicap());
		tableMarketBuy.setPlaceholder(new Label());
		colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());

		// The sell table shows its rows in descending index order and numbers them from the
		// bottom. Example: with 5 rows, position 0 gets 5 - 0 = 5 and position 4 gets 1.
		indexSell.setCellValueFactory(p -> new ReadOnlyStringWrapper(String.valueOf("卖" + StringUtils.numToChinese(tableMarketSell.getItems().size()
				- tableMarketSell.getItems().indexOf(p.getValue())))));
		mktSellPrice.setCellFactory(column -> new PriceCell(mktItem));
		mktSellPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
		colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());
		TableUtils.beforeClick(tableMarketSell, item -> onMktItemClicked(item));
		tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> (h1.getIndex() > h2.getIndex()) ? -1 : 1));
		tableMarketSell.setPlaceholder(new Label());

		// Clicking the latest price first sets the bid/ask sub-type raw value to "0", then offers
		// the current price to setPrice, which applies it only in limit or after-hours mode.
		lbLatest.setOnMouseClicked(event -> {
			model.getPriceTypeBidAskStg().setRaw("0");
			setPrice(mktItem.getNowPrice());
		});
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

		// Recolours the latest price against the close price and the change rate on every
		// percentage change.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});


		model.getAccDisModel().singleProperty().addListener(ob -> afterTableRestore());
	}

	protected void createAcctTree() {

		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
		txtSearch.textProperty().bindBidirectional(model.getAccDisModel().searchSecProperty());
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

		portfolioCol.setCellValueFactory(cellData -> cellData.getValue().getValue().portfolioProperty());
		// Each cell reads the single flag when it is created, so cells built before a mode change
		// keep the old flag until they are recreated.
		portfolioCol.setCellFactory(column -> new PortfoCollapseCell(model.getAccDisModel().isSingle()));

		accountCol.setCellValueFactory(cellData -> cellData.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccCollapseCell(model.getAccDisModel().isSingle()));
		secAcctCol.setCellValueFactory(cellData -> cellData.getValue().getValue().secAccProperty());

		// Portfolio rows show the portfolio's HK available amount. Other rows use their account's
		// amount, or a constant 0 when the row has no account.
		availableCol.setCellValueFactory(cellData -> {
			if (cellData.getValue().getValue().isPortDist())
			{
				return cellData.getValue().getValue().getPortfolio().hkAvailableProperty();
			}
			return cellData.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : cellData.getValue().getValue().getAcc().hkAvailableProperty();
		});
		availableCol.setCellFactory(column -> new MoneyCell(2));

		canBuyCol.setCellValueFactory(cellData -> cellData.getValue().getValue().canBuyProperty());
		canBuyCol.setCellFactory(column -> new NumberTreeTableCell());
		canSellCol.setCellValueFactory(cellData -> cellData.getValue().getValue().canSellProperty());
		canSellCol.setCellFactory(column -> new NumberTreeTableCell());
		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);
		// Repo mode hides the can-buy and can-sell columns; afterTableRestore shows them again.
		model.getAccDisModel().repoProperty().addListener((ob, old, newV) -> {
			canBuyCol.setVisible(!newV);
			canSellCol.setVisible(!newV);
		});

		assetCol.setCellValueFactory(cellData -> {
			if (cellData.getValue().getValue().isPortDist())
			{
				return cellData.getValue().getValue().getPortfolio().assetAmtProperty();
			}
			return cellData.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : cellData.getValue().getValue().getAcc().assetAmtProperty();
		});
		assetCol.setCellFactory(column -> new MoneyCell(2));

		weightCol.setCellValueFactory(cellData -> cellData.getValue().getValue().weightProperty());
		weightCol.setCellFactory(column -> new WeightCell(0));

		amountCol.setCellValueFactory(cellData -> cellData.getValue().getValue().countProperty());
		amountCol.setCellFactory(column -> new NumberTreeTableCell());

		// Each checkbox cell captures the single and inactive flags when it is created, just as
		// the collapse cells do.
		checkBoxCol.setCellFactory(column -> new PortfolioCheckBoxCell(model.getAccDisModel().isSingle(), !model.getAccDisModel().isActive()));
		portfolioTreeTable.setRoot(model.getAccDisModel().getRoot());
		portfolioTreeTable.setShowRoot(false);
		portfolioTreeTable.sort();
		portfolioTreeTable.refresh();
		portfolioTreeTable.setPlaceholder(new Label());
		// Rows can be edited only while the distribution model is active; the two amount columns
		// stay read-only.
		portfolioTreeTable.editableProperty().bind(model.getAccDisModel().activeProperty());
		availableCol.setEditable(false);
		assetCol.setEditable(false);
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		portfolioTreeTable.setContextMenu(menu);
		itemRefresh.setOnAction(event -> refresh());
		itemCopy.setOnAction(event -> copy());

		// Runs last so that its can-buy cell factory replaces the NumberTreeTableCell set above.
		acctTreeSupplement();
	}

	protected void refresh() {
		model.getAccDisModel().refresh();
	}

	protected void acctTreeSupplement()
	{
		// The distribution combo is enabled only for count strategies "1" and "5". The listener
		// reacts to changes only, so the starting state comes from the combo's default.
		model.countStgProperty().addListener(ob -> {
			String stg = model.getCountStg().getRaw();
			if (stg.equals("1") || stg.equals("5"))
			{
				cmbDist.setDisable(false);
			}
			else
			{
				cmbDist.setDisable(true);
			}
		});

		canBuyCol.setCellFactory(column -> new MoneyCell(0));
		TableUtils.orgnizeClmWidth(portfolioTreeTable);
	}



	protected void onRefChange() {
		changeUnit();
	}

	/** 代码热键：待该代码行情到达后预设买一价 */
	private volatile String presetBidCode = null;

	/**
	 * Reapplies the bid/ask price on each quote update while that mode is active. The
	 * position-event preset is applied once: when the pending code matches the current RefItem,
	 * the item is not cleared, and the first buy level has a positive price, that price is set and
	 * the marker is cleared.
	 */
	protected void onMktItemChange() {
		if (model.isBidAskPrice())
		{
			model.setBidAskPrice();
		}
		if (presetBidCode != null && mktItem.getRefItem() != null
				&& presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
				&& mktItem.getBuyPrice(0) > 0)
		{
			presetBidCode = null;
			model.setPrice(mktItem.getBuyPrice(0));
		}

		if (mktItem.getStop().getValue())
		{
			lbName.setText(mktItem.getStatus());
		}
		// Code text longer than 5 characters refreshes the name here; shorter codes are checked
		// when focus is lost or in doChange.
		if (txtCode.getText().length() > 5)
		{
			check();
		}
		// The RefItem attached to the code field gives the price step and scale for the price
		// spinner controller.
		RefItem ref = (RefItem) txtCode.getUserData();
		if (ref != null)
		{
			lbOfferPrice.setText(String.valueOf(ref.getPriceUnit()));
            ctrlPrice.setUnit(ref.getPriceUnit());
            ctrlPrice.setScale(ref.getScale());
		}
		else
		{
			lbOfferPrice.setText("");
		}
		lbLatest.setText(StringUtils.toStr(mktItem.getNowPrice(), mktItem.getRefItem().getScale()));
		tableMarketBuy.layout();
		tableMarketSell.layout();
	}



	/**
	 * Buying shows the ask rate and selling shows the bid rate, unless the market item is cleared.
	 * The button text comes from the configurable symbols.
	 */
	protected void onBSChange(Boolean now) {
		boolean isClear = model.getMI().isClear();
		if (now)
		{
			btnOrder.setText(getBuySymbol());
			lbCan.setText("可买");
			CssUtils.addStyleClass(btnOrder, "btnRed");
			lbRateWay.setText("卖出汇率");
			lbExchangeRate.setText(isClear ? "" : RefItem.getAskRate());
		}
		else
		{
			btnOrder.setText(getSellSymbol());
			lbCan.setText("可卖");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
			lbRateWay.setText("买入汇率");
			lbExchangeRate.setText(isClear ? "" : RefItem.getBidRate());
		}
		model.setBuy(now);

		// The side is pushed to the algo node unless the selected algo's type is 10 or 11, which
		// leaves the algo radios unchanged.
		if (algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType() != 10
			&& algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType() != 11)
		{
			algoNode.buyRadio.setSelected(now);
			algoNode.sellRadio.setSelected(!now);			
		}
		layout();
	}



	private String buySymbol = "买入";
	private String sellSymbol = "卖出";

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

	/**
	 * The quantity step becomes the RefItem's buy unit. The unit label is chosen by type, and a
	 * later matching check overwrites an earlier one; with no matching type it stays empty.
	 */
	private void changeUnit() {
		lbUnit.setText("");
		if (mktItem.getRefItem() != null)
		{
			ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
		}
		if (model.isBond())
		{
			if (model.isSHbond())
			{
				lbUnit.setText("手");
			}
			else
			{
				lbUnit.setText("张");
			}
		}
		if (model.isStock())
		{
			lbUnit.setText("股");
		}
		if (model.isFund())
		{
			lbUnit.setText("份");
		}
	}

	protected void onPriceTypeChange() {
		priceSpn.getEditor().clear();
		protectedPriceSpn.getEditor().clear();
		hideShow();
	}

	/**
	 * Exactly one sub-type combo becomes visible: "49", "50" and "0" select the market, limited
	 * and bid/ask combos, and any other code selects the after-hours combo. A null value leaves
	 * them unchanged.
	 */
	private void hideShow() {
		if (cmbPriceType.getValue() == null) return;
		if (cmbPriceType.getValue().is("49"))
		{
			cmbPriceTypeMkt.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		}
		else if (cmbPriceType.getValue().is("50"))
		{
			cmbPriceTypeLimited.setVisible(true);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		}
		else if (cmbPriceType.getValue().is("0"))
		{
			cmbPriceTypeBidAsk.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		}
		else
		{
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(true);
		}
	}

	/**
	 * The chosen node is not used; the preference model recomputes from the current side.
	 */
	private void onCountStgChange(MxNode now)
	{
		preModel.onCountStgChange(buyRadio.isSelected());
	}


	/**
	 * Losing focus with text present refreshes the name. Gaining focus selects all text in a later
	 * pulse, after the focus change has been handled.
	 */
	private void loseFocus(Boolean val) {
		System.err.println("loseFocus " + val);
		System.err.println("length " + txtCode.getText().length());

		if (!val && txtCode.getText().length() > 0)
		{
			check();
		}
		else if (val)
		{
			Platform.runLater(() -> {
				txtCode.selectAll();
			});
		}
	}

	/**
	 * Both code fields take the text of the field the change came from, so both tabs show the same
	 * code. The RefItem comes from that field's user data, and anything that is not a RefItem
	 * counts as none.
	 */
	protected void onSecurityChange(TextField txtCode, String newText)
	{
		this.txtCode.setText(txtCode.getText());
		algoNode.txtCode.setText(txtCode.getText());
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem)
		{
			refItem = RefItem.class.cast(obj);
		}
		doChange(refItem, newText);
	}

	/**
	 * In market-price mode, only the model's market price is applied, and it counts as settled
	 * only if it came out positive. Otherwise an existing positive price is kept, a disabled
	 * spinner or a settled state blocks the preset, and the preference default for the current
	 * side is applied. Example: a buy default of 0 sets price 0 and leaves priceSettle false.
	 */
	protected void setPrePrice() {

		if (model.isMktPrice() && !priceSettle)
		{
			model.setMktPrice();
			if (model.getPrice() > 0)
			{
				priceSettle = true;
			}
			return;
		}
		if (model.getPrice() > 0)
		{
			return;
		}

		if (priceSpn.isDisabled())
		{
			return;
		}
		if (priceSettle)
		{
			return;
		}
		model.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
		if (preModel.getDefPrice(buyRadio.isSelected()) != 0)
		{
			priceSettle = true;
		}
	}
	protected void doChange(RefItem refItem, String newText)
	{
		// A pending preset survives only a change to the same code, so a repeated change for the
		// position event's code keeps it, while choosing any other security or none drops it.
		if (refItem == null || !refItem.getCode().equals(presetBidCode))
		{
			presetBidCode = null;
		}
		// The RefItem is stored in the shared market item before the editors are cleared and
		// before the model's validity and unit checks run.
		model.getMI().setRefItem(refItem);

		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();

		if (model.isValidRef())
		{
			ctrlPrice.setScale(refItem.getScale());
		}

		model.onSecChange();
		preModel.onCountStgChange(buyRadio.isSelected());

		if (refItem != null)
		{
			// Repo securities get repo wording on the two side radios; the exchange rate follows
			// the selected side.
			boolean isRepo = (refItem.getType().equals("REPO") ? true : false);
			buyRadio.setText(isRepo ? "正回购" : "买");
			sellRadio.setText(isRepo ? "逆回购" : "卖");
			txtCode.setText(refItem.getCode());
			algoNode.txtCode.setText(refItem.getCode());
			lbOfferCount.setText(String.valueOf(refItem.getBuyUnit()));
			String rate = buyRadio.isSelected() ? RefItem.getAskRate() : RefItem.getBidRate();
			lbExchangeRate.setText(rate);
		}
		else
		{
			lbOfferCount.setText("");
			lbExchangeRate.setText("");
		}
		checkQuota(refItem);
		txtCode.selectEnd();
		txtCode.deselect();
		// Codes of 5 or more characters refresh the name label at once.
		if (newText.length() >= 5)
		{
			check();
		}

		algoNode.doChange(refItem);

		// For a valid security, the count strategy is locked or released, and the settled flag is
		// cleared so that setPrePrice can preset a price for it.
		if (model.isValidRef())
		{
			checkRepo();
			priceSettle = false;
			setPrePrice();
		}
	}

	protected void checkRepo() {

		// Repo forces the first count strategy and locks the combo; other types unlock it.
		if ("REPO".equals(model.getValidRef().getType()))
		{
			countStg.getSelectionModel().selectFirst();
			countStg.setDisable(true);
		}
		else
		{
			countStg.setDisable(false);
		}
	}

	/**
	 * A missing RefItem, an empty name or no valid ref all show the invalid-code text. A stopped
	 * security shows its status instead of its name.
	 */
	private void check() {

		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("") || model.getValidRef() == null)
		{
			lbName.setText(INVALID_CODE);
		}
		else
		{

			if (mktItem.getStop().getValue())
			{
				lbName.setText(mktItem.getStatus());
			}
			else
			{
				lbName.setText(ref.getName());
			}
		}
	}

	/**
	 * Default unit label; changeUnit replaces it when a security is chosen.
	 */
	protected void setPriceUnit() {
		lbUnit.setText("股");
	}

	/**
	 * Checks run in order and stop at the first failure, which goes to alert.check with its
	 * warning: valid code, price, at least one selected account, count, protected price, then repo
	 * side.
	 */
	public boolean valid() {

		String tip1 = "请输入有效代码";
		if (!alert.check(model.isValidRef(), Alert.AlertType.WARNING, tip1))
		{
			return false;
		}
		if (!priceValid())
		{
			return false;
		}

		String tip4 = "未选择证券账号";
		if (!alert.check(model.SelectedNumValid(), Alert.AlertType.WARNING, tip4))
		{
			return false;
		}

		String tip5 = "交易数量不合法";
		if (!alert.check(model.getCount() >= 0 && model.isCountValid(), Alert.AlertType.WARNING, tip5))
		{
			return false;
		}
		String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
		// The protected price matters only for a star security at market price, and it must then
		// lie strictly between 0 and 10000. Example: 10000 fails and 9999.99 passes.
		if (!alert.check(!model.isStar() || !model.isMktPrice() || (model.isStar() && model.getPriceProtected() > 0 && model.getPriceProtected() < 10000), Alert.AlertType.WARNING,
				tip6))
		{
			return false;
		}
		if (model.getValidRef().getType().equals("REPO"))
		{
			String tip7 = "投组不支持正回购业务";
			// For repo securities only the sell side is accepted.
			if (!alert.check(model.isBuy() != true, Alert.AlertType.WARNING, tip7))
			{
				return false;
			}
		}
		
		return true;
	}

	
    protected boolean priceValid() {
	    String tip3 = "未输入价格";
	    // With && binding tighter than ||, the check passes when the price is neither limit nor
	    // after-hours, or the price is unlimited, or it is positive. Example: a limit price of 0
	    // that is not unlimited fails.
	    if (!alert.check(!model.isLimitPrice() && !model.isAfterHoursPrice() || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) return false;
	    return true;
	}

	/**
	 * One line per valid security account, giving its investor security id and its count.
	 */
	protected String getOrderInfo() {
		StringBuilder info = new StringBuilder();
		for (PortfolioAccountDistribution acc : model.validSecAcc())
		{
			info.append("\n账号 " + acc.getSecAcc().getInverstorSecId() + "委托数量 " + acc.getCount());
		}
		return info.toString();
	}

	@FXML 
	public void order() 
	{
		model.validSecAcc();

		if (valid())
		{

			// For a star security at market price with a known upper limit, a protected price
			// above that limit needs a confirmation; declining it stops the order.
			if (model.isStar() && model.isMktPrice() && mktItem.getUpLimitPrice() > 0 && model.getPriceProtected() > mktItem.getUpLimitPrice() && !alert.alert(Alert.AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？"))
			{
				return;
			}


			// The expired-instruction map is cleared before the dialog receives it for this order.
			model.getInsExpiredMap().clear();
			if (preModel.isPopBeforeOrder())
			{
				CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
				// Instruction types "0" and "4" open the dialog in execution mode, and all other
				// types in instruction mode. The warning follows whether the instruction is
				// frozen, and mail mode turns it off.
				if ("0".equals(model.getAccDisModel().getInstructType()) || "4".equals(model.getAccDisModel().getInstructType()))
				{
					obj.setExecution(true);
				}
				else
				{
					obj.setIsInstruction(true);
				}
				if (model.getInstruction() != null)
				{
					obj.setShowWarning(!model.getInstruction().isFrozen());
				}
				if (model.getAccDisModel().isMail())
				{
					obj.setShowWarning(false);
				}
				obj.setMail(model.getAccDisModel().isMail());
				obj.setBuySymbol(getBuySymbol());
				obj.setInstructionPanelType(model.getAccDisModel().getInstructType());
				obj.setSellSymbol(getSellSymbol());
				obj.setRefItem(mktItem.getRefItem());
				obj.setPriceStg(model.getPriceStg());
				obj.setPriceTypeMktStg(model.getPriceTypeMktStg());
				obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
				obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
				obj.setUnit(lbUnit.getText());
				obj.setInsExpiredMap(model.getInsExpiredMap());
				obj.setHkwolun(true);
				obj.setBuy(buyRadio.isSelected());
				
				try 
				{
				    // Building the entrust list can throw, so it is inside the try together with
				    // the dialog. Only OK copies the dialog's annotation to the instruction and to
				    // the model, then submits.
				    obj.setList(model.getEntrustList(false));
				    MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol);
				    if (dialog.launch() == ButtonType.OK) 
					{
						if (model.getInstruction() != null)
						{
							model.getInstruction().setPostil(obj.getPostil());
						}
						model.setPostil(obj.getPostil());
						submitOrder();
					}
				}
				catch (MException e)
				{
				    alert.alert(Alert.AlertType.ERROR, e.getMessage());
				    logger.error("下达指令出错", e);
				} 
				catch (Exception e)
				{
				    alert.alert(Alert.AlertType.ERROR, e.toString());
				    logger.error("下达指令出错", e);
				}
			}
			else
			{
				submitOrder();
			}
		}
		// Runs whether or not the order passed validation.
		layout();
	}

	/**
	 * The outcome, success text or error, goes to alert.check with the negated order-tips setting,
	 * and failures are logged. The count is cleared afterwards in every case, according to the
	 * clear-after-order preference.
	 */
	protected void submitOrder() {
		try
		{
			String result = doAction();
			alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, result);
		}
		catch (MException e)
		{
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
			logger.error("投组下达指令失败", e);
		}
		catch (Exception e)
		{
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, "投组下达指令失败" + e.toString());
			logger.error("投组下达指令失败", e);
		}
		clearCountCheck();
	}

	protected String doAction() throws MException {
		return model.submitOrder();
	}

	protected void clearCountCheck() {
		if (preModel.isClearAfterOrder())
		{
			clearCountCheckForce();
		}
	}

	/**
	 * Only the input of the active strategy is reset: the count for "1", the money for "5", and
	 * the per-count value for the others.
	 */
	protected void clearCountCheckForce() {
		if (preModel.isClearAfterOrder())
		{
			switch (model.getCountStg().getRaw()) {

				case "1":
					model.setCount(0L);
					break;
				case "5":
					model.setMoney(0D);
					break;
				default:
					model.setCountPer(0D);
					break;
			}
		}
	}

	/**
	 * TAB and ENTER are consumed so the default traversal does not run. Focus goes to the price in
	 * limit mode, to the protected price for a star security at market price, and otherwise to the
	 * quantity.
	 */
	protected void codeKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode())
		{
			priceSpn.requestFocus();
			preModel.selectTwoOrAllPriceDecimal();
			if (model.isLimitPrice())
			{
				priceSpn.requestFocus();
				preModel.selectTwoOrAllPriceDecimal();
			}
			else if (model.isMktPrice() && model.isStar())
			{
				protectedPriceSpn.requestFocus();
			}
			else
			{
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/**
	 * Focus moves to the input of the current count strategy. The key is consumed even when no
	 * strategy matches.
	 */
	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode())
		{

			if (countStg.getValue().getRaw().equals("1"))
			{
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			else if (countStg.getValue().getRaw().equals("2"))
			{
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}
			else if (countStg.getValue().getRaw().equals("3"))
			{
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}
			else if (countStg.getValue().getRaw().equals("4"))
			{
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}
			else if (countStg.getValue().getRaw().equals("5"))
			{
				moneySpn.requestFocus();
				moneySpn.getEditor().selectAll();
			}
			key.consume();

		}
	}

	/**
	 * TAB goes back to the code field, and ENTER places the order and then leaves focus on the
	 * price with its decimals selected.
	 */
	protected void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode())
		{
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();

		}
		else if (KeyCode.ENTER == key.getCode())
		{

			priceSpn.requestFocus();
			order();
			preModel.selectTwoOrAllPriceDecimal();

			key.consume();
		}
	}

	private void cmbStgKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode())
		{
			txtCode.requestFocus();
			key.consume();
		}
	}

	/**
	 * The clicked level's price goes to whichever tab is selected.
	 */
	protected boolean onMktItemClicked(HandicapInfo now) {
		if (tabNormal.isSelected())
		{
			setPrice(now.getPrice());
		}
		else
		{
			algoNode.setPrice(now.getPrice());
		}
		return false;
	}

	protected void clearSelection() {
		tableMarketBuy.getSelectionModel().clearSelection();
		tableMarketSell.getSelectionModel().clearSelection();
	}

	/**
	 * A price is applied only in limit or after-hours mode, when not unlimited, and when it is
	 * positive. Otherwise market and bid/ask modes keep their editor text, and any other case
	 * clears it. Example: a limit order clicked at 0 clears the editor.
	 */
	public void setPrice(double price) {
		if ((model.isLimitPrice() || model.isAfterHoursPrice()) && !model.isUnlimited() && price > 0)
		{
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		}
		else
		{
            if (model.isMktPrice() || model.isBidAskPrice()) return;
            priceSpn.getEditor().setText("");
		}
	}

	/**
	 * Writes a tab-separated header of column titles, then three nesting levels: portfolio rows,
	 * account rows indented by one tab, and security-account rows indented by two. Each row ends
	 * with a tab and a newline.
	 */
	protected void copy() {
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(portfolioCol.getText() + "\t" + accountCol.getText() + "\t" + secAcctCol.getText() + "\t" + availableCol.getText() + "\t" + assetCol.getText() + "\t"
				+ weightCol.getText() + "\t" + amountCol.getText() + "\t" + canBuyCol.getText() + "\t" + canSellCol.getText() + "\t" + '\n');

		for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren())
		{
			PortfolioAccountDistribution portfDis = item.getValue();
			clipboardString.append(
					portfDis.getPortfolio() + "\t" + "\t" + "\t" + portfDis.getPortfolio().getHkAvailable() + "\t" + portfDis.getPortfolio().getAssetAmt() + "\t" + portfDis.getWeight() + "\t"
							+ portfDis.getCount() + "\t" + portfDis.getCanBuy() + "\t" + portfDis.getCanSell() + "\t" + '\n');

			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren())
			{
				PortfolioAccountDistribution accDis = subItem.getValue();
				clipboardString.append(
						"\t" + accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getHkAvailable() + "\t" + accDis.getAcc().getAssetAmt() + "\t" + (accDis.getWeight() == 0 ? "" : 0) + "\t" + accDis.getCount() + "\t"
								+ accDis.getCanBuy() + "\t" + accDis.getCanSell() + "\t" + '\n');

				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren())
				{
					PortfolioAccountDistribution secAccDis = secItem.getValue();
					clipboardString.append("\t\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + (secAccDis.getWeight() == 0 ? "" : 0) + "\t" + secAccDis.getCount() + "\t" + secAccDis.getCanBuy()
							+ "\t" + secAccDis.getCanSell() + "\t" + '\n');
				}
			}
		}

		ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	public TreeTableView<PortfolioAccountDistribution> getAccTreeTable() {
		return portfolioTreeTable;
	}

	@Inject
	protected LoadPartModel load;
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null)
		{

			url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}


	private MEventHandler inputEvent = event -> {

		if (!isVisible()) return;
		
		// String.contains checks for a substring, so instruction types "0", "1", "2", "01", "12",
		// "012" and the empty string all pass.
		if ("012".contains(model.getAccDisModel().getInstructType()))
		{
			if (autoCompletionAlgo == null || autoCompletionNormal == null) {
				return;
			}

			// The market check and all UI work run on the FX thread; only SHSC and SZSC inputs are
			// accepted.
			Platform.runLater(() -> {
				String market = event.getStr(MxDict.T_MARKET);
				if (!"SHSC".equals(market) && !"SZSC".equals(market))
				{
					return;
				}
				MxNode node = MxNodeFactory.create("hkwolun_market_code", "SHSC");
				node.setRaw(market);
				cmbMarket.setValue(node);
				String secCode = event.getStr(MxDict.SEC_CODE);
				txtCode.setText(secCode);
				// The looked-up RefItem is attached to both code fields, so onSecurityChange picks
				// it up whichever tab is active. Account selections are cleared before the code is
				// applied.
				RefItem item = refMng.getItem("STOCK" + market, market, secCode);
				txtCode.setUserData(item);
				algoNode.getTxtCode().setUserData(item);
				model.getAccDisModel().clearSelect();
				if (tabAlgo.isSelected())
				{
					autoCompletionAlgo.setChange(secCode);
					onSecurityChange(algoNode.getTxtCode(), secCode);
				}
				else
				{
					autoCompletionNormal.setChange(secCode);
					onSecurityChange(txtCode, secCode);
				}
			});
		}
	};


	/**
	 * Unlike inputEvent, this handler changes the controls directly on the calling thread. It also
	 * sets the position's account and side from the event.
	 */
	private MEventHandler positionEvent = event -> {

		if ("012".contains(model.getAccDisModel().getInstructType())  && isVisible())
		{
			String market = event.getStr(MxDict.T_MARKET);
			if (!"SHSC".equals(market) && !"SZSC".equals(market))
			{
				return;
			}
			if (autoCompletionAlgo == null || autoCompletionNormal == null) {
				return;
			}
		
			MxNode node = MxNodeFactory.create("hkwolun_market_code", "SHSC");
			node.setRaw(event.getStr(MxDict.T_MARKET));
			cmbMarket.setValue(node);
			String secCode = event.getStr(MxDict.SEC_CODE);
			txtCode.setText(secCode);
			RefItem item = refMng.getItem("STOCK" + market, market, secCode);
			txtCode.setUserData(item);
			algoNode.getTxtCode().setUserData(item);
			model.setPstAcct(event.getStr(MxDict.PORTFOLIO_ID), event.getStr(MxDict.ACCNT_ID), event.getStr(MxDict.SEC_ACCOUNT), event.getStr(MxDict.T_MARKET));
			// Selecting sell deselects buy through the toggle group, which runs onBSChange for the
			// new side.
			sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
			if (tabAlgo.isSelected())
			{
				autoCompletionAlgo.setChange(secCode);
				onSecurityChange(algoNode.getTxtCode(), secCode);
			}
			else
			{
				autoCompletionNormal.setChange(secCode);
				onSecurityChange(txtCode, secCode);
			}
			// Set after onSecurityChange, whose doChange clears the quantity editor that is bound
			// to this count.
			model.setCount(event.getLong(MxDict.COUNT));
			// The price is preset from the first buy level of this code once its handicap has
			// arrived, in onMktItemChange.
			presetBidCode = secCode;
		}
	};
	/**
	 * Loads suggestions keyed "STOCK" plus the selected market, falling back to SHSC when nothing
	 * is selected.
	 */
	private InvalidationListener listener = ob -> {
		MxNode node = cmbMarket.getSelectionModel().getSelectedItem();
		String market = node == null ? "SHSC" : node.getRaw();
		Collection<RefItem> list = refMng.getItems("STOCK" + market);
		spCode.setAllSuggestions(list);
	};

	/**
	 * Refreshes the rate label on the FX thread, and only while a valid security is chosen.
	 */
	private InvalidationListener lstnHkRate = ob -> Platform.runLater(() -> {
		if (model.isValidRef())
		{
			String rate = buyRadio.isSelected() ? RefItem.getAskRate() : RefItem.getBidRate();
			lbExchangeRate.setText(rate);
		}
	});

	public Label getLbCountOne() {
		return lbCountOne;
	}

	public Label getLbCountTwo() {
		return lbCountTwo;
	}

	public Label getLbCountThree() {
		return lbCountThree;
	}

	public Label getLbCountFour() {
		return lbCountFour;
	}

	public Label getLbAmountOne() {
		return lbAmountOne;
	}

	public Label getLbAmountTwo() {
		return lbAmountTwo;
	}

	public Label getLbAmountThree() {
		return lbAmountThree;
	}

	public Label getLbAmountFour() {
		return lbAmountFour;
	}

	public Label getLbTotalOne() {
		return lbTotalOne;
	}

	public Label getLbTotalTwo() {
		return lbTotalTwo;
	}

	public Label getLbTotalThree() {
		return lbTotalThree;
	}

	public Label getLbTotalFour() {
		return lbTotalFour;
	}

	public Label getLbCanbuyOne() {
		return lbCanbuyOne;
	}

	public Label getLbCanbuyTwo() {
		return lbCanbuyTwo;
	}

	public Label getLbCanbuyThree() {
		return lbCanbuyThree;
	}

	public Label getLbCanbuyFour() {
		return lbCanbuyFour;
	}

	public Label getLbCansellOne() {
		return lbCansellOne;
	}

	public Label getLbCansellTwo() {
		return lbCansellTwo;
	}

	public Label getLbCansellThree() {
		return lbCansellThree;
	}

	public Label getLbCansellFour() {
		return lbCansellFour;
	}

	public MxNode getCountStg() {
		return countStg.getValue();
	}

	public void setCount(Long buyQuantity) {
		model.setCount(buyQuantity);
	}

	public void setMoney(Double value) {
		model.setMoney(value);
	}

	public void setCountPer(Double value) {
		model.setCountPer(value);
	}

	public MarketItem getMarketItem() {
		return mktItem;
	}

	/**
	 * Passes the slicing flag and the slice size to the model together.
	 */
	public void setAutoSlice(boolean slice, long size) {
		model.setAutoSlice(slice);
		model.setSliceSize(size);
	}

	public RefItem getValidRef() {
		return model.getValidRef();
	}

	protected void setDialogSymbol(String symbol) {
		confirmSymbol = symbol;
	}

	/**
	 * lbPosAmt is unbound first because JavaFX rejects setting the text of a bound property. A
	 * null item leaves both labels blank; otherwise SHSC binds the SH quota and any other market
	 * binds the SZ quota.
	 */
	public void checkQuota(RefItem item) {
		lbPosAmt.textProperty().unbind();
		lbInitAmt.setText("");
		lbPosAmt.setText("");
		if (item == null) return;
		MxNode node = cmbMarket.getSelectionModel().getSelectedItem();
		if ("SHSC".equals(node.getRaw()))
		{
			lbInitAmt.setText(MarketItem.getInitAmtSh());
			lbPosAmt.textProperty().bind(MarketItem.posAmtShProperty());
		}
		else
		{
			lbInitAmt.setText(MarketItem.getInitAmtSz());
			lbPosAmt.textProperty().bind(MarketItem.posAmtSzProperty());
		}
	}

	public Spinner<Double> getProtectedPriceSpn() {
		return protectedPriceSpn;
	}


    /**
     * Same market test that both event handlers apply.
     */
    public boolean isHkwolumn(String market)
    {
        if (!"SHSC".equals(market) && !"SZSC".equals(market))
        {
        	return (false);
        }
    	 return (true);
    }
    /**
     * Weight cells are editable only on portfolio rows: editability is rebound to the row's
     * portfolio flag on each update, which replaces the earlier binding, and other rows are
     * blanked.
     */
    private class WeightCell extends EditTreeTableCell<PortfolioAccountDistribution>
    {
        
        WeightCell(int precision)
        {
            super(precision);
        }
        
        @Override
        public void updateItem(Number item, boolean empty)
        {
            super.updateItem(item, empty);
            if (!empty && getTreeTableRow().getItem() != null)
            {
                editableProperty().bind(getTreeTableRow().getItem().portDistProperty());
                if (!(getTreeTableRow().getItem().isPortDist()))
                {
                    setText("");
                }
            }
        }
    }
    
    /**
     * Money cells show no text on security-account rows.
     */
    private class MoneyCell extends EditTreeTableCell<PortfolioAccountDistribution>
    {
        
        MoneyCell(int precision)
        {
            super(precision);
        }
        
        @Override
        public void updateItem(Number item, boolean empty)
        {
            super.updateItem(item, empty);
            PortfolioAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null && accItem.isIsSecAcc())
            {
                setText("");
            }
        }
    }
}

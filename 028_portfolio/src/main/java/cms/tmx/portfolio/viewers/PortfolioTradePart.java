/*
 * A JavaFX view for entering one security order and spreading it across portfolios and their
 * accounts. initialize takes the shared market item from PortfolioTradeModel, loads user
 * preferences, wires the input controls, builds the buy and sell level tables and the account
 * tree, and subscribes to the set-code event. A code typed or picked in txtCode reaches
 * onSecurityChange, which puts the RefItem on the market item. That fires onRefChange, which
 * rebinds the price labels, scale and units. Market updates then fill the level tables and may
 * preset a price. order() runs valid(), may ask for confirmation, submits through the model and
 * then may clear the inputs. presetBidCode is shared by the set-code handler, onSecurityChange and
 * the market listener.
 */
package cms.tmx.portfolio.viewers;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapCountCell;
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
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.portfolio.models.PortfolioTradeModel;
import cms.tmx.portfolio.models.UserPrePortfolioCtrl;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;
import cms.tmx.trade.api.IUserPrePart;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import javax.inject.Inject;
import javax.inject.Named;

public class PortfolioTradePart extends MxPart implements IUserPrePart {
	public static final int SECURITY_TYPE = 1;

	/**
	 * Holds the order state. Most controls are bound both ways to its properties, so writing the
	 * model updates the controls and editing a control updates the model.
	 */
	@Inject
	protected PortfolioTradeModel model;
	@FXML
	private TableColumn<String, String> indexBuy;
	@FXML
	private TableColumn<String, String> indexSell;
	@FXML
	private TextField txtCode;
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
	private ComboBox<MxNode> cmbPriceType;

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
	private Label lbLatest;
	@FXML
	protected Label lbUpLimit;
	@FXML
	protected Label lbDownLimit;

	@FXML
	protected ComboBox<MxNode> cmbDist;
	@FXML
	protected TreeTableView<PortfolioAccountDistribution> portfolioTreeTable;

	/**
	 * Makes the buy and sell radios exclusive, so buyRadio's selected state alone gives the side.
	 * sellRadio needs no listener of its own.
	 */
	private ToggleGroup group = new ToggleGroup();

	/* 账号树形表格 */
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> availableCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Number> assetCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Number> weightCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Number> amountCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canBuyCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canSellCol;

	/* 数量方案 */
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

	/* 行情 */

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
	protected Label lbCan;
	@FXML
	protected Label lbCanCount;
	@FXML
	protected Button btnOrder;
	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	@Inject
	private IRefDataMng refMng;

	@Inject
	protected MEventService es;

	@Inject
	protected MxAlert alert;

	@Inject
	protected MObjFactory of; // 对象工厂
	@Inject
	protected DialogFactory df;
	@Inject
	private UserPreOrderTips setTips;

	/**
	 * check() writes this into lbName. lbName is bound both ways to the model's name property, so
	 * the model's name becomes this text as well.
	 */
	private static final String INVALID_CODE = "无效代码";
	/* 行情 */
	protected MarketItem mktItem;
	/* 代码编辑 */
	private SecConverter secCvt;

	/**
	 * The preference controller receives this part through setPart in initUserPre. It is told
	 * about side and count-strategy changes, and it supplies the default price and the decimal
	 * selection for the price editor.
	 */
	@Inject
	protected UserPrePortfolioCtrl preModel;
	/**
	 * The spinner controllers are attached to their spinners in initControls. ctrlPrice's scale is
	 * replaced per security in onRefChange, and ctrlCount's unit is replaced in changeUnit.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

	/** 提示输入补全 */
	private SecSuggest spCode = new SecSuggest();

	/* 设置行情代码 */
	private MEventHandler hSetCode = event -> {
		// Handles TRADE_PANEL_SET_CODE, which is subscribed at the end of initialize. The code is
		// written into txtCode only if the field actually took focus.
		txtCode.requestFocus();
		if (txtCode.isFocused()) {
			txtCode.setText(event.getStr(MxDict.SEC_CODE));
		}
		// The remaining presets apply only when the field now holds the event's code. If focus
		// failed and another code is shown, count, price, account and side are left untouched.
		if (txtCode.getText().equals(event.getStr(MxDict.SEC_CODE))) {
			model.setCount(event.getInt(MxDict.COUNT));
			// The price is preset from the first buy level of this code, at once if its handicap
			// is there, else once it arrives after the code change.
			presetBidCode = event.getStr(MxDict.SEC_CODE);
			presetBidPrice();
			// Picking sellRadio deselects buyRadio through the toggle group. That change flows
			// into the model's buy property and into onBSChange.
			model.setPstAcct(event.getStr(MxDict.SEC_ACCOUNT), event.getStr(MxDict.T_MARKET));
			(event.getBool(MxDict.SIDE_SELL) ? sellRadio : buyRadio).setSelected(true);
		}
	};

	/** 代码热键：待该代码行情到达后预设买一价 */
	private String presetBidCode = null;

	/**
	 * Applies a pending hotkey price only once the market item shows that same code, is not
	 * cleared and has a positive first buy price. Otherwise the code stays pending and the mktItem
	 * change listener retries it. Example: the hotkey sends code X while quotes for Y are still
	 * shown, so nothing happens. A later tick for X with a first buy price of 10.5 sets the price
	 * to 10.5 and clears the pending code.
	 */
	private void presetBidPrice() {
		if (presetBidCode != null && mktItem.getRefItem() != null
				&& presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
				&& mktItem.getBuyPrice(0) > 0) {
			// The pending code is cleared first so that later ticks never overwrite a price the
			// user has since edited.
			presetBidCode = null;
			model.setPrice(mktItem.getBuyPrice(0));
		}
	}

	/**
	 * Only its class is used, as the anchor for the fallback FXML lookup in getFXMLLocation.
	 */
	@Inject
	private LoadPartModel load;

	@Inject
	public PortfolioTradePart() {
	}

	public void onShowEvent(MEvent msg) {

	}

	/**
	 * Runs after FXML injection. mktItem must be assigned before the listeners and table factories
	 * that read it. The set-code subscription comes last, after txtCode and the radios are bound
	 * to the model.
	 */
	@FXML
	public void initialize() {
		/* 添加引用属性变化监听 */
		mktItem = model.getMI();
		// Every change of the security on the market item rebinds the labels and units through
		// onRefChange.
		mktItem.refItemProperty().addListener(ob -> onRefChange());
		// When the reference data changes, the suggestion list is rebuilt with the same trade-type
		// filter used at start-up.
		refMng.changedProperty().addListener(ob -> {
			Collection<RefItem> list = getRefItems();
			spCode.setAllSuggestions(list);
		});
		initUserPre();
		initControls();// 控件创建
		createMarketTable();
		createAcctTree();
		es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetCode);

		// First retries any pending hotkey preset. A default price is filled in only while the
		// model price is not positive. A price already entered or preset is kept, and a price
		// reset to 0 by clearCountCheck is refilled on the next tick.
		mktItem.changedProperty().addListener((ob, old, now) -> {
			presetBidPrice();
			if (model.getPrice() > 0) {
				return;
			}
			// The default depends on the side. The value factory is set explicitly so the spinner
			// shows the new price at once.
			model.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
			priceSpn.getValueFactory().setValue(model.getPrice());
		});

	}

	// 根据 tradetype 决定是否拉取全部
	private Collection<RefItem> getRefItems() {
		// For trade type "CCS" the suggestions cover four security types. Any other trade type is
		// passed on as the single type to fetch, so "BOND" yields getItems(["BOND"]).
		return model.getTradeType().equals("CCS")
				? refMng.getItems(new String[] { "STOCK", "BOND", "FUND", "REPO" })
				: refMng.getItems(new String[] { model.getTradeType() });
	}

	/**
	 * Hides the account and security-account columns when the distribution model is single. The
	 * collapse cells in createAcctTree receive the same single flag.
	 */
	public void afterTableRestore() {
		accountCol.setVisible(!model.getAccDisModel().isSingle());
		secAcctCol.setVisible(!model.getAccDisModel().isSingle());
	}

	protected void initControls() {
		/* 代码编辑 */
		secCvt = of.create(SecConverter.class);
		// 代码选择
		spCode.setAllSuggestions(getRefItems());
		// Each completed change of the security runs onSecurityChange and then refreshes the tree,
		// so the per-account cells render again for the new code.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener((ob, old, now) -> {
			onSecurityChange();
			portfolioTreeTable.refresh();
		});
		// The filter's pattern admits only ASCII letters and digits.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		// code添加回车事件
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
		// Losing focus with text present runs check(). Gaining focus selects all the text.
		txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));// 松开焦点校验
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());// 证券名称
		buyRadio.setToggleGroup(group);// 买入卖出
		sellRadio.setToggleGroup(group);
		// The listener is added before the two-way binding below. The binding copies the model's
		// side into the radio, and if that differs the listener fires, so the button text matches
		// the model's initial side.
		buyRadio.selectedProperty().addListener((ob, old, now) -> onBSChange(old, now));

		buyRadio.selectedProperty().bindBidirectional(model.buyProperty());
		/* 价格类型 */
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());// 绑定实际数据
		/* 价格类型改变事件 */
		cmbPriceType.valueProperty().addListener(ob -> onPriceTypeChange());
		/* 价格输入 */
		ctrlPrice.ctrl(priceSpn);
		// The price spinner is enabled only for limit prices, and this is re-evaluated whenever
		// the price type changes.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return !model.isLimitPrice();
		}, model.priceStgProperty()));
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());// 绑定价格
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));// 设置回车键进入数量编辑
		// A mouse click lets the preference controller select the decimal part of the price.
		priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal()); // 鼠标点击后选中小数位
		// Cleared so the spinner starts empty instead of showing its initial value.
		priceSpn.getEditor().setText("");
		// The editor text is visible only for the price-type node whose raw value is "50". This
		// binding assumes the combo always holds a value.
		priceSpn.getEditor().visibleProperty().bind(Bindings
				.createBooleanBinding(() -> cmbPriceType.getValue().getRaw().equals("50"),
						cmbPriceType.valueProperty()));

		/* 价格箭头样式 */
		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);
		SpinnerUtils.arrowsStyle(moneySpn);
		// Sets an initial unit label. changeUnit replaces it once a security is set.
		setPriceUnit();

		lbCan.visibleProperty().bind(model.getAccDisModel().showCanBuyProperty());
		lbCanCount.visibleProperty().bind(model.getAccDisModel().showCanBuyProperty());
		// lbCan's wording, buy or sell, is switched in onBSChange. The number shown always comes
		// from the distribution model's canBuy property.
		MxBindings.bindSI(lbCanCount.textProperty(), model.getAccDisModel().canBuyProperty());

		ctrlCount.ctrl(quantitySpn);
		// The quantity spinner can be edited only under count strategy "1".
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return !model.getCountStg().is("1");
		}, model.countStgProperty()));
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));// 设置回车键下单
		quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
		countStg.setItems(model.getCountStg().getNodes());
		// Added before the binding for the same reason as the side listener: the model's initial
		// strategy reaches onCountStgChange.
		countStg.valueProperty().addListener((ob, old, now) -> onCountStgChange(now));
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));
		// Each count strategy raw value shows its own input: "1" the count rows, "2"/"3"/"4" the
		// per-value field plus the total-asset, can-buy or can-sell box respectively, and "5" the
		// money and commission-amount boxes.
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().is("1");
		}, model.countStgProperty()));
		hboxPer.visibleProperty().bind(Bindings
				.createBooleanBinding(() -> model.getCountStg().is("3")
						|| model.getCountStg().is("2")
						|| model.getCountStg().is("4"), model.countStgProperty()));
			
		TextFieldUtils.setLess100(txtPerCount);
		MxBindings.bindSD(txtPerCount.textProperty(), model.countPerProperty());
		hboxMoney.visibleProperty().bind(Bindings
				.createBooleanBinding(() -> model.getCountStg().getRaw().equals("5"),
						model.countStgProperty()));

		ctrlMoney.ctrl(moneySpn);
		// ENTER in the money or per-value field submits the order, just as in the quantity field.
		moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));// 设置回车键下单

		txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));// 设置回车键下单
		MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), model.moneyProperty());
		// The money starts formatted with thousands separators and two decimals, so 12345.6 shows
		// as "12,345.60".
		moneySpn.getEditor().setText(String.format("%1$,.2f", model.getMoney()));

		hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getCountStg().getRaw().equals("5"), model.countStgProperty()));

		hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getCountStg().getRaw().equals("2"),
				model.countStgProperty()));
		hboxCanbuy.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> model.getCountStg().getRaw().equals("3"),
						model.countStgProperty()));
		hboxCansell.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> model.getCountStg().getRaw().equals("4"),
						model.countStgProperty()));


	}



	/**
	 * Builds the two order-book tables on the market item's level lists, plus clickable labels for
	 * the latest and limit prices.
	 */
	protected void createMarketTable() {

		// Each buy row is labelled with its one-based position turned into a Chinese numeral, so
		// position 0 passes 1 to numToChinese.
		indexBuy.setCellValueFactory(
				data -> new ReadOnlyStringWrapper("买" + StringUtils
						.numToChinese(tableMarketBuy.getItems().indexOf(data.getValue()) + 1)));
		mktBuyPrice.setCellFactory(cell -> new PriceCell(this.mktItem));
		mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colBuyCount.setCellFactory(cell -> new HandicapCountCell(this.mktItem));
		colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());
		// Selecting a level copies its price into the order. The selection is cleared afterwards.
		tableMarketBuy.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> onItemSelected(now));
		tableMarketBuy.setItems(mktItem.getListBuyHandicap());
		tableMarketBuy.setPlaceholder(new Label());

		// Sell rows count down from the top: with 5 rows, index 0 passes 5 to numToChinese and
		// index 4 passes 1. This matches the descending sort below.
		indexSell.setCellValueFactory(
				data -> new ReadOnlyStringWrapper("卖" + StringUtils.numToChinese(
						tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(data.getValue()))));
		mktSellPrice.setCellFactory(cell -> new PriceCell(this.mktItem));
		mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colSellCount.setCellFactory(cell -> new HandicapCountCell(this.mktItem));
		colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());
		tableMarketSell.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> onItemSelected(now));
		// The sorted view follows the source list and orders levels by descending getIndex. The
		// comparator never returns 0.
		tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> {
			if (h1.getIndex() > h2.getIndex()) {
				return -1;
			}
			return 1;
		}));
		tableMarketSell.setPlaceholder(new Label());

		// A click sets the price through setPrice, which applies it only for limit prices and only
		// when the price is positive.
		lbLatest.setOnMouseClicked(e -> setPrice(mktItem.getNowPrice()));
		lbUpLimit.setOnMouseClicked(e -> setPrice(mktItem.getUpLimitPrice()));
		lbDownLimit.setOnMouseClicked(e -> setPrice(mktItem.getDownLimitPrice()));
		// The latest price and change rate are hidden while the market item is cleared or the
		// latest price is 0. They are re-evaluated on every market change.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return mktItem.getNowPrice() != 0 && !mktItem.isClear();
		}, mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return mktItem.getNowPrice() != 0 && !mktItem.isClear();
		}, mktItem.changedProperty()));

		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return mktItem.getNowPrice() != 0 && !mktItem.isClear();
		}, mktItem.changedProperty()));

		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
		// On each change of the percentage, the latest-price label is coloured by comparing the
		// latest price with the close, and the rate label by checkPct.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});

	}

	/**
	 * Binds the tree of portfolio and account distributions from the model to the columns and sets
	 * up the copy and refresh menu.
	 */
	protected void createAcctTree() {

		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
		portfolioCol.setCellValueFactory(data -> data.getValue().getValue().portfolioProperty());
		// The collapse cells capture isSingle when each cell is created. A later change reaches
		// only cells created after it.
		portfolioCol.setCellFactory(p -> new PortfoCollapseCell<PortfolioAccountDistribution, Portfolio>(
				model.getAccDisModel().isSingle()));
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(
				p -> new AccCollapseCell<PortfolioAccountDistribution, CcsFundAccount>(model.getAccDisModel().isSingle()));
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		// Portfolio rows show the portfolio's available amount and other rows show their
		// account's. A row without an account gets a constant 0.
		availableCol
				.setCellValueFactory(data -> data.getValue().getValue().isPortDist()
						? data.getValue().getValue().getPortfolio().availableProperty()
						: data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
								: data.getValue().getValue().getAcc().availableProperty());

		availableCol.setCellFactory(p -> new MoneyCell(2));
		canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
		canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);
		assetCol.setCellValueFactory(data -> data.getValue().getValue().isPortDist()
				? data.getValue().getValue().getPortfolio().assetAmtProperty()
				: data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
						: data.getValue().getValue().getAcc().assetAmtProperty());
		assetCol.setCellFactory(p -> new MoneyCell(2));
		weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(p -> new WeightCell(0));
		amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
		checkBoxCol.setCellFactory(
				p -> new PortfolioCheckBoxCell<PortfolioAccountDistribution>(model.getAccDisModel().isSingle()));
		// The root is hidden so its children appear as the top rows.
		portfolioTreeTable.setRoot(model.getAccDisModel().getRoot());
		portfolioTreeTable.setShowRoot(false);
		portfolioTreeTable.sort();
		portfolioTreeTable.refresh();
		portfolioTreeTable.setPlaceholder(new Label());
		// The table is editable, but the available, asset, can-buy and can-sell columns are not.
		// Weight cells are editable only on portfolio rows (see WeightCell).
		portfolioTreeTable.setEditable(true);
		availableCol.setEditable(false);
		assetCol.setEditable(false);

		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		portfolioTreeTable.setContextMenu(menu);
		itemRefresh.setOnAction(event -> {
			model.getAccDisModel().refresh();
		});
		itemCopy.setOnAction(event -> {
			copy();
		});
		// Kept as a separate protected step, so a subclass can override the column extras.
		acctTreeSupplement();
	}

	/**
	 * The distribution combo is enabled only under strategies "1" and "5". The listener reacts
	 * only to changes, so the state at start-up is not set here.
	 */
	protected void acctTreeSupplement() {
		model.countStgProperty().addListener(ob -> {
			String stg = model.getCountStg().getRaw();
			if (stg.equals("1") || stg.equals("5")) {
				cmbDist.setDisable(false);
			} else {
				cmbDist.setDisable(true);
			}
		});
		// MoneyCell with argument 0 also blanks the can-buy value on security-account rows.
		canBuyCol.setCellFactory(p -> new MoneyCell(0));
		TableUtils.orgnizeClmWidth(portfolioTreeTable);
	}

	/** 引用事件 */

	protected void onRefChange() {
		// The price labels are rebound on every change to a security, so they follow the new
		// security's price unit.
		if (mktItem.getRefItem() != null) {
			TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(),
					mktItem.getRefItem().priceUnitProperty());
			TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
					mktItem.getRefItem().priceUnitProperty());
			TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
					mktItem.getRefItem().priceUnitProperty());

			// The price spinner takes the decimal scale of the new security.
			ctrlPrice.setScale(mktItem.getRefItem().getScale());
		}
		// The old price text is cleared so it cannot be submitted against the new code.
		priceSpn.getEditor().clear();
		// The limit labels are shown only for a valid security that is not a bond. The clear above
		// runs even when no security is set.
		lbUpLimit.setVisible(model.isValidRef() && !model.isBond());
		lbDownLimit.setVisible(model.isValidRef() && !model.isBond());
		changeUnit();
	}

	/**
	 * On buy the button gets the red style class, and on sell that class is removed. The
	 * preference controller then updates its available, can-buy and can-sell figures for the new
	 * side.
	 */
	protected void onBSChange(Boolean old, Boolean now) {
		/* 设置按钮 */
		if (now) {
			btnOrder.setText("买入");
			lbCan.setText("可买");
			CssUtils.addStyleClass(btnOrder, "btnRed");
		} else {
			btnOrder.setText("卖出");
			lbCan.setText("可卖");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
		}
		/* 设置可用 可买 可卖 */
		preModel.onBsChange(now);
	}

	/**
	 * The label is cleared first, so a type matching no check stays empty. If several checks
	 * match, the last one wins. The count step is taken from the security's buy unit when there is
	 * one.
	 */
	private void changeUnit() {
		lbUnit.setText("");
		if (model.isBond()) {
			if (model.isSHbond()) {
				lbUnit.setText("手");
			} else {
				lbUnit.setText("张");
			}
		}
		if (model.isStock()) {
			lbUnit.setText("股");
		}
		if (model.isFund()) {
			lbUnit.setText("份");
		}
		if (mktItem.getRefItem() != null) {
			ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
		}
	}

	private void onPriceTypeChange() {
		priceSpn.getEditor().setText("");
	}

	/**
	 * The selected strategy argument is not passed on. The controller is given only the current
	 * side.
	 */
	protected void onCountStgChange(MxNode now) {
		preModel.onCountStgChange(buyRadio.isSelected());
	}

	/**
	 * Selecting all is deferred with runLater until the current focus event has been handled.
	 */
	private void loseFocus(Boolean val) {
		if (val == false && txtCode.getText().length() > 0) {
			check();
		} else if (val == true) {
			/* 得到焦点时全选 */
			Platform.runLater(() -> txtCode.selectAll());
		}
	}

	/**
	 * A pending hotkey code survives only if the newly resolved security has that code. After the
	 * security is set, the model and the preference figures are updated, in that order.
	 */
	protected void onSecurityChange() {
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
			presetBidCode = null;
		}
		model.getMI().setRefItem(refItem);// 绑定引用
		model.onSecChange();
		preModel.onCountStgChange(buyRadio.isSelected());
		if (refItem != null) {
			// The text is replaced with the resolved code and the caret is moved to the end
			// without a selection.
			txtCode.textProperty().set(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}
		// An unresolved code is flagged only once six or more characters are typed. "12345" with
		// no match stays silent, and a sixth character with no match runs check().
		if (txtCode.getText().length() >= 6 && refItem == null) {
			this.check();
		}
	}

	/* 校验当前证券信息 */
	private void check() {
		// The code counts as invalid when there is no security, the name is empty, the stop flag
		// is set or the model has no valid security.
		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("") || mktItem.getStop().getValue()
				|| model.getValidRef() == null) {
			lbName.setText(INVALID_CODE);
		}
	}

	protected void setPriceUnit() {
		lbUnit.setText("股");
	}

	/**
	 * Runs the checks in a fixed order and stops at the first whose alert.check returns false, so
	 * at most one warning appears. The price check applies only to limit prices. A REPO security
	 * is refused on the buy side.
	 */
	public boolean valid() {
		String tip1 = "请输入有效代码";
		if (!alert.check(model.isValidRef(), Alert.AlertType.WARNING, tip1)) {
			return false;
		}
		String tip3 = "未输入价格";
		if (!alert.check(!model.isLimitPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		String tip4 = "未选择证券账号";
		if (!alert.check(model.SelectedNumValid(), Alert.AlertType.WARNING, tip4))
			return false;
		String tip5 = "交易数量不合法";
		if (!alert.check(model.getCount() >= 0 && model.isCountValid(), Alert.AlertType.WARNING, tip5))
			return false;
		if (model.getValidRef().getType().equals("REPO")) {
			String tip6 = "投组不支持正回购业务";
			if (!alert.check(!model.isBuy(), Alert.AlertType.WARNING, tip6))
				return false;
		}
		return true;
	}

	/**
	 * Adds one line per valid security account, so two accounts with ids A and B give "\n账号 A委托数量
	 * 100\n账号 B委托数量 200".
	 */
	protected String getOrderInfo() {
		StringBuilder info = new StringBuilder();
		for (PortfolioAccountDistribution acc : model.validSecAcc()) {
			info.append("\n").append("账号 ").append(acc.getSecAcc().getInverstorSecId()).append("委托数量 ")
					.append(acc.getCount());
		}
		return info.toString();
	}

	@FXML
	public void order() {
		model.validSecAcc();
		if (!valid()) {
			return;
		}
		// When the preference asks for it, a confirmation dialog lists the entrusts and only OK
		// submits. An MException while building the list is shown as an error and nothing is
		// submitted.
		if (preModel.isPopBeforeOrder()) {
			CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
			obj.setRefItem(mktItem.getRefItem());
			obj.setPriceStg(model.getPriceStg());
			obj.setUnit(lbUnit.getText());
			try {
				obj.setList(model.getEntrustList());
				MxDialog dialog = df.create(obj, "下单确认");
				if (dialog.launch() == ButtonType.OK) {
					submitOrder();
				}
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		} else {
			submitOrder();
		}
	}

	/**
	 * The tips setting is passed negated as the alert.check condition, following the same rule as
	 * in valid(). The inputs are cleared whether or not the submit threw.
	 */
	private void submitOrder() {
		try {
			String result = model.submit();
			alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, result);
		} catch (MException e) {
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
		}
		clearCountCheck();
	}

	/**
	 * Only when the preference asks for it: the price goes to 0, so the market listener can refill
	 * the default. Only the value of the current strategy is reset: count under "1", money under
	 * "5", and the per value otherwise.
	 */
	protected void clearCountCheck() {
		if (preModel.isClearAfterOrder()) {
			model.setPrice(0.0);
			switch (model.getCountStg().getRaw()) {
			case "1":
				model.setCount(0l);
				break;
			case "5":
				model.setMoney(0.0);
				break;
			default:
				model.setCountPer(0D);
				break;
			}
		}
	}

	/**
	 * TAB or ENTER moves on to the price for limit prices, and otherwise straight to the quantity.
	 * The key is consumed so default traversal does not follow.
	 */
	public void codeKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			preModel.selectTwoOrAllPriceDecimal();
			if (model.isLimitPrice()) {
				priceSpn.requestFocus();
				preModel.selectTwoOrAllPriceDecimal();
			} else {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/**
	 * Moves to the input of the current count strategy. An unknown raw value leaves focus where it
	 * is, but the key is still consumed.
	 */
	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if (countStg.getValue().getRaw().equals("1")) {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			} else if (countStg.getValue().getRaw().equals("2")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			} else if (countStg.getValue().getRaw().equals("3")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			} else if (countStg.getValue().getRaw().equals("4")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			} else if (countStg.getValue().getRaw().equals("5")) {
				moneySpn.requestFocus();
				moneySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/**
	 * Shared by the quantity, money and per-value fields. TAB returns to the code. ENTER places
	 * the order and puts focus back on the price for the next order.
	 */
	private void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			order();
			priceSpn.requestFocus();
			preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}

	/**
	 * Listens on key release, and TAB sends focus back to the code field.
	 */
	protected void cmbStgKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		}
	}

	/**
	 * A null selection, such as the one produced by clearSelection, is ignored. Clearing later
	 * lets the same row be clicked again to reapply its price.
	 */
	private void onItemSelected(HandicapInfo now) {
		if (now != null) {
			setPrice(now.getPrice());
			Platform.runLater(() -> clearSelection());
		}
	}

	private void clearSelection() {

		tableMarketBuy.getSelectionModel().clearSelection();
		tableMarketSell.getSelectionModel().clearSelection();

	}

	/**
	 * Outside limit-price mode, or with a price of 0 or less, the editor is cleared instead. A
	 * zero latest price therefore empties the field.
	 */
	public void setPrice(double price) {
		if (model.isLimitPrice() && price > 0) {
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		} else {
			priceSpn.getEditor().setText("");
		}
	}

	/**
	 * Builds tab-separated text: a header of eight column titles, then one line per top-level row
	 * with eight values. Each child line carries six values, without can-buy or can-sell. Values
	 * come from the row's account, not from the portfolio, and only two tree levels are walked.
	 */
	private void copy() {
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(accountCol.getText()).append("\t").append(secAcctCol.getText()).append("\t")
				.append(availableCol.getText()).append("\t").append(assetCol.getText()).append("\t")
				.append(weightCol.getText()).append("\t").append(amountCol.getText()).append("\t")
				.append(canBuyCol.getText()).append("\t").append(canSellCol.getText()).append("\t").append('\n');
		for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			PortfolioAccountDistribution accDis = item.getValue();
			clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append(accDis.getSecAcc())
					.append("\t").append(accDis.getAcc().getAvailable()).append("\t")
					.append(accDis.getAcc().getAssetAmt()).append("\t").append(accDis.getWeight()).append("\t")
					.append(accDis.getCount()).append("\t").append(accDis.getCanBuy()).append("\t")
					.append(accDis.getCanSell()).append("\t").append('\n').toString());
			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
				PortfolioAccountDistribution secAccDis = subItem.getValue();
				clipboardString.append(new StringBuilder().append(secAccDis.getAcc()).append("\t")
						.append(secAccDis.getSecAcc()).append("\t").append(secAccDis.getAcc().getAvailable())
						.append("\t").append(secAccDis.getAcc().getAssetAmt()).append("\t")
						.append(secAccDis.getWeight()).append("\t").append(secAccDis.getCount()).append("\t")
						.append('\n').toString());
			}
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	public TreeTableView<PortfolioAccountDistribution> getAccTreeTable() {
		return portfolioTreeTable;
	}

	/**
	 * When the superclass finds no FXML, looks for "<superclass simple name>.fxml" next to
	 * LoadPartModel's class. A subclass of this part would resolve "PortfolioTradePart.fxml", and
	 * this class itself would resolve "MxPart.fxml".
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass()
					.getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/**
	 * Registers the preference type and this part, then loads the settings. A failure only shows a
	 * warning, and initialize carries on.
	 */
	public void initUserPre() {
		preModel.setType("6", "200052");
		preModel.setPart(this);
		try {
			preModel.doSet();
		} catch (MException e) {
			alert.alert(Alert.AlertType.WARNING, "查询用户设置失败");
		}
	}

	public Spinner<Double> getPriceSpn() {
		return priceSpn;
	}
	public Spinner<Integer> getQuantitySpn() {
		return quantitySpn;
	}

	public Spinner<Double> getMoneySpn() {
		return moneySpn;
	}

	/**
	 * These getters expose the FXML labels of the quantity-scheme rows to code holding this part,
	 * such as preModel, which receives it in initUserPre.
	 */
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

	public void setMoney(double value) {
		model.setMoney(value);
	}

	public void setCountPer(Double value) {
		model.setCountPer(value);
	}

	public MarketItem getMarketItem() {
		return mktItem;
	}


	/**
	 * Sets both slicing values on the model, the flag first and then the size.
	 */
	public void setAutoSlice(boolean slice, long size) {
		model.setAutoSlice(slice);
		model.setSliceSize(size);
	}

	public RefItem getValidRef() {
		return model.getValidRef();
	}



	/**
	 * Formats like its base cell, then blanks the text on security-account rows, so amounts show
	 * only on the higher rows.
	 */
	private class MoneyCell extends EditTreeTableCell<PortfolioAccountDistribution> {

		MoneyCell(int i) {
			super(i);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			PortfolioAccountDistribution accItem = this.getTreeTableRow().getItem();
			if (!empty && accItem != null && accItem.isIsSecAcc()) {
				this.setText("");
			}
		}
	}

	/**
	 * Each update binds editability to the current row's portDist property. bind replaces any
	 * earlier binding, so a reused cell follows its new row. Rows that are not portfolio rows show
	 * no weight.
	 */
	private class WeightCell extends EditTreeTableCell<PortfolioAccountDistribution> {

		WeightCell(int i) {
			super(i);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && this.getTreeTableRow().getItem() != null) {
				this.editableProperty()
						.bind(this.getTreeTableRow().getItem().portDistProperty());
				if (!this.getTreeTableRow().getItem().isPortDist()) {
					this.setText("");
				}
			}
		}
	}
}

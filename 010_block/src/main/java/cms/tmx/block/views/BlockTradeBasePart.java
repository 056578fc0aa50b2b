/*
 * Drives a JavaFX form for entering block trades. The user picks a fund account, a security code
 * and buy or sell, and the form shows the buy and sell levels from the shared MarketItem. It also
 * decides which rows of the form are shown for the chosen trade type, and recomputes the amount
 * and the largest quantity whenever price, quantity or funds change. Control listeners feed a few
 * recalculation methods (reloadComponent, updateAvailable, calculateAmt, calculateMaxQty), and
 * these read their inputs back from the controls' text, so that text is the working state. An
 * order goes through check, getBlockTradeParam, a confirmation dialog, doSubmit and doAction. When
 * an Instruction is set, fillInstruction prefills the form and the price and quantity are then
 * bounded by it.
 */
package cms.tmx.block.views;

import cms.tmx.block.BlockBindings;
import cms.tmx.block.models.BlockTradeModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFilter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;
import cmx.tmx.data.IRefDataMng;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * getFXMLLocation falls back to the FXML named after the superclass, so a subclass loads this
 * layout; subclasses work through the protected fields and the overridable hooks such as doAction,
 * showPart, buildCmbTrdType and changePriceUnit.
 */
public class BlockTradeBasePart extends MxPart
{
	/**
	 * The sell side of the order book shows a sorted view of mktItem's sell handicap list with the
	 * larger index first, so its row order is not the list's order (see createMarketTable and
	 * sellColumnValue).
	 */
	@FXML
	private TableView<HandicapInfo> tableMarketSell;
	@FXML
	private TableColumn<HandicapInfo, String> indexSell;
	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;
	/**
	 * The buy side is bound directly to mktItem's buy handicap list in its own order, and the row
	 * position gives the level shown in indexBuy.
	 */
	@FXML
	private TableView<HandicapInfo> tableMarketBuy;
	@FXML
	private TableColumn<HandicapInfo, String> indexBuy;
	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;
	/**
	 * Clicking lbUpLimit, lbDownLimit or lbClosePrice copies that price into priceSpn through
	 * setPrice. The two limit labels are visible only for a valid ref that is neither a bond nor
	 * cleared.
	 */
	@FXML
	private Label lbDownLimit;
	@FXML
	private Label lbUpLimit;
	@FXML
	private Label lbClosePrice;
	@FXML
	private Label lbAvgPrice;


	//////////////债券代码及名称//////////////
	@FXML
	protected TextField txtCode;
	@FXML
	private Label lbName;

	/**
	 * The reference data source. Its changedProperty drives the suggestion listener, and
	 * fillInstruction looks the instruction's security up in it.
	 */
	@Inject
	protected IRefDataMng refMng;
	private SecConverter secCvt;
	/**
	 * The candidate list behind txtCode's auto-completion. It is reloaded from getRefItems each
	 * time refMng reports a change.
	 */
	protected SecSuggest spCode = new SecSuggest();//补齐码页面
	/**
	 * The market state shared with the model: the selected RefItem, the limit and close prices,
	 * and both handicap lists. Nearly every calculation reads it, so initValue has to set it
	 * before anything else runs.
	 */
	protected MarketItem mktItem;
	private final static String INVALID_CODE = "无效代码";
	//////////////////////////////////////////////////
	@FXML
	protected VBox blockTradePanel;

	/**
	 * Holds only accounts whose status raw value is not "3". A change runs onAccntChange, which
	 * decides whether the rest of the form is enabled.
	 */
	@FXML
	private ComboBox<FundAccount> cmbAccnt;
	//////////////买卖////////////////////////////////

	private ToggleGroup group = new ToggleGroup();

	/**
	 * Only buyRadio's selected state decides the side (isBuy). Toggling it relabels the form, sets
	 * the trade type and recomputes the max column.
	 */
	@FXML
	protected RadioButton buyRadio;

	@FXML
	protected RadioButton sellRadio;

	/**
	 * Clicking this label opens the securities account selection (chooseSec).
	 */
	@FXML
	private Label lbSec;      //债券代码
	//////////////////////////////////////////////////
	////////////交收方式////////////////////////////////

	private ToggleGroup rtgsGroup = new ToggleGroup();

	/**
	 * Selected by default in initRtgs; the RTGS choice goes into the param only when hBoxRtgs is
	 * part of the shown layout.
	 */
	@FXML
	protected RadioButton rtgsRadio; //RTGS

	@FXML
	protected RadioButton notRtgsRadio;//非RTGS
	////////////////////////////////////////////////////
	/////////数量及价格/////////////////
	@FXML
	protected Spinner<Double> priceSpn;  //价格
	@FXML
	protected Label lbUnit;         //价格单位

	@FXML
	protected Label lbMaxUnit;        //数量上限及单位

	/**
	 * Quantity is always read from the editor text, not the spinner value, so every calculation
	 * sees what the user typed even before the spinner commits it.
	 */
	@FXML
	protected Spinner<Integer> quantitySpn;  //数量

	@FXML
	private Label qtyMag;

	@FXML
	private Label priceMag;

	/**
	 * Clicking this label copies the max quantity into quantitySpn through setQty.
	 */
	@FXML
	private Label lbAllQty;

	@FXML
	private Label lbAgreement;
	/**
	 * Applied to priceSpn in initTextField; changePriceUnit sets its scale to 3 on each security
	 * change.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	/**
	 * Applied to quantitySpn; changeUnit sets its unit to the security's buy unit whenever the
	 * security changes.
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

	/////////////////////////////////////
	///////////////交易类型///////////////
	@FXML
	protected ComboBox<MxNode> cmbTrdType; //交易类型
	/**
	 * The options are rewritten per security by changeCmbTrdSubType. For stocks, sub-type "4"
	 * makes getCanSell use the limited reduce quantity, and isSHStock with sub-type "2" selects
	 * the layout with the shareholder row.
	 */
	@FXML
	protected ComboBox<MxNode> cmbTrdSubType; //交易子类型

	/**
	 * Sent only while hBoxShareHolderType is shown, which happens only in the
	 * CONFIRM_SHSTOCKUNCONTROLHBOXS layout.
	 */
	@FXML
	protected ComboBox<MxNode> cmbShareHolderType;//股东属性
	////////////////////////////////////////////////
	/////////////预约信息及备注////////////////////
	@FXML
	private Label maxCanBuy; //最大可买券量
	/**
	 * Shows either the account's available funds or its withdraw quota (see updateAvailable).
	 * calculateMaxQty parses this text back as the money to spend.
	 */
	@FXML
	private Label lbAvailable; //可用金额
	/**
	 * Quantity times price, multiplied by 10 for isSHbond items (calculateAmt). getBlockTradeParam
	 * also parses this text into the cash order quantity.
	 */
	@FXML
	private Label lbCalculationAmt; //计算金额
	/**
	 * Digits only, up to 20 characters. It must be non-empty before ordering and is sent as the
	 * confirm id.
	 */
	@FXML
	private TextField appointNum; //预约转发编号

	/**
	 * Letters and digits up to 20 characters. It is required and sent only while hBoxPartyId is in
	 * the shown layout.
	 */
	@FXML
	private TextField partyId; //交易对手代码


	/**
	 * Required and sent only while hBoxOtherTrader is shown, which happens in the two appoint
	 * layouts.
	 */
	@FXML
	private TextField otherTrader; //对方交易员
	/**
	 * check() refuses to order until this is ticked; fillInstruction ticks it and clearFill
	 * unticks it.
	 */
	@FXML
	private CheckBox checkBoxAgreement; //补充协议

	/**
	 * Its text follows buySymbol or sellSymbol. onBuy adds the btnRed style class and onSell
	 * removes it.
	 */
	@FXML
	private Button btnOrder;

	/**
	 * labelChange rewrites the texts of lbPrice, lbShareHolder, lbMaxQty and lbQty for the side.
	 */
	@FXML
	private Label lbPrice;

	@FXML
	private Label lbShareHolder;

	@FXML
	private Label lbMaxQty;

	@FXML
	private Label lbQty;

	/**
	 * Each hBox row wraps one field. blockTradePanel shows one row list from panelMap, and check
	 * and getBlockTradeParam test with contains whether a row is shown before they validate or
	 * send its field.
	 */
	@FXML
	private HBox hBoxAcc;

	@FXML
	private HBox hBoxCode;

	@FXML
	private HBox hBoxSide;

	@FXML
	private HBox hBoxTrdType;

	@FXML
	private HBox hBoxTrdSubType;

	@FXML
	private HBox hBoxShareHolderType;

	@FXML
	private HBox hBoxRtgs;

	@FXML
	private HBox hBoxPrice;

	@FXML
	private HBox hBoxMaxCanBuy;

	@FXML
	private HBox hBoxQty;

	@FXML
	private HBox hBoxAppointNum;

	@FXML
	private HBox hBoxPartyId;

	@FXML
	private HBox hBoxOtherTrader;

	@FXML
	private HBox hBoxAvailable;

	@FXML
	private HBox hBoxCalculationAmt;

	@FXML
	private HBox hBoxOrder;

	@FXML
	private HBox hBoxAgreement;


	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	private String confirmSymbol = "";
	/**
	 * Passed to getActiveAccMap when initialize loads the accounts, so the value at that time sets
	 * the account list. It is copied into each param, and "0" or "4" opens the confirm dialog in
	 * execution mode.
	 */
	private String instructionPanelType = "";

	/**
	 * When this is non-null the form works on an existing instruction. Its advice bounds price and
	 * quantity, setPrice does nothing during its approve step, and its resource and ids go into
	 * the param.
	 */
	protected Instruction instruction;

	//数量上限
	private int MAX_QTY = 999999999;
	///////////////////////////////////////////////
	@Inject
	private MObjFactory of;

	@Inject
	protected MxAlert alert;


	@Inject
	private DialogFactory df;

	@Inject
	protected IUIService uiService;

	@Inject
	protected BlockTradeModel model;


	/**
	 * Maps fund accounts to their securities accounts; chooseSec, pickDefaultTwoSec and
	 * fillInstruction all read it.
	 */
	@Inject
	private CcsAccountMap accountMap;

	/**
	 * 刷新代码补齐的候选列表
	 */
	private InvalidationListener listener = ob -> {
		// Added to refMng in initTextCode and removed in close, so the suggestions follow the
		// reference data only while this part is alive.
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	/**
	 * 在界面线程中刷新可用资金
	 */
	private InvalidationListener availableLis = ob -> {
		// Platform.runLater queues updateAvailable on the JavaFX thread, so it runs there
		// whichever thread changed the account's available or withdraw-quota value.
		Platform.runLater(this::updateAvailable);
	};

	/**
	 * The focus listeners are kept in fields, so the same instances are the ones added to the
	 * spinners' focused properties.
	 */
	private ChangeListener<? super Boolean> priceFocusLis = (ob, oldV, newV) -> onPriceFocusChanged(ob, oldV, newV);

	private ChangeListener<? super Boolean> qtyFocusLis = (ob, oldV, newV) -> onQuantityFocusChanged(ob, oldV, newV);

	/**
	 * The securities account chosen per market, keyed by the RefItem's market string;
	 * pickDefaultTwoSec fills "XSHG" and "XSHE". check() requires an entry for the current
	 * security's market, getBlockTradeParam reads its account, and every account change clears the
	 * map.
	 */
	private Map<String, CcsAccountDistribution> selectedSecsMap = new HashMap<>();


	/**
	 * The panelMap key last shown by reloadComponent. It keeps its old value when the trade type
	 * raw matches none of that switch's cases.
	 */
	private String panelType = "";

	/**
	 * These are the keys into panelMap. initValue and reloadComponent write the same strings as
	 * literals, so the constants and the literals must stay equal.
	 */
	private static final String CONFIRM_NOSTOCK = "CONFIRM_NOSTOCKHBOXS";
	private static final String CONFIRM_STOCK = "CONFIRM_STOCKHBOXS";
	private static final String CONFIRM_SHSTOCKUNCONTROL = "CONFIRM_SHSTOCKUNCONTROLHBOXS";
	protected static final String APPOINT_SHSTOCKBUY = "APPOINT_SHBONDBUY";
	protected static final String APPOINT_SHSTOCKSELL = "APPOINT_SHBONDSELL";

	//债券可用资金提示
	private final static String AVAILABLE_TOOLTIP = "根据固定收益债券业务规则，对于RTGS交收方式的债券买入需使用可取资金。";

	/**
	 * Holds the row list for each layout. Every list starts with account, code, side and trade
	 * type and ends with available, amount, agreement and order.
	 */
	protected Map<String, List<Node>> panelMap = new HashMap<>();


    /**
     * Detaches the suggestion listener added in initTextCode, so refMng no longer calls into this
     * part after it is destroyed.
     */
    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(listener);
    }

    /**
     * Bounds the typed price by the instruction's advice price: a buy above it or a sell below it
     * is reset to it. Example: advice buy at 10.5 and typed 11 gives an editor text of "10.5".
     * Without an instruction nothing happens.
     */
    private void checkPrice() {
        if (instruction != null) {
            TradeCaptureReportAdvice advice = instruction.getTrdCtrRptAdvice();
            if (BsDict.BUY == advice.getSide() && StringUtils.parseDouble(priceSpn.getEditor().getText()) > advice.getPrice()) {
                priceSpn.getEditor().setText(String.valueOf(advice.getPrice()));
            } else if (BsDict.SELL == advice.getSide() && StringUtils.parseDouble(priceSpn.getEditor().getText()) < instruction.getTrdCtrRptAdvice().getPrice()) {
                priceSpn.getEditor().setText(String.valueOf(advice.getPrice()));
            }
        }
    }

    /**
     * The order of calls matters. initValue sets mktItem and the first layout, which the controls,
     * the market tables and the listeners all read. initCtrls runs before initListener, so the
     * combo selections made during setup do not yet fire the trade-type and sub-type listeners.
     */
    @FXML
    public void initialize() {
        initValue();
        initCtrls();
        initListener();
        initHandler();
        createMarketTable();
        layout();
        tableMarketSell.layout();
        tableMarketBuy.layout();
    }

    protected void initValue() {
        mktItem = model.getMktItem();
        // The stock list adds the sub-type row to the non-stock one, and the uncontrolled list
        // adds the shareholder-type row on top of that. The two appoint lists hold the same rows,
        // with RTGS and other-trader rows instead of sub-type and party id.
        List<Node> nostockHBoxs = Arrays.asList(new Node[]{hBoxAcc, hBoxCode, hBoxSide, hBoxTrdType, hBoxPrice, hBoxMaxCanBuy, hBoxQty, hBoxAppointNum, hBoxPartyId, hBoxAvailable, hBoxCalculationAmt, hBoxAgreement, hBoxOrder});
        List<Node> stockHBoxs = Arrays.asList(new Node[]{hBoxAcc, hBoxCode, hBoxSide, hBoxTrdType, hBoxTrdSubType, hBoxPrice, hBoxMaxCanBuy, hBoxQty, hBoxAppointNum, hBoxPartyId, hBoxAvailable, hBoxCalculationAmt, hBoxAgreement, hBoxOrder});
        List<Node> shStockUncontrolHBoxs = Arrays.asList(new Node[]{hBoxAcc, hBoxCode, hBoxSide, hBoxTrdType, hBoxTrdSubType, hBoxShareHolderType, hBoxPrice, hBoxMaxCanBuy, hBoxQty, hBoxAppointNum, hBoxPartyId, hBoxAvailable, hBoxCalculationAmt, hBoxAgreement, hBoxOrder});
        List<Node> shBondAppointBuyHBoxs = Arrays.asList(new Node[]{hBoxAcc, hBoxCode, hBoxSide, hBoxTrdType, hBoxRtgs, hBoxPrice, hBoxMaxCanBuy, hBoxQty, hBoxAppointNum, hBoxOtherTrader, hBoxAvailable, hBoxCalculationAmt, hBoxAgreement, hBoxOrder});
        List<Node> shBondAppointSellHBoxs = Arrays.asList(new Node[]{hBoxAcc, hBoxCode, hBoxSide, hBoxTrdType, hBoxRtgs, hBoxPrice, hBoxMaxCanBuy, hBoxQty, hBoxAppointNum, hBoxOtherTrader, hBoxAvailable, hBoxCalculationAmt, hBoxAgreement, hBoxOrder});
        panelMap.put("CONFIRM_NOSTOCKHBOXS", nostockHBoxs);
        panelMap.put("CONFIRM_STOCKHBOXS", stockHBoxs);
        panelMap.put("CONFIRM_SHSTOCKUNCONTROLHBOXS", shStockUncontrolHBoxs);
        panelMap.put("APPOINT_SHBONDBUY", shBondAppointBuyHBoxs);
        panelMap.put("APPOINT_SHBONDSELL", shBondAppointSellHBoxs);
        // The stock layout is shown until reloadComponent picks one from the trade type.
        blockTradePanel.getChildren().setAll(stockHBoxs);
    }

    private void initCtrls() {
        initTextCode();
        Set<CcsFundAccount> funds = model.getActiveAccMap(instructionPanelType);
        // Accounts whose status raw is "3" are left out of the combo box.
        List<CcsFundAccount> activeFunds = funds.stream().filter(item -> !item.getStatus().getRaw().equals("3")).collect(Collectors.toList());
        cmbAccnt.getItems().addAll(activeFunds);
        initSide();
        initRtgs();
        initComboBox();
        initTextField();
        // Everything past account selection stays disabled until onAccntChange accepts an account.
        isDisabledAccnt(true);
    }

    private void initListener() {
        cmbAccnt.valueProperty().addListener((ob, oldV, newV) -> onAccntChanged(ob, oldV, newV));

        cmbTrdType.valueProperty().addListener((ob, oldV, newV) -> onTrdTypeChanged(ob, oldV, newV));

        cmbTrdSubType.valueProperty().addListener((ob, oldV, newV) -> onSubTypeChanged(ob, oldV, newV));

        // A quantity edit changes only the amount. The max quantity depends on price, funds and
        // holdings, not on the quantity.
        quantitySpn.getEditor().textProperty().addListener((InvalidationListener) ob -> {
            calculateAmt();
        });

        // A price edit recomputes both the amount and the max buy quantity (onPirceChange).
        priceSpn.getEditor().textProperty().addListener((ChangeListener) (ob, oldV, newV) -> onPriceChanged(ob, (String) oldV, (String) newV));
    }

    /**
     * A new trade type can change the layout and whether the funds label shows the withdraw quota
     * (types "3" and "4" for isSpecialCode codes), so both are refreshed.
     */
    private void onTrdTypeChange(MxNode newV) {
        reloadComponent();
        updateAvailable();
    }

    private void onPirceChange(String newV) {
        calculateAmt();
        calculateMaxQty();
    }

    /**
     * The amount is shown with 2 decimals only when quantity, price and ref are all usable.
     * Example: quantity 2000 at price 100.5 gives 201000 for a stock, and 2010000 for an isSHbond
     * item because of the ×10. If either input parses to 0 the label is blanked.
     */
    private void calculateAmt() {
        double qty = StringUtils.parseDouble(quantitySpn.getEditor().getText());
        double price = StringUtils.parseDouble(priceSpn.getEditor().getText());
        if (qty != 0 && price != 0 && mktItem.isValidRef()) {
            if (mktItem.isSHbond()) {
                lbCalculationAmt.setText(StringUtils.toThousands(String.valueOf(qty * price * 10), 2));
            } else {
                lbCalculationAmt.setText(StringUtils.toThousands(String.valueOf(qty * price), 2));
            }
        } else {
            lbCalculationAmt.setText("");
        }
    }

    /**
     * A null sub-type is skipped, since reloadComponent reads it for trade types "1" and "2".
     */
    private void onSubTypeChange(MxNode newV) {
        if (cmbTrdSubType.getValue() == null) {
            return;
        }
        reloadComponent();
        calculateMaxQty();
    }


    /**
     * Picks the layout from the trade type raw. "1" and "2" choose among the three confirm layouts
     * by security kind, and isSHStock with sub-type "2" gets the shareholder row. "3" and "4" get
     * the appoint layouts and the funds tooltip. The tooltip is cleared first, so it stays only
     * for "3" and "4".
     */
    private void reloadComponent() {
        if (cmbTrdType.getValue() == null) {
            return;
        }
        lbAvailable.setTooltip(null);
        switch (cmbTrdType.getValue().getRaw()) {
            case "1":
                if (mktItem.isSHStock() && "2".equals(cmbTrdSubType.getValue().getRaw())) {
                    panelType = "CONFIRM_SHSTOCKUNCONTROLHBOXS";
                } else if (mktItem.isStock()) {
                    panelType = "CONFIRM_STOCKHBOXS";
                } else {
                    panelType = "CONFIRM_NOSTOCKHBOXS";
                }
                break;
            case "2":
                if (mktItem.isSHStock() && "2".equals(cmbTrdSubType.getValue().getRaw())) {
                    panelType = "CONFIRM_SHSTOCKUNCONTROLHBOXS";
                } else if (mktItem.isStock()) {
                    panelType = "CONFIRM_STOCKHBOXS";
                } else {
                    panelType = "CONFIRM_NOSTOCKHBOXS";
                }
                break;
            case "3":
                panelType = "APPOINT_SHBONDBUY";
                lbAvailable.setTooltip(new Tooltip("根据固定收益债券业务规则，对于RTGS交收方式的债券买入需使用可取资金。"));
                break;
            case "4":
                panelType = "APPOINT_SHBONDSELL";
                lbAvailable.setTooltip(new Tooltip("根据固定收益债券业务规则，对于RTGS交收方式的债券买入需使用可取资金。"));
                break;
        }
        // setAll replaces the shown rows, and a row missing from the chosen list leaves the panel.
        // check() and getBlockTradeParam rely on this through their contains tests.
        blockTradePanel.getChildren().setAll(panelMap.get(panelType));
        Platform.runLater(() -> {
            // Focus moves to the panel on a later pass, after the layout change, so no hidden
            // field keeps it.
            blockTradePanel.requestFocus();
        });
    }

    private void initHandler() {
        lbSec.setOnMouseClicked(event -> onChooseSecClicked(event));

        lbAgreement.setOnMouseClicked(event -> onShowAgreementClicked(event));

        lbAllQty.setOnMouseClicked(event -> onSetQtyClicked(event));
    }

    /**
     * Copies the max label into quantitySpn, first capped at MAX_QTY.
     */
    private void setQty() {
        String qtyStr = maxCanBuy.getText();
        if (StringUtils.parseDouble(maxCanBuy.getText()) > MAX_QTY) {
            qtyStr = StringUtils.toThousands(String.valueOf(MAX_QTY));
        }
        if (isBuy()) {
            // Buy quantities round down to the security's buy unit, which is 100 when the ref
            // gives none. Example: max 12345 with unit 100 gives 12345/100*100 = 12300 through
            // integer division. Sell copies the max text unchanged.
            int unit = 100;
            if (mktItem.isValidRef() && mktItem.getRefItem().getBuyUnit() > 0) {
                unit = mktItem.getRefItem().getBuyUnit();
            }
            int parseInt = StringUtils.parseInt(qtyStr);
            quantitySpn.getEditor().setText(StringUtils.toThousands(Integer.valueOf(parseInt / unit * unit)));
        } else {
            quantitySpn.getEditor().setText(StringUtils.toThousands(qtyStr));
        }
    }

    /**
     * Sets up code entry. Suggestions come from refMng and are kept current by listener.
     * Completion changes run onSecurityTextChanged, SecFilter limits input to letters and digits
     * with a limit of 6, and focus changes run onLoseFocus.
     */
    private void initTextCode() {
        secCvt = of.create(SecConverter.class);
        refMng.changedProperty().addListener(listener);
        spCode.setAllSuggestions(getRefItems());
        Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener((ChangeListener) (ob, oldV, newV) -> onSecurityTextChanged(ob, (String) oldV, (String) newV));
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        txtCode.focusedProperty().addListener((ob, oldV, newV) -> onLoseFocus(ob, oldV, newV));
    }

    private void initSide() {
        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        buyRadio.selectedProperty().addListener((ChangeListener) (ob, oldV, newV) -> onBSChanged(ob, (Boolean) oldV, (Boolean) newV));
    }

    private void initRtgs() {
        rtgsRadio.setToggleGroup(rtgsGroup);
        notRtgsRadio.setToggleGroup(rtgsGroup);
        // RTGS is the default settlement choice; clearFill selects it again.
        rtgsRadio.setSelected(true);
    }

    /**
     * This is overridable, and buildCmbTrdType supplies the trade types. Each combo starts at its
     * first option. Selecting buyRadio here fires onBSChanged, because initSide has already added
     * that listener, and this narrows the trade type to "1".
     */
    protected void initComboBox() {
        buildCmbTrdType();

        MxNode node = MxNodeFactory.createNew("trade_report_sub_type");
        cmbTrdSubType.setItems(node.getNodes());

        node = MxNodeFactory.createNew("shareholder_type");
        cmbShareHolderType.setItems(node.getNodes());

        cmbTrdType.getSelectionModel().select(0);
        cmbTrdSubType.getSelectionModel().select(0);
        cmbShareHolderType.getSelectionModel().select(0);
        buyRadio.setSelected(true);
    }

    /**
     * Styles both spinners, shows their magnitude labels, attaches the price and count controls,
     * and limits the free-text fields to 20 characters each.
     */
    private void initTextField() {
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        ctrlPrice.ctrl(priceSpn);
        ctrlCount.ctrl(quantitySpn);
        appointNum.setTextFormatter(new TextFormatter(new MxFilter("[0-9]*", 20)));
        partyId.setTextFormatter(new TextFormatter(new MxFilter("[A-Za-z0-9]*", 20)));

        otherTrader.setTextFormatter(new TextFormatter(new MxFilter("[A-Za-z0-9]*", 20)));

        priceSpn.focusedProperty().addListener(priceFocusLis);
        quantitySpn.focusedProperty().addListener(qtyFocusLis);
    }

    /**
     * A side switch relabels the form and resets the trade type to that side's value. It then
     * recomputes the max column, which comes from funds for a buy and from holdings for a sell.
     */
    private void onBSChange(Boolean isBuy) {
        if (isBuy) {
            onBuy();
        } else {
            onSell();
        }
        reloadCmbTrdType();
        calculateMaxQty();
    }

    private void onBuy() {
        labelChange(true);
        btnOrder.setText(buySymbol);
        CssUtils.addStyleClass(btnOrder, "btnRed");
    }

    /**
     * Changes the selected trade-type node in place: removeOthersAndAddThis and setRaw get "1" for
     * buy or "2" for sell, and the node is then set back as the combo's value. Side changes,
     * security changes and fillInstruction all call it.
     */
    protected void reloadCmbTrdType() {
        MxNode node = cmbTrdType.getValue();
        if (isBuy()) {
            node.removeOthersAndAddThis("1");
            node.setRaw("1");
        } else {
            node.removeOthersAndAddThis("2");
            node.setRaw("2");
        }
        cmbTrdType.setValue(node);
    }

    private void onSell() {
        labelChange(false);
        btnOrder.setText(sellSymbol);
        CssUtils.removeStyleClass(btnOrder, "btnRed");
    }

    /**
     * Returns "" when there is no valid security and "0" when no securities account is chosen for
     * its market. With the sub-type row shown, funds, bonds and stock sub-types other than "4" use
     * getReduceQty, and stock sub-type "4" uses getLimitedReduceQty. Without that row,
     * model.getCanSell is used.
     */
    private String getCanSell() {
        if (!mktItem.isValidRef()) {
            return "";
        }
        CcsAccountDistribution dist = selectedSecsMap.get(mktItem.getRefItem().getMarket());
        if (dist != null) {
            long canSell = 0;
            if (blockTradePanel.getChildren().contains(hBoxTrdSubType)) {
                if (mktItem.isFund() || mktItem.isBond()) {
                    canSell = model.getReduceQty(dist.getSecAcc());
                } else {
                    if (!"4".equals(cmbTrdSubType.getValue().getRaw())) {
                        canSell = model.getReduceQty(dist.getSecAcc());
                    } else {
                        canSell = model.getLimitedReduceQty(dist.getSecAcc());
                    }
                }
            } else {
                canSell = model.getCanSell(dist.getSecAcc());
            }
            return StringUtils.toThousands(String.valueOf(canSell));
        }
        return "0";
    }

    /**
     * Sets the side-specific captions. The shareholder caption refers to the counterparty for a
     * buy and to the own side for a sell.
     */
    private void labelChange(boolean isBuy) {
        if (isBuy) {
            lbPrice.setText("买入价格");
            lbShareHolder.setText("对方股东类型");
            lbMaxQty.setText("最大可买");
            lbQty.setText("买入数量");
        } else {
            lbPrice.setText("卖出价格");
            lbShareHolder.setText("本方股东类型");
            lbMaxQty.setText("最大可卖");
            lbQty.setText("卖出数量");
        }
    }

    /**
     * Needs a fund account. Builds one distribution per securities account of that fund and opens
     * BlockSecSetDialog with the current selection. OK replaces selectedSecsMap with the dialog's
     * map, and any other button leaves the map as it was. The max is recomputed either way, since
     * the sell side reads the map.
     */
    private void chooseSec() {
        if (cmbAccnt.getValue() == null) {
            this.alert.alert(Alert.AlertType.WARNING, "请选择资金账号");
            return;
        }
        List<SecAccount> secAccnts = new ArrayList<>();
        try {
            secAccnts.addAll(accountMap.getSecAccntsByFundAccnt(cmbAccnt.getValue()));
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, "获取证券账号失败");
            return;
        }
        ObservableList<CcsAccountDistribution> secDisList = FxUtils.newList();
        for (SecAccount secAccount : secAccnts) {
            CcsAccountDistribution dis = new CcsAccountDistribution();
            dis.setSecAcc(secAccount);
            secDisList.add(dis);
        }
        BlockSecSetDialog obj = of.create(BlockSecSetDialog.class);
        obj.setSecDisList(secDisList);
        obj.clearSelected();
        obj.setSelectedMap(selectedSecsMap);
        MxDialog dialog = df.create(obj, "证券账号选择");
        if (ButtonType.OK.equals(dialog.launch())) {
            selectedSecsMap.clear();
            selectedSecsMap.putAll(obj.getSelectedMap());
        }
        calculateMaxQty();
    }

    /**
     * Clears the map first, so a securities account of the previous fund cannot be used. A null
     * value only detaches the funds listeners. An agreement value of 0 or one not accepted keeps
     * the form disabled with an error. An accepted account enables the form and moves the funds
     * listeners from the old account to the new one. It then preselects default securities
     * accounts and recomputes the max.
     */
    private void onAccntChange(FundAccount oldV, FundAccount newV) {
        selectedSecsMap.clear();

        if (newV == null) {
            if (oldV != null) {
                oldV.availableProperty().removeListener(availableLis);
                oldV.withdrawQuotaProperty().removeListener(availableLis);
            }
            return;
        }

        // 0 is reported as a failure to read the agreement state. checkAccnt below handles a
        // readable but not accepted state.
        if (newV.getRiskAgreement() == 0) {
            alert.alert(Alert.AlertType.ERROR, "获取账号是否签署协议失败");
            isDisabledAccnt(true);
            return;
        }

        if (!checkAccnt(newV)) {
            alert.alert(Alert.AlertType.ERROR, "您首次使用示例金融网上交易自助进行大宗交易业务前，请至开户营业部现场签署 《示例金融大宗交易业务自助交易风险揭示书及使用协议书》");
            isDisabledAccnt(true);
            return;
        }

        isDisabledAccnt(false);

        updateAvailable();
        if (oldV != null) {
            oldV.availableProperty().removeListener(availableLis);
            oldV.withdrawQuotaProperty().removeListener(availableLis);
        }

        // Only the current account carries availableLis, so changes on earlier accounts no longer
        // refresh the label.
        newV.availableProperty().addListener(availableLis);
        newV.withdrawQuotaProperty().addListener(availableLis);
        pickDefaultTwoSec();
        calculateMaxQty();

    }

    /**
     * Toggles the order-entry controls together. cmbAccnt, txtCode and lbSec are not in this list,
     * so they stay usable while the rest is locked.
     */
    private void isDisabledAccnt(boolean isDisabled) {
        buyRadio.setDisable(isDisabled);
        sellRadio.setDisable(isDisabled);
        rtgsRadio.setDisable(isDisabled);
        notRtgsRadio.setDisable(isDisabled);
        cmbTrdType.setDisable(isDisabled);
        cmbTrdSubType.setDisable(isDisabled);
        cmbShareHolderType.setDisable(isDisabled);
        priceSpn.setDisable(isDisabled);
        priceSpn.getEditor().setDisable(isDisabled);
        maxCanBuy.setDisable(isDisabled);
        quantitySpn.setDisable(isDisabled);
        quantitySpn.getEditor().setDisable(isDisabled);
        appointNum.setDisable(isDisabled);
        partyId.setDisable(isDisabled);
        lbAllQty.setDisable(isDisabled);
        checkBoxAgreement.setDisable(isDisabled);
        btnOrder.setDisable(isDisabled);

    }

    /**
     * Preselects the first securities account found on each of the exchanges XSHG and XSHE. The
     * flags stop a later account on the same exchange from replacing the first, and accounts on
     * other exchanges are ignored.
     */
    private void pickDefaultTwoSec() {
        boolean xshg = false;
        boolean xshe = false;
        List<SecAccount> secs;
        try {
            secs = accountMap.getSecAccntsByFundAccnt(cmbAccnt.getValue());
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, "获取证券账号失败");
            return;
        }
        for (SecAccount sec : secs) {
            if ("XSHG".equals(sec.getExchange().getRaw()) && !xshg) {
                xshg = true;
                CcsAccountDistribution dis = new CcsAccountDistribution();
                dis.setSecAcc(sec);
                selectedSecsMap.put("XSHG", dis);
            }
            if ("XSHE".equals(sec.getExchange().getRaw()) && !xshe) {
                xshe = true;
                CcsAccountDistribution dis = new CcsAccountDistribution();
                dis.setSecAcc(sec);
                selectedSecsMap.put("XSHE", dis);
            }
        }

    }

    /**
     * Accepts only an account whose risk agreement equals FundAccount.ACCEPTED_RISK_AGREEMENT.
     */
    private boolean checkAccnt(FundAccount fundAccnt) {
        if (fundAccnt.getRiskAgreement() == FundAccount.ACCEPTED_RISK_AGREEMENT) {
            return true;
        }

        return false;
    }

    /**
     * The auto-completion leaves the chosen RefItem in txtCode's user data. Anything else,
     * including null, is handled as no security.
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
        RefItem refItem = null;

        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }

        doChange(refItem, newText);
    }

    /**
     * Sets the ref on the shared mktItem. A real ref reloads everything that depends on it and
     * lets the model react, and null clears price, quantity and max. The caret then moves to the
     * end with nothing selected, and the name label is refreshed for the new text length.
     */
    protected void doChange(RefItem refItem, String newText) {
        mktItem.setRefItem(refItem);
        if (refItem != null) {
            onRefChange();
            model.doChange();
        } else {
            clearComponent();
        }

        txtCode.selectEnd();
        txtCode.deselect();
        checkLength(newText.length());
    }

    /**
     * The panel and trade type are settled before clearComponent. Because price and quantity are
     * then empty, calculateAmt blanks the amount, and calculateMaxQty shows the holdings for a
     * sell and nothing for a buy.
     */
    private void onRefChange() {
        BlockBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(), new SimpleDoubleProperty(0.001));
        BlockBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(), new SimpleDoubleProperty(0.001));
        BlockBindings.priceBinding(lbClosePrice.textProperty(), mktItem.closePriceProperty(), new SimpleDoubleProperty(0.001));
        changeUnit();
        changeCmbTrdSubType();
        reloadCmbTrdType();
        reloadComponent();
        clearComponent();
        calculateAmt();
        calculateMaxQty();
    }

    private void clearComponent() {
        priceSpn.getEditor().clear();
        quantitySpn.getEditor().clear();
        maxCanBuy.setText("");
    }

    /**
     * Later checks override earlier ones. A bond gets 手 for isSHbond items and 张 otherwise, a
     * stock gets 股, a fund gets 份, and anything else gets no unit. The quantity control takes the
     * security's buy unit.
     */
    private void changeUnit() {
        setLbUnit("");
        if (mktItem.isBond()) {
            if (mktItem.isSHbond()) {
                setLbUnit("手");
            } else {
                setLbUnit("张");
            }
        }

        if (mktItem.isStock()) {
            setLbUnit("股");
        }

        if (mktItem.isFund()) {
            setLbUnit("份");
        }

        ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
        changePriceUnit();
    }

    /**
     * A hook for subclasses; this version always uses a price scale of 3 decimals.
     */
    protected void changePriceUnit() {
        ctrlPrice.setScale(3);
    }

    /**
     * Rewrites the options of the selected sub-type node. isSHStock gets "4", "2", "1" with "2"
     * current, and isSZStock gets "4", "3" with "3" current. Other securities keep the node's
     * existing options.
     */
    protected void changeCmbTrdSubType() {
        MxNode node = cmbTrdSubType.getValue();
        if (mktItem.isSHStock()) {
            node.getNodes().clear();
            node.addNode("4");
            node.addNode("2");
            node.addNode("1");
            node.setRaw("2");
            cmbTrdSubType.setValue(node);
        } else if (mktItem.isSZStock()) {
            node.getNodes().clear();
            node.addNode("4");
            node.addNode("3");
            node.setRaw("3");
            cmbTrdSubType.setValue(node);
        }

    }

    /**
     * Keeps the price unit label and the max unit label the same.
     */
    protected void setLbUnit(String unit) {
        lbUnit.setText(unit);
        lbMaxUnit.setText(unit);
    }

    /**
     * val is the new focused state. Leaving a non-empty field rechecks the name. Gaining focus
     * selects all the text, deferred with runLater so that it runs after the focus change's own
     * handling.
     */
    private void loseFocus(Boolean val) {
        if (!val && txtCode.getText().length() > 0) {
            checkLength(txtCode.getText().length());
        } else if (val) {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * Codes shorter than 6 characters clear the name without a lookup. At full length the name
     * shows when mktItem has a named ref and the model reports a valid ref. A stopped security
     * shows its status instead, and anything else shows the invalid-code text.
     */
    private void checkLength(int length) {
        if (length < 6) { //输入小于6位数不检查
            lbName.setText("");
            return;
        }

        RefItem ref = mktItem.getRefItem();
        if (ref != null && !ref.getName().equals("") && model.getValidRef() != null) {
            if (mktItem.getStop().getValue()) {
                lbName.setText(mktItem.getStatus());
            } else {
                lbName.setText(mktItem.getRefItem().getName());
            }
        } else {
            lbName.setText("无效代码");
        }
    }

    /**
     * Wires both order book tables to mktItem's handicap lists and the price labels to setPrice.
     */
    protected void createMarketTable() {
        indexBuy.setCellValueFactory(p -> this.buyColumnValue(p));
        mktBuyPrice.setCellFactory(column -> this.buyPriceCell(column));
        mktBuyPrice.setCellValueFactory(cell -> buyPriceValue(cell));

        colBuyCount.setCellFactory(column -> this.buyCountCell(column));
        colBuyCount.setCellValueFactory(cell -> buyCountValue(cell));
        tableMarketBuy.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> onBuyItemSelected(obs, oldV, newV));
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        indexSell.setCellValueFactory(p -> this.sellColumnValue(p));
        mktSellPrice.setCellFactory(column -> this.sellPriceCell(column));
        mktSellPrice.setCellValueFactory(cell -> sellPriceValue(cell));

        colSellCount.setCellFactory(column -> this.sellCountCell(column));
        colSellCount.setCellValueFactory(cell -> sellCountValue(cell));
        tableMarketSell.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> onSellItemSelected(obs, oldV, newV));
        // The comparator puts the larger getIndex first and never returns 0. Example: indexes 1 to
        // 5 appear top to bottom as 5, 4, 3, 2, 1.
        tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> {
            return h1.getIndex() > h2.getIndex() ? -1 : 1;
        }));
        tableMarketSell.setPlaceholder(new Label());

        lbUpLimit.setOnMouseClicked(event -> onUpLimitClicked(event));
        lbDownLimit.setOnMouseClicked(event -> onDownLimitClicked(event));
        lbClosePrice.setOnMouseClicked(event -> onCloseClicked(event));

        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);

        // The visibility is recomputed each time mktItem.changedProperty fires, which hides the
        // limits for bonds, cleared items and invalid refs.
        lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            return !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef();
        }, mktItem.changedProperty()));
        lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            return !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef();
        }, mktItem.changedProperty()));
    }

    /**
     * Selecting a book row copies its price through setPrice.
     */
    protected void onItemSelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            // Clearing is deferred until after the selection event. The selection listener fires
            // only on a change, so clearing lets the same row be picked again.
            Platform.runLater(() -> clearSelection());
        }
    }

    /**
     * Does nothing during the instruction's approve step. Otherwise it sets the spinner value,
     * bounds it by the instruction's price (checkPrice) and recomputes the max quantity.
     */
    public void setPrice(double price) {
        if (instruction != null && instruction.isIsApproveStep()) {
            return;
        }

        priceSpn.getValueFactory().setValue(price);
        checkPrice();
        calculateMaxQty();
    }

    /**
     * For a buy, the max is the funds divided by the price times the unit, rounded down. Example:
     * funds 10000, price 99.5 and an isSHbond item (unit 10) give 10000/995 = 10.05, so 10. A zero
     * price leaves the text empty. For a sell the text is getCanSell, and the tooltip repeats it.
     */
    private void calculateMaxQty() {
        String txt = "";
        if (isBuy()) {
            double price = StringUtils.parseDouble(priceSpn.getEditor().getText());
            if (price != 0) {
                int unit = 1;
                if (mktItem.isSHbond()) {
                    unit = 10;
                }
                // The BigDecimal is built from the double quotient and floored to whole units, so
                // a partial unit is never offered.
                txt = StringUtils.toThousands(new BigDecimal(StringUtils.parseDouble(lbAvailable.getText()) / (price * unit)).
                        setScale(0, BigDecimal.ROUND_FLOOR).
                        toPlainString());
            }
        } else {
            txt = getCanSell();
        }
        maxCanBuy.setText(txt);
        maxCanBuy.setTooltip(new Tooltip(txt));
    }

    protected boolean isBuy() {
        return buyRadio.isSelected();
    }

    protected void clearSelection() {
        tableMarketBuy.getSelectionModel().clearSelection();
        tableMarketSell.getSelectionModel().clearSelection();
    }

    /**
     * Suggestions cover only these four reference types.
     */
    protected Collection<RefItem> getRefItems() {
        return refMng.getItems(new String[]{"STOCK", "BOND", "FUND", "REPO"});
    }

    /**
     * Runs check() and shows its message on failure. Continues if the instruction is frozen, the
     * quantity is within the max, or the user confirms going over. Only OK in the confirmation
     * dialog leads to doSubmit, and the dialog's postil is first stored on the instruction.
     * showPart runs afterwards.
     */
    @FXML
    private void order() {
        try {
            check();
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            return;
        }

        boolean isOrder = instruction != null && instruction.isFrozen();

        // Short-circuit: the over-max confirmation appears only when neither of the first two
        // conditions holds.
        if (isOrder ||
                StringUtils.parseDouble(quantitySpn.getEditor().getText()) <= StringUtils.parseDouble(maxCanBuy.getText()) ||
                alert.alert(Alert.AlertType.CONFIRMATION, "委托数量大于最大数量,是否继续委托？")) {
            BlockTradeParam param = getBlockTradeParam();

            CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
            // Panel types "0" and "4" open the confirmation as an execution; every other type
            // opens it as an instruction.
            if ("0".equals(getInstructionPanelType()) ||
                    "4".equals(getInstructionPanelType())) {
                obj.setExecution(true);
            } else {
                obj.setIsInstruction(true);
            }

            obj.setBlock(true);
            obj.setRefItem(mktItem.getRefItem());
            obj.setUnit(lbUnit.getText());

            obj.setList(getEntrustList(param));

            obj.setBuySymbol(getBuySymbol());
            obj.setSellSymbol(getSellSymbol());
            if (instruction != null) {

                // The warning is shown only for an instruction that is not frozen.
                obj.setShowWarning(!instruction.isFrozen());
            }

            MxDialog dialog = df.create(obj, "下单确认");
            if (dialog.launch() != ButtonType.OK) {
                return;
            }

            String postil = obj.getPostil();
            if (instruction != null) {
                instruction.setPostil(postil);
            }

            try {
                doSubmit(param);
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, "指令提交失败:" + e.getDesc());
            }
            showPart();
        }
    }

    /**
     * An empty hook that subclasses override to refresh their view after an order attempt.
     */
    protected void showPart() {
    }

    /**
     * Sends a BLOCK_TRADE event with the param whether the order succeeds or fails. On failure the
     * event also carries the exception, and the method shows an alert and returns without
     * rethrowing. On success, an isSHStock confirm trade with sub-type "1" or "2" gets a notice to
     * contact the branch for manual review; every other order gets the plain success message.
     */
    protected void doSubmit(BlockTradeParam param) throws MException {
        MEvent event = new MEvent();
        event.put("block_param", param);
        try {
            doAction(param);
            es.sendEvent(MxTopic.BLOCK_TRADE, event);
        } catch (MException e) {

            event.setObj(e);
            es.sendEvent(MxTopic.BLOCK_TRADE, event);
            alert.alert(Alert.AlertType.ERROR, "提交失败!" + e.getDesc());
            return;
        }

        if (mktItem.isSHStock() && isConfirmTrade() && ("1".equals(cmbTrdSubType.getValue().getRaw()) || "2".equals(cmbTrdSubType.getValue().getRaw()))) {
            alert.alert(Alert.AlertType.INFORMATION, "根据上交所《关于进一步明确上市公司大股东通过大宗交易减持股份相关事项的通知》，请及时联系我司开户营业部进行人工审核，并根据审核反馈情况办理后续操作。");
        } else {
            alert.alert(Alert.AlertType.INFORMATION, "提交成功!");
        }

    }

    /**
     * Trade types "1" and "2" are confirm trades, the ones that use the CONFIRM layouts in
     * reloadComponent.
     */
    private boolean isConfirmTrade() {
        if ("1".equals(cmbTrdType.getValue().getRaw()) || "2".equals(cmbTrdType.getValue().getRaw())) {
            return true;
        }

        return false;
    }

    /**
     * The default submission; subclasses can replace it, and doSubmit handles its MException.
     */
    protected void doAction(BlockTradeParam param) throws MException {
        model.submit(param);
    }

    /**
     * Waits 1000 ms on a daemon Timer and cancels that timer, so the task runs once. On the JavaFX
     * thread it refreshes the instruction's resource and fills the quantity with its available
     * order quantity, or clears it when that is 0 or less. A refresh failure is alerted, and the
     * quantity is then filled from the resource as it stands.
     */
    protected void updateInstruction() {
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                Platform.runLater(() -> {
                    try {
                        BlockTradeBasePart.this.model.refreshResource(BlockTradeBasePart.this.instruction);
                    } catch (MException e) {
                        alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单");
                    }
                    if (instruction.getResource().getAvailOrderQty() <= 0) {
                        quantitySpn.getEditor().setText("");
                    } else {
                        quantitySpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(), 0));
                    }
                });

            }
        };
        timer.schedule(task, 1000);
    }


    /**
     * Builds the single entry that the confirmation dialog lists, mostly copied from the param.
     * The side is '1' for buy and '2' for sell, and the can-sell count comes from the max label
     * only on the sell side.
     */
    private List<CcsSingleEntrust> getEntrustList(BlockTradeParam param)
    {
        List<CcsSingleEntrust> entrusts = new ArrayList<>();
        CcsSingleEntrust en = new CcsSingleEntrust();
        en.setAcc(param.getExtAccntId());
        en.setSec(param.getExtSecAccntId());
        en.setFundAccount(param.getFundAccount());
        en.setSecAccount(param.getSecAccount());
        en.setInvestorId(param.getInvestorId());
        en.setInvestorSecId(param.getSecAccount().getInverstorSecId());
        en.setSide(isBuy() ? '1' : '2');
        en.setQuantity(param.getOrderQty());
        if (sellRadio.isSelected())
            en.setCanSell(StringUtils.parseLong(maxCanBuy.getText()));
        en.setMarket(mktItem.getRefItem().getMarket());
        en.setSecType(mktItem.getRefItem().getType());
        en.setOrderType('2');
        en.setPrice(param.getPrice());
        en.setSec(mktItem.getRefItem().getCode());
        en.setSecName(mktItem.getRefItem().getName());

        entrusts.add(en);
        return entrusts;

    }

    /**
     * Checks in order and throws at the first failure, whose message order() shows. The checks
     * are: agreement ticked, valid security, a securities account for its market, price above 0,
     * max not negative and quantity above 0, confirm id present, party id and other trader when
     * their rows are shown, and an external id on the chosen securities account.
     */
    private void check() throws MException
    {
        if (!checkBoxAgreement.isSelected())
        {
            throw new MException(1, "委托前，请阅读并确认《风险揭示书及协议书》");
        }
        if (!mktItem.isValidRef())
        {
            throw new MException(1, "无效合约代码");
        }
        if(selectedSecsMap.get(mktItem.getRefItem().getMarket())==null) {
            throw new MException(1, "无对应市场证券账号");
        }

        if (StringUtils.parseDouble(priceSpn.getEditor().getText()) <= 0)
        {
            throw new MException(1, "无效价格");
        }
        if (StringUtils.parseDouble(maxCanBuy.getText()) < 0
                || StringUtils.parseDouble(quantitySpn.getEditor().getText()) <= 0)
        {
            throw new MException(1, "无效数量");
        }
        if (StringUtils.isEmpty(appointNum.getText()))
        {
            throw new MException(1, "约定号不可为空");
        }
        if (blockTradePanel.getChildren().contains(hBoxPartyId))
        {
           if (StringUtils.isEmpty(partyId.getText()))
           {
               throw new MException(1, "交易单元不可为空");
           }
        }
        if (blockTradePanel.getChildren().contains(hBoxOtherTrader))
        {
           if (StringUtils.isEmpty(otherTrader.getText()))
           {
               throw new MException(1, "对手方交易员不可为空");
           }
        }
        if(selectedSecsMap.get(mktItem.getRefItem().getMarket()).getSecAcc().getExtSecAccntId()==null) {
            throw new MException(1, "无对应市场的证券账号");
        }
        
    }
    /**
     * Relies on check() having passed, since it reads the fund account and the market's entry in
     * selectedSecsMap directly. Optional fields are set only when their row is shown, so a hidden
     * field leaves the param's own value.
     */
    private BlockTradeParam getBlockTradeParam()
    {
        FundAccount accnt = cmbAccnt.getValue();
        BlockTradeParam param = new BlockTradeParam();
        param.setFundAccount(accnt);
        param.setMarketGrp(accnt.getMarketGrp());
        param.setExtAccntId(accnt.getExtAccntId());
        param.setSecAccount(selectedSecsMap.get(mktItem.getRefItem().getMarket()).getSecAcc());
        param.setExtSecAccntId(selectedSecsMap.get(mktItem.getRefItem().getMarket()).getSecAcc().getExtSecAccntId());
        // The trade type raw is sent as a number, e.g. "3" becomes 3.
        param.setApplType(Integer.valueOf(cmbTrdType.getValue().getRaw()));
        Instrument ins = new Instrument();
        ins.setSecId(mktItem.getRefItem().getCode());
        ins.getMarket().setRaw(mktItem.getRefItem().getMarket());
        ins.setSecType(mktItem.getRefItem().getType());
        ins.setSymbol(mktItem.getRefItem().getName());
        // Trade types "1" and "2" give "053", and "3" and "4" give "054" (see getAppId).
        ins.setApplId(getAppId());
        
        param.setInstrument(ins);
        param.setInvestorId(accnt.getInvestId());
        param.setSide(getSide());
        param.setTradeReportType(1);
        param.setPrice(StringUtils.parseDouble(priceSpn.getEditor().getText()));
        param.setInstructionPanelType(instructionPanelType);
        if (blockTradePanel.getChildren().contains(hBoxTrdSubType))
        {
            param.setTrdSubType(Integer.valueOf(cmbTrdSubType.getValue().getRaw()));
        }
        if (blockTradePanel.getChildren().contains(hBoxShareHolderType))
        {
            param.setShareHolderType(Integer.valueOf(cmbShareHolderType.getValue().getRaw()));
        }
        param.setOrderQty(StringUtils.parseLong(quantitySpn.getEditor().getText()));
        param.setCashOrderQty(StringUtils.parseLong(lbCalculationAmt.getText()));
        param.setConfirmId(appointNum.getText());
        if (blockTradePanel.getChildren().contains(hBoxPartyId))
        {
            param.setPartyId(partyId.getText());
        }
        if (blockTradePanel.getChildren().contains(hBoxOtherTrader))
        {
            param.setOtherTrader(otherTrader.getText());
        }
        if (blockTradePanel.getChildren().contains(hBoxRtgs))
        {
            param.setRtgs(rtgsRadio.isSelected());
        }
        param.setAgreeProtocol(checkBoxAgreement.isSelected());
        if (instruction != null)
        {
            // Links the order to the instruction's resource and to the instruction itself.
            param.setResourceId(instruction.getResource().getId());
            param.setReferenceId(instruction.getId());
        }
        
        return param;
    }

    /**
     * Prefills and locks the form from the instruction's advice, using only the first account info
     * entry. With isApprove, price and quantity stay locked as well.
     */
    protected void fillInstruction(boolean isApprove) throws MException
    {
        TradeCaptureReportAdvice advice = instruction.getTrdCtrRptAdvice();
        // Takes the list's first entry; a null entry raises the account-info error below.
        final AccntSecInfo accSecInfo = advice.getAccSecInfoList().get(0);
        if (accSecInfo == null)
            throw new MException(1, "账号信息为空");
        //contract
        RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSecId());
        mktItem.setRefItem(refItem);
        // doChange runs onRefChange, which clears price and quantity, so they are written further
        // down, after this call.
        doChange(refItem, advice.getSecId());
        txtCode.setText(instruction.getTrdCtrRptAdvice().getSecId());
      //account
        for (CcsFundAccount fundAccnt : accountMap.getAccountMap().keySet())
        {
            if (fundAccnt.getExtAccntId().equals(accSecInfo.getAccntId()))
            {
                // Setting the account fires onAccntChange, which clears selectedSecsMap and
                // preselects defaults. The advice's securities account is put after that and
                // replaces the default for the advice's market.
                cmbAccnt.setValue(fundAccnt);
                List<SecAccount> secAccount = accountMap.getSecAccntsByFundAccnt(cmbAccnt.getValue());
                for(SecAccount sec:secAccount) {
                    if (sec.getExchange().getRaw().equals(advice.getMarket()) && (sec.getExtSecAccntId().equals(accSecInfo.getSecAccntId())))
                    {
                        CcsAccountDistribution dis = new CcsAccountDistribution();
                        dis.setSecAcc(sec);
                        selectedSecsMap.put(advice.getMarket(), dis);
                    }
                }
            }
        }

        if (BsDict.BUY == advice.getSide())
        {
            buyRadio.setSelected(true);
        }
        else {
            sellRadio.setSelected(true);
        }
        // A flag of 1 selects RTGS; any other value selects non-RTGS.
        if(1== advice.getRtgsFlag())
            rtgsRadio.setSelected(true);
        else notRtgsRadio.setSelected(true);
        
        reloadCmbTrdType();
        // componentDisabled locks every field, and the next two lines enable price and quantity
        // again unless isApprove.
        componentDisabled();
        priceSpn.setDisable(isApprove);
        quantitySpn.setDisable(isApprove);

        // Sub-type and holder flag are applied only when positive; 0 keeps the current choice.
        if (advice.getTradeReportSubType()>0)
    	   cmbTrdSubType.getSelectionModel().select(cmbTrdSubType.getValue().getNode(String.valueOf(advice.getTradeReportSubType())));
        if (advice.getHolderFlag()>0)
    	   cmbShareHolderType.getSelectionModel().select(cmbShareHolderType.getValue().getNode(String.valueOf(advice.getHolderFlag())));
        
        
        updateAvailable();

        // The price is written with three decimals, matching the three decimals PriceCellThree
        // uses in the order book, and the quantity is filled from the advice's remaining available
        // quantity, in plain digits as the spinner's converter reads it back (1,000 would be lost).
        priceSpn.getEditor().setText(StringUtils.toThousands(String.valueOf(advice.getPrice()), 3));
        quantitySpn.getEditor().setText(String.valueOf(advice.getOrderAvailableQuantity()));
        appointNum.setText(advice.getConfirmId());
        partyId.setText(advice.getPartyId());
        otherTrader.setText(advice.getOtherTrader());
        // The layout is picked last, after the sub-type it depends on has been selected.
        reloadComponent();
        checkBoxAgreement.setSelected(true);
    }

    /**
     * A hook for subclasses; the default loads the block_ord_type options.
     */
    protected void buildCmbTrdType()
    {
        MxNode node = MxNodeFactory.createNew("block_ord_type");
        cmbTrdType.setItems(node.getNodes());
    }

    /**
     * With isApprove, resets every field to its start state (no account, empty code, buy, RTGS,
     * agreement unticked) and locks the form. Otherwise only the quantity is cleared, so the rest
     * stays filled for the next fill.
     */
    protected void clearFill(boolean isApprove)
    {
        if (isApprove)
        {
            // A null account makes onAccntChange detach the funds listeners.
            cmbAccnt.setValue(null);
            lbAvailable.setText("");

            txtCode.clear();
            doChange(null, "");
            buyRadio.setSelected(true);
            rtgsRadio.setSelected(true);
            priceSpn.getEditor().clear();
            maxCanBuy.setText("");
            quantitySpn.getEditor().clear();
            appointNum.clear();
            partyId.clear();
            otherTrader.clear();
            lbCalculationAmt.setText("");
            checkBoxAgreement.setSelected(false);
            componentDisabled();
        }
        else
        {
            quantitySpn.getEditor().clear();

        }
    }

    /**
     * Locks every input, including account, code and lbSec, which isDisabledAccnt leaves alone. No
     * code in this class enables those three again.
     */
    protected void componentDisabled()
    {
        lbSec.setDisable(true);
        cmbAccnt.setDisable(true);
        txtCode.setDisable(true);
        buyRadio.setDisable(true);
        sellRadio.setDisable(true);
        rtgsRadio.setDisable(true);
        notRtgsRadio.setDisable(true);
        cmbTrdType.setDisable(true);
        cmbTrdSubType.setDisable(true);
        cmbShareHolderType.setDisable(true);
        priceSpn.setDisable(true);
        quantitySpn.setDisable(true);
        appointNum.setDisable(true);
        partyId.setDisable(true);
        otherTrader.setDisable(true);
        checkBoxAgreement.setDisable(true);
        lbAllQty.setDisable(true);
    }

    /**
     * Trade types "1" and "2" map to "053", and "3" and "4" map to "054". No selection, or any
     * other raw value, gives null.
     */
    private String getAppId()
    {
        if (cmbTrdType.getValue() == null)
            return null;
        switch (cmbTrdType.getValue().getRaw())
        {
            case "1":
                return "053";
            case "2":
                return "053";
            case "3":
                return "054";
            case "4":
                return "054";
            default:
                return null;
        }
    }

    /**
     * 49 and 50 are the char codes of '1' and '2', the same side values that getEntrustList sets
     * for buy and sell.
     */
    private int getSide()
    {
        if (isBuy())
        {
            return 49;
        }
        return 50;
    }

    /**
     * Shows the withdraw quota when the code passes isSpecialCode and the trade type is "3" or
     * "4", and the available funds otherwise. Example: code 123100 with type "3" shows the quota.
     * The max quantity is recomputed from the new text.
     */
    private void updateAvailable()
    {
        if (cmbAccnt.getValue() == null)
            return;
        FundAccount fundAccnt = cmbAccnt.getValue();
        if (isSpecialCode() && (("3").equals(cmbTrdType.getValue().getRaw()) || ("4").equals(cmbTrdType.getValue().getRaw())))
        {
            lbAvailable.setText(StringUtils.toThousands(String.valueOf(fundAccnt.getWithdrawQuota()), 2));
        }
        else
            lbAvailable.setText(StringUtils.toThousands(String.valueOf(fundAccnt.getAvailable()), 2));

        calculateMaxQty();
    }

    /**
     * True when the code parses to a number strictly inside 123000–123499, 135000–135999 or
     * 125000–125999. The bounds themselves are excluded: 123000 gives false and 123001 gives true.
     */
    private boolean isSpecialCode()
    {
        int code = StringUtils.parseInt(txtCode.getText());
        if ((code > 123000 && code < 123499) || (code > 135000 && code < 135999) || (code > 125000 && code < 125999))
        {
            return true;
        }
        return false;
    }

    /**
     * Uses the inherited location when there is one. Otherwise it resolves "<superclass simple
     * name>.fxml" relative to the runtime class, so a subclass of this part finds this part's
     * FXML.
     */
    @Override
    protected URL getFXMLLocation()
    {
        URL url = super.getFXMLLocation();
        if (url == null)
        {
            url = this.getClass()
                    .getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }
    /**
     * get value of buy symbol
     */
    public String getBuySymbol()
    {
        return buySymbol;
    }
    
    /**
     * set value of buy symbol
     */
    public void setBuySymbol(String buySymbol)
    {
        // Only stores the text; the order button shows it the next time onBuy runs.
        this.buySymbol = buySymbol;
    }

    /**
     * get value of sell symbol
     */
    public String getSellSymbol()
    {
        return sellSymbol;
    }

    /**
     * set value of sell symbol
     */
    public void setSellSymbol(String sellSymbol)
    {
        this.sellSymbol = sellSymbol;
    }
    /**
     * get value of confirm symbol
     */
    public String getConfirmSymbol()
    {
        return confirmSymbol;
    }
    
    
    /**
     * set value of confirm symbol
     */
    public void setConfirmSymbol(String confirmSymbol)
    {
        this.confirmSymbol = confirmSymbol;
    }

    public String getInstructionPanelType() {
		return instructionPanelType;
	}

	/**
	 * initCtrls reads this for the account list and order() reads it for the dialog mode, and it
	 * is copied into each param.
	 */
	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelType = instructionPanelType;
	}

	/**
	 * Shows a price with three decimals, colored against the close price by CssUtils.checkPrice.
	 * Empty cells, cleared rows, a cleared market item and prices of 0 or less show nothing.
	 */
	public class PriceCellThree<E extends HandicapInfo> extends TableCell<HandicapInfo, String>
    {
        private MarketItem info;

        public PriceCellThree(MarketItem info)
        {
            CssUtils.priceTag(this);
            this.info = info;
        }

        @Override
        public void updateItem(String item, boolean empty)
        {
            if (empty || item.isEmpty())
            {
                setText(null);
                return;
            }
            // The row's HandicapInfo is checked as well as the cell text, because a cleared level
            // can still carry a price string.
            HandicapInfo handiInfo = getTableRow().getItem();
            if (handiInfo == null || handiInfo.isClear() || info.isClear())
            {
                setText(null);
                return;
            }
            // Example: an item of "10.5" with a close price set shows "10.500".
            double price = Double.parseDouble(item);
            CssUtils.checkPrice(this, info.getClosePrice(), price);
            if (price > 0)
            {
                String txt = String.format("%.3f", price);
                setText(txt);
            }
            else
            {
                setText(null);
            }
        }

    }

    /**
     * Acts only when focus is lost: a typed price is bounded by the instruction's price through
     * checkPrice.
     */
    @SuppressWarnings({ "rawtypes", "unused" })
    private void onPriceFocusChanged(ObservableValue ob, Boolean oldV, Boolean newV)
    {
        if (newV)
            return;
        checkPrice();
    }

    /**
     * When focus is lost, a quantity above the advice's available order quantity is cut to that
     * quantity. Example: typing 5000 with 3000 available gives "3000".
     */
    private void onQuantityFocusChanged(ObservableValue ob, Boolean oldV, Boolean newV)
    {
        if (newV)
            return;
        if (instruction != null)
        {
            TradeCaptureReportAdvice advice = instruction.getTrdCtrRptAdvice();
            if (StringUtils.parseDouble(quantitySpn.getEditor().getText()) > advice.getOrderAvailableQuantity())
            {
                quantitySpn.getEditor().setText(String.valueOf(advice.getOrderAvailableQuantity()));
            }
        }
    }

    private void onAccntChanged(ObservableValue ob, FundAccount oldV, FundAccount newV)
    {
        onAccntChange(oldV, newV);
    }

    private void onTrdTypeChanged(ObservableValue ob, MxNode oldV, MxNode newV)
    {
        onTrdTypeChange(newV);
    }

    private void onSubTypeChanged(ObservableValue ob, MxNode oldV, MxNode newV)
    {
        onSubTypeChange(newV);
    }

    private void onPriceChanged(ObservableValue ob, String oldV, String newV)
    {
        onPirceChange(newV);
    }

    private void onChooseSecClicked(MouseEvent event)
    {
        chooseSec();
    }

    private void onShowAgreementClicked(MouseEvent event)
    {
        showAgreement();
    }

    private void onSetQtyClicked(MouseEvent event)
    {
        setQty();
    }

    /**
     * Runs on a later JavaFX pass. The tables are refreshed because their cells read mktItem,
     * whose ref onSecurityChange replaces.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    private void onSecurityTextChanged(ObservableValue ob, String oldV, String newV)
    {
        Platform.runLater(() -> {
            onSecurityChange(txtCode, newV);
            tableMarketBuy.refresh();
            tableMarketSell.refresh();
        });
    }

    private void onLoseFocus(ObservableValue ob, Boolean old, Boolean newV)
    {
        loseFocus(newV);
    }

    @SuppressWarnings("unused")
    private void onBSChanged(ObservableValue ob, Boolean old, Boolean now)
    {
        onBSChange(now);

    }

    /**
     * The label is "买" followed by StringUtils.numToChinese of the row's position plus one, so the
     * first row is level 1.
     */
    @SuppressWarnings("rawtypes")
    private ObservableValue buyColumnValue(TableColumn.CellDataFeatures p)
    {
        return new ReadOnlyStringWrapper(
                "买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1));
    }

    @SuppressWarnings("rawtypes")
    private TableCell buyPriceCell(TableColumn cell)
    {
        return new PriceCellThree<>(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue buyPriceValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).priceStrProperty();
    }

    @SuppressWarnings("rawtypes")
    private TableCell buyCountCell(TableColumn cell)
    {
        return new HandicapCountCell(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue buyCountValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).countProperty();
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private void onBuyItemSelected(ObservableValue ob, HandicapInfo old, HandicapInfo now)
    {
        onItemSelected(now);
    }

    /**
     * The label counts up from the bottom row: with 5 rows, the row at position 0 gets 5 − 0 = 5
     * and the last row gets 5 − 4 = 1, which matches the reversed sort in createMarketTable.
     */
    @SuppressWarnings("rawtypes")
    private ObservableValue sellColumnValue(TableColumn.CellDataFeatures p)
    {
        return new ReadOnlyStringWrapper(
                "卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue())));
    }

    @SuppressWarnings("rawtypes")
    private TableCell sellPriceCell(TableColumn cell)
    {
        return new PriceCellThree<>(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue sellPriceValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).priceStrProperty();
    }

    @SuppressWarnings("rawtypes")
    private TableCell sellCountCell(TableColumn cell)
    {
        return new HandicapCountCell(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue sellCountValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).countProperty();
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private void onSellItemSelected(ObservableValue ob, HandicapInfo old, HandicapInfo now)
    {
        onItemSelected(now);
    }

    @SuppressWarnings("unused")
    private void onUpLimitClicked(MouseEvent event)
    {
        // All three price labels go through setPrice, so the instruction's approve step and price
        // bound apply to them too.
        setPrice(mktItem.getUpLimitPrice());
    }

    @SuppressWarnings("unused")
    private void onDownLimitClicked(MouseEvent event)
    {
        setPrice(mktItem.getDownLimitPrice());
    }

    @SuppressWarnings("unused")
    private void onCloseClicked(MouseEvent event)
    {
        setPrice(mktItem.getClosePrice());
    }

    /**
     * Shows the risk disclosure and agreement text in a read-only dialog.
     */
    private void showAgreement()
    {
        AgreementDialog obj = of.create(AgreementDialog.class);
        MxDialog dialog = df.create(obj, "风险揭示书及协议书");
        obj.setText("《示例金融大宗交易业务自助交易风险揭示书及使用协议书》");
        dialog.launch();
    }

}

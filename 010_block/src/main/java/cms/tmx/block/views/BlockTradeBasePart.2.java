package cms.tmx.block.views;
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
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javax.inject.Inject;

/**
 * JavaFX part for entering block trade orders; the rows shown in blockTradePanel are swapped
 * between the layouts in panelMap depending on trade type, sub type and instrument kind.
 */
public class BlockTradeBasePart extends MxPart {

    @FXML
    private TableView<HandicapInfo> tableMarketSell;
    @FXML
    private TableView<HandicapInfo> tableMarketBuy;
    @FXML
    protected TextField txtCode;

    @Inject
    protected IRefDataMng refMng;

    private SecConverter secCvt;
    protected SecSuggest spCode = new SecSuggest();
    protected MarketItem mktItem;

    @FXML
    protected VBox blockTradePanel;
    @FXML
    private ComboBox<FundAccount> cmbAccnt;

    private ToggleGroup group = new ToggleGroup();
    @FXML
    protected RadioButton buyRadio;
    @FXML
    protected RadioButton sellRadio;

    private ToggleGroup rtgsGroup = new ToggleGroup();
    @FXML
    protected RadioButton rtgsRadio;
    @FXML
    protected RadioButton notRtgsRadio;

    @FXML
    private Label lbSec;
    @FXML
    protected Spinner<Double> priceSpn;
    @FXML
    protected Spinner<Integer> quantitySpn;
    @FXML
    private Label qtyMag;
    @FXML
    private Label priceMag;
    @FXML
    private Label lbAllQty;
    @FXML
    private Label lbAgreement;
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

    @FXML
    protected ComboBox<MxNode> cmbTrdType;
    @FXML
    protected ComboBox<MxNode> cmbTrdSubType;
    @FXML
    protected ComboBox<MxNode> cmbShareHolderType;

    @FXML
    private Label maxCanBuy;
    @FXML
    private Label lbAvailable;
    @FXML
    private Label lbCalculationAmt;

    @FXML
    private TextField appointNum;
    @FXML
    private TextField partyId;
    @FXML
    private TextField otherTrader;

    @FXML
    private Button btnOrder;

    @FXML
    private Label lbPrice;
    @FXML
    private Label lbShareHolder;
    @FXML
    private Label lbMaxQty;
    @FXML
    private Label lbQty;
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

    private String instructionPanelType = "";

    protected Instruction instruction;

    private int MAX_QTY = 999999999;

    @Inject
    private MObjFactory of;
    @Inject
    protected MxAlert alert;
    @Inject
    private DialogFactory df;
    @Inject
    protected BlockTradeModel model;

    @Inject
    private CcsAccountMap accountMap;

    /**
     * Refreshes the code suggestions whenever the reference data manager reports a change.
     */
    private InvalidationListener listener = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    private ChangeListener<? super Boolean> priceFocusLis = (ob, oldV, newV) -> _lambda$2(ob, oldV, newV);

    private ChangeListener<? super Boolean> qtyFocusLis = (ob, oldV, newV) -> _lambda$3(ob, oldV, newV);

    /**
     * Does nothing when no instruction is set; it rewrites only the editor text, so the spinner
     * value follows only once the editor commits.
     */
    private void checkPrice() {
        if (instruction != null) {
            TradeCaptureReportAdvice advice = instruction.getTrdCtrRptAdvice();
            // Side 49 and 50 are the character codes of '1' and '2'; for side 49 a higher typed
            // price is pulled back to the advice price, and for side 50 a lower one is raised to
            // it, so the price never moves past the advice price in that direction.
            if (49 == advice.getSide() && StringUtils.parseDouble(priceSpn.getEditor().getText()) > advice.getPrice()) {
                priceSpn.getEditor().setText(String.valueOf(advice.getPrice()));
            } else if (50 == advice.getSide() && StringUtils.parseDouble(priceSpn.getEditor().getText()) < instruction.getTrdCtrRptAdvice().getPrice()) {
                priceSpn.getEditor().setText(String.valueOf(advice.getPrice()));
            }
        }
    }

    /**
     * Values and layouts come first, then controls, then listeners, so setting the starting
     * selections in initCtrls runs without the value listeners added after it.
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
        // Builds the row lists for each layout and registers them under the keys that
        // reloadComponent assigns to panelType; the stock layout is shown first.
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
        blockTradePanel.getChildren().setAll(stockHBoxs);
    }

    private void initCtrls() {
        initTextCode();
        Set<CcsFundAccount> funds = model.getActiveAccMap(instructionPanelType);
        // Accounts whose status raw value is "3" are left out of the account choice.
        List<CcsFundAccount> activeFunds = funds.stream().filter(item -> !item.getStatus().getRaw().equals("3")).collect(Collectors.toList());
        cmbAccnt.getItems().addAll(activeFunds);
        initSide();
        initRtgs();
        initComboBox();
        initTextField();
        // Account choice starts out disabled.
        isDisabledAccnt(true);
    }

    private void initListener() {
        cmbAccnt.valueProperty().addListener((ob, oldV, newV) -> _lambda$5(ob, oldV, newV));

        cmbTrdType.valueProperty().addListener((ob, oldV, newV) -> _lambda$6(ob, oldV, newV));

        cmbTrdSubType.valueProperty().addListener((ob, oldV, newV) -> _lambda$7(ob, oldV, newV));

        quantitySpn.getEditor().textProperty().addListener((InvalidationListener) ob -> {
            calculateAmt();
        });

        priceSpn.getEditor().textProperty().addListener((ChangeListener) (ob, oldV, newV) -> _lambda$9(ob, (String) oldV, (String) newV));
    }

    /**
     * A trade type change can swap the layout, so availability is recomputed for the rows now
     * shown.
     */
    private void onTrdTypeChange(MxNode newV) {
        reloadComponent();
        updateAvailable();
    }

    private void onPirceChange(String newV) {
        calculateAmt();
        calculateMaxQty();
    }

    private void calculateAmt() {
        double qty = StringUtils.parseDouble(quantitySpn.getEditor().getText());
        double price = StringUtils.parseDouble(priceSpn.getEditor().getText());
        // The amount label is cleared when quantity or price is empty or zero, or when no valid
        // security is selected.
        if (qty != 0 && price != 0 && mktItem.isValidRef()) {
            if (mktItem.isSHbond()) {
                // Shanghai bond amounts are multiplied by 10 while other amounts are quantity
                // times price; for example 50 at 101.5 gives 50,750.00 for such a bond and
                // 5,075.00 otherwise.
                lbCalculationAmt.setText(StringUtils.toThousands(String.valueOf(qty * price * 10), 2));
            } else {
                lbCalculationAmt.setText(StringUtils.toThousands(String.valueOf(qty * price), 2));
            }
        } else {
            lbCalculationAmt.setText("");
        }
    }

    /**
     * Ignores the moment the sub type is cleared, so reloadComponent never reads an empty sub type
     * through this path.
     */
    private void onSubTypeChange(MxNode newV) {
        if (cmbTrdSubType.getValue() == null) {
            return;
        }
        reloadComponent();
        calculateMaxQty();
    }


    private void reloadComponent() {
        if (cmbTrdType.getValue() == null) {
            return;
        }
        lbAvailable.setTooltip(null);
        // Types "1" and "2" pick a confirm layout from the instrument kind and sub type, and types
        // "3" and "4" pick the bond appointment layouts; any other code leaves panelType as it
        // was, and an empty panelType finds no entry in panelMap.
        switch (cmbTrdType.getValue().getRaw()) {
            case "1":
                // The sub type value is read without a null check, so a sub type must already be
                // selected when type "1" or "2" is active.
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
        // setAll replaces every child, so each layout list must hold every row it shows, including
        // the account and order rows.
        blockTradePanel.getChildren().setAll(panelMap.get(panelType));
        // Focus is moved to the panel on a later pulse, after the rows have been replaced, so that
        // no removed row keeps the focus.
        Platform.runLater(() -> {
            blockTradePanel.requestFocus();
        });
    }

    private void initHandler() {
        lbSec.setOnMouseClicked(event -> _lambda$11(event));

        lbAgreement.setOnMouseClicked(event -> _lambda$12(event));

        lbAllQty.setOnMouseClicked(event -> _lambda$13(event));
    }

    private void setQty() {
        String qtyStr = maxCanBuy.getText();
        // Caps the filled quantity at MAX_QTY so it fits in the nine integer digits allowed by
        // ctrlCount.
        if (StringUtils.parseDouble(maxCanBuy.getText()) > MAX_QTY) {
            qtyStr = StringUtils.toThousands(String.valueOf(MAX_QTY));
        }
        if (isBuy()) {
            int unit = 100;
            // Buy quantities are rounded down to whole buy units, 100 by default; for example
            // 12,345 with unit 100 becomes 12,300. Sell quantities are copied without rounding.
            if (mktItem.isValidRef() && mktItem.getRefItem().getBuyUnit() > 0) {
                unit = mktItem.getRefItem().getBuyUnit();
            }
            int parseInt = StringUtils.parseInt(qtyStr);
            quantitySpn.getEditor().setText(StringUtils.toThousands(Integer.valueOf(parseInt / unit * unit)));
        } else {
            quantitySpn.getEditor().setText(StringUtils.toThousands(qtyStr));
        }
    }

    private void initTextCode() {
        secCvt = of.create(SecConverter.class);
        refMng.changedProperty().addListener(listener);
        spCode.setAllSuggestions(getRefItems());
        Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener((ChangeListener) (ob, oldV, newV) -> _lambda$14(ob, (String) oldV, (String) newV));
        // Limits the code field to at most six letters or digits.
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        txtCode.focusedProperty().addListener((ob, oldV, newV) -> _lambda$15(ob, oldV, newV));
    }

    private void initSide() {
        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        buyRadio.selectedProperty().addListener((ChangeListener) (ob, oldV, newV) -> _lambda$16(ob, (Boolean) oldV, (Boolean) newV));
    }

    /**
     * RTGS settlement is selected by default.
     */
    private void initRtgs() {
        rtgsRadio.setToggleGroup(rtgsGroup);
        notRtgsRadio.setToggleGroup(rtgsGroup);
        rtgsRadio.setSelected(true);
    }

    protected void initComboBox() {
        buildCmbTrdType();

        MxNode node = MxNodeFactory.createNew("trade_report_sub_type");
        cmbTrdSubType.setItems(node.getNodes());

        node = MxNodeFactory.createNew("shareholder_type");
        cmbShareHolderType.setItems(node.getNodes());

        // Selecting the first items fires the value listeners added later in initialize only if
        // they are already attached; here initListener runs after initCtrls, so these first
        // selections do not trigger reloads.
        cmbTrdType.getSelectionModel().select(0);
        cmbTrdSubType.getSelectionModel().select(0);
        cmbShareHolderType.getSelectionModel().select(0);
        // Selecting buy here fires the side listener added in initSide, which runs onBSChange and
        // rebuilds the trade type node.
        buyRadio.setSelected(true);
    }

    private void initTextField() {
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        ctrlPrice.ctrl(priceSpn);
        ctrlCount.ctrl(quantitySpn);
        // The appointment number takes digits only; party id and counterparty trader take letters
        // or digits; each is capped at 20 characters.
        appointNum.setTextFormatter(new TextFormatter(new MxFilter("[0-9]*", 20)));
        partyId.setTextFormatter(new TextFormatter(new MxFilter("[A-Za-z0-9]*", 20)));

        otherTrader.setTextFormatter(new TextFormatter(new MxFilter("[A-Za-z0-9]*", 20)));

        priceSpn.focusedProperty().addListener(priceFocusLis);
        quantitySpn.focusedProperty().addListener(qtyFocusLis);
    }

    /**
     * The side flips the labels and button first, then resets the trade type to match the side,
     * which reloads the layout before the max quantity is recalculated.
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
     * Changes the current trade type node in place to code "1" for buy or "2" for sell, then sets
     * it back into the combo box so its listeners run. This needs a type to be selected, because
     * node is not null checked.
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
     * Returns the sellable quantity as thousands-grouped text for the account chosen for the
     * current market.
     */
    private String getCanSell() {
        if (!mktItem.isValidRef()) {
            return "";
        }
        CcsAccountDistribution dist = selectedSecsMap.get(mktItem.getRefItem().getMarket());
        // Returns "" with no valid security and "0" when no security account is selected for the
        // security's market.
        if (dist != null) {
            long canSell = 0;
            // The sub type row is in the panel only for the confirm stock layouts, and only there
            // do the sub type and the fund or bond check choose which reduce quantity to use;
            // every other layout uses the plain can-sell quantity.
            if (blockTradePanel.getChildren().contains(hBoxTrdSubType)) {
                if (mktItem.isFund() || mktItem.isBond()) {
                    canSell = model.getReduceQty(dist.getSecAcc());
                } else {
                    // Sub type "4" uses the limited reduce quantity for stocks; other sub types
                    // use the plain reduce quantity.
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
     * Needs a fund account. The account list is rebuilt from the account map on every call, and
     * the selection is replaced only when the dialog closes with OK. Max quantity is recalculated
     * in every case after that, even on cancel.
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
            // Clears before copying, so markets left unselected in the dialog lose their earlier
            // account.
            selectedSecsMap.clear();
            selectedSecsMap.putAll(obj.getSelectedMap());
        }
        calculateMaxQty();
    }

    private Map<String, CcsAccountDistribution> selectedSecsMap = new HashMap<>();
    private String panelType = "";
    protected Map<String, List<Node>> panelMap = new HashMap<>();
}

package cms.tmx.block.views;

import cms.tmx.block.BlockBindings;
import cms.tmx.block.models.BlockTradeModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class BlockTradeBasePart extends MxPart {
    @FXML
    private TableView<HandicapInfo> tableMarketSell;

    @FXML
    private TableColumn<HandicapInfo, String> indexSell;

    @FXML
    private TableColumn<HandicapInfo, String> mktSellPrice;

    @FXML
    private TableColumn<HandicapInfo, Number> colSellCount;

    @FXML
    private TableView<HandicapInfo> tableMarketBuy;

    @FXML
    private TableColumn<HandicapInfo, String> indexBuy;

    @FXML
    private TableColumn<HandicapInfo, String> mktBuyPrice;

    @FXML
    private TableColumn<HandicapInfo, Number> colBuyCount;

    @FXML
    private Label lbDownLimit;

    @FXML
    private Label lbUpLimit;

    @FXML
    private Label lbClosePrice;

    @FXML
    protected TextField txtCode;

    @FXML
    private Label lbName;

    @Inject
    protected IRefDataMng refMng;

    protected MarketItem mktItem;

    @FXML
    private ComboBox<FundAccount> cmbAccnt;

    @FXML
    protected RadioButton buyRadio;

    @FXML
    protected RadioButton sellRadio;

    @FXML
    protected RadioButton rtgsRadio;

    @FXML
    protected RadioButton notRtgsRadio;

    @FXML
    protected Spinner<Double> priceSpn;

    @FXML
    protected Label lbUnit;

    @FXML
    protected Label lbMaxUnit;

    @FXML
    protected Spinner<Integer> quantitySpn;

    @FXML
    private Label lbAllQty;

    /**
     * Price spinner with scale 3; changePriceUnit may override the scale in subclasses.
     */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);

    /**
     * Quantity spinner with a default step of 100, replaced by the item's buy unit in changeUnit.
     */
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
    private TextField appointNum;

    @FXML
    private TextField partyId;

    @FXML
    private CheckBox checkBoxAgreement;

    @FXML
    private Button btnOrder;

    protected Instruction instruction;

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

    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(listener);
    }

    /**
     * Rebuilds the code suggestions whenever the reference data changes; removed again in close so
     * a destroyed part is not kept alive by refMng.
     */
    private InvalidationListener listener = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    /**
     * Account property changes can arrive off the FX thread, so the label update is posted with
     * runLater.
     */
    private InvalidationListener availableLis = ob -> Platform.runLater(() -> updateAvailable());

    /**
     * key为场所类型，等于Exchange中的raw
     * value为选中的CcsAccountDistribution对象
     */
    private Map<String, CcsAccountDistribution> selectedSecsMap = new HashMap<>();

    /**
     * Account switch: any risk agreement value other than 1 disables the order controls and
     * returns before listeners move. The listeners of the old account are then still attached and
     * the new account gets none, so available funds stop refreshing until a signed account is
     * chosen.
     */
    private void onAccntChange(FundAccount oldV, FundAccount newV) {
        selectedSecsMap.clear();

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

        // updateAvailable runs before the listener swap, so the label reflects the new account
        // even if no property changes later.
        updateAvailable();
        if (oldV != null) {
            oldV.availableProperty().removeListener(availableLis);
            oldV.withdrawQuotaProperty().removeListener(availableLis);
        }

        newV.availableProperty().addListener(availableLis);
        newV.withdrawQuotaProperty().addListener(availableLis);
        pickDefaultTwoSec();
        calculateMaxQty();

    }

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
     * Keeps only the first XSHG and the first XSHE security account of the selected fund account,
     * in list order; later accounts for the same exchange are skipped by the flags. On lookup
     * failure the map stays empty, since onAccntChange cleared it just before.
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

    private boolean checkAccnt(FundAccount fundAccnt) {
        if (fundAccnt.getRiskAgreement() == 1) {
            return true;
        }

        return false;
    }

    protected void onSecurityChange(TextField txtCode, String newText) {
        RefItem refItem = null;

        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }

        doChange(refItem, newText);
    }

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
     * Order matters: units and types are set first, then clearComponent empties the price and
     * quantity editors, so calculateAmt and calculateMaxQty start from blank inputs.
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
     * Later checks override earlier ones, so an item flagged as more than one type shows the last
     * matching unit. The quantity step always follows the reference item's buy unit.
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

    protected void changePriceUnit() {
        ctrlPrice.setScale(3);
    }

    /**
     * Rebuilds the sub-type choices in place on the currently selected node: Shanghai stocks get
     * 4, 2, 1 with 2 as default; Shenzhen stocks get 4, 3 with 3 as default. Other items leave the
     * node unchanged.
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

    protected void setLbUnit(String unit) {
        lbUnit.setText(unit);
        lbMaxUnit.setText(unit);
    }

    private void loseFocus(Boolean val) {
        if (!val && txtCode.getText().length() > 0) {
            checkLength(txtCode.getText().length());
        } else if (val) {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * Codes shorter than six characters are treated as still being typed and clear the name
     * instead of reporting an invalid code.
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

    protected void createMarketTable() {
        indexBuy.setCellValueFactory(p -> this.buyIndexValue(p));
        mktBuyPrice.setCellFactory(column -> this.buyPriceCell(column));
        mktBuyPrice.setCellValueFactory(cell -> buyPriceValue(cell));

        colBuyCount.setCellFactory(column -> this.buyCountCell(column));
        colBuyCount.setCellValueFactory(cell -> buyCountValue(cell));
        tableMarketBuy.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> onBuySelectionChanged(obs, oldV, newV));
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        indexSell.setCellValueFactory(p -> this.sellIndexValue(p));
        mktSellPrice.setCellFactory(column -> this.sellPriceCell(column));
        mktSellPrice.setCellValueFactory(cell -> sellPriceValue(cell));

        colSellCount.setCellFactory(column -> this.sellCountCell(column));
        colSellCount.setCellValueFactory(cell -> sellCountValue(cell));
        tableMarketSell.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> onSellSelectionChanged(obs, oldV, newV));
        // Sell levels are shown in descending index order so the best ask sits at the bottom next
        // to the buy table. The comparator never returns 0.
        tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> {
            return h1.getIndex() > h2.getIndex() ? -1 : 1;
        }));
        tableMarketSell.setPlaceholder(new Label());

        lbUpLimit.setOnMouseClicked(event -> onUpLimitClicked(event));
        lbDownLimit.setOnMouseClicked(event -> onDownLimitClicked(event));
        lbClosePrice.setOnMouseClicked(event -> onClosePriceClicked(event));

        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);

        lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            return !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef();
        }, mktItem.changedProperty()));
        lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            return !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef();
        }, mktItem.changedProperty()));
    }

    /**
     * Selection is cleared later via runLater so the same level can be clicked again; clearing
     * inside the selection callback itself would re-enter the listener.
     */
    protected void onItemSelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            Platform.runLater(() -> clearSelection());
        }
    }

    /**
     * While an instruction is in its approval step the price is locked and clicks on quotes are
     * ignored.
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
     * For a buy, max quantity is available funds divided by price times a lot factor, floored.
     * Example: available 10,000.00, price 3.000, non-SH-bond unit 1 gives 3,333; an SH bond uses
     * unit 10, so 1,000 at price 1.000 gives 100. An unparseable or zero price leaves the label
     * empty. For a sell the value comes from getCanSell.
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

    protected Collection<RefItem> getRefItems() {
        return refMng.getItems(new String[]{"STOCK", "BOND", "FUND", "REPO"});
    }

    @FXML
    private void order() {
        try {
            check();
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            return;
        }

        // A frozen instruction skips the over-maximum confirmation.
        boolean isOrder = instruction != null && instruction.isFrozen();

        // Short-circuit order matters: the confirmation prompt is shown only when the entered
        // quantity exceeds the displayed maximum and no frozen instruction exists.
        if (isOrder ||
                StringUtils.parseDouble(quantitySpn.getEditor().getText()) <= StringUtils.parseDouble(maxCanBuy.getText()) ||
                alert.alert(Alert.AlertType.CONFIRMATION, "委托数量大于最大数量,是否继续委托？")) {
            BlockTradeParam param = getBlockTradeParam();

            CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
            // Panel types "0" and "4" open the confirm dialog in execution mode; every other type
            // opens it in instruction mode.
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

                obj.setShowWarning(!instruction.isFrozen());
            }

            MxDialog dialog = df.create(obj, "下单确认");
            // Any result other than OK, including closing the dialog, cancels without submitting.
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
            // showPart runs after both success and failure of doSubmit.
            showPart();
        }
    }

    protected void showPart() {
    }

    /**
     * The block_trade event is sent on success and on failure; on failure the exception is
     * attached as the event object and the success message is not shown.
     */
    protected void doSubmit(BlockTradeParam param) throws MException {
        MEvent event = new MEvent();
        event.put("block_param", param);
        try {
            doAction(param);
            es.sendEvent("block_trade", event);
        } catch (MException e) {

            event.setObj(e);
            es.sendEvent("block_trade", event);
            alert.alert(Alert.AlertType.ERROR, "提交失败!" + e.getDesc());
            return;
        }

        // For Shanghai stocks with trade type "1" or "2" and sub-type "1" or "2", the success
        // message is replaced by a manual-review notice.
        if (mktItem.isSHStock() && isConfirmTrade() && ("1".equals(cmbTrdSubType.getValue().getRaw()) || "2".equals(cmbTrdSubType.getValue().getRaw()))) {
            alert.alert(Alert.AlertType.INFORMATION, "根据上交所《关于进一步明确上市公司大股东通过大宗交易减持股份相关事项的通知》，请及时联系我司开户营业部进行人工审核，并根据审核反馈情况办理后续操作。");
        } else {
            alert.alert(Alert.AlertType.INFORMATION, "提交成功!");
        }

    }

    private boolean isConfirmTrade() {
        if ("1".equals(cmbTrdType.getValue().getRaw()) || "2".equals(cmbTrdType.getValue().getRaw())) {
            return true;
        }

        return false;
    }

    protected void doAction(BlockTradeParam param) throws MException {
        model.submit(param);
    }

    /**
     * Waits one second before refreshing the instruction's resource, then fills the remaining
     * orderable quantity, or blanks it when zero or less. The quantity is still read after a
     * refresh failure, so it may be stale. A new Timer is created per call.
     */
    protected void updateInstruction() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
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

}

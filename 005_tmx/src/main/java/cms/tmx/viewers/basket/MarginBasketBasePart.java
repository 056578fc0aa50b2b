/*
 * Drives a JavaFX basket-trading panel by wiring FXML controls to a MarginBasketTradeModel, a
 * BasketInfo and a BasketMngModel through bindings and listeners, and shows the model's items in
 * tableItems through a filtered MxList. initialize runs first: it builds the controls, renders the
 * basket combo and table once reference data is done, and registers listeners that close removes
 * again. Changes to direction, price-limit type and normal-versus-algo mode go through hideAndShow
 * and controlsDisable, which decide which columns and price controls are visible or enabled. order
 * validates the input, fills a confirmation dialog according to the instruction panel type, and on
 * OK submits through doAction and reports the counts.
 */
package cms.tmx.viewers.basket;

import cms.tmx.algorithm.viewers.AlgoAnnotationDialog;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.margin.models.basket.MarginBasketDistributionModel;
import cms.tmx.margin.models.basket.MarginBasketTradeModel;
import cms.tmx.margin.models.basket.UserSettingBasketTrade;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.trade.models.basket.BasketInfo;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.trade.utils.BsCell;
import cms.tmx.trade.utils.ItemPriceCell;
import cms.tmx.trade.views.basket.TrialCalculateDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SingleSelectionModel;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * Subclasses can override the protected hooks afterTableRestore, initUserPre, showPart, doAction,
 * fillInstruction, onApprove and onExecution, and can read the protected controls. getFXMLLocation
 * falls back to the FXML named after the immediate superclass, so a subclass without its own FXML
 * loads that layout.
 */
public class MarginBasketBasePart extends MxPart {
    protected static final Logger logger = LogManager.getLogger(MarginBasketBasePart.class);

    /**
     * Holds the rows, the direction flags, the strategy and price settings and the checked
     * accounts, and performs the entrust. Most controls bind to its properties in the init
     * methods.
     */
    @Inject
    private MarginBasketTradeModel model;

    @Inject
    protected UserSettingBasketTrade settings;

    /**
     * Receives the selected basket from cmbBasket and the buy/sell flags from the direction
     * toggle. Its count properties feed the summary labels, and refresh reloads it.
     */
    @Inject
    private BasketInfo bi;

    /**
     * Only its account map is read here, in initAcc, where its keys become the fund-account
     * choices.
     */
    @Inject
    protected MarginBasketDistributionModel instDistModel;

    /**
     * Source of the baskets offered in cmbBasket. Its changed property triggers basketLis, which
     * rebuilds the combo.
     */
    @Inject
    protected BasketMngModel basketMngModel;

    @FXML
    protected Button btnOrder;

    // 列表
    @FXML
    protected TableView<BasketTradeItem> tableItems;

    @FXML
    protected TableColumn<BasketTradeItem, Boolean> colSelected;

    @FXML
    protected TableColumn<BasketTradeItem, String> colCode;

    @FXML
    protected TableColumn<BasketTradeItem, String> colName;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colCount;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colAbWeight;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colRlWeight;

    @FXML
    protected TableColumn<BasketTradeItem, String> colUnit;

    @FXML
    protected TableColumn<BasketTradeItem, MxNode> colDirection;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colPrice;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colPct;

    @FXML
    protected TableColumn<BasketTradeItem, String> colState;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colBuyCount;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colBuyPrice;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colLimitUp;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colSellCount;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colSellPrice;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colLimitLow;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colPosition;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colCanSell;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colAvailableQty;

    @FXML
    protected TableColumn<BasketTradeItem, Number> colTargetQty;

    @FXML
    protected TableColumn<BasketTradeItem, CcsFundAccount> colAcc;

    @FXML
    protected TableColumn<BasketTradeItem, SecAccount> colSecAcc;

    /**
     * Parent header column over the buy count, buy price and upper-limit columns.
     * initBuySellColumn makes it visible whenever one of those children becomes visible.
     */
    @FXML
    protected TableColumn<BasketTradeItem, String> colBuy;

    /**
     * Parent header column over the sell columns. createTable hides it at first, and a child
     * column that turns visible shows it again.
     */
    @FXML
    protected TableColumn<BasketTradeItem, String> colSell;

    /**
     * Taken out of vBoxItems in initOthers, and put back above the table only while the model has
     * error text.
     */
    @FXML
    private Label lbErrInfo;

    @FXML
    private VBox vBoxItems;

    @FXML
    protected Label lbMoney;

    @FXML
    protected Tooltip tpAmt;

    @FXML
    protected Label lbCount;

    @FXML
    protected Label lbAccContent;

    @FXML
    protected Label lbCountAll;

    @FXML
    protected Label lbCountUp;

    @FXML
    protected Label lbCountDown;

    @FXML
    protected Label lbCountStop;

    @FXML
    protected Label lbAssetPct;

    @FXML
    protected Label lbMonney;

    @FXML
    protected Label lbCanBuyPct;

    @FXML
    protected Label lbCanSellPct;

    @FXML
    protected Label lbBasketName;

    @FXML
    protected CheckBox cboxDown;

    @FXML
    protected CheckBox cboxUp;

    /**
     * Built in code rather than FXML because createTable puts it in the header of colSelected as
     * the select-all control.
     */
    protected CheckBox cboxAll = new CheckBox("");

    @FXML
    protected TextField searchTxt;

    @FXML
    protected Label lbUnit;

    @FXML
    protected Label lbAccount;

    @FXML
    protected Label btnCalculate;

    @FXML
    private Label amtMag;

    @FXML
    private Label qtyMag;

    @FXML
    protected CheckComboBox<CcsFundAccount> cmbAccount;

    @FXML
    protected ComboBox<Basket> cmbBasket;

    @FXML
    protected ComboBox<MxNode> cmbPrice;

    @FXML
    protected ComboBox<MxNode> cmbLmtPriceType;

    @FXML
    protected ComboBox<MxNode> cmbBizType;

    @FXML
    protected ComboBox<MxNode> cmbStg;

    @FXML
    protected RadioButton radioBuy;

    @FXML
    protected RadioButton radioSell;

    @FXML
    protected Spinner<Double> spinFloat;

    @FXML
    protected Spinner<Double> spinExeRatio;

    @FXML
    private TextField txtCount;

    @FXML
    protected TextField txtMoney;

    @FXML
    protected TextField txtAssetPct;

    @FXML
    protected TextField txtCanBuyPct;

    @FXML
    protected TextField txtCanSellPct;

    @FXML
    protected TextField txtCountForAdj;

    @FXML
    protected HBox hboxMoney;

    @FXML
    protected HBox hboxAsset;

    @FXML
    protected HBox hboxCanBuy;

    @FXML
    protected HBox hboxCanSell;

    @FXML
    protected HBox hboxCount;

    @FXML
    protected HBox hboxCountForAdj;

    @FXML
    protected HBox hboxExeRatio;

    @FXML
    protected HBox vBoxAddition;

    @FXML
    protected CheckBox checkBoxUseInventory;

    @FXML
    protected CheckBox checkBoxSmartSell;

    @FXML
    protected CheckBox cbCanModify;

    /**
     * Warning that order shows when no account is checked outside panel types "2" and "3".
     * Subclasses can replace it through the setter.
     */
    private String accntSizeTip = "未选择账号";

    /**
     * Formats spinFloat. onUnit switches it between percent settings (scale 2, max 100) and yuan
     * settings (scale 3, max 1000).
     */
    protected DoubleSpinnerCtrl ctrlFloat = new DoubleSpinnerCtrl(false, 6, 3);

    /**
     * Formats spinExeRatio. initPrice narrows it to scale 2, length 3 and max 100.
     */
    protected DoubleSpinnerCtrl ctrlRatio = new DoubleSpinnerCtrl(false, 6, 3);

    /**
     * initAcc replaces it with the keys of the distribution model's account map. setSecAcc hands
     * it to the security-account dialog.
     */
    protected ObservableList<CcsFundAccount> listAccount = FxUtils.newList();

    /**
     * Set on the first renderBasket call that sees done reference data, so the basket combo and
     * table are built only once.
     */
    private boolean hasRender = false;

    @Inject
    protected IRefDataMng refMng;

    @Inject
    protected IUIService uiService;

    @Inject
    protected AlgoFuncControl algoFunc;

    /**
     * Set by subclasses. When it is non-null, normalAlgoChange and order read its basket order
     * advice, and fillInstruction needs it set, with an advice holding at least one item.
     */
    protected Instruction instruction;

    // 买入or卖出
    private String buySimbol = "买入";

    private String sellSimbol = "卖出";

    private String bsSimbol = "买卖";

    private String currentBsSimbol = "";

    /**
     * When it is non-empty, order uses it as the title of the confirmation dialog instead of the
     * default title.
     */
    private String confirmSimbol = "";

    ObservableList<MxNode> regularBasketAlgoAll;
    /**
     * controlsDisable gives cmbAlgoBuy and cmbAlgoSell the full list for most limit types and the
     * limited list for types "1", "4" and "5".
     */
    ObservableList<MxNode> regularBasketAlgo = FxUtils.newList();
    ObservableList<MxNode> regularBasketAlgoLimit = FxUtils.newList();
    /**
     * Raw algo values that may stay selected while the limited list is in use. Any other selection
     * is reset to the first entry.
     */
    List<String> limitAlgoRaws = Arrays.asList("19", "20");

    @FXML
    protected TabPane tabParam;

    @FXML
    protected Tab tabNormal;

    @FXML
    protected Tab tabAlgo;

    @FXML
    protected VBox hbContent, hbParam;

    @FXML
    protected Label lbParamBuy, lbParamSell, lbPriceLmtType;

    @FXML
    protected ComboBox<MxNode> cmbAlgoBuy, cmbAlgoSell;

    @FXML
    private Label lbStatusBuy, lbStatusSell, lbAlgoDescBuy, lbAlgoDescSell; // 买入参数状态，卖出参数状态

    /**
     * order reads these flags and blocks non-normal orders for a side whose parameters are not
     * set, except in panel types "2" and "3" without modify rights.
     */
    private Boolean buyIsSet = false, sellIsSet = false;

    /**
     * Reference-data listener. renderBasket goes through runLater so the UI work runs on the
     * JavaFX application thread, whatever thread fires the change.
     */
    private ChangeListener<? super Boolean> refListener = (ob, old, now) -> {
        System.out.println("refListener");
        Platform.runLater(() -> renderBasket(now));
    };

    /**
     * Rebuilds cmbBasket from copies of the managed baskets. It then reselects the previous basket
     * if the managed list still contains it, and otherwise selects index 0.
     */
    private ChangeListener<? super Boolean> basketLis = (ob, old, now) -> {
        Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
        cmbBasket.getItems().clear();
        cmbBasket.getSelectionModel().clearSelection();
        for (Basket bskt : basketMngModel.getList()) {
            cmbBasket.getItems().add(bskt.copy(true));
        }

        if (basketMngModel.getList().contains(lastBsk)) {
            cmbBasket.getSelectionModel().select(lastBsk);
        } else {
            cmbBasket.getSelectionModel().clearAndSelect(0);
        }
    };

    /**
     * Holds the rows that pass the search predicate. createTable makes its list the table's items.
     */
    protected MxList<BasketTradeItem> mxList = new MxList<>();

    /**
     * Keeps a row when the trimmed search text is a substring of its security id or name; an empty
     * text matches every row. It also writes each row's visible flag, which order later uses. For
     * example, "600" keeps "600519" and hides "000001".
     */
    protected Predicate<BasketTradeItem> pd = en -> {
        String text = searchTxt.getText().trim();
        if (en.getItem().getSecurityId().contains(text) || en.getItem().getSecurityName().contains(text)) {
            en.setVisible(true);
            return true;
        }
        en.setVisible(false);
        return false;
    };

    /**
     * Runs the search predicate again over all model items on every text change.
     */
    protected InvalidationListener lstnSearch = ob -> mxList.filter(model.getItems(), pd);

    /**
     * When the items change, it copies the model items while holding their lock and attaches
     * model.lstn to each row's selected property. It then pushes the snapshot into mxList on the
     * FX thread, so the table never reads the live list during an update.
     */
    private ChangeListener<? super Boolean> itemListener = (ob, old, now) -> {
        System.out.println("itemListener");
        List<BasketTradeItem> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (model.getItems()) {
            newList.addAll(model.getItems());
            for (int i = 0; i < model.getItems().size(); i++) {
                model.getItems().get(i).selectedProperty().addListener(model.lstn);
            }
        }

        Platform.runLater(() -> {
            mxList.update(newList, pd);
            if (p != null) {
                p.layout();
            }
            tableItems.layout();
        });
    };

    @Inject
    protected MxAlert alert;

    @Inject
    protected DialogFactory df;

    @Inject
    protected MObjFactory of;

    @Inject
    private AlgoStrategyQueryModel algoStrategyQueryModel;

    @Inject
    protected ExecutorService exe;

    @Inject
    private CcsAccountMap accountMap;

    /**
     * Removes the three listeners that initialize registered on the shared models, then clears the
     * model items so a closed part leaves no rows behind.
     */
    @PreDestroy
    private void close() {
        refMng.doneProperty().removeListener(refListener);
        model.changedProperty().removeListener(itemListener);
        basketMngModel.changedProperty().removeListener(basketLis);
        model.getItems().clear();
    }

    /**
     * initCtrls must run before renderBasket, because the table and the listeners use controls it
     * binds. Calling renderBasket with the current done value covers reference data that finished
     * before the part was built, and hasRender keeps the later listener call from rendering a
     * second time.
     */
    @FXML
    public void initialize() {
        initCtrls();
        btnCalculate.setOnMouseClicked(event -> trialCalculate());

        initBuySellColumn();
        tableItems.setPlaceholder(new Label());

        renderBasket(refMng.doneProperty().get());
        refMng.doneProperty().addListener(refListener);
        model.changedProperty().addListener(itemListener);
        basketMngModel.changedProperty().addListener(basketLis);
        searchTxt.textProperty().addListener(lstnSearch);
        initAlgo();
        initUserPre();
        lbPriceLmtType.getTooltip().setText("上限：指令生成的价格为交易买入执行的上限价格\r\n" + "下限：指令生成的价格为交易卖出执行的下限价格\r\n" + "不限：指令生成的价格只做参考，不限制交易执行时的真实价格\r\n" + "限制：交易执行只能严格按照指令生成的价格来执行，且不允许撤改");
    }

    /**
     * Hook for subclasses after a table layout restore. Here it only shows the buy price column
     * again.
     */
    protected void afterTableRestore() {
        colBuyPrice.setVisible(true);
    }

    public void initUserPre() {

    }

    /**
     * Needs at least one selected row, but hands all model items, not only the selected ones, to
     * the trial-calculation dialog.
     */
    private void trialCalculate() {
        if (!getAlert().check(model.getSelectedList().size() > 0, AlertType.WARNING, "没有有效的成分股")) {
            return;
        }
        TrialCalculateDialog trialDialog = of.create(TrialCalculateDialog.class);
        MxDialog dialog = df.create(trialDialog, "篮子试算");
        trialDialog.create(model.getItems());
        dialog.launch();
    }

    private void initAlgo() {
    }

    /**
     * Opens the algorithm annotation dialog with the basket flag set.
     */
    private void AlgoAnnotationDialog() {
        AlgoAnnotationDialog obj = of.create(AlgoAnnotationDialog.class);
        obj.isBasket(true);
        MxDialog dialog = df.create(obj, "算法注释");
        dialog.launch();
    }

    /**
     * Takes both algo parameter rows out of hbParam and puts back only the row for the current
     * direction, and only while the algo tab is selected. Inserting at index 5 needs hbParam to
     * still have at least five children after the removals.
     */
    private void algoShowChange() {
        hbParam.getChildren().remove(lbParamBuy.getParent());
        hbParam.getChildren().remove(lbParamSell.getParent());
        if (!tabParam.getSelectionModel().getSelectedItem().equals(tabAlgo)) {
            return;
        }
        hbParam.getChildren().add(5, radioBuy.isSelected() ? lbParamBuy.getParent() : lbParamSell.getParent());
        hbParam.getChildren().remove(radioBuy.isSelected() ? lbParamSell.getParent() : lbParamBuy.getParent());
    }

    /**
     * Returns false at the first item whose security type is not "REPO". An empty basket yields
     * true.
     */
    private boolean isAllRepo(Basket basket) {
        boolean isRepo = true;
        for (BasketItem ba : basket.getList()) {
            if (!ba.getSecurityType().equals("REPO")) {
                isRepo = false;
                break;
            }
        }
        return isRepo;
    }

    /**
     * Links each buy or sell child column to its header column. Showing a child shows the header,
     * but hiding every child leaves the header visible.
     */
    private void initBuySellColumn() {
        addVisibleListerner(colSellCount, colSell);
        addVisibleListerner(colSellPrice, colSell);
        addVisibleListerner(colLimitLow, colSell);

        addVisibleListerner(colBuyCount, colBuy);
        addVisibleListerner(colBuyPrice, colBuy);
        addVisibleListerner(colLimitUp, colBuy);
    }

    private void addVisibleListerner(TableColumn<?, ?> col, TableColumn<?, ?> colParent) {
        col.visibleProperty().addListener((ob, oldV, newV) -> {
            System.err.println("col.visibleProperty()");
            if (newV) {
                colParent.setVisible(true);
            }
        });

    }

    /**
     * Runs its body only once and only after reference data is done. A basket change is pushed
     * into BasketInfo even when it is null. An empty basket list gets a blank Basket so the combo
     * always has a selection. A mouse click reloads the managed baskets and keeps the previous
     * choice when it is still present.
     */
    protected void renderBasket(boolean done) {
        if (done && !hasRender) {
            hasRender = true;
            // 篮子相关设置
            cmbBasket.getItems().setAll(basketMngModel.getList());
            cmbBasket.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
                long b = System.currentTimeMillis();
                getBi().setBasket(now);
                if (now == null) {
                    return;
                }

                logger.info(new StringBuilder("cmb change lis takes:").append(System.currentTimeMillis() - b).toString());
            });

            if (!cmbBasket.getItems().isEmpty()) {
                cmbBasket.getSelectionModel().select(0);
            } else {
                Basket basket = new Basket();
                cmbBasket.getItems().add(basket);
                cmbBasket.getSelectionModel().select(basket);
            }

            cmbBasket.setOnMouseClicked(event -> {
                Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
                cmbBasket.getItems().setAll(basketMngModel.getList());
                if (basketMngModel.getList().contains(lastBsk)) {
                    cmbBasket.getSelectionModel().select(lastBsk);
                } else {
                    cmbBasket.getSelectionModel().clearAndSelect(0);
                }
            });

            createTable();
        }
    }

    /**
     * The toggle listener works by fx:id. Each case updates both BasketInfo and model flags, then
     * calls algoShowChange, hideAndShow and onBsChange, which all read those flags. Selecting
     * radioBuy after registering the listener runs the listener once for the initial state. The
     * "radioBuySell" id case clears both single-direction flags and sets model's buySell.
     */
    private void initBuyOrSell() {
        ToggleGroup group = new ToggleGroup();
        radioBuy.setToggleGroup(group);
        radioSell.setToggleGroup(group);
        group.selectedToggleProperty().addListener((ob, oldV, newV) -> {
            if (!(newV instanceof RadioButton)) {
                return;
            }

            RadioButton radio = RadioButton.class.cast(newV);
            switch (radio.getId()) {
                case "radioBuy":
                    bi.setBuy(true);
                    bi.setSell(false);
                    model.setSell(false);
                    model.setBuySell(false);
                    model.setBuy(true);
                    cmbAlgoSell.getParent().setDisable(true);
                    cmbAlgoBuy.getParent().setDisable(false);
                    break;
                case "radioSell":
                    bi.setSell(true);
                    bi.setBuy(false);
                    model.setBuy(false);
                    model.setBuySell(false);
                    model.setSell(true);
                    cmbAlgoBuy.getParent().setDisable(true);
                    cmbAlgoSell.getParent().setDisable(false);
                    break;
                case "radioBuySell":
                    bi.setBuy(false);
                    bi.setSell(false);
                    model.setBuy(false);
                    model.setSell(false);
                    model.setBuySell(true);
                    cmbAlgoBuy.getParent().setDisable(false);
                    cmbAlgoSell.getParent().setDisable(false);
                    break;
                default:
                    break;
            }
            algoShowChange();
            hideAndShow();

            onBsChange();

        });
        radioBuy.setSelected(true);

        model.buyStg(model.getStg());
        model.onBsChange(true);
    }

    /**
     * Binds the price gear combo and the two spinners to the model. When the selected gear raw is
     * "11", the float spinner is cleared and disabled, and otherwise it is enabled.
     */
    private void initPrice() {
        cmbPrice.setItems(model.getGear().getNodes());
        cmbPrice.getSelectionModel().select(model.getGear());
        cmbPrice.selectionModelProperty().addListener((ChangeListener<SingleSelectionModel<MxNode>>) (ob, oldV, newV) -> {
            // 市价  浮动
            if (newV != null && "11".equals(cmbPrice.getSelectionModel().getSelectedItem().getRaw())) {
                spinFloat.getEditor().setText("");
                spinFloat.setDisable(true);
            } else {
                spinFloat.setDisable(false);
            }
            Platform.runLater(() -> {
                if (p != null) {
                    p.layout();
                }
            });
        });
        cmbPrice.valueProperty().bindBidirectional(model.gearProperty());

        // spinner格式化浮动价格
        ctrlFloat.ctrl(spinFloat);
        SpinnerUtils.arrowsStyle(spinFloat);

        MxBindings.bindSDMinus(spinFloat.getEditor().textProperty(), model.floatingProperty());
        spinFloat.getEditor().setText("");

        // spinner格式化成交比例
        ctrlRatio.ctrl(spinExeRatio);
        ctrlRatio.setScale(2);
        ctrlRatio.setLen(3);
        ctrlRatio.setMax(100);
        SpinnerUtils.arrowsStyle(spinExeRatio);

        MxBindings.bindSDMinus(spinExeRatio.getEditor().textProperty(), model.exeRatioProperty());
        // onUnit runs once now to set up the spinner for the current unit, then again each time
        // pctUnit changes.
        onUnit();
        model.pctUnitProperty().addListener((InvalidationListener) ob -> onUnit());
        lbUnit.getStyleClass().add("lbPercentYuan");
    }

    /**
     * Each quantity input row is visible only for its strategy raw: "1" by count, "6" by
     * adjustment multiplier, "2" by money, and "3", "4" and "5" by the three percentages. Each
     * field is also bound to its model property and its text is reformatted through toPriceStr.
     * The magnitude labels follow the visibility of their rows.
     */
    private void initCount() {
        // 策略
        cmbStg.setItems(model.getStg().getNodes());
        cmbStg.getSelectionModel().select(model.getStg());
        cmbStg.valueProperty().bindBidirectional(model.stgProperty());

        // 按数量
        hboxCount.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("1"), model.stgProperty()));
        txtCount.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
        MxBindings.bindSD(txtCount.textProperty(), model.countBskProperty());
        txtCount.setText(StringUtils.toPriceStr(txtCount.getText()));
        qtyMag.visibleProperty().bind(hboxCount.visibleProperty());
        TextFieldUtils.showMagnitude(qtyMag, txtCount);

        // 按调整乘数
        hboxCountForAdj.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("6"), model.stgProperty()));
        MxBindings.bindSD(txtCountForAdj.textProperty(), model.countBskForAdgustProperty());
        txtCountForAdj.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
        txtCountForAdj.setText(StringUtils.toPriceStr(txtCountForAdj.getText()));

        // 按金额
        hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("2"), model.stgProperty()));
        txtMoney.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));
        MxBindings.bindSD(txtMoney.textProperty(), model.moneyProperty());
        txtMoney.setText(StringUtils.toPriceStr(txtMoney.getText()));
        amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
        TextFieldUtils.showMagnitude(amtMag, txtMoney);

        // 按比例
        hboxAsset.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("3"), model.stgProperty()));
        hboxCanBuy.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("4"), model.stgProperty()));
        hboxCanSell.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("5"), model.stgProperty()));

        TextFieldUtils.setLess100(txtAssetPct);
        MxBindings.bindSD(txtAssetPct.textProperty(), model.assetPctProperty());
        txtAssetPct.setText(StringUtils.toPriceStr(txtAssetPct.getText()));

        TextFieldUtils.setLess100(txtCanBuyPct);
        MxBindings.bindSD(txtCanBuyPct.textProperty(), model.canBuyPctProperty());
        txtCanBuyPct.setText(StringUtils.toPriceStr(txtCanBuyPct.getText()));

        TextFieldUtils.setLess100(txtCanSellPct);
        MxBindings.bindSD(txtCanSellPct.textProperty(), model.canSellPctProperty());
        txtCanSellPct.setText(StringUtils.toPriceStr(txtCanSellPct.getText()));

    }

    /**
     * The smart-sell box is removed at first because buy is the default direction, and hideAndShow
     * adds it back for sell or buy-sell. Can-modify starts checked and is then bound, so the model
     * receives true.
     */
    private void initOthers() {
        checkBoxUseInventory.selectedProperty().bindBidirectional(model.useInventoryProperty());
        checkBoxSmartSell.selectedProperty().bindBidirectional(model.smartSellProperty());
        vBoxAddition.getChildren().remove(checkBoxSmartSell);

        cbCanModify.setSelected(true);
        cbCanModify.selectedProperty().bindBidirectional(model.canModifyProperty());

        model.setBuy(true);
        // 下单错误信息
        Bindings.bindBidirectional(lbErrInfo.textProperty(), model.errInfoProperty());
        vBoxItems.getChildren().remove(lbErrInfo);
        Tooltip tooltip = new Tooltip();
        lbErrInfo.setTooltip(tooltip);
        // The error label is in the layout only while there is error text. It is inserted at index
        // 0 so it sits above the table, and only when it is not already there.
        model.errInfoProperty().addListener((ob, oldV, newV) -> {
            tooltip.setText(newV);
            if (StringUtils.isEmpty(newV)) {
                vBoxItems.getChildren().remove(lbErrInfo);
            } else if (!vBoxItems.getChildren().contains(lbErrInfo)) {
                vBoxItems.getChildren().add(0, lbErrInfo);
            }
        });

        // 成份股数量信息
        MxBindings.bindSD(lbMoney.textProperty(), model.amountProperty(), 2);
        MxBindings.bindSD(tpAmt.textProperty(), model.amountProperty(), 2);

        MxBindings.bindSI(lbCountAll.textProperty(), getBi().totalCountProperty());
        MxBindings.bindSI(lbCount.textProperty(), model.numProperty());
        MxBindings.bindSI(lbCountUp.textProperty(), getBi().upCountProperty());
        MxBindings.bindSI(lbCountDown.textProperty(), getBi().downCountProperty());
        MxBindings.bindSI(lbCountStop.textProperty(), getBi().stopCountProperty());

        Bindings.bindBidirectional(cboxDown.selectedProperty(), model.filterDownProperty());
        Bindings.bindBidirectional(cboxUp.selectedProperty(), model.filterUpProperty());
        Bindings.bindBidirectional(cboxAll.selectedProperty(), model.filterAllProperty());
    }

    /**
     * Order matters here. initPriceType registers the normal-mode listener and fills
     * cmbLmtPriceType before initBuyOrSell fires hideAndShow, which reads that combo. Removing
     * tabAlgo from the tab pane leaves only the normal tab.
     */
    protected void initCtrls() {
        // 隐藏算法集面板
        tabAlgo.setDisable(true);
        tabParam.getTabs().remove(tabAlgo);
        initPriceType();
        initAcc();
        initBuyOrSell();
        initPrice();
        initCount();
        initOthers();
    }

    /**
     * The can-modify row stays hidden until controlsDisable shows it. Any change of limit type
     * reruns controlsDisable, and any change of the model's normal flag reruns normalAlgoChange.
     */
    private void initPriceType() {
        cbCanModify.getParent().setVisible(false);
        cmbLmtPriceType.setItems(model.getPriceLimitType().getNodes());
        cmbPrice.getSelectionModel().select(model.getPriceLimitType());
        cmbLmtPriceType.valueProperty().bindBidirectional(model.priceLimitTypeProperty());
        cmbLmtPriceType.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
            controlsDisable();
        });
        cmbBizType.valueProperty().bindBidirectional(model.marketIndicatorProperty());
        cmbBizType.setItems(model.getMarketIndicator().getNodes());
        cmbBizType.getSelectionModel().select(model.getMarketIndicator());
        // 根据是否普通篮子交易 加载可用的买卖策略和价格类型
        model.normalProperty().addListener((ob, oldV, newV) -> {
            normalAlgoChange(newV);
        });
        model.priceLimitTypeBuy(model.priceLimitTypeProperty().get());
    }

    /**
     * Reloads the buy strategies and price types. When the panel switches to algo mode with an
     * instruction advice present, it restores the gear and the float from that advice. Price type
     * "12" in execution panel type "3" enables cmbPrice and removes node "12". A float price of 0
     * means percent mode using floatPercent, and otherwise yuan mode, where 0.05 is shown as
     * "0.05". It then recomputes the securities and the control states.
     */
    private void normalAlgoChange(Boolean newV) {
        model.reloadBuyStgAndPriceType();
        //算法集
        if (!newV && instruction != null && instruction.getBasketOrderAdvice() != null) {
            if ("12".equals(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())) && isExePart()) {
                cmbPrice.setDisable(false);
                model.getGear().removeNode("12");
            } else {
                cmbPrice.getSelectionModel().select(
                        model.getGear().getNode(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())));
            }

            if (instruction.getBasketOrderAdvice().getFloatPrice() == 0d) {
                model.setPctUnit(true);
                lbUnit.setText("%");
                spinFloat.getEditor().setText(String.valueOf(instruction.getBasketOrderAdvice().getFloatPercent()));
            } else {
                model.setPctUnit(false);
                lbUnit.setText("元");
                spinFloat.getEditor().setText(String.valueOf(instruction.getBasketOrderAdvice().getFloatPrice()));
            }
        }
        model.calSecs();
        controlsDisable();
    }

    /**
     * Does nothing until a limit type is chosen. Panel type "2" locks the price controls and every
     * other panel type unlocks them. In normal mode the can-modify row shows for every limit type
     * except raw "2". In algo mode panel type "3" locks prices again. Types "1", "4" and "5" use
     * the limited algo list, and an empty list clears both combos and returns before hideAndShow.
     * Type "3" locks prices and falls through to default, which uses the full list.
     */
    protected void controlsDisable() {
        if (cmbLmtPriceType.getValue() == null) {
            return;
        }
        // 先隐藏可修改标记，普通篮子非固定价格时再显示
        cbCanModify.getParent().setVisible(false);
        if ("2".equals(model.getInstructionPanelType())) { // 指令回填不管是普通还是算法都不可修改价格控件
            priceControlDisable(true);
        } else {
            priceControlDisable(false);
        }

        if (model.isNormal()) {
            if (!"2".equals(cmbLmtPriceType.getValue().getRaw())) {
                cbCanModify.getParent().setVisible(true);
            }
        } else {   // 算法集
            if ("3".equals(model.getInstructionPanelType())) { // 执行状态不允许修改价格
                priceControlDisable(true);
            }
            switch (cmbLmtPriceType.getValue().getRaw()) {
                case "4":
                case "5":
                case "1":
                    if (regularBasketAlgoLimit.size() == 0) {
                        cmbAlgoBuy.setItems(regularBasketAlgoLimit);
                        cmbAlgoBuy.setValue(null);
                        cmbAlgoSell.setItems(regularBasketAlgoLimit);
                        cmbAlgoSell.setValue(null);
                        return;
                    } else {
                        cmbAlgoBuy.setItems(regularBasketAlgoLimit);
                        cmbAlgoSell.setItems(regularBasketAlgoLimit);
                        if (regularBasketAlgoLimit.isEmpty()) {
                            cmbAlgoBuy.getValue().setRaw("");
                            cmbAlgoSell.getValue().setRaw("");
                        } else {
                            // Picks the first entry when nothing is selected, then resets any
                            // selection not in limitAlgoRaws. For example, a buy algo with raw "7"
                            // goes back to index 0.
                            if (cmbAlgoBuy.getValue() == null) {
                                cmbAlgoBuy.getSelectionModel().select(0);
                            }
                            if (cmbAlgoSell.getValue() == null) {
                                cmbAlgoSell.getSelectionModel().select(0);
                            }
                            String buyOldRaw = cmbAlgoBuy.getValue().getRaw();
                            if (!limitAlgoRaws.contains(buyOldRaw)) {
                                cmbAlgoBuy.getSelectionModel().select(0);
                            }
                            String sellOldRaw = cmbAlgoSell.getValue().getRaw();
                            if (!limitAlgoRaws.contains(sellOldRaw)) {
                                cmbAlgoSell.getSelectionModel().select(0);
                            }
                        }
                        break;
                    }
                case "3"://不限价
                    priceControlDisable(true);
                default:
                    cmbAlgoBuy.setItems(regularBasketAlgo);
                    cmbAlgoSell.setItems(regularBasketAlgo);
                    hideAndShow();
                    return;
            }
        }
        hideAndShow();
    }

    /**
     * A null account map returns at once, which skips the combo fill, the listener and the
     * converter altogether. A failure while reading the map shows an alert and goes on with
     * whatever listAccount already holds. Clearing the checks at the end passes through lst, which
     * undoes any securities added for checked accounts.
     */
    protected void initAcc() {
        try {
            // 获取资金账号列表
            if (instDistModel.getAccountMap() == null) {
                return;
            }
            setListAccount(FXCollections.observableList(new LinkedList<>(instDistModel.getAccountMap().keySet())));

        } catch (Throwable e) {
            getAlert().alert(AlertType.ERROR, "查询资金账号失败");
        }
        cmbAccount.getItems().setAll(getListAccount());

        model.getAccList().setAll(cmbAccount.getCheckModel().getCheckedItems());
        cmbAccount.getCheckModel().getCheckedItems().addListener(lst);
        // Shows an account as investId and account name joined by a double underscore, so id 1001
        // with name "A" becomes "1001__A". fromString is never needed, because the user only
        // checks existing items.
        cmbAccount.setConverter(new StringConverter<CcsFundAccount>() {
            @Override
            public String toString(CcsFundAccount object) {
                if (object != null) {
                    return new StringBuilder(String.valueOf(object.getInvestId())).append("__").append(object.getAccountName()).toString();
                }
                return "";
            }

            @Override
            public CcsFundAccount fromString(String string) {
                return null;
            }
        });

        if (!cmbAccount.getItems().isEmpty()) {
            cmbAccount.getCheckModel().clearChecks();
        }
    }

    /**
     * Builds the label from the list's toString, minus the surrounding brackets, so "[a, b]"
     * becomes "a, b" and an empty list gives "". The text uses each account's own toString, not
     * the combo converter.
     */
    private ListChangeListener<? super CcsFundAccount> lst = ob -> {
        System.out.println("lst");
        lbAccContent.setText(cmbAccount.getCheckModel().getCheckedItems().toString().substring(1, cmbAccount.getCheckModel().getCheckedItems().toString().length() - 1));
        lbAccContent.setTooltip(new Tooltip(lbAccContent.getText()));
        onAccChange(ob);
    };

    /**
     * Walks every part of the change, so a batch of checks adds or removes securities per account.
     * It then copies the checked accounts into the model's account list.
     */
    public void onAccChange(ListChangeListener.Change<? extends CcsFundAccount> change) {
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(each -> model.addAccSecs(each));
            }

            if (change.wasRemoved()) {
                change.getRemoved().forEach(each -> model.removeAccSecs(each));
            }
        }

        model.getAccList().setAll(cmbAccount.getCheckModel().getCheckedItems());
    }

    /**
     * Percent mode allows two decimals up to 100 and resets the text to "0.00". Yuan mode allows
     * three decimals up to 1000, applies the settings to the spinner again and resets the text to
     * "0.000". The reset text always matches the new scale.
     */
    protected void onUnit() {
        // 切换spinner的百分比和元的状态
        System.err.println("on Unit");
        if (model.isPctUnit()) {
            ctrlFloat.setScale(2);
            ctrlFloat.setLen(2);
            ctrlFloat.setMax(100d);
            spinFloat.getEditor().setText("0.00");
            lbUnit.setText("%");
        } else {
            ctrlFloat.setScale(3);
            ctrlFloat.setLen(3);
            ctrlFloat.setMax(1000);
            ctrlFloat.ctrl(spinFloat);
            lbUnit.setText("元");
            spinFloat.getEditor().setText("0.000");
        }
    }

    /**
     * Buy and buy-sell get the red button style and sell drops it. currentBsSimbol records the
     * chosen text for the confirmation dialog.
     */
    protected void onBsChange() {
        System.out.println("on Bs change");
        // 买入还是卖出按钮和标题的切换
        if (radioBuy.isSelected()) {
            btnOrder.setText(getBuySimbol());
            CssUtils.addStyleClass(btnOrder, "btnRed");
            currentBsSimbol = getBuySimbol();
        } else if (radioSell.isSelected()) {
            btnOrder.setText(getSellSimbol());
            CssUtils.removeStyleClass(btnOrder, "btnRed");
            currentBsSimbol = getSellSimbol();
        } else {
            btnOrder.setText(getBsSimbol());
            CssUtils.addStyleClass(btnOrder, "btnRed");
            currentBsSimbol = getBsSimbol();
        }
    }

    /**
     * Only flips the model flag. The listener registered in initPrice then calls onUnit, which
     * resets the spinner value.
     */
    @FXML
    protected void onFloatingUnit() {
        model.setPctUnit(!model.isPctUnit());
    }

    /**
     * Sets up cells and values for every column and then points the table at mxList's list. The
     * price, percent and state columns fall back to a new unbound property when a row has no
     * market item, so those cells show no live value for that row.
     */
    protected void createTable() {
        tableItems.setPlaceholder(new Label());
        // 设置列可编辑
        tableItems.setEditable(true);

        // 成分股全选按钮
        colSelected.setGraphic(cboxAll);
        colSelected.setEditable(true);
        // Each check cell binds to the row's selected and disabled flags, and a click also records
        // the choice as manual on the row.
        colSelected.setCellFactory(column -> {
            return new BasketCheckBoxCell();
        });
        colSelected.setCellValueFactory(cellData -> {
            return cellData.getValue().selectedProperty();
        });
        // 代码
        colCode.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().securityIdProperty();
        });
        // 名称
        colName.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().securityNameProperty();
        });

        // 成份股数量
        colCount.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().countProperty();
        });
        colCount.setCellFactory(column -> new NumberTableCell());
        // 成份股单位
        colUnit.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().unitProperty();
        });
        // 绝对权重
        colAbWeight.setCellFactory(column -> new ItemPriceCell(2, true));
        colAbWeight.setCellValueFactory(cellData -> {
            return cellData.getValue().abWeightProperty();
        });

        // 相对权重
        colRlWeight.setCellFactory(column -> new ItemPriceCell(4, false));
        colRlWeight.setCellValueFactory(cellData -> {
            return cellData.getValue().rlWeightProperty();
        });

        // 方向
        colDirection.setCellFactory(column -> new BsCell());
        colDirection.setCellValueFactory(cellData -> {
            return cellData.getValue().bsTradeProperty();
        });

        // 最新价
        colPrice.setCellFactory(column -> new ItemPriceCell());
        colPrice.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().getMktItem() != null
                    ? cellData.getValue().getItem().getMktItem().nowPriceProperty()
                    : new SimpleDoubleProperty(0d);
        });
        colPrice.setEditable(true);

        colPct.setCellFactory(column -> new ItemFloatCell(2, true));
        colPct.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().getMktItem() != null
                    ? cellData.getValue().getItem().getMktItem().pctProperty()
                    : new SimpleDoubleProperty(0d);
        });

        // 状态
        colState.setCellFactory(column -> new ItemStateCell());
        colState.setCellValueFactory(cellData -> {
            return cellData.getValue().getItem().getMktItem() != null
                    ? cellData.getValue().getItem().getMktItem().statusProperty()
                    : new SimpleStringProperty();
        });

        // 买入数量、价格
        colBuyCount.setCellFactory(column -> new ItemCountCell(true));
        colBuyCount.setCellValueFactory(cellData -> {
            return cellData.getValue().buyCountProperty();
        });
        colBuyPrice.setCellFactory(column -> new EditPriceCell());
        colBuyPrice.setCellValueFactory(cellData -> {
            return cellData.getValue().buyPriceProperty();
        });

        // 买入上限
        colLimitUp.setCellFactory(column -> new ItemPriceCell());
        colLimitUp.setCellValueFactory(cellData -> {
            return cellData.getValue().upperLimitPriceProperty();
        });

        // 卖出数量、价格
        colSellCount.setCellFactory(column -> new ItemCountCell(false));
        colSellCount.setCellValueFactory(cellData -> {
            return cellData.getValue().sellCountProperty();
        });
        colSellPrice.setCellFactory(column -> new EditPriceCell());
        colSellPrice.setCellValueFactory(cellData -> {
            return cellData.getValue().sellPriceProperty();
        });

        // 卖出下限
        colLimitLow.setCellFactory(column -> new ItemPriceCell());
        colLimitLow.setCellValueFactory(cellData -> {
            return cellData.getValue().lowerLimitPriceProperty();
        });

        colSell.setVisible(false);

        // 可用数量
        colAvailableQty.setCellValueFactory(cellData -> {
            return cellData.getValue().availableQtyProperty();
        });
        colAvailableQty.setCellFactory(column -> new NumberTableCell());

        // 目标数量
        colTargetQty.setCellValueFactory(cellData -> {
            return cellData.getValue().targetCountProperty();
        });
        colTargetQty.setCellFactory(column -> new NumberTableCell());

        // 持仓
        colPosition.setCellValueFactory(cellData -> cellData.getValue().positionProperty());
        colPosition.setCellFactory(column -> new NumberTableCell());

        // 可卖
        colCanSell.setCellValueFactory(cellData -> cellData.getValue().canSellProperty());
        colCanSell.setCellFactory(column -> new NumberTableCell());

        colAcc.setCellValueFactory(cellData -> {
            return cellData.getValue().accProperty();
        });
        colSecAcc.setCellValueFactory(cellData -> {
            return cellData.getValue().secAccProperty();
        });

        tableItems.setItems(mxList.getList());
    }

    /**
     * Returns at the first failed check: algo parameters per side, accounts (skipped for panel
     * types "2" and "3"), basket, selected rows, then quantity and amount above 0. The expired and
     * trader maps are cleared before each new dialog fills them. The search text is cleared and
     * the securities recomputed after any confirmed submit, even one that failed.
     */
    @FXML
    protected void order() {
        // Algo mode needs parameters for each side being traded. In panel types "2" and "3" the
        // check is skipped, except in execution panel type "3" when the instruction allows
        // modification.
        if (!radioSell.isSelected() && !buyIsSet && !model.isNormal()) {
            if (!StringUtils.belongto(model.getInstructionPanelType(), "2", "3")) {
                lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
                getAlert().alert(AlertType.ERROR, "买入算法参数未设置");
                return;
            } else {
                // 执行状态且允许修改的情况
                if ("3".equals(model.getInstructionPanelType()) && instruction != null && instruction.isCanModify()) {
                    lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
                    getAlert().alert(AlertType.ERROR, "买入算法参数未设置");
                    return;
                }
            }
        }
        if (!radioBuy.isSelected() && !sellIsSet && !model.isNormal()) {
            if (!StringUtils.belongto(model.getInstructionPanelType(), "2", "3")) {
                lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
                getAlert().alert(AlertType.ERROR, "卖出算法参数未设置");
                return;
            } else {
                if ("3".equals(model.getInstructionPanelType()) && instruction != null && instruction.isCanModify()) {
                    lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
                    getAlert().alert(AlertType.ERROR, "卖出算法参数未设置");
                    return;
                }
            }
        }
        if (!getAlert().check(
                model.getAccList().size() > 0 || "2".equals(model.getInstructionPanelType())
                        || "3".equals(model.getInstructionPanelType()),
                AlertType.INFORMATION, getAccntSizeTip())) {
            return;
        }

        if (!getAlert().check(getBi().getBasket() != null, AlertType.WARNING, "未选择篮子")) {
            return;
        }

        if (!getAlert().check(model.getSelectedList().size() > 0, AlertType.WARNING, "未选择成份股")) {
            return;
        }

        if (!getAlert().check(model.getTotalQuantity() > 0, AlertType.WARNING, "交易数量不合法")) {
            return;
        }

        if (!getAlert().check(model.getAmount() > 0, AlertType.WARNING, "交易金额不合法")) {
            return;
        }

        //下单前清空过期信息与交易员设置
        model.getInsExpiredMap().clear();
        model.getFundTraderMap().clear();
        MarginBasketEntrustConfirmDialog obj = of.create(MarginBasketEntrustConfirmDialog.class);
        //执行类面板显示委托明细
        if ("4".equals(model.getInstructionPanelType()) || "3".equals(model.getInstructionPanelType())) {
            obj.setInstruction(true);
            obj.setExecution(true);

            ObservableList<BasketTradeItem> entrustList = FxUtils.newList();
            entrustList.addAll(model.getEntrustList(true, true));

            FilteredList<BasketTradeItem> selectedItems = model.getItems().filtered(
                    pd -> pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0);

            // Counts a row as an error when it is selected, visible and available, its amount for
            // its side is 0, and it has no market item or is not stopped. getAmt receives true for
            // rows whose direction raw is "49".
            FilteredList<BasketTradeItem> errorItems = model.getItems().filtered(
                    pd -> pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0
                            && pd.getAmt(pd.getBsTrade().getRaw().equals("49")) == 0
                            && (pd.getItem().getMktItem() == null || !pd.getItem().getMktItem().getStop().getValue()));

            // Builds the summary of targeted rows against rows actually entrusted, then appends
            // the code and name of each row without an amount.
            StringBuilder sb = new StringBuilder();
            sb.append("目标成分股").append(selectedItems.size()).append("只，实际委托成分股")
                    .append(entrustList.size()).append("只,");
            for (BasketTradeItem basketTradeItem : errorItems) {
                sb.append(basketTradeItem.getItem().getRefItem().getCode())
                        .append(basketTradeItem.getItem().getRefItem().getName()).append("未取到金额 ");
            }
            obj.setEntrustInfo(sb.toString());

            //按提示信息倒序排列
            Collections.sort(entrustList, (o1, o2) -> (o2.getTip()).compareTo(o1.getTip()));
            obj.setList(entrustList);
        } else {//非执行状态的情况下
            obj.setInstruction(true);
            obj.setExecution(false);
            obj.setBsSymbol(currentBsSimbol);
            ObservableList<BasketTradeItem> entrustBasket = model.getEntrustBasket();
            //如果是普通交易 分配交易员
            if ("1".equals(model.getInstructionPanelType()) || "0".equals(model.getInstructionPanelType())) {
                for (BasketTradeItem en : entrustBasket) {
                    WorkFlowDescriptor workFlow = model.getWorkFlowByFundAccount(en.getAcc());
                    if (workFlow != null && (WorkflowTemplete.TWO_STEP_INST.getId() == workFlow
                            .getId() || WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId())) {
                        AppointedTraderSetting traderSetting = model.buildTraderSetting(workFlow);
                        traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
                        model.getFundTraderMap().put(en.getAcc(), traderSetting);
                    }
                }
            }
            obj.setList(entrustBasket);
            obj.setInsExpiredMap(model.getInsExpiredMap());
            obj.setFundTraderMap(model.getFundTraderMap());
            obj.setInstructionPanelType(model.getInstructionPanelType());
            // The instruction type sent to the dialog is "4" for a normal basket and "12" for an
            // algo basket.
            obj.setInstructionType(model.isNormal() ? "4" : "12");
        }
        if (model.getInstruction() != null) {
            obj.setShowWarning(!model.getInstruction().isFrozen());
        }

        MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSimbol) ? "下单确认" : confirmSimbol);
        if (dialog.launch() == ButtonType.OK) {
            try {
                //委托结果统计
                BasketSubmitResult submitResult = doAction();
                if (submitResult != null) {
                    if (submitResult.getFailedTimes().get() > 0) {
                        alert.alert(AlertType.ERROR, "提交成功" + submitResult.getSuccessedTimes().get() + "笔" + " " + "失败"
                                + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());
                    } else {
                        alert.alert(AlertType.INFORMATION, "提交成功" + submitResult.getSuccessedTimes().get() + "笔" + " " + "失败"
                                + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());
                    }
                }
			} catch (MException e) {
				getAlert().alert(AlertType.ERROR, e.getMessage());
				logger.error("篮子指令下达失败", e);
			} catch (Exception e) {
				getAlert().alert(AlertType.ERROR, new StringBuilder("篮子指令下达失败").append(e.toString()).toString());
				logger.error("篮子指令下达失败", e);
			}
            searchTxt.setText("");
            model.calSecs();
        }
    }

    protected void showPart() {
    }

    ;

    /**
     * Hook for submitting. The default delegates to model.entrust, and an override may return null
     * to suppress the result alert.
     */
    protected BasketSubmitResult doAction() throws MException {
        return model.entrust();
    }

    /**
     * The dialog receives every fund account, the checked ones and the current selection map. On
     * OK the checks are cleared and rebuilt from a copy of the dialog model's map, so lst sees
     * removals first and then additions, and the securities follow the new choice.
     */
    @FXML
    public void setSecAcc() {
        MarginBasketAccSetDialog obj = of.create(MarginBasketAccSetDialog.class);
        MxDialog dialog = df.create(obj, "选择证券账号");

        obj.setFundList(getListAccount());
        obj.setSelectedFundList(cmbAccount.getCheckModel().getCheckedItems());
        obj.setSelectedMap(model.getSelectedMap());
        obj.create(model.getInstructionPanelType());

        if (dialog.launch().equals(ButtonType.OK)) {
            cmbAccount.getCheckModel().clearChecks();
            model.setSelectedMap(new HashMap<>(model.getMarginAccSetModel().getSelectedMap()));
            model.getSelectedMap().keySet().forEach(each -> {
                cmbAccount.getCheckModel().check(each);
            });
        }
    }

    /**
     * Asks BasketInfo to reload, which the shown counts follow.
     */
    @FXML
    public void refresh() {
        getBi().refresh();
    }

    @FXML
    public void copy() {
        // Copies the table content with its two-row header to the clipboard, using colAbWeight and
        // colPct as the range arguments of TableUtils.
        TableUtils.basketCopyContentWithTwoHead(tableItems, 0, 0, colAbWeight, colPct);
    }

    @FXML
    public void exportExcel() {
        try {
            // Writes the same two-header table to Excel, named by the table id. Any failure is
            // logged and shown as an alert.
            ExcelUtils.basketWriteTwoHeadExcel(tableItems, tableItems.getId(), 0, 0, colAbWeight, colPct);
        } catch (Exception e) {
            logger.error("导出EXCEL异常");
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * For each direction it shows the matching header columns and check boxes. In algo mode the
     * price columns are hidden, and the limit columns show unless the price is unlimited. In
     * normal mode an unlimited type hides the limit column and shows the price only in the
     * execution panel. A limit type shows the limit column, with the price again only in the
     * execution panel. Any other type shows the price without a limit column.
     */
    protected void hideAndShow() {
        if (model.isBuy()) {
            colSell.visibleProperty().set(false);
            colBuy.visibleProperty().set(true);
            vBoxAddition.getChildren().remove(checkBoxSmartSell);
            if (!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
                vBoxAddition.getChildren().add(checkBoxUseInventory);
            }

            if (!model.isNormal()) {
                colBuyPrice.setVisible(false);
                colLimitUp.setVisible(!isUnLimitPrice());
            } else {
                // 根据限价类型调整对应列可见隐藏
                if (isUnLimitPrice()) {
                    colBuyPrice.setVisible(isExePart());
                    colLimitUp.setVisible(false);
                } else if (isLimitPrice()) {
                    colLimitUp.setVisible(true);
                    colBuyPrice.setVisible(isExePart());
                } else {
                    colLimitUp.setVisible(false);
                    colBuyPrice.setVisible(true);
                }
            }
        } else if (model.isSell()) {
            colSell.setVisible(true);
            colBuy.setVisible(false);
            vBoxAddition.getChildren().remove(checkBoxUseInventory);
            if (!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
                vBoxAddition.getChildren().add(checkBoxSmartSell);
            }

            if (!model.isNormal()) {
                colSellPrice.setVisible(false);
                colLimitLow.setVisible(!isUnLimitPrice());
            } else {
                if (isUnLimitPrice()) {
                    colSellPrice.setVisible(isExePart());
                    colLimitLow.setVisible(false);
                } else if (isLimitPrice()) {
                    colLimitLow.setVisible(true);
                    colSellPrice.setVisible(isExePart());
                } else {
                    colLimitLow.setVisible(false);
                    colSellPrice.setVisible(true);
                }
            }
        } else if (model.isBuySell()) {
            colSell.setVisible(true);
            colBuy.setVisible(true);
            if (!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
                vBoxAddition.getChildren().add(checkBoxUseInventory);
            }
            if (!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
                vBoxAddition.getChildren().add(checkBoxSmartSell);
            }
            if (!model.isNormal()) {
                colBuyPrice.setVisible(false);
                colLimitUp.setVisible(!isUnLimitPrice());
                colSellPrice.setVisible(false);
                colLimitLow.setVisible(!isUnLimitPrice());
            } else {
                if (isUnLimitPrice()) {
                    colBuyPrice.setVisible(isExePart());
                    colLimitUp.setVisible(false);
                    colSellPrice.setVisible(isExePart());
                    colLimitLow.setVisible(false);
                } else if (isLimitPrice()) {
                    colLimitUp.setVisible(true);
                    colBuyPrice.setVisible(isExePart());
                    colLimitLow.setVisible(true);
                    colSellPrice.setVisible(isExePart());
                } else {
                    colLimitUp.setVisible(false);
                    colBuyPrice.setVisible(true);
                    colLimitLow.setVisible(false);
                    colSellPrice.setVisible(true);
                }
            }

        }
    }

    /**
     * Panel type "3" is the execution state named in the existing comments of controlsDisable and
     * order.
     */
    private boolean isExePart() {
        return "3".equals(model.getInstructionPanelType());
    }

    /**
     * Resets the instruction labels, the direction, the filters, the spinners and the check boxes,
     * and empties the model items. The order button and the execution-ratio spinner are left
     * disabled.
     */
    protected void clearFill() {
        // 执行状态篮子的清除
        lbAssetPct.setVisible(false);
        lbMonney.setVisible(false);
        lbCanBuyPct.setVisible(false);
        lbCanSellPct.setVisible(false);
        lbBasketName.setVisible(false);
        lbAccContent.setText("");
        radioBuy.setSelected(true);
        cboxDown.setSelected(false);
        cboxUp.setSelected(false);
        cboxAll.setSelected(false);
        spinFloat.getEditor().setText("");
        checkBoxUseInventory.setSelected(false);
        checkBoxSmartSell.setSelected(false);
        model.getItems().clear();
        btnOrder.setDisable(true);
        spinExeRatio.getEditor().setText("");
        spinExeRatio.setDisable(true);
        p.layout();
    }

    /**
     * Locks or unlocks the editing controls together. The money and percentage fields are always
     * cleared, whatever the flag.
     */
    protected void onApprove(boolean disable) {
        cmbAccount.setDisable(disable);//设置账号
        lbAccContent.setDisable(disable);

        cmbBasket.setDisable(disable);//选择篮子

        radioBuy.setDisable(disable);//买卖
        radioSell.setDisable(disable);

        cmbPrice.setDisable(disable);
        spinFloat.setDisable(disable);

        cmbStg.setDisable(disable);//买入策略

        txtCount.setDisable(disable);//数量
        txtMoney.setDisable(disable);//金额
        txtMoney.setText("");
        txtCanBuyPct.setDisable(disable);//按可用资金比例
        txtCanBuyPct.setText("");
        txtCanSellPct.setDisable(disable);
        txtCanSellPct.setText("");
        txtCountForAdj.setDisable(disable);//按调整乘数
        txtAssetPct.setDisable(disable);//按持仓比例

        btnOrder.setDisable(disable);//下单
        checkBoxUseInventory.setDisable(disable);//库存/持仓
        checkBoxSmartSell.setDisable(disable);//卖出策略

        cboxDown.setDisable(disable);//过滤
        cboxUp.setDisable(disable);
        cboxAll.setDisable(disable);

        lbAccount.setDisable(disable);
        lbUnit.setDisable(disable);
    }

    /**
     * Unlike onApprove, the filter boxes are set the other way round, enabled when the rest is
     * disabled. The execution-ratio row, its spinner and the available and target columns are
     * always shown and enabled.
     */
    protected void onExecution(boolean disable) {
        cmbAccount.setDisable(disable);//设置账号
        cmbBasket.setDisable(disable);//选择篮子

        radioBuy.setDisable(disable);//买卖
        radioSell.setDisable(disable);

        cmbStg.setDisable(disable);//买入策略

        txtCount.setDisable(disable);//数量
        txtMoney.setDisable(disable);//金额
        txtMoney.setText("");
        txtCanBuyPct.setDisable(disable);//按可用资金比例
        txtCanBuyPct.setText("");
        txtCanSellPct.setDisable(disable);
        txtCanSellPct.setText("");
        txtCountForAdj.setDisable(disable);//按调整乘数
        txtAssetPct.setDisable(disable);//按持仓比例

        btnOrder.setDisable(disable);//下单
        checkBoxUseInventory.setDisable(disable);//库存/持仓
        checkBoxSmartSell.setDisable(disable);//卖出策略

        cboxDown.setDisable(!disable);//过滤
        cboxUp.setDisable(!disable);
        cboxAll.setDisable(!disable);

        lbAccount.setDisable(disable);

        cmbPrice.setDisable(disable);
        spinFloat.setDisable(disable);
        lbUnit.setDisable(disable);

        hboxExeRatio.setVisible(true);
        spinExeRatio.setDisable(false);

        //显示可用数量列
        colAvailableQty.setVisible(true);
        colTargetQty.setVisible(true);
    }

    ;

    /**
     * Uses the location from the superclass when there is one, and otherwise the FXML named after
     * the immediate superclass in that class's package.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = getClass().getSuperclass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
        }

        return url;
    }

    /**
     * Needs instruction set, with an advice that has at least one item. It creates a stand-alone
     * Basket with id basketId plus "_ins" (basket "B1" becomes "B1_ins") and selects it, which
     * pushes it into BasketInfo. reselectDirection runs the direction listener before the price
     * and strategy fields are filled.
     */
    protected void fillInstruction(boolean isApprove) {
        colPrice.setEditable(true);
        cmbPrice.setDisable(true);

        //执行状态篮子的回填
        lbAssetPct.setVisible(true);
        lbMonney.setVisible(true);
        lbCanBuyPct.setVisible(true);
        lbCanSellPct.setVisible(true);
        lbBasketName.setVisible(true);
        spinExeRatio.setDisable(false);

        cmbLmtPriceType.setDisable(true);
        cbCanModify.setDisable(true);
        cbCanModify.setSelected(instruction.isCanModify());
        lbAccContent.setText(instruction.getBasketOrderAdvice().getItemList().get(0).getInvestorId());
        //basket info
        BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();
        Basket basket = new Basket();
        basket.setId(basketOrderAdvice.getBasketId() + "_ins");
        MxNode nodePrice = MxNodeFactory.create("basket_price_type", basketOrderAdvice.getFixedPriceLimit());
        cmbLmtPriceType.getSelectionModel().select(nodePrice);

        basket.setName(basketOrderAdvice.getBasketName());
        cmbBasket.getItems().add(basket);
        cmbBasket.getSelectionModel().select(basket);
        lbBasketName.setText(instruction.getBasketOrderAdvice().getBasketName());
        reselectDirection();

        // For non-"12" instructions, the tabs and algo combos follow the instruction's canModify
        // flag and its side: 1 enables buy, 2 enables sell, and anything else enables both.
        // Approval or fixed limit "2" locks the price controls.
        if (!instruction.getType().getRaw().equals("12")) {
            //默认加载普通篮子tab面板
            tabParam.getSelectionModel().select(tabNormal);
            //如果是普通篮子或算法集tab面板状态通过是否canModify标志控制
            tabNormal.setDisable(false);
            tabAlgo.setDisable(!instruction.isCanModify());
            if (instruction.isCanModify() && !isApprove) {
                if (1 == instruction.getBasketOrderAdvice().getSide()) {
                    cmbAlgoBuy.getParent().setDisable(false);
                    cmbAlgoBuy.setDisable(false);
                } else if (2 == instruction.getBasketOrderAdvice().getSide()) {
                    cmbAlgoSell.getParent().setDisable(false);
                    cmbAlgoSell.setDisable(false);
                } else {
                    cmbAlgoBuy.getParent().setDisable(false);
                    cmbAlgoBuy.setDisable(false);
                    cmbAlgoSell.getParent().setDisable(false);
                    cmbAlgoSell.setDisable(false);
                }
            } else {
                cmbAlgoSell.getParent().setDisable(true);
                cmbAlgoBuy.getParent().setDisable(true);
            }

            if (isApprove || "2".equals(basketOrderAdvice.getFixedPriceLimit())) {
                priceControlDisable(true);
            } else {
                priceControlDisable(false);
            }
        }

        // Buy and sell prices are editable only for the limit types "1", "4" and "5".
        colSellPrice.setEditable(isLimitPrice());
        colBuyPrice.setEditable(isLimitPrice());

        //价格
        if ("12".equals(Integer.toString(basketOrderAdvice.getPriceType())) && !isApprove) {
            cmbPrice.setDisable(false);
            model.getGear().removeNode("12");
        } else {
            cmbPrice.getSelectionModel().select(model.getGear().getNode(Integer.toString(basketOrderAdvice.getPriceType())));
        }
        // A float price of exactly 0 is read as percent mode, and the percent value is shown.
        // Otherwise the yuan amount is shown.
        if (basketOrderAdvice.getFloatPrice() == 0d) {
            model.setPctUnit(true);
            lbUnit.setText("%");
            spinFloat.getEditor().setText(String.valueOf(basketOrderAdvice.getFloatPercent()));
        } else {
            model.setPctUnit(false);
            lbUnit.setText("元");
            spinFloat.getEditor().setText(String.valueOf(basketOrderAdvice.getFloatPrice()));
        }
        //买入策略

        model.reloadStg();
        cmbStg.getSelectionModel().select(model.getStg().getNode(Integer.toString(basketOrderAdvice.getStrategyType())));
        if ("1".equals(String.valueOf(instruction.getBasketOrderAdvice().getStrategyType()))) {
            txtCount.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
        } else if ("6".equals(String.valueOf(instruction.getBasketOrderAdvice().getStrategyType()))) {
            txtCountForAdj.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
        }

        //下单
        btnOrder.setDisable(false);
        checkBoxUseInventory.setSelected(basketOrderAdvice.isUsePosition());
        checkBoxSmartSell.setSelected(basketOrderAdvice.isAutoSell());

        hideAndShow();

        //回填成分股
        try {
            model.fillBasketTradeItems(instruction, isApprove);
        } catch (MException e) {
            alert.alert(AlertType.ERROR, "回填成分股信息失败");
            logger.error(instruction.getId() + "回填成分股信息失败:", e);
        }
        Platform.runLater(() -> tableItems.refresh());
    }

    /**
     * Treats the limit types "1", "4" and "5" as limited. No selection counts as not limited.
     */
    private boolean isLimitPrice() {
        MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return false;
        if ("4".equals(selectedItem.getRaw())
                || "1".equals(selectedItem.getRaw())
                || "5".equals(selectedItem.getRaw())) {
            return true;
        }
        return false;
    }

    /**
     * Only limit type "3" counts as unlimited, and no selection returns false.
     */
    private boolean isUnLimitPrice() {
        MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return false;
        if ("3".equals(selectedItem.getRaw())) {
            return true;
        }
        return false;
    }

    /**
     * Only limit type "2" matches, and no selection returns false.
     */
    private boolean isFixedPrice() {
        MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return false;
        if ("2".equals(selectedItem.getRaw())) {
            return true;
        }
        return false;
    }

    /**
     * Locks or unlocks the float spinner, its unit label and the gear combo together.
     */
    private void priceControlDisable(boolean disable) {
        spinFloat.setDisable(disable);
        lbUnit.setDisable(disable);
        cmbPrice.setDisable(disable);
    }

    /**
     * Side 1 selects buy and side 2 selects sell. Any other side leaves the toggle as it is. A
     * real change fires the direction listener from initBuyOrSell.
     */
    private void reselectDirection() {
        switch (instruction.getBasketOrderAdvice().getSide()) {
            case 1:
                radioBuy.setSelected(true);
                break;
            case 2:
                radioSell.setSelected(true);
                break;
            default:
                break;
        }
    }

    public ObservableList<CcsFundAccount> getListAccount() {
        return listAccount;
    }

    public void setListAccount(ObservableList<CcsFundAccount> listAccount) {
        this.listAccount = listAccount;
    }

    public MxAlert getAlert() {
        return alert;
    }

    public void setAlert(MxAlert alert) {
        this.alert = alert;
    }

    public BasketInfo getBi() {
        return bi;
    }

    public String getAccntSizeTip() {
        return accntSizeTip;
    }

    public void setAccntSizeTip(String accntSizeTip) {
        this.accntSizeTip = accntSizeTip;
    }

    /**
     * Replaces the field only. Bindings and listeners made in initialize keep pointing at the
     * model they were made with.
     */
    public void setModel(MarginBasketTradeModel model) {
        this.model = model;
    }

    public void setBi(BasketInfo bi) {
        this.bi = bi;
    }

    public void setBuySimbol(String buySimbol) {
        this.buySimbol = buySimbol;
    }

    public void setSellSimbol(String sellSimbol) {
        this.sellSimbol = sellSimbol;
    }

    public String getBuySimbol() {
        return buySimbol;
    }

    public String getSellSimbol() {
        return sellSimbol;
    }

    public String getBsSimbol() {
        return bsSimbol;
    }

    public void setBsSimbol(String bsSimbol) {
        this.bsSimbol = bsSimbol;
    }

    public String getConfirmSimbol() {
        return confirmSimbol;
    }

    public void setConfirmSimbol(String confirmSimbol) {
        this.confirmSimbol = confirmSimbol;
    }

    /**
     * Each update makes a new check box bound both ways to the row's selected and disabled flags.
     * Empty cells show no graphic.
     */
    protected class BasketCheckBoxCell extends TableCell<BasketTradeItem, Boolean> {

        @Override
        public void updateItem(Boolean b, boolean empty) {
            if (!empty) {
                CheckBox checkBox = new CheckBox();
                BasketTradeItem item = BasketTradeItem.class.cast(this.getTableRow().getItem());
                if (item != null) {
                    checkBox.selectedProperty().bindBidirectional(item.selectedProperty());
                    checkBox.disableProperty().bindBidirectional(item.disabledProperty());
                    checkBox.setOnAction(event -> {
                        item.setManuallySelected(item.isSelected());
                    });
                }
                setGraphic(checkBox);
            } else {
                setGraphic(null);
            }
        }

    }

    /**
     * Price cell whose decimal count comes from the reference item of the row's security.
     */
    private class EditPriceCell extends EditTableCell<BasketTradeItem> {

        /**
         * Kept between updates, so when no reference item is found the last scale found, or 3 at
         * first, is used.
         */
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // A missing row or a negative value keeps what the parent cell rendered. Zero
                // shows as blank.
                if (this.getTableRow() == null || this.getTableRow().getItem() == null || item.doubleValue() < 0d) {
                    return;
                }

                if (item.doubleValue() == 0d) {
                    setText("");
                    return;
                }

                BasketTradeItem bskItem = BasketTradeItem.class.cast(this.getTableRow().getItem());
                RefItem refItem = refMng.getItem(bskItem.getItem().getSecurityType(),
                        bskItem.getItem().getMarket().getRaw(), bskItem.getItem().getSecurityId());
                if (refItem != null)
                    scale = refItem.getScale();

                setNum(scale);
                // With scale 3 the format becomes "%1$,.3f", which has grouping separators and
                // three decimals.
                setFormat(new StringBuilder("%1$,.").append(scale).append("f").toString());
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }

        @Override
        public void commitEdit(Number newValue) {
            // Writes a price only when the row has an upper or lower limit above 0. A buy-side row
            // ("49") is capped at a positive upper limit, so 11 becomes 10.50 under a 10.50 cap. A
            // sell row is raised to the lower limit, so 8.5 becomes 9.00 under a 9.00 floor.
            super.commitEdit(newValue);
            BasketTradeItem bskItem = BasketTradeItem.class.cast(this.getTableRow().getItem());
            bskItem.setManualModify(true);

            double newPrice = newValue.doubleValue();
            if (bskItem.getUpperLimitPrice() > 0d || bskItem.getLowerLimitPrice() > 0d) {
                if (bskItem.getBsTrade().getRaw().equals("49")) {
                    bskItem.setBuyPrice(bskItem.getUpperLimitPrice() > 0d && newPrice > bskItem.getUpperLimitPrice() ? bskItem.getUpperLimitPrice() : newPrice);
                } else {
                    bskItem.setSellPrice(newPrice < bskItem.getLowerLimitPrice() ? bskItem.getLowerLimitPrice() : newPrice);
                }
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();

            // Marks the row as manually modified as soon as editing begins, even when the edit is
            // cancelled later.
            BasketTradeItem bskItem = BasketTradeItem.class.cast(this.getTableRow().getItem());
            bskItem.setManualModify(true);
        }

    }

    /**
     * Shows a quantity with thousands separators, but only on the matching side: buy cells for
     * rows whose direction raw is "49", and sell cells for all others. A cell without a row item
     * always shows the value.
     */
    protected class ItemCountCell extends TableCell<BasketTradeItem, Number> {

        protected boolean isBuy = true;

        ItemCountCell(boolean isBuy) {
            this.isBuy = isBuy;
        }

        @Override
        public void updateItem(Number value, boolean empty) {
            if (empty) {
                this.setText(null);
                return;
            }

            BasketTradeItem item = BasketTradeItem.class.cast(this.getTableRow().getItem());
            if (item != null && isBuy && !item.getBsTrade().getRaw().equals("49")) {
                setText(null);
                return;
            }

            if (item != null && !isBuy && item.getBsTrade().getRaw().equals("49")) {
                setText(null);
                return;
            }

            this.setText(StringUtils.toThousands(value.toString()));
        }

    }

    /**
     * Shows nothing for empty cells or a value of 0. Otherwise the label shows the value at the
     * given scale, with "%" added when isPercent is set, and CssUtils.checkPct styles it from the
     * value.
     */
    protected class ItemFloatCell extends TableCell<BasketTradeItem, Number> {
        protected int scale = 0;
        protected boolean isPercent = false;
        protected Label label = new Label();

        ItemFloatCell(int scale, boolean isPercent) {
            this.scale = scale;
            this.isPercent = isPercent;
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(Number value, boolean empty) {
            if (empty || value.doubleValue() == 0D) {
                this.setGraphic(null);
                return;
            }

            String text = StringUtils.toPriceStr(value.doubleValue(), scale);
            label.setText(isPercent ? (text + "%") : text);

            CssUtils.checkPct(label, value.doubleValue());
            this.setGraphic(label);
        }
    }

    /**
     * Shows the market state text. The limit-up and limit-down strings get the rise and fall
     * styles, and every other state gets the even style.
     */
    protected class ItemStateCell extends TableCell<BasketTradeItem, String> {
        private Label label = new Label();
        private static final String SEC_LIMIT_UP_STR = "涨停";
        private static final String SEC_LIMIT_DOWN_STR = "跌停";

        public ItemStateCell() {
            CssUtils.priceTag(label);
        }

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty || value == null) {
                this.setGraphic(null);
                return;
            }

            label.setText(value);
            if (value.equals(SEC_LIMIT_UP_STR)) {
                CssUtils.makeRise(label);
            } else if (value.equals(SEC_LIMIT_DOWN_STR)) {
                CssUtils.makeFall(label);
            } else {
                CssUtils.makeEven(label);
            }

            this.setGraphic(label);
        }

    }
}

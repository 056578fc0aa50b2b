/*
 * Drives a basket-trading screen: the user picks fund accounts, a basket, a trade direction, a
 * price level with an optional float, and a sizing strategy, then reviews the basket's items in a
 * table and places the order after a confirmation dialog. Injected models (BasketTradeModel,
 * BasketInfo, BasketMngModel) hold the state. initialize wires controls to these models through
 * bindings and listeners, so most later behaviour is driven by property changes rather than direct
 * calls. The basket list and the table are built only once, after the reference data reports it is
 * done loading. The inner cell classes render the checkbox, buy/sell count, percentage and
 * limit-state columns.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.IntegerStrConverter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.models.basket.BasketInfo;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.trade.models.basket.BasketTradeModel;
import cms.tmx.trade.utils.BsCell;
import cms.tmx.trade.utils.ItemPriceCell;
import cms.tmx.trade.views.LoadPartModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class BasketTradePart extends MxPart {
    /**
     * Central trade state: the direction flags, price gear, float, strategy inputs, checked
     * accounts and table items all live here, and the table, order and trial-calculation actions
     * read from it.
     */
    @Inject
    protected BasketTradeModel model;
    @Inject
    protected BasketMngModel basketMngModel;
    @FXML
    protected Button btnOrder;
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
    protected TableColumn<BasketTradeItem, Number> colSellCount;
    @FXML
    protected TableColumn<BasketTradeItem, Number> colSellPrice;
    @FXML
    protected TableColumn<BasketTradeItem, Number> colPosition;
    @FXML
    protected TableColumn<BasketTradeItem, Number> colCanSell;
    @FXML
    protected TableColumn<BasketTradeItem, CcsFundAccount> colAcc;
    @FXML
    protected TableColumn<BasketTradeItem, SecAccount> colSecAcc;
    @FXML
    protected TableColumn<BasketTradeItem, String> colBuy;
    @FXML
    protected TableColumn<BasketTradeItem, String> colSell;
    @FXML
    protected Label lbMoney;
    @FXML
    protected Tooltip tpAmt;
    @FXML
    protected Label lbAcc;
    @FXML
    protected Label lbCount;
    @FXML
    protected Label lbCountAll;
    @FXML
    protected Label lbCountUp;
    @FXML
    protected Label lbCountDown;
    @FXML
    protected Label lbCountStop;
    @FXML
    protected CheckBox cboxDown;
    @FXML
    protected CheckBox cboxUp;
    @FXML
    protected Label lbUnit;
    @FXML
    protected Label lbAccContent;

    @FXML
    protected Label btnCalculate;


    @FXML
    protected CheckComboBox<CcsFundAccount> cmbAcc;
    @FXML
    protected ComboBox<Basket> cmbBasket;
    @FXML
    protected ComboBox<MxNode> cmbPrice;
    @FXML
    protected ComboBox<MxNode> cmbStg;

    @FXML
    protected RadioButton radioBuy;
    @FXML
    protected RadioButton radioSell;
    @FXML
    protected RadioButton radioBuySell;

    @FXML
    protected Spinner<Double> spinFloat;
    @FXML
    protected TextField txtCount;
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
    protected VBox vBoxAddition;
    @FXML
    protected CheckBox checkBoxUseInventory;
    @FXML
    protected CheckBox checkBoxSmartSell;

    /**
     * Shared basket state. Its basket property is bound to the basket combo selection in
     * renderBasket, and it supplies the total, up, down and stop counts shown in the labels.
     */
    @Inject
    private BasketInfo bi;

    @Inject
    protected CcsAccountMap accMng;
    /**
     * Message used by order() when no account is checked. It can be replaced through
     * setAccntSizeTip.
     */
    private String accntSizeTip = "未选择账号";


    /**
     * Controller for the float spinner. onUnit changes its scale, length and maximum whenever the
     * percent/amount unit flips.
     */
    protected DoubleSpinnerCtrl ctrlFloat = new DoubleSpinnerCtrl(false, 6, 3);

    protected static final Logger logger = LogManager.getLogger(BasketTradePart.class);
    /**
     * Fund accounts offered in the account combo. initAcc fills it from the account map, and
     * setSecAcc passes it to the account dialog.
     */
    protected ObservableList<CcsFundAccount> listAccount = FxUtils.newList();
    /**
     * Guards renderBasket so the basket combo and table are set up only once, even though the done
     * flag may be seen both at startup and from the listener.
     */
    private boolean hasRender = false;

    @Inject
    protected IRefDataMng refMng;
    @Inject
    protected LoadPartModel load;

    @Inject
    private UserPreOrderTips setTips;

    /**
     * Runs on every change to the checked accounts. It first refreshes the summary label and
     * tooltip, then forwards the change to onAccChange so the model adds or removes each account's
     * securities.
     */
    private ListChangeListener<? super CcsFundAccount> lst = ob -> {
        // Strips the list's surrounding brackets from its toString. For example, "[A, B]" becomes
        // "A, B", and an empty list "[]" becomes the empty string via substring(1, 1).
        lbAccContent.setText(cmbAcc.getCheckModel().getCheckedItems().toString()
                .substring(1, cmbAcc.getCheckModel().getCheckedItems().toString().length() - 1));
        lbAccContent.setTooltip(new Tooltip(lbAccContent.getText()));
        onAccChange(ob);
    };
    @Inject
    protected MxAlert alert;

    @Inject
    protected DialogFactory df;
    @Inject
    protected MObjFactory of;


    /**
     * Creates a new BasketTradePart.
     */
    @Inject
    public BasketTradePart() {
    }


    /**
     * Controls are bound first so that the model and combos exist before the basket list and table
     * are rendered.
     */
    @FXML
    public void initialize() {
        initCtrls();
        btnCalculate.setOnMouseClicked(event -> {
            trialCalculate();
        });
        tableItems.setPlaceholder(new Label());
        // Renders right away if reference data is already loaded; otherwise the listener renders
        // later on the FX thread once done turns true.
        renderBasket(refMng.doneProperty().get());
        refMng.doneProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> Platform.runLater(() -> renderBasket(newV)));
        // These four listeners make sure the parent "buy" or "sell" header column is shown
        // whenever one of its child columns becomes visible, for example through a column menu.
        // Hiding a child never hides the parent.
        colSellCount.visibleProperty().addListener((ChangeListener<Boolean>) (ob, oldV, now) -> {
            if (now.booleanValue()) {
                colSell.setVisible(true);
            }
        });
        colSellPrice.visibleProperty().addListener((ChangeListener<Boolean>) (ob, oldV, now) -> {
            if (now.booleanValue()) {
                colSell.setVisible(true);
            }
        });
        colBuyPrice.visibleProperty().addListener((ChangeListener<Boolean>) (ob, oldV, now) -> {
            if (now.booleanValue()) {
                colBuy.setVisible(true);
            }
        });
        colBuyCount.visibleProperty().addListener((ChangeListener<Boolean>) (ob, oldV, now) -> {
            if (now.booleanValue()) {
                colBuy.setVisible(true);
            }
        });
    }

    /**
     * Opens the trial calculation of the basket.
     */
    private void trialCalculate() {
        // A trial run needs at least one selected item. The alert check returns the condition, so
        // false stops here.
        if (!getAlert().check(model.getSelectedList().size() > 0, AlertType.WARNING, "没有有效的成分股")) {
            return;
        }
        TrialCalculateDialog trialDialog = of.create(TrialCalculateDialog.class);
        MxDialog dialog = df.create(trialDialog, "篮子试算");
        // The dialog receives the full item list, not only the selected subset checked above.
        trialDialog.create(model.getItems());
        dialog.launch();
    }


    /**
     * Renders the basket.
     *
     * @param done the done
     */
    protected void renderBasket(boolean done) {
        // Runs only on the first call with done true. Later calls, or calls while done is false,
        // do nothing.
        if (done && !hasRender) {
            hasRender = true;
            cmbBasket.getItems().setAll(basketMngModel.getList());
            // From here on the shared basket always follows the combo selection, so selecting
            // index 0 below also sets the basket.
            getBi().basketProperty().bind(cmbBasket.getSelectionModel().selectedItemProperty());

            if (!cmbBasket.getItems().isEmpty()) {
                cmbBasket.getSelectionModel().select(0);
            }
            // Each click reloads the basket list from the manager and reselects the previous
            // basket, so newly added baskets appear without losing the current choice.
            cmbBasket.setOnMouseClicked(event -> {
                Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
                cmbBasket.getItems().setAll(basketMngModel.getList());
                cmbBasket.getSelectionModel().select(lastBsk);
            });
            // The table is built only after reference data is ready, alongside the basket list.
            createTable();
        }
    }


    /**
     * Inits the ctrls.
     */
    protected void initCtrls() {
        // 账号
        initAcc();

        // 方向
        ToggleGroup group = new ToggleGroup();
        // The three radio buttons share one group, so exactly one direction flag is true after a
        // switch.
        radioBuy.setToggleGroup(group);
        radioSell.setToggleGroup(group);
        radioBuySell.setToggleGroup(group);
        // Two-way bindings keep the model's direction flags and the radios in step, so setting a
        // flag on the model also moves the radio.
        model.buyProperty().bindBidirectional(radioBuy.selectedProperty());
        model.sellProperty().bindBidirectional(radioSell.selectedProperty());
        model.buySellProperty().bindBidirectional(radioBuySell.selectedProperty());
        // BasketInfo receives only the buy and sell flags. The combined buy-sell mode shows in it
        // as both being false.
        bi.buyProperty().bind(radioBuy.selectedProperty());
        bi.sellProperty().bind(radioSell.selectedProperty());
        // On a switch each flag listener fires: the one turning false is ignored by hideAndShow,
        // and the one turning true updates the columns and checkboxes.
        model.buyProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> {
            hideAndShow(newV);
        });
        model.sellProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> {
            hideAndShow(newV);
        });
        model.buySellProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> {
            hideAndShow(newV);
        });
        // Updates the order button text and colour on every toggle change.
        group.selectedToggleProperty().addListener((InvalidationListener) ob -> {
            onBsChange();
        });
        // Selected after the listeners are attached so that onBsChange and hideAndShow run for the
        // initial buy state.
        radioBuy.setSelected(true);
        // order price
        cmbPrice.setItems(model.getGear().getNodes());
        cmbPrice.getSelectionModel().select(model.getGear());
        // The model's gear follows the price combo one way. The combo starts on the model's
        // current gear, whose nodes list supplies the choices.
        model.gearProperty().bind(cmbPrice.getSelectionModel().selectedItemProperty());
        // float
        ctrlFloat.ctrl(spinFloat);
        SpinnerUtils.arrowsStyle(spinFloat);
        // Links the spinner's editor text to the model's floating value through the library's
        // bindSDMinus helper. The editor then starts out empty.
        MxBindings.bindSDMinus(spinFloat.getEditor().textProperty(), model.floatingProperty());
        spinFloat.getEditor().setText("");
        // The spinner is disabled when the selected price node's raw code is "11". Each time the
        // selection changes, the binding also clears the editor text as a side effect of
        // recomputing.
        spinFloat.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            spinFloat.getEditor().setText("");
            return cmbPrice.getSelectionModel().getSelectedItem().getRaw().equals("11");
        }, cmbPrice.getSelectionModel().selectedItemProperty()));

        // Applies the current unit once, then again every time the model's unit flag changes, for
        // example through onFloatingUnit.
        onUnit();
        model.pctUnitProperty().addListener((InvalidationListener) ob -> {
            onUnit();
        });
        lbUnit.getStyleClass().add("lbPercentYuan");
        // stg
        cmbStg.setItems(model.getStg().getNodes());
        cmbStg.getSelectionModel().select(model.getStg());
        cmbStg.valueProperty().bindBidirectional(model.stgProperty());
        // count
        hboxCount.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> model.getStg().is("1"), model.stgProperty()));
        // Each strategy input box is visible only while the model's strategy matches that box's
        // code ("1" count, "6" adjustment count, "2" money, "3" asset %, "4" can-buy %, "5"
        // can-sell %). Each field is bound to its own model property.
        MxBindings.bindSD(txtCount.textProperty(), model.countBskProperty());
        txtCount.setTextFormatter(
                new TextFormatter<>(new IntegerStrConverter(), null, new DoubleFilter(true, 9, 2)));
        // Reformats whatever text the binding placed in the field into price-string form. The
        // money, percent and adjustment fields below do the same.
        txtCount.setText(StringUtils.toPriceStr(txtCount.getText()));
        // countForAdj
        hboxCountForAdj.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> model.getStg().is("6"), model.stgProperty()));
        MxBindings.bindSD(txtCountForAdj.textProperty(), model.countBskForAdgustProperty());
        txtCountForAdj.setTextFormatter(new TextFormatter<Object>(new DoubleFilter(true, 9, 2)));
        txtCountForAdj.setText(StringUtils.toPriceStr(txtCountForAdj.getText()));
        // money
        hboxMoney.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> model.getStg().is("2"), model.stgProperty()));
        MxBindings.bindSD(txtMoney.textProperty(), model.moneyProperty());
        txtMoney.setTextFormatter(new TextFormatter<Object>(new DoubleFilter(true, 12, 2)));
        txtMoney.setText(StringUtils.toPriceStr(txtMoney.getText()));
        // assetPct
        hboxAsset.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> model.getStg().is("3"), model.stgProperty()));
        // canBuyPct
        hboxCanBuy.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> model.getStg().is("4"), model.stgProperty()));
        // canSellPct
        hboxCanSell.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> model.getStg().is("5"), model.stgProperty()));
        // assetPct
        TextFieldUtils.setLess100(txtAssetPct);
        MxBindings.bindSD(txtAssetPct.textProperty(), model.assetPctProperty());
        txtAssetPct.setText(StringUtils.toPriceStr(txtAssetPct.getText()));
        // canBuyPct
        TextFieldUtils.setLess100(txtCanBuyPct);
        MxBindings.bindSD(txtCanBuyPct.textProperty(), model.canBuyPctProperty());
        txtCanBuyPct.setText(StringUtils.toPriceStr(txtCanBuyPct.getText()));
        // canSellPct
        TextFieldUtils.setLess100(txtCanSellPct);
        MxBindings.bindSD(txtCanSellPct.textProperty(), model.canSellPctProperty());
        txtCanSellPct.setText(StringUtils.toPriceStr(txtCanSellPct.getText()));

        // 使用库存、智能卖出
        checkBoxUseInventory.selectedProperty().bindBidirectional(model.useInventoryProperty());
        checkBoxSmartSell.selectedProperty().bindBidirectional(model.smartSellProperty());
        // Buy is the starting direction, so the smart-sell option is taken out of the layout.
        // hideAndShow puts it back for the sell or buy-sell modes.
        vBoxAddition.getChildren().remove(checkBoxSmartSell);
        // Sets the buy flag on the model explicitly. Through the two-way binding this also keeps
        // the buy radio selected.
        model.setBuy(true);
        // money
        MxBindings.bindSD(lbMoney.textProperty(), model.amountProperty(), 2);
        MxBindings.bindSD(tpAmt.textProperty(), model.amountProperty(), 2);
        // count
        MxBindings.bindSI(lbCountAll.textProperty(), getBi().totalCountProperty());
        MxBindings.bindSI(lbCount.textProperty(), model.numProperty());
        // up, down, stop
        MxBindings.bindSI(lbCountUp.textProperty(), getBi().upCountProperty());
        MxBindings.bindSI(lbCountDown.textProperty(), getBi().downCountProperty());
        MxBindings.bindSI(lbCountStop.textProperty(), getBi().stopCountProperty());

        // 行情
        Bindings.bindBidirectional(cboxDown.selectedProperty(), model.filterDownProperty());
        Bindings.bindBidirectional(cboxUp.selectedProperty(), model.filterUpProperty());
    }


    /**
     * Inits the acc.
     */
    protected void initAcc() {
        // Shows the account selector and its label before filling it.
        getAccCheckBox().setVisible(true);// 显示复选框
        getAccCheckLabel().setVisible(true);
        try {
            // The accounts are the keys of the account map, copied into a new list. If the lookup
            // throws, the error is logged and shown, and the previous, initially empty, list is
            // kept.
            setListAccount(FXCollections.observableList(new LinkedList<>(accMng.getAccountMap().keySet())));

        } catch (MException e) {
            logger.error(e, e);
            getAlert().alert(AlertType.ERROR, "查询资金账号失败");
        }
        cmbAcc.getItems().setAll(getListAccount());
        // The model gets the live checked-items list itself, so later checks and unchecks show in
        // model.getAccList without any extra call.
        model.setAccList(cmbAcc.getCheckModel().getCheckedItems());
        // The listener is attached before checks are cleared, so clearing any pre-existing checks
        // also goes through onAccChange.
        cmbAcc.getCheckModel().getCheckedItems().addListener(lst);
        if (!cmbAcc.getItems().isEmpty()) {
            cmbAcc.getCheckModel().clearChecks();
        }
    }

    /**
     * 指定账号发生变化后的动作.
     *
     * @param change the change
     */
    public void onAccChange(ListChangeListener.Change<? extends CcsFundAccount> change) {
        // One Change can carry several added and removed runs. Each run's accounts are passed to
        // the model one by one, so checking two accounts calls addAccSecs twice.
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList()
                        .forEach(each -> model.addAccSecs(each));
            }
            if (change.wasRemoved()) {
                change.getRemoved()
                        .forEach(each -> model.removeAccSecs(each));
            }
        }
    }

    /**
     * 单位文字.
     */
    protected void onUnit() {
        // In percent mode the float is limited to two decimals and a maximum of 100, and the
        // editor is reset to "0.00". In amount mode it uses three decimals, a maximum of 1000 and
        // "0.000".
        if (model.isPctUnit()) {
            // 百分比
            ctrlFloat.setScale(2);
            ctrlFloat.setLen(2);
            ctrlFloat.setMax(100);
            spinFloat.getEditor().setText("0.00");
            lbUnit.setText("%");
        } else {
            // 金额
            ctrlFloat.setScale(3);
            ctrlFloat.setLen(3);
            ctrlFloat.setMax(1000);
            // The controller is reapplied to the spinner only in amount mode, after the new scale,
            // length and maximum are set.
            ctrlFloat.ctrl(spinFloat);
            lbUnit.setText("元");
            spinFloat.getEditor().setText("0.000");
        }
    }

    /**
     * 根据买卖方向更新下单按钮.
     */
    protected void onBsChange() {
        // Buy shows "买入" and red styling, sell shows "卖出" without red, and any other case
        // (buy-sell) shows "一键买卖" with red.
        if (radioBuy.isSelected()) {
            btnOrder.setText("买入");
            CssUtils.addStyleClass(btnOrder, "btnRed");
        } else if (radioSell.isSelected()) {
            btnOrder.setText("卖出");
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        } else {
            btnOrder.setText("一键买卖");
            CssUtils.addStyleClass(btnOrder, "btnRed");
        }
    }


    /**
     * 单位选择.
     */
    @FXML
    protected void onFloatingUnit() {
        // Flips between percent and amount. The unit listener registered in initCtrls then calls
        // onUnit to reconfigure the spinner.
        model.setPctUnit(!model.isPctUnit());
    }


    /**
     * 创建表格.
     */
    protected void createTable() {
        // Built once from renderBasket. All columns read properties of the row's BasketTradeItem
        // or of its underlying item, so the cells update as those properties change.
        tableItems.setPlaceholder(new Label());
        tableItems.setEditable(true);
        colSelected.setEditable(true);
        colSelected.setCellFactory(column -> new BasketCheckBoxCell());
        // Only the checkbox column is editable. Its value is the row's selected flag, which
        // BasketCheckBoxCell binds in both directions.
        colSelected.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        colCode.setCellValueFactory(cellData -> cellData.getValue().getItem().securityIdProperty());
        colName.setCellValueFactory(cellData -> cellData.getValue().getItem().securityNameProperty());
        colCount.setCellValueFactory(cellData -> cellData.getValue().getItem().countProperty());
        colUnit.setCellValueFactory(cellData -> cellData.getValue().getItem().unitProperty());
        colAbWeight.setCellFactory(column -> new ItemPriceCell(2, true));
        colAbWeight.setCellValueFactory(cellData -> cellData.getValue().abWeightProperty());
        colDirection.setCellFactory(column -> new BsCell());
        colDirection.setCellValueFactory(cellData -> cellData.getValue().bsTradeProperty());
        colPrice.setCellFactory(column -> new ItemPriceCell());
        // Rows without a market item get a fresh zero property, so price and percent show zero or
        // nothing and the state column shows an empty cell.
        colPrice.setCellValueFactory(cellData -> cellData.getValue().getItem().getMktItem() != null
                ? cellData.getValue().getItem().getMktItem().nowPriceProperty()
                : new SimpleDoubleProperty(0));
        colPct.setCellFactory(column -> new ItemFloatCell(2, true));
        colPct.setCellValueFactory(cellData -> cellData.getValue().getItem().getMktItem() != null
                ? cellData.getValue().getItem().getMktItem().pctProperty()
                : new SimpleDoubleProperty(0));
        colState.setCellFactory(column -> new ItemStateCell());
        colState.setCellValueFactory(cellData -> cellData.getValue().getItem().getMktItem() != null
                ? cellData.getValue().getItem().getMktItem().statusProperty()
                : new SimpleStringProperty());

        // Buy and sell count columns use ItemCountCell, which shows a count only in the column
        // matching the row's own direction.
        colBuyCount.setCellFactory(column -> new ItemCountCell(true));
        colBuyCount.setCellValueFactory(cellData -> cellData.getValue().buyCountProperty());
        colBuyPrice.setCellFactory(column -> new ItemPriceCell());
        colBuyPrice.setCellValueFactory(cellData -> cellData.getValue().buyPriceProperty());
        colSellCount.setCellFactory(column -> new ItemCountCell(false));
        colSellCount.setCellValueFactory(cellData -> cellData.getValue().sellCountProperty());
        colSellPrice.setCellFactory(column -> new ItemPriceCell());
        colSellPrice.setCellValueFactory(cellData -> cellData.getValue().sellPriceProperty());
        // The sell header column starts hidden, matching the default buy direction.
        colSell.setVisible(false);

        colPosition.setCellValueFactory(cellData -> cellData.getValue().positionProperty());
        colCanSell.setCellValueFactory(cellData -> cellData.getValue().canSellProperty());

        colAcc.setCellValueFactory(cellData -> cellData.getValue().accProperty());
        colSecAcc.setCellValueFactory(cellData -> cellData.getValue().secAccProperty());

        // The table shows the model's item list directly, so changes the model makes to that list
        // appear without reloading.
        tableItems.setItems(model.getItems());
    }


    /**
     * 下单.
     */
    @FXML
    protected void order() {
        // Checks run in order: at least one account, a basket, a selected item, then a positive
        // total quantity and a positive amount. The first failing check shows its message and
        // stops.
        if (!getAlert().check(model.getAccList().size() > 0, AlertType.INFORMATION, getAccntSizeTip())) {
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
        // The confirmation dialog is filled with the model's entrust list. The order is sent only
        // when the user answers OK.
        BasketEntrustConfirmDialog obj = of.create(BasketEntrustConfirmDialog.class);
        obj.setList(model.getEntrustList());
        MxDialog dialog = df.create(obj, "下单确认");
        // Any other button, including closing the dialog, sends nothing.
        if (dialog.launch() == ButtonType.OK) {
            try {
                model.entrust();
            } catch (MException e) {
                // An exception with code 0 is reported as information and any other code as an
                // error. In both cases the condition passed to check is the negated order-tips
                // preference, and the exception is always logged.
                if (e.getCode() == 0) {
                    getAlert().check(!setTips.getOrderTips(), AlertType.INFORMATION, e.getMessage());
                } else {
                    getAlert().check(!setTips.getOrderTips(), AlertType.ERROR, e.getMessage());
                }
                logger.error(e, e);
            }
        }
    }


    /**
     * 刷新数据.
     */
    @FXML
    public void refresh() {
        // Reloads the basket data held in BasketInfo.
        getBi().refresh();
    }


    /**
     * Copy.
     */
    @FXML
    public void copy() {
        // Copies the table with its two-row header. The abWeight and pct columns are passed
        // separately to the utility.
        TableUtils.basketCopyContentWithTwoHead(tableItems, 0, 0, colAbWeight, colPct);
    }


    /**
     * 导出excel.
     */
    @FXML
    public void exportExcel() {
        try {
            // The table's FXML id is passed as the export name. Any failure is logged and its
            // message shown.
            ExcelUtils.basketWriteTwoHeadExcel(tableItems, tableItems.getId(), 0, 0, colAbWeight, colPct);
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            this.alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 方向按钮变换后，列表的显示变化
     *
     * @param newV whether the changed direction became selected
     */
    protected void hideAndShow(boolean newV) {
        // Only a flag that has just become true acts. This way one direction switch, which fires a
        // false and a true change, updates the view once.
        if (!newV) {
            return;
        }
        // Buy shows only the buy columns and the use-inventory option. The contains checks stop
        // the checkbox from being added twice.
        if (model.isBuy()) {
            colSell.visibleProperty().set(false);
            colBuy.visibleProperty().set(true);
            vBoxAddition.getChildren().remove(checkBoxSmartSell);
            if (!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
                vBoxAddition.getChildren().add(checkBoxUseInventory);
            }
            tableItems.refresh();
        } else if (model.isSell()) {
            // Sell shows only the sell columns and swaps use-inventory for smart-sell.
            colSell.visibleProperty().set(true);
            colBuy.visibleProperty().set(false);
            vBoxAddition.getChildren().remove(checkBoxUseInventory);
            if (!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
                vBoxAddition.getChildren().add(checkBoxSmartSell);
            }
        } else if (model.isBuySell()) {
            // Buy-sell shows both column groups and both options, adding each checkbox only if it
            // is not already present.
            colSell.visibleProperty().set(true);
            colBuy.visibleProperty().set(true);
            if (!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
                vBoxAddition.getChildren().add(checkBoxUseInventory);
            }
            if (!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
                vBoxAddition.getChildren().add(checkBoxSmartSell);
            }

        }
    }

    /**
     * 选择证券账号.
     */
    @FXML
    public void setSecAcc() {
        // The dialog receives all fund accounts and the currently checked ones.
        BasketAccSetDialog obj = of.create(BasketAccSetDialog.class);
        MxDialog dialog = df.create(obj, "选择证券账号");
        obj.setFundList(getListAccount());
        obj.setSelectedFundList(cmbAcc.getCheckModel().getCheckedItems());
        obj.create();
        if (dialog.launch().equals(ButtonType.OK)) {
            // On OK the checks are rebuilt from the dialog model's selected map keys. Clearing and
            // checking go through lst, so the model drops and re-adds account securities.
            cmbAcc.getCheckModel().clearChecks();
            model.getBasketAccSetModel().getSelectedMap().keySet()
                    .forEach((each) -> cmbAcc.getCheckModel().check(each));
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see cms.tmx.javafx.MxPart#getFXMLLocation()
     */
    @Override
    protected URL getFXMLLocation() {
        // If the base class finds no FXML, the file is looked up next to LoadPartModel, named
        // after this object's superclass. For an instance of a subclass of BasketTradePart this is
        // "BasketTradePart.fxml"; for BasketTradePart itself it is "MxPart.fxml".
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass()
                    .getResource(
                            this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }


    /**
     * Sets the model.
     *
     * @param basketTradeModel the new model
     */
    // setter+getter
    public void setModel(BasketTradeModel basketTradeModel) {
        // Only replaces the reference. Bindings and listeners made in initCtrls stay attached to
        // whichever model was present at that time.
        this.model = basketTradeModel;
    }


    /**
     * Gets the cmb acc.
     *
     * @return the cmb acc
     */
    public CheckComboBox<CcsFundAccount> getCmbAcc() {
        return cmbAcc;
    }


    /**
     * Gets the acc check box.
     *
     * @return the acc check box
     */
    public CheckComboBox<?> getAccCheckBox() {
        // Returns the same control as getCmbAcc, typed loosely. initAcc uses it to make the
        // selector visible.
        return cmbAcc;
    }

    /**
     * Gets the acc check label.
     *
     * @return the acc check label
     */
    public Label getAccCheckLabel() {
        return lbAcc;
    }

    /**
     * Gets the list account.
     *
     * @return the list account
     */
    public ObservableList<CcsFundAccount> getListAccount() {
        return listAccount;
    }

    /**
     * Sets the list account.
     *
     * @param listAccount the new list account
     */
    public void setListAccount(ObservableList<CcsFundAccount> listAccount) {
        // initAcc calls this before copying the list into the combo with setAll, so replacing the
        // list later does not change the combo's items.
        this.listAccount = listAccount;
    }

    /**
     * Gets the alert.
     *
     * @return the alert
     */
    public MxAlert getAlert() {
        // Used by the validation checks in order and trialCalculate, and by initAcc's failure
        // message.
        return alert;
    }

    /**
     * Sets the alert.
     *
     * @param alert the new alert
     */
    public void setAlert(MxAlert alert) {
        this.alert = alert;
    }


    /**
     * Gets the bi.
     *
     * @return the bi
     */
    // *******************************************************(setter+getter)*******************************************
    public BasketInfo getBi() {
        // Read in preference to the field by the label bindings, the basket check in order, and
        // refresh.
        return bi;
    }

    /**
     * Sets the bi.
     *
     * @param bi the new bi
     */
    public void setBi(BasketInfo bi) {
        this.bi = bi;
    }


    /**
     * Gets the accnt size tip.
     *
     * @return the accnt size tip
     */
    public String getAccntSizeTip() {
        // Read by order() as the message for the no-account check.
        return accntSizeTip;
    }


    /**
     * Sets the accnt size tip.
     *
     * @param accntSizeTip the new accnt size tip
     */
    public void setAccntSizeTip(String accntSizeTip) {
        this.accntSizeTip = accntSizeTip;
    }


    /**
     * The Class BasketCheckBoxCell.
     */
    protected class BasketCheckBoxCell extends TableCell<BasketTradeItem, Boolean> {

        /* (non-Javadoc)
         * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
         */
        @Override
        public void updateItem(Boolean value, boolean empty) {
            super.updateItem(value, empty);
            if (!empty) {
                // A new checkbox is created on each update and bound both ways to the row item's
                // selected and disabled flags. Setting manuallySelected on toggle marks a choice
                // made by the user.
                CheckBox checkBox = new CheckBox();
                // The row item is read from the table row rather than from the value. If the row
                // has no item yet, the checkbox is shown unbound.
                BasketTradeItem item = BasketTradeItem.class.cast(getTableRow().getItem());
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
     * 显示买卖不同的表格.
     */
    protected class ItemCountCell extends TableCell<BasketTradeItem, Number> {

        protected boolean isBuy = true;


        /**
         * Creates a new ItemCountCell.
         *
         * @param isBuy the is buy
         */
        ItemCountCell(boolean isBuy) {
            this.isBuy = isBuy;
        }

        /* (non-Javadoc)
         * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
         */
        @Override
        public void updateItem(Number value, boolean empty) {
            // Empty cells show no text. Otherwise the direction check below decides whether the
            // count is shown.
            super.updateItem(value, empty);
            if (empty) {
                setText(null);
                return;
            }

            BasketTradeItem item = BasketTradeItem.class.cast(getTableRow().getItem());
            // The buy column hides the count unless the row's direction raw code is "49". The sell
            // column hides it when the code is "49". A row therefore shows its count in only one
            // of the two columns.
            if (item != null && isBuy && !item.getBsTrade().getRaw().equals("49")) {
                setText(null);
                return;
            }
            if (item != null && !isBuy && item.getBsTrade().getRaw().equals("49")) {
                setText(null);
                return;
            }

            // With no row item, the value is shown without the direction check.
            setText(value.toString());
        }
    }

    /**
     * The Class ItemFloatCell.
     */
    protected class ItemFloatCell extends TableCell<BasketTradeItem, Number> {

        /**
         * Number of decimals used when formatting, and whether a "%" sign is appended.
         */
        protected int scale = 0;

        protected boolean isPercent = false;

        // label
        protected Label label = new Label();


        /**
         * Creates a new ItemFloatCell.
         *
         * @param scale     the scale
         * @param isPercent the is percent
         */
        ItemFloatCell(int scale, boolean isPercent) {
            this.scale = scale;
            this.isPercent = isPercent;
            label.getStyleClass().add("priceTag");
        }

        /* (non-Javadoc)
         * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
         */
        @Override
        public void updateItem(Number value, boolean empty) {
            super.updateItem(value, empty);
            // A zero value is treated like an empty cell, which also covers the zero fallback from
            // rows without a market item.
            if (empty || value.doubleValue() == 0) {
                setGraphic(null);
            } else {
                String text = StringUtils.toPriceStr(value.doubleValue(), scale);
                label.setText(isPercent ? text + "%" : text);
                // The label's style is chosen from the sign or size of the value by
                // CssUtils.checkPct.
                CssUtils.checkPct(label, value.doubleValue());
                setGraphic(label);
            }
        }
    }


    /**
     * The Class ItemStateCell.
     */
    protected class ItemStateCell extends TableCell<BasketTradeItem, String> {

        /**
         * One label per cell is reused across updates, and only its text and style change.
         */
        private Label label = new Label();

        /**
         * 涨停.
         */
        private static final String SEC_LIMIT_UP_STR = "涨停";

        /**
         * 跌停.
         */
        private static final String SEC_LIMIT_DOWN_STR = "跌停";


        /**
         * Creates a new ItemStateCell.
         */
        public ItemStateCell() {
            CssUtils.priceTag(label);
        }


        /* (non-Javadoc)
         * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
         */
        @Override
        public void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            // A null status, as produced by the empty fallback property, shows nothing.
            if (empty || value == null) {
                setGraphic(null);
            } else {
                label.setText(value);
                // The limit-up text gets rise styling, the limit-down text gets fall styling, and
                // any other status is styled as even.
                if (value.equals(SEC_LIMIT_UP_STR)) {
                    CssUtils.makeRise(label);
                } else if (value.equals(SEC_LIMIT_DOWN_STR)) {
                    CssUtils.makeFall(label);
                } else {
                    CssUtils.makeEven(label);
                }
                setGraphic(label);
            }
        }
    }

}

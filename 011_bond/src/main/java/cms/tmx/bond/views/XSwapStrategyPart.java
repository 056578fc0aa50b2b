/*
 * JavaFX controller for a panel that lists the strategies held by XSwapStrategyModel, filters them
 * by search text and lets the user add, copy, remove, start and stop them. initialize wires the
 * table columns, the label bindings and the listeners. Model change events rebuild mlist on the FX
 * thread through pd and re-hook each row's selection listener, and every selection or status
 * change runs checkBtnStatus to enable or disable the buttons. Double-clicking a strategy loads
 * its two deliverables and reference item into mktItem, which feeds the buy/sell depth tables and
 * the yield and base-price labels. close removes the model, search and reference-data listeners
 * that initialize added.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.StdBondForwarDeliverModel;
import cms.tmx.bond.models.XSwapStrategyModel;
import cms.tmx.bond.models.YieldCell;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.Logger;

public class XSwapStrategyPart extends MxPart implements IXSwapStrategy {
    @FXML
    private Label lbCode;

    @FXML
    private Label lbDeliver1;

    @FXML
    private Label lbDeliver2;

    @FXML
    private Label lbDeliverMkt1;

    @FXML
    private Label lbDeliverMkt2;

    @FXML
    private TableView<HandicapInfo> tableMktSell;

    @FXML
    private TableColumn<String, String> colSellIndex;

    @FXML
    private TableColumn<HandicapInfo, String> colSellPrice;

    @FXML
    private TableColumn<HandicapInfo, Number> colSellYtm1;

    @FXML
    private TableColumn<HandicapInfo, Number> colSellYtm2;

    @FXML
    private TableView<HandicapInfo> tableMktBuy;

    @FXML
    private TableColumn<String, String> colBuyIndex;

    @FXML
    private TableColumn<HandicapInfo, String> colBuyPrice;

    @FXML
    private TableColumn<HandicapInfo, Number> colBuyYtm1;

    @FXML
    private TableColumn<HandicapInfo, Number> colBuyYtm2;

    @FXML
    private Label lbForwardYtm1;

    @FXML
    private Label lbForwardYtm2;

    @FXML
    private Label lbBasePrice;   //基差

    @FXML
    private Button btnAdd;

    @FXML
    private Button btnRemove;

    @FXML
    private Button btnStart;

    @FXML
    private Button btnStop;

    @FXML
    private TableView<XSwapStrategy> tableStrategy;

    @FXML
    private TableColumn<XSwapStrategy, Boolean> selected;

    @FXML
    private TableColumn<XSwapStrategy, String> errorMsg;

    @FXML
    private TableColumn<XSwapStrategy, Object> operate;

    @FXML
    private TableColumn<XSwapStrategy, String> statusName;

    @FXML
    private TableColumn<XSwapStrategy, Number> maxDeal;

    @FXML
    private TableColumn<XSwapStrategy, String> contextId;

    @FXML
    private TableColumn<XSwapStrategy, String> securityId;

    @FXML
    private TableColumn<XSwapStrategy, String> securityName;

    @FXML
    private TableColumn<XSwapStrategy, MxNode> type;

    @FXML
    private TableColumn<XSwapStrategy, String> name;

    @FXML
    private TableColumn<XSwapStrategy, Number> filledQty;

    @FXML
    private TableColumn<XSwapStrategy, String> priceBuy;

    @FXML
    private TableColumn<XSwapStrategy, String> priceSell;

    @FXML
    private TableColumn<XSwapStrategy, Number> qtyBuy;

    @FXML
    private TableColumn<XSwapStrategy, Number> qtySell;

    @FXML
    private CheckBox cboxAll;

    @FXML
    private TextField txtSearch;

    @Inject
    private XSwapStrategyModel model;

    @Inject
    private MObjFactory of;

    @Inject
    private DialogFactory df;

    @Inject
    private MxAlert alert;

    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;

    @Inject
    protected IRefDataMng refMng;
    
    @Inject
    private MarketDataModel mktModel;
    
    @Inject
    private StdBondForwarDeliverModel deliverModel;
    
    /**
     * Rows shown in tableStrategy; the table holds mlist.getList() itself, so update, filter and
     * sort on mlist change the visible rows directly.
     */
    private MxList<XSwapStrategy> mlist = new MxList<>();

    /**
     * Market-depth holder for the strategy last double-clicked; every PriceCell and YieldCell and
     * the three bound labels read from this single instance.
     */
    private MarketItem mktItem;
    
    /**
     * Keeps a row only if it is not a template and its security id or name contains the search
     * text, ignoring case. An empty search box matches every non-template row, because every
     * string contains the empty string.
     */
    private Predicate<XSwapStrategy> pd = t -> {
        if (t.isTemplate()) {
            return false;
        }

        String code = t.getSecurityId().toUpperCase();
        String name = t.getName().toUpperCase();
        String txt = txtSearch.getText().toUpperCase();

        if (!code.contains(txt) && !name.contains(txt)) {
            return false;
        }

        return true;
    };
    
    /**
     * Attached to each row's selected property so that ticking or unticking a single row updates
     * the button states.
     */
    private InvalidationListener selectedLis = ob -> {
        checkBtnStatus();
    };
    
    /**
     * Model changes may arrive off the FX thread, so the rebuild is posted with Platform.runLater.
     * The listener is removed before it is added so each row carries it once, even when the same
     * strategy object survives several updates.
     */
    private InvalidationListener lstnModel = ob -> {
        Platform.runLater(() -> {
            long start = System.currentTimeMillis();
            mlist.update(model.getList(), pd);
            checkBtnStatus();

            for (XSwapStrategy strategy : mlist.getList()) {
                strategy.selectedProperty().removeListener(selectedLis);
                strategy.selectedProperty().addListener(selectedLis);
            }
            tableStrategy.refresh();
            logger.debug("std策略交易刷新时间" + (System.currentTimeMillis() - start) + "毫秒");
        });
    };

    /**
     * Status-only changes leave the rows as they are and only recompute which buttons are enabled.
     */
    private InvalidationListener listenerStatus = ob -> {
        Platform.runLater(() -> {
            long start = System.currentTimeMillis();
            checkBtnStatus();
            logger.debug("checkBtnStatus时间" + (System.currentTimeMillis() - start) + "毫秒");
        });
    };

    /**
     * Runs on the text property change itself, with no runLater, and re-sorts by security id after
     * filtering so the order matches the one set in createTable.
     */
    private InvalidationListener lstnSearch = ob -> {
        long start = System.currentTimeMillis();
        mlist.filter(model.getList(), pd);
        mlist.getList().sort((o1, o2) -> o1.getSecurityId().compareTo(o2.getSecurityId()));
        checkBtnStatus();
        tableStrategy.layout();
        System.err.println("time:" + (System.currentTimeMillis() - start) + "毫秒");
    };

    /**
     * Reference-data changes trigger a fresh query of the model, whose change event then reaches
     * lstnModel.
     */
    private InvalidationListener listener = ob -> {
        refresh();
    };

    @FXML
    protected void initialize() {
        // mktItem must exist before createMktTable and the bindings below, since both capture this
        // instance.
        mktItem = mktModel.createItem(5);
        createMktTable();
        createTable();
        // Ticks or unticks every visible row. Each setSelected fires selectedLis, so
        // checkBtnStatus runs once per row.
        cboxAll.selectedProperty().addListener((ChangeListener<Boolean>) (obs, oldVal, newVal) -> {
            tableStrategy.getItems().forEach(item -> item.setSelected(newVal));
        });
        lbBasePrice.textProperty().bind(mktItem.basePriceProperty());
        lbForwardYtm1.textProperty().bind(mktItem.forwardYtm1Property());
        lbForwardYtm2.textProperty().bind(mktItem.forwardYtm2Property());
        
        // Loads the clicked strategy into the depth view. It needs exactly two deliverables: one
        // with active == 1 goes to slot 1 and any other to slot 2. If both were active, both would
        // write slot 1 and slot 2 would keep its old value.
        TableUtils.doubleClicked(tableStrategy, strategyObj -> {
        	XSwapStrategy strategy = strategyObj;
        	List<StdBondForwardDeliver> list = deliverModel.getDeliver(strategy);
        	if (list != null && list.size() == 2) {
        		for (StdBondForwardDeliver deliver : list) {
        			if (deliver.getActive() == 1) {
        				mktItem.setDeliver1(deliver);
        				lbDeliver1.setText("【" + deliver.getSecurityId() + "】");
        				lbDeliverMkt1.setText("  " + deliver.getSecurityId());
        			} else {
        				mktItem.setDeliver2(deliver);
        				lbDeliver2.setText("【" + deliver.getSecurityId() + "】");
        				lbDeliverMkt2.setText(" " + deliver.getSecurityId());
        			}
        		}
        		// The reference type string depends on RefDataMng.NEW_SECURITY. The deliverables
        		// above are already stored in mktItem before this lookup, so they stay set even
        		// when the lookup fails.
        		String type = RefDataMng.NEW_SECURITY ? "FORWARD" : "SBFWD";
        		RefItem refItem = refMng.getItem(type, strategy.getMarket(), strategy.getSecurityId());
        		if (refItem == null) {
        			String info = "标债远期的代码不存在";
        			logger.error(info);
        			alert.alert(Alert.AlertType.ERROR, info);
        			return true;
        		}
        		mktItem.setRefItem(refItem);
        		// dyeDepth runs only after the reference item is set on mktItem.
        		mktModel.dyeDepth(mktItem, strategy);
        		lbCode.setText(refItem.getCode());
        		return true;
        	} else {
        		// Reports the number of deliverables found, or null when the model returned no
        		// list; a list of 1 or 3 gives "1" or "3".
        		String info = "标债远期的可交割券不全，" + (list == null ? null : list.size());
        		logger.error(info);
        		alert.alert(Alert.AlertType.ERROR, info);
        	}
        	return false;
        });

        model.changedProperty().addListener(lstnModel);
        model.statusChangedProperty().addListener(listenerStatus);
        txtSearch.textProperty().addListener(lstnSearch);
        refMng.changedProperty().addListener(listener);
        refresh();
    }

    /**
     * Removes the four listeners added in initialize; without this the model and refMng would keep
     * calling into a closed panel.
     */
    @PreDestroy
    public void close() {
        model.changedProperty().removeListener(lstnModel);
        model.statusChangedProperty().removeListener(listenerStatus);
        txtSearch.textProperty().removeListener(lstnSearch);
        refMng.changedProperty().removeListener(listener);
    }
    
    private void createMktTable() {
        // Sell levels count down from the top. With 5 rows, row 0 gets 5 - 0 = 5 and row 4 gets 5
        // - 4 = 1, each number passed through StringUtils.numToChinese after the sell prefix.
        colSellIndex.setCellValueFactory(p -> new ReadOnlyStringWrapper(String.valueOf("卖" + StringUtils.numToChinese(tableMktSell.getItems().size() - tableMktSell.getItems().indexOf(p.getValue())))));
        // Buy levels count up from the top: row 0 gets 0 + 1 = 1.
        colBuyIndex.setCellValueFactory(p -> new ReadOnlyStringWrapper(String.valueOf("买" + StringUtils.numToChinese(tableMktBuy.getItems().indexOf(p.getValue()) + 1))));
        colBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        colSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        // The boolean passed to PriceCell is false for the buy column and true for the sell
        // column; each cell also receives mktItem.
        colBuyPrice.setCellFactory(cell -> new PriceCell(mktItem, false));
        colSellPrice.setCellFactory(cell -> new PriceCell(mktItem, true));
        colSellYtm1.setCellValueFactory(cell -> cell.getValue().yield1Property());
        colSellYtm1.setCellFactory(data -> new YieldCell<>(mktItem));
        colSellYtm2.setCellValueFactory(cell -> cell.getValue().yield2Property());
        colSellYtm2.setCellFactory(data -> new YieldCell<>(mktItem));
        colBuyYtm1.setCellValueFactory(cell -> cell.getValue().yield1Property());
        colBuyYtm1.setCellFactory(data -> new YieldCell<>(mktItem));
        colBuyYtm2.setCellValueFactory(cell -> cell.getValue().yield2Property());
        colBuyYtm2.setCellFactory(data -> new YieldCell<>(mktItem));
        
        // An empty Label as placeholder shows a blank area instead of the default empty-table
        // text.
        tableMktSell.setPlaceholder(new Label());
        tableMktBuy.setPlaceholder(new Label());
        tableMktBuy.setItems(mktItem.getListBuyHandicap());
        // The sell side is shown as a sorted view in descending getIndex order, while the buy list
        // is used in its own order.
        tableMktSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
    }
    
    private void createTable() {
        selected.setSortable(false);
        TableUtils.isCheckBox(selected);
        contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
        securityId.setCellValueFactory(cell -> cell.getValue().securityIdProperty());
        type.setCellValueFactory(cell -> cell.getValue().typeProperty());
        name.setCellValueFactory(cell -> cell.getValue().nameProperty());
        statusName.setCellValueFactory(data -> data.getValue().statusNameProperty());
        errorMsg.setCellValueFactory(cell -> cell.getValue().errorMsgProperty());
        maxDeal.setCellValueFactory(cell -> cell.getValue().maxDealProperty());
        filledQty.setCellValueFactory(cell -> cell.getValue().filledQtyProperty());
        priceBuy.setCellValueFactory(cell -> cell.getValue().bidRefPriceFormulaProperty());
        priceSell.setCellValueFactory(cell -> cell.getValue().offerRefPriceFormulaProperty());
        qtyBuy.setCellValueFactory(cell -> cell.getValue().bidQtyProperty());
        // The side flag selects which strategies show a value in this column; see QtyCell.
        qtyBuy.setCellFactory(data -> new QtyCell<>(true));
        qtySell.setCellValueFactory(cell -> cell.getValue().offerQtyProperty());
        qtySell.setCellFactory(data -> new QtyCell<>(false));
        selected.setCellValueFactory(data -> data.getValue().selectedProperty());

        // The operate column's value comes from setOperate for each row.
        operate.setCellValueFactory(data -> setOperate(data.getValue()));

        tableStrategy.setPlaceholder(new Label());
        // Initial sort by security id; lstnSearch repeats the same sort after each filter.
        mlist.getList().sort((o1, o2) -> o1.getSecurityId().compareTo(o2.getSecurityId()));
        tableStrategy.setItems(mlist.getList());
    }

    /**
     * Shows a quantity only when it fits the row's strategy type. Raw type "200" sets isBuy and
     * "202" sets isMkt. A "202" row shows both quantities, a "200" row shows only the buy column
     * (side true), and any other type shows only the sell column (side false).
     */
    public class QtyCell<S> extends TableCell<S, Number> {
        boolean side;

        public QtyCell(boolean side) {
            this.side = side;
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                XSwapStrategy strategy = (XSwapStrategy) getTableRow().getItem();
                // Rows with no strategy or no type are left blank, for example while the row is
                // being reused.
                if (strategy == null || strategy.getType() == null) {
                    setText(null);
                    return;
                }

                boolean isBuy = "200".equals(strategy.getType().getRaw());
                boolean isMkt = "202".equals(strategy.getType().getRaw());

                if (item == null) {
                    setText(null);
                } else if (isMkt || (isBuy == side)) {
                    // StringUtils.toThousands formats the number's string form; the return skips
                    // the blanking branches below.
                    setText(StringUtils.toThousands(String.valueOf(item)));
                    return;
                } else {
                    setText(null);
                }
            } else {
                setText(null);
            }
        }
    };

    /**
     * Copies the currently highlighted row, which is not necessarily a ticked one.
     */
    @FXML
    private void copyNew() {
        XSwapStrategy strategy = tableStrategy.getSelectionModel().getSelectedItem();
        copyNew(strategy);
    }

    @FXML
    private void add() {
        AddXSwapStrategyDialog obj = of.create(AddXSwapStrategyDialog.class);
        MxDialog dialog = df.create(obj, "新增策略");
        dialog.launch();
    }

    @FXML
    private void remove() {
        // Removal is refused as a whole if any ticked strategy has status "1" or "3", the two
        // statuses that checkBtnStatus counts as running and pausing.
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected() && (strategy.getStatus().getRaw().equals("1") || strategy.getStatus().getRaw().equals("3"))) {
                alert.alert(Alert.AlertType.ERROR, "请先停止执行中或暂停的策略");
                return;
            }
        }

        boolean bDel = alert.check(false, Alert.AlertType.CONFIRMATION, "确认移除勾选的策略？");
        if (!bDel) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        // Removal does not delete anything: a copy flagged as a template is sent back to the
        // model, and pd drops templates, so the row disappears on the next model refresh. Failures
        // are collected per context id and reported in one alert.
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()) {
                try {
                    XSwapStrategy strat = new XSwapStrategy();
                    strat.update(strategy);
                    strat.setTemplate(true);
                    model.updateStrategy(strat);
                } catch (MException e) {
                    builder.append(strategy.getContextId() + e.getMessage() + "\n");
                }
            }
        }

        if (!builder.toString().isEmpty()) {
            alert.alert(Alert.AlertType.ERROR, builder.toString());
        }
    }

    @FXML
    private void execute() {
        // Collects ticked strategies whose status is not "1", so paused ones are started again as
        // well.
        final List<String> listId = new ArrayList<>();
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (!strategy.isSelected()) {
                continue;
            }

            if (!strategy.getStatus().getRaw().equals("1")) {
                listId.add(strategy.getContextId());
            }
        }

        // The start call runs through exe, and the alerts are posted with Platform.runLater so
        // they run on the JavaFX thread wherever exe runs the task.
        exe.execute(() -> {
            try {
                Map<String, String> failed = model.startStrategy(listId);
                if (failed.keySet().size() > 0) {
                    StringBuilder str = new StringBuilder();
                    // The message starts with the failure count, then one "contextId:reason" line
                    // per failed entry.
                    str.append("执行失败" + failed.keySet().size() + "笔\n");
                    for (String s : failed.keySet()) {
                        str.append(s + ":" + failed.get(s) + "\n");
                    }
                    Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, str.toString()));
                }
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

    @FXML
    public void stop() {
        // Only ticked strategies with status "1" or "3" are sent to stopStrategy.
        final List<String> listId = new ArrayList<>();
        String market = "";
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (!strategy.isSelected()) {
                continue;
            }

            if (strategy.getStatus().getRaw().equals("1") || strategy.getStatus().getRaw().equals("3")) {
                market = strategy.getMarket();
                listId.add(strategy.getContextId());
            }
        }

        // When nothing qualifies, an information dialog is shown and no stop request is made.
        if (listId.isEmpty()) {
            alert.check(false, Alert.AlertType.INFORMATION, "无可停止的策略！");
            return;
        }

        try {
            // Unlike execute, the stop call runs on the calling thread, so alerts are shown
            // directly.
            Map<String, String> failed = model.stopStrategy(market, listId);
            if (failed.keySet().size() > 0) {
                StringBuilder str = new StringBuilder();
                str.append("停止失败" + failed.keySet().size() + "笔\n");
                for (String s : failed.keySet()) {
                    str.append(s + ":" + failed.get(s) + "\n");
                }
                alert.alert(Alert.AlertType.ERROR, str.toString());
            }
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    public void stopAll() {
        // Takes every visible row, ticked or not, along with its market.
        final List<String> listId = new ArrayList<>();
        String market = "";
        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            market = strategy.getMarket();
            listId.add(strategy.getContextId());
        }

        // With an empty table, market stays "" and the per-row stop is skipped, but model.stopAll
        // below still runs.
        if (!market.isEmpty() && listId.size() > 0) {
            try {
                Map<String, String> failed = model.stopStrategy(market, listId);
                if (failed.keySet().size() > 0) {
                    StringBuilder str = new StringBuilder();
                    str.append("停止失败" + failed.keySet().size() + "笔\n");
                    for (String s : failed.keySet()) {
                        str.append(s + ":" + failed.get(s) + "\n");
                    }
                    alert.alert(Alert.AlertType.ERROR, str.toString());
                }
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            }
        }

        // stopAll runs whether or not the per-row stop succeeded; its failure is both logged and
        // shown.
        try {
            model.stopAll();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    private void strategyLib() {
        // The dialog's button for lib.buttonType is handed to the library dialog before launch, so
        // the dialog can work with it while it is open.
        XSwapStrategyLibraryDialog lib = of.create(XSwapStrategyLibraryDialog.class);
        MxDialog dialog = df.create(lib, "策略库");
        lib.button = dialog.getButton(lib.buttonType);
        dialog.launch().getText().equals("添加到执行面板");
    }

    /**
     * Disables all three buttons first, then enables each from counts over the ticked visible
     * rows. Example: 3 ticked, 1 with status "1" and 1 with status "3" gives Remove enabled (3 >
     * 0), Start enabled (3 - 1 = 2 > 0) and Stop enabled (1 + 1 > 0).
     */
    private void checkBtnStatus() {
        btnRemove.setDisable(true);
        btnStart.setDisable(true);
        btnStop.setDisable(true);

        int selectedNum = 0;
        int runningNum = 0;
        int pausingNum = 0;

        for (XSwapStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()) {
                selectedNum++;
                switch (strategy.getStatus().getRaw()) {
                    case "1":
                        runningNum++;
                        break;
                    case "3":
                        pausingNum++;
                        break;
                }
            }
        }

        if (selectedNum > 0) {
            btnRemove.setDisable(false);
        }
        // Paused rows count as startable here, matching execute, which skips only status "1".
        if (selectedNum - runningNum > 0) { // 还有策略可以运行
            btnStart.setDisable(false);
        }
        if (runningNum > 0 || pausingNum > 0) {
            btnStop.setDisable(false);
        }
    }

    @Override
    public MObjFactory getObjFactory() {
        return of;
    }

    @Override
    public DialogFactory getDialogFactory() {
        return df;
    }

    @Override
    public MxAlert getAlert() {
        return alert;
    }

    @Override
    public XSwapStrategyModel getModel() {
        return model;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * false marks this as the execution panel rather than the library pane, and refresh passes it
     * to the model query.
     */
    @Override
    public boolean isLibPane() {
        return false;
    }

    @Override
    public TableView<XSwapStrategy> getTable() {
        return tableStrategy;
    }

    /**
     * Asks the model to query; the rows are updated later through lstnModel when the model reports
     * a change.
     */
    @Override
    @FXML
    public void refresh() {
        getModel().query(isLibPane());
    }
}

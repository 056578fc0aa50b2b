/*
 * Shows contract records in a paged table that is filtered by a search text and by one optional
 * extra filter chosen in cmbFilter: by account ("1") or by market ("3"). initialize builds the
 * account and market CheckComboBoxes, in which the first item acts as "select all". Their
 * listeners keep that item in step with the others, rebuild the label text and the chosen account
 * ids, and re-run the search through listenerSearch. predicate calls premise for the extra filter
 * first and then matches the text. The state shared between the listeners and premise is
 * filterType, accIds and the two guard flags.
 */
package cms.tmx.query.margin.views.xt;

import javafx.beans.InvalidationListener;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.ObOrderRecord;
import cms.tmx.http.query.marginxt.XtOrderRecord;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.models.xt.ContractModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class ContractPart
        extends
        MxPagePart<XtOrderRecord, ObOrderRecord> {

    @FXML
    private TableView<ObOrderRecord> tableView;

    @FXML
    private TableColumn<ObOrderRecord, Number> orderQty;

    @FXML
    private TableColumn<ObOrderRecord, Number> lastQty;

    @FXML
    private TableColumn<ObOrderRecord, Number> orderAmount;

    @FXML
    private TableColumn<ObOrderRecord, Number> tradeAmount;

    @FXML
    private TableColumn<ObOrderRecord, Number> exFee;

    @FXML
    private TableColumn<ObOrderRecord, Number> annualInterestRate;

    @FXML
    private TableColumn<ObOrderRecord, Number> marginRate;

    @FXML
    private TableColumn<ObOrderRecord, Number> repayAmount;

    @FXML
    private TableColumn<ObOrderRecord, Number> fundRemain;

    @FXML
    private TableColumn<ObOrderRecord, Number> repayQty;

    @FXML
    private TableColumn<ObOrderRecord, Number> stkRemain;

    @FXML
    private TableColumn<ObOrderRecord, Number> feeRepay;

    @FXML
    private TableColumn<ObOrderRecord, Number> overdueFee;

    @FXML
    protected ComboBox<MxNode> cmbFilter;

    @FXML
    private TableColumn<ObOrderRecord, Number> puniFeeRepay;

    @FXML
    private TableColumn<ObOrderRecord, Number> feeSum;

    @FXML
    protected CheckComboBox<String> ccmbAccnt;

    @FXML
    protected Label lbAccnt;

    @FXML
    protected CheckComboBox<MxNode> ccmbMarket;

    @FXML
    protected Label lbMarket;

    /**
     * Empty means no extra filter. It is set from the raw value of the selected cmbFilter node.
     */
    protected String filterType = "";

    /**
     * Re-entry guard for the account listeners. It is false while the controls are built, so the
     * setup checks do not trigger the select-all logic, and it becomes true at the end of
     * initCheckComboBox.
     */
    protected boolean accFalg = false;

    protected boolean marketFalg = false;

    /**
     * Account ids taken from the checked items, meaning the part before "__". If the select-all
     * item is checked it adds "全部" itself, which premise treats as match-all.
     */
    protected Set<String> accIds = new HashSet<>();

    @Inject
    private IFundAccountService fundService;

    @Inject
    private ContractModel model;

    private static final Logger logger = LogManager.getLogger(ContractPart.class);

    @Inject
    private MxAlert alert;

    @Override
    @FXML
    protected void initialize() {
        // Empties the model's list before the base initialization. The filter controls are built
        // afterwards, because they need the injected fundService and the FXML controls.
        getList().clear();
        super.initialize();
        initCheckComboBox();
    }

    @Override
    protected boolean predicate(XtOrderRecord t) {
        // An empty text passes every record that premise accepts, because contains("") is true.
        String text = searchText.getText().trim();
        if (!premise(t)) {
            return false;
        }

        // 合约代码、合约名称
        if (t.getSecId().contains(text) || t.getSecName().contains(text)) {
            return true;
        }
        return false;
    }

    protected boolean premise(XtOrderRecord or) {
        // No filter type chosen, for example after the combo value is cleared, so every record
        // passes.
        if ("".equals(filterType)) {
            return true;
        }
        switch (filterType) {
            case ("1"):// 过滤账号
                // Passes only if "全部" is among the checked items or the record's investor id is
                // checked. With nothing checked, accIds is empty and every record fails.
                if (accIds.contains("全部") || accIds.contains(or.getInvestorId())) {
                    return true;
                }
                break;
            case ("3"):// 过滤市场
                // Read straight from the control on each call, unlike accounts, which use the
                // cached accIds.
                List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
                // 包含全部的情况直接返回true;
                for (MxNode mxNode : listMarket) {
                    if ("XALL".equals(mxNode.getRaw())) {
                        return true;
                    }
                }

                for (MxNode mktNode : listMarket) {
                    // Compares the node's raw code with the record's instrument market.
                    if (mktNode.getRaw().equals(or.getInstrument().getMarket())) {
                        return true;
                    }
                }
                break;

            // Any other filter type does not restrict the records.
            default:
                return true;
        }

        return false;
    }

    @FXML
    protected void refresh() {
        try {
            // Runs on the calling thread. The alert still goes through Platform.runLater, so it is
            // shown on the FX thread.
            model.query();
        }
        catch (Exception e) {
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,
                                                  e.getMessage()));
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }

    public void exportExcel() {
        List<XtOrderRecord> listExec = new ArrayList<>();
        // The snapshot is taken under a lock on the list, so the background export writes a fixed
        // set of records.
        synchronized (mxList.getList()) {
            listExec.addAll(mxList.getList());
        }
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listExec, "合约查询");
            }
            catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,
                                                      e.getMessage()));
            }
        });
    }

    protected void createTableView() {
        TableUtils.initValueFactory(tableView);
        // Quantity columns use NumberTableCell, and amount, fee and rate columns use
        // DoubleTableCell.
        orderQty.setCellFactory(column -> new NumberTableCell<ObOrderRecord>());
        lastQty.setCellFactory(column -> new NumberTableCell<ObOrderRecord>());
        orderAmount.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        tradeAmount.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        exFee.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        // 使用PriceCell 特殊处理年化利率
        annualInterestRate.setCellFactory(column -> new PriceCell());
        marginRate.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        repayAmount.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        fundRemain.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        repayQty.setCellFactory(column -> new NumberTableCell<ObOrderRecord>());
        stkRemain.setCellFactory(column -> new NumberTableCell<ObOrderRecord>());
        feeRepay.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        feeSum.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        puniFeeRepay.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
        overdueFee.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

        // The table shows only the current page of mxList.
        tableView.setItems(mxList.getPageList());

        tableView.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableView);

    }

    protected List<XtOrderRecord> getList() {
        return model.getList();
    }

    @Override
    protected MxModel getModel() {
        return model;
    }

    /**
     * Does nothing, so rows keep the order of the model's list.
     */
    public void defaultSort() {

    }

    protected void initCheckComboBox() {
        // Both check boxes must be filled before the filter combo is loaded, because selecting its
        // first entry re-runs the search, and premise reads these controls.
        initFilterAcc();
        initFilterMarket();

        MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
        // Entry "2" is removed from the shared filter-type list, which leaves the options premise
        // handles plus any that default to no filter.
        filterTypeNode.removeNode("2");
        cmbFilter.getItems().addAll(filterTypeNode.getNodes());
        cmbFilter.valueProperty().addListener(new ChangeListener<MxNode>() {
            @Override
            public void changed(ObservableValue<? extends MxNode> observable,
                                MxNode oldValue,
                                MxNode newValue) {
                // A cleared selection turns off the extra filter without re-running the search.
                MxNode newV = newValue;
                if (newV == null) {
                    filterType = "";
                    return;
                }
                filterType = newV.getRaw();
                // Shows only the control for the chosen filter. Other values leave the visibility
                // unchanged.
                switch (newV.getRaw()) {
                    case ("1"):
                        ccmbAccnt.setVisible(true);
                        lbAccnt.setVisible(true);
                        ccmbMarket.setVisible(false);
                        lbMarket.setVisible(false);
                        break;
                    case ("3"):
                        ccmbAccnt.setVisible(false);
                        lbAccnt.setVisible(false);
                        ccmbMarket.setVisible(true);
                        lbMarket.setVisible(true);
                        break;
                }
                listenerSearch.invalidated(null);
            }
        });
        // Selecting the first entry fires the listener above, which sets filterType and the
        // visibility before the first filter run.
        cmbFilter.getSelectionModel().select(0);
        listenerSearch.invalidated(null);

        // Only now do the check listeners start reacting, so the checkAll calls made during setup
        // did not run their select-all logic.
        accFalg = true;
        marketFalg = true;
    }

    // 筛选账号
    protected void initFilterAcc() {
        List<String> listAccnt = new LinkedList<>();
        // Index 0 is the select-all entry. Each account is shown as "investId__accountName", and
        // premise relies on that form when it splits.
        listAccnt.add("全部");
        fundService.getMarginFundAccountList()
                .forEach(fund -> {
                    listAccnt.add(new StringBuilder(String.valueOf(fund.getInvestId())).append("__")
                            .append(fund.getAccountName()).toString());
                });
        ccmbAccnt.getItems().addAll(listAccnt);

        ccmbAccnt.getCheckModel().checkAll();

        // Listeners go on the real accounts only (index 1 and up). Index 0 has its own listener
        // below.
        for (int i = 1; i < listAccnt.size(); i++) {
            ccmbAccnt.getItemBooleanProperty(i).addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable,
                                    Boolean oldValue,
                                    Boolean newValue) {
                    Boolean now = newValue;
                    if (accFalg) {
                        // The flag is cleared while the select-all box is changed here, so its
                        // listener does not in turn check or clear everything.
                        accFalg = false;
                        // Unchecking any account while "全部" is checked unchecks "全部".
                        if (!now && ccmbAccnt.getItemBooleanProperty(0).get()) {
                            ccmbAccnt.getItemBooleanProperty(0).set(false);
                        }
                        // When an account is checked and only one item is left unchecked (that
                        // must be "全部"), "全部" is checked too. For example, with four items and
                        // three checked, 4 − 3 = 1.
                        if (now &&
                                ccmbAccnt.getItems()
                                        .size() -
                                        ccmbAccnt.getCheckModel()
                                                .getCheckedItems()
                                                .size() == 1) {
                            ccmbAccnt.getItemBooleanProperty(0).set(true);
                        }
                        listenerSearch.invalidated(null);
                        accFalg = true;
                    }
                }
            });
        }

        ccmbAccnt.getItemBooleanProperty(0).addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                                Boolean oldValue,
                                Boolean newValue) {
                Boolean now = newValue;
                // A null value is ignored so it cannot be unboxed.
                if (now == null) {
                    return;
                }

                if (accFalg) {
                    accFalg = false;
                    // Checking "全部" checks every account and unchecking it clears them all. The
                    // guard stops the per-account listeners from reacting to each of those
                    // changes.
                    if (now) {
                        ccmbAccnt.getCheckModel().checkAll();
                    } else {
                        ccmbAccnt.getCheckModel().clearChecks();
                    }
                    listenerSearch.invalidated(null);
                    accFalg = true;
                }
            }
        });

        // Not guarded by accFalg, so it also runs during setup. It is the only place that fills
        // the label and accIds.
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains("全部")) {
                // Strips the brackets from the list's toString. For example, "[1__A, 2__B]"
                // becomes "1__A, 2__B".
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));

            accIds.clear();
            for (String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
                // "123__A" gives "123". "全部" has no "__" and stays "全部".
                accIds.add(id.split("__")[0]);
            }
        });
        // Checks all again now that the listener above is attached. Until the checked list changes
        // after that point, the label and accIds stay empty.
        ccmbAccnt.getCheckModel().checkAll();

    }

    // 筛选市场
    protected void initFilterMarket() {
        // Same pattern as the accounts, with node 0 of the market code list as the select-all
        // entry. premise, however, recognises "all" by the raw value "XALL".
        MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
        ccmbMarket.getItems().addAll(marketNode.getNodes());

        ccmbMarket.getCheckModel().checkAll();
        // The label listener compares against this node to decide whether to show "全部".
        final MxNode nodeAll = marketNode.getNodes().get(0);

        for (int i = 1; i < marketNode.getNodes().size(); i++) {
            ccmbMarket.getItemBooleanProperty(i).addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable,
                                    Boolean oldValue,
                                    Boolean newValue) {
                    Boolean now = newValue;
                    // Guarded like the account listeners: unchecking a market clears the
                    // select-all box, and checking the last unchecked market sets it.
                    if (marketFalg) {
                        marketFalg = false;
                        if (!now && ccmbMarket.getItemBooleanProperty(0).get()) {
                            ccmbMarket.getItemBooleanProperty(0).set(false);
                        }
                        if (now &&
                                ccmbMarket.getItems()
                                        .size() -
                                        ccmbMarket.getCheckModel()
                                                .getCheckedItems()
                                                .size() == 1) {
                            ccmbMarket.getItemBooleanProperty(0).set(true);
                        }
                        listenerSearch.invalidated(null);
                        marketFalg = true;
                    }
                }
            });
        }

        ccmbMarket.getItemBooleanProperty(0).addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                                Boolean oldValue,
                                Boolean newValue) {
                Boolean now = newValue;
                if (now == null) {
                    return;
                }

                // Checking or clearing node 0 checks or clears every market. The flag keeps the
                // per-market listeners quiet meanwhile.
                if (marketFalg) {
                    marketFalg = false;
                    if (now) {
                        ccmbMarket.getCheckModel().checkAll();
                    } else {
                        ccmbMarket.getCheckModel().clearChecks();
                    }
                    listenerSearch.invalidated(null);
                    marketFalg = true;

                }
            }
        });
        // Only updates the label and tooltip. premise reads the checked markets directly, so no
        // cached set is kept.
        ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains(nodeAll)) {
                // The label shows each checked node's toString, without the list brackets.
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbMarket.setText(accStr);
            lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
        });
        ccmbMarket.getCheckModel().checkAll();
    }

    // 按四位小数显示的TableCell
    private class PriceCell
            extends
            DoubleTableCell<ObOrderRecord> {
        /**
         * Number of decimal places passed to StringUtils.toStr.
         */
        int scale = 4;

        @Override
        public void updateItem(Number item,
                               boolean empty) {
            // super.updateItem runs first, then its text is replaced whenever the cell is not
            // empty.
            super.updateItem(item, empty);
            if (!empty) {
                // Cells that have no row or no row item keep the text set by DoubleTableCell.
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

}

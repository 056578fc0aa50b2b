/*
 * Shows a filterable table of positions for the selected fund accounts, with summary labels
 * totalled from the rows currently shown. Rows come from the injected model. Its change
 * notification, a search-text edit, or a change in the account check box makes mlist rebuild the
 * visible list through the predicate pd, then the summary labels are recomputed. The account check
 * box has a "全部" item at index 0 that checks or clears every account. The flag accFalg stops
 * listeners that change checks from setting each other off. The table can also be exported to
 * Excel or copied with its headers.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.PosStatus;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.model.NeeqPositionModel;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.utils.CurrencyUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.INewRefMng;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class NeeqPositionPart extends MxPart {
    @FXML
    private TableView<ObPosition> tablePosition;

    @FXML
    private TableColumn<ObPosition, String> securityId;// 证券代码
    @FXML
    private TableColumn<ObPosition, String> securityName;// 证券名称
    @FXML
    private TableColumn<ObPosition, String> securitySubType;// 细分证券
    @FXML
    private TableColumn<ObPosition, String> securityGroup;// 证券分组
    @FXML
    private TableColumn<ObPosition, String> unit;// 单位
    @FXML
    private TableColumn<ObPosition, String> stockType;// 持股类型
    @FXML
    private TableColumn<ObPosition, String> investorId;// 账户切割
    @FXML
    private TableColumn<ObPosition, String> investorName;// 账户代码
    @FXML
    private TableColumn<ObPosition, String> inverstorSecId;// 客户证券代码
    @FXML
    private TableColumn<ObPosition, String> currencyId;
    @FXML
    private TableColumn<ObPosition, MxNode> market;

    @FXML
    private TableColumn<ObPosition, Number> posQty; // 数量
    @FXML
    private TableColumn<ObPosition, Number> secAvail;// 可用
    @FXML
    private TableColumn<ObPosition, Number> cost;// 成本
    @FXML
    private TableColumn<ObPosition, Number> nowPrice;// 现价
    @FXML
    private TableColumn<ObPosition, Number> holdCostAmt;// 买入成本
    @FXML
    private TableColumn<ObPosition, Number> marketValue;// 市值
    @FXML
    private TableColumn<ObPosition, Number> buyCost;// 买入成本
    @FXML
    private TableColumn<ObPosition, Number> buyInQty;// 累计买入数量
    @FXML
    private TableColumn<ObPosition, Number> sellOutQty;// 累计卖出数量
    @FXML
    private TableColumn<ObPosition, Number> percent; // 仓位占比
    @FXML
    private TableColumn<ObPosition, Number> floatPnl;// float

    // 查询条件
    @FXML
    private TextField searchText;
    @FXML
    protected CheckComboBox<FundAccount> ccmbAccnt;

    @FXML
    private Label lbAccnt, lbPosiQty, lbPosiAmt, lbCapital, lbFloatPL, lbRealPl, lbTotalPl, lbNum;

    @Inject
    private NeeqPositionModel model;
    @Inject
    private MxAlert alert;
    @Inject
    private INewRefMng refMng;
    @Inject
    protected IFundAccountService fundService;

    /**
     * Export failures are written to this logger before the user is alerted.
     */
    private final Logger logger = LogManager.getLogger(NeeqPositionPart.class);
    // 组合查询条件过滤
    protected FundAccount fundAll = new FundAccount();
    /**
     * Investor ids of the checked accounts, rebuilt by the checked-items listener. pd rejects any
     * row whose investor id is not in this set, so nothing is shown until it is filled.
     */
    protected Set<String> accIds = new HashSet<>();
    /**
     * Re-entrancy guard for the check box listeners. It is false while a listener is changing
     * checks, so the listeners on the other items ignore those changes.
     */
    protected boolean accFalg = false;

    private MxList<ObPosition> mlist = new MxList<>();
    /**
     * A row passes only if its investor id is checked. A row with no instrument or security id
     * then passes whatever the search text is. Otherwise it passes when the uppercased code
     * contains the trimmed, uppercased text, or the symbol contains it as stored. An empty search
     * passes every checked row.
     */
    private Predicate<ObPosition> pd = t -> {
        if (!accIds.contains(t.getInvestorId())) {
            return false;
        }

        String text = searchText.getText().trim().toUpperCase();
        if (t.getInstrument() == null || t.getInstrument().getSecurityId() == null) {
            return true;
        }
        String code = t.getInstrument().getSecurityId().toUpperCase();
        String name = t.getInstrument().getSymbol();
        // 证券代码和证券名称
        if (code.contains(text) || (name != null && name.contains(text))) {
            return true;
        }

        return false;
    };

    // listener
    private InvalidationListener lstnModel = ob -> {
        // A model change uses update, while a search or account change uses filter. Both recompute
        // the summary labels from the visible rows only. Only this path also refreshes the table
        // so that changed values in existing rows are redrawn. The model calls it from its own
        // thread; the table and labels change on the FX thread.
        Platform.runLater(() -> {
            mlist.update(model.getList(), pd);
            lstnExtendOperation(mlist.getList());
            tablePosition.refresh();
        });
    };

    // 搜索、过滤
    private InvalidationListener lstnSearch = ob -> {
        // Runs on the caller's thread, which is the FX thread for text edits and check box clicks,
        // so no runLater is needed here.
        mlist.filter(model.getList(), pd);
        lstnExtendOperation(mlist.getList());
    };

    @FXML
    private void initialize() {
        // Listeners are attached before the first query, so its result reaches the table through
        // lstnModel.
        searchText.textProperty().addListener(lstnSearch);
        model.changedProperty().addListener(lstnModel);
        createTable();

        // The account filter is set up after the query starts. Rows that arrive before accIds is
        // filled are filtered out until the next filter pass.
        model.initQuery();
        // 初始化账户筛选
        initPosFilterAcc();
    }

    @PreDestroy
    private void preDestroy() {
        // Detaches from the model so a long-lived model does not keep calling into this disposed
        // view.
        searchText.textProperty().removeListener(lstnSearch);
        model.changedProperty().removeListener(lstnModel);
    }

    /**
     * 初始化持仓账户过滤
     */
    private void initPosFilterAcc() {
        // Both the display id and the invest id are "全部", so the sentinel also renders as "全部"
        // through the converter.
        fundAll.setExtAccntId("全部");
        fundAll.setInvestId("全部");

        // The sentinel must be added first: ccmbAccntLis treats index 0 as "全部" and indexes 1
        // onward as accounts.
        ccmbAccnt.getItems().add(fundAll);
        ccmbAccnt.getItems().addAll(fundService.getNeeqFundAccountList());

        ccmbAccnt.setConverter(new FundAccountStringConverter());
        // Accounts are checked before the listeners exist and while accFalg is false, so this does
        // not trigger the all/none logic.
        ccmbAccnt.getCheckModel().checkAll();

        // Item listeners are attached only to the items present now, so this must run after the
        // account list is loaded.
        ccmbAccntLis();

        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener)(ob -> {
            List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            // Label text is "全部" when the sentinel is checked. Otherwise it is each checked
            // account as investId__accountName joined by commas. For example, two accounts give
            // "A1__x,A2__y" once the trailing comma is cut.
            String accStr = "全部";
            if (!listItem.contains(fundAll)) {
                accStr = "";
                for (FundAccount fundAccount : listItem) {
                    if (fundAccount != null)
                        accStr += fundAccount.getInvestId() + "__" + fundAccount.getAccountName() + ",";
                }
                if (!StringUtils.isEmpty(accStr)) {
                    accStr = accStr.substring(0, accStr.length() - 1);
                }
            }

            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));

            accIds.clear();
            for (FundAccount fundAcc : ccmbAccnt.getCheckModel().getCheckedItems()) {
                accIds.add(fundAcc.getInvestId());
            }
        }));

        ccmbAccnt.getCheckModel().checkAll();
        // Only from here on do the item listeners react to user clicks.
        accFalg = true;
    }

    void ccmbAccntLis() {
        // Starts at 1 to skip the "全部" sentinel, which gets its own listener below.
        for (int i = 1; i < ccmbAccnt.getItems().size(); i++) {
            ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener)(ob, old, now) -> {
                Boolean newValue = (Boolean)now;
                if (accFalg) {
                    // Cleared first, so that the change made to item 0 below does not run item 0's
                    // own listener and check or clear every account.
                    accFalg = false;
                    if (!newValue) {
                        if (ccmbAccnt.getItemBooleanProperty(0).get())
                            ccmbAccnt.getItemBooleanProperty(0).set(false);
                    }

                    // If exactly one item is left unchecked after this check, it is the sentinel,
                    // so it is checked too. For example, with 4 items (sentinel plus 3 accounts),
                    // checking the third account leaves 4 − 3 = 1.
                    if (newValue
                        && (ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1)) {
                        ccmbAccnt.getItemBooleanProperty(0).set(true);
                    }
                    // Reapplies the filter directly, since the search-text listener only fires on
                    // text edits.
                    lstnSearch.invalidated(null);
                    accFalg = true;
                }
            });
        }

        ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener)(ob, old, now) -> {
            Boolean newValue = (Boolean)now;
            // A null new value is ignored rather than treated as unchecked.
            if (newValue == null)
                return;

            if (accFalg) {
                accFalg = false;
                // Checking the sentinel checks every account; unchecking it clears every check,
                // which leaves accIds empty and the table blank.
                if (newValue)
                    ccmbAccnt.getCheckModel().checkAll();
                else
                    ccmbAccnt.getCheckModel().clearChecks();
                lstnSearch.invalidated(null);
                accFalg = true;
            }
        });
    }

    private void createTable() {
        // 证券代码
        securityId.setCellValueFactory(data -> new SimpleStringProperty(
            data.getValue().getInstrument() == null ? null : data.getValue().getInstrument().getSecurityId()));
        // 证券名称
        securityName.setCellValueFactory(data -> new SimpleStringProperty(
            data.getValue().getInstrument() == null ? null : data.getValue().getInstrument().getSymbol()));
        // 细分证券
        securitySubType.setCellValueFactory(data -> {
            if (data.getValue().getInstrument() == null)
                return new SimpleStringProperty();
            // The sub-type is looked up by security type, market and security id. A missing
            // instrument or reference item shows an empty cell.
            RefItem item = refMng.getItem(data.getValue().getInstrument().getSecurityType(),
                data.getValue().getInstrument().getMarket(), data.getValue().getInstrument().getSecurityId());
            if (item != null) {
                return new SimpleStringProperty(item.getSubSecurityType());
            } else
                return new SimpleStringProperty();
        });
        // 证券分组
        securityGroup.setCellValueFactory(data -> {
            if (data.getValue().getInstrument() == null)
                return new SimpleStringProperty();
            // Same lookup as the sub-type column, but shows the reference item's level info as the
            // group.
            RefItem item = refMng.getItem(data.getValue().getInstrument().getSecurityType(),
                data.getValue().getInstrument().getMarket(), data.getValue().getInstrument().getSecurityId());
            if (item != null) {
                return new SimpleStringProperty(item.getLevelInfo());
            } else
                return new SimpleStringProperty();
        });
        /*
         * 现价
         */
        nowPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getNowPrice()));
        /** 单位 */
        unit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
        // 原币货币ID
        currencyId.setCellValueFactory(data -> data.getValue().getInstrument() == null ? new SimpleStringProperty()
            : new SimpleStringProperty(CurrencyUtils.getMarketNameById(data.getValue().getInstrument().getCurrencyId())));
        // 市场
        market.setCellValueFactory(data -> data.getValue().getInstrument() == null ? new SimpleObjectProperty<MxNode>()
            : new SimpleObjectProperty<MxNode>(new MxNode().load("market_code", data.getValue().getInstrument().getMarket())));
        /*
         * 账户切割
         */
        investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        /*
         * 账户代码
         */
        investorName.setCellValueFactory(data -> data.getValue().investorNameProperty());
        /*
         * 客户证券代码
         */
        inverstorSecId.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
        /*
         * 数量
         */
        posQty.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getSecBalance()));
        // 可用
        secAvail.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getSecAvail()));
        // 仓位占比
        percent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPercent()));
        /*
         * 成本
         */
        cost.setCellValueFactory(data -> data.getValue().costProperty());
        cost.setCellFactory(column -> new PriceCell());
        // 买入成本
        holdCostAmt.setCellValueFactory(data -> data.getValue().holdCostAmtProperty());
        holdCostAmt.setCellFactory(column -> new PriceCell());
        /*
         * 市值
         */
        marketValue.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getMarketValue()));
        /*
         * 成本均价
         */
        buyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
        buyCost.setCellFactory(column -> new BuyCostCell());

        // 浮动盈亏
        floatPnl.setCellValueFactory(data -> data.getValue().floatPnlProperty());

        stockType.setCellValueFactory(data -> new SimpleStringProperty(PosStatus.getDes(data.getValue().getStatus())));
        // 累计买入
        buyInQty.setCellValueFactory(data -> data.getValue().buyInQtyProperty());
        // 累计卖出
        sellOutQty.setCellValueFactory(data -> data.getValue().sellOutQtyProperty());

        /*
         * table cell类型
         */
        posQty.setCellFactory(column -> new DoubleTableCell());
        secAvail.setCellFactory(column -> new DoubleTableCell());
        cost.setCellFactory(column -> new DoubleTableCell());
        holdCostAmt.setCellFactory(column -> new DoubleTableCell());
        marketValue.setCellFactory(column -> new DoubleTableCell());
        // 成本均价
        buyCost.setCellFactory(column -> new BuyCostCell());
        // 浮盈盈亏
        floatPnl.setCellFactory(column -> new DoubleTableCell());
        // 仓位占比
        percent.setCellFactory(column -> new DoubleTableCell());

        // 默认排序 证券ID
        tablePosition.setPlaceholder(new Label());
        // Sorts the list's current contents by security id, ascending. The table is then given
        // this same list, so changes mlist makes to it show in the table.
        mlist.getList().sort((o1, o2) -> o1.getInstrument().getSecurityId().compareTo(o2.getInstrument().getSecurityId()));
        tablePosition.setItems(mlist.getList());
    }

    /**
     * 扩展操作
     * 
     * @param list
     */
    public void lstnExtendOperation(List<ObPosition> list) {
        long posiQty = 0;
        double posiAmt = 0;
        // 资产
        double capital = 0;
        // 浮动盈亏
        double floatPl = 0;
        // 实现盈亏
        double realPl = 0;
        // 总盈亏
        double totalPl = 0;

        for (ObPosition posi : list) {

            posiQty += posi.getSecBalance();
            capital += posi.getMarketValue();
            floatPl += posi.getFloatPnl();
            realPl += posi.getRealPnl();
            totalPl += posi.getTotalProfit();
            posiAmt += posi.getHoldCostAmt();
        }
        // 持仓数量
        lbPosiQty.setText(StringUtils.toThousands(posiQty));
        // 持仓金额
        lbPosiAmt.setText(StringUtils.toThousands(posiAmt, 2));
        // 资产
        lbCapital.setText(StringUtils.toThousands(capital, 2));
        // 浮动盈亏
        lbFloatPL.setText(StringUtils.toThousands(floatPl, 2));
        // 持仓数量
        lbNum.setText(StringUtils.toThousands(list.size()));
    }

    @FXML
    public void refresh() {
        // Results come back through the model's changed property, which runs lstnModel to refresh
        // the table.
        model.query();
    }

    @FXML
    public void exportExcel() {
        try {
            // Exports the table as it is displayed, under the sheet/file title "持仓查询".
            ExcelUtils.writeExcel(this.tablePosition, "持仓查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            // Any failure is logged and shown as an error alert with the exception message, not
            // rethrown.
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tablePosition);
    }

    /*
     * 成本
     */
    protected class PriceCell extends DoubleTableCell<ObPosition> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells keep what the superclass set and skip the reference lookup.
            if (empty)
                return;

            if (getTableRow() == null || getTableRow().getItem() == null)
                return;

            ObPosition posi = ObPosition.class.cast(getTableRow().getItem());

            // Looked up by the row's security type, raw market code and security id, unlike the
            // columns above, which read them from the instrument.
            RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
            if (refItem != null)
                scale = refItem.getScale() + 1;

            setText(StringUtils.toStr(item.doubleValue(), scale));
        }
    }

    // 买入成本
    private class BuyCostCell extends DoubleTableCell<ObPosition> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {

                // Rows not yet attached to a table row keep the superclass's text.
                if (getTableRow() == null || getTableRow().getItem() == null)
                    return;

                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Shows the value in a styled label rather than as cell text, coloured by sign: rise above
     * zero, fall below zero, even at zero.
     */
    public class YieldTableCell<S> extends TableCell<S, Number> {

        /**
         * Two fixed decimals with thousands grouping. For example, 1234.5 shows as "1,234.50" and
         * -0.004 as "-0.00".
         */
        private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");
        private Label label;

        private YieldTableCell() {
            label = new Label();

            // The "priceTag" style class is added once, when the cell is created; updates only
            // change the text and the rise/fall/even styling.
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (item != null) {
                    double value = item.doubleValue();
                    label.setText(sDFPrice.format(item));
                    if (value > 0) {
                        CssUtils.makeRise(label);
                    } else if (value < 0) {
                        CssUtils.makeFall(label);
                    } else if (value == 0) {
                        CssUtils.makeEven(label);
                    }
                } else {
                    label.setText("");
                    setGraphic(null);
                    setText(null);
                }
            } else {
                label.setText("");
                setGraphic(null);
                setText(null);
            }
            setGraphic(label);

        }

    }
}

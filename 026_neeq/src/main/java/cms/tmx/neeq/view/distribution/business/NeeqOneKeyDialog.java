/*
 * Shows a table of NEEQ issues for one-click subscription, with editable price and quantity and
 * two combo boxes per row for the fund account and the securities account. When OK is pressed, it
 * sends one subscription entrust for each selected row. initialize runs initMap before createTable
 * because the combo cell factories read the account maps that initMap fills. The fund-account
 * combo's listener rebuilds the row's securities-account options and selects the first one through
 * the combo that setSecAccntCombobox stored in box. Each row's send outcome is recorded in result.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.IssueInfoItem;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.factory.NeeqSingleEntrustFactory;
import cms.tmx.neeq.model.NeeqAccntAggreementQueryModel;
import cms.tmx.query.current.models.CcsAccountMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 新三板一键申购对话框
 */
public class NeeqOneKeyDialog extends DialogObj {
    /**
     * Shows the rows of list; the checkbox column writes each row's selected flag, which isOK
     * filters on.
     */
    @FXML
    private TableView<IssueInfoItem> tableItems;

    /**
     * 是否选中
     */
    @FXML
    private TableColumn<IssueInfoItem, Boolean> select;
    /**
     * 申购代码
     */
    @FXML
    private TableColumn<IssueInfoItem, String> issueId;
    /**
     * 证券代码
     */
    @FXML
    private TableColumn<IssueInfoItem, String> securityId;
    /**
     * 证券简称
     */
    @FXML
    private TableColumn<IssueInfoItem, String> securityName;
    /**
     * 申购生效价格
     */
    @FXML
    private TableColumn<IssueInfoItem, String> effectivePrice;
    /**
     * 申购数量范围
     */
    @FXML
    private TableColumn<IssueInfoItem, String> qtyRange;
    /**
     * 申购首日
     */
    @FXML
    private TableColumn<IssueInfoItem, String> startDate;
    /**
     * 产品状态
     */
    @FXML
    private TableColumn<IssueInfoItem, String> tradeStatus;
    /**
     * 申购查询状态
     */
    @FXML
    private TableColumn<IssueInfoItem, String> inquireStatus;
    /**
     * 申购价格
     */
    @FXML
    private TableColumn<IssueInfoItem, Number> price;
    /**
     * 申购数量
     */
    @FXML
    private TableColumn<IssueInfoItem, Number> qty;
    /**
     * 流通股份
     */
    @FXML
    private TableColumn<IssueInfoItem, Number> outstandingShare;
    /**
     * 资金账户
     */
    @FXML
    private TableColumn<IssueInfoItem, ComboBox<FundAccount>> accnt;
    /**
     * 证券账户
     */
    @FXML
    private TableColumn<IssueInfoItem, ComboBox<String>> secAccnt;

    /**
     * Supplies the NEEQ fund accounts that every fund-account combo starts from.
     */
    @Inject
    protected IFundAccountService fundApi;

    /**
     * Gives the fund-to-securities account map read by initMap and resolves a securities account
     * from an investor securities id and market in isOK.
     */
    @Inject
    protected CcsAccountMap accMng;

    /**
     * Answers the authority checks behind checkAuth, which decide which accounts appear as combo
     * options.
     */
    @Inject
    protected NeeqAccntAggreementQueryModel agreementModel;

    /**
     * Builds the entrust objects that isOK fills in and sends.
     */
    @Inject
    protected NeeqSingleEntrustFactory ef;

    private static final Logger logger = LogManager.getLogger(NeeqOneKeyDialog.class);

    /**
     * 可申购的证券列表
     */
    private ObservableList<IssueInfoItem> list = FxUtils.newList();
    /**
     * 开通新三板的资金账户/证券账户映射表
     */
    private Map<CcsFundAccount, List<SecAccount>> neeqOriginAccountMap = new HashMap<>();
    /**
     * 切换投资者重新设置证券账号,更新投资者账户下的证券账号
     */
    private Map<String, List<SecAccount>> map = new HashMap<>();
    /**
     * 切换投资者重新设置证券账号,更新界面下拉框的证券账号
     */
    private Map<String, ComboBox<String>> box = new HashMap<>();
    /**
     * 操作返回结果
     */
    private Result result = new Result();

    /**
     * 界面初始化
     */
    @FXML
    public void initialize() {
        // If initMap throws, createTable is skipped, so the columns get no factories and the table
        // is never given list.
        try {
            initMap();
            createTable();
        } catch (MException e) {
            // The error is only logged and the dialog still opens.
            logger.error(e, e);
        }
    }

    /**
     * 对选中的记录逐条发送申购委托
     */
    @Override
    protected boolean isOK(ButtonType bt) {
        // Only rows ticked in the checkbox column are sent, in table order.
        List<IssueInfoItem> list = tableItems.getItems().stream().filter(item -> item.isSelected())
                .collect(Collectors.toList());
        for (IssueInfoItem issueInfoItem : list) {
            try {
                // A row with no fund account, or with no NEEQ securities account for its investor
                // securities id, throws here; the catch below logs it, records a failure and moves
                // on to the next row.
                NewCcsSingleEntrust en = createEntrust(issueInfoItem.getAccnt().getNewCashAccntId(),
                        accMng.getSecAcc(issueInfoItem.getInvestorsecId(), "NEEQ").getExtSecAccntId());
                en.setFundAccount(issueInfoItem.getAccnt());
                en.setSecAccount(accMng.getSecAcc(issueInfoItem.getInvestorsecId(), "NEEQ"));
                en.setInvestorId(issueInfoItem.getAccnt().getInvestId());
                en.setInvestorSecId(issueInfoItem.getInvestorsecId());
                // Side, market, level, market indicator, application id, market group and order
                // type are the same fixed values for every row; only the accounts, quantity, price
                // and security fields come from the row.
                en.setSide("201");
                // The quantity is read as a Double and longValue drops any fraction, so 1000.7 is
                // sent as 1000.
                en.setQuantity((new Double(issueInfoItem.getQty())).longValue());
                en.setMarket("NEEQ");
                en.setSecType(issueInfoItem.getSecurityType());
                en.setLevelInfo("精选层");
                en.setPrice(issueInfoItem.getPrice());
                en.setMarketIndicate("COMMON_ISSUE");
                en.setApplId("800");
                en.setMarketGroup("CCS");
                en.setOrderType(50);
                en.setSecInstrument(issueInfoItem.getIssueId());
                en.setSec(issueInfoItem.getSecurityId());
                en.setSecName(issueInfoItem.getSecurityName());
                // result is told of each row's outcome: true once this send returns, false when
                // any step above throws.
                en.newApplyForThePurchase();
                result.operate(true);
            } catch (Exception | MException e) {
                logger.error(e, e);
                result.operate(false);
            }
        }
        // Returns true whatever the per-row outcomes were; failures show only in result and the
        // log.
        return true;

    }

    /**
     * 对账户结果集进行筛选,选出开通新三板的资金账户及其证券账户.
     * 
     * @throws MException
     *             获取业务数据异常
     */
    private void initMap() throws MException {
        // Keeps only fund accounts with NEEQ enabled and replaces the initial empty map with the
        // filtered one.
        neeqOriginAccountMap = accMng.getAccountMap().entrySet().stream()
                .filter((entry -> entry.getKey().isNeeqEnable())).collect(
                        Collectors.toMap(Map.Entry::getKey,
                                Map.Entry::getValue));
        // Re-keys the same securities-account lists by investor id; if two fund accounts share an
        // investor id, the one iterated later overwrites the other.
        for (Map.Entry<CcsFundAccount, List<SecAccount>> item : neeqOriginAccountMap.entrySet()) {
            map.put(item.getKey().getInvestId(), item.getValue());
        }
    }

    /**
     * 业务table表构建
     */
    protected void createTable() {
        TableUtils.isCheckBox(select);
        issueId.setCellValueFactory(data -> data.getValue().issueIdProperty());
        securityId.setCellValueFactory(data -> data.getValue().securityIdProperty());
        securityName.setCellValueFactory(data -> data.getValue().securityNameProperty());
        startDate.setCellValueFactory(data -> data.getValue().startDateProperty());
        effectivePrice.setCellValueFactory(data -> data.getValue().effectivePriceProperty());
        qtyRange.setCellValueFactory(data -> data.getValue().qtyRangeProperty());
        price.setCellValueFactory(data -> data.getValue().priceProperty());
        qty.setCellValueFactory(data -> data.getValue().qtyProperty());
        outstandingShare.setCellValueFactory(data -> data.getValue().outstandingShareProperty());
        tradeStatus.setCellValueFactory(data -> data.getValue().tradeStatusProperty());
        inquireStatus.setCellValueFactory(data -> data.getValue().iqueryStatusProperty());
        // Reads the row's selected property by name, which is what the checkbox edits.
        select.setCellValueFactory(new PropertyValueFactory<>("selected"));
        // Each call builds a new combo box and new bindings for the row, so the row's properties,
        // not the combo, hold the chosen values.
        accnt.setCellValueFactory(data -> setCombobox(data));
        secAccnt.setCellValueFactory(data -> setSecAccntCombobox(data));
        price.setCellFactory(data -> new EditTableCell(2));
        qty.setCellFactory(data -> new EditTableCell(1));
        outstandingShare.setCellFactory(data -> new DoubleTableCell(2));
        tableItems.setItems(list);
        tableItems.setEditable(true);
        // An empty label replaces the default placeholder text when there are no rows.
        tableItems.setPlaceholder(new Label());
    }

    /**
     * 下拉框初始化,资金账户通过投资者代码适配
     */
    private ReadOnlyObjectWrapper<ComboBox<FundAccount>> setCombobox(
            TableColumn.CellDataFeatures<IssueInfoItem, ComboBox<FundAccount>> data) {
        ComboBox<FundAccount> cmbAccnt = new ComboBox<>();
        IssueInfoItem item = data.getValue();
        List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
        for (FundAccount fundAccount : fundAccountList) {
            // A row with no account yet takes the first fund account whose investor id matches,
            // before the combo box is built and bound, so the binding starts from that value.
            if (item.getAccnt() == null && fundAccount.getInvestId().equals(item.getInvestorId())) {
                item.setAccnt(fundAccount);
                break;
            }
        }
        // Offers only fund accounts that appear in the NEEQ map and have at least one NEEQ
        // securities account passing checkAuth; the break adds each fund account once.
        List<FundAccount> datas = new LinkedList<>();
        for (FundAccount fundAccount : fundAccountList) {
            List<SecAccount> datasSec = neeqOriginAccountMap.get(fundAccount);
            if (datasSec != null) {
                for (SecAccount secAccount : datasSec) {
                    if ("NEEQ".equals(secAccount.getExchange().getRaw())) {
                        if (checkAuth(fundAccount, secAccount)) {
                            datas.add(fundAccount);
                            break;
                        }
                    }
                }
            }
        }
        cmbAccnt.setItems(FXCollections.observableList(datas));
        // The two-way binding writes the user's choice into the row's account and shows a preset
        // account, including the default chosen above.
        cmbAccnt.valueProperty().bindBidirectional(item.accntProperty());
        // Rows that may not change their account get a disabled combo that just shows the bound
        // value.
        if (!item.isAccntUpdate()) {
            cmbAccnt.setDisable(true);
        } else {
            // A right click closes the popup instead of leaving it open.
            cmbAccnt.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
                if (MouseButton.SECONDARY.equals(e.getButton())) {
                    cmbAccnt.hide();
                }
            });
            cmbAccnt.getSelectionModel().selectedItemProperty()
                    .addListener((change, old, now) -> {
                        // An investor id with no entry in map leaves the current
                        // securities-account options untouched.
                        List<SecAccount> items = map.get(now.getInvestId());
                        if (items == null) {
                            return;
                        }
                        // Rebuilds the options from scratch: NEEQ accounts only, no repeats, and
                        // each checked against the row's current fund account.
                        item.getListSecAccnt().clear();
                        for (SecAccount secAccount : items) {
                            if ("NEEQ".equals(secAccount.getExchange().getRaw())) {
                                if (!item.getListSecAccnt()
                                        .contains(secAccount.getInverstorSecId())) {
                                    if (item.getAccnt() != null) {
                                        if (checkAuth(item.getAccnt(), secAccount)) {
                                            item.getListSecAccnt()
                                                    .add(secAccount
                                                            .getInverstorSecId());
                                        }
                                    }
                                }
                            }
                        }
                        // box is keyed by issue id and filled by setSecAccntCombobox, so a later
                        // registration for the same issue id replaces the earlier combo; selecting
                        // index 0 makes the first allowed securities account the row's value.
                        if (box.get(item.getIssueId()).getItems().size() > 0) {
                            box.get(item.getIssueId()).getSelectionModel().select(0);
                        }
                    });

        }
        return new ReadOnlyObjectWrapper<>(cmbAccnt);
    }

    /**
     * 查询权限
     * 
     * @param fundAccount
     *            资金账户
     * @param secAccount
     *            证券账户
     * @return true/false
     */
    private boolean checkAuth(FundAccount fundAccount, SecAccount secAccount) {
        // Allows a pair when the agreement model accepts it for any of the fixed authority codes
        // in this list.
        List<Integer> authList = Arrays.asList(1, 4, 5);
        return agreementModel.checkAuth(fundAccount, secAccount, authList);
    }

    /**
     * 证券账户下拉框根据资金账户变化
     * 
     * @param data
     *            表格行数据
     * @return 证券账户下拉框
     */
    private ReadOnlyObjectWrapper<ComboBox<String>> setSecAccntCombobox(
            TableColumn.CellDataFeatures<IssueInfoItem, ComboBox<String>> data) {
        ComboBox<String> ccmSecAccnt = new ComboBox<>();
        IssueInfoItem item = data.getValue();
        // Only rows whose account may change register their combo in box and build options from
        // the investor's accounts.
        if (item.isAccntUpdate()) {
            box.put(item.getIssueId(), ccmSecAccnt);
            // Uses the row's own investor id; if the row has no fund account yet, no options are
            // added here and the fund-account listener fills them later.
            List<SecAccount> list = map.get(item.getInvestorId());
            if (list != null) {
                for (SecAccount secAccount : list) {
                    if ("NEEQ".equals(secAccount.getExchange().getRaw())) {
                        if (!item.getListSecAccnt().contains(secAccount.getInverstorSecId())) {
                            if (item.getAccnt() != null) {
                                if (checkAuth(item.getAccnt(), secAccount)) {
                                    item.getListSecAccnt().add(secAccount.getInverstorSecId());
                                }
                            }
                        }
                    }
                }
            }
            // The combo uses the row's own list object, so the listener's clear-and-add in
            // setCombobox shows up in this combo at once.
            ccmSecAccnt.setItems(item.getListSecAccnt());
            ccmSecAccnt.valueProperty().bindBidirectional(item.investorsecIdProperty());
            ccmSecAccnt.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
                if (MouseButton.SECONDARY.equals(e.getButton())) {
                    ccmSecAccnt.hide();
                }
            });
        } else {
            // Locked rows get a disabled combo whose single option is the row's existing
            // securities id.
            ccmSecAccnt.setDisable(true);
            ObservableList<String> list = FxUtils.newList();
            list.add(item.getInvestorsecId());
            ccmSecAccnt.setItems(list);
            ccmSecAccnt.valueProperty().bindBidirectional(item.investorsecIdProperty());
        }
        return new ReadOnlyObjectWrapper<>(ccmSecAccnt);
    }

    /**
     * Callers add the issue rows to this list; the table shows it from createTable on.
     */
    public ObservableList<IssueInfoItem> getList() {
        return list;
    }

    /**
     * The table keeps the list it was given in createTable, so a list assigned here after
     * initialization is not what the table shows.
     */
    public void setList(ObservableList<IssueInfoItem> list) {
        this.list = list;
    }

    /**
     * 创建新三板委托单
     * 
     * @return 新三板委托单
     */
    public NewCcsSingleEntrust createEntrust(String acc, String secAcc) {
        // Passes the fund account's cash account id and the external securities account id to the
        // factory, which returns the entrust that isOK then fills.
        return ef.createNewCcsSingle(acc, secAcc);
    }

    /**
     * Holds the per-row outcomes recorded by isOK.
     */
    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

}

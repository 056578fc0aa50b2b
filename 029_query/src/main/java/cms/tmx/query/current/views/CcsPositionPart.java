/*
 * Shows positions from the injected model in a JavaFX table, filtered by fund account, securities
 * account or market selections plus free search text, and lets the user close one position or
 * clear all eligible ones. Model changes reach the table through lstnModel, which copies the model
 * list on the FX thread and pushes it through mxList with the predicate pd; text edits and
 * check-box changes go through lstnSearch, which re-filters the model list with the same
 * predicate. pd first applies premise (the chosen filter type and the id sets it reads), then
 * matches the search text, then the overridable extend hook. initialize wires listeners, table,
 * menu rights and filters before starting the model's first query. Close and clear both pass a
 * confirmation dialog built by createDialog before the model submits orders, with clearing done on
 * the injected executor.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

/**
 * Subclasses can widen the text match by overriding extend and post-process the shown rows by
 * overriding lstnExtendOperation; both defaults do nothing.
 */
public class CcsPositionPart extends MxPart {

    @FXML
    protected TextField searchText;

    @FXML
    protected ComboBox<MxNode> cmbFilter;

    @FXML
    protected CheckComboBox<FundAccount> ccmbAccnt;
    @FXML
    private Label lbAccnt;

    @FXML
    protected CheckComboBox<MxNode> ccmbMarket;

    @FXML
    private Label lbMarket;

    @FXML
    protected CheckComboBox<SecAccount> ccmbSecAcc;

    /**
     * Raw value of the node chosen in cmbFilter, read by premise on every filter pass; an empty
     * string means premise applies no account or market filter.
     */
    protected String filterType = "";

    @FXML
    private Label lbSecAcc;

    @FXML
    protected TableView<CcsPosition> tablePosition;
    @FXML
    protected TableColumn<CcsPosition, String> colSecId;
    @FXML
    protected TableColumn<CcsPosition, String> colSecName;
    @FXML
    protected TableColumn<CcsPosition, Number> colTotalVol;
    @FXML
    protected TableColumn<CcsPosition, String> colUnit;
    @FXML
    protected TableColumn<CcsPosition, Number> colCanVol;
    @FXML
    private TableColumn<CcsPosition, Number> colFrozenVol;
    @FXML
    protected TableColumn<CcsPosition, Number> colCost;
    @FXML
    protected TableColumn<CcsPosition, Number> colCostAmt;
    @FXML
    protected TableColumn<CcsPosition, Number> colCapital;
    @FXML
    protected TableColumn<CcsPosition, Number> colBuyCost;
    @FXML
    protected TableColumn<CcsPosition, Number> colTotalProfit;
    @FXML
    protected TableColumn<CcsPosition, Number> colProfit;
    @FXML
    protected TableColumn<CcsPosition, Number> colRealizedPl;
    @FXML
    protected TableColumn<CcsPosition, Number> colTodayRealizedPl;
    @FXML
    protected TableColumn<CcsPosition, Number> colYield;
    @FXML
    protected TableColumn<CcsPosition, Number> colPercent;
    @FXML
    protected TableColumn<CcsPosition, MxNode> colMarket;
    @FXML
    protected TableColumn<CcsPosition, String> colAcc;
    @FXML
    protected TableColumn<CcsPosition, String> colSecAcc;
    @FXML
    protected TableColumn<CcsPosition, String> colCounter;

    @FXML
    protected MenuItem miClose;

    @FXML
    protected MenuItem miClear;

    @Inject
    protected CcsPositionModel model;
    @Inject
    protected MxAlert alert;
    @Inject
    private IRefDataMng refMng;
    @Inject
    private ExecutorService exe;
    @Inject
    private MObjFactory of;
    @Inject
    private CcsCancelFactory ccf;
    @Inject
    private DialogFactory df;
    @Inject
    private IUiRightService rightModel;
    @Inject
    protected IFundAccountService fundService;
    /**
     * Re-entry guards for the three check-box groups: while one listener changes other checks in
     * code, its flag is false so the listeners fired by those changes do nothing. They start false
     * and are only set true at the end of initCheckComboBox, so the checkAll calls made during
     * setup trigger no search.
     */
    protected boolean accFalg = false;
    protected boolean secAccFalg = false;
    protected boolean marketFalg = false;
    /**
     * Investor ids that premise accepts for filter type 2 (securities account) and type 1 (fund
     * account); both are rebuilt from the checked items by the check-model listeners.
     */
    protected Set<String> secIds = new HashSet<>();
    protected Set<String> accIds = new HashSet<>();
    protected FundAccount fundAll = new FundAccount();

    private static final Logger logger = LogManager.getLogger(CcsPositionPart.class);

    protected String exportName = "持仓查询";

    /**
     * Skips work while the part is hidden; onVisit replays this listener so the table catches up
     * when it becomes visible. The model list is copied while holding its monitor, then mxList
     * filters the copy with pd, the table re-sorts and the extension hook sees the shown rows.
     */
    protected InvalidationListener lstnModel = ob -> {
        if (!isVisible()) {
            return;
        }

        Platform.runLater(() -> {
            List<CcsPosition> newList = new ArrayList<>();
            synchronized (getModel().getList()) {
                newList.addAll(getModel().getList());
            }
            this.mxList.update(newList, this.pd);
            tablePosition.sort();
            lstnExtendOperation(this.mxList.getList());
        });
    };

    /**
     * Re-filters straight from the model list with pd and runs the extension hook; the check-box
     * listeners call it with a null observable, which it never reads.
     */
    protected InvalidationListener lstnSearch = ob -> {
        this.mxList.filter(getModel().getList(), this.pd);
        lstnExtendOperation(this.mxList.getList());
    };

    @Inject
    public CcsPositionPart() {
        super("CcsPositionPart.fxml");
    }

    /**
     * Order matters: check reads p's parent chain and hides menu items, initCheckComboBox sets up
     * the filters and guard flags, and initQuery runs last so the first data the model produces is
     * filtered with the selections already in place.
     */
    @FXML
    public void initialize() {
        listener();

        createTable();
        onFocus();
        check();
        fxmlDone = true;
        initCheckComboBox();

        getModel().initQuery();

    }

    /**
     * Builds the three filter groups, fills the filter-type combo from the pos_filter_type
     * dictionary and toggles which group is shown.
     */
    protected void initCheckComboBox() {
        initPosFilterAcc();

        initPosFilterSecAcc();

        initPosFilterMarket();

        MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");

        cmbFilter.getItems().addAll(filterTypeNode.getNodes());// 添加过滤

        // Stores the raw filter type and shows only the matching combo and label; a raw value
        // other than 1, 2 or 3 still sets filterType but leaves visibility unchanged. Changing the
        // type does not re-filter by itself; pd uses the new type on the next filter pass.
        cmbFilter.valueProperty().addListener((ob, oldV, newV) -> {
            if (newV == null) {
                filterType = "";
                return;
            }
            filterType = newV.getRaw();

            // 1-资金账户 2-证券账户 3-交易市场
            switch (newV.getRaw()) {
                case "1":
                    ccmbAccnt.setVisible(true);
                    lbAccnt.setVisible(true);

                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);

                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    break;
                case "2":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);

                    ccmbSecAcc.setVisible(true);
                    lbSecAcc.setVisible(true);

                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    break;
                case "3":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);

                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);

                    ccmbMarket.setVisible(true);
                    lbMarket.setVisible(true);
                    break;
            }
        });
        // Selecting index 0 fires the listener above, so filterType and the visible group are set
        // before any data arrives.
        cmbFilter.getSelectionModel().select(0);
        accFalg = true;
        marketFalg = true;
        secAccFalg = true;
    }

    /**
     * Loads markets from the ccs_pos_market_code dictionary; the node at index 0 acts as the "all"
     * entry that the listeners and the label treat specially.
     */
    private void initPosFilterMarket() {
        MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
        ccmbMarket.getItems().addAll(marketNode.getNodes());
        ccmbMarket.getCheckModel().checkAll();
        final MxNode nodeAll = marketNode.getNodes().get(0);

        // Each non-"all" item keeps the "all" box consistent: unchecking any item clears "all",
        // and checking an item when only one box is left unchecked also checks "all". Example with
        // "all" plus three markets: checking the last unchecked market gives 4 items minus 3
        // checked = 1, so "all" is set. The resulting index-0 callback is skipped because
        // marketFalg is false, so it does not re-run checkAll.
        for (int i = 1; i < marketNode.getNodes().size(); i++) {
            ccmbMarket.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (marketFalg){
                    marketFalg = false;
                    if (!now && ccmbMarket.getItemBooleanProperty(0).get()) {
                        ccmbMarket.getItemBooleanProperty(0).set(false);
                    }

                    if (now && ccmbMarket.getItems().size()
                            - ccmbMarket.getCheckModel().getCheckedItems().size() == 1) {
                        ccmbMarket.getItemBooleanProperty(0).set(true);
                    }

                    lstnSearch.invalidated(null);
                    marketFalg = true;
                }
            });
        }

        // Checking "all" checks every market and unchecking it clears every check; the per-item
        // callbacks these cause are skipped because marketFalg is false, and the search runs once
        // at the end.
        ccmbMarket.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (marketFalg){
                marketFalg = false;
                if (now) {
                    ccmbMarket.getCheckModel().checkAll();
                } else {
                    ccmbMarket.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                marketFalg = true;
            }
        });

        // Label shows 全部 while the "all" node is checked, otherwise the list's toString with the
        // brackets cut off, e.g. "[A, B]" becomes "A, B".
        ccmbMarket.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains(nodeAll)) {
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbMarket.setText(accStr);
            lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
        });
        ccmbMarket.getCheckModel().checkAll();
    }

    /**
     * The account list is fetched for "CCS" and placed after the fundAll entry; ccmbAccntLis must
     * run after the items are added because it attaches one listener per index present at that
     * moment.
     */
    private void initPosFilterAcc() {
        fundAll.setExtAccntId("全部");
        fundAll.setInvestId("全部");
        ccmbAccnt.getItems().add(fundAll);
        ccmbAccnt.getItems().addAll(fundService.getFundAccountList("CCS"));
        ccmbAccnt.setConverter(new FundAccountStringConverter());
        ccmbAccnt.getCheckModel().checkAll();
        ccmbAccntLis();

        // Label text joins investId__accountName pairs with commas and drops the trailing comma,
        // e.g. "A1__Alpha,B2__Beta". accIds is rebuilt from every checked item, including fundAll
        // whose investId is 全部.
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains(fundAll)) {
                accStr = "";
                for (FundAccount fundAccount : listItem) {
                    if (fundAccount != null) {
                        accStr = accStr + fundAccount.getInvestId() +"__"+ fundAccount.getAccountName() + ",";
                    }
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
        });
        ccmbAccnt.getCheckModel().checkAll();
    }

    /**
     * Same "all"-entry rules as the market group, guarded by accFalg; see the market listeners for
     * a worked example.
     */
    void ccmbAccntLis() {
        for (int i = 1; i < ccmbAccnt.getItems().size(); i++) {
            ccmbAccnt.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (accFalg){
                    accFalg = false;
                    if (!now && ccmbAccnt.getItemBooleanProperty(0).get()) {
                        ccmbAccnt.getItemBooleanProperty(0).set(false);
                    }

                    if (now && ccmbAccnt.getItems().size()
                            - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) {
                        ccmbAccnt.getItemBooleanProperty(0).set(true);
                    }

                    lstnSearch.invalidated(null);
                    accFalg = true;
                }
            });
        }

        ccmbAccnt.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (accFalg){
                accFalg = false;
                if (now) {
                    ccmbAccnt.getCheckModel().checkAll();
                } else {
                    ccmbAccnt.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                accFalg = true;
            }
        });
    }
    protected SecAccount secAccAll;

    /**
     * secIds and the label are set directly here because the checked-items listener that normally
     * maintains them is added only after the initial checkAll. The seed covers every account from
     * the model but not the secAccAll entry.
     */
    protected void initPosFilterSecAcc() {
        secAccAll = of.create(SecAccount.class);
        secAccAll.getExchange().setRaw("XSHE");
        secAccAll.setExtSecAccntId("全部");
        secAccAll.setInverstorSecId("全部");
        listSecAccnt = getModel().getSecAccounts();
        ccmbSecAcc.getItems().add(secAccAll);
        ccmbSecAcc.getItems().addAll(listSecAccnt);
        ccmbSecAcc.getCheckModel().checkAll();
        lbSecAcc.setText("全部");
        lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

        secIds.clear();
        for (SecAccount secAccount : listSecAccnt) {
            secIds.add(secAccount.getInverstorSecId());
        }
        // Same "all"-entry consistency rules as the market group, guarded by secAccFalg.
        for (int i = 1; i < ccmbSecAcc.getItems().size(); i++) {
            ccmbSecAcc.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (secAccFalg) {
                    secAccFalg = false;
                    if (!now && ccmbSecAcc.getItemBooleanProperty(0).get()) {
                        ccmbSecAcc.getItemBooleanProperty(0).set(false);
                    }

                    if (now && ccmbSecAcc.getItems().size()
                            - ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1) {
                        ccmbSecAcc.getItemBooleanProperty(0).set(true);
                    }

                    lstnSearch.invalidated(null);
                    secAccFalg = true;
                }
            });
        }

        ccmbSecAcc.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (secAccFalg) {
                secAccFalg = false;
                if (now) {
                    ccmbSecAcc.getCheckModel().checkAll();
                } else {
                    ccmbSecAcc.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                secAccFalg = true;
            }
        });

        // Label joins the checked investor securities ids with commas, or shows 全部 while secAccAll
        // is checked; secIds is rebuilt from every checked item.
        ccmbSecAcc.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            List<SecAccount> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains(secAccAll)) {
                accStr = "";
                for (SecAccount secAccount1 : listItem) {
                    if (secAccount1 != null) {
                        accStr += secAccount1.getInverstorSecId() + ",";
                    }
                }
                if (!StringUtils.isEmpty(accStr)) {
                    accStr = accStr.substring(0, accStr.length() - 1);
                }
            }
            lbSecAcc.setText(accStr);
            lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

            secIds.clear();
            for (SecAccount secAccount1 : listItem) {
                secIds.add(secAccount1.getInverstorSecId());
            }
        });
    }

    /**
     * Paired with close, which removes the same two listeners when the part is destroyed.
     */
    protected void listener() {
        searchText.textProperty().addListener(lstnSearch);
        getModel().changedProperty().addListener(lstnModel);

    }

    @PreDestroy
    private void close() {
        searchText.textProperty().removeListener(lstnSearch);
        getModel().changedProperty().removeListener(lstnModel);
    }

    /**
     * Maps the grandparent container's id (upper-cased) to the right keys for the clear and close
     * menu items, and hides each item whose key registerCheck rejects.
     */
    protected void check() {
        final String parentId = p.getParent().getParent().getId().toUpperCase();
        String unClear = "";
        String unClose = "";
        switch (parentId) {
            case "CMS-TMX-BOND-PART-POSITION":
                unClear = "cms.tmx.bond.part.position_clear";
                unClose = "cms.tmx.bond.part.position_close";
                break;

            case "CMS-TMX-BOND-PART-REPO-POSITION":
                unClear = "cms.tmx.bond.part.repo.position_clear";
                unClose = "cms.tmx.bond.part.repo.position_close";
                break;

            case "CMS-TMX-FUND-PART-POSITION":
                unClear = "cms.tmx.fund.part.position_clear";
                unClose = "cms.tmx.fund.part.position_close";
                break;

            case "CMS-TMX-STOCK-PART-POSITION":
                unClear = "cms.tmx.stock.part.position_clear";
                unClose = "cms.tmx.stock.part.position_close";
                break;

            case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-POSITION-QUERY":
                unClear = "cms.tmx.instructions.part.regular.position.query_clear";
                unClose = "cms.tmx.instructions.part.regular.position.query_close";
                break;

            case "CMS-TMX-INSTRUCTIONS-PART-BASKET-POSITION-QUERY":
                unClear = "cms.tmx.instructions.part.basket.position.query_clear";
                unClose = "cms.tmx.instructions.part.basket.position.query_close";
                break;

            case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-POSITION-CARRIED-FORWARD-QUERY-ZY":
                unClear = "cms.tmx.instructions.part.regular.position.carried.forward.query.zy_clear";
                unClose = "cms.tmx.instructions.part.regular.position.carried.forward.query.zy_close";
                break;
        }
        if (!rightModel.registerCheck(new String[]{unClear})) {
            miClear.setVisible(false);
        }
        if (!rightModel.registerCheck(new String[]{unClose})) {
            miClose.setVisible(false);
        }
    }

    /**
     * 按过滤类型判断持仓是否保留
     * @param pos 持仓
     * @return true 保留，false 过滤掉
     */
    public boolean premise(CcsPosition pos) {
        // Positions with security type STD_BOND are dropped before any filter type is considered.
        if ("STD_BOND".equals(pos.getSecType())){
            return false;
        }
        long dPrice = System.currentTimeMillis();

        // With no filter type every remaining position is kept; a filter type other than 1, 2 or 3
        // falls through to the final return and keeps it too.
        if ("".equals(filterType)) {
            return true;
        }

        // 1-资金账户 2-证券账户 3-交易市场
        switch (filterType) {
            case "1":
                if (accIds.contains(pos.getInvestorId())) {
                    return true;
                }
                return false;
            case "2":
                if (secIds.contains(pos.getInverstorSecId())) {
                    return true;
                }
                return false;
            case "3":
                // Type 3 keeps the position if any checked market node has raw value XALL,
                // otherwise only if a checked node's raw value equals the position's market; with
                // nothing checked the position is dropped.
                List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
                for (MxNode mxNode : listMarket) {
                    if ("XALL".equals(mxNode.getRaw())){
                        return true;
                    }
                }

                for (MxNode mktNode : listMarket) {
                    if (mktNode.getRaw().equals(pos.getMarket().getRaw())) {
                        return true;
                    }
                }
                return false;
        }

        return true;
    }

    protected Set<SecAccount> listSecAccnt;


    /**
     * Replays lstnModel so that updates skipped while the part was hidden are applied; it still
     * does nothing unless the part is visible at the time of the call.
     */
    public void onVisit() {
        lstnModel.invalidated(null);
    }

    /**
     * premise is checked first, so the search text can only narrow what the filter keeps. Matching
     * is case-sensitive substring on the trimmed text: "600" keeps security id "600519", and empty
     * text keeps every row that passes premise.
     */
    protected Predicate<CcsPosition> pd = p -> {
        String txt = searchText.getText().trim();
        if (!premise(p)) {
            return false;
        }
        if (p.getSecId().contains(txt)) {
            return true;
        }
        if (p.getSecName().contains(txt)) {
            return true;
        }
        if (extend(p)) {
            return true;
        }
        return false;
    };

    @Inject
    protected MEventService es;
    /**
     * 结果列表
     */
    protected MxList<CcsPosition> mxList = new MxList<>();

    /**
     * 调用时对结果列表的额外操作
     * @param list 结果列表
     */
    public void lstnExtendOperation(List<CcsPosition> list) {

    }

    /**
     * 额外的搜索匹配条件
     * @param p 持仓
     * @return true 匹配，保留该持仓
     */
    public boolean extend(Position p) {
        // Default adds no extra matches, so only security id and name are compared with the search
        // text.
        return false;
    }

    /**
     * Also called once from initialize; re-renders the rows so cells such as PriceCell re-read
     * reference data.
     */
    @Focus
    public void onFocus() {
        tablePosition.refresh();
    }

    /**
     * MOUSE_CLICKED fires with click count 1 and then 2 for a double-click, so a double-click
     * sends TRADE_PANEL_SET_ZY_CODE first and then TRADE_PANEL_SET_CODE. Both events carry the
     * same payload built from the selected row.
     */
    protected void createTable() {
        int doubleClickCount = 2;
        tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == doubleClickCount) {
                CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    String code = pos.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.SEC_TYPE, pos.getSecType());
                    eCall.put("parent_id", p.getParent().getParent().getId());
                    eCall.put(MxDict.COUNT, pos.getCanVol());
                    // The sell flag is true whenever the sellable volume is zero or more.
                    eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_CODE, eCall);
                }
            } else if (event.getClickCount() == 1){
                CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    String code = pos.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.SEC_TYPE, pos.getSecType());
                    eCall.put("parent_id", p.getParent().getParent().getId());
                    eCall.put(MxDict.COUNT, pos.getCanVol());
                    eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
                }
            }
        });
        colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
        colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
        colTotalVol.setCellFactory(cell -> new NumberTableCell<>());
        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
        colCanVol.setCellFactory(cell -> new NumberTableCell<>());
        // The frozen-volume column is taken out of the table, so it is never shown or exported.
        tablePosition.getColumns().remove(colFrozenVol);

        colCost.setCellValueFactory(data -> data.getValue().costProperty());
        colCost.setCellFactory(cell -> new PriceCell());
        colCostAmt.setCellValueFactory(data -> data.getValue().costAmtProperty());
        colCostAmt.setCellFactory(cell -> new PriceCell());
        colProfit.setCellValueFactory(data -> data.getValue().profitProperty());
        colProfit.setCellFactory(cell -> new PriceCell());
        colTotalProfit.setCellValueFactory(data -> data.getValue().totalProfitProperty());
        colTotalProfit.setCellFactory(cell -> new PriceCell());
        colCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
        colCapital.setCellFactory(cell -> new PriceCell());
        colBuyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
        colBuyCost.setCellFactory(cell -> new BuyCostCell());
        colRealizedPl.setCellValueFactory(data -> data.getValue().realizedPlProperty());
        colRealizedPl.setCellFactory(cell -> new DoubleTableCell<>());
        colTodayRealizedPl.setCellValueFactory(data -> data.getValue().todayRealizedPlProperty());
        colTodayRealizedPl.setCellFactory(cell -> new DoubleTableCell<>());
        colYield.setCellValueFactory(data -> data.getValue().yieldProperty());
        colYield.setCellFactory(cell -> new YieldTableCell<>());
        colPercent.setCellValueFactory(data -> data.getValue().percentProperty());
        colPercent.setCellFactory(cell -> new DoubleTableCell<>());
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        // colCounter is bound only when the FXML injected it.
        if (colCounter != null) {
            colCounter.setCellValueFactory(data -> data.getValue().counterNameProperty());
        }

        // An empty label replaces the table's default placeholder, so an empty result shows a
        // blank area.
        tablePosition.setPlaceholder(new Label());
        // The table shows mxList's own list, so every update or filter on mxList changes the rows
        // directly.
        tablePosition.setItems(mxList.getList());

        TableUtils.orgnizeClmWidth(tablePosition);
    }

    /**
     * Formats buy cost with a fixed three decimals after the base cell has rendered; cells whose
     * row has no item keep the base text.
     */
    protected class BuyCostCell extends DoubleTableCell<CcsPosition> {

        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Scale comes from the reference data for the row's security: reference scale 2 gives 3
     * decimals. Because scale is a field of the cell, a row with no reference item uses the last
     * scale this cell set, starting at 3.
     */
    protected class PriceCell extends DoubleTableCell<CcsPosition> {

        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                CcsPosition posi = CcsPosition.class.cast(getTableRow().getItem());

                RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
                if (refItem != null) {
                    scale = refItem.getScale() + 1;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Renders the value inside a styled label graphic with grouping and two decimals, e.g. 1234.5
     * becomes "1,234.50", coloured rise, fall or even by sign.
     */
    public class YieldTableCell<S> extends TableCell<S, Number> {
        private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");
        private Label label = new Label();
        protected YieldTableCell() {
            label.getStyleClass().add("priceTag");
        }
        @Override
        public void updateItem(Number item, boolean empty) {
            if (!empty) {
                if(item != null) {
                    double value = item.doubleValue();
                    label.setText(sDFPrice.format(item));
                    if (value > 0) {
                        CssUtils.makeRise(label);
                    } else if (value < 0) {
                        CssUtils.makeFall(label);
                    } else if (value == 0) {
                        CssUtils.makeEven(label);
                    }
                }
                else {
                    label.setText("");
                    setGraphic(null);
                    setText(null);
                }
            }else{
                label.setText("");
                setGraphic(null);
                setText(null);
            }
            // Runs on every path, so empty or null cells end up showing the label with empty text.
            setGraphic(label);
        }
    }

    @FXML
    public void refresh() {
        getModel().query();
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tablePosition);
    }

    /**
     * Any failure while writing the workbook is logged and shown to the user as an error alert
     * instead of propagating.
     */
    @FXML
    public void exportExcel() {
        try {
            ExcelUtils.writeExcel(tablePosition, exportName);
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());

        }
    }

    /**
     * Rejects a missing selection, zero sellable volume and securities in the model's pledge-code
     * list before asking for confirmation; the close itself runs on the calling thread.
     */
    @FXML
    public void closePosi() {
        CcsPosition position = tablePosition.getSelectionModel().getSelectedItem();
        if (position == null) {
            alert.alert(Alert.AlertType.ERROR, "请选中一行进行平仓");
            return;
        }
        if (position.getCanVol() == 0) {
            alert.alert(Alert.AlertType.ERROR, "可卖数量为0，无法平仓");
            return;
        }
        if (getModel().getPledgeCode().contains(position.getSecId())) {
            alert.alert(Alert.AlertType.ERROR, "新标准券" + position.getSecId() + "无法平仓！");
            return;
        }
        List<CcsPosition> posList = new LinkedList<>();
        posList.add(position);
        // createDialog returns true when the user did not confirm, which aborts the close.
        if (createDialog(posList)) return;

        MEvent event = getModel().close(position);
        int countSuc = event.getInt(MxDict.SUC_COUNT);

        // The model reports success as a success count of exactly 1 for this single position;
        // otherwise its description is shown as the error.
        if (countSuc == 1) {
            alert.alert(Alert.AlertType.INFORMATION, "平仓提交成功");
        } else {
            alert.alert(Alert.AlertType.ERROR, event.getDesc());
        }
    }

    /**
     * Only rows currently shown are considered, and of those only ones with positive sellable
     * volume that are not pledge codes.
     */
    @FXML
    public void clearPosi() {
        if (tablePosition.getItems().size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "清仓失败：" + "\n" + "表格中没有数据！");
            return;
        }

        List<CcsPosition> posList = new ArrayList<>(tablePosition.getItems()
                .filtered(pos -> !getModel().getPledgeCode().contains(pos.getSecId()) && pos.getCanVol() > 0));
        if (posList.size() == 0) {
            alert.alert(Alert.AlertType.WARNING, "无可清仓数据");
            return;
        }

        if (createDialog(posList)) return;

        // The batch submission runs on the executor so the FX thread is not blocked; clear posts
        // its result back with Platform.runLater.
        exe.execute(() -> clear(posList));
    }

    /**
     * Returns true when the dialog was not confirmed, so callers abort on true. queryMarketItem is
     * called for the whole list before prices are read per position.
     */
    private boolean createDialog(List<CcsPosition> posList) {
        CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        getModel().queryMarketItem(posList);
        for (CcsPosition po : posList) {
            // Each entry sells the full sellable volume with order type 50 and side 50. Amount is
            // quantity times latest price computed with BigDecimal, e.g. 1000 × 10.5 = 10500. The
            // price is also written back onto the position.
            CcsCancelEntrust en = ccf.createCcsSingle(po.getExtAccId(), po.getExtSecAccId());

            en.setSec(po.getSecId());
            en.setSecName(po.getSecName());
            en.setAcc(po.getInvestorId());
            en.setSecAcc(po.getInverstorSecId());
            en.setSecType(po.getSecType());
            en.setMarket(po.getMarket().getRaw());
            en.setOrderType(50);
            en.setQuantity(po.getCanVol());
            en.setSide(MxNodeFactory.create("side", Integer.toString(50)));
            try {
                en.setPrice(getModel().getNewPrice(po.getSecType(), po.getMarket().getRaw(), po.getSecId()));
                po.setNewPrice(en.getPrice());

                en.setAmt(BigDecimal.valueOf(en.getQuantity())
                        .multiply(BigDecimal.valueOf(en.getPrice())).doubleValue());
            } catch (MException e) {
                en.setTip("行情获取失败，不下单");
                logger.error("平仓获取行情失败", e);
            }

            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("平仓");
        MxDialog dialog = df.create(obj, "操作确认");
        if (dialog.launch() != ButtonType.OK){
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor thread; alerts are raised through Platform.runLater because they touch
     * the UI. No alert is shown when the model returns null, and any failed submission turns the
     * alert into an error.
     */
    private void clear(List<CcsPosition> list) {
        BasketSubmitResult submitResult = getModel().clearAll(list);

        Platform.runLater(() -> {
            if (submitResult != null) {
                if (submitResult.getFailedTimes().get() > 0) {
                    alert.alert(Alert.AlertType.ERROR,"清仓提交成功：" +
                            submitResult.getSuccessedTimes().get() + "笔\n失败：" + submitResult.getFailedTimes().get()
                            + "笔 " + submitResult.getDesc());

                } else {
                    alert.alert(Alert.AlertType.INFORMATION, "清仓提交成功："
                            + submitResult.getSuccessedTimes().get() + "笔\n失败：" + submitResult.getFailedTimes().get()
                            + "笔 " + submitResult.getDesc());
                }
            }
        });
    }

    public CcsPositionModel getModel() {
        return model;
    }
}

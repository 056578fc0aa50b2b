/*
 * Shows portfolio positions in a table that can be narrowed by search text and by one of four
 * filter modes, and lets the user close one position or clear every shown position. Each model
 * change fires lstnModel, which copies the model list and, on the FX thread, rebuilds mxList
 * through the predicate pd, which calls premise and then matches code or name. cmbFilter sets
 * filterType and shows one of four CheckComboBoxes. Each box keeps an all entry at index 0 in step
 * with its items, guarded by a flag field, and refreshes an id set or check state that premise
 * reads. Closing and clearing first go through createDialog's confirmation with fresh prices, then
 * call model.close on the FX thread or model.clearAll on an executor.
 */
package cms.tmx.query.current.views.portfolio;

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
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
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
 * Subclasses can widen the text search by overriding extend and change which rows pass through
 * premise, since pd calls both for every row.
 */
public class CcsPortfPositionPart extends MxPart {

    /**
     * The trimmed text is matched as a substring of code or name by pd, and every edit reruns the
     * filter through lstnSearch.
     */
    @FXML
    protected TextField searchText;

    /**
     * 条件下拉框
     */
    @FXML
    protected ComboBox<MxNode> cmbFilter;
    /**
     * 查询模式
     */
    protected String filterType = "";

    /**
     * 资金账号多选框
     */
    @FXML
    protected CheckComboBox<String> ccmbAccnt;
    /**
     * 标签
     */
    @FXML
    private Label lbAccnt;

    /**
     * 市场下拉框
     */
    @FXML
    protected CheckComboBox<MxNode> ccmbMarket;
    /**
     * 标签
     */
    @FXML
    private Label lbMarket;

    /**
     * 证券账号多选框
     */
    @FXML
    protected CheckComboBox<String> ccmbSecAcc;
    /**
     * 标签
     */
    @FXML
    private Label lbSecAcc;

    /**
     * 组合多选框
     */
    @FXML
    protected CheckComboBox<String> ccmbPort;
    /**
     * 标签
     */
    @FXML
    private Label lbPort;

    /**
     * Its items are the list held by mxList, so filtering and model updates change the rows in
     * place instead of replacing the table's item list.
     */
    @FXML
    private TableView<CcsPortfPosition> tablePosition;

    @FXML
    private TableColumn<CcsPortfPosition, String> colSecId;

    @FXML
    private TableColumn<CcsPortfPosition, String> colSecName;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colTotalVol;

    @FXML
    private TableColumn<CcsPortfPosition, String> colUnit;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colCanVol;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colCost;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colCostAmt;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colProfit;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colTotalProfit;

    @FXML
    private TableColumn<CcsPortfPosition, MxNode> colMarket;

    @FXML
    private TableColumn<CcsPortfPosition, String> colAcc;

    @FXML
    private TableColumn<CcsPortfPosition, String> colSecAcc;

    @FXML
    private TableColumn<CcsPortfPosition, String> colPortfName;

    @FXML
    private TableColumn<CcsPortfPosition, String> colPortfId;

    @FXML
    private TableColumn<CcsPortfPosition, String> colRemark;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colCapital;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colBuyCost;

    @FXML
    private TableColumn<CcsPosition, Number> colRealizedPl;

    @FXML
    private TableColumn<CcsPosition, Number> colTodayRealizedPl;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colYield;

    @FXML
    private TableColumn<CcsPortfPosition, Number> colPercent;

    /**
     * Hidden by check when the user lacks the matching close right; miClear below is hidden the
     * same way for the clear right.
     */
    @FXML
    protected MenuItem miClose;

    @FXML
    protected MenuItem miClear;

    /**
     * Source of positions and of the trading actions here: its changedProperty drives refreshes,
     * and query, close, clearAll, getNewPrice, getPledgeCode and queryMarketItem are called by the
     * methods below.
     */
    @Inject
    private CcsPortfPositionModel model;

    @Inject
    private MxAlert alert;

    @Inject
    private IRefDataMng refMng;

    @Inject
    private IUiRightService rightModel;

    /**
     * Runs clear-all submissions away from the FX thread; clear hands its result back with
     * Platform.runLater.
     */
    @Inject
    private ExecutorService exe;

    @Inject
    private MObjFactory of;

    @Inject
    private CcsCancelFactory ccf;

    @Inject
    private DialogFactory df;

    @Inject
    protected PortfolioAccountModel subAccMng;

    @Inject
    private ScheduledExecutorService executorService;

    private static final int DEFAULT_SECONDS = 5;
    /** 资金账号下拉框监听开关，防止联动勾选时重复处理 */
    protected boolean accFalg = false;
    /** 组合下拉框监听开关，防止联动勾选时重复处理 */
    protected boolean portFalg = false;
    /** 证券账号下拉框监听开关，防止联动勾选时重复处理 */
    protected boolean secAccFalg = false;
    /** 市场下拉框监听开关，防止联动勾选时重复处理 */
    protected boolean marketFalg = false;
    /**
     * 证券账号集合
     */
    protected Set<String> secIds = new HashSet<>();
    /** 资金账号集合 */
    protected Set<String> accIds = new HashSet<>();
    /** 组合集合 */
    protected Set<String> portIds = new HashSet<>();

    /**
     * Holds the rows shown by tablePosition; update rebuilds them from a snapshot, filter
     * reapplies pd to the model's current list.
     */
    private MxList<CcsPortfPosition> mxList = new MxList<>();

    private static final Logger logger = LogManager.getLogger(CcsPortfPositionPart.class);

    /**
     * Row test used by both refresh and search: premise runs first, so a row rejected by the
     * filter mode never gets in by text. Since contains("") is true, an empty search box lets
     * every row that passes premise through; typing 600 keeps a row whose code is 600519.
     */
    private Predicate<CcsPortfPosition> pd = p -> {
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
        // extend is a hook; as written in this class it returns false, so only code and name are
        // matched against the text.
        if (extend(p)) {
            return true;
        }
        return false;
    };

    /**
     * 监听数据变化
     */
    protected InvalidationListener lstnModel = ob -> {
        // The model list is copied under its own lock on the notifying thread, so the FX-thread
        // work below reads a stable snapshot even if the model keeps changing.
        List<CcsPortfPosition> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        Platform.runLater(() -> {
            // update applies pd to the snapshot, so the current search text and filter mode still
            // hold after every data refresh.
            mxList.update(newList, pd);
            // 每次刷新按证券代码排序
            Collections.sort(mxList.getList(), (o1, o2) -> o1.getSecId().compareTo(o2.getSecId()));
            // The code-order sort only sets a base order; tablePosition.sort then reapplies any
            // column sort the user has chosen on top of it.
            tablePosition.sort();
        });
    };

    /**
     * 监听搜索条件，监听过滤条件、搜索文本框条件
     */
    protected InvalidationListener lstnSearch = ob -> mxList.filter(model.getList(), pd);

    @Inject
    private MEventService es;

    /**
     * 构造函数
     */
    @Inject
    public CcsPortfPositionPart() {
        // The super call names the FXML file whose loading injects the @FXML fields before
        // initialize runs.
        super("CcsPortfPositionPart.fxml");
    }

    @FXML
    public void initialize() {
        // Listeners go on first, then createTable binds tablePosition to mxList, so any later
        // update or filter lands in the table.
        listener();
        createTable();
        onFocus();
        // check hides the close and clear menu items the user has no right to.
        check();
        fxmlDone = true;

        // The filter boxes and cmbFilter are built while the four flags are still false, so their
        // per-item listeners do nothing; initCheckComboBox sets the flags true only at its end.
        initCheckComboBox();
        // initQuery starts the first load; its results arrive through changedProperty and
        // lstnModel, which are already connected.
        model.initQuery();

    }

    /**
     * 初始化多选框
     */
    private void initCheckComboBox() {
        // 初始化资金账号选择控件
        initPosFilterAcc();
        // 初始化证券账号选择控件
        initPosFilterSecAcc();
        // 初始化市场选择控件
        initPosFilterMarket();
        // 初始化组合选择控件
        initPosFilterPort();

        // 初始化过滤方式控件
        MxNode filterTypeNode = MxNodeFactory.createNew("port_pos_filter_type");
        // Items come from the port_pos_filter_type node list; their raw values 1 to 4 select fund
        // account, securities account, market and portfolio filtering in premise and in the switch
        // below.
        cmbFilter.getItems().addAll(filterTypeNode.getNodes());
        // Each selection stores the raw value in filterType, shows only the matching box and
        // label, and refilters; a cleared selection sets filterType to empty, which makes premise
        // accept every row except STD_BOND ones.
        cmbFilter.valueProperty().addListener((ob, oldVal, newVal) -> {
            if (newVal == null) {
                filterType = "";
                return;
            }
            filterType = newVal.getRaw();

            /** 根据不同的过滤方式显示和隐藏不同的控件 */
            switch (newVal.getRaw()) {
                case "1":
                    ccmbAccnt.setVisible(true);
                    lbAccnt.setVisible(true);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    ccmbPort.setVisible(false);
                    lbPort.setVisible(false);
                    break;
                case "2":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(true);
                    lbSecAcc.setVisible(true);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    ccmbPort.setVisible(false);
                    lbPort.setVisible(false);
                    break;
                case "3":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(true);
                    lbMarket.setVisible(true);
                    ccmbPort.setVisible(false);
                    lbPort.setVisible(false);
                    break;
                case "4":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    ccmbPort.setVisible(true);
                    lbPort.setVisible(true);
                    break;

                // Any other raw value leaves visibility as it was but still becomes filterType,
                // and premise's default branch then lets all rows through.
                default:
                    break;
            }
            // 切换下拉框时过滤一遍
            lstnSearch.invalidated(null);
        });
        // 默认选中第一种过滤方式
        cmbFilter.getSelectionModel().select(0);

        // 初始化多选框之后，重新过滤一遍
        lstnSearch.invalidated(null);

        // Turning the flags on last means none of the checkAll and select calls during setup ran
        // the item listeners' sync or refilter logic; from here on user clicks do.
        this.accFalg = true;
        this.marketFalg = true;
        this.secAccFalg = true;
        this.portFalg = true;
    }

    /**
     * 初始化市场
     */
    private void initPosFilterMarket() {
        // 查询市场
        MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
        // Node 0 of the ccs_pos_market_code list is taken as the all entry (nodeAll); the loop
        // below attaches sync listeners only to indexes 1 and up.
        ccmbMarket.getItems().addAll(marketNode.getNodes());
        ccmbMarket.getCheckModel().checkAll();

        /** 标记全部节点:如果选择了这个节点，selectModel显示全部 */
        MxNode nodeAll = marketNode.getNodes().get(0);
        // 子项勾选变化时同步“全部”项
        for (int i = 1; i < marketNode.getNodes().size(); i++) {
            // The flag is turned off while this runs so the writes to item 0 do not re-enter this
            // or the all listener. Unchecking any market clears the all entry; checking one when a
            // single item is left unchecked checks the all entry, e.g. with all plus three
            // markets, checking the third leaves 4 - 3 = 1 unchecked, which can only be the all
            // entry.
            ccmbMarket.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (marketFalg) {
                    marketFalg = false;
                    if (now == false) {
                        if (ccmbMarket.getItemBooleanProperty(0).get() == true) {
                            ccmbMarket.getItemBooleanProperty(0).set(false);
                        }
                    }

                    if (now == true) {
                        if (ccmbMarket.getItems().size() - ccmbMarket.getCheckModel().getCheckedItems().size() == 1) {
                            ccmbMarket.getItemBooleanProperty(0).set(true);
                        }
                    }

                    lstnSearch.invalidated(null);
                    marketFalg = true;
                }
            });
        }

        // Toggling the all entry checks or clears every market with marketFalg off, so the item
        // listeners ignore each of those changes, then refilters once.
        ccmbMarket.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (marketFalg) {
                marketFalg = false;
                if (now == true) {
                    // 全选
                    ccmbMarket.getCheckModel().checkAll();
                } else {
                    // 全不选
                    ccmbMarket.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                marketFalg = true;
            }
        });

        // 设置标签显示文本
        ccmbMarket.getCheckModel().getCheckedItems().addListener((ListChangeListener<MxNode>) ob -> {
            // The label reads 全部 when nodeAll is checked, otherwise the checked list's toString
            // with its brackets cut off, e.g. [A, B] becomes A, B; an empty selection leaves an
            // empty label.
            List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains(nodeAll)) {
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbMarket.setText(accStr);
            lbMarket.setTooltip(new Tooltip(lbMarket.getText()));

        });
        // Called again once every listener is attached, so setup ends with every market checked.
        ccmbMarket.getCheckModel().checkAll();
    }

    /**
     * 过滤器=1 时，选择资金账号
     */
    private void initPosFilterAcc() {
        // The set drops investor ids repeated across fund accounts; its iteration order sets the
        // display order after the 全部 entry.
        Set<String> listAccount = new HashSet<>();
        subAccMng.getFundAccounts().forEach(fund -> {
            listAccount.add(fund.getInvestId());

        });
        List<String> listAll = new LinkedList<String>();
        /** 标记全部节点:如果选择了这个节点，selectModel显示全部 */
        listAll.add("全部");
        listAll.addAll(listAccount);
        ccmbAccnt.getItems().addAll(listAll);
        ccmbAccnt.getCheckModel().checkAll();
        // 子项勾选变化时同步“全部”项
        for (int i = 1; i < listAll.size(); i++) {
            // Same sync as the market box: unchecking an account clears 全部 and checking the last
            // unchecked account checks it again; accFalg keeps those writes from looping back.
            ccmbAccnt.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (accFalg) {
                    accFalg = false;
                    if (now == false) {
                        if (ccmbAccnt.getItemBooleanProperty(0).get() == true) {
                            ccmbAccnt.getItemBooleanProperty(0).set(false);
                        }
                    }

                    if (now == true) {
                        if (ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) {
                            ccmbAccnt.getItemBooleanProperty(0).set(true);
                        }
                    }

                    lstnSearch.invalidated(null);
                    accFalg = true;
                }
            });
        }

        // Checking or unchecking 全部 checks or clears every account in one pass and refilters once.
        ccmbAccnt.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (accFalg) {
                accFalg = false;
                if (now == true) {
                    // 全选
                    ccmbAccnt.getCheckModel().checkAll();
                } else {
                    // 全不选
                    ccmbAccnt.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                accFalg = true;
            }
        });
        // 设置标签显示文本
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) ob -> {
            List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains("全部")) {
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
            // accIds is rebuilt from the checked strings, 全部 included when checked, which premise
            // treats as matching every investor id. This listener has no flag, so it also runs
            // during setup and fills accIds before the first filter.
            accIds.clear();
            for (String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
                accIds.add(id);
            }
        });
        ccmbAccnt.getCheckModel().checkAll();
    }

    /**
     * 过滤器=4时，选择组合
     */
    private void initPosFilterPort() {
        List<String> listPort = new LinkedList<>();
        /** 标记全部节点:如果选择了这个节点，selectModel显示全部 */
        listPort.add("全部");

        // Only portfolios whose cached account map holds at least one CcsSubFundAccount key are
        // offered; a portfolio with no map is logged and skipped, and break adds each qualifying
        // portfolio once.
        subAccMng.getPortfolios().forEach(port -> {
            if (subAccMng.getMap(port) == null) {
                logger.error("投组下未缓存到二级资金账号" + port.getId());
                return;
            }
            Set<CcsFundAccount> fundList = subAccMng.getMap(port).keySet();
            for (CcsFundAccount fund : fundList) {
                if (fund instanceof CcsSubFundAccount) {
                    // Entries are id__name so the box shows both; the label listener splits on __
                    // to get the id back.
                    listPort.add(port.getId() + "__" + port.getName());
                    break;
                }
            }
        });
        ccmbPort.getItems().addAll(listPort);
        ccmbPort.getCheckModel().checkAll();
        // 子项勾选变化时同步“全部”项
        for (int i = 1; i < listPort.size(); i++) {
            // Same all-entry sync as the account box, guarded by portFalg.
            ccmbPort.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (portFalg) {
                    portFalg = false;
                    if (now == false) {
                        if (ccmbPort.getItemBooleanProperty(0).get() == true) {
                            ccmbPort.getItemBooleanProperty(0).set(false);
                        }
                    }

                    if (now == true) {
                        if (ccmbPort.getItems().size() - ccmbPort.getCheckModel().getCheckedItems().size() == 1) {
                            ccmbPort.getItemBooleanProperty(0).set(true);
                        }
                    }

                    lstnSearch.invalidated(null);
                    portFalg = true;
                }
            });
        }

        // Toggling 全部 checks or clears every portfolio with portFalg off, then refilters once.
        ccmbPort.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (portFalg) {
                portFalg = false;
                if (now == true) {
                    // 全选
                    ccmbPort.getCheckModel().checkAll();
                } else {
                    // 全不选
                    ccmbPort.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                portFalg = true;
            }
        });
        // 设置标签显示文本
        ccmbPort.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) ob -> {
            List<String> listItem = ccmbPort.getCheckModel().getCheckedItems();
            String portStr = "全部";
            if (!listItem.contains("全部")) {
                portStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbPort.setText(portStr);
            lbPort.setTooltip(new Tooltip(lbPort.getText()));
            portIds.clear();
            for (String id : ccmbPort.getCheckModel().getCheckedItems()) {
                // Keeps the text before the first __, e.g. P01__Growth gives P01; 全部 has no
                // separator and stays whole, so premise still reads it as matching every
                // portfolio.
                portIds.add(id.split("__")[0]);
            }
        });
        ccmbPort.getCheckModel().checkAll();

    }

    /**
     * 加载证券账号信息
     */
    private void initPosFilterSecAcc() {
        List<String> listSecAccnt = new LinkedList<String>();
        /** 标记全部节点:如果选择了这个节点，selectModel显示全部 */
        listSecAccnt.add("全部");
        // Securities account ids come from the model, unlike the fund accounts and portfolios,
        // which come from subAccMng.
        listSecAccnt.addAll(model.getInvestorSecIds());
        ccmbSecAcc.getItems().addAll(listSecAccnt);
        ccmbSecAcc.getCheckModel().checkAll();

        // 子项勾选变化时同步“全部”项
        for (int i = 1; i < listSecAccnt.size(); i++) {
            // Same all-entry sync as the other boxes, guarded by secAccFalg.
            ccmbSecAcc.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (secAccFalg) {
                    secAccFalg = false;
                    if (now == false) {
                        if (ccmbSecAcc.getItemBooleanProperty(0).get() == true) {
                            ccmbSecAcc.getItemBooleanProperty(0).set(false);
                        }
                    }

                    if (now == true) {
                        if (ccmbSecAcc.getItems().size() - ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1) {
                            ccmbSecAcc.getItemBooleanProperty(0).set(true);
                        }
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
                if (now == true) {
                    // 全选
                    ccmbSecAcc.getCheckModel().checkAll();
                } else {
                    // 全不选
                    ccmbSecAcc.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                secAccFalg = true;
            }
        });
        // 设置标签显示文本
        ccmbSecAcc.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) ob -> {
            List<String> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains("全部")) {
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            this.lbSecAcc.setText(accStr);
            lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
            secIds.clear();
            // secIds mirrors the checked list, 全部 included, and is the set premise tests in mode
            // 2.
            secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
        });
        ccmbSecAcc.getCheckModel().checkAll();

    }

    /**
     * 添加监听器
     */
    private void listener() {
        // Both listeners end in mxList: text edits refilter the model's current list, model
        // changes take a fresh snapshot first.
        searchText.textProperty().addListener(lstnSearch);
        model.changedProperty().addListener(lstnModel);
    }

    /**
     * 移除监听器
     */
    @PreDestroy
    private void close() {
        // Detaches the same two listeners that listener() attached, so the model and text field
        // stop calling into this part once it is disposed.
        searchText.textProperty().removeListener(lstnSearch);
        model.changedProperty().removeListener(lstnModel);
    }

    /**
     * 权限校验
     */
    private void check() {
        // The upper-cased id reached through two getParent calls selects which pair of clear and
        // close right keys applies; any other id leaves both keys as empty strings.
        String parentId = p.getParent().getParent().getId().toUpperCase();
        String unClear = "";
        String unClose = "";
        switch (parentId) {
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-POSITION-QUERY":
                unClear = "cms.tmx.instructions.part.portfolio.position.query_clear";
                unClose = "cms.tmx.instructions.part.portfolio.position.query_close";
                break;
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-REPO-POSITION-QUERY":
                unClear = "cms.tmx.instructions.part.portfolio.repo.position.query_clear";
                unClose = "cms.tmx.instructions.part.portfolio.repo.position.query_close";
                break;
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-POSITION-QUERY":
                unClose = "cms.tmx.instructions.part.portfolio.basket.position.query_close";
                unClear = "cms.tmx.instructions.part.portfolio.basket.position.query_clear";
                break;
            default:
                break;
        }
        // Each menu item is hidden when registerCheck rejects its key.
        if (!rightModel.registerCheck(new String[]{unClear})) {
            miClear.setVisible(false);
        }
        if (!rightModel.registerCheck(new String[]{unClose})) {
            miClose.setVisible(false);
        }
    }

    /**
     * 入参是否满足过滤器条件
     * 
     * @param order
     * @return true满足过滤器条件，false不满足
     */
    public boolean premise(CcsPosition order) {
        // 过滤新标准券类型为"STD_BOND"的持仓
        if ("STD_BOND".equals(order.getSecType())) {
            // STD_BOND rows are dropped before any mode check, so they are excluded even with no
            // filter mode chosen.
            return false;
        }

        System.currentTimeMillis();
        // With no mode selected, every remaining row passes.
        if ("".equals(filterType)) {
            return true;
        }

        switch (filterType) {
            case "1":
                // 资金账号过滤方式
                return accIds.contains("全部") || accIds.contains(order.getInvestorId());
            case "2":
                // 证券账号过滤方式
                return secIds.contains("全部") || secIds.contains(order.getInverstorSecId());
            case "3":
                // 市场过滤方式
                List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
                for (MxNode mxNode : listMarket) {
                    // The market mode reads the check model directly: a checked node with raw
                    // value XALL admits every row, otherwise the row's market raw value must equal
                    // the raw value of some checked node.
                    if ("XALL".equals(mxNode.getRaw())) {
                        return true;
                    }
                }
                for (MxNode mktNode : listMarket) {
                    if (mktNode.getRaw().equals(order.getMarket().getRaw())) {
                        return true;
                    }
                }
                return false;
            case "4":
                // 组合ID过滤方式
                return portIds.contains("全部") || portIds.contains(order.getPortfolioId());
            default:
                break;
        }
        // Mode values other than 1 to 4 accept the row.
        return true;
    }

    /**
     * 当Part获得焦点时会调用被@Focus标记的方法
     */
    @Focus
    public void onFocus() {
        // Redraws the visible cells, so PriceCell looks up each row's scale again when the part is
        // focused.
        tablePosition.refresh();
    }

    /**
     * 表格建立
     */
    private void createTable() {

        // A double click first delivers an event with click count 1, so the single-click event is
        // sent before the double-click one.
        tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                CcsPortfPosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    String code = pos.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.COUNT, pos.getCanVol());
                    // The sell flag is set when available volume is zero or positive; COUNT
                    // carries the same canVol.
                    eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
                    eCall.put(MxDict.PORTFOLIO_ID, pos.getPortfolioId());
                    eCall.put(MxDict.ACCNT_ID, pos.getExtAccId());
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
                    // The event carries code, quantity, side, portfolio and account ids and market
                    // raw value under TRADE_PANEL_SET_CODE_PORTFOLIO.
                    es.sendEvent(MxDict.TRADE_PANEL_SET_CODE_PORTFOLIO, eCall);
                }
            } else if (event.getClickCount() == 1) {
                CcsPortfPosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    MEvent e = new MEvent();
                    e.put(MxDict.SEC_CODE, pos.getSecId());
                    e.put(MxDict.T_MARKET, pos.getMarket().getRaw());
                    // A single click only passes code and market under INPUT_PORTFOILIO_TRADE.
                    es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
                }
            }
        });

        // 证券代码
        colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());

        // 证券名称
        colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());

        // 持仓
        colTotalVol.setCellValueFactory(p -> p.getValue().totalVolProperty());
        colTotalVol.setCellFactory(p -> new NumberTableCell());

        // 单位
        colUnit.setCellValueFactory(p -> p.getValue().unitProperty());
        /** 可用 */
        colCanVol.setCellValueFactory(p -> p.getValue().canVolProperty());
        colCanVol.setCellFactory(p -> new NumberTableCell());
        /** 成本价 */
        colCost.setCellValueFactory(p -> p.getValue().costProperty());
        // Price-like columns use PriceCell so their decimals follow each security's reference
        // scale plus one.
        colCost.setCellFactory(p -> new PriceCell());
        /** 成本值 */
        colCostAmt.setCellValueFactory(p -> p.getValue().costAmtProperty());
        colCostAmt.setCellFactory(p -> new PriceCell());
        // 市值
        colCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
        colCapital.setCellFactory(p -> new PriceCell());
        /** 买入成本 */
        colBuyCost.setCellValueFactory(p -> p.getValue().buyCostProperty());
        // Buy cost uses a fixed three-decimal cell whatever the security.
        colBuyCost.setCellFactory(p -> new BuyCostCell());
        // 持仓盈亏
        colProfit.setCellValueFactory(p -> p.getValue().profitProperty());
        colProfit.setCellFactory(p -> new PriceCell());
        // 累计盈亏
        colTotalProfit.setCellValueFactory(p -> p.getValue().totalProfitProperty());
        colTotalProfit.setCellFactory(p -> new PriceCell());
        /** 已实现盈亏 */
        colRealizedPl.setCellValueFactory(p -> p.getValue().realizedPlProperty());
        // Realized P&L, today's P&L, yield and share columns use DoubleTableCell's own formatting.
        colRealizedPl.setCellFactory(p -> new DoubleTableCell());
        /** 当日平仓盈亏 */
        colTodayRealizedPl.setCellValueFactory(p -> p.getValue().todayRealizedPlProperty());
        colTodayRealizedPl.setCellFactory(p -> new DoubleTableCell());
        /** 收益率 */
        colYield.setCellValueFactory(p -> p.getValue().yieldProperty());
        colYield.setCellFactory(p -> new DoubleTableCell());

        /** 仓位占比 */
        colPercent.setCellValueFactory(p -> p.getValue().percentProperty());
        colPercent.setCellFactory(p -> new DoubleTableCell());

        // 市场
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        // 资金账号
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        // 证券账号
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        // 组合名称
        colPortfName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
        // 组合ID
        colPortfId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
        // 备注
        colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());

        // An empty Label placeholder leaves an empty table blank instead of showing the default
        // placeholder text.
        tablePosition.setPlaceholder(new Label());
        // Binding to mxList's list once means later updates and filters show without calling
        // setItems again.
        tablePosition.setItems(mxList.getList());
        // 调整列宽
        TableUtils.orgnizeClmWidth(tablePosition);
    }

    @FXML
    public void refresh() {
        // Only starts a model query; the rows change later through changedProperty and lstnModel.
        model.query();

    }

    /**
     * 拷贝表格内容
     */
    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tablePosition);
    }

    /**
     * 导出Excel
     */
    @FXML
    public void exportExcel() {
        try {
            // Writes the table as currently shown under the title 持仓查询; any exception is logged
            // and its message shown in an error alert.
            ExcelUtils.writeExcel(tablePosition, "持仓查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 平仓
     */
    @FXML
    public void closePosi() {
        // Checks run in order: a selected row, available volume other than 0, and a code outside
        // the model's pledge list; each failed check shows an error and stops.
        CcsPortfPosition position = tablePosition.getSelectionModel().getSelectedItem();
        if (position == null) {
            alert.alert(Alert.AlertType.ERROR, "请选中一行进行平仓");
            return;
        }

        if (position.getCanVol() == 0) {
            alert.alert(Alert.AlertType.ERROR, "可卖数量为0，无法平仓");
            return;
        }

        if (this.model.getPledgeCode().contains(position.getSecId())) {
            alert.alert(Alert.AlertType.ERROR, "新标准券" + position.getSecId() + "无法平仓！");
            return;
        }

        List<CcsPortfPosition> posList = new LinkedList<CcsPortfPosition>();
        posList.add(position);
        // createDialog returns true when the user does not confirm, so nothing is sent.
        if (createDialog(posList)) {
            return;
        }

        // model.close runs on the FX thread; a SUC_COUNT of exactly 1 in the returned event counts
        // as success, any other value shows the event's description as an error.
        MEvent event = model.close(position);
        int countSuc = event.getInt(MxDict.SUC_COUNT);
        if (countSuc == 1) {
            alert.alert(Alert.AlertType.INFORMATION, "平仓提交成功");
        } else {
            alert.alert(Alert.AlertType.ERROR, event.getDesc());
        }

    }

    /**
     * 清仓
     */
    @FXML
    public void clearPosi() {
        // An empty table gives a warning before any filtering is done.
        if (this.tablePosition.getItems().size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "清仓失败：\n" + "表格中没有数据！");
            return;
        }
        // 过滤掉 可用为零、在质押库中的数据

        List<CcsPortfPosition> posList = new ArrayList<>(this.tablePosition.getItems().filtered(
                pos -> !this.model.getPledgeCode().contains(pos.getSecId()) && pos.getCanVol() > 0));

        // 未处理数量
        int zeroNum = tablePosition.getItems().size() - posList.size();
        // Rows in the pledge list or with canVol not above zero were left out and zeroNum counts
        // them; the warning appears only when none remain, e.g. 5 rows all with zero available
        // gives 未处理：5笔.
        if (posList.size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "清仓失败：\n" + "未处理：" + zeroNum + "笔");
            return;
        }
        // The confirmation runs on the FX thread with a price lookup per row; cancelling drops the
        // whole batch.
        if (createDialog(posList)) {
            return;
        }

        // Submission runs on exe so the FX thread stays free; posList is a new ArrayList built
        // from the filtered view, so later table changes do not alter it.
        exe.execute(() -> clear(posList));

    }

    private void clear(List<CcsPortfPosition> list) {

        // clearAll runs on the executor thread and its result is shown back on the FX thread; a
        // null result shows no message.
        BasketSubmitResult submitResult = model.clearAll(list);
        Platform.runLater(() -> {
            if (submitResult != null) {
                // Any failed order switches to an error alert; both alerts give the success count,
                // failure count and result description.
                if (submitResult.getFailedTimes().get() > 0) {
                    alert.alert(Alert.AlertType.ERROR, "清仓提交成功：" + submitResult.getSuccessedTimes().get() + "笔\n" + "失败："
                            + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());
                } else {
                    alert.alert(Alert.AlertType.INFORMATION, "清仓提交成功：" + submitResult.getSuccessedTimes().get() + "笔\n" + "失败："
                            + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());
                }
            }
        });
    }

    /**
     * 扩展搜索框
     * 
     * @return true-满足 false-不满足
     */
    public boolean extend(Position posi) {
        // Hook for subclasses: returning true lets a row match the search text by other fields;
        // here no extra field matches.
        return false;
    }

    /**
     * Builds one entrust per position for the confirmation dialog and returns true when the user
     * does not press OK, which tells both callers to stop.
     */
    private boolean createDialog(List<CcsPortfPosition> posList) {
        CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<CcsCancelEntrust>();
        // Market data for the whole list is requested before the per-row price lookups below.
        model.queryMarketItem(posList);
        for (CcsPortfPosition po : posList) {
            // Each entrust is created from the position's external account and securities account
            // ids, then filled with code, name, ids, type, market, portfolio and the full
            // available volume as quantity.
            CcsCancelEntrust en = ccf.createCcsSingle(po.getExtAccId(), po.getExtSecAccId());
            en.setSec(po.getSecId());
            en.setSecName(po.getSecName());
            en.setAcc(po.getInvestorId());
            en.setSecAcc(po.getInverstorSecId());
            en.setSecType(po.getSecType());
            en.setMarket(po.getMarket().getRaw());
            // Order type 50 and side code 50 are the same for every row built here.
            en.setOrderType(50);
            en.setQuantity(po.getCanVol());
            en.setPortfolioName(po.getPortfolioName());
            en.setSide(MxNodeFactory.create("side", Integer.toString(50)));

            try {
                // The fetched price is also written back to the position, and amount is quantity
                // times price, e.g. 1,000 at 12.5 gives 12,500.
                en.setPrice(model.getNewPrice(po.getSecType(), po.getMarket().getRaw(), po.getSecId()));
                po.setNewPrice(en.getPrice());
                en.setAmt(en.getQuantity() * en.getPrice());
            } catch (MException e) {
                // When the quote lookup throws MException the row still goes into the dialog with
                // a tip that no order will be placed; the price and amount setters are skipped for
                // it.
                en.setTip("行情获取失败，不下单");
                logger.error("平仓获取行情失败", e);
            }
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("平仓");

        MxDialog dialog = df.create(obj, "操作确认");
        // Any result other than OK, including closing the dialog, counts as cancel.
        if (dialog.launch() != ButtonType.OK) {
            return true;
        }
        return false;
    }

    /**
     * 买入成本显示，保留小数点后3位
     */
    private class BuyCostCell extends DoubleTableCell<CcsPortfPosition> {

        /**
         * Fixed scale passed to StringUtils.toStr for every buy cost value.
         */
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Rows not yet bound to an item keep whatever text the superclass set.
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }

    }

    /**
     * 价格类数值显示，按证券精度多保留一位小数，默认保留3位
     */
    private class PriceCell extends DoubleTableCell<CcsPortfPosition> {

        /**
         * Starts at 3 and is replaced whenever a reference item is found; because the cell is
         * reused, a row with no reference item keeps the scale left by the last row that had one.
         */
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }

                CcsPortfPosition posi = CcsPortfPosition.class.cast(getTableRow().getItem());
                // Reference data is looked up by market raw value and code; a reference scale of 2
                // gives 3 decimals.
                RefItem refItem = refMng.getItem(posi.getMarket().getRaw(), posi.getSecId());
                if (refItem != null) {
                    scale = refItem.getScale() + 1;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }

    }

}

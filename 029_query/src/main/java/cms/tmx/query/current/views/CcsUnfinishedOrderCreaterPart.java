/*
 * Shows unfinished CCS orders in a table, either one row per order or merged rows with the same
 * account, security, side and price, and keeps footer totals for the rows shown. The model's
 * change property drives lstnModel, which copies the model list, builds the merged list with
 * createSumList and refilters both lists through the predicate pd. The search box, the account
 * check-combo, the asset-group combo and the market and side checkboxes all rerun the filter
 * through lstnSearch or lstnCCmb. cbSumByPrice picks which list the table shows and which list
 * sumNum totals. initialize must run before any listener fires, because it builds the checkbox
 * map, the sentinel "全部" entries and the table bindings that pd and the listeners read.
 */
package cms.tmx.query.current.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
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

/**
 * When no FXML file is found for this class, the superclass's FXML file is used; see
 * getFXMLLocation.
 */
public class CcsUnfinishedOrderCreaterPart extends CcsUnfinishedOrderPart {

    /**
     * The logger is named after the superclass, so this part's errors are logged under that name.
     */
    private static final Logger logger = LogManager.getLogger(CcsUnfinishedOrderPart.class);

    /**
     * The table's items are switched between mxList (one row per order) and mxSumList (merged
     * rows), depending on cbSumByPrice.
     */
    @FXML
    protected TableView<CcsOrder> tableUnOrder;

    @FXML
    private Label lbAccnt;

    @FXML
    protected TableColumn<CcsOrder, Boolean> selected;

    // 合约代码
    @FXML
    private TableColumn<CcsOrder, String> colSecId;

    // 合约名称
    @FXML
    private TableColumn<CcsOrder, String> colSecName;

    // 买卖方向
    @FXML
    private TableColumn<CcsOrder, MxNode> colSecSide;

    // 委托时间
    @FXML
    private TableColumn<CcsOrder, String> colOrdTime;

    // 委托状态
    @FXML
    private TableColumn<CcsOrder, String> colOrdStatus;

    // 市场
    @FXML
    private TableColumn<CcsOrder, MxNode> colMarket;

    // 交易单元
    @FXML
    private TableColumn<CcsOrder, String> colUnit;

    // 委托号
    @FXML
    private TableColumn<CcsOrder, String> colOrderId;

    // 交易账号
    @FXML
    private TableColumn<CcsOrder, String> colAccId;

    // 证券账号
    @FXML
    private TableColumn<CcsOrder, String> colSecAcc;

    // 价格
    @FXML
    private TableColumn<CcsOrder, Number> colPrice;

    // 成交总金额
    @FXML
    private TableColumn<CcsOrder, Number> colTotalValue;

    // 委托数量
    @FXML
    private TableColumn<CcsOrder, Number> colOrderQty;

    // 委托金额
    @FXML
    private TableColumn<CcsOrder, Number> colOrderAmt;

    // 冻结金额
    @FXML
    private TableColumn<CcsOrder, Number> colFrozenAmt;

    // 成交数量
    @FXML
    private TableColumn<CcsOrder, Number> colDoneVol;

    // 完成比例
    @FXML
    private TableColumn<CcsOrder, Number> colPercent;

    // 成交均价
    @FXML
    private TableColumn<CcsOrder, Number> colAvgPrice;

    // 基础产品代码
    @FXML
    private TableColumn<CcsOrder, String> colBaseId;

    // 委托类型
    @FXML
    private TableColumn<CcsOrder, String> colType;

    // 异常信息
    @FXML
    private TableColumn<CcsOrder, String> colInfo;

    // 用户
    @FXML
    private TableColumn<CcsOrder, String> colUser;

    /**
     * 外部参考号
     */
    @FXML
    protected TableColumn<CcsOrder, String> colReference;

    /**
     * Rendered by a dedicated cell class that is given this part.
     */
    @FXML
    protected TableColumn<CcsOrder, String> colAccName;

    @FXML
    protected TextField searchText;

    /**
     * Index 0 is always the assetAll sentinel; the real asset groups follow it.
     */
    @FXML
    protected ComboBox<AssetGrp> cbAssetGrp;

    /**
     * Index 0 is always the fundAll sentinel. ccmbAccntLis depends on this order when it treats
     * index 0 as "all".
     */
    @FXML
    protected CheckComboBox<FundAccount> ccmbAccnt;

    @Inject
    private AccountMngServiceImpl accMngService;

    @Inject
    private AssetGrpMngServiceImpl assetGrpMng;

    @Inject
    private IAssetGrpApi assetGrpApi;

    @Inject
    private IBaseApi iba;

    /**
     * Holds every fund account, loaded once in initCheckCmbBox. The asset-group listener rebuilds
     * the account combo from this list.
     */
    private List<FundAccount> fundAccs = new ArrayList<FundAccount>();

    /**
     * 按价格汇总显示
     */
    @FXML
    protected CheckBox cbSumByPrice;

    /**
     * Footer labels; sumNum rewrites all of them from whichever list the table is showing.
     */
    @FXML
    protected Label lbSum;

    @FXML
    protected Label lbOrderNum;

    @FXML
    protected Label lbOrderAmt;

    @FXML
    protected Label lbDoneVol;

    @FXML
    protected Label lbTotalValue;

    @FXML
    protected Label lbPercent;

    /**
     * These four checkboxes are keys in mapCBox. When one of them is unchecked, pd rejects orders
     * with that market or side.
     */
    @FXML
    protected CheckBox cbSH;

    @FXML
    protected CheckBox cbSZ;

    @FXML
    protected CheckBox cbBuy;

    @FXML
    protected CheckBox cbSell;

    @FXML
    protected Button cancel;

    @Inject
    private IFundAccountService fundService;

    /**
     * Supplies the order list. lstnModel locks on getList() while it copies that list.
     */
    @Inject
    protected CcsUnfinishedOrderModel model;

    @Inject
    private IRefDataMng refMng;

    @Inject
    protected MxAlert alert;

    @Inject
    protected MObjFactory of;

    @Inject
    protected IUiRightService rightsModel;

    /**
     * Reentrancy guard for the account check-combo listeners. It is cleared while one listener
     * checks or unchecks items in bulk, so the other listeners ignore the changes that cascade
     * from it. It stays false until initCheckCmbBox has finished wiring.
     */
    boolean ccmbfalg = false;

    /**
     * 调价时价格调整单位
     */
    public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
    public static final String PRICE_ADJUST_UNIT_PERCENT = "1";// 百分比
    public static final String TIP = "请选择要进行操作的记录";

    /**
     * Merged rows built by createSumList. The objects are new copies, not the model's orders.
     */
    protected MxList<CcsOrder> mxSumList = new MxList<>();
    private MxGroup group = new MxGroup();

    /**
     * Maps a raw market code or raw side code to the checkbox that must be selected for such
     * orders to pass pd. Codes that are not in the map are never rejected by this check.
     */
    protected Map<String, CheckBox> mapCBox = new HashMap<>();
    /**
     * For each merge key, groups the orders that createSumList merged. The first entry is a copy
     * and later entries are the model's own objects. It is cleared on every rebuild.
     */
    Map<String, List<CcsOrder>> ordsMap = new HashMap<String, List<CcsOrder>>();
    @Inject
    private UserPreOrderTips setTips;

    /**
     * Header checkbox of the selection column. Toggling it sets the selected flag on every row in
     * both lists.
     */
    protected CheckBox checkBox = new CheckBox();
    /**
     * Sentinel "all accounts" entry shown first in ccmbAccnt. Its ids are set to "全部" in
     * initCheckCmbBox.
     */
    protected FundAccount fundAll = new FundAccount();
    protected AssetGrp assetAll = new AssetGrp();
    /**
     * An order must pass the market and side checkboxes first. It is then shown if its security id
     * contains the trimmed search text and either a checked account has its investor id, or both
     * the "all" asset group and the "all" account are selected. Empty search text matches every
     * id. For example, an XSHE order is hidden while cbSZ is unchecked, whatever else matches.
     * Side 71 is always hidden.
     */
    protected Predicate<CcsOrder> pd = en -> {
        String text = searchText.getText().trim();
        boolean flag = false;
        List<FundAccount> listAccnt = ccmbAccnt.getCheckModel().getCheckedItems();
        for (FundAccount acc : listAccnt) {
            if (acc != null && acc.getInvestId().equals(en.getInvestorId())) {
                flag = true;
                break;
            }
        }
        CheckBox cboxMarket = mapCBox.get(en.getInstrument().getMarket().getRaw());
        if (cboxMarket != null && !cboxMarket.isSelected()) {
            return false;
        }
        CheckBox cboxSide = mapCBox.get(en.getSide().getRaw());
        if (cboxSide != null && !cboxSide.isSelected()) {
            return false;
        }

        if (assetAll.equals(cbAssetGrp.getSelectionModel().getSelectedItem()) && (listAccnt.contains(fundAll))) {
            flag = true;
        }
        if (en.getInstrument().getSecId().contains(text) && flag) {
            return true;
        }
        // Last chance for subclasses to admit a row the normal match rejected; extend returns
        // false here.
        if(extend(en)) {
            return true;
        }
        return false;
    };

    /**
     * Does nothing while the part is hidden; onVisit reruns it to catch up. The model list is
     * copied under its own lock, and the merged list is built from the same snapshot, so both
     * views agree.
     */
    protected InvalidationListener lstnModel = ob -> {
        if (!isVisible()) {
            return;
        }
        List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<CcsOrder>());
        List<CcsOrder> newSumList = Collections.synchronizedList(new ArrayList<CcsOrder>());
        synchronized (model.getList()) {
            newList.addAll(model.getList());
            newSumList.addAll(createSumList(model.getList()));
        }
        mxList.update(newList, pd);
        mxSumList.update(newSumList, pd);
        System.out.println("");

        // Totals and the descending order-time sort run on the FX thread, after the lists have
        // been updated.
        Platform.runLater(() -> {
            if (cbSumByPrice.isSelected()) {
                sumNum(mxSumList);
            } else {
                sumNum(mxList);
            }
            if (cbSumByPrice.isSelected()) {
                Collections.sort(mxSumList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            } else {
                Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            }
        });
        tableUnOrder.sort();
        tableUnOrder.refresh();
    };

    /**
     * Refilters from the model's current list without a snapshot or a visibility check. Used for
     * the search text, the checkboxes and the account changes.
     */
    protected InvalidationListener lstnSearch = ob -> {
        mxList.filter(model.getList(), pd);
        mxSumList.filter(createSumList(model.getList()), pd);
        Platform.runLater(() -> {
            if (cbSumByPrice.isSelected()) {
                sumNum(mxSumList);
            } else {
                sumNum(mxList);
            }
        });
        tableUnOrder.sort();
        tableUnOrder.refresh();
    };

    /**
     * Same refilter as lstnSearch, attached directly to the checked-items list of the account
     * combo.
     */
    protected InvalidationListener lstnCCmb = ob -> {
        mxList.filter(model.getList(), pd);
        mxSumList.filter(createSumList(model.getList()), pd);
        Platform.runLater(() -> {
            if (cbSumByPrice.isSelected()) {
                sumNum(mxSumList);
            } else {
                sumNum(mxList);
            }
        });
        tableUnOrder.sort();
        tableUnOrder.refresh();
    };

    @Inject
    protected CcsCancelFactory ccf;
    @Inject
    protected DialogFactory df;

    @Inject
    private LoadPartModel load;

    @Inject
    private OrderFactory orderFactory;

    /**
     * Detaches the three listeners that initialize attached to the model, the search box and the
     * account combo.
     */
    @Override
    @PreDestroy
    protected void close() {
        super.close();
        model.changedProperty().removeListener(lstnModel);
        ccmbAccnt.getCheckModel().getCheckedItems().removeListener(lstnCCmb);
        searchText.textProperty().removeListener(lstnSearch);
    }

    /**
     * Side 70 shares the buy checkbox, so it is shown or hidden together with buys. Side 71 is
     * mapped to a private checkbox that is never selected, so pd always rejects it.
     */
    protected void initCheckBox() {
        mapCBox.put("XSHG", cbSH);
        mapCBox.put("XSHE", cbSZ);
        mapCBox.put("49", cbBuy);// 买卖方向-买入
        mapCBox.put("50", cbSell);// 买卖方向-卖出
        // 方向71的委托始终被过滤
        CheckBox cbox = new CheckBox();
        cbox.setSelected(false);
        mapCBox.put("71", cbox);
        mapCBox.put("70", cbBuy);

        cbSH.selectedProperty().addListener(ob -> lstnSearch.invalidated(null));
        cbSZ.selectedProperty().addListener(ob -> lstnSearch.invalidated(null));
        cbBuy.selectedProperty().addListener(ob -> lstnSearch.invalidated(null));
        cbSell.selectedProperty().addListener(ob -> lstnSearch.invalidated(null));
    }

    /**
     * Order matters here. The table is bound before the filters exist, isPop sets the model type
     * before refresh queries it, and the account and asset-group combos must be filled before the
     * final refilter.
     */
    @Override
    @FXML
    public void initialize() {
        model.changedProperty().addListener(lstnModel);

        createTableView();
        searchText.textProperty().addListener(lstnSearch);
        ccmbAccnt.getCheckModel().getCheckedItems().addListener(lstnCCmb);
        checkBox.selectedProperty().addListener((ObservableValue<? extends Boolean> obv, Boolean old, Boolean newObj) -> {
            Boolean now = newObj;
            synchronized (mxList.getList()) {
                mxList.getList().forEach((e) -> {
                    e.setSelected(now);
                });
            }
            synchronized (mxSumList.getList()) {
                mxSumList.getList().forEach((e) -> {
                    e.setSelected(now);
                });
            }
        });

        checkRights();
        isPop();
        initCheckBox();
        refresh();
        // The event filter runs before the single-click handler from createTableView, so a click
        // in the bond part both posts INPUT_BOND_TRADE and sends TRADE_PANEL_SET_ZY_CODE. The
        // parent id is compared after its dashes are turned into dots.
        tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            CcsOrder order = tableUnOrder.getSelectionModel().getSelectedItem();
            if (order == null) {
                return;
            }
            if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.unfinishedorder")) {
                MEvent e = new MEvent();
                e.put(MxDict.SEC_CODE, order.getSecId());
                e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
                es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
            }
        });

        initCheckCmbBox();
        initChackSumBox();
        initAssetGrp();
        // If the FXML already had this box checked, no change fires and the table keeps the list
        // that createTableView set.
        cbSumByPrice.setSelected(true);
        lstnSearch.invalidated(null);
        cancel.setVisible(false);  
    }
    /**
     * Switching mode swaps the table's items, sorts the new list by order time descending and
     * recomputes the totals for that list.
     */
    private void initChackSumBox() {
        cbSumByPrice.selectedProperty().addListener((ObservableValue<? extends Object> ob, Object oldVal, Object newVal) -> {
            if ((Boolean) newVal) {
                Collections.sort(mxSumList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
                tableUnOrder.setItems(mxSumList.getList());
                Platform.runLater(() -> sumNum(mxSumList));
                tableUnOrder.sort();
                tableUnOrder.refresh();
            } else {
                Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
                tableUnOrder.setItems(mxList.getList());
                Platform.runLater(() -> sumNum(mxList));
                tableUnOrder.sort();
                tableUnOrder.refresh();
            }
        });
    }

    /**
     * Overridden with an empty body; this part builds its account combo in initCheckCmbBox
     * instead.
     */
    @Override
    protected void initCheckComboBox() {
    }

    /**
     * Puts the sentinel at index 0 and every fund account after it, checks them all and attaches
     * the sync listeners. The label shows "全部" when the sentinel is checked. Otherwise it shows
     * entries such as "A1__Alpha,B2__Beta", with the trailing comma removed.
     */
    private void initCheckCmbBox() {
        fundAll.setExtAccntId("全部");
        fundAll.setInvestId("全部");
        ccmbAccnt.getItems().add(fundAll);
        fundAccs = fundService.getAllFundAccountList();
        ccmbAccnt.getItems().addAll(fundAccs);// 设置下拉选项
        ccmbAccnt.setConverter(new FundAccountStringConverter());
        ccmbAccnt.getCheckModel().checkAll();
        ccmbAccntLis();
        // 监听复选框选择变化
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();// 已选
            String accStr = "全部";
            if (!listItem.contains(fundAll)) {
                accStr = "";
                for (FundAccount fundAccount : listItem) {
                    if (fundAccount != null) {
                        accStr += fundAccount.getInvestId() + "__" + fundAccount.getAccountName() + ",";
                    }
                }
                if (!StringUtils.isEmpty(accStr)) {
                    accStr = accStr.substring(0, accStr.length() - 1);
                }
            }
            lstnSearch.invalidated(null);
            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });
        // Checks all items again now that the label listener is attached; the explicit refilter
        // below runs either way.
        ccmbAccnt.getCheckModel().checkAll();
        lstnSearch.invalidated(null);

        // Only from here on do the sync listeners react. initAssetGrp then resets the group combo,
        // and it runs again from initialize.
        ccmbfalg = true;
        initAssetGrp();
    }

    /**
     * Keeps the sentinel at index 0 consistent with the real accounts. Unchecking any account
     * clears the sentinel. Checking an account when only one item is left unchecked checks the
     * sentinel. For example, with the sentinel and three accounts, two accounts checked and the
     * sentinel unchecked, checking the third gives 4 - 3 = 1, so the sentinel is checked.
     */
    private void ccmbAccntLis() {
        for (int i = 1; i < ccmbAccnt.getItems().size(); i++) {
            ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> ob, Boolean old, Boolean newObj) -> {
                Boolean now = newObj;
                if (ccmbfalg) {
                    ccmbfalg = false;
                    if (!now && ccmbAccnt.getItemBooleanProperty(0).get()) {
                        ccmbAccnt.getItemBooleanProperty(0).set(false);
                    }
                    if (now && (ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size()) == 1) {
                        ccmbAccnt.getItemBooleanProperty(0).set(true);
                    }
                    lstnSearch.invalidated(null);
                    ccmbfalg = true;
                }
            });
        }
        // Checking the sentinel checks every item, and unchecking it clears every check. The guard
        // stops the per-item listeners above from undoing this.
        ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> ob, Boolean old, Boolean newObj) -> {
            Boolean now = newObj;
            if (now == null) {
                return;
            }
            if (ccmbfalg) {
                ccmbfalg = false;
                if (now) {
                    ccmbAccnt.getCheckModel().checkAll();
                } else {
                    ccmbAccnt.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                ccmbfalg = true;
            }
        });
    }

    /**
     * Keeps only the party's groups that are assigned to the current post and whose type raw value
     * is "1". Each kept group's comma-separated asset unit ids are turned into investor ids
     * through account lookups; unknown ids are skipped. On an MException the combo holds only the
     * sentinel.
     */
    private void initAssetGrp() {
        try {
            assetAll.setId("全部");
            assetAll.setName("全部");
            cbAssetGrp.getItems().setAll(assetAll);

            List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
            List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());

            List<AssetGrp> listAsset = new ArrayList<>();
            listAssetQuery.forEach(item -> {
                if (listAssetId.contains(item.getId()) && "1".equals(item.getType().getRaw())) {
                    listAsset.add(item);
                }
            });

            for (AssetGrp assetGrp : listAsset) {
                String[] ids = assetGrp.getAssetUnitId().split(",");
                for (String accntId : ids) {
                    Account acc = accMngService.getAccountById(accntId);
                    if (acc != null) {
                        assetGrp.getInvestorIds().add(acc.getInvestorId());
                    }
                }
            }
            cbAssetGrp.getItems().addAll(listAsset);
        } catch (MException e) {
            logger.error("资产组初始化失败", e);
        }

        cbAssetGrp.getSelectionModel().select(0);
        // A real group narrows the account combo to the fund accounts whose investor id belongs to
        // the group, while the sentinel restores every account. All items are checked again and
        // the per-item listeners are re-attached to the rebuilt items.
        cbAssetGrp.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Object>) (ObservableValue<? extends Object> ob, Object oldV, Object newObj) -> {
            AssetGrp newV = (AssetGrp) newObj;
            if ("全部".equals(newV.getId())) {
                ccmbAccnt.getItems().clear();
                ccmbAccnt.getItems().add(fundAll);
                ccmbAccnt.getItems().addAll(fundAccs);// 设置下拉选项
                ccmbAccnt.getCheckModel().checkAll();
            } else {
                ccmbAccnt.getItems().clear();
                ccmbAccnt.getItems().add(fundAll);
                List<FundAccount> funds = new ArrayList<>();
                for (FundAccount fa : fundAccs) {
                    if (newV.getInvestorIds().contains(fa.getInvestId())) {
                        funds.add(fa);
                    }
                }
                ccmbAccnt.getItems().addAll(funds);
                ccmbAccnt.getCheckModel().checkAll();
            }
            ccmbAccntLis();
        });
    }

    private void checkRights() {
        String parentId = p.getParent().getParent().getId().toUpperCase();
        switch (parentId) {
        case "CMS-TMX-STOCK-PART-UNFINISHEDORDER":
            break;
        case "CMS-TMX-FUND-PART-UNFINISHEDORDER":
            break;
        case "CMS-TMX-BOND-PART-UNFINISHEDORDER":
        case "CMS-TMX-BOND-PART-REPO-UNFINISHEDORDER":
            break;
        case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-UNFINISHED-QUERY":
        case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-UNFINISHED-QUERY":
        case "CMS-TMX-INSTRUCTIONS-PART-BASKET-UNFINISHED-QUERY":
        case "CMS-TMX-FUND-PART-QUERY-UNFINISHED":
        case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-UNFINISHED-QUERY":
        case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-CCSUNFINISHEDORDER-CREATER-QUERY-ZY":
            break;
        default:
            break;
        }
    }

    /**
     * Reruns lstnModel so that changes skipped while the part was hidden are applied.
     */
    @Override
    public void onVisit() {
        lstnModel.invalidated(null);
    }

    @FXML
    public void cancel() {
    }

    /**
     * Most cell value factories wrap a snapshot in a new Simple*Property, so cells only change
     * when the listeners call tableUnOrder.refresh(). Prices and amounts use the reference scale,
     * while average price and total value use that scale plus one.
     */
    @Override
    protected void createTableView() {
        tableUnOrder.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() != 1) {
                return;
            }
            CcsOrder ord = tableUnOrder.getSelectionModel().getSelectedItem();
            if (ord != null) {
                String code = ord.getSecId();
                MEvent eCall = new MEvent();
                eCall.put(MxDict.SEC_CODE, code);
                eCall.put(MxDict.SEC_TYPE, ord.getInstrument().getSecType());
                eCall.put(MxDict.T_MARKET, ord.getInstrument().getMarket().getRaw());
                // Sent on every single click with the security code, security type and market of
                // the selected row.
                es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
            }
        });

        selected.setGraphic(checkBox);
        selected.setCellValueFactory(data -> data.getValue().selectedProperty());
        selected.setCellFactory(column -> new MxCheckBoxTableCell());
        selected.setSortable(false);
        selected.getTableView().setEditable(true);

        // 合约代码
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());

        // 合约名称
        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());

        // 买卖方向
        colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
        colSecSide.setCellFactory(column -> new SideCell());

        // 价格
        colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        colPrice.setCellFactory(column -> new PriceCell());

        // 委托数量
        colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
        colOrderQty.setCellFactory(column -> new NumberTableCell());

        // 委托金额
        colOrderAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
        colOrderAmt.setCellFactory(column -> new PriceCell());

        colFrozenAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
        colFrozenAmt.setCellFactory(column -> new PriceCell());

        // 成交数量
        colDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
        colDoneVol.setCellFactory(column -> new NumberTableCell());

        // 成交量完成比例
        colPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
        colPercent.setCellFactory(column -> new DoubleTableCell());

        colAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
        colAvgPrice.setCellFactory(column -> new AvgPriceCell());

        // 成交总金额
        colTotalValue.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getTotalValue()));
        colTotalValue.setCellFactory(column -> new AvgPriceCell());

        // 投资账户
        colAccName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAccName()));
        colAccName.setCellFactory(data -> new CcsUnfinishedOrderCreaterPartAccNameCell(this));
        // 委托类型
        colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));

        // 基础产品代码
        colBaseId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getBaseId()));

        // 委托时间
        colOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));

        // 委托状态
        colOrdStatus.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExOrdStatus()));

        // 市场
        colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());

        // 交易单元
        colUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));

        // 委托号
        colOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));

        // 交易账户
        colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));

        // 证券账号
        colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));

        // 异常信息
        colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
        colInfo.setCellFactory(data -> new CcsUnfinishedOrderCreaterPartErrInfoCell(this));

        // 用户ID
        colUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
        // 外部参考号
        colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));

        // Whichever list matches cbSumByPrice is bound at this point; later switches happen in
        // initChackSumBox.
        if (cbSumByPrice.isSelected()) {
            tableUnOrder.setItems(mxSumList.getList());
        } else {
            tableUnOrder.setItems(mxList.getList());
        }
        tableUnOrder.setPlaceholder(new Label());

        TableUtils.orgnizeClmWidth(tableUnOrder);

        // Order time descending is the default sort, matching the manual sorts in the listeners.
        colOrdTime.setSortType(TableColumn.SortType.DESCENDING);

        tableUnOrder.getSortOrder().add(colOrdTime);
    }

    @FXML
    @Override
    public void copy() {
        TableUtils.copyContentWithHead(tableUnOrder, 1, 0);
    }

    @FXML
    @Override
    public void exportExcel() {
        // Failures are logged and shown to the user in an error alert instead of being propagated.
        try {
        	ExcelUtils.writeExcel(tableUnOrder, "未完成委托查询", 1, tableUnOrder.getColumns().size() - 1);
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * model.query() refreshes the data, and the lists follow through lstnModel when the model
     * signals a change. The totals here use the lists as they are when the runLater task runs.
     */
    @FXML
    @Override
    protected void refresh() {
        model.query();
        Platform.runLater(() -> {
            if (cbSumByPrice.isSelected()) {
                sumNum(mxSumList);
            } else {
                sumNum(mxList);
            }
        });
    }

	/**
	 * Hook used by pd; returning false means only the normal match admits a row.
	 */
	@Override
	public boolean extend(CcsOrder en) {
		return false;
	}
	
	/**
	 * Selects the model's type codes from the grandparent id. Unknown ids leave the type
	 * unchanged, but model.doSet() is called in every case.
	 */
	@Override
	protected void isPop() {
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch (parentId) {
		case "CMS-TMX-STOCK-PART-UNFINISHEDORDER":
			model.setType("1", "200001");
			break;
		case "CMS-TMX-FUND-PART-UNFINISHEDORDER":
			model.setType("2", "200002");
			break;
		case "CMS-TMX-BOND-PART-UNFINISHEDORDER":
			model.setType("3", "200003");
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-UNFINISHED-QUERY":
			model.setType("5", "200058");
			break;
		default:
			break;

		}
		model.doSet();
	}

    /**
     * Falls back to the superclass's FXML, resolved relative to LoadPartModel's package. For
     * example, CcsUnfinishedOrderPart resolves to CcsUnfinishedOrderPart.fxml there.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {

            url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    /**
     * Side-70 orders are copied as separate rows and are never merged. For any other key, the
     * first order is copied, and quantity, amount, frozen margin, filled quantity, total value and
     * filled average price × filled quantity from later orders are added into that copy. For
     * example, 100 @ 1000 plus 200 @ 2000 becomes 300 and 3000.
     */
    private List<CcsOrder> createSumList(List<CcsOrder> mxNewList) {
        Map<String, CcsOrder> map = new HashMap<String, CcsOrder>();
        ordsMap.clear();
        List<CcsOrder> list = new LinkedList<CcsOrder>();
        for (CcsOrder order : mxNewList) {
            String key = getKey(order);
            // 方向为70的委托明细单列，不参与汇总
            if (order.getSide().getRaw().equals("70")) {
                CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
                newOrder.update(order);
                list.add(newOrder);
                continue;
            }
            if (ordsMap.get(key) == null) {
                List<CcsOrder> lists = new LinkedList<CcsOrder>();
                CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
                newOrder.update(order);
                lists.add(newOrder);
                ordsMap.put(key, lists);
            } else {
                ordsMap.get(key).add(order);
            }
            if (map.get(key) == null) {
                CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
                newOrder.update(order);
                list.add(newOrder);
                map.put(key, newOrder);
            } else {
                CcsOrder oldOrder = map.get(key);
                int qty = order.getOrderQty();
                double amount = order.getOrderAmt();
                double frozenMargin = order.getFrozenMargin();
                int cumQty = order.getCumQty();
                double totalValue = order.getTotalValue();
                double filledAvgPrice = order.getFilledAvgPrice();
                int oldQty = oldOrder.getOrderQty();
                double oldAmount = oldOrder.getOrderAmt();
                double oldFrozenMargin = oldOrder.getFrozenMargin();
                int oldCumQty = oldOrder.getCumQty();
                double oldTotalValue = oldOrder.getTotalValue();
                double oldProductOfAvgAndQty = oldOrder.getProductOfAvgAndQty();
                oldOrder.setOrderQty(oldQty + qty);
                oldOrder.setOrderAmt(oldAmount + amount);
                oldOrder.setFrozenMargin(frozenMargin + oldFrozenMargin);
                oldOrder.setCumQty(oldCumQty + cumQty);
                oldOrder.setTotalValue(oldTotalValue + totalValue);
                oldOrder.setProductOfAvgAndQty(oldProductOfAvgAndQty + filledAvgPrice * cumQty);
            }
        }
        // Derives the row's values from the sums. Price is amount / quantity, so 3000 / 300 = 10.
        // An XSHG BOND row with quantity 10 and amount 1000 gets 1000 / (10 × 10) = 10. The
        // per-order fields are blanked because they no longer describe a single order.
        for (CcsOrder ccsOrder : list) {
            if (ccsOrder.getSide().getRaw().equals("70")) {
                continue;
            }
            if (ccsOrder.getOrderQty() != 0) {
                int orderQty = ccsOrder.getOrderQty();
                // 上海债券的委托金额和委托数量处理方式特殊，数量乘10
                if ("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw()) && "BOND".equals(ccsOrder.getInstrument().getSecType())) {
                    orderQty = orderQty * 10;
                }

                ccsOrder.setPrice(ccsOrder.getOrderAmt() / orderQty);
            }// 价格汇总

            // This uses double division, so a zero order quantity gives NaN when nothing is filled
            // and Infinity when something is filled.
            ccsOrder.setDonePercent(ccsOrder.getCumQty() * 1.0 / ccsOrder.getOrderQty() * 100.0);// 完成百分比
            if (ccsOrder.getCumQty() != 0) {
                int cumQty = ccsOrder.getCumQty();
                if ("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw()) && "BOND".equals(ccsOrder.getInstrument().getSecType())) {
                    cumQty = cumQty * 10;
                }

                ccsOrder.setAvgPx(ccsOrder.getTotalValue() / cumQty);// 成交均价
            } else {
                ccsOrder.setAvgPx(0);
            }
            ccsOrder.setOrdTime("");
            ccsOrder.setOrderId("");
            ccsOrder.setUserId("");
            ccsOrder.setErrInfo("");
            ccsOrder.setBaseId("");
            ccsOrder.setOrdTypeDesc("");
            ccsOrder.setReference("");
            ccsOrder.setExOrdStatus("");
        }
        return list;
    }

    /**
     * The fields are joined with no separator. For example, account A1, security 600000, side 49
     * and price 10.5 give the key "A16000004910.5".
     */
    protected String getKey(CcsOrder order) {
        return order.getExtAccntId() + order.getSecId() + order.getSide().getRaw() + order.getPrice();
    }

    /**
     * 处理合计笔数 委托数量 成交数量 成交总金额总额
     */
    private void sumNum(MxList<CcsOrder> mxListSum) {
        // The row count is the size of the list passed in, so in merged mode it counts merged
        // rows. The footer percent is an amount ratio. For example, total value 1500 over order
        // amount 3000 gives 50.00, which differs from the quantity-based column. It stays 0 while
        // the total value is 0.
        lbSum.setText("0");// 合计笔数
        lbOrderNum.setText("0");// 委托数量
        lbOrderAmt.setText("0");// 委托金额
        lbDoneVol.setText("0");// 成交数量
        lbTotalValue.setText("0");// 成交总金额
        lbPercent.setText("0");// 完成比例

        double orderAmt = 0;// 委托金额
        int orderNum = 0;// 委托数量
        double doneVol = 0;// 成交数量
        double totalValue = 0;// 成交总金额
        double percent = 0;// 完成比例 totalValue / orderAmt * 100

        for (CcsOrder order : mxListSum.getList()) {
            orderAmt += order.getOrderAmt();
            orderNum += order.getOrderQty();
            doneVol += order.getCumQty();
            totalValue += order.getTotalValue();
        }
        if (totalValue != 0) {
            percent = totalValue / orderAmt * 100;
        }

        lbSum.setText(StringUtils.toThousands(mxListSum.getList().size()));// 合计笔数
        lbOrderNum.setText(StringUtils.toThousands(orderNum));
        lbOrderAmt.setText(StringUtils.toThousands(orderAmt, 2));
        lbDoneVol.setText(StringUtils.toThousands(doneVol));
        lbTotalValue.setText(StringUtils.toThousands(totalValue, 2));
        lbPercent.setText(StringUtils.toThousands(percent, 2));

    }

    /**
     * Displays one more decimal place than the instrument's reference scale, or 3 when no
     * reference item exists. Because scale is a field, a row without a reference item keeps the
     * scale this cell last used.
     */
    private class AvgPriceCell extends DoubleTableCell<CcsOrder> {

        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                return;
            }
            if (getTableRow() == null || getTableRow().getItem() == null) {
                return;
            }
            CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());

            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
            if (refItem != null) {
                scale = refItem.getScale() + 1;
            }
            setText(StringUtils.toStr(item.doubleValue(), scale));
        }
    }

    /**
     * Displays the instrument's reference scale exactly, or 3 until a reference item is found; the
     * same field reuse applies as in AvgPriceCell.
     */
    private class PriceCell extends DoubleTableCell<CcsOrder> {

        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                return;
            }
            if (getTableRow() == null || getTableRow().getItem() == null) {
                return;
            }
            CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());

            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
            if (refItem != null) {
                scale = refItem.getScale();
            }
            setText(StringUtils.toStr(item.doubleValue(), scale));
        }
    }

    /**
     * Reuses one styled label per cell. Sides 49, 71 and 201 get the rise style, and every other
     * side gets the fall style.
     */
    private class SideCell extends TableCell<CcsOrder, MxNode> {

        private Label label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(MxNode value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            int side = StringUtils.parseInt(value.getRaw());
            label.setText(value.getValue());

            switch (side) {
            case 49:
            case 71:
            case 201:
                CssUtils.makeRise(label);
                break;

            default:
                CssUtils.makeFall(label);
                break;

            }
            setGraphic(label);
        }
    }
}

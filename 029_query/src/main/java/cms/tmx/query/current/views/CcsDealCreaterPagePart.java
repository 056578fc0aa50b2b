/*
 * Shows CCS deals from the injected model in two JavaFX tables: a detail table paged 500 rows at a
 * time, and a summary table that merges deals sharing account, security and side. Data changes go
 * through lstnModel, which copies the model list, filters it with pd, re-sorts and repages the
 * detail rows and rebuilds the summary. lstnSearch re-filters the data already loaded whenever the
 * search text, the market/side/type check boxes or the account selection change. Account filtering
 * uses a check combo with a '全部' sentinel, narrowed by the chosen asset group. initialize() wires
 * everything so the listeners exist before initCheckCmbBox triggers the first filter.
 */
package cms.tmx.query.current.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.ObCcsDeal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

public class CcsDealCreaterPagePart extends MxPart {

    /**
     * Rows per detail page; also the step used by loadNextPage/loadPrevPage and in the range
     * label, e.g. begin index 500 shows "501-1000".
     */
    private static final Integer PAGE_SIZE = 500;

    @FXML
    protected TableView<ObCcsDeal> tableDeal;

    // 表格
    @FXML
    private TableColumn<ObCcsDeal, String> secId;
    @FXML
    private TableColumn<ObCcsDeal, String> secName;
    @FXML
    private TableColumn<ObCcsDeal, String> side;
    @FXML
    private TableColumn<ObCcsDeal, Number> lastQty;
    @FXML
    private TableColumn<ObCcsDeal, String> unit;
    @FXML
    private TableColumn<ObCcsDeal, Number> lastPx;
    @FXML
    private TableColumn<ObCcsDeal, String> execTime;
    @FXML
    private TableColumn<ObCcsDeal, String> market;
    @FXML
    private TableColumn<ObCcsDeal, String> orderId;
    @FXML
    private TableColumn<ObCcsDeal, String> baseId;
    @FXML
    private TableColumn<ObCcsDeal, String> execId;
    @FXML
    private TableColumn<ObCcsDeal, String> investorId;
    @FXML
    private TableColumn<ObCcsDeal, String> investorName;
    @FXML
    private TableColumn<ObCcsDeal, String> inverstorSecId;
    @FXML
    private TableColumn<ObCcsDeal, Number> lastAmount;
    @FXML
    private TableColumn<ObCcsDeal, String> reference;

    // 汇总
    @FXML
    protected TableView<CcsDeal> tableDealCount;
    @FXML
    private TableColumn<CcsDeal, String> colCountSecId;
    @FXML
    private TableColumn<CcsDeal, String> colCountSecName;
    @FXML
    private TableColumn<CcsDeal, MxNode> colCountDir;
    @FXML
    private TableColumn<CcsDeal, Number> colCountVol;
    @FXML
    private TableColumn<CcsDeal, String> colCountUnit;
    @FXML
    private TableColumn<CcsDeal, Number> colCountPrice;
    @FXML
    private TableColumn<CcsDeal, MxNode> colCountMkt;
    @FXML
    private TableColumn<CcsDeal, Number> colCountAmount;
    @FXML
    private TableColumn<CcsDeal, Number> colCount;
    @FXML
    private TableColumn<CcsDeal, String> colCountAcc;
    @FXML
    private TableColumn<CcsDeal, String> colCountAccName;

    @FXML
    protected TextField searchText;
    @FXML
    protected RadioButton detailRadio;
    @FXML
    protected RadioButton countRadio;

    @Inject
    protected CcsDealModel model;

    protected ToggleGroup group = new ToggleGroup();

    @Inject
    private IRefDataMng refMng;
    @Inject
    private DealFactory fDeal;
    @FXML
    private Label lbAccnt;

    // 列表
    protected MxPageList<CcsDeal, ObCcsDeal> mxList = new MxPageList<CcsDeal, ObCcsDeal>(PAGE_SIZE, ObCcsDeal.class);
    /**
     * Summary rows after filtering; its source is countList, which lstnModel rebuilds from the
     * full model copy on every model change.
     */
    protected MxList<CcsDeal> mxCountList = new MxList<CcsDeal>();
    protected List<CcsDeal> countList = new LinkedList<CcsDeal>();
    protected Map<String, CheckBox> mapCBox = new HashMap<String, CheckBox>();
    private static final Logger logger = LogManager.getLogger(CcsDealCreaterPagePart.class);
    @FXML
    private Label lbCurrentCount;
    @FXML
    private Label lbTotalCount;
    @FXML
    private Label lbCountSeparator;

    // 判断是否采用拖拽刷新数据
    private boolean dragFlag = false;
    /**
     * Time of the last drag that was allowed to move the page; drags closer than 100 ms to it are
     * ignored.
     */
    private long lastDragTime = 0;

    // 滚动条控件
    private ScrollBar bar;
    /**
     * Scroll bar value seen at the last handled drag; comparing against it tells whether the drag
     * went up or down.
     */
    private double lastPosition = 0;

    // 市场、方向、证券类型多选框
    @FXML
    protected CheckBox cbSH;
    @FXML
    protected CheckBox cbSZ;
    @FXML
    protected CheckBox cbBuy;
    @FXML
    protected CheckBox cbSell;
    @FXML
    protected CheckBox cbStock;
    @FXML
    protected CheckBox cbFund;
    @FXML
    protected CheckBox cbBond;
    @FXML
    protected CheckBox cbRepo;

    // 汇总
    @FXML
    private Label lbSum;
    @FXML
    private Label lbBuyAmt;
    @FXML
    private Label lbSellAmt;
    @FXML
    protected ComboBox<AssetGrp> cbAssetGrp;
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
     * Re-entrancy guard for the account check combo: each listener sets it false while it changes
     * other items' checks, so the listeners those changes fire do nothing, and sets it true again
     * afterwards. It stays false until initCheckCmbBox has finished its initial checkAll.
     */
    boolean ccmbfalg = false;

    @Inject
    private MxAlert alert;

    // 默认sorting 策略
    public Callback<TableView<ObCcsDeal>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCcsDeal>() {

        // Runs after the table's own sort; lstnModel then re-sorts the complete filtered list, not
        // just the visible page, using the table's sort order. The lambda reads lstnModel at call
        // time, so it is already set even though that field is declared later.
        @Override
        public void afterSort() {
            lstnModel.invalidated(null);
        }
    };

    /**
     * Time of the last wheel-triggered page change; wheel events within 1000 ms of it are dropped.
     */
    private long lastLoadTime;
    @Inject
    private IFundAccountService fundService;
    /**
     * Sentinel item at index 0 of ccmbAccnt meaning all accounts; premise treats it being checked,
     * together with assetAll being selected, as "accept every account".
     */
    protected FundAccount fundAll = new FundAccount();
    /**
     * Sentinel first entry of cbAssetGrp meaning no asset group restriction.
     */
    protected AssetGrp assetAll = new AssetGrp();
    /**
     * Every fund account loaded at start; the asset-group listener rebuilds the combo's items from
     * this list.
     */
    private List<FundAccount> fundAccs = new ArrayList<FundAccount>();

    /**
     * Order matters: listeners and check-box map must exist before initCheckCmbBox fires
     * lstnSearch, and the sort policy is set before the default execTime sort is added in
     * createTable.
     */
    @FXML
    public void initialize() {
        tableDeal.setSortPolicy(DEFAULT_SORT_POLICY);
        listener();
        setRadio();
        initCheckBox();
        createTable();
        createCountTable();
        refresh();
        onFocus();
        initPage();
        initCheckCmbBox();
        // A click on a detail row posts the row's security code and market on
        // MxTopic.INPUT_BOND_TRADE through es, but only when the id found two parents up from p,
        // with '-' turned into '.', equals "cms.tmx.bond.part.deal".
        tableDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            ObCcsDeal deal = tableDeal.getSelectionModel().getSelectedItem();
            if (null == deal)
                return;
            if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.deal")) {
                MEvent e = new MEvent();
                e.put(MxDict.SEC_CODE, deal.getSecId());
                e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
                es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
            }
        });
        // Same bond-trade posting as the detail table, for clicks on a summary row.
        tableDealCount.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            CcsDeal deal = tableDealCount.getSelectionModel().getSelectedItem();
            if (null == deal)
                return;
            if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.deal")) {
                MEvent e = new MEvent();
                e.put(MxDict.SEC_CODE, deal.getSecId());
                e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
                es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
            }
        });

        // 设置表格的滚动事件，超过10%加载上一页数据或者下一页数据
        tableDeal.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            // 监听滚动条的拖动时间监听器
            if (event.getTarget().toString().contains("ScrollBarSkin")) {

                // After a drag has already moved a page, further drag events are consumed until
                // the mouse is released, so one drag flips at most one page.
                if (dragFlag) {
                    event.consume();
                }
                // The vertical scroll bar is looked up lazily, on first use, because the table
                // skin creates it after layout.
                if (bar == null) {
                    bar = (ScrollBar) tableDeal.lookup(".scroll-bar:vertical");
                }

                // 判断是否应该加载
                if (bar.getValue() != lastPosition) {
                    // Unchanged bar values skip this block, so drags that do not move the bar
                    // neither load nor update the throttle time.
                    long current = System.currentTimeMillis();
                    // 判断是否拖拽事件发生频率
                    if ((System.currentTimeMillis() - lastDragTime) < 100) {
                        // Throttle: drag events less than 100 ms after the last handled one are
                        // ignored without updating lastPosition.
                        return;
                    }
                    lastDragTime = current;
                    // 向上拖动，值减小
                    if (bar.getValue() < lastPosition) {
                        // Dragging up into the top 10% of the bar's range loads the previous page;
                        // e.g. with max 1 the value must be 0.1 or less.
                        if (bar.getValue() <= (bar.getMax() * 0.1)) {
                            // 加载前一页
                            loadPrevPage();
                        }
                    } else {
                        // Dragging down into the bottom 10% loads the next page; with max 1 the
                        // value must reach 0.9.
                        if (bar.getValue() >= (bar.getMax() * 0.9)) {
                            // 加载后一页
                            loadNextPage();
                        }
                    }
                    // Recorded only after a handled drag, so the next drag's direction is measured
                    // from here.
                    lastPosition = bar.getValue();
                }
            }

        });

        // Each wheel event, up or down, moves a whole page, at most once per second.
        tableDeal.setOnScroll(event -> {
            long now = System.currentTimeMillis();
            // lastLoadTime is updated before the page checks, so even a wheel event that turns out
            // to be at the first or last page restarts the one-second wait.
            if (now - lastLoadTime < 1000) {
                return;
            }
            lastLoadTime = now;

            if (bar == null) {
                bar = (ScrollBar) tableDeal.lookup(".scroll-bar:vertical");
            }

            if (event.getDeltaY() > 0) {
                // The range label starting with "1-" means the first page is shown, so scrolling
                // up has nothing to load.
                if (lbCurrentCount.getText().startsWith("1-"))
                    return;
                // 加载前一页
                loadPrevPage();
                // After moving to the previous page the bar is set to 1, and after moving to the
                // next page to 0, so the new page opens at the edge facing the page just left.
                bar.setValue(1);
            } else {
                // The label ending in "-" plus the total, e.g. "1001-1200" with total 1200, marks
                // the last page.
                if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText()))
                    return;
                // 加载后一页
                loadNextPage();
                bar.setValue(0);
            }
        });

        // Releasing the mouse ends the current drag, letting the next drag change pages again.
        tableDeal.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            dragFlag = false;
        });
    }

    /**
     * Fills the account check combo with fundAll followed by every fund account, checks all,
     * attaches the per-item listeners, and only then enables them through ccmbfalg before loading
     * asset groups.
     */
    @SuppressWarnings("unchecked")
	private void initCheckCmbBox() {
        fundAll.setExtAccntId("全部");
        fundAll.setInvestId("全部");
        ccmbAccnt.getItems().add(fundAll);
        fundAccs = fundService.getAllFundAccountList();
        ccmbAccnt.getItems().addAll(fundAccs);
        ccmbAccnt.setConverter(new FundAccountStringConverter());
        // This first checkAll runs while ccmbfalg is still false, so the item listeners added next
        // ignore it.
        ccmbAccnt.getCheckModel().checkAll();
        ccmbAccntLis();
        // Whenever the checked set changes, the label shows "全部" if fundAll is checked, otherwise
        // "investId__accountName" pairs joined by commas, e.g. "A1__Alpha,B2__Beta".
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            // Null entries are skipped when building the label text.
            if (!listItem.contains(fundAll)) {
                accStr = "";
                for (FundAccount fundAccount : listItem) {
                    if (((fundAccount != null))) {
                        accStr += fundAccount.getInvestId() + "__" + fundAccount.getAccountName() + ",";
                    }
                }
                // Strips the trailing comma; with nothing checked the text stays empty.
                if (!StringUtils.isEmpty(accStr)) {
                    accStr = accStr.substring(0, accStr.length() - 1);
                }
            }
            // Re-filters before updating the label, so the tables follow every check change.
            lstnSearch.invalidated(null);
            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));

        });
        // Checks all again now that the label listener is installed, then forces a filter pass so
        // the first display uses the full selection.
        ccmbAccnt.getCheckModel().checkAll();
        /* 刷新成交界面 */
        lstnSearch.invalidated(null);
        ccmbfalg = true;
        initAssetGrp();
    }

    /**
     * Links each real account (index 1 onward) with the fundAll sentinel at index 0. Must be
     * called again after the items are replaced, since the listeners are attached per index.
     */
    @SuppressWarnings("unchecked")
	private void ccmbAccntLis() {
        for (int i = 1; i < ccmbAccnt.getItems().size(); i++) {
            ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                // Only the user's own change is acted on; changes made inside this block run while
                // the flag is false.
                if (ccmbfalg) {
                    ccmbfalg = false;
                    // Unchecking any account also unchecks "全部".
                    if (!now && ccmbAccnt.getItemBooleanProperty(0).get()) {
                        ccmbAccnt.getItemBooleanProperty(0).set(false);
                    }
                    // If exactly one item is left unchecked, it can only be "全部", so it is checked
                    // too; e.g. with "全部" plus 3 accounts, checking the third gives 4 - 3 == 1.
                    if (now && ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) {
                        ccmbAccnt.getItemBooleanProperty(0).set(true);
                    }
                    lstnSearch.invalidated(null);
                    ccmbfalg = true;
                }
            });
        }

        // Checking "全部" checks every account and unchecking it clears every check, both done under
        // the guard so per-account listeners stay silent.
        ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            if (now == null)
                return;
            if (ccmbfalg) {
                ccmbfalg = false;
                if (now) {
                    ccmbAccnt.getCheckModel().checkAll();
                }
                else {
                    ccmbAccnt.getCheckModel().clearChecks();
                }
                lstnSearch.invalidated(null);
                ccmbfalg = true;
            }
        });
    }

    /**
     * Adds a single-click handler sending the selected detail row's code, type and market to the
     * trade panel, then loads the selectable asset groups and hooks group changes to the account
     * combo.
     */
    @SuppressWarnings("unchecked")
	private void initAssetGrp() {
        try {
            tableDeal.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                if (event.getClickCount() == 1) {
                    ObCcsDeal dl = tableDeal.getSelectionModel().getSelectedItem();
                    if (dl != null) {
                        String code = dl.getSecId();
                        MEvent eCall = new MEvent();
                        eCall.put(MxDict.SEC_CODE, code);
                        eCall.put(MxDict.SEC_TYPE, dl.getInstrument().getSecType());
                        eCall.put(MxDict.T_MARKET, dl.getInstrument().getMarket().getRaw());
                        es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
                    }
                }
            });

            // assetAll is added before the service calls, so it is still the first entry when
            // loading fails and select(0) below picks it.
            assetAll.setId("全部");
            assetAll.setName("全部");
            cbAssetGrp.getItems().add(assetAll);
            List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);

            List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
            List<AssetGrp> listAsset = new ArrayList<AssetGrp>();
            listAssetQuery.forEach(item -> {
                // Keeps only groups whose id is assigned to the current post and whose type raw
                // value is "1".
                if (listAssetId.contains(item.getId()) && "1".equals(item.getType().getRaw())) {
                    listAsset.add(item);
                }
            });

            for (AssetGrp assetGrp : listAsset) {
                // Each group's comma-separated asset unit ids are resolved to accounts; the
                // investor ids found are later used to filter the account combo, and unknown ids
                // are skipped.
                String[] ids = assetGrp.getAssetUnitId().split(",");
                for (String accntId : ids) {
                    Account acc = accMngService.getAccountById(accntId);
                    if (acc != null)
                        assetGrp.getInvestorIds().add(acc.getInvestorId());
                }
            }

            cbAssetGrp.getItems().addAll(listAsset);
        }
        catch (MException e) {
            logger.error("资产组初始化失败", e);
        }

        // The listener is added after select(0), so that initial selection does not rebuild the
        // account combo.
        cbAssetGrp.getSelectionModel().select(0);
        cbAssetGrp.getSelectionModel().selectedItemProperty().addListener((ChangeListener<AssetGrp>) (ob, oldV, newV) -> {
            // A specific group limits the combo to fundAll plus accounts whose investId belongs to
            // the group, all checked; choosing "全部" restores every account.
            if (!"全部".equals(newV.getId())) {
                ccmbAccnt.getItems().clear();
                ccmbAccnt.getItems().add(fundAll);
                List<FundAccount> funds = new ArrayList<FundAccount>();
                for (FundAccount fa : fundAccs) {
                    if (newV.getInvestorIds().contains(fa.getInvestId())) {
                        funds.add(fa);
                    }
                }
                ccmbAccnt.getItems().addAll(funds);
                ccmbAccnt.getCheckModel().checkAll();
            }
            else {
                ccmbAccnt.getItems().clear();
                ccmbAccnt.getItems().add(fundAll);
                ccmbAccnt.getItems().addAll(fundAccs);
                ccmbAccnt.getCheckModel().checkAll();
            }
            // The items were replaced, so the index-based item listeners are attached again.
            ccmbAccntLis();
        });
    }

    /**
     * 初始化翻页控件
     */
    private void initPage() {
        // The page range labels are shown only in detail mode, since the summary table is not
        // paged.
        lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
        lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
        lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
    }

    /**
     * Removes the two listeners added in listener() so the model no longer calls back into this
     * part after disposal.
     */
    @PreDestroy
    protected void close() {
        getModel().changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
    }

    /**
     * Advances the page window by PAGE_SIZE and redraws through lstnModel.
     */
    private void loadNextPage() {
        // When the page already holds the whole filtered list there is nothing to page.
        if (mxList.getList().size() == mxList.getPageList().size()) {
            return;
        }

        // Stops when the next page would start past the end; e.g. with 1200 rows, begin 1000 plus
        // 500 is 1500, so 1000 stays.
        if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size()) {
            return;
        }

        if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size()) {
            mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);
        }

        // Rebuild and redisplay from the model so the new window is filled.
        lstnModel.invalidated(null);

        // Blocks further drag paging until the mouse is released.
        dragFlag = true;
    }

    /**
     * Moves the window back one page, clamped at 0, e.g. begin 300 becomes 0 rather than -200.
     */
    private void loadPrevPage() {
        if (mxList.getList().size() == mxList.getPageList().size()) {
            return;
        }

        if (mxList.getBeginIndex() == 0) {
            return;
        }

        if (mxList.getBeginIndex() - PAGE_SIZE < 0) {
            mxList.setBeginIndex(0);
        }
        else {
            mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE);
        }

        lstnModel.invalidated(null);
        dragFlag = true;
    }

    /**
     * Puts both radios in one group with detail selected first; each table's visibility is bound
     * to its radio, so exactly one table shows.
     */
    protected void setRadio() {
        // 初始化
        detailRadio.setToggleGroup(group);
        countRadio.setToggleGroup(group);
        detailRadio.setSelected(true);

        // 绑定
        tableDeal.visibleProperty().bind(detailRadio.selectedProperty());
        tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
    }

    /**
     * Maps raw market, side and security-type values to the check boxes that filter them; premise
     * looks up each deal's raw values here and lets values with no entry through.
     */
    protected void initCheckBox() {
        mapCBox.put("XSHG", cbSH);
        mapCBox.put("XSHE", cbSZ);
        mapCBox.put("49", cbBuy);
        mapCBox.put("50", cbSell);

        // Side "71" maps to a check box that is never shown or selected, so premise rejects every
        // deal with that raw side.
        CheckBox cbox = new CheckBox();
        cbox.setSelected(false);
        mapCBox.put("71", cbox);

        // Side "70" shares the buy check box with "49".
        mapCBox.put("70", cbBuy);
        mapCBox.put("STOCK", cbStock);
        mapCBox.put("FUND", cbFund);
        mapCBox.put("BOND", cbBond);
        mapCBox.put("REPO", cbRepo);

        // 监听
        cbSH.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        // Any check box toggle re-runs the filter over the data already loaded.
        cbSZ.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbBuy.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbSell.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbStock.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbFund.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbBond.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbRepo.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
    }

    /**
     * Summary grouping key: account, security and raw side concatenated.
     */
    protected String getKey(CcsDeal deal) {
        return deal.getExtAccntId() + deal.getSecId() + deal.getSide().getRaw();
    }

    /**
     * 监听器
     */
    protected void listener() {
        // 绑定
        getModel().changedProperty().addListener(lstnModel);
        // The search field re-filters on every edit; close() removes both listeners.
        searchText.textProperty().addListener(lstnSearch);
    }

    /**
     * Redraws the detail table when the part gains focus.
     */
    @Focus
    public void onFocus() {
        // 激活表格
        tableDeal.refresh();
    }

    @FXML
    public void copy() {
        // Hands TableUtils the full filtered list along with the table, not only the rows of the
        // current page.
        TableUtils.copyContentWithHead(tableDeal, mxList.getList());
    }

    @FXML
    public void exportExcel() {
        // 防止写入EXCEL时数据发生变化
        List<CcsDeal> listDeal = new ArrayList<CcsDeal>();
        // Copies under the list's lock so the background export works on a fixed snapshot.
        synchronized (mxList.getList()) {
            listDeal.addAll(mxList.getList());
        }

        // The write runs through exe off the UI thread; failures are shown back on the FX thread
        // with Platform.runLater.
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableDeal, listDeal, "成交明细");
            }
            catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

    @FXML
    public void refresh() {
        // Returns to the first page before querying, so a refresh always starts at rows 1-500.
        mxList.setBeginIndex(0);
        // Any change the model then signals reaches lstnModel through the listener installed by
        // listener().
        getModel().query();
        Platform.runLater(() -> {
            if (detailRadio.isSelected()) {
                sumNum(mxList);
            }
            else {
                sumNum(mxCountList);
            }
        });
    }

    @FXML
    public void copyCount() {
        TableUtils.copyContentWithHead(tableDealCount);
    }

    /**
     * Writes the summary table synchronously on the calling thread and shows failures directly in
     * an alert.
     */
    @FXML
    public void exportExcelCount() {
        try {
            ExcelUtils.writeExcel(tableDealCount, "成交汇总");
        }
        catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 过滤必须满足条件
     */
    public boolean premise(CcsDeal deal) {
        // True once a checked account's investId equals the deal's investorId; the returns below
        // still apply the market, side and type boxes first.
        boolean flag = false;

        List<FundAccount> listAccnt = ccmbAccnt.getCheckModel().getCheckedItems();

        for (FundAccount acc : listAccnt) {
            if (((acc != null)) && acc.getInvestId().equals(deal.getInvestorId())) {
                flag = true;
                break;
            }
        }

        CheckBox cboxMarket = mapCBox.get(deal.getMarket().getRaw());
        if (cboxMarket != null && cboxMarket.isSelected() == false) {
            return false;
        }

        CheckBox cboxSide = mapCBox.get(deal.getSide().getRaw());
        if (cboxSide != null && cboxSide.isSelected() == false) {
            return false;
        }

        CheckBox cboxType = mapCBox.get(deal.getInstrument().getSecType());
        if (cboxType != null && cboxType.isSelected() == false) {
            return false;
        }

        // When both the asset group and the accounts are at "全部", any account passes; otherwise
        // the deal must belong to a checked account.
        if (assetAll.equals(cbAssetGrp.getSelectionModel().getSelectedItem())) {
            if (listAccnt.contains(fundAll)) { // 两个全部情况下，直接返回true
                return true;
            }
        }

        return flag;
    }

    /**
     * 过滤用户条件
     */
    public boolean extend(CcsDeal deal) {
        // Extra match hook for subclasses; here it matches nothing, so only code, name and order
        // id count.
        return false;
    }

    /**
     * Detail and summary filter: premise must hold, then the trimmed search text must appear,
     * case-sensitively, in the code, name or order id. Empty text is contained in every string, so
     * it accepts all deals that pass premise.
     */
    protected Predicate<CcsDeal> pd = deal -> {
        String text = searchText.getText().trim();

        if (!premise(deal)) {
            return false;
        }
        if (deal.getSecId().contains(text)) {
            return true;
        }
        if (deal.getSecName().contains(text)) {
            return true;
        }

        if (deal.getOrderId().contains(text)) {
            return true;
        }

        if (extend(deal)) {
            return true;
        }

        return false;
    };

    /**
     * 回调函数
     */
    protected InvalidationListener lstnModel = ob -> {
        // Work is skipped while the part is hidden; onVisit re-runs this listener when it becomes
        // visible.
        if (!isVisible()) {
            return;
        }
        // The model list is copied under its lock so filtering, sorting and aggregation run on a
        // stable snapshot.
        List<CcsDeal> newList = new ArrayList<CcsDeal>();
        synchronized (model.getList()) {
            newList.addAll(getModel().getList());
        }
        // Filters into mxList, then sorts the full filtered list and refreshes the page view.
        mxList.update(newList, pd);
        sort();
        updateTable();

        // The summary is built from the unfiltered snapshot and then filtered by pd, so summary
        // rows carry the same filter as detail rows.
        countList = createCountList(newList);
        mxCountList.update(countList, pd);

        // Totals and the summary table's sort and refresh run on the FX thread; the refresh is
        // needed because summary cells read plain getters, not live properties.
        Platform.runLater(() -> {
            if (detailRadio.isSelected()) {
                sumNum(mxList);
            }
            else {
                sumNum(mxCountList);
            }
            tableDealCount.sort();
            tableDealCount.refresh();
        });
    };

    /**
     * Re-filters the current model list and the last countList without rebuilding the summary,
     * then re-sorts and repages the detail rows.
     */
    protected InvalidationListener lstnSearch = ob -> {
        synchronized (getModel().getList()) {
            mxList.filter(getModel().getList(), pd);
            mxCountList.filter(countList, pd);
        }

        Platform.runLater(() -> {
            if (detailRadio.isSelected()) {
                sumNum(mxList);
            }
            else {
                sumNum(mxCountList);
            }
        });

        sort();
        updateTable();
    };

    @Inject
    private LoadPartModel load;

    /**
     * Called when the part is shown; lstnModel then rebuilds everything it skipped while hidden.
     */
    public void onVisit() {
        lstnModel.invalidated(null);

    }

    private void sort() {
        try {
            // A newest-first order by execution time is the base order. Each column in the table's
            // sort order then re-sorts the whole list, from last to first, so the first column in
            // the sort order ends up dominant.
            mxList.getList().sort((o1, o2) -> {
                return o2.getExecTime().compareTo(o1.getExecTime());
            });
            // List.sort is stable, so rows equal on a later pass keep the order left by earlier
            // passes, which is what lets the reverse loop layer the columns.
            ObservableList<TableColumn<ObCcsDeal, ?>> sortOrder = tableDeal.getSortOrder();
            for (int i = sortOrder.size() - 1; i >= 0; i--) {
                TableColumn<ObCcsDeal, ?> column = sortOrder.get(i);
                mxList.getList().sort((o1, o2) -> {
                    try {
                        // Each column id names a CcsDeal getter; e.g. id "lastQty" gives
                        // getLastQty. A missing getter or failed call prints the error and counts
                        // as equal.
                        Method method = CcsDeal.class.getMethod("get" + capitalize(column.getId()));
                        Object s1 = method.invoke(o1);
                        Object s2 = method.invoke(o2);
                        // Numbers compare numerically if either value is a Number, MxNode values
                        // through compareMxNode, and everything else as strings; the column passes
                        // its sort direction to QueryUtils.
                        if (s1 instanceof Number || s2 instanceof Number) {
                            return QueryUtils.compareNumber(column, s1, s2);
                        }
                        else if (s1 instanceof MxNode) {
                            return QueryUtils.compareMxNode(column, s1, s2);
                        }
                        else {
                            return QueryUtils.compareString(column, s1, s2);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                });
            }
        }
        catch (Exception e) {
            logger.error("ccsDealPagePart sort error:", e);
        }
    }

    /**
     * Turns a column id into a getter suffix by shifting the first char down 32, which uppercases
     * an ASCII lowercase letter, e.g. "secId" becomes "SecId".
     */
    public static String capitalize(String name) {
        char[] cs = name.toCharArray();
        cs[0] -= 32;
        return String.valueOf(cs);

    }

    /**
     * 更新列表，并更新页数，总数等
     */
    private void updateTable() {
        // 更新列表
        mxList.updatePageList();
        // Page list is rebuilt immediately; totals and the range label are updated later on the FX
        // thread.
        Platform.runLater(() -> {
            if (detailRadio.isSelected()) {
                sumNum(mxList);
            }
            else {
                sumNum(mxCountList);
            }
            // 更新页数
            if ((lbCurrentCount != null) && (lbTotalCount != null)) {
                // Label reads begin+1 to min(begin+500, size); e.g. begin 1000 of 1200 rows gives
                // "1001-1200", and an empty list gives "0-0".
                lbCurrentCount.setText((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0 ? "0" : mxList.getBeginIndex() + 1) + "-" +
                        (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? mxList.getList().size() : mxList.getBeginIndex() + PAGE_SIZE));
                lbTotalCount.setText(String.valueOf(mxList.getList().size()));
            }
        });
    }

    /**
     * Merges deals sharing getKey into one new CCS deal each, in first-seen order, summing
     * quantity, amount and count, and sets its price to the quantity-weighted average rounded to 4
     * decimals.
     */
    protected List<CcsDeal> createCountList(List<CcsDeal> newList) {
        Map<String, CcsDeal> map = new HashMap<String, CcsDeal>();
        List<CcsDeal> list = new LinkedList<CcsDeal>();
        for (int i = 0; i < newList.size(); i++) {
            CcsDeal deal = newList.get(i);
            String key = getKey(deal);
            if (map.get(key) == null) {
                // The first deal of a key is copied into a fresh factory-made deal, so the model's
                // deals are never changed by the summing.
                CcsDeal newDeal = CcsDeal.class.cast(fDeal.create("CCS"));
                newDeal.update(deal);
                // Order id is cleared because a merged row spans several orders.
                newDeal.setOrderId("");
                // Seeds the running sum of price times quantity used for the average price.
                newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
                newDeal.setInvestorName(deal.getInvestorName());
                list.add(newDeal);
                map.put(key, newDeal);
            }
            else {
                CcsDeal oldDeal = map.get(key);

                double qty = deal.getLastQty();
                double price = deal.getLastPx();
                double amount = deal.getLastAmount();

                double oldQty = oldDeal.getLastQty();
                double oldAmount = oldDeal.getLastAmount();

                oldDeal.setLastQty(oldQty + qty);
                oldDeal.setLastAmount(oldAmount + amount);
                oldDeal.setDealCount(oldDeal.getDealCount() + 1);
                // The investor name is taken from the most recently merged deal.
                oldDeal.setInvestorName(deal.getInvestorName());

                oldDeal.setLastAmountSum(oldDeal.getLastAmountSum() + price * qty);
            }
        }

        for (CcsDeal deal : list) {
            if (deal.getLastQty() != 0) {
                // Average price = sum of px*qty / total qty, rounded to 4 decimals; e.g. 100 at
                // 10.00 and 300 at 10.20 give 4060 / 400 = 10.15.
                deal.setLastPx(Math.round(deal.getLastAmountSum() / deal.getLastQty() * 10000) / 10000.0);
            }
            else {
                // A zero total quantity gives price 0 rather than a division by zero.
                deal.setLastPx(0);
            }
        }

        return list;
    }

    /**
     * 创建表格
     */
    protected void createTable() {
        // Single click on a detail row sends its code, security type and market to the trade
        // panel.
        tableDeal.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event) -> {
            if (event.getClickCount() == 1) {
                ObCcsDeal dl = tableDeal.getSelectionModel().getSelectedItem();
                if (dl != null) {
                    String code = (dl).getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.SEC_TYPE, dl.getInstrument().getSecType());
                    eCall.put(MxDict.T_MARKET, dl.getInstrument().getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
                }
            }
        });

        secId.setCellValueFactory(data -> data.getValue().secIdProperty());
        secName.setCellValueFactory(data -> data.getValue().secNameProperty());

        side.setCellValueFactory(data -> data.getValue().sideProperty());
        // Side text is drawn by SideCell, which colours it by the deal's raw side.
        side.setCellFactory(cell -> new SideCell());

        lastQty.setCellFactory(column -> new NumberTableCell());
        lastQty.setCellValueFactory(data -> data.getValue().lastQtyProperty());

        unit.setCellValueFactory(data -> data.getValue().unitProperty());
        lastPx.setCellValueFactory(data -> data.getValue().lastPxProperty());
        // Price and amount use the security's own decimal scale via ObPriceCell.
        lastPx.setCellFactory(column -> new ObPriceCell());

        execTime.setCellValueFactory(data -> data.getValue().execTimeProperty());
        market.setCellValueFactory(data -> data.getValue().marketProperty());

        orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
        baseId.setCellValueFactory(data -> data.getValue().baseIdProperty());
        execId.setCellValueFactory(data -> data.getValue().execIdProperty());
        investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        inverstorSecId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

        lastAmount.setCellValueFactory(data -> data.getValue().lastAmountProperty());
        lastAmount.setCellFactory(column -> new ObPriceCell());

        reference.setCellValueFactory(data -> data.getValue().referenceProperty());

        investorName.setCellValueFactory(data -> data.getValue().investorNameProperty());
        investorName.setCellFactory(data -> new CcsDealCreaterPagePartInvestorNameCell(this));

        tableDeal.setPlaceholder(new Label());
        // The table shows only the current page; paging swaps the contents of mxList's page list.
        tableDeal.setItems(mxList.getPageList());
        // Default order is execution time, newest first, matching the base order sort() applies.
        execTime.setSortType(TableColumn.SortType.DESCENDING);
        tableDeal.getSortOrder().add(execTime);
        TableUtils.orgnizeClmWidth(tableDeal);
    }

    protected void createCountTable() {
        tableDealCount.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event) -> {
            if (event.getClickCount() == 1) {
                CcsDeal dl = tableDealCount.getSelectionModel().getSelectedItem();
                if (dl != null) {
                    String code = (dl).getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.SEC_TYPE, dl.getInstrument().getSecType());
                    eCall.put(MxDict.T_MARKET, dl.getInstrument().getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
                }
            }
        });
        // Each summary cell wraps a getter value in a new property, so it shows a snapshot until
        // the table refreshes.
        colCountSecId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecId()));
        colCountSecName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecName()));

        colCountDir.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
        colCountDir.setCellFactory(cell -> new cms.tmx.query.utils.SideCell<>());

        colCountVol.setCellFactory(column -> new NumberTableCell());
        colCountVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));

        colCountUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
        colCountPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
        colCountPrice.setCellFactory(column -> new AvgPriceCell());

        colCountMkt.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getMarket()));

        colCountAmount.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastAmount()));
        colCountAmount.setCellFactory(column -> new DoubleTableCell<CcsDeal>());

        colCount.setCellValueFactory(data -> new SimpleLongProperty(data.getValue().getDealCount()));

        colCountAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
        colCountAccName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorName()));
        colCountAccName.setCellFactory(data -> new CcsDealCreaterPagePartCountInvestorNameCell(this));

        tableDealCount.setPlaceholder(new Label());
        // Binds the table to mxCountList's list, which update and filter change in place.
        tableDealCount.setItems(mxCountList.getList());
        TableUtils.orgnizeClmWidth(tableDealCount);
    }

    /**
     * Draws the side value as a label styled rise or fall according to the row's raw side code.
     */
    private class SideCell extends TableCell<ObCcsDeal, String> {

        private Label label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }

            // A non-empty cell without a row item keeps whatever graphic it had.
            if (getTableRow() == null || getTableRow().getItem() == null) {
                return;
            }

            ObCcsDeal deal = ObCcsDeal.class.cast(getTableRow().getItem());

            // Side codes in the listed set get the rise style; all others, including unparsable
            // values, get the fall style.
            int side = StringUtils.parseInt(deal.getSideRaw());
            label.setText(value);
            switch (side) {
            case 49:
            case 71:
            case 80:// P:申购
            case 83:// S:赎回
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

    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (null == url) {
            // When no FXML is found for this class, loads "<superclass simple name>.fxml" relative
            // to LoadPartModel; e.g. a subclass of this part uses CcsDealCreaterPagePart.fxml.
            url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    /**
     * Data source for both tables; overriding it changes which model the listeners bind to.
     */
    protected DealQueryModel<CcsDeal> getModel() {
        return model;
    }

    /**
     * Sums amounts of all filtered detail rows, not just the current page: raw sides "49" and "70"
     * into the buy total, "50" into the sell total, and shows the row count.
     */
    private void sumNum(MxPageList<CcsDeal, ObCcsDeal> mxList) {
        double sellAmt = 0;
        double buyAmt = 0;
        // Locked because exportExcel and lstnModel read the same list from other threads.
        synchronized (mxList.getList()) {
            // 重新计算买入和卖出金额
            for (CcsDeal order : mxList.getList()) {
                if ("49".equals(order.getSide().getRaw()) || "70".equals(order.getSide().getRaw())) {
                    buyAmt += order.getLastAmount();
                }

                if ("50".equals(order.getSide().getRaw())) {
                    sellAmt += order.getLastAmount();
                }

            }
        }
        lbSellAmt.setText(StringUtils.toThousands(sellAmt, 2));
        lbBuyAmt.setText(StringUtils.toThousands(buyAmt, 2));
        lbSum.setText(mxList.getList().size() + "");

    }

    /**
     * Same totals over the summary rows, where each row's amount is already the sum of its merged
     * deals.
     */
    private void sumNum(MxList<CcsDeal> mxList) {
        double sellAmt = 0;
        double buyAmt = 0;

        // 重新计算买入和卖出金额
        for (CcsDeal order : mxList.getList()) {
            if ("49".equals(order.getSide().getRaw()) || "70".equals(order.getSide().getRaw())) {
                buyAmt += order.getLastAmount();
            }

            if ("50".equals(order.getSide().getRaw())) {
                sellAmt += order.getLastAmount();
            }

        }

        lbSellAmt.setText(StringUtils.toThousands(sellAmt, 2));
        lbBuyAmt.setText(StringUtils.toThousands(buyAmt, 2));
        lbSum.setText(mxList.getList().size() + "");

    }

    /**
     * Formats prices and amounts with the decimal scale found in refMng for the row's security;
     * the default is 3 decimals when no item is found.
     */
    protected class ObPriceCell extends DoubleTableCell<ObCcsDeal> {
        int scale = 3;

        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                ObCcsDeal deal = ObCcsDeal.class.cast(getTableRow().getItem());
                RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    private class PriceCell extends DoubleTableCell<CcsDeal> {
        int scale = 3;

        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                CcsDeal deal = CcsDeal.class.cast(getTableRow().getItem());
                RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Summary average price shown with 4 decimals, the precision createCountList rounds to.
     */
    private class AvgPriceCell extends DoubleTableCell<CcsDeal> {
        int scale = 4;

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
}

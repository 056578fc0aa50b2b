/*
 * Shows the results of a deal query in two JavaFX tables that the radio buttons switch between.
 * One is a paged detail table of single deals. The other is a summary table that merges deals with
 * the same account, security, side and market. When the injected model reports a change, lstnModel
 * copies the model's list, filters it through pd, sorts it, cuts the current page and rebuilds the
 * summary; typing in the search field only re-runs the filter and sort through lstnSearch.
 * Dragging the vertical scroll bar near either end moves the page start by PAGE_SIZE and runs the
 * full rebuild again, and close detaches both listeners.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.ObCcsDeal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.HkwolunDealModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.math.BigDecimal;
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
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class HkwolunDealQueryPart extends MxPart {
    /**
     * Row count of one page in the detail table. It sizes mxList and is the step used by
     * loadNextPage and loadPrevPage and by the range label in updateTable.
     */
    private final static Integer       PAGE_SIZE = 500;
    @FXML
    protected TableView<ObCcsDeal>     tableDeal;
    @FXML
    private TableColumn<ObCcsDeal, String>    secId;
    @FXML
    private TableColumn<ObCcsDeal, String>    secName;
    @FXML
    private TableColumn<ObCcsDeal, String>    side;

    @FXML
    private TableColumn<ObCcsDeal, Number>     lastQty;
    @FXML
    private TableColumn<ObCcsDeal, String>     unit;
    @FXML
    private TableColumn<ObCcsDeal, Number>     lastPx;

    @FXML
    private TableColumn<ObCcsDeal, String>       execTime;
    @FXML
    private TableColumn<ObCcsDeal, String>    market;
    @FXML
    private TableColumn<ObCcsDeal, String>       orderId;
    @FXML
    private TableColumn<ObCcsDeal, String>       baseId;
    @FXML
    private TableColumn<ObCcsDeal, String>       execId;
    @FXML
    private TableColumn<ObCcsDeal, String>      investorId; //股东代码
    @FXML
    private TableColumn<ObCcsDeal, String>      investorName; //股东名称
    @FXML
    private TableColumn<ObCcsDeal, String>      inverstorSecId; //股东代码_有价证券账号
    @FXML
    private TableColumn<ObCcsDeal, Number>      lastAmount; //成交金额
    @FXML
    private TableColumn<ObCcsDeal, String>      reference;
    @FXML
    private TableColumn<ObCcsDeal, Number>      rate;
    
    //汇总表
    @FXML
    protected TableView<CcsDeal>     tableDealCount;
    @FXML
    private TableColumn<CcsDeal, String>    colCountSecId;
    @FXML
    private TableColumn<CcsDeal, String>    colCountSecName;
    @FXML
    private TableColumn<CcsDeal, MxNode> colCountDir;
    @FXML
    private TableColumn<CcsDeal, Number> colCountVol;
    @FXML
    private TableColumn<CcsDeal, String> colCountUnit; // 单位
    @FXML
    private TableColumn<CcsDeal, Number> colCountPrice;
    @FXML
    private TableColumn<CcsDeal, MxNode> colCountMkt; // 市场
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
    protected HkwolunDealModel model;
    protected ToggleGroup group=new ToggleGroup();

    @Inject
    private IRefDataMng refMng;
    @Inject
    private  DealFactory fDeal;
    /**
     * Holds the full filtered and sorted list (getList) plus the window of it that tableDeal shows
     * (getPageList), starting at getBeginIndex.
     */
    protected MxPageList<CcsDeal, ObCcsDeal>  mxList=new MxPageList<>(PAGE_SIZE,ObCcsDeal.class);
    /**
     * Filtered view of countList shown by tableDealCount, so lstnSearch can re-filter the merged
     * rows without merging again.
     */
    protected MxList<CcsDeal> mxCountList=new MxList<>();
    /**
     * Merged summary rows built from the last model snapshot; replaced on every lstnModel run.
     */
    protected List<CcsDeal> countList=new LinkedList<>();
    private final static Logger logger = LogManager.getLogger(CcsDealPagePart.class);

    @FXML
    private Label lbCurrentCount;
    @FXML
    private Label lbTotalCount;
    @FXML
    private Label lbCountSeparator;

    /**
     * Set after a page load so that later drag events on the scroll bar are consumed until the
     * mouse is released.
     */
    private boolean dragFlag=false;
    /**
     * Time of the last handled scroll-bar drag; drags less than 100 ms after it are ignored.
     */
    private long lastDragTime = 0;
    private ScrollBar bar;
    /**
     * Scroll-bar value at the last handled drag, compared with the current value to tell whether
     * the user dragged up or down.
     */
    private double lastPosition = 0;
    @Inject
    private MxAlert alert;

    /**
     * Column header clicks do not leave the ordering to the table alone: after the policy sorts,
     * afterSort re-runs lstnModel, so sort() orders the whole filtered list and the page is cut
     * again from it.
     */
    public Callback<TableView<ObCcsDeal>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCcsDeal>() {
        @Override
        public void afterSort() {

            lstnModel.invalidated(null);
        }
    };

    /**
     * Search filter used by both tables. A deal passes when premise accepts it and the trimmed
     * search text occurs in its security id, security name or order id, or when extend accepts it.
     * Because contains("") is true, an empty search field lets every deal that premise accepts
     * through.
     */
    protected Predicate<CcsDeal> pd = (item) -> {
        String text = searchText.getText().trim();
        if (!premise(item)) {
            return false;
        }
        if (item.getSecId().contains(text))
            return true;
        if (item.getSecName().contains(text))
            return true;
        if (item.getOrderId().contains(text))
            return true;
        if (extend(item)) {
            return true;
        }
        return false;
    };

    /**
     * Full rebuild. It does nothing while the part is hidden, which is why onVisit calls it again.
     * The model list is copied under its own lock, so the filtering, sorting and merging below all
     * work on one snapshot. The summary is merged from the unfiltered snapshot and only then
     * filtered, so each merged row totals every deal with its key, whatever the search text.
     */
    protected InvalidationListener lstnModel = (ob) -> {
        if (!isVisible()) {
            return;
        }
        List<CcsDeal> newList=new ArrayList<CcsDeal>();
        synchronized (model.getList()) {
            newList.addAll(getModel().getList());
        }
        mxList.update(newList, pd);
        sort();
        updateTable();
        // Summary rows are rebuilt before being filtered, because mxCountList filters merged rows,
        // not single deals.
        countList=createCountList(newList);
        mxCountList.update(countList, pd);
        Collections.sort(mxCountList.getList(), (o1,o2)->{return o2.getExecTime().compareTo(o1.getExecTime());});  
        // Table sort and refresh are posted to the JavaFX application thread. The refresh is
        // needed because the summary cells read values from fresh wrapper properties, so rows
        // changed in createCountList are not shown until the table is redrawn.
        Platform.runLater(()->{
            tableDealCount.sort();
            tableDealCount.refresh();
        });
    };

    /**
     * Re-filters on each change of the search text without copying or merging again. The detail
     * list is filtered from the model's live list under its lock, and the summary from the last
     * countList. The page begin index is kept, and only the detail list is re-sorted.
     */
    protected InvalidationListener lstnSearch = (ob) -> {
        synchronized (getModel().getList()) {
            mxList.filter(getModel().getList(),pd);
            mxCountList.filter(countList, pd);
        }
        sort();
        updateTable();
    };

    @Inject
    private LoadPartModel load;
    /**
     * Listeners are added before refresh starts the first query, so the model's change reaches
     * lstnModel. The sort policy and createTable's default execTime order are set up before any
     * data arrives.
     */
    @FXML
    public void initialize() {
        tableDeal.setSortPolicy(DEFAULT_SORT_POLICY);

        listener();
        setRadio();
        createTable();
        createCountTable();
        refresh();
        onFocus();
        initPage();
        // 表格滚动事件进行分页
        tableDeal.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {

            if (e.getTarget().toString().contains("ScrollBarSkin")) {
                // Consuming keeps the bar from following this drag after a page load, but the
                // paging checks below still run.
                if (dragFlag) {
                    e.consume();
                }
                // The bar is looked up on first use, because the scroll bar only exists once the
                // table's skin has been built.
                if (bar == null) {
                    bar = (ScrollBar) tableDeal.lookup(".scroll-bar:vertical");
                }
                if (bar.getValue() != lastPosition) {
                    long current = System.currentTimeMillis();
                    if (System.currentTimeMillis() - lastDragTime < 100) {
                        return;
                    }
                    lastDragTime = current;
                    if (bar.getValue() < lastPosition) {

                        if (bar.getValue() <= bar.getMax() * 0.1) {
                            loadPrevPage();
                        }

                    } else {

                        if (bar.getValue() >= bar.getMax() * 0.9) {
                            loadNextPage();
                        }
                    }

                    lastPosition = bar.getValue();
                }
            }

        });
        // Releasing the mouse clears dragFlag, so the next drag moves the bar normally.
        tableDeal.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            dragFlag = false;
        });
    }

    /** 初始化页码进行分页 */
    private void initPage() {
        // The page range and total labels only make sense for the detail table, so they are
        // visible only while it is selected.
        lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
        lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
        lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
    }
    @PreDestroy
    protected void close() {
        getModel().changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
    }
    /**
     * Stops when the whole list fits on the current page or when the next start would fall past
     * the end. Example with 1200 rows: a begin of 500 moves to 1000 and rows 1001-1200 are shown;
     * from a begin of 1000, 1000+500 >= 1200, so nothing changes. A move triggers a full rebuild
     * and sets dragFlag.
     */
    private void loadNextPage() {

        if (mxList.getList().size() == mxList.getPageList().size()) {
            return;
        }
        if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size()) {
            return;
        }
        if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size()) {
            mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);

        }
        lstnModel.invalidated(null);
        dragFlag = true;
    }

    /**
     * Steps the page start back by PAGE_SIZE, but never below 0. Example: a begin of 1000 becomes
     * 500, and a begin of 300 becomes 0. It does nothing when the start is already 0 or the whole
     * list fits on one page.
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
        } else {
            mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE);

        }
        lstnModel.invalidated(null);
        dragFlag = true;


    }
    /**
     * The shared ToggleGroup makes the two radios exclusive. Detail is selected first, and each
     * table is visible only while its radio is selected.
     */
    protected void setRadio() {
        // 设置默认选择表格
        detailRadio.setToggleGroup(group);
        countRadio.setToggleGroup(group);
        detailRadio.setSelected(true);

        // 绑定显示
        tableDeal.visibleProperty().bind(detailRadio.selectedProperty());
        tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
    }
    /**
     * Grouping key for the summary: account id, security id, raw side and raw market joined with
     * no separator.
     */
    protected String getKey(CcsDeal deal) {
        String key=new StringBuilder().append(deal.getExtAccntId())
                .append(deal.getSecId())
                .append(deal.getSide().getRaw())
                .append(deal.getMarket().getRaw())
                .toString();
        return key;
    }
    protected void listener() {
        getModel().changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);
    }
    @Focus
    public void onFocus() {
        // Redraws cells that read reference data, such as the price scales, when the part gains
        // focus.
        tableDeal.refresh();
    }
    /**
     * Copies the header plus the whole filtered list, not just the page on screen.
     */
    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableDeal, mxList.getList());
    }
    /**
     * Takes a snapshot of the filtered list under its lock, then writes the file on exe, off the
     * calling thread. A failure is logged, and its alert is posted back to the JavaFX thread.
     */
    @FXML
    public void exportExcel() {
        List<CcsDeal> listDeal = new ArrayList<CcsDeal>();
        synchronized (mxList.getList()) {
            listDeal.addAll(mxList.getList());
        }
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(this.tableDeal, listDeal,"成交明细");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }

        });
    }
    /**
     * The page start is reset first, so the new results open at the first page.
     */
    @FXML
    public void refresh() {
        mxList.setBeginIndex(0);
        getModel().query();
    }
    // 汇总表复制与导出
    @FXML
    public void copyCount() {
        TableUtils.copyContentWithHead(tableDealCount);
    }
    /**
     * Runs on the calling thread, unlike exportExcel, so the error alert is shown directly.
     */
    @FXML
    public void exportExcelCount() {
        try {
            ExcelUtils.writeExcel(this.tableDealCount,"成交汇总");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * Hook applied before any text match; it accepts every deal here. Subclasses can override it
     * to narrow both tables.
     */
    public boolean premise(CcsDeal deal) {
        return true;
    }
    /**
     * Hook for extra search matches; returning false limits matching to security id, security name
     * and order id.
     */
    public boolean extend(CcsDeal deal) {
        return false;
    }
    /**
     * Forces a rebuild when the part is shown, because lstnModel ignores changes while hidden.
     */
    public void onVisit() {
        lstnModel.invalidated(null);
    }
    // 表格列排序
    private void sort() {

        // Each column's id, once capitalized, must name a CcsDeal getter. If the getter is missing
        // or fails, the comparator prints the error and treats the pair as equal, so that column
        // leaves the order unchanged.
        try {
            // Every refresh first puts the newest deal on top by execTime. Then each column in the
            // table's sort order re-sorts the whole list, from last to first, and List.sort is
            // stable, so the first column in the sort order ends up deciding the order.
            mxList.getList().sort((o1,o2)->{return o2.getExecTime().compareTo(o1.getExecTime());});
            ObservableList<TableColumn<ObCcsDeal, ?>>       sortOrder = tableDeal.getSortOrder();
            for (int i = sortOrder.size() - 1; i >= 0; i--) {
                TableColumn<ObCcsDeal, ?> column = sortOrder.get(i);
                mxList.getList().sort((o1, o2) -> {

                    try {
                        // Example: a column id of "lastPx" looks up getLastPx on both rows.
                        Method method = CcsDeal.class.getMethod(new StringBuilder().append("get").append(capitalize(column.getId())).toString());
                        Object s1 = method.invoke(o1);
                        Object s2 = method.invoke(o2);
                        // A number comparison is used when either value is a Number, an MxNode
                        // comparison when the first value is an MxNode, and a string comparison
                        // otherwise.
                        if (s1 instanceof Number || s2 instanceof Number) {
                            return QueryUtils.compareNumber(column, s1, s2);
                        } else if (s1 instanceof MxNode) {
                            return QueryUtils.compareMxNode(column, s1, s2);
                        } else {
                            return QueryUtils.compareString(column, s1, s2);
                        }
                    } catch (Exception e1) {

                        e1.printStackTrace();
                    }
                    return 0;
                });
            }
        } catch (Exception e) {
            logger.error("ccsDealPagePart sort error:", e);
        }


    }
    /**
     * Subtracting 32 turns an ASCII lowercase first letter into its uppercase form, so 'l' (108)
     * becomes 'L' (76). An empty name throws ArrayIndexOutOfBoundsException, and a null name
     * throws NullPointerException.
     */
    public static String capitalize(String name) {
        char[] cs = name.toCharArray();
        cs[0] -= 32;

        return String.valueOf(cs);

    }
    /** 更新分页后的数据 */
    private void updateTable() {

        mxList.updatePageList();
        Platform.runLater(() -> {

            // The labels are checked for null because the FXML being used may not declare them.
            if (lbCurrentCount == null || lbTotalCount == null) {
                return;
            }
            lbCurrentCount.setText(new StringBuilder().append(mxList.getBeginIndex() == 0 && mxList.getList().size() == 0 ? "0" : (String.valueOf(mxList.getBeginIndex() + 1))).append(("-"))
                    .append(mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE))
                    .toString());

            lbTotalCount.setText(String.valueOf(mxList.getList().size()));

        });
    }
    /**
     * The first deal for each key becomes a new CCS deal from the factory, updated from that deal,
     * with its order id cleared. Each later deal with the key adds its quantity and amount,
     * increments dealCount and replaces the investor name, so the name of the last deal in list
     * order wins. Rows keep first-seen order.
     */
    protected List<CcsDeal> createCountList(List<CcsDeal> newList){
        Map<String, CcsDeal> map=new HashMap<String, CcsDeal>();
        List<CcsDeal> list=new LinkedList<>();
        for(int i=0;i<newList.size();i++){
            CcsDeal deal=newList.get(i);
            String key = getKey(deal);
            if (map.get(key) == null) {
                // The cast throws ClassCastException if the factory returns anything other than a
                // CcsDeal for "CCS".
                CcsDeal newDeal = CcsDeal.class.cast(fDeal.create("CCS"));
                newDeal.update(deal);
                newDeal.setOrderId("");
                newDeal.setInvestorName(deal.getInvestorName());
                list.add(newDeal);
                map.put(key, newDeal);
            } else {
                CcsDeal oldDeal = map.get(key);
                double qty=deal.getLastQty();
                double amount=deal.getLastAmount();
                double oldQty=oldDeal.getLastQty();
                double oldAmount=oldDeal.getLastAmount();
                oldDeal.setLastQty(oldQty+qty);
                oldDeal.setLastAmount(oldAmount+amount);
                oldDeal.setDealCount(oldDeal.getDealCount()+1);
                oldDeal.setInvestorName(deal.getInvestorName());
            }
        }
        // Replaces each row's price with amount over quantity, at 4 decimals rounded half up, or 0
        // when the quantity is 0. Example: amounts 1000.5 and 2000.25 over quantities 100 and 200
        // give 3000.75/300 = 10.0025, and for XSHG bonds 300.075/300 = 1.0003.
        for(CcsDeal deal:list){
            if("XSHG".equals(deal.getMarket().getRaw()) && "BOND".equals(deal.getInstrument().getSecType())){  //上海bond 成交均价要除10
                if (deal.getLastQty() != 0) {
                    deal.setLastPx(BigDecimal.valueOf(deal.getLastAmount()).divide(BigDecimal.valueOf(10)).divide(BigDecimal.valueOf(deal.getLastQty()), 4, BigDecimal.ROUND_HALF_UP).doubleValue());
                } else {
                    deal.setLastPx(0);
                }
            }else{
                if (deal.getLastQty() != 0) {
                    deal.setLastPx(BigDecimal.valueOf(deal.getLastAmount()).divide(BigDecimal.valueOf(deal.getLastQty()), 4, BigDecimal.ROUND_HALF_UP).doubleValue());
                } else {
                    deal.setLastPx(0);
                }
            }
            // The summed amount is rounded to 2 decimals only after the price has been computed
            // from the unrounded sum.
            deal.setLastAmount(BigDecimal.valueOf(deal.getLastAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
        return list;
    }
    /**
     * Every column binds to an ObCcsDeal property except rate, which is wrapped in a fresh
     * property and is shown again only when its cell is redrawn. The table shows only the page
     * list. execTime descending is the default sort column, matching the newest-first order sort()
     * applies before any column.
     */
    protected void createTable() {

        secId.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().secIdProperty());
        secName.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) ->data.getValue().secNameProperty());
        side.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().sideProperty());
        side.setCellFactory((TableColumn<ObCcsDeal, String> column) -> new SideCell());
        lastQty.setCellFactory((TableColumn<ObCcsDeal, Number> column) -> new NumberTableCell());
        lastQty.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, Number> data) -> data.getValue().lastQtyProperty());
        unit.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) ->data.getValue().unitProperty());
        lastPx.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, Number> data) ->data.getValue().lastPxProperty());
        lastPx.setCellFactory((TableColumn<ObCcsDeal, Number> column) -> new ObPriceCell());
        execTime.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) ->data.getValue().execTimeProperty());
        market.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().marketProperty());
        orderId.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().orderIdProperty());
        baseId.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().baseIdProperty());
        execId.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().execIdProperty());
        investorId.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().investorIdProperty());
        inverstorSecId.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().inverstorSecIdProperty());
        lastAmount.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, Number> data) ->  data.getValue().lastAmountProperty());
        lastAmount.setCellFactory((TableColumn<ObCcsDeal, Number> column) -> new ObPriceCell());
        reference.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().referenceProperty() );
        // 股东名称
        investorName.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, String> data) -> data.getValue().investorNameProperty());
        investorName.setCellFactory((TableColumn<ObCcsDeal, String> column) -> new HkwolunDealQueryPartInvestorNameCell(this));
        rate.setCellValueFactory((TableColumn.CellDataFeatures<ObCcsDeal, Number> data) ->
                new SimpleDoubleProperty(data.getValue().getRate()));
        rate.setCellFactory((TableColumn<ObCcsDeal, Number> column)-> new RateCell());
        tableDeal.setPlaceholder(new Label());
        tableDeal.setItems(mxList.getPageList());
        execTime.setSortType(TableColumn.SortType.DESCENDING);
        tableDeal.getSortOrder().add(execTime);
        // 设置列宽
        TableUtils.orgnizeClmWidth(tableDeal);
    }
    /**
     * Every value is read through a getter into a fresh property, so cells show what the merged
     * row holds when they are drawn; that is why lstnModel refreshes this table after merging.
     */
    protected void createCountTable() {
        colCountSecId.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, String> data) -> new SimpleStringProperty(data.getValue().getSecId()));
        colCountSecName.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, String> data) -> new SimpleStringProperty(data.getValue().getSecName()));
        colCountDir.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, MxNode> data) -> new SimpleObjectProperty(data.getValue().getSide()));
        colCountDir.setCellFactory((TableColumn<CcsDeal, MxNode> cell) -> new cms.tmx.query.utils.SideCell<>());
        colCountVol.setCellFactory((TableColumn<CcsDeal, Number> column) -> new NumberTableCell());
        colCountVol.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, Number> data) -> new SimpleDoubleProperty(data.getValue().getLastQty()));
        colCountUnit.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, String> data) -> new SimpleStringProperty(data.getValue().getUnit()));
        colCountPrice.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, Number> data) -> new SimpleDoubleProperty(data.getValue().getLastPx()));
        colCountPrice.setCellFactory((TableColumn<CcsDeal, Number> column) -> new AvgPriceCell());
        colCountMkt.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, MxNode> data) -> new SimpleObjectProperty(data.getValue().getMarket()));
        colCountAmount.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, Number> data) -> new SimpleDoubleProperty(data.getValue().getLastAmount()));
        colCountAmount.setCellFactory((TableColumn<CcsDeal, Number> column) -> new DoubleTableCell());
        colCount.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, Number> data) -> new SimpleLongProperty(data.getValue().getDealCount()));
        colCountAcc.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, String> data) -> new SimpleStringProperty(data.getValue().getInvestorId()));
        colCountAccName.setCellValueFactory((TableColumn.CellDataFeatures<CcsDeal, String> data) -> new SimpleStringProperty(data.getValue().getInvestorName()));
        colCountAccName.setCellFactory((TableColumn<CcsDeal, String> column) -> new HkwolunDealQueryPartCountInvestorNameCell(this));
        tableDealCount.setPlaceholder(new Label());
        tableDealCount.setItems(mxCountList.getList());
        TableUtils.orgnizeClmWidth(tableDealCount);
    }
    /**
     * When the superclass finds no FXML, the file name is the simple name of this object's
     * superclass plus ".fxml", resolved against the class of the injected LoadPartModel. For a
     * direct instance that name is MxPart.fxml; for a subclass of this part it is
     * HkwolunDealQueryPart.fxml.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url=super.getFXMLLocation();
        if(url==null){
            url=load.getClass().getResource(new StringBuilder().append(this.getClass().getSuperclass().getSimpleName()).append(".fxml").toString());
        }
        return url;
    }
    /**
     * Single access point to the model; the listeners and refresh go through it, so a subclass
     * that overrides it swaps the data source for all of them.
     */
    protected DealQueryModel<CcsDeal> getModel() {
        return model;
    }
    /**
     * Starts at 3 decimals and uses the scale from reference data, looked up by the instrument's
     * security type, market and security id, whenever an item is found.
     */
    private class PriceCell extends DoubleTableCell<CcsDeal>{
        int scale=3;
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) 
            {
                if (getTableRow() == null || getTableRow().getItem() == null)
                    return;
                CcsDeal deal = CcsDeal.class.cast(getTableRow().getItem());
                RefItem refItem = refMng
                        .getItem(deal.getInstrument().getSecType(),
                                deal.getInstrument().getMarket().getRaw(), deal
                                        .getInstrument().getSecId());
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                this.setText(StringUtils.toStr(item.doubleValue(),scale));
            }
        }
    }
    /**
     * Used for the detail price and amount columns. It starts at 2 decimals and uses the
     * reference-data scale of the row's instrument whenever an item is found.
     */
    protected class ObPriceCell extends DoubleTableCell<ObCcsDeal>{
        int scale=2;
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) 
            {
                if (getTableRow() == null || getTableRow().getItem() == null)
                    return;
                ObCcsDeal deal = ObCcsDeal.class.cast(getTableRow().getItem());
                RefItem refItem = refMng
                        .getItem(deal.getInstrument().getSecType(),
                                deal.getInstrument().getMarket().getRaw(), deal
                                        .getInstrument().getSecId());
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                this.setText(StringUtils.toStr(item.doubleValue(),scale));
            }
        }
    }
    /**
     * Shows the column's side text in a label styled by the numeric side code, which is parsed
     * from the row's raw side. An empty cell drops the label; a cell without a row item keeps
     * whatever graphic it had.
     */
    private class SideCell extends TableCell<ObCcsDeal , String> {
        private Label      label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                this.setGraphic(null);
                return;
            }
            if (getTableRow() == null || getTableRow().getItem() == null)
                return;
            ObCcsDeal deal =  ObCcsDeal.class.cast(getTableRow().getItem());
            int side = StringUtils.parseInt(deal.getSideRaw());
            label.setText(value);
            // these side codes are shown with the rise style, all others with the fall style
            switch (side) {
            case 49:
            case 71:
            case 80:
            case 83:
            case 201:
                CssUtils.makeRise(label);
                break;
            default:
                CssUtils.makeFall(label);
                break;
            }
            this.setGraphic(label);

        }
    }

    //均价列
    private class AvgPriceCell extends DoubleTableCell<CcsDeal>{
        int scale=4;
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) 
            {
                if (getTableRow() == null || getTableRow().getItem() == null)
                    return;
                this.setText(StringUtils.toStr(item.doubleValue(),scale));
            }
        }
    }
    //成交比率列
    private class RateCell extends DoubleTableCell<ObCcsDeal>{
        int scale=4;
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) 
            {
                if (getTableRow() == null || getTableRow().getItem() == null)
                    return;
                this.setText(StringUtils.toStr(item.doubleValue(),scale));
            }
        }
    }
}

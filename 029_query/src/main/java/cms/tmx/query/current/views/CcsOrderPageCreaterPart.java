/*
 * Displays the current order query as a paged JavaFX table, with a second view that merges orders
 * by account, security and side. Model changes reach lstnModel and then refreshList, which copies
 * the model list under its lock and builds merged copies with createSumList. On the FX thread it
 * then filters both page lists with pd, sorts them and updates the count and sum labels. The
 * search text, the market and side check boxes, the account CheckComboBox and the asset group box
 * all rerun the filter through lstnSearch. Both page lists hold PAGE_SIZE rows per page and turn
 * pages on wheel scroll and scrollbar drag; cbSumByAcc picks which list backs the table.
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
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

public class CcsOrderPageCreaterPart extends MxPart{
    
    /**
     * Rows per page for both page lists; the count labels and the page turns also step by it, so
     * 1200 rows give pages starting at 0, 500 and 1000.
     */
    private final static Integer PAGE_SIZE = 500;
    
    @FXML
    protected TableView<ObCcsOrder> tableOrder;
    @FXML
    private Label lbAccnt;
    @FXML
    private TableColumn<ObCcsOrder, String> baseId;
    @FXML
    private TableColumn<ObCcsOrder, String> secId;
    @FXML
    private TableColumn<ObCcsOrder, String> secName;
    @FXML
    private TableColumn<ObCcsOrder, String> side;
    @FXML
    private TableColumn<ObCcsOrder, String> ordTime;
    @FXML
    private TableColumn<ObCcsOrder, String> ordStatus;
    @FXML
    private TableColumn<ObCcsOrder, String> market;
    @FXML
    private TableColumn<ObCcsOrder, String> unit;
    @FXML
    private TableColumn<ObCcsOrder, String> orderId;
    @FXML
    private TableColumn<ObCcsOrder, String> investorId;
    @FXML
    private TableColumn<ObCcsOrder, String> inverstorSecId;
    @FXML
    private TableColumn<ObCcsOrder, Number> price;
    @FXML
    private TableColumn<ObCcsOrder, Number> orderQty;
    @FXML
    private TableColumn<ObCcsOrder, String> ordTypeDesc;
    @FXML
    private TableColumn<ObCcsOrder, Number> orderAmt;
    @FXML
    private TableColumn<ObCcsOrder, Number> frozenMargin;
    @FXML
    private TableColumn<ObCcsOrder, Number> cumQty;
    @FXML
    private TableColumn<ObCcsOrder, Number> donePercent;
    @FXML
    private TableColumn<ObCcsOrder, Number> avgPx;
    @FXML
    private TableColumn<ObCcsOrder, String> accName;
    @FXML
    private TableColumn<ObCcsOrder, Number> totalValue;
    @FXML
    private TableColumn<ObCcsOrder, Number> wthQty;
    @FXML
    private TableColumn<ObCcsOrder, String> ordDate;
    @FXML
    private TableColumn<ObCcsOrder, String> extOrderId;
    @FXML
    private TableColumn<ObCcsOrder, String> wthTime;
    @FXML
    protected CheckComboBox<FundAccount> ccmbAccnt;
    @FXML
    private TableColumn<ObCcsOrder, String> errInfo;
    @FXML
    private TableColumn<ObCcsOrder, String> userId;
    @FXML
    private TableColumn<ObCcsOrder, String> userName;
    @FXML
    protected TableColumn<ObCcsOrder, String> reference;
    @FXML
    protected TextField searchText;
    @Inject
    protected CcsOrderModel model;
    @Inject
    protected IRefDataMng refMng;
    @FXML
    private Label lbCurrentCount;
    @FXML
    private Label lbTotalCount;
    @FXML
    private Label lbCountSeparator;
    @FXML
    protected CheckBox cbSumByAcc;
    @FXML
    protected CheckBox cbSH;
    @FXML
    protected CheckBox cbSZ;
    @FXML
    protected CheckBox cbBuy;
    @FXML
    protected CheckBox cbSell;
    /**
     * Guard for the account check listeners: while false they ignore changes, so checks made by
     * code, such as checkAll during setup or the cascade from the 全部 entry, don't set each other
     * off again; initCheckCmbBox sets it true only after its setup.
     */
    boolean ccmbfalg = false;
    @FXML
    private Label lbSum;
    @FXML
    private Label lbOrderAmt;
    @FXML
    private Label lbTotalValue;
    @Inject
    protected MxAlert alert;
    /**
     * Sentinel entries listed first in the account and asset group boxes, both with the id 全部;
     * premise and the asset group listener treat them as no restriction.
     */
    protected FundAccount fundAll = new FundAccount();
    protected AssetGrp assetAll = new AssetGrp();
    /**
     * Full account list from fundService, kept so the account box can be rebuilt from it whenever
     * the asset group changes.
     */
    private List<FundAccount> fundAccs = new ArrayList<>();
    @FXML
    protected ComboBox<AssetGrp> cbAssetGrp;

    @Inject
    private AssetGrpMngServiceImpl assetGrpMng;
    @Inject
    private AccountMngServiceImpl accMngService;

    @Inject
    private IAssetGrpApi assetGrpApi;
    @Inject
    private IBaseApi iba;
    
    /**
     * Time of the last page turn caused by the mouse wheel, used to allow at most one such turn
     * per second.
     */
    private long lastLoadTime;
    
    /** 查询数据的集合 */
    protected MxPageList<CcsOrder, ObCcsOrder> mxList = new MxPageList<CcsOrder, ObCcsOrder>(PAGE_SIZE, ObCcsOrder.class);
    
    /**
     * Paged list for the merged view; it is always refilled from createSumList output, never from
     * the model list directly.
     */
    protected MxPageList<CcsOrder, ObCcsOrder> mxSumList = new MxPageList<CcsOrder, ObCcsOrder>(PAGE_SIZE, ObCcsOrder.class);
    
    /** 分市场多空的标记 */
    protected Map<String,CheckBox> mapCBox = new HashMap<>();
    
    /** 通过分市场，多空和账户查询条件进行数据筛选*/
    public boolean premise(CcsOrder order){
        // Market and side codes that are keys in mapCBox must map to a selected box, and codes
        // missing from the map pass, so clearing cbSZ drops every XSHE order whatever its account.
        // After that the order passes outright when the asset group is 全部 and 全部 is checked among
        // the accounts; otherwise some checked account's investId must equal the order's
        // investorId.
        boolean flag = false;
        List<FundAccount> listAccnt = ccmbAccnt.getCheckModel().getCheckedItems();
        for(FundAccount acc : listAccnt){
            if(acc != null && acc.getInvestId().equals(order.getInvestorId()))
            {flag = true; break;}
        }
        CheckBox cboxMarket = mapCBox.get(order.getInstrument().getMarket().getRaw());
        if(cboxMarket != null && cboxMarket.isSelected() == false)
            return false;
        CheckBox cboxSide = mapCBox.get(order.getSide().getRaw());
        if(cboxSide != null && cboxSide.isSelected() == false)
            return false;
        // The account match found above only counts here; with a specific asset group even a
        // checked 全部 entry doesn't open the filter, since its investId 全部 would have to equal the
        // order's investorId.
        if (assetAll.equals(cbAssetGrp.getSelectionModel().getSelectedItem()) && listAccnt.contains(fundAll)) {
            return true;
        } else {
            return flag;
        }
    }
    
    /**
     * Hook for matching search text beyond the five built-in fields; it returns false here, so
     * only those fields count unless a subclass overrides it.
     */
    public boolean extend(CcsOrder order){
        return false;
    }
    /** 功能描述: 查询输入框查询再页面的搜索条件*/
    protected Predicate<CcsOrder> pd = en -> {
        // Row filter for both page lists: premise must pass, then the trimmed search text must
        // occur in the security id, symbol, order id, user id or user name, or extend must accept
        // the order. An empty box matches every order that passes premise, because every string
        // contains the empty string.
        String text = searchText.getText().trim();
        if (premise(en) == false)
            return false;
        if (en.getInstrument().getSecId().contains(text))
            return true;
        if (en.getInstrument().getSymbol().contains(text))
            return true;
        if (en.getOrderId().contains(text))
            return true;
        if (en.getUserId().contains(text))
            return true;
        if (en.getUserName().contains(text))
            return true;
        if (extend(en)) {
            return true;
        }
        return false;
    };

    /**
     * Model changes, sort-policy callbacks and page turns all come through here, and refreshList
     * returns early while the part isn't visible.
     */
    protected InvalidationListener lstnModel = ob -> refreshList();
    /** 标记数据集合是否根据搜索栏的输入内容能实时插入当前表格中，
     * 当数据集合进行更新后就会调用PageList的filter或update方法去更新需要显示在表格中的list */
    protected InvalidationListener lstnSearch = ob -> {
        // Runs on every change of filter input. It synchronizes on the model list, the same lock
        // refreshList takes, while both page lists are filtered. The label text is built later on
        // the FX thread as begin+1, a dash and an end capped at the list size, so begin 500 with
        // 730 rows reads 501-730.
        synchronized (getModel().getList()) {
            mxList.filter(getModel().getList(), pd);
            mxSumList.filter(createSumList(getModel().getList()),pd);
        }
        // Sorting comes after filtering and before updatePageList, so updatePageList works on the
        // filtered rows in their sorted order.
        sort(mxSumList);
        sort(mxList);
        mxSumList.updatePageList();
        mxList.updatePageList();
       tableOrder.refresh();
        Platform.runLater(() -> {
            if (cbSumByAcc.isSelected()) {
                sumNum(mxSumList);
                lbCurrentCount.setText(String.valueOf(mxSumList.getBeginIndex() + 1) + "-"
                        + (mxSumList.getBeginIndex() + PAGE_SIZE > mxSumList.getList().size()
                                ? String.valueOf(mxSumList.getList().size())
                                        : String.valueOf(mxSumList.getBeginIndex() + PAGE_SIZE)));
                lbTotalCount.setText(String.valueOf(mxSumList.getList().size()));
            } else {
                sumNum(mxList);
                lbCurrentCount.setText(String.valueOf(mxList.getBeginIndex() + 1) + "-"
                        + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size())
                                : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
                lbTotalCount.setText(String.valueOf(mxList.getList().size()));
            }
            
        });
        
    };
    /**
     * Sort policy installed on the table in initialize; its afterSort hook invalidates lstnModel,
     * so a header click leads to refreshList, which sorts the whole page list by the table's sort
     * order rather than only the rows on screen.
     */
    public Callback<TableView<ObCcsOrder>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCcsOrder>(){
        
        @Override
        public void afterSort() {
            lstnModel.invalidated(null);
        }
        
    };
    /**
     * Vertical scrollbar of the table, looked up on first use by the drag and scroll handlers.
     */
    private ScrollBar bar;
    
    /** 上一次滚动条的位置 */
    private double lastPosition = 0;
    /** 判断是否是鼠标拖动 */
    private boolean dragFlag = false;
    /** 上一次拖动的系统时间 */
    private long lastDragTime = 0;
    
    @Inject
    private IFundAccountService fundService;
    List<String> listAccId = FxUtils.newList();
    @Inject
    private LoadPartModel load;
    @Inject
    private OrderFactory orderFactory;
    
    /**
     * Rebuilds both page lists from the model's current list without running a new query.
     */
    public void onVisit(){
        lstnModel.invalidated(null);
    }


    /**
     * Only redraws the existing rows; it neither refilters nor queries again.
     */
    @Focus
    public void onFocus(){
        tableOrder.refresh();
    }
    
    /** 功能描述 数据加载机制是通过获取需要展示的集合，区别于
     * 一些全量加载内存中表格数据更新方式，这种方式先更新表格中展示数据的集合引用，然后再去更新表格行进行页面展示*/
    @FXML
    protected void refreshList(){
        // Skips all work while hidden; onVisit triggers the same rebuild later. The model list is
        // copied and merged under its lock, so the work queued for the FX thread runs on
        // snapshots.
        if (isVisible()==false) return;


        List<CcsOrder> newList = new ArrayList<>();
        List<CcsOrder> newSumList = new ArrayList<>();
        synchronized (getModel().getList()) {
            newList.addAll(getModel().getList());
            newSumList.addAll(createSumList(getModel().getList()));
            // 将实时查询到的数据进行汇总
        }
       
        Platform.runLater(()->{
             
            // Both lists are updated even though only one is shown, so switching cbSumByAcc finds
            // the other one current.
            mxList.update(newList,pd);
            mxSumList.update(newSumList,pd);
            sort(mxSumList);
            sort(mxList); 
            mxList.updatePageList();
            mxSumList.updatePageList();
            
            if(cbSumByAcc.isSelected())
            {
                sumNum(mxSumList);
            }else{
                sumNum(mxList);
            }
            // The two labels come from FXML and are checked for null first; an empty list at page
            // start reads 0-0, while 1200 rows on the first page read 1-500.
            if(lbCurrentCount!=null&&lbTotalCount!=null){
                if (cbSumByAcc.isSelected()) {
                    lbCurrentCount
                            .setText(
                                    String.valueOf((mxSumList.getBeginIndex() == 0 && mxSumList.getList().size() == 0) ? "0"
                                    : (mxSumList.getBeginIndex() + 1)) + "-"
                                            + (mxSumList.getBeginIndex() + PAGE_SIZE > mxSumList.getList().size()
                                                    ? String.valueOf(mxSumList.getList().size())
                                                    : String.valueOf(mxSumList.getBeginIndex() + PAGE_SIZE)));
                    lbTotalCount.setText(String.valueOf(mxSumList.getList().size()));
                } else {
                    lbCurrentCount.setText(String.valueOf((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0) ? "0" : (mxList.getBeginIndex() + 1)) + "-"
                            + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
                    lbTotalCount.setText(String.valueOf(mxList.getList().size()));
                }
             
            }
        });
        
    }

    /** 功能描述: 对表格中的数据集合进行排序*/
    @SuppressWarnings({ "unused", "rawtypes", "unchecked" })
    protected void sort(MxPageList<CcsOrder, ObCcsOrder> list) {
        // Orders rows newest ordTime first, then applies each column of the table's sort order
        // from last to first. List.sort is stable, so each later pass keeps the earlier order
        // among ties; the first sort-order column ends up as the main key and ordTime as the final
        // tie break. A sort order of secId then price sorts by price, then by secId.
        try {
            // 先按委托时间倒序排列
            list.getList().sort((o1, o2) -> {
                return o2.getOrdTime().compareTo(o1.getOrdTime());
            });
            ObservableList<TableColumn<ObCcsOrder, ?>> sortOrder = tableOrder.getSortOrder();
            // 因为tableview自身是支持并且自带数据排序的所以通过sortOrder检测到选择控制了表格某一列的排序属性的话，
            // 由于PageList集合中还存储了所有应该在表格中展示的数据的集合，所以需要更新整个PageList中所有需要展现在表格中的集合
            for (int i = sortOrder.size() - 1; i >= 0; i--) {
                TableColumn<ObCcsOrder, ?> column = sortOrder.get(i);
                list.getList().sort((o1, o2) -> {
                    try {
                        // 通过反射获取CcsOrder中列对应的属性值
                        Method method = CcsOrder.class.getMethod("get" + capitalize(column.getId()));
                        Object s1 = method.invoke(o1);
                        Object s2 = method.invoke(o2);
                        // Chooses the comparison by value type, Number on either side, then
                        // MxNode, otherwise string, and passes the column on to the QueryUtils
                        // helper.
                        if (s1 instanceof Number || s2 instanceof Number) {
                            return QueryUtils.compareNumber(column, s1, s2);
                        } else if (s1 instanceof MxNode) {
                            return QueryUtils.compareMxNode(column, s1, s2);
                        } else {
                            return QueryUtils.compareString(column, s1, s2);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return 0;
                    }
                    
                });
                
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
            
        }
        
    }

    /** 功能描述: 首字母由小写转为大写*/
    public static String capitalize(String name) {
        // Makes the first character upper case by subtracting 32, which holds for a lowercase
        // ASCII letter, so ordTime becomes OrdTime; the name must not be empty.
        char[] cs = name.toCharArray();
        cs[0] -= 32;
        return String.valueOf(cs);
    }
    
    /** 功能描述: 分页集合向后翻页*/
    private void sumLoadNextPage(MxPageList<CcsOrder, ObCcsOrder> list){
        // Moves the page start forward by PAGE_SIZE only when another page exists: with 1200 rows
        // begin 500 goes to 1000, while begin 1000 stays because 1500 is past the end. Returns at
        // once when the whole list fits on the current page.
        if (list.getList().size() == list.getPageList().size()) return;
        if (list.getBeginIndex() + PAGE_SIZE >= list.getList().size()) return;
        if (list.getBeginIndex() + PAGE_SIZE < list.getList().size())
        list.setBeginIndex(list.getBeginIndex() + PAGE_SIZE);
    }
    /** 功能描述:  滚动条loadNextPage，更新PageList*/
    private void loadNextPage() {
        // Turns the page of whichever list backs the table and rebuilds through lstnModel. It also
        // sets dragFlag, so the rest of the current scrollbar drag is swallowed until the mouse is
        // released.
        if (cbSumByAcc.isSelected()) {
            sumLoadNextPage(mxSumList);
        } else {
            sumLoadNextPage(mxList);
        }
        lstnModel.invalidated(null);
        dragFlag = true;
    }
    /** 功能描述: 分页集合向前翻页
     * @see cms.tmx.query.current.views.CcsOrderPageCreaterPart#loadNextPage() */
    private void sumLoadPrevPage(MxPageList<CcsOrder, ObCcsOrder> list) {
        // Moves the page start back by PAGE_SIZE, clamped at 0, so 1000 goes to 500 and 300 goes
        // to 0; does nothing on the first page or when the whole list fits on one page.
        if (list.getList().size() == list.getPageList().size()) return;
        if (list.getBeginIndex() == 0) return;
        if (list.getBeginIndex() - PAGE_SIZE < 0) {
            list.setBeginIndex(0);
        }else{
            list.setBeginIndex(list.getBeginIndex() - PAGE_SIZE);
        }
    }

    /**
     * Counterpart of loadNextPage for the previous page, with the same rebuild and the same drag
     * suppression.
     */
    private void loadPrevPage(){
        if (cbSumByAcc.isSelected()) {
            sumLoadPrevPage(mxSumList);
        } else {
            sumLoadPrevPage(mxList);
        }
        lstnModel.invalidated(null);
        dragFlag = true;
    }

    /**
     * Keys the filter boxes by the raw market and side codes that premise reads. Side code 70
     * shares cbBuy with 49, and 71 gets a box that is never shown and stays cleared, so orders
     * with side 71 never pass premise. Each visible box reruns the filter when it changes.
     */
    protected void initCheckBox() {
        mapCBox.put("XSHG", cbSH);
        mapCBox.put("XSHE", cbSZ);
        mapCBox.put("49", cbBuy);
        mapCBox.put("50", cbSell);
        CheckBox cbox = new CheckBox();
        cbox.setSelected(false);
        mapCBox.put("71", cbox);
        mapCBox.put("70", cbBuy);
        cbSH.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbSZ.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbBuy.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
        cbSell.selectedProperty().addListener((InvalidationListener) ob -> lstnSearch.invalidated(null));
    }

    /**
     * Wiring order matters: the sort policy and the model and search listeners are set before the
     * first query, createTable binds the table to a page list, and mapCBox is filled before the
     * account box starts filtering. The final lstnSearch call comes after initAssetGrp selects 全部,
     * because earlier filter runs saw no asset group selected and so matched accounts one by one.
     */
    @FXML
    public void initialize(){
                
        tableOrder.setSortPolicy(DEFAULT_SORT_POLICY);
        listener();
        createTable();// 创建表格中的所有单元格
        refresh();// 从数据集合中去获取需要在表格展示的数据
        onFocus();// 刷新表格
        initCheckBox();

        tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            // 债券交易转发事件，点击委托行转发到债券交易区

            ObCcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
            if (order == null) return;
            // A click in a part whose parent's parent has an id that, with hyphens turned into
            // dots, reads cms.tmx.bond.part.order also posts the selected order's security code
            // and raw market on INPUT_BOND_TRADE. As an event filter it runs before the click
            // handler added in createTable, so such a click produces both events.
            if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.order")) {
                MEvent e = new MEvent();
                e.put(MxDict.SEC_CODE, order.getSecId());
                e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
                es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
                // 在事件中传入了证券代码和市场信息
            }
        });
        
        tableOrder.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            // Only drags on the scrollbar skin turn pages, and a drag is acted on at most every
            // 200 ms. Reaching 0 while moving up loads the previous page, and reaching the maximum
            // while moving down loads the next. After a turn, dragFlag makes later drag events be
            // consumed until the mouse is released.
            if (event.getTarget().toString().contains("ScrollBarSkin")) {
                // 翻页后的拖动事件不再继续传递
                if (dragFlag) event.consume();
                if (bar == null)
                    bar = ((ScrollBar) tableOrder.lookup(".scroll-bar:vertical"));
                if (bar.getValue() != lastPosition) {
                    long current = System.currentTimeMillis();
                    // Returning here leaves lastPosition unchanged, so the next accepted drag
                    // compares against the position from before this one.
                    if ((System.currentTimeMillis() - lastDragTime) < 200) return;
                    lastDragTime = current;
                    if (bar.getValue() < lastPosition) {
                        if (bar.getValue() == bar.getMax() * 0.0) {
                            loadPrevPage();
                        }
                    } else {
                        if (bar.getValue() == bar.getMax()) {
                            loadNextPage();
                        }
                    }
                    lastPosition = bar.getValue(); // 注意每次更新当前位置
                }
            }
        });
        
        tableOrder.setOnScroll(event -> {
            
            long now = System.currentTimeMillis();
            // Wheel page turns are limited to one per second, and lastLoadTime is updated even
            // when no page turns. Scrolling up while the label starts with 1- does nothing, and so
            // does scrolling down while it ends with the total, as with 1001-1200 of 1200 or 0-0
            // of 0; otherwise the page turns and the bar is set to 1 or 0.
            if (now - lastLoadTime < 1000) return;
            lastLoadTime = now;
            
            if (bar == null)
                bar = ((ScrollBar) tableOrder.lookup(".scroll-bar:vertical"));
            
            if (event.getDeltaY() > 0) {// deltaY为正表示向上滚动
                if (lbCurrentCount.getText().startsWith("1-")) return;
                loadPrevPage();
                bar.setValue(1);
            } else {
                if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText()))
                    return;
                loadNextPage();
                bar.setValue(0);
            }
        });
        
        // Ends drag suppression so the next drag can turn pages again.
        tableOrder.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            dragFlag = false;
        });
        
        initCheckCmbBox();
        initChackSumBox();
        initAssetGrp();
        lstnSearch.invalidated(null);
    }
    /** 功能描述: 按账户汇总复选框*/
    private void initChackSumBox() {
        // Toggling first rebuilds both lists. On the FX thread it then points the table at the
        // chosen page list and refreshes the totals and the range label.
        cbSumByAcc.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldVal, newVal) -> {
            
            refreshList();
            Platform.runLater(() -> {
                if (newVal) {
                    sumNum(mxSumList);
                    tableOrder.setItems(mxSumList.getPageList());
                    lbCurrentCount.setText(String.valueOf(mxSumList.getBeginIndex() + 1) + "-"
                            + (mxSumList.getBeginIndex() + PAGE_SIZE > mxSumList.getList().size()
                                    ? String.valueOf(mxSumList.getList().size())
                                            : String.valueOf(mxSumList.getBeginIndex() + PAGE_SIZE)));
                    lbTotalCount.setText(String.valueOf(mxSumList.getList().size()));
                } else {
                    sumNum(mxList);
                    tableOrder.setItems(mxList.getPageList());
                    lbCurrentCount.setText(String.valueOf(mxList.getBeginIndex() + 1) + "-"
                            + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size())
                                    : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
                    lbTotalCount.setText(String.valueOf(mxList.getList().size()));
                }
            });
        });
    }
    /** 功能描述: 账户选择下拉combobox*/
    private void initCheckCmbBox() {
        // Fills the account box with 全部 first and then every fund account, all checked. ccmbfalg
        // is still false here, so the per-item listeners from ccmbAccLis ignore these checkAll
        // calls. The checked-items listener rebuilds the label, for example A1__Name1,A2__Name2
        // with the last comma cut, or 全部 whenever that entry is checked, and reruns the filter.
        fundAll.setExtAccntId("全部");
        fundAll.setInvestId("全部");
        ccmbAccnt.getItems().add(fundAll);
        fundAccs = fundService.getAllFundAccountList();
        ccmbAccnt.getItems().addAll(fundAccs);
        ccmbAccnt.setConverter(new FundAccountStringConverter());
        ccmbAccnt.getCheckModel().checkAll();
        
        ccmbAccLis();
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (listItem.contains(fundAll) == false) {
                accStr = "";
                for (FundAccount fundAccount : listItem) {
                    if (fundAccount == null)continue;
                    accStr += (fundAccount.getInvestId() + "__" + fundAccount.getAccountName() + ",");
                }
                if (!StringUtils.isEmpty(accStr)){
                    accStr = accStr.substring(0, accStr.length() - 1);
                }
            }
            lstnSearch.invalidated(null);
            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });
        ccmbAccnt.getCheckModel().checkAll();
        lstnSearch.invalidated(null);
        ccmbfalg = true;
    }

    /**
     * Keeps the 全部 entry in step with the account entries. Unchecking any account clears 全部.
     * Checking an account so that only one entry remains unchecked checks 全部: with 全部 plus three
     * accounts, checking the third account makes 3 of 4 checked. Checking or clearing 全部 checks or
     * clears everything. ccmbfalg is cleared around each change, so the check events it sets off
     * don't start another round.
     */
    private void ccmbAccLis(){
        for (int i = 1; i < ccmbAccnt.getItems().size(); i++) {
            ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                if (ccmbfalg) {

                    ccmbfalg = false;
                    if (!now && ccmbAccnt.getItemBooleanProperty(0).get())
                        ccmbAccnt.getItemBooleanProperty(0).set(false);
                    
                    if (now) {
                        if ((ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size()) == 1) {
                            ccmbAccnt.getItemBooleanProperty(0).set(true);
                        }
                    }
                    
                    lstnSearch.invalidated(null);
                    ccmbfalg = true;
                }
                
            });
        }
        
        ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            if (now == null) return;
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
    /** 功能描述: 资产组下拉框初始化*/
    private void initAssetGrp() {
        // Adds 全部, then the party's asset groups that the current post may use and whose type code
        // is 1. Each group's assetUnitId is a comma-separated list of account ids, and each
        // account found adds its investorId to the group; the selection listener below filters
        // fund accounts by these ids. If loading throws MException the error is logged and only 全部
        // remains.
        try {
            assetAll.setId("全部");
            assetAll.setName("全部");
            cbAssetGrp.getItems().add(assetAll);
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
        // 全部 is selected before the listener is attached, so this first selection doesn't rebuild
        // the account box.
        cbAssetGrp.getSelectionModel().select(0);
        // Rebuilds the account box for the new group: 全部 plus the fund accounts whose investId is
        // among the group's investorIds, or every account for 全部, all checked. checkAll changes
        // the checked items, which fires the checked-items listener and reruns the filter;
        // ccmbAccLis then attaches per-item listeners for the new entries.
        cbAssetGrp.getSelectionModel().selectedItemProperty().addListener((ChangeListener<AssetGrp>) (ob, oldV, newV) -> {
            if (!"全部".equals(newV.getId())) {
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
            } else {
                ccmbAccnt.getItems().clear();
                ccmbAccnt.getItems().add(fundAll);
                ccmbAccnt.getItems().addAll(fundAccs);
                ccmbAccnt.getCheckModel().checkAll();
            }
            ccmbAccLis();
        });
        
    }
    /** 功能描述: 创建监听器*/
    protected void listener(){
        // Registers the two listeners that close removes: the model's changedProperty drives
        // lstnModel, and any edit of the search text drives lstnSearch.
        getModel().changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);
    }

    /** 功能描述: 数据刷新方法，重置分页并重新查询*/
    @FXML
    public void refresh(){
        // Both lists return to their first page before the query; new results reach the table
        // through lstnModel when the model's changed property is invalidated.
        mxList.setBeginIndex(0);
        mxSumList.setBeginIndex(0);
        getModel().query();
    }

    @FXML
    public void cancel(){
    }
    
    /**
     * Copies the table headers together with every filtered row of the active list, across all
     * pages, not only the visible one.
     */
    @FXML
    public void copy(){
        if (cbSumByAcc.isSelected()) {
            TableUtils.copyContentWithHead(tableOrder, mxSumList.getList());
        } else {
            TableUtils.copyContentWithHead(tableOrder, mxList.getList());
        }
    }
    /** 功能描述: 导出Excel*/
    @FXML
    public void exportExcel(){
        // Takes a snapshot of the active list while holding the lock on mxList's list, then hands
        // the write to exe; an error is logged and shown as an alert through Platform.runLater.
        List<CcsOrder> listOrder = new ArrayList<>();
        synchronized (mxList.getList()) {
            if (cbSumByAcc.isSelected()) {
                listOrder.addAll(mxSumList.getList());
            } else {
                listOrder.addAll(mxList.getList());
            }
        }

        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableOrder, listOrder, "委托查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
        
    }
    /** 功能描述: 创建表格对应的数据集合中的属性，然后绑定在表格中*/
    protected void createTable(){
        
        // A single click sends the selected order's security code, security type and raw market as
        // TRADE_PANEL_SET_ZY_CODE; nothing is sent while no row is selected.
        tableOrder.addEventHandler(MouseEvent.MOUSE_CLICKED,event->{
            if(event.getClickCount()==1){
                ObCcsOrder ord = tableOrder.getSelectionModel().getSelectedItem();
                if (ord != null) {
                    String code = ord.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE,code);
                    eCall.put(MxDict.SEC_TYPE, ord.getInstrument().getSecType());
                    eCall.put(MxDict.T_MARKET,ord.getInstrument().getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
                } 
            }
        });
        secId.setCellValueFactory(data -> data.getValue().secIdProperty());
        secName.setCellValueFactory(data -> data.getValue().secNameProperty());
        side.setCellValueFactory(data -> data.getValue().sideProperty());
        side.setCellFactory(cell -> {
            return new SideCell();
        });
        // Price, order amount and frozen margin share PriceCell, so all three are shown at the
        // security's reference scale.
        price.setCellValueFactory(data -> data.getValue().priceProperty());
        price.setCellFactory(cell -> {
            return new PriceCell();
        });
        orderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
        orderQty.setCellFactory(cell -> {
            return new NumberTableCell<>();
        });
        orderAmt.setCellValueFactory(data -> data.getValue().orderAmtProperty());
        orderAmt.setCellFactory(cell -> {
            return new PriceCell();
        });
        frozenMargin.setCellValueFactory(data->data.getValue().frozenMarginProperty());
        frozenMargin.setCellFactory(cell -> new PriceCell());
        cumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
        cumQty.setCellFactory(cell -> {
            return new NumberTableCell<>();
        });
        donePercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
        donePercent.setCellFactory(cell -> new DoubleTableCell<>());
        avgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
        avgPx.setCellFactory(cell -> new AvgPriceCell());
        ordTypeDesc.setCellValueFactory(data -> data.getValue().ordTypeDescProperty());
        baseId.setCellValueFactory(data -> data.getValue().baseIdProperty());
        ordDate.setCellValueFactory(data -> data.getValue().ordDateProperty());
        totalValue.setCellValueFactory(data -> data.getValue().totalValueProperty());
        totalValue.setCellFactory(cell -> new DoubleTableCell<>());
        wthQty.setCellValueFactory(data -> data.getValue().wthQtyProperty());
        wthQty.setCellFactory(cell -> {
            return new NumberTableCell<>();
        });
        // This column is bound to orderIdProperty, the same value the orderId column shows.
        extOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
        wthTime.setCellValueFactory(data -> data.getValue().wthTimeProperty());
        ordTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());
        ordStatus.setCellValueFactory(data -> data.getValue().exOrdStatusProperty());
        market.setCellValueFactory(data -> data.getValue().marketProperty());
        unit.setCellValueFactory(data -> data.getValue().unitProperty());
        orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
        investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        accName.setCellValueFactory(data -> data.getValue().accNameProperty());
        accName.setCellFactory(cell -> new CcsOrderPageCreaterPartAccNameCell(this));
        inverstorSecId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        errInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
        errInfo.setCellFactory(cell -> new CcsOrderPageCreaterPartErrInfoCell(this));
        userId.setCellValueFactory(data -> data.getValue().userIdProperty());
        userId.setCellFactory(cell -> new CcsOrderPageCreaterPartUserIdCell(this));
        userName.setCellValueFactory(data -> data.getValue().userNameProperty());
        userName.setCellFactory(cell -> new CcsOrderPageCreaterPartUserNameCell(this));
        reference.setCellValueFactory(data -> data.getValue().referenceProperty());
        tableOrder.setPlaceholder(new Label());
       
        TableUtils.orgnizeClmWidth(tableOrder);
        
        // The table starts on whichever page list matches cbSumByAcc's initial state; later
        // switches happen in initChackSumBox.
        if (cbSumByAcc.isSelected()) {
            tableOrder.setItems(mxSumList.getPageList());
        } else {
            tableOrder.setItems(mxList.getPageList());
        }
        // Puts ordTime, descending, into the sort order, in line with the newest-first pass that
        // sort applies before any column.
        ordTime.setSortType(TableColumn.SortType.DESCENDING);
        tableOrder.getSortOrder().add(ordTime);
    }

    @Override
    protected URL getFXMLLocation(){
        // Falls back to an FXML file named after the superclass's simple name and resolved against
        // LoadPartModel's class. For a subclass of this part that name is
        // CcsOrderPageCreaterPart.fxml, so subclasses reuse this layout.
        URL url = super.getFXMLLocation();
        if (url == null){
            url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    /**
     * Overridable so a subclass can supply another OrderQueryModel; the listeners, refreshList,
     * lstnSearch, refresh and close all reach the model through here.
     */
    protected OrderQueryModel<CcsOrder> getModel(){
        return model;
    }
    /** 功能描述: 均价渲染*/
    private class AvgPriceCell extends DoubleTableCell<ObCcsOrder>{
        /**
         * Shows the average price with one decimal more than the security's reference scale, or
         * with 3 before any RefItem is found. The scale is looked up from the row's order by
         * security type, raw market and security id.
         */
        int scale = 3;
        @Override
        public void updateItem(Number item, boolean empty){
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                ObCcsOrder order = ObCcsOrder.class.cast(getTableRow().getItem());
                RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
                if (refItem != null) {
                    scale = refItem.getScale() + 1;
                }
                
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
    /** 功能描述: 价格渲染*/
    private class PriceCell extends DoubleTableCell<ObCcsOrder>{
        /**
         * Uses the same RefItem lookup as AvgPriceCell but takes the reference scale unchanged;
         * rows with no table row or item keep the text the base cell set.
         */
        int scale = 3;
        @Override
        public void updateItem(Number item, boolean empty){
            super.updateItem(item, empty);
            if(!empty){
                if(getTableRow() == null || getTableRow().getItem() == null)
                    return;
                ObCcsOrder order = ObCcsOrder.class.cast(getTableRow().getItem());
                RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),order.getInstrument().getMarket().getRaw(),order.getInstrument().getSecId());
                if(refItem!=null){
                    scale = refItem.getScale();
                } 
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }  
    }
    /** 功能描述: 买卖方向渲染*/
    private class SideCell extends TableCell<ObCcsOrder, String>{
        /**
         * Shows the side text in a label styled by the raw side code of the row's order rather
         * than by the cell value: codes 49, 71, 80, 83 and 201 get the rise style, and any other
         * code gets the fall style.
         */
        private Label label = new Label();
        {
            label.getStyleClass().add("priceTag");
        }
        @Override
        public void updateItem(String value, boolean empty){
            if(empty){
                setGraphic(null);
                return;
                
            }
            if(getTableRow() == null || getTableRow().getItem() == null){
                return;
            }
            ObCcsOrder order = ObCcsOrder.class.cast(getTableRow().getItem());
            int side = StringUtils.parseInt(order.getSideRaw());
            label.setText(value);
            
            switch(side){
                case 49:
                case 71:
                case 80:
                case 83:
                case 201:
                    CssUtils.makeRise(label);
                    break;
                default:
                    CssUtils.makeFall(label);
            }
            setGraphic(label);
        }
    }
    
    /**
     * Records a status as one decimal digit of the merged order's val: status 56 sets the ones
     * digit, 52 the tens, 70 the hundreds, 48 the thousands, 49 the ten-thousands and 50 the
     * hundred-thousands. A digit is added only while it isn't already 1, so repeats never carry.
     * For example, 1000 plus an order with status 52 gives 1010, and a second 52 leaves it at
     * 1010. The status is read from the incoming order and written to the old one.
     */
    private void checkStatus(CcsOrder order, CcsOrder oldOrder){
        switch (order.getOrdStatus().getRaw()) {
            case "48":
                if (oldOrder.getVal() / 1000 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+1000);
                }
                break;
            case "49":
                if (oldOrder.getVal() / 10000 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+10000);
                }
                break;
            case "50":
                if (oldOrder.getVal() / 100000 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+100000);
                }
                break;
            case "52":
                if (oldOrder.getVal() / 10 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+10);
                }
                break;
            case "56":
                if (oldOrder.getVal() % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+1);
                }
                break;
            case "70":
                if(oldOrder.getVal()/100%10!=1){
                    oldOrder.setVal(oldOrder.getVal()+100);
                }
                break;
        }
    }

    /**
     * Uses the same digit scheme as checkStatus but reads the status of the order it marks;
     * createSumList calls it when a row is first created.
     */
    private void checkOneStatus(CcsOrder oldOrder){
        switch (oldOrder.getOrdStatus().getRaw()) {
            case "48":
                if (oldOrder.getVal() / 1000 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+1000);
                }
                break;
            case "49":
                if (oldOrder.getVal() / 10000 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+10000);
                }
                break;
            case "50":
                if (oldOrder.getVal() / 100000 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+100000);
                }
                break;
            case "52":
                if (oldOrder.getVal() / 10 % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+10);
                }
                break;
            case "56":
                if (oldOrder.getVal() % 10 != 1) {
                    oldOrder.setVal(oldOrder.getVal()+1);
                }
                break;
            case "70":
                if(oldOrder.getVal()/100%10!=1){
                    oldOrder.setVal(oldOrder.getVal()+100);
                }
                break;
        }
    }
    
    /**
     * Maps the digit pattern to a label. Exact checks come first: 0 gives an empty label, 1 gives
     * 被拒, 100000 gives 全成, anything up to 11 gives 撤单, and 1000 or 1001 give 已报. Next, clear
     * hundreds and tens digits give 部成; failing that, clear hundred-thousands and ten-thousands
     * digits give 部撤; anything else is 部成部撤. So 101000 becomes 部成 and 1010 becomes 部撤.
     */
    private void setStatus(CcsOrder ccsOrder){
        int val = ccsOrder.getVal();
        if (val == 0) {
            ccsOrder.setExOrdStatus("");
        } else if (val == 1) {
            ccsOrder.setExOrdStatus("被拒");
        } else if (val == 100000) {
            ccsOrder.setExOrdStatus("全成");
        } else if (val <= 11) {
            ccsOrder.setExOrdStatus("撤单");
        } else if (val == 1000 || val == 1001) {
            ccsOrder.setExOrdStatus("已报");
        } else if (val / 100 % 10 == 0 && val / 10 % 10 == 0) {
            ccsOrder.setExOrdStatus("部成");
        } else if (val / 100000 == 0 && val / 10000 % 10 == 0) {
            ccsOrder.setExOrdStatus("部撤");
        } else {
            ccsOrder.setExOrdStatus("部成部撤");
        }
    }
    
    /** 功能描述 如果是同一资金账号同一标的同一方向的委托订单应该实现汇总功能，
     * 新发起的委托单应该被加入到已经存在的订单中。 */
    private List<CcsOrder> createSumList(List<CcsOrder> mxNewList){
        // Every setter here acts on objects from orderFactory, never on the orders passed in. Each
        // order with side 70 gets its own row. Other orders with status 52 or 56 are left out. The
        // rest merge by getKey: the first order's copy becomes the row, and later orders add their
        // quantities, amounts, margin, filled value and withdrawn quantity to it.
        Map<String, CcsOrder> map = new HashMap<>();
        List<CcsOrder> list = new LinkedList<>();
        for (CcsOrder order : mxNewList) {
            String key = getKey(order);
            if (order.getSide().getRaw().equals("70")) {
                CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
                newOrder.update(order);
                checkOneStatus(newOrder);
                list.add(newOrder);
                continue;
            }else if("52".equals(order.getOrdStatus().getRaw())||"56".equals(order.getOrdStatus().getRaw())){
                continue;
            }else if (map.get(key) == null){
                CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
                newOrder.update(order);
                checkOneStatus(newOrder);
                list.add(newOrder);
                map.put(key, newOrder);
                continue;
            } else if ("52".equals(order.getOrdStatus().getRaw()) || "56".equals(order.getOrdStatus().getRaw())){
                continue;
            }
            
            CcsOrder oldOrder = map.get(key);
            int oldQty = oldOrder.getOrderQty();
            int qty = order.getOrderQty();
            double oldAmount = oldOrder.getOrderAmt();
            double amount = order.getOrderAmt();
            double oldFrozenMargin = oldOrder.getFrozenMargin();
            double frozenMargin = order.getFrozenMargin();
            int oldCumQty = oldOrder.getCumQty();
            int cumQty = order.getCumQty();
            double oldTotalValue = oldOrder.getTotalValue();
            double totalValue = order.getTotalValue();
            double  oldProductOfAvgAndQty = oldOrder.getProductOfAvgAndQty();
            double filledAvgPrice = order.getFilledAvgPrice();
            String oldUserId = oldOrder.getUserId();
            String userId = order.getUserId();
            String oldUserName = oldOrder.getUserName();
            String userName = order.getUserName();
            long oldWthQtyNum = oldOrder.getWthQty();
            long wthQtyNum = order.getWthQty();
            oldOrder.setOrderQty(oldQty + qty);
            oldOrder.setOrderAmt(oldAmount + amount);
            oldOrder.setFrozenMargin(frozenMargin+oldFrozenMargin);
            oldOrder.setCumQty(oldCumQty + cumQty);
            oldOrder.setTotalValue(oldTotalValue + totalValue);
            // Adds filled average price times filled quantity, so 500 filled at 10.2 adds 5100.
            oldOrder.setProductOfAvgAndQty(oldProductOfAvgAndQty + filledAvgPrice*cumQty);
            oldOrder.setWthQty(wthQtyNum + oldWthQtyNum);
            List<String> listName = new LinkedList<>();
            List<String> listId = new LinkedList<>();
            // User names and ids are kept as lists joined by 、, and a value is appended only when
            // it is absent, so a, then b, then a gives a、b.
            String[] splitName = oldUserName.split("、");
            listName.addAll(Arrays.asList(splitName));
            if(listName.contains(userName)==false){
                oldOrder.setUserName(oldUserName+"、"+userName);
            }
            
            String[] splitId = oldUserId.split("、");
            listId.addAll(Arrays.asList(splitId));
            if(listId.contains(userId)==false){
                oldOrder.setUserId(oldUserId+"、"+userId);
            }
            
            // Marks the incoming order's status on the merged row; the label itself comes from the
            // finished digits in the loop below.
            checkStatus(order,oldOrder);
        }
        // Rows with side 70 are skipped here and keep their copied fields and status. For the
        // rest, price is total amount over quantity, and XSHG bonds use the quantity times 10, so
        // 200000 over 2000 gives 100.0, or 10.0 for an XSHG bond. Done percent is filled over
        // ordered times 100, so 500 of 2000 gives 25.0. The division is in double, so a zero
        // quantity gives Infinity or NaN rather than an exception.
        for (CcsOrder ccsOrder : list) {
            int orderQty;
            if (ccsOrder.getSide().getRaw().equals("70")) {
                continue;
            }else{
                orderQty = ccsOrder.getOrderQty();
                if("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw())&&"BOND".equals(ccsOrder.getInstrument().getSecType())){
                    orderQty = orderQty*10; // 上海市场债券数量乘以10
                }
                ccsOrder.setPrice(ccsOrder.getOrderAmt()/orderQty);
                ccsOrder.setDonePercent(ccsOrder.getCumQty() * 1.0 / ccsOrder.getOrderQty() * 100);
            }
            setStatus(ccsOrder);
            
            // Average fill price is filled value over filled quantity, with the same times-10 rule
            // for XSHG bonds, and 0 when nothing has filled; 51000 over 500 gives 102.0.
            if(ccsOrder.getCumQty()!=0) {
                int cumQty = ccsOrder.getCumQty();
                if("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw())&&"BOND".equals(ccsOrder.getInstrument().getSecType()))
                {
                    cumQty = 10*cumQty;
                }

                ccsOrder.setAvgPx(ccsOrder.getTotalValue()/cumQty);
            }else{
                ccsOrder.setAvgPx(0);
            }
            // Order time, order id, error text and the other per-order fields are blanked because
            // a merged row stands for several orders.
            ccsOrder.setOrdTime("");
            ccsOrder.setOrderId("");
            ccsOrder.setErrInfo("");
            ccsOrder.setBaseId("");
            ccsOrder.setOrdTypeDesc("");
            ccsOrder.setWthTime("");
            ccsOrder.setReference("");
            ccsOrder.setUserId(ccsOrder.getUserId());
            ccsOrder.setUserName(ccsOrder.getUserName());
        }
        return list;
    }
    
    /**
     * Joins the external account id, the security id and the side's string form with no separator.
     */
    private String getKey(CcsOrder order){
        String key;
        key = order.getExtAccntId() + order.getSecId() + order.getSide();
        return key;
    }
    /**
     * Totals order amount and filled value over every filtered row of the given list, not just the
     * page shown, and writes them with thousands separators and two decimals, along with the row
     * count. The parameter hides the mxList field.
     */
    private void sumNum(MxPageList<CcsOrder, ObCcsOrder> mxList) {
        double orderAmt = 0.0;
        double totalValue = 0.0;
        for (CcsOrder or : mxList.getList()) {
            orderAmt += or.getOrderAmt();
            totalValue += or.getTotalValue();
        }
        lbOrderAmt.setText(StringUtils.toThousands(Double.valueOf(orderAmt), 2));
        lbTotalValue.setText(StringUtils.toThousands(Double.valueOf(totalValue), 2));
        lbSum.setText(mxList.getList().size() + "");
    }

   
    
    /**
     * Detaches the listeners added in listener, so model changes and search edits no longer drive
     * this part once it is disposed.
     */
    @PreDestroy
    protected void close(){
        getModel().changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
    }
    
    
}

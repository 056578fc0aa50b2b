/*
 * Shows portfolio positions in a filterable table and lets the user close one position or clear
 * every eligible one after a confirmation dialog. When the model signals a change, a snapshot of
 * its list is copied under the list's lock and handed to the JavaFX thread. There the snapshot is
 * filtered by the search predicate into the table's backing list, sorted by security id, and the
 * table's own sort order is reapplied. Closing runs on the calling thread. Clearing runs on the
 * injected executor and reports back through Platform.runLater.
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
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.portfolio.HkwolunPortfPositionModel;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class HkwolunPortfPositionPart extends MxPart
{
    @FXML
    protected TextField searchText;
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
    private TableColumn<CcsPosition, Number> colNewPrice;
    @FXML
    private TableColumn<CcsPortfPosition, Number> colYield;
    @FXML
    private TableColumn<CcsPortfPosition, Number> colPercent;
    @FXML
    protected MenuItem miClose;
    @FXML
    protected MenuItem miClear;
    
    @Inject
    private HkwolunPortfPositionModel model;
    @Inject
    private MxAlert alert;
    @Inject
    private IRefDataMng refMng;
    @Inject
    private IUiRightService rightModel;
    @Inject
    private ExecutorService exe;
    @Inject
    private MObjFactory of;
    @Inject
    private CcsCancelFactory ccf;
    @Inject
    private DialogFactory df;
    @Inject
    private ScheduledExecutorService executorService;
    
    private static final int DEFAULT_SECONDS = 5;
    
    /**
     * Backing list that createTable binds as the table's items, so refilling it by either listener
     * updates the table without rebinding.
     */
    private MxList<CcsPortfPosition> mxList = new MxList<>();
    private static final Logger logger = LogManager.getLogger(CcsPortfPositionPart.class);
    /**
     * Plain, case-sensitive substring match against the security id, then the name, then the
     * extend hook. An empty or blank search box matches every row, because contains("") is true
     * after trim.
     */
    private Predicate<CcsPortfPosition> pd = p -> {
        String txt = searchText.getText().trim();
        if(p.getSecId().contains(txt)){
            return true;
        }
        if(p.getSecName().contains(txt)){
            return true;
        }
        return extend(p);
    };
    /**
     * Copies the model list while holding its monitor, so the copy is consistent with writers that
     * lock the same list. The table work happens later on the FX thread, outside the lock.
     */
    protected InvalidationListener lstnModel = ob -> {
        List<CcsPortfPosition> newList = Collections.synchronizedList(new ArrayList<CcsPortfPosition>());
        synchronized (model.getList())
        {
            newList.addAll(model.getList());
        }
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            // Lexicographic string order, so "00700" sorts before "09988", and "10" before "9".
            Collections.sort(mxList.getList(), (o1 , o2) -> {
                // 依词汇顺序排列
                return o1.getSecId().compareTo(o2.getSecId());
            });
            // Reapplies any column sort the user has chosen on top of the id order above.
            tablePosition.sort();
        });
    };
    /**
     * Refilters straight from the model list on the thread that changed the text. For typing that
     * is the FX thread. Unlike lstnModel, no id sort is applied.
     */
    protected InvalidationListener lstnSearch = ob -> {
        // 过滤排除
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
        }
    };
    
    @FXML
    public void initialize()
    {
        // Listeners are attached and the table is bound before initQuery runs, so the first query
        // result fires lstnModel against a ready table.
        listener();
        createTable();
        onFocus();
        check();
        fxmlDone = true;
        model.initQuery();
    }
    
    @Inject
    private MEventService es;
    
    /**
     * The same listener instances are removed in close, which must stay in step with this method.
     */
    private void listener()
    {
        searchText.textProperty().addListener(lstnSearch);
        model.changedProperty().addListener(lstnModel);
        
    }
    
    /**
     * Detaches the listeners so the model's property no longer calls into this part after
     * disposal.
     */
    @PreDestroy
    private void close()
    {
        searchText.textProperty().removeListener(lstnSearch);
        model.changedProperty().removeListener(lstnModel);
    }
    
    private void check()
    {
        // The upper-cased id two levels above p selects which pair of right keys applies. Each
        // menu item is hidden when registerCheck rejects its key.
        String parent = p.getParent().getParent().getId().toUpperCase();
        String unClear = "";
        String unClose = "";
        switch(parent){
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-POSITION-QUERY":
                unClose = "cms.tmx.instructions.part.portfolio.basket.position.query_close";
                unClear = "cms.tmx.instructions.part.portfolio.basket.position.query_clear";
                break;
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-POSITION-QUERY":
                unClear = "cms.tmx.instructions.part.portfolio.position.query_clear";
                unClose = "cms.tmx.instructions.part.portfolio.position.query_close";
                break;
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-REPO-POSITION-QUERY":
                unClear = "cms.tmx.instructions.part.portfolio.repo.position.query_clear";
                unClose = "cms.tmx.instructions.part.portfolio.repo.position.query_close";
                break;
            default:
                break;
        }
        if(!rightModel.registerCheck(unClear)){
            miClear.setVisible(false);
        }
        if(!rightModel.registerCheck(unClose)){
            miClose.setVisible(false);
        }
    }
    
    @Focus
    public void onFocus() {
        // Redraws cells so formatting that depends on reference data, such as PriceCell scale, is
        // recomputed.
        tablePosition.refresh();
    }
    
    private void createTable()
    {
        // 双击事件
        tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // A double-click pushes the selected position's code, quantity, accounts, portfolio
            // and market to the trade panel through the event service.
            if (event.getClickCount() == 2)
            {
                CcsPortfPosition pos = tablePosition.getSelectionModel()
                        .getSelectedItem();
                if (pos != null)
                {
                    String code = pos.getSecId();
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, code);
                    eCall.put(MxDict.COUNT, pos.getCanVol());
                    // SIDE_SELL is true for canVol 0 or above: 0 gives true, -100 gives false.
                    eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
                    eCall.put(MxDict.PORTFOLIO_ID, pos.getPortfolioId());
                    eCall.put(MxDict.ACCNT_ID,pos.getExtAccId());
                    eCall.put(MxDict.SEC_ACCOUNT,pos.getExtSecAccId());
                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
                    es.sendEvent(MxDict.TRADE_PANEL_SET_CODE_PORTFOLIO,eCall);
                }
            }
        });
        
        colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
        colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
        // Volumes use NumberTableCell. Cost, cost amount and capitalization use PriceCell with
        // per-security decimals. Buy cost uses a fixed 3 decimals. The remaining numeric columns
        // use DoubleTableCell.
        colTotalVol.setCellFactory(cell -> new NumberTableCell<CcsPortfPosition>());
        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
        colCanVol.setCellFactory(cell -> new NumberTableCell<CcsPortfPosition>());

        colCost.setCellValueFactory(data -> data.getValue().costProperty());
        colCost.setCellFactory(p -> new PriceCell());
        colCostAmt.setCellValueFactory(data -> data.getValue().costAmtProperty());
        colCostAmt.setCellFactory(p -> new PriceCell());
        colCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
        colCapital.setCellFactory(p -> new PriceCell());
        
        colBuyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
        colBuyCost.setCellFactory(data -> new BuyCostCell());
        colRealizedPl.setCellValueFactory(data -> data.getValue().realizedPlProperty());
        colRealizedPl.setCellFactory(data -> new DoubleTableCell<>());
        colTodayRealizedPl.setCellValueFactory(data -> data.getValue().todayRealizedPlProperty());
        colTodayRealizedPl.setCellFactory(data -> new DoubleTableCell<>());
        colYield.setCellValueFactory(data -> data.getValue().yieldProperty());
        colYield.setCellFactory(data -> new DoubleTableCell<>());
        colPercent.setCellValueFactory(data -> data.getValue().percentProperty());
        colPercent.setCellFactory(data -> new DoubleTableCell<>());
        colNewPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());
        colNewPrice.setCellFactory(data -> new DoubleTableCell<>()); 
        
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        colPortfName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
        colPortfId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
        colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
        
        // 表格为空时的Label不显示
        tablePosition.setPlaceholder(new Label());
        tablePosition.setItems(mxList.getList());
        
        // Runs after all columns have their factories, so widths are organised for the final
        // column set.
        TableUtils.orgnizeClmWidth(tablePosition);
    }
    
    @FXML
    public void refresh()
    {
        // Only asks the model to query. The table changes later, when the model fires its changed
        // property.
        model.query();
    }
    
    @FXML
    public void copy()
    {
        TableUtils.copyContentWithHead(tablePosition);
    }
    
    @FXML
    public void exportExcel()
    {
        try
        {
            // Exports the table as shown. Any failure is logged and its message shown as an error
            // alert.
            ExcelUtils.writeExcel(tablePosition, "投组港股通持仓查询");
        }
        catch (Exception e)
        {
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }
    
    @FXML
    public void closePosi()
    {
        // Three guards run in order: no selection, zero sellable volume, then a pledge code. A
        // negative canVol passes the zero check.
        CcsPortfPosition position = tablePosition.getSelectionModel().getSelectedItem();
        if (position == null)
        {
            alert.alert(AlertType.ERROR, "请选中一行进行平仓");
            return;
        }
        if (position.getCanVol() == 0)
        {
            alert.alert(AlertType.ERROR, "可卖数量为0，无法平仓");
            return;
        }
        
        // 质押代码中的证券不能平仓
        if (model.getPledgeCode().contains(position.getSecId()))
        {
            alert.alert(AlertType.ERROR,
                    "新标准券" + position.getSecId() + "无法平仓！");
            return;
        }
        
        List<CcsPortfPosition> posList = new LinkedList<>();
        posList.add(position);
        // createDialog returns true when the user did not confirm, so nothing is submitted.
        if(createDialog(posList)){
            return;
        }
        // Runs synchronously on the FX thread. Success is reported only when exactly one order
        // succeeded.
        MEvent event = model.close(position);
        int countSuc = event.getInt(MxDict.SUC_COUNT);
        if (countSuc == 1)
        {
            alert.alert(AlertType.INFORMATION, "平仓提交成功");
        }
        else
        {
            alert.alert(AlertType.ERROR, event.getDesc());
        }
    }
    
    @FXML
    public void clearPosi()
    {
        // Works on the table's items, which are the currently filtered rows, not the full model
        // list.
        if (tablePosition.getItems().size() < 1)
        {
            alert.alert(AlertType.WARNING,
                    "清仓失败：\n表格中没有数据！");
            return;
        }
        // Keeps rows that are not pledge codes and have canVol above zero. The result is copied
        // into a new list, so later changes to the backing list do not alter the batch.
        List<CcsPortfPosition> posList = new ArrayList<>(tablePosition
                .getItems()
                .filtered(pos -> !(model.getPledgeCode().contains(pos.getSecId()))
                        && pos.getCanVol() > 0));
        // Number of skipped rows: with 10 rows and 7 eligible, zeroNum is 3. When none are
        // eligible it equals the row count.
        int zeroNum = tablePosition.getItems().size() - posList.size();
        if (posList.size() < 1)
        {
            alert.alert(AlertType.WARNING,
                    "清仓失败：\n未处理：" + zeroNum + "笔");
            return;
        }
        if(createDialog(posList)){
            return;
        }
        // Submission runs off the FX thread, so the UI stays responsive while the model processes
        // the batch.
        exe.execute(() -> clear(posList));
    }
    
    private void clear(List<CcsPortfPosition> list)
    {
        // The success and failure counts from the model's result are shown in one alert, posted
        // back to the FX thread.
        MEvent event = model.clear(list);
        Platform.runLater(() -> alert.alert(AlertType.INFORMATION,
                "清仓提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败："
                        + event.getInt(MxDict.FAIL_COUNT) + "笔"));
    }
    
    /**
     * Hook for subclasses to widen the search match. Here it returns false, so only id and name
     * matches count.
     */
    public boolean extend(Position posi){
        return false;
    }
    
    /**
     * Builds one entry per position and shows them in a confirmation dialog. It returns true for
     * any button other than OK, including dismissal, which tells callers to abort.
     */
    private boolean createDialog(List<CcsPortfPosition> posList){
        CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        model.queryMarketItem(posList);
        for(CcsPortfPosition po : posList)
        {
            CcsCancelEntrust en = ccf.createCcsSingle(po.getExtAccId(),po.getExtSecAccId());
            en.setSec(po.getSecId());
            en.setSecName(po.getSecName());
            en.setAcc(po.getInvestorId());
            en.setSecAcc(po.getInverstorSecId());
            en.setSecType(po.getSecType());
            en.setMarket(po.getMarket().getRaw());
            // The order type and the side node both use the value 50.
            en.setOrderType(50);
            en.setQuantity(po.getCanVol());
            en.setPortfolioName(po.getPortfolioName());
            en.setSide(MxNodeFactory.create("side", Integer.toString(50)));
            try {
                // Fetches the latest price, writes it back onto the displayed position, and
                // derives the amount as quantity times price: 200 at 3.5 gives 700.
                en.setPrice(model.getNewPrice(po.getSecType(), po.getMarket().getRaw(), po.getSecId()));
                po.setNewPrice(en.getPrice());
                en.setAmt(en.getQuantity() * en.getPrice());
            } catch (MException e) {
                // If price lookup fails, the entry keeps its default price and gets a tip instead.
                // It is still listed in the dialog.
                en.setTip("行情获取失败，不下单");
                logger.error("平仓获取行情失败",e);
            }
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("平仓");
        MxDialog dialog = df.create(obj, "操作确认");
        if(dialog.launch() != ButtonType.OK){
            return true;
        }
        return false;
    }

    /**
     * Formats a price with the security's own precision: scale becomes the reference item's scale
     * plus one, so 2 gives 3 decimals. The field lives on the cell, so a reused cell keeps its
     * last scale when a later row has no reference item.
     */
    private class PriceCell extends DoubleTableCell<CcsPortfPosition> {
        
        int scale = 3;
        
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Until the cell is attached to a row with an item, the text set by the superclass
                // is left as it is.
                if (getTableRow() == null || getTableRow().getItem() == null){
                    return;
                }
                CcsPortfPosition posi =
                        CcsPortfPosition.class.cast(getTableRow().getItem());
                // 保留位数
                RefItem refItem = refMng.getItem(posi.getMarket().getRaw(), posi.getSecId());
                if (refItem != null) {
                    scale = refItem.getScale() + 1;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
    
    /**
     * Uses a fixed 3 decimals for every security. The row check only decides whether the
     * superclass text is replaced.
     */
    private class BuyCostCell extends DoubleTableCell<CcsPortfPosition> {

        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty)
        {
            super.updateItem(item, empty);
            if (!empty)
            {
                if (getTableRow() == null || getTableRow().getItem() == null)
                {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
}

/*
 * Drives a history order query screen with three tables: spot orders (CcsOrder), futures orders
 * (CtpOrder) and block orders (BlockOrder). Each table is bound to the data list of a paged query
 * object from the base HisQueryPart (pageCcs, pageCtp, pageBlock). initialize sets up every column
 * and fills reactMap, then runs the first query. Each query method asks rebuildPagi whether paging
 * can be rebuilt for its change flag; it resets the table if not, and otherwise clears the flag,
 * lets a service or model fill the page, scrolls to the top and re-sorts. Excel exports choose a
 * file on the FX thread, then fetch rows and write the file on the injected executor.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.block.BlockOrderModel;
import cms.tmx.query.history.ICcsOrderHisService;
import cms.tmx.query.history.ICtpOrderHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.MarketUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 委托查询界面控制
 *
 */
public class OrderHisQueryPart extends HisQueryPart<CcsOrder, CtpOrder, BlockOrder>{
    
    private static final Logger logger = LogManager.getLogger(OrderHisQueryPart.class);
    
    @FXML
    private TableView<CcsOrder> ccsTableOrder;
    
    @FXML
    private TableColumn<CcsOrder, String> colCcsCode;
    
    @FXML
    private TableColumn<CcsOrder, String> colCcsName;
    
    @FXML
    private TableColumn<CcsOrder, MxNode> colCcsMarket;
      
    @FXML
    private TableColumn<CcsOrder, Number> colCcsPrice;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsAmt;
    
    @FXML
    private TableColumn<CcsOrder, Number> colFrozenAmt;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsOrderQty;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsCumQty;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsPercent;
    
    @FXML
    private TableColumn<CcsOrder, Number> colAvgPx;
    
    @FXML
    private TableColumn<CcsOrder, String> colReference;
    
    @FXML
    private TableColumn<CcsOrder, String> unit;
    
    @FXML
    private TableColumn<CcsOrder, String> portfolioName;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsRealFee;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsCommision;
    
    @FXML
    private TableColumn<CcsOrder, MxNode> side;
    
    @FXML
    private TableColumn<CcsOrder, MxNode> ordStatus;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsChgFee;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsStampTax;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsHandleFee;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsSecAdminFee;
    
    @FXML
    private TableColumn<CcsOrder, Number> colCcsOtherFee;
    
    @FXML
    private TableColumn<CcsOrder, String> colInfo;
    
    @FXML
    private TableColumn<CcsOrder, String> ccsColUserName;
    
    @FXML
    private TableColumn<CcsOrder, String> colCcsType;
    
    @FXML
    private TableColumn<CcsOrder, String> orderId;
    
    @FXML
    private TableColumn<CcsOrder, String> investorId;
    
    @FXML
    private TableColumn<CcsOrder, String> inverstorSecId;
    
    @FXML
    private TableColumn<CcsOrder, String> ordDate;
    
    @FXML
    private TableColumn<CcsOrder, String> ordTime;
    
    @FXML
    private TableColumn<CcsOrder, String> counterOrdTime;
    
    @FXML
    private TableColumn<CcsOrder, String> counter;
    
    //期货定义
    @FXML
    private TableView<CtpOrder> ctpTableOrder;
    
    @FXML
    private TableColumn<Order, String> colCtpCode;
    
    @FXML
    private TableColumn<CtpOrder, String> colCtpName;
    
    @FXML
    private TableColumn<CtpOrder, MxNode> colCtpMarket;
    
    @FXML
    private TableColumn<CtpOrder, Number> colCtpPrice;
    
    @FXML
    private TableColumn<CtpOrder, Number> colCtpOrderQty;
    
    @FXML
    private TableColumn<CtpOrder, Number> colCtpCumQty;
    
    @FXML
    private TableColumn<CtpOrder, MxNode> sideCtp;
    
    @FXML
    private TableColumn<CtpOrder, Number> colCtpPercent;
    
    @FXML
    private TableColumn<CtpOrder, Number> colCtpAvg;
    
    @FXML
    private TableColumn<CtpOrder, Number> colFroMargin;
    
    @FXML
    private TableColumn<CtpOrder, String> ctpColAcc;
    
    @FXML
    private TableColumn<CtpOrder, String> ctpColAccSec;
    
    @FXML
    private TableColumn<CtpOrder, String> ctpColReference;
    
    @FXML
    private TableColumn<CtpOrder, String> ctpColUser;
    
    @FXML
    private TableColumn<CtpOrder, String> ctpColTime;
    
    @FXML
    private TableColumn<CtpOrder, String> colCtpInfo;
    
    @FXML
    private TableColumn<CtpOrder, String> ctpColUserName;
    
    @FXML
    private TableColumn<CtpOrder, String> colCtpType;
    
    @FXML
    private TableColumn<CtpOrder, String> colCtpOrdDate;
    
    @FXML
    private TableColumn<CtpOrder, MxNode> colCtpOrdStatus;
    
    @FXML
    private TableColumn<CtpOrder, MxNode> ocFlag;
    
    @FXML
    private TableColumn<CtpOrder, MxNode> shFlag;
    
    @FXML
    private TableColumn<CtpOrder, String> colCtpOrderId;
    
    @FXML
    private TableView<BlockOrder> blockTableOrder;
    @FXML
    private TableColumn<BlockOrder, String> colSecId;
    @FXML
    private TableColumn<BlockOrder, String> colSecName;
    @FXML
    private TableColumn<BlockOrder, MxNode> colSide;
    @FXML
    private TableColumn<BlockOrder, MxNode> colType;
    @FXML
    private TableColumn<BlockOrder, Number> colPrice;
    @FXML
    private TableColumn<BlockOrder, Number> colOrderQty;
    @FXML
    private TableColumn<BlockOrder, String> colUnit;
    @FXML
    private TableColumn<BlockOrder, Number> colDoneVol; // 已成数量
    @FXML
    private TableColumn<BlockOrder, MxNode> colOrdStatus; // 委托状态
    @FXML
    private TableColumn<BlockOrder, String> colOrderId;
    @FXML
    private TableColumn<BlockOrder, String> colOrdTime;
    @FXML
    private TableColumn<BlockOrder, MxNode> colMarket;
    @FXML
    private TableColumn<BlockOrder, String> colAccId;
    @FXML
    private TableColumn<BlockOrder, String> colSecAcc;
    @FXML
    private TableColumn<BlockOrder, String> colSysTrader; // 本方交易员
    @FXML
    private TableColumn<BlockOrder, String> colOurTrader;
    @FXML
    private TableColumn<BlockOrder, String> colContractNo; // 合同编号
    @FXML
    private TableColumn<BlockOrder, String> colOppositeTradingUnit; // 对手交易单元
    @FXML
    private TableColumn<BlockOrder, String> colOppositeTrader; // 对手交易员
    @FXML
    private TableColumn<BlockOrder, String> colContact; // 交易员联系方式
    @FXML
    private TableColumn<BlockOrder, String> colRemark; // 委托备注
    @FXML
    private TableColumn<BlockOrder, String> colDate; // 委托日期
    @FXML
    private TableColumn<BlockDeal, String> blockIndex;// 序号
    
    @Inject
    private MxAlert alert;
    
    
    @Inject
    private ICcsOrderHisService ccsOrderHisService;
    
    @Inject
    private ICtpOrderHisService ctpOrderHisService;
    
    @Inject
    protected BlockOrderModel blockModel;
    
    
    /**
     * Shared by all three tables: it maps each column's fx:id to the field name handed to
     * ExcelUtils.writeExcel during export. Because it is one map, a later put with an id already
     * present replaces the earlier value.
     */
    private Map<String, String> reactMap = new HashMap<>();
    
    @FXML
    private Tab blockTab;
    
    /**
     * Page-size selector for the block table; initValue passes it to initPage with
     * blockPagination, blockTotalCount and blockJumpPage.
     */
    @FXML
    private ComboBox<MxNode> blockPageSize;
    
    @FXML
    private Pagination blockPagination;
    
    @FXML
    private Label blockTotalCount;
    
    @FXML
    private TextField blockJumpPage;
    
    /**
     * Export work is submitted here so that fetching all rows and writing the file does not block
     * the FX application thread.
     */
    @Inject
    private ExecutorService exe;
    
    /**
     * The menu item that starts an export is disabled while that export runs and re-enabled from
     * the background task when it finishes or fails.
     */
    @FXML
    private MenuItem ccsExcel;
    
    @FXML
    private MenuItem ctpExcel;
    
    @FXML
    private MenuItem blockExcel;
    
    /**
     * Setup order matters. assetGrp is set before super.initialize() so the base setup already
     * sees it. All three tables are configured and bound to their page lists before the first
     * query() fills those lists. Focus refresh is attached last.
     */
    @FXML
    @Override
    protected void initialize() {    
        assetGrp = true;
        super.initialize();
        creatTableCcs();
        creatTableCtp();
        createTableBlock();
        query();
        focusRefresh(ccsTableOrder);
        focusRefresh(ctpTableOrder);
        focusRefresh(blockTableOrder);
    }

    /**
     * Runs the base value setup, then gives the block tab its own pagination controls tied to
     * pageBlock.
     */
    @Override
    protected void initValue() {
        super.initValue();
        initPage(blockPagination, blockTotalCount, blockJumpPage, blockPageSize, pageBlock);
    }

    /**
     * Removes tabs for market groups that no account can trade. Each account's exchange is mapped
     * with MarketUtils.findMarketGrp, and each sub fund account adds its own market group. Only
     * contains() is checked, so duplicates do no harm. Example: if every entry is "FUTURES", the
     * spot and block tabs are removed and the futures tab stays; an empty list removes all three.
     */
    @Override
    protected void tabHide(ObservableList<Account> listAcc) {
        // 隐藏现货，大宗和期货模块
        List<String> marketGrpList = FxUtils.newList();
        for (Account acct : listAcc) {
            marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
        }
        // 子资金账户
        for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
            marketGrpList.add(acct.getMarketGrp());
        }
        // Spot and block tabs share the "CCS" group, so they are shown or hidden together.
        if (!marketGrpList.contains("CCS")) {
            tabPane.getTabs().remove(ccsTab);// 现货Tab
            tabPane.getTabs().remove(blockTab);// 大宗Tab
        }
        if (!marketGrpList.contains("FUTURES")) {
            tabPane.getTabs().remove(ctpTab);// 期货Tab
        }
    }
    

    /**
     * Puts the block table into an empty state (no rows, one page, total "0"). blockQuery uses it
     * when rebuildPagi refuses to rebuild paging.
     */
    protected void blockReset() {
        pageBlock.getDataList().clear();
        blockPagination.setPageCount(1);
        blockTotalCount.setText("0");
    }
    
    /**
     * Values such as price and quantities are wrapped in new Simple*Property objects built from
     * getter results. Each cell therefore shows the value read when the cell was filled and does
     * not track later changes on the order object. Block orders, by contrast, bind to their own
     * properties.
     */
    private void creatTableCcs(){
        TableUtils.initValueFactory(ccsTableOrder);
        colCcsCode.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colCcsName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colCcsMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        colCcsPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        colCcsPrice.setCellFactory(cell -> new PriceCell<>());
        colCcsOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
        colCcsOrderQty.setCellFactory(cell -> new NumberTableCell());
        colCcsCumQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
        colCcsCumQty.setCellFactory(cell -> new NumberTableCell());
        colCcsAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
        colCcsAmt.setCellFactory(cell -> new PriceCell<>());// orderAmt
        colFrozenAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
        colFrozenAmt.setCellFactory(cell -> new PriceCell<>());// frozenMargin
        colCcsPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
        colCcsPercent.setCellFactory(cell -> new DoubleTableCell());//donePercent
        colAvgPx.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
        colAvgPx.setCellFactory(cell -> new AvgPriceCell<>());//avgPx
        colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));//reference
        portfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));//portfolioName
        colCcsCommision.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getCommision()));//commision
        // Equivalent to the lambda factories above. JavaFX calls a cell factory once for each cell
        // it needs, so every call must return a new DoubleTableCell rather than a shared instance.
        colCcsCommision.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        colCcsChgFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getChgOwnerFee()));//chgOwnerFee
        colCcsChgFee.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        colCcsStampTax.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getStampTax()));//stampTax
        colCcsStampTax.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        colCcsHandleFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getHandleFee()));//handleFee
        colCcsHandleFee.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        colCcsSecAdminFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getSecAdminFee()));//secAdminFee
        colCcsSecAdminFee.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        colCcsOtherFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOtherFee()));//otherFee
        colCcsOtherFee.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        colCcsRealFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getRealFee()));//ccsColRealFee
        colCcsRealFee.setCellFactory(new Callback<TableColumn<CcsOrder,Number>, TableCell<CcsOrder, Number>>() {
            @Override
            public TableCell<CcsOrder, Number> call(TableColumn<CcsOrder, Number> param) {
                return new DoubleTableCell() ;
            }
        });
        ccsColUserName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserName()));//ccsColUserName
        
        colCcsType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
        
        colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
        // The error text column also shows the full text as a tooltip, because long messages are
        // cut off in the cell.
        colInfo.setCellFactory(column -> {
            TooltipTableCell<CcsOrder, String> cell = new TooltipTableCell<CcsOrder, String>() {
                
                @Override
                public String tooltip() { 
                    // JavaFX keeps cells for empty rows below the data; those rows have no item,
                    // so the tooltip returns null there instead of reading an order.
                    if(getTableRow().getItem()!=null){
                        return getValue().getErrInfo();
                    }else{
                        return null;
                    }
                }
            };
            return cell;
        });
        side.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
        side.setCellFactory(column -> new SideCell<>());
        unit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
        ordStatus.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOrdStatus()));
        orderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
        investorId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
        counter.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCounterName()));
        inverstorSecId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
        ordDate.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdDate())); 
        ordTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));        
        counterOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCounterOrdTime()));
        
        // The table shows whatever ccsQuery puts into pageCcs's data list. Queries refill that
        // list, so the table is never re-bound.
        ccsTableOrder.setItems(pageCcs.getDataList());
        // An empty Label replaces the default placeholder text shown by JavaFX when the table has
        // no rows.
        ccsTableOrder.setPlaceholder(new Label());
        
        // Column fx:id to export field name for every spot column. Side and status map to "ExSide"
        // and "ExOrdStatus" rather than the plain getter names, so keep these exact strings when
        // changing the export.
        reactMap.put(colCcsCode.getId(), "SecId");
        reactMap.put(side.getId(), "ExSide");
        reactMap.put(ordDate.getId(), "OrdDate");
        reactMap.put(ordTime.getId(), "OrdTime");
        reactMap.put(counterOrdTime.getId(), "CounterOrdTime");
        reactMap.put(unit.getId(), "Unit");
        reactMap.put(orderId.getId(), "OrderId");
        reactMap.put(investorId.getId(), "InvestorId");
        reactMap.put(counter.getId(), "CounterName");
        reactMap.put(inverstorSecId.getId(), "InverstorSecId");
        reactMap.put(ordStatus.getId(), "ExOrdStatus");
        
        reactMap.put(colCcsName.getId(), "SecName");
        reactMap.put(colCcsMarket.getId(), "Market");
        reactMap.put(colCcsPrice.getId(), "Price");
        reactMap.put(colCcsOrderQty.getId(), "OrderQty");
        reactMap.put(colCcsCumQty.getId(), "CumQty");
        reactMap.put(colCcsAmt.getId(), "OrderAmt");
        reactMap.put(colFrozenAmt.getId(), "FrozenMargin");
        reactMap.put(colCcsPercent.getId(), "DonePercent");
        reactMap.put(colAvgPx.getId(), "AvgPx");
        reactMap.put(colReference.getId(), "Reference");
        reactMap.put(portfolioName.getId(), "PortfolioName");
        reactMap.put(colCcsCommision.getId(), "Commision");
        reactMap.put(colCcsChgFee.getId(), "ChgOwnerFee");
        reactMap.put(colCcsStampTax.getId(), "StampTax");
        reactMap.put(colCcsHandleFee.getId(), "HandleFee");
        reactMap.put(colCcsSecAdminFee.getId(), "SecAdminFee");
        reactMap.put(colCcsOtherFee.getId(), "OtherFee");
        reactMap.put(colCcsRealFee.getId(), "RealFee");
        reactMap.put(colInfo.getId(), "ErrInfo");
        reactMap.put(ccsColUserName.getId(), "UserName");
        reactMap.put(colCcsType.getId(), "OrdTypeDesc");
        
    }
    private void createTableBlock() {
        blockTableOrder.setPlaceholder(new Label());
        // blockIndex gets no value factory here and no reactMap entry; it is only handed to
        // TableUtils.isAuto and excluded from sorting.
        TableUtils.isAuto(blockIndex);
        // disable sort
        blockIndex.setSortable(false);
        // Unlike the spot and futures tables, these columns bind directly to the properties
        // exposed by BlockOrder and its instrument. A change to such a property on a displayed row
        // therefore updates the cell.
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colSide.setCellFactory(column -> new SideCell<>());
        colType.setCellValueFactory(data -> data.getValue().typeProperty());
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        colPrice.setCellFactory(cell -> new PriceCell<>());
        colOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
        colOrderQty.setCellFactory(cell -> new NumberTableCell());
        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colDoneVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
        colDoneVol.setCellFactory(cell -> new NumberTableCell());
        colOrdStatus.setCellValueFactory(data -> data.getValue().statusProperty());
        colOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
        colOrdTime.setCellValueFactory(data -> data.getValue().timeProperty());

        colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());

        colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        colSysTrader.setCellValueFactory(data -> data.getValue().sysTraderProperty());
        colContractNo.setCellValueFactory(data -> data.getValue().contractNoProperty());
        colOppositeTradingUnit.setCellValueFactory(data -> data.getValue().oppositeTradingUnitProperty());
        colOppositeTrader.setCellValueFactory(data -> data.getValue().oppositeTraderProperty());
        colContact.setCellValueFactory(data -> data.getValue().contactProperty());
        colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
        colDate.setCellValueFactory(data -> data.getValue().dateProperty());
        
        colRemark.setCellFactory(column -> {
            TooltipTableCell<BlockOrder, String> cell = new TooltipTableCell<BlockOrder, String>() {
                
                @Override
                public String tooltip() {
                    // Here the guard is on the cell's value rather than on the row item. An empty
                    // remark cell, or a cell on an empty row, yields no tooltip.
                    if (getValue() == null) {
                        return null;
                    }
                    return getValue().getRemark();
                }
            };
            return cell;
        });

        // Binds the block table to pageBlock's list. blockQuery fills this list through
        // blockModel, and blockReset clears it.
        blockTableOrder.setItems(pageBlock.getDataList());
        // table key map
        reactMap.put(colSecId.getId(), "SecId");
        reactMap.put(colSecName.getId(), "SecName");
        reactMap.put(colSide.getId(), "ExSide");
        reactMap.put(colOrdStatus.getId(), "ExOrdStatus");
        reactMap.put(colMarket.getId(), "Market");
        reactMap.put(colType.getId(), "Type");
        reactMap.put(colPrice.getId(), "Price");
        reactMap.put(colOrderQty.getId(), "OrderQty");
        reactMap.put(colUnit.getId(), "Unit");
        reactMap.put(colDoneVol.getId(), "DealQty");
        reactMap.put(colOrderId.getId(), "OrderId");
        reactMap.put(colOrdTime.getId(), "Time");
        reactMap.put(colAccId.getId(), "InvestorId");
        reactMap.put(colSecAcc.getId(), "InverstorSecId");
        reactMap.put(colSysTrader.getId(), "SysTrader");
        reactMap.put(colContractNo.getId(), "ContractNo");
        reactMap.put(colOppositeTradingUnit.getId(), "OppositeTradingUnit");
        reactMap.put(colOppositeTrader.getId(), "OppositeTrader");
        reactMap.put(colContact.getId(), "Contact");
        reactMap.put(colDate.getId(), "Date");
    }
    
    /**
     * Futures columns follow the same snapshot-wrapper pattern as the spot table. The open/close
     * and speculation/hedge flags (ocFlag, shFlag) are plain object values with no custom cell
     * factory.
     */
    private void creatTableCtp(){
        TableUtils.initValueFactory(ctpTableOrder);
        colCtpCode.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colCtpName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colCtpMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        colFroMargin.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
        colFroMargin.setCellFactory(cell -> new PriceCell<>());// frozenMargin
        colCtpPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        colCtpPrice.setCellFactory(cell -> new PriceCell<>());
        colCtpPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
        colCtpPercent.setCellFactory(cell -> new DoubleTableCell());//donePercent
        colCtpAvg.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
        colCtpAvg.setCellFactory(cell -> new PriceCell<>());//avgPx
        colCtpOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
        colCtpOrderQty.setCellFactory(cell -> new NumberTableCell());
        colCtpCumQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
        colCtpCumQty.setCellFactory(cell -> new NumberTableCell());
        sideCtp.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
        sideCtp.setCellFactory(column -> new SideCell<>());
        ctpColAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
        ctpColAccSec.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
        ctpColReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
        ctpColUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
        ctpColUserName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserName()));
        ctpColTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
        
        colCcsType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
        
        ocFlag.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOcFlag()));
        shFlag.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getShFlag()));
        colCtpInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
        colCtpInfo.setCellFactory(column -> {
            TooltipTableCell<CtpOrder, String> cell = new TooltipTableCell<CtpOrder, String>() {
                
                @Override
                public String tooltip() {
                    // Same empty-row guard as the spot error column: no item means no tooltip.
                    if(getTableRow().getItem()!=null){
                        return getValue().getErrInfo();
                    }else{
                        return null;
                    }
                }
            };
            return cell;
        });
        colCtpOrdDate.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdDate()));
        colCtpOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOrdStatus()));
        colCtpOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
        colCtpType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
        
        // The futures table shows pageCtp's list, which ctpQuery refills and the base reset is
        // expected to clear.
        ctpTableOrder.setItems(pageCtp.getDataList());
        ctpTableOrder.setPlaceholder(new Label());
        
        // Futures export names mostly match the spot ones. Status here maps to "OrdStatus" and the
        // flags to "ExOcFlag" and "ExShFlag", so each table's export uses the names registered for
        // its own columns.
        reactMap.put(colCtpCode.getId(), "SecId");
        reactMap.put(colCtpName.getId(), "SecName");
        reactMap.put(colCtpMarket.getId(), "Market");
        reactMap.put(colFroMargin.getId(), "FrozenMargin");
        reactMap.put(colCtpPrice.getId(), "Price");
        reactMap.put(colCtpPercent.getId(), "DonePercent");
        reactMap.put(colCtpAvg.getId(), "AvgPx");
        reactMap.put(colCtpOrderQty.getId(), "OrderQty");
        reactMap.put(colCtpCumQty.getId(), "CumQty");
        reactMap.put(sideCtp.getId(), "ExSide");
        reactMap.put(ctpColAcc.getId(), "InvestorId");
        reactMap.put(ctpColAccSec.getId(), "InverstorSecId");
        reactMap.put(ctpColReference.getId(), "Reference");
        reactMap.put(ctpColUser.getId(), "UserId");
        reactMap.put(ocFlag.getId(), "ExOcFlag");
        reactMap.put(shFlag.getId(), "ExShFlag");
        reactMap.put(ctpColTime.getId(), "OrdTime");
        reactMap.put(colCtpInfo.getId(), "ErrInfo");
        reactMap.put(colCtpOrdDate.getId(), "OrdDate");
        reactMap.put(colCtpOrdStatus.getId(), "OrdStatus");
        reactMap.put(colCtpOrderId.getId(), "OrderId");
        reactMap.put(ctpColUserName.getId(), "UserName");
        reactMap.put(colCtpType.getId(), "OrdTypeDesc");
    }

    /**
     * Refreshes the spot table. If rebuildPagi declines for the current page and ccsChangeExtAcc,
     * the table is reset and no service call is made. Otherwise the flag is cleared first, so it
     * stays cleared even if the query throws. After a failure the table still scrolls and sorts
     * whatever the list holds.
     */
    @Override
    protected void ccsQuery() {
        checkPortfolio(ccsTableOrder, portfolioName);
        if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
            ccsReset();
            return;
        }
        try {
            ccsChangeExtAcc = false;
            ccsOrderHisService.query(pageCcs);
        } catch (MException | IOException e) {
            logger.error("现货查询" + e.getMessage(), e);
            // The alert is posted through Platform.runLater so it is shown on the FX application
            // thread whichever thread runs the query.
            Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage()));
        }
        // With no rows, the horizontal scroll is moved back to the first column so the header is
        // not left scrolled off to the side.
        if (pageCcs.getDataList().size() == 0) {
            ccsTableOrder.scrollToColumnIndex(0);
        }
        // New rows come back in query order. sort() reapplies any column sort the user has chosen,
        // and scrollTo(0) shows the first row.
        ccsTableOrder.scrollTo(0);
        ccsTableOrder.sort();  
    }

    /**
     * Futures results are skipped entirely in portfolio or asset-group dimension, or when the page
     * has no external account ids. The || chain short-circuits, so rebuildPagi is only consulted
     * when neither dimension is active. Example: in portfolio dimension the table is reset without
     * touching paging or the service.
     */
    @Override
    protected void ctpQuery() {
        if (isPortDimension() || isAssetGrpDimension() || !rebuildPagi(pageCtp, ctpChangeExtAcc) || pageCtp.getExtAccntIdList().isEmpty()) {
            ctpReset();
            return;
        }
        try {
            ctpChangeExtAcc = false;
            ctpOrderHisService.query(pageCtp);
        } catch (MException e) {
            logger.error("期货查询" + e.getMessage(), e);
            Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "期货查询" + e.getMessage()));
        }
        if (pageCtp.getDataList().size() == 0) {
            ctpTableOrder.scrollToColumnIndex(0);
        }
        ctpTableOrder.scrollTo(0);
        ctpTableOrder.sort();
    }

    /**
     * The base class runs its own queries first, then the block table is queried. The flag is
     * cleared again afterwards because blockQuery leaves it untouched when it returns through
     * blockReset.
     */
    @Override
    protected void queryAll() {
        super.queryAll();
        blockQuery();
        blockChangeExtAcc = false;
    }

    /**
     * Same pattern as the other queries, with the block model as the data source. It catches every
     * Exception, so any failure in the model ends in a log entry and an error alert rather than
     * propagating to the caller.
     */
    protected void blockQuery() {
        if (!rebuildPagi(pageBlock, blockChangeExtAcc)) {
            blockReset();
            return;
        }
        try {
            blockChangeExtAcc = false;
            blockModel.query(pageBlock);
        } catch (MException | Exception e) {
            logger.error("查询大宗委托失败" + e.getMessage(), e);
            Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "查询大宗委托失败" + e.getMessage()));
        }
        blockTableOrder.scrollTo(0);
        blockTableOrder.sort();
    }

    /**
     * Copies the block table's contents together with its column headers using TableUtils.
     */
    @FXML
    private void blockCopy() {
        TableUtils.copyContentWithHead(blockTableOrder);
    }

    /**
     * Reloads only the block table; the spot and futures tables are left as they are.
     */
    @FXML
    private void blockRefresh() {
        blockQuery();
    }

    /**
     * Reloads only the spot table through ccsQuery, with the same paging checks as a full query.
     */
    @FXML
    public void ccsRefresh() {
        ccsQuery();
    }

    @FXML
    public void ccsCopy() {
        TableUtils.copyContentWithHead(ccsTableOrder);
    }

    /**
     * Reloads only the futures table, so the dimension and account checks in ctpQuery still apply.
     */
    @FXML
    public void ctpRefresh() {
        ctpQuery();
    }

    @FXML
    public void ctpCopy() {
        TableUtils.copyContentWithHead(ctpTableOrder);
    }
    
    /**
     * 导出大宗委托Excel.
     *
     */
    @FXML
    private void blockExportExcel() {
       
            // Only saveFile and task submission run on the FX thread. A null file ends the export
            // before the menu item is disabled, so nothing needs to be restored.
            try {
                File file = ExcelUtils.saveFile("大宗委托查询");
                if (file == null) {
                    return;
                }
                // The item is disabled before the task is submitted, so a second click cannot
                // start an overlapping export. Both the success and failure paths re-enable it
                // through Platform.runLater.
                blockExcel.setDisable(true);
                exe.execute(() -> {
                    try {
                        // Rows come from a page object returned by blockModel for pageBlock's
                        // query settings, not from the rows currently on screen. The table itself
                        // is passed only to describe the columns, and reactMap supplies their
                        // field names.
                        HisQueryPage<BlockOrder> page = blockModel.getAllBlockData(pageBlock);
                        ExcelUtils.writeExcel(blockTableOrder, page.getDataList(), reactMap, file);
                        Platform.runLater(() -> blockExcel.setDisable(false));
                    } catch (Exception | MException e1) {
                        logger.error("导出EXCEL异常", e1);
                        Platform.runLater(() -> {
                            blockExcel.setDisable(false);
                            alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                        });
                    }
                });
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
            }
       
    }
    
    /**
     * 导出委托Excel.
     *
     */
    @FXML
    private void ccsExportExcel() {
       
        // Same flow as the block export, using the spot table, pageCcs and the spot service. A
        // cancelled file choice leaves the menu item enabled.
        try {
            File file = ExcelUtils.saveFile("委托查询");
            if (file == null) {
                return;
            }
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // The spot service builds the exported page from pageCcs, so the file reflects
                    // the current query conditions rather than only the visible rows.
                    HisQueryPage<CcsOrder> page = ccsOrderHisService.getAllCcsData(pageCcs);
                    ExcelUtils.writeExcel(ccsTableOrder, page.getDataList(), reactMap, file);
                    Platform.runLater(() -> ccsExcel.setDisable(false));
                } catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        // The menu item is re-enabled before the alert is shown, in the same
                        // FX-thread task, so the user can retry after closing the error.
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
   
    }

    /**
     * 导出委托Excel.
     *
     */
    @FXML
    private void ctpExportExcel() {
       
        // Same flow for the futures table, with pageCtp passed to the futures service and ctpExcel
        // disabled while the task runs.
        try {
            File file = ExcelUtils.saveFile("委托查询");
            if (file == null) {
                return;
            }
            ctpExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // Rows written come from the page returned by the futures service for pageCtp.
                    // The column layout comes from ctpTableOrder and the futures entries in
                    // reactMap.
                    HisQueryPage<CtpOrder> page = ctpOrderHisService.getAllCcsData(pageCtp);
                    ExcelUtils.writeExcel(ctpTableOrder, page.getDataList(), reactMap, file);
                    Platform.runLater(() -> ctpExcel.setDisable(false));
                } catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        ctpExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }
}

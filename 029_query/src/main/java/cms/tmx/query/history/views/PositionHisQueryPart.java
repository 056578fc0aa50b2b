/*
 * Drives a JavaFX screen of historical positions with two tables: spot rows (CcsPosition) and
 * futures rows (CtpPosition). initialize builds both tables, runs a first query and then passes
 * the current spot list to the spot service every 5 seconds until close cancels the task. ccsQuery
 * and ctpQuery rebuild the inherited pageCcs/pageCtp from the screen's filters and let the history
 * services fill the data lists the tables are bound to; ccsQuery also fills four summary labels.
 * The Excel exports fetch all rows on a worker executor, and the spot export may first refresh
 * today's prices and recompute percent and yield. reactMap, the pages and the firstQuery flag are
 * shared between the FX thread and these worker tasks.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.query.history.ICcsPositionHisService;
import cms.tmx.query.history.ICtpPositionHisService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fields such as pageCcs, pageCtp, assetGrp and the change flags, and methods such as rebuildPagi,
 * query, focusRefresh and the reset methods, come from HisQueryPart; this class supplies the
 * column setup and the two query bodies.
 */
public class PositionHisQueryPart extends HisQueryPart<CcsPosition, CtpPosition, Object> {


	private static final Logger logger = LogManager.getLogger(PositionHisQueryPart.class);
	@FXML
	private TableView<CcsPosition> ccsTablePosition;
	@FXML
	private TableColumn<CcsPosition, String> ccsColSecId;
	@FXML
	private TableColumn<CcsPosition, String> ccsColSecName;

	@FXML
	private TableColumn<CcsPosition, Number> ccsColTotalVol;
	@FXML
	private TableColumn<CcsPosition, String> ccsColTotalStock;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColCanVol;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColFrozenVol;
	
	@FXML
	private TableColumn<CcsPosition, Number> ccsColImpawnIn;
	@FXML
	private TableColumn<CcsPosition, String> ccsColUnit;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColCost;
	@FXML
	private TableColumn<CcsPosition, Number> colCostAmt;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColTotalProfit;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColProfit;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColNowPrice;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColPercent;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColBuyCost;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColRealizedPl;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColTodayRealizedPl;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColYield;
	
	@FXML
	private TableColumn<CcsPosition, Number> ccsColCarryYield;
	@FXML
	private TableColumn<CcsPosition, MxNode> ccsColMarket;
	@FXML
	private TableColumn<CcsPosition, String> ccsColAcc;
	@FXML
	private TableColumn<CcsPosition, String> counter;
	@FXML
	private TableColumn<CcsPosition, String> ccsColAccName;
	//证券账户
	@FXML
    private TableColumn<CcsPosition, String> ccsColSecAcc;
	@FXML
	private TableColumn<CcsPosition, String> ccsColDate;
	@FXML
	private TableColumn<CcsPosition, String> ccsColPort;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColCapital;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColNet;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColPreCapital;//昨收盘市值
	@FXML
	private TableColumn<CcsPosition, Number> ccsColBuyInQty;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColSellOutQty;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColBuyInAmt;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColSellOutAmt;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColPreTotalQty;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColCurDividend;
	
	@FXML
	private TableColumn<CcsPosition, String> ccsColAccntGrpName;
	//套保 start
	@FXML
    private TableColumn<CcsPosition, Number> ccsColCarryBuyCostAmt;
	@FXML
    private TableColumn<CcsPosition, Number> ccsColCarryBuyCost;
	@FXML
	private TableColumn<CcsPosition, Number> ccsColCarryRealizedPl;
	//end
	
	@FXML
    private TableColumn<CcsPosition, String> ccsColPosisGrpName;
	
	
	@FXML
	private TableView<CtpPosition> ctpTablePosition;
	@FXML
	private TableColumn<CtpPosition, String> ctpColSecId;
	@FXML
	private TableColumn<CtpPosition, String> ctpColSecName;
	@FXML
	private TableColumn<CtpPosition, MxNode> colCtpMarket;
	@FXML
	private TableColumn<CtpPosition, MxNode> ctpColPosiDire;
	@FXML
	private TableColumn<CtpPosition, MxNode> ctpColHedgeFlag;
	@FXML
	private TableColumn<CtpPosition, Number> ctpColTdPosi;
	@FXML
	private TableColumn<CtpPosition, Number> ctpColYdPosi;
	@FXML
	private TableColumn<CtpPosition, Number> ctpColPosi;
	@FXML
	private TableColumn<CtpPosition, Number> ctpColPosiProfit;
	@FXML
	private TableColumn<CtpPosition, Number> ctpColCloseProfit;
	@FXML
	private TableColumn<CtpPosition, Number> ctpColUseMargin;
	@FXML
	private TableColumn<CtpPosition, String> ctpColAcc;
	@FXML
	private TableColumn<CtpPosition, String> ctpColAccName;

    @FXML
    private TableColumn<CtpPosition, String> ctpColAccSec;
	@FXML
	private TableColumn<CtpPosition, String> ctpColDate;
	/**
	 * Row-number column for the spot table; creatTableCcs hands it to TableUtils.isAuto and turns
	 * sorting off, so the numbering is not reordered by a sort.
	 */
	@FXML
	private TableColumn<CcsPosition, String> ccsIndex;
	@FXML
	private TableColumn<CtpPosition, String> ctpIndex;

	@FXML
	private Label labelTotal;
	@FXML
	private Label labelAvail;
	@FXML
	private Label labelCapital;
	@FXML
    private Label labelPreCatital;
	@FXML
	private CheckBox checkBoxClose;

	@Inject
	private MxAlert alert;
	@Inject
	private ICcsPositionHisService ccsPositionHisService;
	@Inject
	private ICtpPositionHisService ctpPositionHisService;
	@Inject
	private IRefDataMng refMng;

	@Inject
	private ScheduledExecutorService executorService;
	/**
	 * Kept so that close can cancel the periodic market-item task; it stays null if initialize
	 * stops before scheduling.
	 */
	private ScheduledFuture<?> scheduledFuture;
	/**
	 * Used as both the initial delay and the delay between runs of the scheduled task.
	 */
	private static final int DEFAULT_SECONDS = 5;
	@Inject
	private ExecutorService exe;

	@FXML
	private MenuItem ccsExcel;
	@FXML
	private MenuItem ctpExcel;

	/**
	 * Maps a column fx:id to the property name that ExcelUtils.writeExcel uses for that column;
	 * both tables write into this one map, so a column id repeated across the tables would replace
	 * the earlier mapping.
	 */
	private Map<String, String> reactMap = new HashMap<String, String>();

	@Inject
    private IMarketDataMng mktMng;

	/**
	 * False until the first spot export has finished its row loop; while false, the export pulls
	 * fresh prices for today's rows before writing, and later exports reuse the prices already
	 * held by the rows.
	 */
	private boolean firstQuery;
	/**
	 * Today's date as yyyyMMdd, set on the FX thread before the export task starts and compared
	 * with each row's trading day inside that task.
	 */
	private String dateString = "";

	@Override
	@FXML
	protected void initialize() {
		// Set before super.initialize() so that the base setup, which runs next, sees the flag as
		// true.
		assetGrp=true;
		super.initialize();
		// Both tables get their cell factories and item bindings before query() runs, so the first
		// results land in tables that are already set up.
		creatTableCcs();
		creatTableCtp();
		query();

		// focusRefresh is applied to both tables once they are built.
		focusRefresh(ccsTablePosition);
		focusRefresh(ctpTablePosition);

		// With a fixed delay, the next run starts 5 seconds after the previous one ends, so slow
		// runs never overlap; the lambda reads pageCcs.getDataList() on each run and so always
		// passes the list the table currently shows, on an executor thread rather than the FX
		// thread.
		scheduledFuture = executorService.scheduleWithFixedDelay(
				() -> ccsPositionHisService.queryNewMarketItem(pageCcs.getDataList()),
				DEFAULT_SECONDS, DEFAULT_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Runs on container teardown; cancel(true) also interrupts a run that is in progress.
	 */
	@PreDestroy
	private void close() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
	}

	/**
	 * Shows or hides spot columns by the page's dimension code: "1" shows account, security
	 * account and net but no portfolio or group; "6" shows only the account-group column; "7"
	 * shows only the position-group column; any other code shows account, security account,
	 * portfolio and net. Each add is guarded by contains, so repeated queries never add a column
	 * twice, and columns added back are appended at the end rather than returned to where they
	 * were.
	 */
	@Override
    protected <E> void checkPortfolio(TableView<E> tableBase,TableColumn<E, ?> portfolio){
	    String dimension=pageCcs.getDimension();
        // The raw cast lets columns declared for CcsPosition be added to the generic TableView<E>;
        // it holds only while the table passed in is ccsTablePosition.
        @SuppressWarnings({ "unchecked", "rawtypes" }) ObservableList<TableColumn> columns = (ObservableList) tableBase.getColumns();
	    if("1".equals(dimension)){
	        if(columns.contains(portfolio)){
	            columns.remove(portfolio);
            }
	        if(columns.contains(ccsColAccntGrpName)){
	            columns.remove(ccsColAccntGrpName);
	        }
	        if(!columns.contains(ccsColAcc)){
	            columns.add(ccsColAcc);
	        }
	        if(!columns.contains(ccsColSecAcc)){
	            columns.add(ccsColSecAcc);
	        }
	        if(!columns.contains(ccsColNet)){
	            // Net is put back at index 10, which needs at least ten columns already in the
	            // table or List.add throws IndexOutOfBoundsException.
	            columns.add(10, ccsColNet);
            }
	        if(columns.contains(ccsColPosisGrpName)){
	            columns.remove(ccsColPosisGrpName);
	        }
	    }else if("6".equals(dimension)){
	    	if(columns.contains(portfolio)){
	            columns.remove(portfolio);
	        }
	    	if(columns.contains(ccsColAcc)){
	            columns.remove(ccsColAcc);
	        }
	    	if(columns.contains(ccsColSecAcc)){
	            columns.remove(ccsColSecAcc);
	        }
	    	if(columns.contains(ccsColNet)){
	            columns.remove(ccsColNet);
	        }
	    	if(columns.contains(ccsColPosisGrpName)){
	            columns.remove(ccsColPosisGrpName);
	        }
	    	if(!columns.contains(ccsColAccntGrpName)){
	            columns.add(ccsColAccntGrpName);
	        }
	    }else if("7".equals(dimension)){
	        if(columns.contains(portfolio)){
                columns.remove(portfolio);
            }
	        if(columns.contains(ccsColAcc)){
                columns.remove(ccsColAcc);
            }
	        if(columns.contains(ccsColSecAcc)){
	            columns.remove(ccsColSecAcc);
	        }
            if(columns.contains(ccsColNet)){
                columns.remove(ccsColNet);
            }
            if(columns.contains(ccsColAccntGrpName)){
                columns.remove(ccsColAccntGrpName);
            }
            if(!columns.contains(ccsColPosisGrpName)){
                columns.add(ccsColPosisGrpName);
            }
        }else{
	        if(columns.contains(ccsColAccntGrpName)){
                columns.remove(ccsColAccntGrpName);
            }
	        if(columns.contains(ccsColPosisGrpName)){
	            columns.remove(ccsColPosisGrpName);
	        }
	        if(!columns.contains(ccsColAcc)){
	            columns.add(ccsColAcc);
	        }
	        if(!columns.contains(ccsColSecAcc)){
	            columns.add(ccsColSecAcc);
	        }
	        if(!columns.contains(portfolio)){
	            columns.add(portfolio);
	        }
            if(!columns.contains(ccsColNet)){
                columns.add(10, ccsColNet);
            }
        }
    }
	@Override
	protected void ccsQuery() {
	    // The column layout is set first, so that even a query that returns early or fails leaves
	    // the columns matching the chosen dimension.
	    checkPortfolio(ccsTablePosition,ccsColPort);
	    pageCcs.setContainsClose(checkBoxClose.isSelected());
		// When rebuildPagi declines the page, the table is reset and every summary label shows
		// zero formatted to 3 decimals, instead of keeping figures from an earlier query.
		if (!rebuildPagi(pageCcs,ccsChangeExtAcc)) {
			ccsReset();
			labelTotal.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
			labelAvail.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
			labelCapital.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
	        labelPreCatital.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
	        return;
		}
		try {
		    // The account-change flag is cleared before the service call, so it is cleared even
		    // when the query then throws.
		    ccsChangeExtAcc=false;
            ccsPositionHisService.query(pageCcs);
		} catch (MException e) {
		    // The alert and log are deferred to the FX thread; the method then goes on and
		    // refreshes labels and scrolling even after a failed query.
		    Platform.runLater(() ->{
		        logger.error("现货查询" + e.getMessage(), e);
	            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		    });
			
		}
		
		// A null collect leaves the labels at their previous values; otherwise each sum is rounded
		// half-up to 3 decimals (setScale mode 4), e.g. 1234.5678 becomes 1234.568.
		if(ccsPositionHisService.getCollect()!=null){
		    BigDecimal total =  BigDecimal.valueOf(ccsPositionHisService.getCollect().getSumTotal()).setScale(3,4);
	        BigDecimal avail= BigDecimal.valueOf(ccsPositionHisService.getCollect().getSumAvail()).setScale(3,4);
	        BigDecimal capital = BigDecimal.valueOf(ccsPositionHisService.getCollect().getSumCapitalization()).setScale(3,4);
	        BigDecimal preCapital = BigDecimal.valueOf(ccsPositionHisService.getCollect().getSumPreCapitalization()).setScale(3,4);
	        labelTotal.setText(StringUtils.toThousands(total, 3));
	        labelAvail.setText(StringUtils.toThousands(avail, 3));
	        labelCapital.setText(StringUtils.toThousands(capital, 3));
	        labelPreCatital.setText(StringUtils.toThousands(preCapital, 3));
		}
        // An empty result also scrolls back to the first column; scrollTo(0) shows the first row,
        // and sort() applies the table's current sort order to the new rows.
        if (pageCcs.getDataList().size() == 0) {
            ccsTablePosition.scrollToColumnIndex(0);
        }
        ccsTablePosition.scrollTo(0);
        ccsTablePosition.sort();
	}

	@Override
	protected void ctpQuery() {
		// Futures rows are cleared instead of queried under the portfolio or asset-group
		// dimension, when rebuildPagi declines, or when no external account is selected; the
		// conditions are checked left to right, so rebuildPagi is not called in the first two
		// cases.
		if (isPortDimension() || isAssetGrpDimension() || !rebuildPagi(pageCtp,ctpChangeExtAcc) || pageCtp.getExtAccntIdList().isEmpty()) {
			ctpReset();
			return;
		}
		try {
		    // Cleared before the service call, as in ccsQuery, so a failing query still clears it.
		    ctpChangeExtAcc=false;
            ctpPositionHisService.query(pageCtp);
        } catch (MException e) {
            logger.error("期货查询" + e.getMessage(), e);
            Platform.runLater(() -> {this.alert.alert(Alert.AlertType.ERROR, e.getMessage());});
        }
		
        if (pageCtp.getDataList().size() == 0) {
            ctpTablePosition.scrollToColumnIndex(0);
        }
        ctpTablePosition.scrollTo(0);
        ctpTablePosition.sort();
	}
	/**
	 * For each spot column, pairs a value factory with a reactMap entry so the on-screen column
	 * and the Excel export read the same property, and picks a cell type for the number format:
	 * NumberTableCell for quantities, DoubleTableCell for amounts, and the inner cell classes for
	 * prices and costs.
	 */
	private void creatTableCcs() {
		// An empty Label as placeholder means an empty table shows nothing rather than the default
		// placeholder text.
		ccsTablePosition.setPlaceholder(new Label());
		TableUtils.isAuto(ccsIndex);
		ccsIndex.setSortable(false);

		ccsColSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		reactMap.put(ccsColSecId.getId(), "SecId");
		ccsColSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		reactMap.put(ccsColSecName.getId(), "SecName");
		ccsColTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
		reactMap.put(ccsColTotalVol.getId(), "TotalVol");
		ccsColTotalVol.setCellFactory(cell -> new NumberTableCell());
		ccsColTotalStock.setCellValueFactory(data -> data.getValue().totalStockPercentProperty());
		reactMap.put(ccsColTotalStock.getId(), "TotalStockPercent");
		ccsColCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
		reactMap.put(ccsColCanVol.getId(), "CanVol");
		ccsColCanVol.setCellFactory(cell -> new NumberTableCell());
		ccsColFrozenVol.setCellValueFactory(data -> data.getValue().frozenVolProperty());
		reactMap.put(ccsColFrozenVol.getId(), "FrozenVol");
		ccsColFrozenVol.setCellFactory(cell -> new NumberTableCell());
		ccsColImpawnIn.setCellValueFactory(data -> data.getValue().impawnInProperty());
		reactMap.put(ccsColImpawnIn.getId(), "ImpawnIn");
		ccsColImpawnIn.setCellFactory(cell -> new NumberTableCell());
		ccsColUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		reactMap.put(ccsColUnit.getId(), "Unit");	
		ccsColCost.setCellValueFactory(data -> data.getValue().costProperty());
		reactMap.put(ccsColCost.getId(), "Cost");
		// Unit cost and cost amount both use CostPriceCell, which shows one more decimal than the
		// security's ref-data scale.
		ccsColCost.setCellFactory(cell -> new PositionHisQueryPart.CostPriceCell());
		colCostAmt.setCellValueFactory(data -> data.getValue().costAmtProperty());
		reactMap.put(colCostAmt.getId(), "CostAmt");
		colCostAmt.setCellFactory(cell -> new PositionHisQueryPart.CostPriceCell());
		ccsColNowPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		reactMap.put(ccsColNowPrice.getId(), "NowPrice");
		// Now price, profit and total profit use PriceCell, whose decimals come from the
		// security's ref data.
		ccsColNowPrice.setCellFactory(cell -> new PositionHisQueryPart.PriceCell());
		ccsColPercent.setCellValueFactory(data -> data.getValue().percentProperty());
		ccsColPercent.setCellFactory(data -> new DoubleTableCell());
		reactMap.put(ccsColPercent.getId(), "Percent");

		ccsColBuyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
		reactMap.put(ccsColBuyCost.getId(), "BuyCost");
		ccsColBuyCost.setCellFactory(data -> new BuyCostCell());

		ccsColProfit.setCellValueFactory(data -> data.getValue().profitProperty());
		reactMap.put(ccsColProfit.getId(), "Profit");
		ccsColProfit.setCellFactory(cell -> new PositionHisQueryPart.PriceCell());
		ccsColTotalProfit.setCellValueFactory(data -> data.getValue().totalProfitProperty());
		reactMap.put(ccsColTotalProfit.getId(), "TotalProfit");
		ccsColTotalProfit.setCellFactory(cell -> new PositionHisQueryPart.PriceCell());
		ccsColRealizedPl.setCellValueFactory(data -> data.getValue().realizedPlProperty());
		reactMap.put(ccsColRealizedPl.getId(), "RealizedPl");
		ccsColRealizedPl.setCellFactory(data -> new DoubleTableCell());
		ccsColTodayRealizedPl.setCellValueFactory(data -> data.getValue().todayRealizedPlProperty());
		reactMap.put(ccsColTodayRealizedPl.getId(), "TodayRealizedPl");
		ccsColTodayRealizedPl.setCellFactory(data -> new DoubleTableCell());
		ccsColYield.setCellValueFactory(data -> data.getValue().yieldProperty());
		ccsColYield.setCellFactory(data -> new DoubleTableCell());
		reactMap.put(ccsColYield.getId(), "Yield");
		ccsColNet.setCellValueFactory(data -> data.getValue().netProperty());
		// NetCell blanks this column under dimensions 6 and 7 even while it is still in the table.
		ccsColNet.setCellFactory(data->new NetCell());
		reactMap.put(ccsColNet.getId(), "Net");
		
		ccsColCarryYield.setCellValueFactory(data -> data.getValue().carryYieldProperty());
		ccsColCarryYield.setCellFactory(data -> new DoubleTableCell());
		reactMap.put(ccsColCarryYield.getId(), "CarryYield");
		
		ccsColCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		reactMap.put(ccsColCapital.getId(), "Capitalization");
		ccsColCapital.setCellFactory(cell -> new DoubleTableCell());
		ccsColPreCapital.setCellValueFactory(data -> data.getValue().preCapitalizationProperty());
        reactMap.put(ccsColPreCapital.getId(), "PreCapitalization");
        ccsColPreCapital.setCellFactory(cell -> new DoubleTableCell());
        ccsColBuyInQty.setCellValueFactory(data -> data.getValue().buyInProperty());
        reactMap.put(ccsColBuyInQty.getId(), "BuyIn");
        ccsColBuyInQty.setCellFactory(cell -> new NumberTableCell());
        ccsColSellOutQty.setCellValueFactory(data -> data.getValue().sellOutProperty());
        reactMap.put(ccsColSellOutQty.getId(), "SellOut");
        ccsColSellOutQty.setCellFactory(cell -> new NumberTableCell());
        ccsColBuyInAmt.setCellValueFactory(data -> data.getValue().buyInAmountProperty());
        reactMap.put(ccsColBuyInAmt.getId(), "BuyInAmount");
        ccsColBuyInAmt.setCellFactory(cell -> new DoubleTableCell());
        ccsColSellOutAmt.setCellValueFactory(data -> data.getValue().sellOutAmountProperty());
        reactMap.put(ccsColSellOutAmt.getId(), "SellOutAmount");
        ccsColSellOutAmt.setCellFactory(cell -> new DoubleTableCell());
        ccsColPreTotalQty.setCellValueFactory(data -> data.getValue().preTotalQtyProperty());
        reactMap.put(ccsColPreTotalQty.getId(), "PreTotalQty");
        ccsColPreTotalQty.setCellFactory(cell -> new NumberTableCell());
        ccsColCurDividend.setCellValueFactory(data -> data.getValue().curDividendProperty());
        reactMap.put(ccsColCurDividend.getId(), "CurDividend");
        ccsColCurDividend.setCellFactory(cell -> new DoubleTableCell());
        
        //套保
        ccsColCarryBuyCostAmt.setCellValueFactory(data -> data.getValue().carryBuyCostAmtProperty());
        reactMap.put(ccsColCarryBuyCostAmt.getId(), "CarryBuyCostAmt");
        ccsColCarryBuyCostAmt.setCellFactory(cell -> new DoubleTableCell());
        ccsColCarryBuyCost.setCellValueFactory(data -> data.getValue().carryBuyCostProperty());
        reactMap.put(ccsColCarryBuyCost.getId(), "CarryBuyCost");
        ccsColCarryBuyCost.setCellFactory(cell -> new DoubleTableCell());
        ccsColCarryRealizedPl.setCellValueFactory(data -> data.getValue().carryRealizedPlProperty());
        reactMap.put(ccsColCarryRealizedPl.getId(), "CarryRealizedPl");
        ccsColCarryRealizedPl.setCellFactory(cell -> new DoubleTableCell());
        
        
		ccsColMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		reactMap.put(ccsColMarket.getId(), "ExMarket");
		ccsColAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		reactMap.put(ccsColAcc.getId(), "InvestorId");
		counter.setCellValueFactory(data -> data.getValue().counterNameProperty());
		reactMap.put(counter.getId(), "CounterName");
		ccsColAccName.setCellValueFactory(data -> data.getValue().investorNameProperty());
		reactMap.put(ccsColAccName.getId(), "InvestorName");
		ccsColSecAcc.setCellValueFactory(data ->data.getValue().inverstorSecIdProperty());
		reactMap.put(ccsColSecAcc.getId(), "InverstorSecId");
		ccsColAccntGrpName.setCellValueFactory(data->data.getValue().accntGrpNameProperty());
		reactMap.put(ccsColAccntGrpName.getId(), "AccntGrpName");
		// The position-group column reads the same accntGrpName property and export key as the
		// account-group column; checkPortfolio keeps at most one of the two visible, chosen by
		// dimension 6 or 7.
		ccsColPosisGrpName.setCellValueFactory(data->data.getValue().accntGrpNameProperty());
		reactMap.put(ccsColPosisGrpName.getId(), "AccntGrpName");
		ccsColDate.setCellValueFactory(data -> data.getValue().tradingDayProperty());
		reactMap.put(ccsColDate.getId(), "TradingDay");
		// Only CcsPortfPosition rows carry a portfolio name; other rows get an empty string. A new
		// property is built on each call, so the cell shows a copy and does not follow later
		// changes to the row.
		ccsColPort.setCellValueFactory(data->{
		    StringProperty portName=new SimpleStringProperty("");
		    CcsPosition posi=data.getValue();
		    if(posi instanceof CcsPortfPosition){
		        CcsPortfPosition port=CcsPortfPosition.class.cast(posi);
		        portName.set(port.getPortfolioName());
		    }
		    return portName;
		});
		reactMap.put(ccsColPort.getId(), "PortfolioName");
		// The table displays the page's data list, which the history service fills on each query.
		ccsTablePosition.setItems(pageCcs.getDataList());
	}
	@FXML
	public void ccsRefresh() {
		ccsQuery();
	}

	@FXML
	public void ccsCopy() {
		TableUtils.copyContentWithHead(ccsTablePosition);
	}

	@FXML
	public void ctpRefresh() {
		ctpQuery();
	}

	@FXML
	public void ctpCopy() {
		TableUtils.copyContentWithHead(ctpTablePosition);
	}


	/**
	 * Same column-and-reactMap pairing as creatTableCcs, for the futures table; the three money
	 * columns use DoubleTableCell and the rest use the default cells.
	 */
	private void creatTableCtp() {
		ctpTablePosition.setPlaceholder(new Label());
		TableUtils.isAuto(ctpIndex);
		ctpIndex.setSortable(false);

		ctpColSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		reactMap.put(ctpColSecId.getId(), "SecId");
		ctpColSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		reactMap.put(ctpColSecName.getId(), "SecName");
		colCtpMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		reactMap.put(colCtpMarket.getId(), "ExMarket");
		ctpColPosiDire.setCellValueFactory(data -> data.getValue().posiDirectionProperty());
		reactMap.put(ctpColPosiDire.getId(), "ExPosiDirection");
		ctpColHedgeFlag.setCellValueFactory(data -> data.getValue().hedgeFlagProperty());
		reactMap.put(ctpColHedgeFlag.getId(), "ExHedgeFlag");
		ctpColTdPosi.setCellValueFactory(data -> data.getValue().tdPositionProperty());
		reactMap.put(ctpColTdPosi.getId(), "TdPosition");
		ctpColYdPosi.setCellValueFactory(data -> data.getValue().ydPositionProperty());
		reactMap.put(ctpColYdPosi.getId(), "YdPosition");
		ctpColPosi.setCellValueFactory(data -> data.getValue().positionProperty());
		reactMap.put(ctpColPosi.getId(), "Position");
		ctpColPosiProfit.setCellValueFactory(data -> data.getValue().positionProfitProperty());
		reactMap.put(ctpColPosiProfit.getId(), "PositionProfit");
		// Close profit is wrapped in a new SimpleDoubleProperty built from the getter, so the cell
		// holds a snapshot and does not update on its own when the row's value changes.
		ctpColCloseProfit.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getCloseProfit()));
		reactMap.put(ctpColCloseProfit.getId(), "CloseProfit");
		ctpColUseMargin.setCellValueFactory(data -> data.getValue().useMarginProperty());
		reactMap.put(ctpColUseMargin.getId(), "UseMargin");
		ctpColPosiProfit.setCellFactory(cell -> new DoubleTableCell());
		ctpColCloseProfit.setCellFactory(cell -> new DoubleTableCell());
		ctpColUseMargin.setCellFactory(cell -> new DoubleTableCell());

		ctpColDate.setCellValueFactory(data -> data.getValue().tradingDayProperty());
		reactMap.put(ctpColDate.getId(), "TradingDay");
		ctpColAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		reactMap.put(ctpColAcc.getId(), "InvestorId");
		ctpColAccName.setCellValueFactory(data -> data.getValue().investorNameProperty());
		reactMap.put(ctpColAccName.getId(), "InvestorName");
		ctpColAccSec.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        reactMap.put(ctpColAccSec.getId(), "InverstorSecId");
		ctpTablePosition.setItems(pageCtp.getDataList());
	}

	/**
	 * Prompts for a target file, where null means the dialog was cancelled, then disables the menu
	 * item and does the fetch and write on the exe executor. The item is enabled again on each
	 * exit of the task: empty data, success or failure. Row values such as nowPrice, percent and
	 * yield are changed in place on the fetched objects before writing.
	 */
	@FXML
	private void ccsExportExcel() {
		try {
			File file = ExcelUtils.saveFile("持仓查询");
			if (file == null) {
				return;
			}
			ccsExcel.setDisable(true);
			Date date=new Date();
			SimpleDateFormat simpleFormat=new SimpleDateFormat("yyyyMMdd");
			// Computed on the FX thread before the task starts, so all rows in one export are
			// compared with the same day.
			dateString=simpleFormat.format(date);
			exe.execute(() -> {
				try {
				    List<CcsPosition> positions=new LinkedList<>();
				    // Fetches every row for the current filters, not just the loaded page, and
				    // copies them into a new list.
				    HisQueryPage<CcsPosition> page=ccsPositionHisService.getAllCcsData(pageCcs);
				    positions.addAll(page.getDataList());
				    if (positions.isEmpty()) {
				        Platform.runLater(() -> ccsExcel.setDisable(false));
			            return;
			        }
				    // On the first export only, today's rows are gathered into a list of ref items
				    // so that one price request covers all of them.
				    if(!firstQuery){
				        List<RefItem> listItem = new LinkedList<RefItem>();
                        for (CcsPosition t : positions) {
                            if(!dateString.equals(t.getTradingDay())){
                                continue;
                            }
                            RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
                            // SHSC and SZSC rows are looked up under the security type joined with
                            // the market code; this lookup replaces the plain one even when it
                            // finds nothing.
                            if("SHSC".equals(t.getMarket().getRaw())||"SZSC".equals(t.getMarket().getRaw())){
                                item=refMng.getItem(t.getSecType()+t.getMarket().getRaw(), t.getMarket().getRaw(), t.getSecId());
                            }
                            if (item != null) {
                                listItem.add(item);
                            }
                        }
                        Gears gears = new Gears();
                        gears.setBuy(new int[] { 0 });
                        if (!listItem.isEmpty()) {
                           // The price request is sent only when at least one of today's rows
                           // resolved to a ref item.
                           mktMng.queryNewPriceIn5Seconds(listItem, gears);
                        }
				    }
				    for (CcsPosition posi : positions) {
				        // Prices are refreshed only on the first export and only for rows whose
				        // trading day equals today; rows from other days keep their stored
				        // nowPrice.
				        if(!firstQuery&&dateString.equals(posi.getTradingDay())){
				            RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
				            //将sc字段融合到详细品种
	                        if("SHSC".equals(posi.getMarket().getRaw())||"SZSC".equals(posi.getMarket().getRaw())){
	                            refItem=refMng.getItem(posi.getSecType()+posi.getMarket().getRaw(), posi.getMarket().getRaw(), posi.getSecId());
	                        }
	                        if (refItem == null) {
	                            // An STD_BOND row with no ref item gets 100 as both now and close
	                            // price; its percent and yield are forced to zero further down
	                            // anyway.
	                            if("STD_BOND".equals(posi.getSecType())){
	                                posi.setNowPrice(100.00);
	                                posi.setClosePrice(100.00);
	                            }
	                        }else{
	                            MarketItem marketItem = mktMng.getInfo(refItem);
	                            if (marketItem != null) {
	                                // A now price of exactly zero falls back to the close price;
	                                // when the market manager returns no item, the row's existing
	                                // nowPrice is kept.
	                                if(marketItem.getNowPrice() == 0.00){
	                                    posi.setNowPrice(marketItem.getClosePrice());
	                                }else {
	                                    posi.setNowPrice(marketItem.getNowPrice());
	                                }
	                            }
	                        }
				        }
				        // The cost goes through BigDecimal and is rounded half-up to 4 decimals
				        // before use; a zero now price or a zero rounded cost gives a percent of
				        // 0, which avoids dividing by zero. Example: now 12, cost 10 gives
				        // (12-10)*100/10 = 20, stored as 20.0.
				        BigDecimal b=new BigDecimal(posi.getCost());
					    double cost=b.setScale(4,4).doubleValue();
				        if(posi.getNowPrice()==0||cost==0||"STD_BOND".equals(posi.getSecType())) {
				        	posi.setPercent(0.0);
						}else{
							double percent=(posi.getNowPrice()-cost)*100/cost;
							// Any commas in the two-decimal text are removed so that
							// Double.parseDouble accepts it.
							posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
						}
				        // Yield applies the same rule as percent to the buy cost: with now 9 and
				        // buy cost 10 it is (9-10)*100/10 = -10, and zero prices or STD_BOND give
				        // 0.
				        BigDecimal buy=new BigDecimal(posi.getBuyCost());
					    double buyCost=buy.setScale(4,4).doubleValue();
						if(posi.getNowPrice()==0||buyCost==0||"STD_BOND".equals(posi.getSecType())) {
							posi.setYield(0.0);
						}else{
							double yield=(posi.getNowPrice()-buyCost)*100/buyCost;
							posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
						}
				        //保留两位
				        posi.setCarryBuyCost(Math.round(posi.getCarryBuyCost()*100)/100.0);
                     }
				    // Set only after every row has been processed, so an export that fails earlier
				    // leaves the next export to refresh prices again.
				    firstQuery=true;
					// The row list is written against the screen table's columns, with reactMap
					// giving the property behind each column id.
					ExcelUtils.writeExcel(ccsTablePosition, positions, reactMap, file);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception | MException e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() -> {
						this.alert.alert(Alert.AlertType.ERROR, e1.getMessage());
						ccsExcel.setDisable(false);
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	/**
	 * Writes all futures rows for the current filters as fetched, with no price refresh or
	 * recomputation; the menu item is disabled from submission until the task finishes or fails.
	 */
	@FXML
	private void ctpExportExcel() {
		try {
			File file = ExcelUtils.saveFile("持仓查询");
			if (file == null) {
				return;
			}
			ctpExcel.setDisable(true);
			exe.execute(() -> {
				try {
					HisQueryPage<CtpPosition> page=ctpPositionHisService.getAllCtpData(pageCtp);
					ExcelUtils.writeExcel(ctpTablePosition, page.getDataList(), reactMap, file);
					Platform.runLater(() -> ctpExcel.setDisable(false));
				} catch (Exception | MException e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() -> {
						ctpExcel.setDisable(false);
						this.alert.alert(Alert.AlertType.ERROR, e1.getMessage());
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}
	/**
	 * Shows buy cost with a fixed 3 decimals once the cell is attached to a row that has an item.
	 */
	private class BuyCostCell extends DoubleTableCell<CcsPosition> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Cells can be updated before they are attached to a row or while the row is
				// empty; the formatting needs the row item, so those updates keep the default text
				// from super.
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
	/**
	 * Picks decimals from the security's ref-data scale. For SHSC and SZSC the combined-key lookup
	 * decides, and a missing item or a scale of 0 gives 3. Since scale is a field and cells are
	 * reused, a non-SC row with no ref item keeps the scale the cell last used, starting from 3.
	 */
	private class PriceCell extends DoubleTableCell<CcsPosition> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				CcsPosition posi = CcsPosition.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
				if(refItem!=null) {
					scale = refItem.getScale();
				}
				if("SHSC".equals(posi.getMarket().getRaw())||"SZSC".equals(posi.getMarket().getRaw())){
					refItem = refMng.getItem(posi.getSecType()+posi.getMarket().getRaw(), posi.getMarket().getRaw(), posi.getSecId());
					if(refItem!=null) {
						scale=refItem.getScale()==0?3:refItem.getScale();
					}else{
						scale=3;
					}
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
	/**
	 * Shows cost with one decimal more than the ref-data scale, e.g. scale 2 shows 10.1234 as
	 * 10.123. For SHSC/SZSC rows only the combined-key lookup counts, and with no ref item the
	 * cell keeps its previous scale, starting at 3.
	 */
	private class CostPriceCell extends DoubleTableCell<CcsPosition> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				CcsPosition posi = CcsPosition.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
				if("SHSC".equals(posi.getMarket().getRaw())||"SZSC".equals(posi.getMarket().getRaw())){
					refItem = refMng.getItem(posi.getSecType()+posi.getMarket().getRaw(), posi.getMarket().getRaw(), posi.getSecId());
				}
				if(refItem!=null) {
					scale = refItem.getScale()+1;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
	/**
	 * Blanks both text and graphic when the page dimension is 6 or 7, reading the dimension each
	 * time the cell updates; otherwise shows the value with 2 decimals.
	 */
	private class NetCell extends DoubleTableCell<CcsPosition> {
		int scale = 2;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				if ("7".equals(pageCcs.getDimension())||"6".equals(pageCcs.getDimension())) {
				    setGraphic(null);
				    setText(null);
				}else {
	                setText(StringUtils.toStr(item.doubleValue(), scale));
                }
				
			}
		}
	}
}

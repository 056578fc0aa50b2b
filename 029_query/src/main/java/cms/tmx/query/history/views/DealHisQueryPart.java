/*
 * Drives a history screen of filled deals in three tabbed tables: spot deals (CcsDeal), futures
 * deals (CtpDeal) and block deals (BlockDeal). initialize sets assetGrp, runs the base setup and
 * wires each table's columns. Each table is bound to the data list of its page object (pageCcs,
 * pageCtp, pageBlock), and every column's fx id is recorded in one shared reactMap for Excel
 * export. Each query method asks rebuildPagi whether the page can be queried. It then either
 * resets the pagination, or clears the page's account-changed flag, runs the service query and
 * re-sorts the table. Excel exports pick a file on the FX thread, then fetch all rows and write
 * them on the injected executor.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.block.BlockDealModel;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.history.ICtpDealHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 成交历史查询
 *
 */
public class DealHisQueryPart extends HisQueryPart<CcsDeal, CtpDeal,BlockDeal> {

	
	private static final Logger logger = LogManager.getLogger(DealHisQueryPart.class);


	@FXML
	private TableView<CcsDeal> ccsTableDeal;
	@FXML
	private TableColumn<CcsDeal, String> ccsColSecId;
	@FXML
	private TableColumn<CcsDeal, String> ccsColSecName;
	@FXML
	private TableColumn<CcsDeal, MxNode> ccsColDir;
	@FXML
	private TableColumn<CcsDeal, Number> ccsColVol;
	@FXML
	private TableColumn<CcsDeal, String> ccsColUnit;
	@FXML
	private TableColumn<CcsDeal, Number> ccsColPrice;
	@FXML
	private TableColumn<CcsDeal, String> ccsColTime;
	@FXML
	private TableColumn<CcsDeal, String> ccsColDate;
	@FXML
	private TableColumn<CcsDeal, MxNode> ccsColMkt;
	@FXML
	private TableColumn<CcsDeal, String> ccsColENo;
	@FXML
	private TableColumn<CcsDeal, String> ccsColDealNo;
	@FXML
	private TableColumn<CcsDeal, String> ccsColAcc;
	@FXML
	private TableColumn<CcsDeal, String> counter;
	@FXML
	private TableColumn<CcsDeal, String> ccsColSecAcc;
	@FXML
	private TableColumn<CcsDeal, Number> ccsColAmt;
	@FXML
	private TableColumn<CcsDeal, String> ccsColReference;
	@FXML
	private TableColumn<CcsDeal, String> ccsColPort;
	
	@FXML
	private TableColumn<CcsDeal, String> ccsIndex;
	
	//期货成交记录
	@FXML
	private TableColumn<CtpDeal, String> ctpIndex;
	@FXML
	private TableView<CtpDeal> ctpTableDeal;
	@FXML
	private TableColumn<CtpDeal, String> ctpColSecId;
	@FXML
	private TableColumn<CtpDeal, String> ctpColSecName;
	@FXML
	private TableColumn<CtpDeal, MxNode> colCtpMarket;
	@FXML
	private TableColumn<CtpDeal, MxNode> ctpColDir;
	@FXML
	private TableColumn<CtpDeal, MxNode> ctpColOC;

	@FXML
	private TableColumn<CtpDeal, MxNode> ctpColSH;

	@FXML
	private TableColumn<CtpDeal, Number> ctpColVol;
	@FXML
	private TableColumn<CtpDeal, Number> ctpColPrice;
	@FXML
	private TableColumn<CtpDeal, Number> ctpColExecFee;
	@FXML
	private TableColumn<CtpDeal, String> ctpColTime;
	@FXML
	private TableColumn<CtpDeal, String> ctpColOrdTime;
	@FXML
	private TableColumn<CtpDeal, MxNode> ctpColDealType;
	@FXML
	private TableColumn<CtpDeal, String> ctpColDate;
	@FXML
	private TableColumn<CtpDeal, String> ctpColENo;
	@FXML
	private TableColumn<CtpDeal, String> ctpColAcc;
	@FXML
	private TableColumn<CtpDeal, String> ctpColSecAcc;
	@FXML
	private TableColumn<CtpDeal, String> ctpColReference;
	@FXML
	private TableColumn<CtpDeal, String> ctpColDealNo;
	
	@FXML
	private TableView<BlockDeal> blockTableDeal;
	@FXML
	private TableColumn<BlockDeal, String> colSecId;
	@FXML
	private TableColumn<BlockDeal, String> colSecName;
	@FXML
	private TableColumn<BlockDeal, MxNode> colDir;
	@FXML
	private TableColumn<BlockDeal, Number> colVol;
	@FXML
	private TableColumn<BlockDeal, String> colUnit;
	@FXML
	private TableColumn<BlockDeal, Number> colPrice;
	@FXML
	private TableColumn<BlockDeal, String> colTime;
	@FXML
	private TableColumn<BlockDeal, MxNode> colMkt;
	@FXML
	private TableColumn<BlockDeal, String> colENo;
	@FXML
	private TableColumn<BlockDeal, String> colDealNo;
	@FXML
	private TableColumn<BlockDeal, String> colAcc;
	@FXML
	private TableColumn<BlockDeal, String> colSecAcc;
	@FXML
	private TableColumn<BlockDeal, Number> colAmt;
	@FXML
	private TableColumn<BlockDeal, String> colReference;
	@FXML
	private TableColumn<BlockDeal,String> colExecDate;
	@FXML
	private TableColumn<BlockDeal, String> blockIndex;
	@Inject
	private MxAlert alert;
	
	@Inject
	private ICcsDealHisService ccsDealHisService;
	@Inject
	private ICtpDealHisService ctpDealHisService;
	@Inject
	protected BlockDealModel blockModel;
	
	/**
	 * Shared by all three tables: maps a column's fx id to the export name handed to
	 * ExcelUtils.writeExcel. Because it is keyed by id alone, a column id repeated across tables
	 * would let the later put overwrite the earlier entry.
	 */
	private Map<String, String> reactMap=new HashMap<>();
	@FXML
	private Tab blockTab;
	@FXML
	private ComboBox<MxNode> blockPageSize;
	@FXML
	private Pagination blockPagination;
	@FXML
	private Label blockTotalCount;
	@FXML
	private TextField blockJumpPage;
	/**
	 * Runs the three Excel exports off the FX thread; the queries do not use it.
	 */
	@Inject
	private ExecutorService exe;
	@FXML
	private MenuItem ccsExcel;
	@FXML
	private MenuItem blockExcel;
	@FXML
	private MenuItem ctpExcel;
	
	@Override
	@FXML
	protected void initialize() {
		// Set before super.initialize() so that any use of the flag during the base setup already
		// sees true.
		assetGrp=true;
		super.initialize();
		// The tables are wired, including setItems on each page's data list, before query() below
		// fills those lists for the first time.
		creatTableCcs();
		creatTableCtp();
		createTableBlock();
		query();
		focusRefresh(ccsTableDeal);
		focusRefresh(ctpTableDeal);
		focusRefresh(blockTableDeal);
	}
	@Override
	protected void initValue() {
		super.initValue();
		// After the base values are set, binds the block tab's pagination, total-count label, jump
		// field and page-size box to pageBlock.
		initPage(blockPagination,blockTotalCount,blockJumpPage,blockPageSize,pageBlock);
	}
	/**
	 * Removes tabs for market groups that no configured account can trade. An empty account list
	 * and no sub fund accounts remove all three tabs.
	 */
	@Override
	protected void tabHide(ObservableList<Account> listAcc) {
		
		// Collects the market group of each exchange account and each sub fund account; duplicates
		// are harmless because only contains is checked.
		List<String> marketGrpList=FxUtils.newList();
		for(Account acct:listAcc) {
			marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
		}
		for(CcsFundAccount acct:subAccMng.getSubFundSecMap().keySet()) {
			marketGrpList.add(acct.getMarketGrp());
		}
		// The block tab is tied to the spot ("CCS") group, so both tabs go together.
		if(!marketGrpList.contains("CCS")) {
			tabPane.getTabs().remove(ccsTab);
			tabPane.getTabs().remove(blockTab);
		}
		
		if(!marketGrpList.contains("FUTURES")) {
			tabPane.getTabs().remove(ctpTab);
		}
		
	}
	/**
	 * Empties the block pagination to one page and a count of zero; it does not touch pageBlock's
	 * data list.
	 */
	protected void blockReset() {
		blockPagination.setPageCount(1);
		blockTotalCount.setText("0");
	}
	/*
	 * 期货成交查询
	 */
	@Override
	protected void ctpQuery() {
		// Short-circuit order matters: rebuildPagi is only called when neither the portfolio nor
		// the asset-group dimension is active. The account list is only checked after rebuildPagi
		// has returned true. Any true condition shows the reset state instead of querying.
		if (isPortDimension() || isAssetGrpDimension() || !rebuildPagi(pageCtp,ctpChangeExtAcc) || pageCtp.getExtAccntIdList().isEmpty()) {
            ctpReset();
		
        } else {
        	try {
        		// The flag is cleared before the service call, so it stays false even if the query
        		// throws.
        		ctpChangeExtAcc=false;
        		ctpDealHisService.query(pageCtp);
        		
        	} catch (MException e) {
        		logger.error("期货查询" + e.getMessage(),e);
    			// The alert is posted with runLater, and the method carries on to scroll and sort
    			// whatever the list now holds.
    			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "期货查询" + e.getMessage()));
        	}
            if (pageCtp.getDataList().size() == 0) {
				// With no rows the table is scrolled back to its first column, so an empty view is
				// not left scrolled sideways.
				ctpTableDeal.scrollToColumnIndex(0);
			}
        	//排序
        	ctpTableDeal.scrollTo(0);
        	ctpTableDeal.sort();
        }
		
	}
	
	/*
	 * ccs，现货查询
	 */
	@Override
	protected void ccsQuery() {
		// Runs before every spot query, whether or not the query then proceeds.
		checkPortfolio(ccsTableDeal,ccsColPort);
		// Unlike ctpQuery, there is no portfolio or asset-group dimension check and no empty
		// account-list check; only rebuildPagi decides.
		if (!rebuildPagi(pageCcs,ccsChangeExtAcc)) {
            ccsReset();
		
        } else {
        	try {
        		ccsChangeExtAcc=false;
        		ccsDealHisService.query(pageCcs);
        		
        	} catch (MException e) {
        		logger.error("现货查询" + e.getMessage(),e);
    			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage()));
        	}
            if (pageCcs.getDataList().size() == 0) {
				ccsTableDeal.scrollToColumnIndex(0);
			}
        	
        	ccsTableDeal.scrollTo(0);
        	ccsTableDeal.sort();
        }
	}
	/**
	 * Runs the base queries, then the block query, which the base class does not know about.
	 */
	@Override
	protected void queryAll() {
			// Clears the flag again after blockQuery, so it is false even when blockQuery took the
			// reset branch, where it is left unchanged.
			super.queryAll();
			//执行查询
			blockQuery();
			//切换标识恢复
			blockChangeExtAcc=false;
	}
	
	/**
	 * Same flow as ccsQuery, but against blockModel and pageBlock.
	 */
	protected void blockQuery() {
		if (!rebuildPagi(pageBlock,blockChangeExtAcc)) {
			blockReset();
		} else {
			try {
				blockChangeExtAcc = false;
				blockModel.query(pageBlock);
			} catch (MException | Exception e) {
				logger.error("查询大宗成交失败" + e.getMessage(), e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询大宗成交失败" + e.getMessage()));
			}
			if (pageBlock.getDataList().size() == 0) {
				blockTableDeal.scrollToColumnIndex(0);
			}
        	blockTableDeal.scrollTo(0);
        	blockTableDeal.sort();
		}
	}
	
	/**
	 * Most value factories wrap a getter in a new Simple*Property, giving a snapshot that does not
	 * follow later changes to the deal. The instrument columns bind the instrument's own
	 * properties and so stay live.
	 */
	private void creatTableCtp() {
		ctpTableDeal.setPlaceholder(new Label());
		ctpIndex.setSortable(false);
		// The index column is excluded from sorting so the row numbers keep their order when other
		// columns are sorted.
		TableUtils.isAuto(ctpIndex);
		ctpColSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		ctpColSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colCtpMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		//买卖
		ctpColDir.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		ctpColVol.setCellFactory(column ->new NumberTableCell());
		ctpColVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		//开平
		ctpColOC.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getOcFlag()));
		//投机套保
		ctpColSH.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getShFlag()));
		ctpColPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		// Price uses PriceCell, and the fee column below uses the three-decimal FeeCell.
		ctpColPrice.setCellFactory(data->new PriceCell<>());

		//期货成交手续费
		ctpColExecFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getExecFee()));
		ctpColExecFee.setCellFactory(column -> new FeeCell());
		ctpColTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecTime()));
		ctpColOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		
		//做市对冲标示
		ctpColDealType.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getDealType()));
		//交易日期
		ctpColDate.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecDate()));
		
		ctpColENo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		ctpColDealNo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecId()));
		ctpColAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		ctpColSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		
		ctpColReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
		// The table shows pageCtp's list itself, so ctpDealHisService.query(pageCtp) changes what
		// is displayed.
		ctpTableDeal.setItems(pageCtp.getDataList());
		//用于excel导出
		reactMap.put(ctpColSecId.getId(),"SecId");
		reactMap.put(ctpColSecName.getId(), "SecName");
		reactMap.put(colCtpMarket.getId(),"ExMarket");
		reactMap.put(ctpColDir.getId(),"ExSide");
		reactMap.put(ctpColVol.getId(),"LastQty");
		reactMap.put(ctpColOC.getId(),"ExOcFlag");
		reactMap.put(ctpColSH.getId(),"ExShFlag");
		reactMap.put(ctpColPrice.getId(),"LastPx");
		reactMap.put(ctpColExecFee.getId(), "ExecFee");
		reactMap.put(ctpColTime.getId(),"ExecTime");
		reactMap.put(ctpColOrdTime.getId(),"OrdTime");
		reactMap.put(ctpColDealType.getId(),"DealType");
		reactMap.put(ctpColDate.getId(),"ExecDate");
		reactMap.put(ctpColENo.getId(),"OrderId");
		reactMap.put(ctpColDealNo.getId(),"ExecId");
		reactMap.put(ctpColAcc.getId(),"InvestorId");
		reactMap.put(ctpColSecAcc.getId(),"InverstorSecId");
		reactMap.put(ctpColReference.getId(),"Reference");
		
	}

	private void creatTableCcs() {
		ccsTableDeal.setPlaceholder(new Label());
		//序号
		TableUtils.isAuto(ccsIndex);
		ccsIndex.setSortable(false);

		// Spot columns mirror the futures ones, and add unit, amount, portfolio and counter name.
		// Direction is drawn by SideCell here.
		ccsColSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		ccsColSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		ccsColDir.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		ccsColDir.setCellFactory(cell->new SideCell<CcsDeal>());
		ccsColVol.setCellFactory(column ->new NumberTableCell());
		ccsColVol.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastQty()));
		ccsColUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		ccsColPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastPx()));
		ccsColPrice.setCellFactory(data->new PriceCell<>());
		ccsColAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getLastAmount()));
		ccsColAmt.setCellFactory(data->new PriceCell<>());
		ccsColMkt.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getMarket()));
		ccsColPort.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getPortfolioName()));
		ccsColTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecTime()));
		ccsColDate.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecDate()));
		
		ccsColENo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		ccsColDealNo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecId()));
		ccsColAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		ccsColSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		counter.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCounterName()));
		ccsColReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
		// Binds the table to pageCcs's list, which ccsDealHisService.query(pageCcs) fills.
		ccsTableDeal.setItems(pageCcs.getDataList());
		//用于excel导出
		reactMap.put(ccsColSecId.getId(),"SecId");
		reactMap.put(ccsColSecName.getId(),"SecName");
		reactMap.put(ccsColDir.getId(),"ExSide");
		reactMap.put(ccsColVol.getId(),"LastQty");
		reactMap.put(ccsColUnit.getId(),"Unit");
		 reactMap.put(ccsColPrice.getId(),"LastPx");
		reactMap.put(ccsColAmt.getId(),"LastAmount");
		reactMap.put(ccsColTime.getId(),"ExecTime");
		 reactMap.put(ccsColDate.getId(),"ExecDate");
		 reactMap.put(ccsColMkt.getId(),"ExMarket");
		 reactMap.put(ccsColENo.getId(),"OrderId");
		 reactMap.put(ccsColDealNo.getId(),"ExecId");
		 reactMap.put(ccsColAcc.getId(),"InvestorId");
		 reactMap.put(counter.getId(),"CounterName");
		 reactMap.put(ccsColSecAcc.getId(),"InverstorSecId");
		 reactMap.put(ccsColReference.getId(),"Reference");
		 // Only the spot table records a portfolio column; checkPortfolio works with that column
		 // in ccsQuery.
		 reactMap.put(ccsColPort.getId(),"PortfolioName");
	}
	/**
	 * The raw PriceCell constructions below need the suppression, because PriceCell is built
	 * without type arguments here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createTableBlock() {
		blockTableDeal.setPlaceholder(new Label());
		TableUtils.isAuto(blockIndex);
		blockIndex.setSortable(false);
		
		// Block columns bind BlockDeal's own properties directly rather than wrapping getter
		// values, so cells follow later changes to the entity.
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colDir.setCellValueFactory(data -> data.getValue().sideProperty());
		colDir.setCellFactory(cell->new SideCell<BlockDeal>());
		colVol.setCellFactory(column ->new NumberTableCell());
		colVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		
		colPrice.setCellValueFactory(data->data.getValue().priceProperty());
		colPrice.setCellFactory(data->new PriceCell());
		colTime.setCellValueFactory(data->data.getValue().execTimeProperty());
		colMkt.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		
		//成交参数
		colENo.setCellValueFactory(data -> data.getValue().orderIdProperty());
		colDealNo.setCellValueFactory(data -> data.getValue().dealIdProperty());

		colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());

		colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

		colAmt.setCellValueFactory(data -> data.getValue().dealAmountProperty());
		colAmt.setCellFactory(data->new PriceCell());
		colReference.setCellValueFactory(data -> data.getValue().referenceProperty());
		colExecDate.setCellValueFactory(date->date.getValue().execDateProperty());
	
		// Binds the table to pageBlock's list, which blockModel.query(pageBlock) fills.
		blockTableDeal.setItems(pageBlock.getDataList());
		//用于excel导出
		reactMap.put(colSecId.getId(),"SecId");
		reactMap.put(colSecName.getId(),"SecName");
		reactMap.put(colDir.getId(),"ExSide");
		reactMap.put(colMkt.getId(), "ExMarket");
		reactMap.put(colVol.getId(),"DealQty");
		reactMap.put(colUnit.getId(), "Unit");
		reactMap.put(colPrice.getId(), "Price");
		reactMap.put(colTime.getId(),"ExecTime");
		reactMap.put(colENo.getId(), "OrderId");
		reactMap.put(colDealNo.getId(), "DealId");
		reactMap.put(colAcc.getId(), "InvestorId");
		reactMap.put(colSecAcc.getId(), "InverstorSecId");
		reactMap.put(colAmt.getId(),"DealAmount");
		reactMap.put(colReference.getId(),"Reference");
		reactMap.put(colExecDate.getId(),"ExecDate");
	}
	@FXML
	private void ccsCopy() {
		// Copies the spot table's content together with its column headers.
		TableUtils.copyContentWithHead(ccsTableDeal);
	}

	/**
	 * Runs as an FX event handler, so the synchronous service call inside ccsQuery holds the UI
	 * thread until it returns.
	 */
	@FXML
	private void ccsRefresh() {
	 ccsQuery();
	}
	@FXML
	private void blockCopy() {
		TableUtils.copyContentWithHead(blockTableDeal);
	}

	@FXML
	private void blockRefresh() {
		// Re-runs the block query with pageBlock's current paging state.
		blockQuery();
	}
	@FXML
	private void ctpCopy() {
		TableUtils.copyContentWithHead(ctpTableDeal);
	}

	@FXML
	private void ctpRefresh() {
		ctpQuery();
	}

	/**
	 * Exports go through two stages: saveFile runs on the FX thread, then fetching and writing run
	 * on exe. The outer catch only logs failures from choosing the file or submitting the task,
	 * without an alert.
	 */
	@FXML
	private void ccsExportExcel() {
		try {
			File file = ExcelUtils.saveFile("成交查询");
			// A null file from saveFile ends the export before anything is disabled or started.
			if (file == null) {
				return;
			}
			// Disabled before the task is queued so a second export cannot start; both branches of
			// the task re-enable it.
			ccsExcel.setDisable(true);
			exe.execute(() -> {
				try {
					// The export writes a separately fetched page's rows, not the rows currently
					// shown in the table.
					HisQueryPage<CcsDeal> page = ccsDealHisService.getAllCcsData(pageCcs);
					ExcelUtils.writeExcel(ccsTableDeal, page.getDataList(), reactMap, file);
					// UI state may only change on the FX thread, so the re-enable is posted with
					// runLater.
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception | MException e1) {
					logger.error("导出EXCEL异常", e1);
					// On failure the menu item is re-enabled and the message shown, both in one
					// FX-thread runnable.
					Platform.runLater(() -> {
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
	 * Same two-stage export as ccsExportExcel, using blockModel.getAllBlockData and the blockExcel
	 * item.
	 */
	@FXML
	private void blockExportExcel() {
		try {
			File file = ExcelUtils.saveFile("大宗成交查询");
			if (file == null) {
				return;
			}
			blockExcel.setDisable(true);
			exe.execute(() -> {
				try {
					// Fetches through blockModel rather than a history service, using the criteria
					// held in pageBlock.
					HisQueryPage<BlockDeal> page = blockModel.getAllBlockData(pageBlock);
					ExcelUtils.writeExcel(blockTableDeal, page.getDataList(), reactMap, file);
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
	 * Same two-stage export as ccsExportExcel, using ctpDealHisService.getAllCtpData and the
	 * ctpExcel item.
	 */
	@FXML
	private void ctpExportExcel() {
		try {
			File file = ExcelUtils.saveFile("成交查询2");
			if (file == null) {
				return;
			}
			ctpExcel.setDisable(true);
			exe.execute(() -> {
				try {
					// Rows come from a fresh fetch based on pageCtp; the table's list is left
					// untouched.
					HisQueryPage<CtpDeal> page = ctpDealHisService.getAllCtpData(pageCtp);
					ExcelUtils.writeExcel(ctpTableDeal, page.getDataList(), reactMap, file);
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
	
	//成交手续费
	private class FeeCell extends DoubleTableCell<CtpDeal> {

		/**
		 * Number of decimal places passed to StringUtils.toStr for each fee.
		 */
		int scale=3;
		
		/**
		 * The super call runs first so the base cell can handle empty cells; only non-empty cells
		 * are formatted here. A cell whose row or row item is still null keeps whatever text super
		 * set, because it returns before formatting.
		 */
		@Override
        public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if(getTableRow()==null || getTableRow().getItem()==null) {
                    return;
                }
				setText(StringUtils.toStr(item.doubleValue(),scale));
			}
		}
	}
	
}

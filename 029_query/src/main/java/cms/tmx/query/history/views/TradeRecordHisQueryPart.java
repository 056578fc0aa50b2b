/*
 * JavaFX controller for a paged history query of fund and security flow records in the "CCS"
 * market group, backed by ITradeRecordHisService. initialize fills the date range, the account and
 * trade-type check combos and the pagination controls, binds the table, then runs a first query.
 * query() resets the page model and marks the filters as changed. ccsQuery then uses rebuildPagi
 * to copy the dates, the checked external accounts and the trade types into pageCcs, and hands
 * pageCcs to the service; the table shows pageCcs's data list directly. Excel export runs on the
 * injected executor and maps columns to field names through reactMap.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.TradeRecord;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.ITradeRecordHisService;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class TradeRecordHisQueryPart extends MxPart
{

	/**
	 * Display format of the two date pickers only; rebuildPagi builds the query dates from
	 * LocalDate.toString instead, so changing this does not change what is sent.
	 */
	private static final String FORMAT = "yyyy-MM-dd";
	
	@FXML
	private Tab ccsTab;
	@FXML
	private TabPane tabPane;
	@FXML
	private DatePicker beginDateText;
	@FXML
	private DatePicker endDateText;
	@FXML
	private CheckComboBox<Account> ccmbAccnt;
	@FXML
	private CheckComboBox<MxNode> ccmbType;
	@FXML
	private Label lbAccnt;
	@FXML
	private Label lbType;
	@FXML
	private ComboBox<MxNode> ccsPageSize;
	@FXML
	private Pagination ccsPagination;
	@FXML
	private Label ccsTotalCount;
	@FXML
	private TextField ccsJumpPage;
	@FXML
	private TextField secIdSearch;
	@FXML
	private Button btnSearch;

	@Inject
	private IAccountService accntService;
	@Inject
	protected IFundAccountService fundAccntService;
	@Inject
	private PortfolioAccountModel subAccMng;
	@Inject
	private IBaseApi iba;
	@Inject
	private MxAlert alert;

	/**
	 * Holds both the query criteria and the result rows; createTable sets its data list as the
	 * table's items, so whatever fills that list refreshes the table.
	 */
	private HisQueryPage<TradeRecord> pageCcs = new HisQueryPage<>();
	@FXML
    private TableView<TradeRecord> tableTradeRecord; //流水表格
    @FXML
    private TableColumn<TradeRecord, String> colRecordId; //主推编号
    @FXML
    private TableColumn<TradeRecord, String> colRecordDate; //记录日期
    @FXML
    private TableColumn<TradeRecord, String> colRecordTime; //记录时间
    @FXML
    private TableColumn<TradeRecord, String> colExtAccntId; //外部资金账号
    @FXML
    private TableColumn<TradeRecord, String> colExtSecAccntId; //外部证券账号 
    @FXML
    private TableColumn<TradeRecord, MxNode> colTradeType; //发生业务标志
    @FXML
    private TableColumn<TradeRecord, String> colSecId; //证券代码
    @FXML
    private TableColumn<TradeRecord, String> colSecName; //证券名称
    @FXML
    private TableColumn<TradeRecord, String> colComments; //业务或事件说明
    @FXML
    private TableColumn<TradeRecord, String> colBeginSecQty; //变更前证券余额
    @FXML
    private TableColumn<TradeRecord, String> colSecOccurQty; //证券发生数
    @FXML
    private TableColumn<TradeRecord, String> colSecBalance; //变更后证券余额
    @FXML
    private TableColumn<TradeRecord, String> colBeginAmt; //变更前资金余额
    @FXML
    private TableColumn<TradeRecord, String> colOccurAmt; //资金发生数
    @FXML
    private TableColumn<TradeRecord, String> colBalance; //变更后资金余额
    @FXML
    private TableColumn<TradeRecord, String> colAvail; //变更前资金可用余额
    @FXML
    private TableColumn<TradeRecord, String> colAdvisable; //变更后资金可用余额
    @FXML
    private TableColumn<TradeRecord, Number> colPrice; //成交价格
    @FXML
    private TableColumn<TradeRecord, Number> colQty; //成交数量
    @FXML
    private TableColumn<TradeRecord, Number> colAmount; //成交金额
    @FXML
    private TableColumn<TradeRecord, String> colExecId; //交易所成交编号
    @FXML
    private TableColumn<TradeRecord, String> colIndex; //序号
    
    /**
     * Raw value of the trade-type entry that is skipped both in the type label and in the
     * trade-type list sent with the query.
     */
    private final String ALL_SELECT_RAW = "0";
    
	@Inject
	private ITradeRecordHisService tradeRecordService;
	private static final Logger logger = LogManager.getLogger(TradeRecordHisQueryPart.class);
	/**
	 * Set by query(); rebuildPagi rebuilds the account and type filters only while this is true
	 * and then clears it, so page changes and refresh reuse the filters of the last search.
	 */
	private boolean changeExtAcc = false;
	/**
	 * Renders "investorId-name", or just the name when the investor id is empty, which is how the
	 * synthetic "全选" entry is shown.
	 */
	private StringConverter<Account> converter = new StringConverter<Account>()
	{
		@Override
		public String toString(Account accnt)
		{
			if (accnt.getInvestorId().isEmpty())
			{
				return accnt.getName();
			}
			else
				return new StringBuilder(accnt.getInvestorId() + "").append("-").append(accnt.getName()).toString();
		}

		@Override
		public Account fromString(String string)
		{
			return null;
		}
	};
	/**
	 * Set when a query returns no rows; the next non-empty result scrolls back to the first column
	 * once and clears it.
	 */
	boolean flag;

	@Inject
	private ExecutorService exe;
	@FXML
	private MenuItem ccsExcel;
    /**
     * Maps each column's fx:id to the record field name that the Excel writer uses for that
     * column.
     */
    private Map<String, String> reactMap = new HashMap<>();
	
	@FXML
    private void initialize()
    {
		pageCcs.setMarketGrp("CCS");
		initValue();
		
		// Attached after initValue, so page-model changes made while wiring the pagination
		// controls happen before any listener exists; afterwards every invalidation reruns the
		// query.
		pageCcs.changedProperty().addListener((InvalidationListener) ob -> queryAll());
		createTable();
		query();
		focusRefresh(tableTradeRecord);
    }

	private void initValue() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);

		// Default range is the last seven days up to today.
		LocalDate ldBegin = LocalDate.now().minusDays(7);
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);
		
		// The pattern admits only letters and digits in the security-id filter.
		secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
		secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				query();
				btnSearch.requestFocus();
			}
		});

		// The account combo must be filled before the type combo and the pagination, because
		// tabHide inside it may remove the tab.
		initCheckBoxAcc();
		initCheckBoxType();
		initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
	}

	private void initCheckBoxAcc() {
		try {
			// Loads the accounts for the current post; on failure the error is logged and alerted
			// on the FX thread, and the combo is still wired below with only the "全选" entry.
			ObservableList<Account> listAcc = accntService.getAccountListByPost(iba.getPostId());

			// Synthetic select-all entry, recognised everywhere by its empty investor id, so it is
			// never sent as a filter.
			Account account = new Account();
			account.setInvestorId("");
			account.setName("全选");
			ccmbAccnt.getItems().add(account);

			// tabHide sees the full list, including the external-asset accounts that the loop
			// below leaves out of the combo.
			tabHide(listAcc);
			for (Account acc : listAcc) {
				if(acc.isExternalAsset())
					continue;
				ccmbAccnt.getItems().add(acc);
			}
			ccmbAccnt.setConverter(converter);
		}
		catch (MException e) {
			Platform.runLater(() -> {
				logger.error("根据职位查询账户", e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
		}

		CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<>(ccmbAccnt);
		checkComboBoxModel.init();
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((Change<? extends Account> ob) -> {
			ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
			List<String> listAcc = FxUtils.newList();
			for (Account account : checkedItems) {
				if(account.getInvestorId().isEmpty())
					continue;
				listAcc.add(account.getInvestorId());
			}
			// List.toString gives "[A1, B2]"; removing the brackets leaves "A1, B2", the exact
			// form rebuildPagi splits on ", " to recover the checked ids.
			String accStr = listAcc.toString();
			lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
		});
		// Checking everything fires the listener above, so the label is filled before the first
		// query reads it.
		ccmbAccnt.getCheckModel().checkAll();

	}
	
	private void initCheckBoxType() {
		MxNode tradeNode = MxNodeFactory.create("trade_type", "1");
		// Orders the trade types by their raw value parsed as an int, so each raw must be numeric
		// or parseInt throws.
		List<MxNode> collect = tradeNode.getNodes().stream().sorted((o1, o2) -> {
			if (Integer.parseInt(o1.getRaw()) > Integer.parseInt(o2.getRaw())) {
				return 1;
			}
			return -1;
		}).collect(Collectors.toList());
		ccmbType.getItems().setAll(collect);

		CheckComboBoxModel<MxNode> checkComboBoxModel = new CheckComboBoxModel<>(ccmbType);
		checkComboBoxModel.init();
		ccmbType.getCheckModel().getCheckedItems().addListener((Change<? extends MxNode> ob) -> {
			ObservableList<MxNode> checkedItems = ccmbType.getCheckModel().getCheckedItems();
			List<String> listAcc = FxUtils.newList();
			for (MxNode account : checkedItems) {
				if(ALL_SELECT_RAW.equals(account.getRaw()))
					continue;
				// The label shows each type's display value, while rebuildPagi sends the raw
				// values.
				listAcc.add(account.getValue());
			}
			String accStr = listAcc.toString();
			lbType.setText(accStr.substring(1, accStr.length() - 1));
			lbType.setTooltip(new Tooltip(lbType.getText()));
		});
		ccmbType.getCheckModel().checkAll();
	}
	
	@FXML
	private void query() {
		// Clearing resets the page model before new criteria are set; the security id is read
		// here, so later paging keeps the id from the last search even if the text field changes.
		pageCcs.clear();
		changeExtAcc = true;
		pageCcs.setSecurityId(secIdSearch.getText());
		queryAll();
	}

	/**
	 * Target of the page model's change listener, so paging and page-size changes rerun the same
	 * CCS query.
	 */
	private void queryAll() {
		ccsQuery();
	}

	/**
	 * Gathers the market group of every account's exchange plus every sub fund account, and
	 * removes the CCS tab when none of them is "CCS".
	 */
	private void tabHide(ObservableList<Account> listAcc) {
		List<String> marketGrpList = FxUtils.newList();

		for (Account acct : listAcc) {
			marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
		}

		for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
			marketGrpList.add(acct.getMarketGrp());
		}

		if (!marketGrpList.contains("CCS")) {
			tabPane.getTabs().remove(ccsTab);
		}
	}

	private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
			HisQueryPage<?> pageModel) {
		// Page-size choices come from configuration with "20" as fallback; the numeric sort is
		// deferred to the FX thread, and "100" is chosen as the starting size.
		MxNode node = MxNodeFactory.createNew(MxConf.HIS_QUERY_PAGE_SIZE, "20");
		Platform.runLater(
				() -> node.getNodes().sort((o1, o2) -> Integer.parseInt(o1.getRaw()) - Integer.parseInt(o2.getRaw())));
		cmbSize.setItems(node.getNodes());
		cmbSize.setValue(node.getNode("100"));
		cmbSize.valueProperty().addListener((InvalidationListener) ob -> setPageSize(cmbSize, pageModel));

		// Accepts a positive integer without leading zeros, or a single "0".
		txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtJump.setOnAction(event -> txtJump.selectAll());
		txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText())) {
				// The field is one-based while the model is zero-based: typing 3 selects page
				// index 2. Leaving the field applies the same rule.
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});

		txtJump.focusedProperty().addListener((ob, old, now) -> {
			if (!now && !"".equals(txtJump.getText())) {
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});

		pagination.setPageCount(1);
		// Bidirectional bindings keep the Pagination control and the page model in step whichever
		// side changes.
		pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
		pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
		MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
	}

	/**
	 * A null selection is ignored; otherwise the raw value becomes the page size, e.g. "50" gives
	 * 50.
	 */
	private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
		if (cmbSize.getValue() != null) {
			int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
			pageModel.setPageSize(pageSize);
		}
	}

	/**
	 * Returns whether a query should run. Dates are sent as yyyyMMdd by stripping the dashes from
	 * the ISO text. The account and type filters are rebuilt only after query(); otherwise the
	 * lists stored by the last search are reused and checked again below.
	 */
	private boolean rebuildPagi(HisQueryPage<?> orderPage) {
		orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
		orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
		if (changeExtAcc) {
			changeExtAcc = false;
			List<String> listAcc = FxUtils.newList();
			List<Integer> tradeTypeList = new LinkedList<>();
			ObservableList<Account> accList = ccmbAccnt.getCheckModel().getCheckedItems();
			ObservableList<MxNode> typeList = ccmbType.getCheckModel().getCheckedItems();
			if (accList.size() > 0) {
				List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
				// Keeps the external account id of each fund account whose investor id was checked
				// and whose market group equals the page's, so the checked investor ids are
				// translated into that market's external accounts.
				fundAccntService.getAllFundAccountList().forEach(item -> {
					String marketGrp = orderPage.getMarketGrp();
					// Matches exactly against the ids in the label text, which holds the checked
					// investor ids joined by ", ".
					if (checkedIds.contains(item.getInvestId()) && marketGrp.equals(item.getMarketGrp())) {
						listAcc.add(item.getExtAccntId());
					}
				});
			}

			orderPage.setExtAccntIdList(listAcc);
			
			for (MxNode type : typeList) {
				if(ALL_SELECT_RAW.equals((type.getRaw())))
					continue;
				tradeTypeList.add(Integer.parseInt(type.getRaw()));
			}
			orderPage.setTradeTypeList(tradeTypeList);
			
			// No matching external account means nothing to query, so the caller resets the paging
			// display instead.
			if (listAcc.isEmpty()) {
				return false;
			}
		}

		if (orderPage.getExtAccntIdList().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Shows one page and a zero total when rebuildPagi rejects the query.
	 */
	private void ccsReset() {
		ccsPagination.setPageCount(1);
		ccsTotalCount.setText("0");
	}

	/**
	 * Each time the table gains focus it is redrawn on a later FX pulse so the cells show current
	 * property values.
	 */
	private void focusRefresh(TableView<? extends Object> table) {
		table.focusedProperty().addListener((ob, old, newV) -> {
			if (newV) {
				Platform.runLater(() -> {
					table.refresh();
				});
			}
		});
	}
 
	private void ccsQuery() {
		if (!rebuildPagi(pageCcs)) {
			ccsReset();
			return;
		}

		try {
			// The service works on pageCcs, whose data list the table displays; an error is logged
			// and alerted, and the scrolling below still runs.
			tradeRecordService.query(pageCcs);
		}
		catch (MException | Exception e) {
			Platform.runLater(() -> {
				logger.error("查询资券流水", e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
		}

		// An empty result scrolls to the first column and arms flag; the first non-empty result
		// after that scrolls to the first column once more, and every query returns to the first
		// row.
		if (pageCcs.getDataList().size() == 0) {
			flag = true;
			tableTradeRecord.scrollToColumnIndex(0);
		}
		else if(flag){
			tableTradeRecord.scrollToColumnIndex(0);		
			flag = false;
		}

		tableTradeRecord.scrollTo(0);
	}
	
    /**
     * Binds each column to a TradeRecord property and registers the column id with the field name
     * the Excel export uses; the price and amount columns get three-decimal PriceCell rendering.
     */
    private void createTable() 
	{
        colRecordId.setCellValueFactory(data -> data.getValue().recordIdProperty());
        reactMap.put(colRecordId.getId(), "RecordId");
        
        colRecordDate.setCellValueFactory(data -> data.getValue().recordDateProperty());
        reactMap.put(colRecordDate.getId(), "RecordDate");
        
        colRecordTime.setCellValueFactory(data -> data.getValue().recordTimeProperty());
        reactMap.put(colRecordTime.getId(), "RecordTime");
        
        colExtAccntId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        reactMap.put(colExtAccntId.getId(), "InvestorId");
        
        colExtSecAccntId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        reactMap.put(colExtSecAccntId.getId(), "InverstorSecId");
        
        colTradeType.setCellValueFactory(data -> data.getValue().tradeTypeProperty());
        reactMap.put(colTradeType.getId(), "ExTradeType");
        
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        reactMap.put(colSecId.getId(), "SecId");
        
        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        reactMap.put(colSecName.getId(), "SecName");
        
        colComments.setCellValueFactory(data -> data.getValue().commentsProperty());
        reactMap.put(colComments.getId(), "Comments");
        
        colBeginSecQty.setCellValueFactory(data -> data.getValue().beginSecQtyProperty());
        reactMap.put(colBeginSecQty.getId(), "BeginSecQty");
        
        colSecOccurQty.setCellValueFactory(data -> data.getValue().secOccurQtyProperty());
        reactMap.put(colSecOccurQty.getId(), "SecOccurQty");
        
        colSecBalance.setCellValueFactory(data -> data.getValue().secBalanceProperty());
        reactMap.put(colSecBalance.getId(), "SecBalance");
        
        colBeginAmt.setCellValueFactory(data -> data.getValue().beginAmtProperty());
        reactMap.put(colBeginAmt.getId(), "BeginAmt");
        
        colOccurAmt.setCellValueFactory(data -> data.getValue().occurAmtProperty());
        reactMap.put(colOccurAmt.getId(), "OccurAmt");
        
        colBalance.setCellValueFactory(data -> data.getValue().balanceProperty());
        reactMap.put(colBalance.getId(), "Balance");
        
        colAvail.setCellValueFactory(data -> data.getValue().availProperty());
        reactMap.put(colAvail.getId(), "Avail");
        
        colAdvisable.setCellValueFactory(data -> data.getValue().advisableProperty());
        reactMap.put(colAdvisable.getId(), "Advisable");
        
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        reactMap.put(colPrice.getId(), "Price");
        colPrice.setCellFactory(p -> new PriceCell());
        
        colQty.setCellValueFactory(data -> data.getValue().qtyProperty());
        reactMap.put(colQty.getId(), "Qty");
        
        colAmount.setCellValueFactory(data -> data.getValue().amountProperty());
        reactMap.put(colAmount.getId(), "Amount");
        colAmount.setCellFactory(p -> new PriceCell());
        
        colExecId.setCellValueFactory(data -> data.getValue().execIdProperty());
        reactMap.put(colExecId.getId(), "ExecId");
        
        TableUtils.isAuto(colIndex);
        colIndex.setSortable(false);
        
        // Binding the page model's own list means query results appear without copying rows.
        tableTradeRecord.setItems(pageCcs.getDataList());
        tableTradeRecord.setPlaceholder(new Label());
        
        TableUtils.orgnizeClmWidth(tableTradeRecord); // 设置列宽
        
    }
    
    @FXML
    private void copy() 
	{
    	TableUtils.copyContentWithTwoHead(tableTradeRecord, 0, 0);
    	
    }

    /**
     * Reruns the query with the current page and the last search's filters and security id, but
     * rereads the dates from the pickers.
     */
    @FXML
    private void refresh() {
    	ccsQuery();
    }
    
    /**
     * A null file means the save dialog was cancelled. The menu item stays disabled while the
     * export runs in the background and is re-enabled on the FX thread whether writing succeeds or
     * fails.
     */
    @FXML
    private void exportExcel() {
    	try {
			File file = ExcelUtils.saveFile("资券流水查询");
			if (file == null)
				return;

			ccsExcel.setDisable(true);
			exe.execute(()-> {
				try {
					// Fetches every row matching pageCcs's criteria, not only the visible page,
					// and writes them using the table's columns and reactMap.
					HisQueryPage<TradeRecord> pageSO = tradeRecordService.getAllCcsData(pageCcs);
		
					ExcelUtils.writeHisTwoHeadExcel(tableTradeRecord, pageSO.getDataList(), reactMap, file);
					Platform.runLater(() -> {ccsExcel.setDisable(false);
					});
				} catch (Exception | MException e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() ->{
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
     * Shows numbers with three decimals; rows without a backing record are left as the superclass
     * drew them.
     */
    private class PriceCell extends DoubleTableCell<TradeRecord> 
    {
        int scale = 3;

        @Override 
        public void updateItem(@SuppressWarnings({ "unchecked", "rawtypes" })
        		Number item, boolean empty) 
        {
            super.updateItem(item, empty);
            if (!empty) {
	            if (this.getTableRow() == null || this.getTableRow().getItem() == null) return;
	            setText(StringUtils.toStr(item.doubleValue(), this.scale));
            }
        }
	
    }

	
}

/*
 * Drives a JavaFX screen that queries historical monthly position reports for one product and
 * shows them in a table, with copy and Excel export. Startup formats the date pickers, loads the
 * products and wires listeners: picking a product loads its month report dates, and picking one of
 * those dates moves the begin and end pickers. The search button sets a flag so that the next
 * query rebuilds the product id list, while refresh reuses the old one. Queries and Excel writing
 * run on the injected executor, and their UI updates go back to the FX thread through
 * Platform.runLater. The table displays the service's own list, which the service refills and
 * close() clears.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Product;
import cms.tmx.entity.trade.MonthReport;
import cms.tmx.entity.trade.MonthReportDate;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.IMonthReportHisService;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class MonthReportHisQueryPart extends MxPart {

	/**
	 * Display pattern for both date pickers; the column headers use the separate slash pattern
	 * held in formatter instead.
	 */
	private static String FORMAT = "yyyy-MM-dd";
	
    @FXML
    private Tab ccsTab;
    @FXML
    private TabPane tabPane;
    
    @FXML
    private ComboBox<MonthReportDate> cmbMonth;
    @FXML
    private DatePicker beginDateText;
    @FXML
    private DatePicker endDateText;
    @FXML
    private ComboBox<MxNode> btnDimension;
    @FXML
    private ComboBox<Product> ccmbProduct;
    @FXML
    private CheckComboBox<Portfolio> ccmbPort;
    @FXML
    private Label lbProduct;
    @FXML
    private Label lbPort;
    @FXML
    private GridPane gridDimen;
    @FXML
    private GridPane gridAcct;
    @FXML
    private GridPane gridPort;
    @FXML
    private Button btnSearch;

    @Inject
    private PortfolioAccountModel subAccMng;
    @Inject
    private MxAlert alert;
    
    @FXML
    private TableView<MonthReport> tableMonthReport;
    @FXML
    private TableColumn<MonthReport, String> colIndex;
    @FXML
    private TableColumn<MonthReport, String> colSecId;
    @FXML
    private TableColumn<MonthReport, String> colSecName;
    @FXML
    private TableColumn<MonthReport, String> colMonth;
    @FXML
    private TableColumn<MonthReport, Number> colDividendVolume;
    @FXML
    private TableColumn<MonthReport, Number> colBuyVolume;
    @FXML
    private TableColumn<MonthReport, Number> colBuyAmt;
    @FXML
    private TableColumn<MonthReport, Number> colSellVolume;
    @FXML
    private TableColumn<MonthReport, Number> colSellAmt;
    @FXML
    private TableColumn<MonthReport, Number> colPreTotalVolume;
    @FXML
    private TableColumn<MonthReport, Number> colPreHoldCostAmt;
    @FXML
    private TableColumn<MonthReport, Number> colClosingCostAmt;
    @FXML
    private TableColumn<MonthReport, Number> colInvestIncome;
    @FXML
    private TableColumn<MonthReport, Number> colOtherComprehensiveIncome ;
    @FXML
    private TableColumn<MonthReport, Number> colLastTotalVolume;
    @FXML
    private TableColumn<MonthReport, Number> colLastHoldCostAmt;
    @FXML
    private TableColumn<MonthReport, Number> colPreTotalProfit;
    @FXML
    private TableColumn<MonthReport, Number> colPreTotalAdjustProfit;
    @FXML
    private TableColumn<MonthReport, Number> colClosePrice;
    @FXML
    private TableColumn<MonthReport, Number> colTotalCapitalization;
    @FXML
    private TableColumn<MonthReport, Number> colDeltaProfit;
    @FXML
    private TableColumn<MonthReport, Number> colLastTotalProfit;
    @FXML
    private TableColumn<MonthReport, String> colBegin;
    @FXML
    private TableColumn<MonthReport, String> colEnd;
    
    @Inject
    private IMonthReportHisService monthReportService;
    
    private static final Logger logger = LogManager.getLogger(MonthReportHisQueryPart.class);
    
	// 外部账户改变
	private boolean changeExtAcc = false;
	// 复制表格时对应表头
	private Map<String, String> reactMap = new HashMap<String, String>();
    @Inject
    private ProductMngServiceImpl productMng;
    @Inject
    private IBaseApi iba;
    /**
     * Latest month-date list. It is replaced wholesale, both by productChange on the FX thread and
     * by the background query task, and then handed to cmbMonth as its items.
     */
    private ObservableList<MonthReportDate> monthList = FxUtils.newList();
    /**
     * Market group passed to monthReportService.query; initialize sets it to "CCS", the same
     * literal used for the month-date lookups.
     */
    private String marketGrp;
    
    /**
     * Product ids for the last search. It stays null until query() has run once, so refresh()
     * finds nothing to search before then; only rebuildPagi rebuilds it.
     */
    private List<String> productIdList;
    /**
     * Pattern for the two date column headers, so 2024-03-15 shows as 2024/03/15.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * On product selection, shows the product id in lbProduct and reloads its month dates. The
     * label text is the list's toString with the brackets cut off, so [P01] becomes P01 and an
     * empty id gives an empty label. Selecting the last entry of the returned list fires
     * monthChange, which moves the date pickers.
     */
    private ChangeListener<Product> productChange = (ob, old, newV) -> {
	    	Product product = newV;
	    	List<String> listProduct = FxUtils.newList();
	    	if (!product.getId().isEmpty()) {
	    		listProduct.add(product.getId());
	    	}
	    	String proStr = listProduct.toString();
	    	lbProduct.setText(proStr.substring(1, proStr.length() - 1));
	    	lbProduct.setTooltip(new Tooltip(lbProduct.getText()));

	    	// 更新月份信息 
	    	cmbMonth.setItems(null);
	    	// The items were cleared just above, so a product with an empty id leaves the month
	    	// box empty instead of showing the previous product's dates.
	    	if (!product.getId().isEmpty()) {
		    	try {
		    		monthList = monthReportService.queryHisMonthReportDate(
		    				"CCS", listProduct, 0);
					cmbMonth.setItems(monthList);
					if (monthList.size()>0) cmbMonth.setValue(monthList.get(monthList.size()-1));
				} catch (MException e) {
					logger.error("查询月报结转日", e);
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				}
	    	}
    };
    /**
     * Keeps the date pickers in step with the chosen month date; see setNewDate for the rules.
     */
    private ChangeListener<MonthReportDate> monthChange = (ob, old, newV) -> {
    	setNewDate(newV);
    };
    /**
     * Shows each product as id-name, for example P01-Name. Text is never turned back into a
     * Product, because fromString always returns null.
     */
    private StringConverter<Product> converter = new StringConverter<Product>() {

		@Override
		public String toString(Product product) {
			return new StringBuilder(String.valueOf(product.getId())).append("-").append(product.getName()).toString();
		}

		@Override
		public Product fromString(String string) {
			return null;
		}
	};
	@Inject
	private ExecutorService exe;
	@FXML
	private MenuItem ccsExcel;
	
	
	/**
	 * Called after FXML injection. marketGrp is set first, before initValue selects a product and
	 * wires the listeners that lead to queries.
	 */
	@FXML
	private void initialize() {
		marketGrp = "CCS";
		initValue();
		createTable();
		focusRefresh(tableMonthReport);
	}
	
	/**
	 * Detaches the two value listeners so that later selection changes no longer call the service,
	 * then empties the shared service list that backs the table.
	 */
	@PreDestroy
	private void close() {
		ccmbProduct.valueProperty().removeListener(productChange);
		cmbMonth.valueProperty().removeListener(monthChange);
		monthReportService.getList().clear();
	}

	private void initValue() {
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		beginDateText.setEditable(false);
		beginDateText.getEditor().setDisable(false);
		// The begin picker is disabled as a whole, so its value changes only through setNewDate.
		// The end picker stays usable, but its text editor is disabled, so a date can only be
		// picked from its calendar.
		beginDateText.setDisable(true);
		endDateText.setEditable(false);
		endDateText.getEditor().setDisable(true);
		
		// Default range runs from yesterday back to the first day of that month. For example, if
		// yesterday is 2024-03-15, begin is 2024-03-15 minus 14 days, which is 2024-03-01.
		LocalDate ldEnd = LocalDate.now().minusDays(1);
		endDateText.setValue(ldEnd);
		LocalDate ldBegin = ldEnd.minusDays(ldEnd.getDayOfMonth()-1);
		beginDateText.setValue(ldBegin);
		
		// Headers show the end date and the day after it, for example 2024/03/15 and 2024/03/16;
		// ccsQuery sets them the same way on each search.
		colBegin.setText(ldEnd.format(formatter));
		colEnd.setText(ldEnd.plusDays(1).format(formatter));
	    // Disables calendar days after yesterday or before the current begin date, so the end date
	    // can only be picked within begin to yesterday. Nothing is disabled while begin is null.
	    final Callback<DatePicker, DateCell> dayCellFactoryEnd = new Callback<DatePicker, DateCell>() {
	            @Override
	            public DateCell call(final DatePicker datePicker) {
	                return new DateCell() {
	                    @Override
	                    public void updateItem(final LocalDate item, final boolean empty) {
	                        super.updateItem(item, empty);
	                        if (beginDateText.getValue() == null)  return;
	                        final LocalDate start = beginDateText.getValue();
	                        final LocalDate today = LocalDate.now().minusDays(1);
	                        if (item.isAfter(today) || item.isBefore(start)) {
	                            setDisable(true);
	                        }
	                    }
	                };
	            }
	    };
	    endDateText.setDayCellFactory(dayCellFactoryEnd);
	    
		// Dimension options come from the node factory. The listener shows gridAcct when the
		// selected node's raw value is "3" and gridPort for any other value.
		MxNode node = MxNodeFactory.create("query_dimension_clearrecord","3");
		btnDimension.setItems(node.getNodes());
		gridDimen.getChildren().clear();
		btnDimension.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
			if ("3".equals(now.getRaw())) {
				gridDimen.getChildren().setAll(gridAcct);
			} else {
				gridDimen.getChildren().setAll(gridPort);
			}
		});
		// Selecting the node fires the listener above. The box is then locked, so the dimension
		// stays fixed, and ccsQuery reads its raw value.
		btnDimension.setValue(node);
		btnDimension.setDisable(true);
		initCheckBoxProduct();
	}

	/**
	 * Loads the party's products. monthChange is attached before the first product is selected,
	 * because that selection fires productChange, which sets cmbMonth and must reach setNewDate.
	 * The list must not be empty, because of get(0). A failed lookup is logged and shown as an
	 * alert, and the combo box stays empty.
	 */
	private void initCheckBoxProduct() {
		try {
			List<Product> productList = productMng.getProducts(iba.getPartyId());
			cmbMonth.valueProperty().addListener(monthChange);
			ccmbProduct.getItems().addAll(productList);
			ccmbProduct.valueProperty().addListener(productChange);
			ccmbProduct.setValue(productList.get(0));
			ccmbProduct.setConverter(converter);
		
		} catch (MException e) {
			Platform.runLater(() -> {
				logger.error("根据机构ID查询账户", e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			
		}
		
	}
	
	/**
	 * Fills the portfolio check box with a leading entry whose id is empty, followed by the
	 * model's portfolios. lbPort lists the names of all checked entries except the empty-id one,
	 * and checkAll at the end fires that listener.
	 */
	private void initCheckBoxPort() {
	    List<Portfolio> listPort = subAccMng.getPortfolios();
	    Portfolio portfolio = new Portfolio();
	    portfolio.setId("");
	    portfolio.setName("全选");
	    ccmbPort.getItems().add(portfolio);
	    ccmbPort.getItems().addAll(listPort);
	    CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<Portfolio>(ccmbPort);
	    checkComboBoxModel.init();
	    ccmbPort.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
	    		ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
	    		List<String> listAcc = FxUtils.newList();
	    		for (Portfolio account : checkedItems)
	    			if (!account.getId().isEmpty()) 
	    				listAcc.add(account.getName());
	    		String accStr = listAcc.toString();
	    		lbPort.setText(accStr.substring(1,accStr.length()-1));
	    		lbPort.setTooltip(new Tooltip(lbPort.getText()));
	    });
	    ccmbPort.getCheckModel().checkAll();
	}
	
	
	
	/**
	 * Search button handler. Setting changeExtAcc makes the next rebuildPagi rebuild productIdList
	 * from the current product, whereas refresh() reuses the last list.
	 */
	@FXML
	private void query() throws MException {
		changeExtAcc = true;
	    // 查询
	    queryAll();
	}
	
	private void queryAll() {
		ccsQuery();
	}

	/**
	 * Returns whether there is a product id to search for. productIdList is replaced with the
	 * selected product's id only when changeExtAcc is set (it is then cleared) and the dimension
	 * is "3"; otherwise the previous list is kept. For example, searching with a product whose id
	 * is empty gives an empty list and false, so ccsQuery returns without querying.
	 */
	private boolean rebuildPagi(String dimension) {
		
		if (changeExtAcc) {
			changeExtAcc = false;
			
			if ("3".equals(dimension)) {
				productIdList = FxUtils.newList();
				Product product = ccmbProduct.getValue();
				if (!product.getId().isEmpty())  productIdList.add(product.getId());
			}
			
		}
		if (productIdList != null && !productIdList.isEmpty()) return true;
		return false;
	}

	/* 获得焦点时刷新表格 */
	private void focusRefresh(TableView<?> table) {
		// Re-renders the table whenever it gains focus. The refresh is deferred with runLater so
		// that it runs after the focus change has been handled.
		table.focusedProperty().addListener((ob, old, newV) -> {
			if (newV) Platform.runLater(() -> table.refresh());
		});
	}
	
	/**
	 * Moves the pickers to the period after the chosen month date. getEndDate is read as yyyyMMdd,
	 * so 20240131 becomes 2024-01-31 and begin becomes 2024-02-01. Begin and end are capped at
	 * yesterday, and an end before begin is reset to yesterday: with yesterday 2024-02-20 and end
	 * 2024-01-15, end becomes 2024-02-20. A null date, as when the month box is cleared, changes
	 * nothing.
	 */
	private void setNewDate(MonthReportDate monthReportDate) {
		if (monthReportDate == null)  return;
		String year = monthReportDate.getEndDate().substring(0,4);
		String month = monthReportDate.getEndDate().substring(4,6);
		String day = monthReportDate.getEndDate().substring(6);
		String date = new StringBuilder(year).append("-").append(month).append("-").append(day).toString();
		LocalDate lastEnd = LocalDate.parse(date);
		LocalDate beginDate = lastEnd.plusDays(1);
		LocalDate endDate = endDateText.getValue();
		if (beginDate.isAfter(LocalDate.now().minusDays(1)))  beginDate = LocalDate.now().minusDays(1);
		if (endDate.isAfter(LocalDate.now().minusDays(1)))  endDate = LocalDate.now().minusDays(1);
		if (endDate.isBefore(beginDate))  endDate = LocalDate.now().minusDays(1);
		beginDateText.setValue(beginDate);
		endDateText.setValue(endDate);
	}
	
	/**
	 * Runs a search for the selected dimension over the picker range, then reloads the month dates
	 * for the selected product. The dates are sent as yyyyMMdd by stripping the dashes from their
	 * ISO text, so 2024-03-15 becomes 20240315. The headers are set on the FX thread before the
	 * task starts. The query and month lookup run on the executor, while the month box update and
	 * scrolling are posted back with runLater. Any failure is logged and shown as an alert.
	 */
	private void ccsQuery() {
		// 按维度查询
		String dimension = btnDimension.getValue().getRaw();
		if (!rebuildPagi(dimension)) return;
	    String beginDate = beginDateText.getValue().toString().replaceAll("-", "");
	    String endDate = endDateText.getValue().toString().replaceAll("-", "");
	    // localBegin holds the end picker's value, so the headers show the end date and the day
	    // after it.
	    LocalDate localBegin = LocalDate.parse(endDateText.getValue().toString());
		colBegin.setText(localBegin.format(formatter));
		colEnd.setText(localBegin.plusDays(1).format(formatter));
	    exe.execute(() -> {
		    try {
				// 查询
				monthReportService.query(dimension, beginDate, endDate, 
						marketGrp, productIdList, 0);
		    	// 查询月份
		    	Product product = ccmbProduct.getValue();
		    	if (!product.getId().isEmpty()) {
			    	List<String> listProduct = Arrays.asList(product.getId());
			    	monthList = monthReportService.queryHisMonthReportDate(
			    			"CCS", listProduct, 0);
			    	Platform.runLater(() -> {
					    this.cmbMonth.setItems(monthList);
						// With an empty result the table scrolls back to its first column; in
						// every case it then scrolls to the first row.
						if (this.tableMonthReport.getItems()!=null 
								&& this.tableMonthReport.getItems().size() == 0)
							this.tableMonthReport.scrollToColumnIndex(0);
					    this.tableMonthReport.scrollTo(0);
			    	});
		    	}
			} catch (Exception | MException e) {
				logger.error("查询月报，更新结转日", e);
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
	    });
	}
	
	/**
	 * Binds each column to its MonthReport property: volumes use NumberTableCell, amounts and
	 * profits use DoubleTableCell, and close price uses PriceCell. reactMap links each column's id
	 * to the header key that copy and Excel export use, so a new column needs an entry here to be
	 * mapped.
	 */
	private void createTable() {
		// 表格
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		reactMap.put(colSecId.getId(), "SecId");
		reactMap.put(colSecName.getId(), "SecName");
		colMonth.setCellValueFactory(data -> data.getValue().monthProperty());
		colDividendVolume.setCellValueFactory(data -> data.getValue().dividendVolumeProperty());
		colDividendVolume.setCellFactory(column -> new NumberTableCell());
		colBuyVolume.setCellValueFactory(data -> data.getValue().buyVolumeProperty());
		colBuyVolume.setCellFactory(column -> new NumberTableCell());
		colBuyAmt.setCellValueFactory(data -> data.getValue().buyAmtProperty());
		colBuyAmt.setCellFactory(column -> new DoubleTableCell());
		colSellVolume.setCellValueFactory(data -> data.getValue().sellVolumeProperty());
		colSellVolume.setCellFactory(column -> new NumberTableCell());
		colSellAmt.setCellValueFactory(data -> data.getValue().sellAmtProperty());
		colSellAmt.setCellFactory(column -> new DoubleTableCell());
		colPreTotalVolume.setCellValueFactory(data -> data.getValue().preTotalVolumeProperty());
		colPreTotalVolume.setCellFactory(column -> new NumberTableCell());
		colPreHoldCostAmt.setCellValueFactory(data -> data.getValue().preHoldCostAmtProperty());
		colPreHoldCostAmt.setCellFactory(column -> new DoubleTableCell());
		colClosingCostAmt.setCellValueFactory(data -> data.getValue().closingCostAmtProperty());
		colClosingCostAmt.setCellFactory(column -> new DoubleTableCell());
		colInvestIncome.setCellValueFactory(data -> data.getValue().investIncomeProperty());
		colInvestIncome.setCellFactory(column -> new DoubleTableCell());
		colOtherComprehensiveIncome.setCellValueFactory(data -> data.getValue().otherComprehensiveIncomeProperty());
		colOtherComprehensiveIncome.setCellFactory(column -> new DoubleTableCell());
		colLastTotalVolume.setCellValueFactory(data -> data.getValue().lastTotalVolumeProperty());
		colLastTotalVolume.setCellFactory(column -> new NumberTableCell());
		colLastHoldCostAmt.setCellValueFactory(data -> data.getValue().lastHoldCostAmtProperty());
		colLastHoldCostAmt.setCellFactory(column -> new DoubleTableCell());
		colPreTotalProfit.setCellValueFactory(data -> data.getValue().preTotalProfitProperty());
		colPreTotalProfit.setCellFactory(column -> new DoubleTableCell());
		colPreTotalAdjustProfit.setCellValueFactory(data -> data.getValue().preTotalAdjustProfitProperty());
		colPreTotalAdjustProfit.setCellFactory(column -> new DoubleTableCell());
		colClosePrice.setCellValueFactory(data -> data.getValue().closePriceProperty());
		colClosePrice.setCellFactory(column -> new PriceCell());
		colTotalCapitalization.setCellValueFactory(data -> data.getValue().totalCapitalizationProperty());
		colTotalCapitalization.setCellFactory(column -> new DoubleTableCell());
		colDeltaProfit.setCellValueFactory(data -> data.getValue().deltaProfitProperty());
		colDeltaProfit.setCellFactory(column -> new DoubleTableCell());
		colLastTotalProfit.setCellValueFactory(data -> data.getValue().lastTotalProfitProperty());
		colLastTotalProfit.setCellFactory(column -> new DoubleTableCell());
		
		reactMap.put(colMonth.getId(), "Month");
		reactMap.put(colDividendVolume.getId(), "DividendVolume");
		reactMap.put(colBuyVolume.getId(), "BuyVolume");
		reactMap.put(colBuyAmt.getId(), "BuyAmt");
		reactMap.put(colSellVolume.getId(), "SellVolume");
		reactMap.put(colSellAmt.getId(), "SellAmt");
		reactMap.put(colPreTotalVolume.getId(), "PreTotalVolume");
		reactMap.put(colPreHoldCostAmt.getId(), "PreHoldCostAmt");
		reactMap.put(colClosingCostAmt.getId(), "ClosingCostAmt");
		reactMap.put(colInvestIncome.getId(), "InvestIncome");
		reactMap.put(colOtherComprehensiveIncome.getId(), "OtherComprehensiveIncome");
		reactMap.put(colLastTotalVolume.getId(), "LastTotalVolume");
		reactMap.put(colLastHoldCostAmt.getId(), "LastHoldCostAmt");
		reactMap.put(colPreTotalProfit.getId(), "PreTotalProfit");
		reactMap.put(colPreTotalAdjustProfit.getId(), "PreTotalAdjustProfit");
		reactMap.put(colClosePrice.getId(), "ClosePrice");
		reactMap.put(colTotalCapitalization.getId(), "TotalCapitalization");
		reactMap.put(colDeltaProfit.getId(), "DeltaProfit");
		reactMap.put(colLastTotalProfit.getId(), "LastTotalProfit");
		
		TableUtils.isAuto(colIndex);
		colIndex.setSortable(false);
		// The table shows the service's list directly, so rows appear when the service fills it
		// and vanish when close() clears it. The empty Label placeholder shows nothing when there
		// are no rows.
		tableMonthReport.setItems(monthReportService.getList());
		tableMonthReport.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableMonthReport);
	}
	
	/**
	 * Copies the table rows with both header levels, looking up the column keys in reactMap.
	 */
	@FXML
	private void copy() {
		TableUtils.copyContentWithTwoHeadList(tableMonthReport, monthReportService.getList(), reactMap);
	}

	/**
	 * Re-runs the last search without setting changeExtAcc, so the product ids from the previous
	 * query() are reused even if the product box has changed since.
	 */
	@FXML
	private void refresh() {
		ccsQuery();
	}
	
    /**
     * Asks for a target file, then writes the table on the executor. The menu item is disabled
     * while the file is written and is re-enabled on the FX thread on success or failure. A null
     * file from the dialog means nothing is exported.
     */
    @FXML
    private void exportExcel() {
    	try {
	    	File file = ExcelUtils.saveFile("月报");
	    	if (file == null) return;
	    	ccsExcel.setDisable(true);
			exe.execute(() -> {
				try {
					ExcelUtils.writeHisTwoHeadExcel(tableMonthReport, monthReportService.getList(), reactMap, file);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception e1) {
					logger.error("导出EXCEL异常", e1);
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
     * Close price cell. After the base cell renders, any row that holds an item gets its text
     * rewritten to three decimal places through StringUtils.toStr.
     */
    @SuppressWarnings("rawtypes")
	private class PriceCell extends DoubleTableCell<MonthReport> {
    	int scale = 3;
    	
    	@Override
    	public void updateItem(Number item, boolean empty) {
    		super.updateItem(item, empty);

    		if (!empty) {
    			// Cells of empty or unattached rows keep whatever text the base class set.
    			if (getTableRow() == null || getTableRow().getItem() == null) return;
                setText(StringUtils.toStr(item.doubleValue(), scale));
    		}
    	}
    }

}

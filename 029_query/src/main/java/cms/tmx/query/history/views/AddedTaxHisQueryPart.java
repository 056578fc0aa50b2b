/*
 * A JavaFX controller for a historical value-added-tax month report under market group "CCS". On
 * startup it fixes the dimension to "3", loads the party's products and selects the first one.
 * Selecting a product reloads the carried-over month list and picks its last entry, and that month
 * sets the begin and end date pickers. The query button and refresh both run a background query on
 * the injected executor. The table is bound to the service's tax list, which copy and Excel export
 * read together with reactMap, and close clears it.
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
import javafx.scene.control.TableColumn.CellDataFeatures;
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

public class AddedTaxHisQueryPart extends MxPart {
	/**
	 * Display pattern shared by both date pickers; ccsQuery later rebuilds yyyyMMdd strings from
	 * LocalDate.toString, not from this pattern.
	 */
	private static String FORMAT = "yyyy-MM-dd";

	@FXML
	private Tab ccsTab;

	@FXML
	private TabPane tabPane;

	@FXML
	// 结转月份
	private ComboBox<MonthReportDate> cmbMonth;

	@FXML
	// 月报开始日期
	private DatePicker beginDateText;

	@FXML
	// 月报结束日期
	private DatePicker endDateText;

	/**
	 * 统计口径
	 */
	@FXML
	private ComboBox<MxNode> btnDimension;
	/**
	 * 产品代码
	 */
	@FXML
	private ComboBox<Product> ccmbProduct;
	/**
	 * 投资组合
	 */
	@FXML
	private CheckComboBox<Portfolio> ccmbPort;

	@FXML
	// Product 产品
	private Label lbProduct;
	@FXML
	private Label lbPort;
	@FXML
	// 统计口径面板
	private GridPane gridDimen;
	@FXML
	// Product 产品
	private GridPane gridAcct;

	@FXML
	// 投资组合
	private GridPane gridPort;

	@FXML
	// 查询按钮
	private Button btnSearch;

	@Inject
	private PortfolioAccountModel subAccMng;

	@Inject
	private MxAlert alert;

	// 月报表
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
	private TableColumn<MonthReport, Number> colAddedTax;
	@FXML
	private TableColumn<MonthReport, Number> colLastTotalVolume;
	@FXML
	private TableColumn<MonthReport, Number> colLastHoldCostAmt;

	@Inject
	private IMonthReportHisService monthReportService;

	private static final Logger logger = LogManager.getLogger(AddedTaxHisQueryPart.class);

	// 资金账号 或 组合 是否改变
	private boolean changeExtAcc = false;

	// 表格中文字段 排序对应枚举类型(公共)
	private Map<String, String> reactMap = new HashMap<String, String>();

	@Inject
	private ProductMngServiceImpl productMng;
	@Inject
	private IBaseApi iba;

	/**
	 * Holds the latest carried-over month list; it is replaced by productChange on the FX thread
	 * and by the background task in ccsQuery, then handed to cmbMonth.
	 */
	private ObservableList<MonthReportDate> monthList = FxUtils.newList();

	// 市场分组
	private String marketGrp;

	/**
	 * Product ids sent with each query; rebuilt only by rebuildPagi after a query-button press, so
	 * a refresh reuses the last list.
	 */
	private List<String> productIdList;

	/**
	 * Runs on every product selection, including the first one set in initCheckBoxProduct; it
	 * reads getId() from the new value directly.
	 */
	private ChangeListener<Product> productChange = (observable, oldValue, newValue) -> {
		Product product = newValue;

		// Holds at most one id; an empty id yields an empty list and so an empty label.
		List<String> listProduct = FxUtils.newList();
		if (!product.getId().isEmpty()) {
			listProduct.add(product.getId());
		}

		// List.toString gives "[P01]", and dropping the first and last characters leaves "P01"; an
		// empty list gives "[]" and so an empty label.
		String proStr = listProduct.toString();
		lbProduct.setText(proStr.substring(1, proStr.length() - 1));
		lbProduct.setTooltip(new Tooltip(lbProduct.getText()));

		// 针对产品代码重新查询月报
		cmbMonth.setItems(null);
		// cmbMonth was just cleared above, so a product with an empty id leaves the month combo
		// empty and the date pickers unchanged.
		if (!product.getId().isEmpty()) {
			try {
				this.monthList = this.monthReportService.queryHisMonthReportDate("CCS", listProduct, 1);
				cmbMonth.setItems(this.monthList);
				// Selecting the last month fires monthChange, which moves the date pickers to the
				// range after that month's end date; an empty list selects nothing.
				if (this.monthList.size() > 0) {
					cmbMonth.setValue(this.monthList.get(this.monthList.size() - 1));
				}
			} catch (MException e) {
				logger.error("查询月报结转日", e);
				this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		}
	};
	/**
	 * Forwards every month selection to setNewDate, which ignores a null selection.
	 */
	private ChangeListener<MonthReportDate> monthChange = (observable, oldValue, newValue) -> setNewDate(newValue);

	/**
	 * Shows a product as "id-name"; fromString returns null, so no text maps back to a product.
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

	/**
	 * initialize must set marketGrp first, because initValue can already fire productChange.
	 * createTable then binds the table to the service list.
	 */
	@FXML
	private void initialize() {
		this.marketGrp = "CCS";
		// Init Value
		initValue();
		// Table 设置值
		createTable(); 
		focusRefresh(tableMonthReport);
	}

	/**
	 * Detaches both listeners and clears the service's tax list, so the table's backing data is
	 * emptied when this part is destroyed.
	 */
	@PreDestroy
	private void close() {
		this.ccmbProduct.valueProperty().removeListener(this.productChange);
		this.cmbMonth.valueProperty().removeListener(this.monthChange);
		this.monthReportService.getTaxList().clear();
	}

	/**
	 * Sets up the date pickers, the fixed dimension and the product list; the product list is
	 * loaded last, after the pickers already hold values.
	 */
	private void initValue() {
		DatePickerUtils.setFormat(this.beginDateText, FORMAT);
		DatePickerUtils.setFormat(this.endDateText, FORMAT);

		// The begin picker is disabled outright, so only month selection sets it, while the end
		// picker stays usable with its text editor disabled.
		this.beginDateText.setEditable(false);
		this.beginDateText.getEditor().setDisable(false);
		this.beginDateText.setDisable(true);
		this.endDateText.setEditable(false);
		this.endDateText.getEditor().setDisable(true);

		// The end defaults to yesterday, and the begin defaults to the first day of yesterday's
		// month: if yesterday is the 17th, 17 - 1 = 16 days are subtracted, giving the 1st.
		LocalDate ldEnd = LocalDate.now().minusDays(1);
		this.endDateText.setValue(ldEnd);
		LocalDate ldBegin = ldEnd.minusDays(ldEnd.getDayOfMonth() - 1);
		this.beginDateText.setValue(ldBegin);

		// Greys out end-date cells after yesterday or before the current begin date, so a range
		// chosen in the popup is never reversed and never reaches today.
		Callback<DatePicker, DateCell> dayCellFactoryEnd = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);

						// A cell built while the begin date is null keeps all days enabled.
						if (AddedTaxHisQueryPart.this.beginDateText.getValue() == null) {
							return;
						}

						LocalDate start = AddedTaxHisQueryPart.this.beginDateText.getValue();
						LocalDate today = LocalDate.now().minusDays(1);

						if (item.isAfter(today) || item.isBefore(start)) {
							setDisable(true);
						}
					}
				};
			}
		};
		this.endDateText.setDayCellFactory(dayCellFactoryEnd);

		// Builds the dimension choices from the "query_dimension_clearrecord" node with raw value
		// "3".
		MxNode node = MxNodeFactory.create("query_dimension_clearrecord", "3");
		this.btnDimension.setItems(node.getNodes());
		this.gridDimen.getChildren().clear();

		// Swaps the single child of gridDimen: the product grid when the raw value is "3",
		// otherwise the portfolio grid.
		this.btnDimension.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (observable, oldValue, now) -> {
					if ("3".equals(now.getRaw())) {
						this.gridDimen.getChildren().setAll(this.gridAcct);
					} else {
						this.gridDimen.getChildren().setAll(this.gridPort);
					}
				});
		// Setting the value fires the listener above once, so the matching grid is shown before
		// the combo is locked.
		this.btnDimension.setValue(node);
		this.btnDimension.setDisable(true);
		// 初始化读取产品
		initCheckBoxProduct();

	}

	/**
	 * Loads products for the current party, wires the month and product listeners, then selects
	 * the first product. A lookup failure is logged and shown later on the FX thread.
	 */
	private void initCheckBoxProduct() {
		try {
			List<Product> productList = this.productMng.getProducts(iba.getPartyId());
			// The month listener must be attached before the product is set, because productChange
			// selects a month and that selection has to reach setNewDate.
			this.cmbMonth.valueProperty().addListener(this.monthChange);
			this.ccmbProduct.getItems().addAll(productList);
			this.ccmbProduct.valueProperty().addListener(this.productChange);
			// Setting the value fires productChange at once. An empty product list leaves the
			// value unset.
			if (!productList.isEmpty()) {
				this.ccmbProduct.setValue(productList.get(0));
			}
			// The converter is set after the first value, so only later renderings use the
			// "id-name" form.
			this.ccmbProduct.setConverter(this.converter);
		} catch (MException e) {
			Platform.runLater(() -> {
				logger.error("根据机构ID查询账户", e);
				this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
		}
	}

	/**
	 * Fills the portfolio check box with a leading "全选" entry that has an empty id, followed by
	 * the model's portfolios, and hands both to CheckComboBoxModel.
	 */
	private void initCheckBoxPort() {
		List<Portfolio> listPort = this.subAccMng.getPortfolios();
		Portfolio portfolio = new Portfolio();
		portfolio.setId("");
		portfolio.setName("全选");
		this.ccmbPort.getItems().add(portfolio);
		this.ccmbPort.getItems().addAll(listPort);
		CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel(this.ccmbPort);
		checkComboBoxModel.init();
		// Rebuilds the label from the names of the checked portfolios, skipping the empty-id "全选"
		// entry, using the same bracket-stripping step as productChange.
		this.ccmbPort.getCheckModel().getCheckedItems().addListener((Observable o) -> {
			ObservableList<Portfolio> checkedItems = this.ccmbPort.getCheckModel().getCheckedItems();
			List<String> listAcc = FxUtils.newList();
			for (Portfolio account : checkedItems) {
				if (!account.getId().isEmpty()) {
					listAcc.add(account.getName());
				}
			}
			String accStr = listAcc.toString();
			this.lbPort.setText(accStr.substring(1, accStr.length() - 1));
			this.lbPort.setTooltip(new Tooltip(this.lbPort.getText()));
		});
		// Checking every item fires the listener above, so the label starts with all portfolio
		// names.
		this.ccmbPort.getCheckModel().checkAll();
	}

	@FXML
	// 查询按钮事件
	private void query() throws MException {
		this.changeExtAcc = true;
		queryAll();
	}

	private void queryAll() {
		ccsQuery();
	}

	/**
	 * Returns false only when a query was requested and no product, or one with an empty id, is
	 * selected. The product list is rebuilt only once per press of the query button; a refresh
	 * reuses the previous list.
	 */
	private boolean rebuildPagi(String dimension) {
		if (this.changeExtAcc) {
			this.changeExtAcc = false;
			// Only dimension "3" rebuilds the list; any other dimension keeps the previous
			// productIdList and still returns true.
			if ("3".equals(dimension)) {
				this.productIdList = FxUtils.newList();
				Product product = this.ccmbProduct.getValue();
				if (product != null && !product.getId().isEmpty()) {
					this.productIdList.add(product.getId());
				}
				if (this.productIdList.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 表获取焦点时刷新
	 */
	private void focusRefresh(TableView<? extends Object> table) {
		// The refresh runs in a later pulse, after the focus change, so rows show any changes made
		// to the bound list while the table was unfocused.
		table.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				Platform.runLater(() -> table.refresh());
			}
		});
	}

	/**
	 * Turns a carried-over month's end date into the next query range. The begin date is the day
	 * after that end date, and both dates are capped at yesterday.
	 */
	private void setNewDate(MonthReportDate monthReportDate) {
		if (monthReportDate == null) {
			return;
		}

		// The end date is read as an 8-character yyyyMMdd string and split into parts 0–4, 4–6 and
		// 6–end, so that LocalDate.parse gets the ISO yyyy-MM-dd form.
		String year = monthReportDate.getEndDate().substring(0, 4);
		String month = monthReportDate.getEndDate().substring(4, 6);
		String day = monthReportDate.getEndDate().substring(6);
		String date = new StringBuilder(year).append("-").append(month).append("-").append(day).toString();

		LocalDate lastEnd = LocalDate.parse(date);
		LocalDate beginDate = lastEnd.plusDays(1);
		// Reads the end picker's current value, which initValue set before any listener was
		// attached.
		LocalDate endDate = this.endDateText.getValue();

		// If the last carried-over day is yesterday, the begin date would be today, so it is
		// pulled back to yesterday.
		if (beginDate.isAfter(LocalDate.now().minusDays(1))) {
			beginDate = LocalDate.now().minusDays(1);
		}

		if (endDate.isAfter(LocalDate.now().minusDays(1))) {
			endDate = LocalDate.now().minusDays(1);
		}

		// An end date that falls before the new begin date resets to yesterday; together with the
		// caps above, the range then runs from the begin date up to yesterday.
		if (endDate.isBefore(beginDate)) {
			endDate = LocalDate.now().minusDays(1);
		}

		this.beginDateText.setValue(beginDate);
		this.endDateText.setValue(endDate);
	}

	private void ccsQuery() {
		// The dimension combo always holds a value here, because initValue sets it and then
		// disables it.
		String dimension = this.btnDimension.getValue().getRaw();
		// 产品代码、投资组合是否改变
		if (!rebuildPagi(dimension)) {
			return;
		}
		// LocalDate.toString yields yyyy-MM-dd, and removing the dashes gives the yyyyMMdd form
		// sent to the service.
		String beginDate = this.beginDateText.getValue().toString().replaceAll("-", "");
		String endDate = this.endDateText.getValue().toString().replaceAll("-", "");
		LocalDate.parse(this.endDateText.getValue().toString());
		// The service calls run on the executor, and every change to controls here is posted back
		// with Platform.runLater.
		this.exe.execute(() -> {
			try {
				// Runs the report for the chosen dimension, range, market group and product ids;
				// the table shows whatever the service holds in getTaxList().
				this.monthReportService.query(dimension, beginDate, endDate, this.marketGrp, this.productIdList, 1);
				Product product = this.ccmbProduct.getValue();
				// After a query the month list is reloaded for the selected product, and cmbMonth
				// gets the new list on the FX thread without a new selection.
				if (product != null && !product.getId().isEmpty()) {
					List<String> listProduct = Arrays.asList(product.getId());
					this.monthList = this.monthReportService.queryHisMonthReportDate("CCS", listProduct, 1);
					Platform.runLater(() -> {
						this.cmbMonth.setItems(this.monthList);
						this.tableMonthReport.scrollTo(0);
					});
				}
			} catch (Exception | MException e) {
				logger.error("查询月报，更新结转日", e);
				Platform.runLater(() -> {
					this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	/**
	 * 增值税报表数据
	 */
	private void createTable() {
		this.colSecId.setCellValueFactory(
				(CellDataFeatures<MonthReport, String> data) -> data.getValue().getInstrument().secIdProperty());
		this.colSecName.setCellValueFactory(
				(CellDataFeatures<MonthReport, String> data) -> data.getValue().getInstrument().symbolProperty());
		this.reactMap.put(this.colSecId.getId(), "SecId");
		this.reactMap.put(this.colSecName.getId(), "SecName");
		this.colMonth.setCellValueFactory(
				(CellDataFeatures<MonthReport, String> data) -> data.getValue().monthProperty());
		this.colDividendVolume
				.setCellValueFactory((CellDataFeatures<MonthReport, Number> data) -> data.getValue().dividendVolumeProperty());
		this.colDividendVolume.setCellFactory(column -> new NumberTableCell());
		this.colBuyVolume.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().buyVolumeProperty());
		this.colBuyVolume.setCellFactory(column -> new NumberTableCell());
		this.colBuyAmt.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().buyAmtProperty());
		this.colBuyAmt.setCellFactory(column -> new DoubleTableCell());
		this.colSellVolume.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().sellVolumeProperty());
		this.colSellVolume.setCellFactory(column -> new NumberTableCell());
		this.colSellAmt.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().sellAmtProperty());
		this.colSellAmt.setCellFactory(column -> new DoubleTableCell());
		this.colPreTotalVolume.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().preTotalVolumeProperty());
		this.colPreTotalVolume.setCellFactory(column -> new NumberTableCell());
		this.colPreHoldCostAmt.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().preHoldCostAmtProperty());
		this.colPreHoldCostAmt.setCellFactory(column -> new DoubleTableCell());
		this.colClosingCostAmt.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().closingCostAmtProperty());
		this.colClosingCostAmt.setCellFactory(column -> new DoubleTableCell());
		this.colInvestIncome.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().investIncomeProperty());
		this.colInvestIncome.setCellFactory(column -> new DoubleTableCell());
		this.colAddedTax.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().addedTaxProperty());
		this.colAddedTax.setCellFactory(column -> new DoubleTableCell());
		this.colLastTotalVolume.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().lastTotalVolumeProperty());
		this.colLastTotalVolume.setCellFactory(column -> new NumberTableCell());
		this.colLastHoldCostAmt.setCellValueFactory(
				(CellDataFeatures<MonthReport, Number> data) -> data.getValue().lastHoldCostAmtProperty());
		this.colLastHoldCostAmt.setCellFactory(column -> new DoubleTableCell());

		// 表格中文字段 排序对应枚举类型
		this.reactMap.put(this.colMonth.getId(), "Month");
		this.reactMap.put(this.colDividendVolume.getId(), "DividendVolume");
		this.reactMap.put(this.colBuyVolume.getId(), "BuyVolume");
		this.reactMap.put(this.colBuyAmt.getId(), "BuyAmt");
		this.reactMap.put(this.colSellVolume.getId(), "SellVolume");
		this.reactMap.put(this.colSellAmt.getId(), "SellAmt");
		this.reactMap.put(this.colPreTotalVolume.getId(), "PreTotalVolume");
		this.reactMap.put(this.colPreHoldCostAmt.getId(), "PreHoldCostAmt");
		this.reactMap.put(this.colClosingCostAmt.getId(), "ClosingCostAmt");
		this.reactMap.put(this.colInvestIncome.getId(), "InvestIncome");
		this.reactMap.put(this.colAddedTax.getId(), "AddedTax");
		this.reactMap.put(this.colLastTotalVolume.getId(), "LastTotalVolume");
		this.reactMap.put(this.colLastHoldCostAmt.getId(), "LastHoldCostAmt");

		// The index column is handed to TableUtils.isAuto and kept unsortable.
		TableUtils.isAuto(this.colIndex);
		this.colIndex.setSortable(false);

		// Table数据关联
		this.tableMonthReport.setItems(this.monthReportService.getTaxList());
		this.tableMonthReport.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(this.tableMonthReport);
	}

	@FXML
	private void copy() {
		// Copies the table using two header rows, reading the rows from the service list and
		// resolving columns through reactMap.
		TableUtils.copyContentWithTwoHeadList(this.tableMonthReport, this.monthReportService.getTaxList(),
				this.reactMap);
	}

	/**
	 * Calls ccsQuery without setting changeExtAcc, so it re-runs with the current dates and the
	 * product ids from the last query-button press.
	 */
	@FXML
	private void refresh() {
		ccsQuery();
	}

	@FXML
	private MenuItem ccsExcel;

	@FXML
	// 导出excel
	private void exportExcel() {
		File file;
		try {
			file = ExcelUtils.saveFile("增值税报表");
			// A null file from the save step ends the export without disabling the menu item.
			if (file == null) {
				return;
			}
			this.ccsExcel.setDisable(true);
			this.exe.execute(() -> {
				try {
					ExcelUtils.writeHisTwoHeadExcel(this.tableMonthReport, this.monthReportService.getTaxList(),
							this.reactMap, file);
					Platform.runLater(() -> {
						this.ccsExcel.setDisable(false);
					});
				} catch (Exception e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() -> {
						this.ccsExcel.setDisable(false);
						this.alert.alert(Alert.AlertType.ERROR, e1.getMessage());
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	/**
	 * A DoubleTableCell that shows its number with a fixed scale of 3 through StringUtils.toStr.
	 */
	private class PriceCell extends DoubleTableCell<MonthReport> {
		int scale;

		PriceCell() {
			this.scale = 3;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				return;
			}
			// Cells with no row, or with a row holding no item, keep the text set by the parent
			// class.
			if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
				return;
			}
			setText(StringUtils.toStr(item.doubleValue(), this.scale));
		}
	}
}

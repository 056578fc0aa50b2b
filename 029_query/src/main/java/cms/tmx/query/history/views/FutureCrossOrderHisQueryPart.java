/*
 * Runs a paged history query of futures cross orders in a JavaFX view and shows the rows in a
 * table, with detail and summary modes, row numbers, copying and an Excel export. The single
 * orderPage object is shared by every step: rebuildPagi copies the dates, page index, page size,
 * detail/summary choice and selected accounts into it, the service fills its data list and total
 * count, and query moves those results into the list behind the table. Setup must run in order
 * (initValue, initPage, bind, createTable), because binding and querying read the page object and
 * the combo values that initValue creates. The reBuildCcsPagiCount flag lets a page turn reuse the
 * page count while every other query recomputes it. Export builds its file on the injected
 * executor and re-enables its menu item on the FX thread.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.FutureCrossOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.EtfRefreshModel;
import cms.tmx.query.history.models.FutureCrossOrderHisServiceImpl;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class FutureCrossOrderHisQueryPart extends MxPart {

	@FXML
	private TableView<FutureCrossOrder> tableCross;
	@FXML
	private TableColumn<FutureCrossOrder, String> index;
	@FXML
	private TableColumn<FutureCrossOrder, String> id;
	@FXML
	private TableColumn<FutureCrossOrder, String> code;
	@FXML
	private TableColumn<FutureCrossOrder, String> name;
	@FXML
	private TableColumn<FutureCrossOrder, MxNode> market;
	@FXML
	private TableColumn<FutureCrossOrder, Number> buyPrice;
	@FXML
	private TableColumn<FutureCrossOrder, Number> sellPrice;
	@FXML
	private TableColumn<FutureCrossOrder, Number> spread;
	@FXML
	private TableColumn<FutureCrossOrder, Number> buyQty;
	@FXML
	private TableColumn<FutureCrossOrder, Number> sellQty;
	@FXML
	private TableColumn<FutureCrossOrder, Number> buyDealQty;
	@FXML
	private TableColumn<FutureCrossOrder, Number> sellDealQty;
	@FXML
	private TableColumn<FutureCrossOrder, String> date;
	@FXML
	private TableColumn<FutureCrossOrder, String> time;
	@FXML
	private TableColumn<FutureCrossOrder, String> accntId;
	@FXML
	private CheckComboBox<Account> ccmbAccnt;
	@FXML
	private TextField secIdSearch;
	@FXML
	private DatePicker beginDateText;
	@FXML
	private DatePicker endDateText;
	@FXML
	private ComboBox<String> cmbDetailSum;
	@FXML
	private ComboBox<MxNode> pageSize;
	@FXML
	private Pagination pagination;
	@FXML
	private Label lbAccnt;
	@FXML
	private Label totalCount;
	@FXML
	private TextField jumpPage;
	@FXML
	private Button btnSearch;
	@FXML
	private Tab etfTab;
	@FXML
	private TabPane tabPane;

	@Inject
	private MxAlert alert;
	@Inject
	private IFundAccountService fundAccntService;
	@Inject
	private IAccountService accntService;
	@Inject
	private MObjFactory of;
	@Inject
	private IBaseApi iba;
	@Inject
	private ExecutorService exe;

	@Inject
	private FutureCrossOrderHisServiceImpl crossOrderHisService;

	/**
	 * Holds both the query criteria and the returned rows. It is created in initValue, which must
	 * run before bind() binds its security id.
	 */
	private HisQueryPage<FutureCrossOrder> orderPage;

	/**
	 * Backing list of the table. It is cleared at the start of every query and refilled from
	 * orderPage.
	 */
	protected ObservableList<FutureCrossOrder> list = FxUtils.newList();

	private ObservableList<String> obList = FxUtils.newList();

	/**
	 * Set to false only by the page index listener, so a page turn keeps the current page count.
	 * query sets it back to true after each run.
	 */
	private Boolean reBuildCcsPagiCount = true;

	@Inject
	private EtfRefreshModel refreshMng;

	/**
	 * Maps each column's fx:id to a property name suffix. The map is passed with the table to
	 * ExcelUtils.writeExcel on export.
	 */
	private Map<String, String> reactMap = new HashMap<>();

	private static final Logger logger = LogManager.getLogger(FutureCrossOrderHisQueryPart.class);

	@FXML
	private void initialize() {
		initValue();
		initPage();
		bind();
		createTable();
		query();
		// Switching between detail and summary reruns the query. In summary mode the per-order
		// columns (id, prices, spread, date, time) are hidden, because summary rows are
		// aggregates.
		cmbDetailSum.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, old, now) -> {
			boolean visible = !now.equals("汇总");
			id.setVisible(visible);
			buyPrice.setVisible(visible);
			sellPrice.setVisible(visible);
			spread.setVisible(visible);
			date.setVisible(visible);
			time.setVisible(visible);
			query();
		});
	}

	/**
	 * Restores the columns that summary mode may have hidden, so every column is visible again.
	 */
	@PreDestroy
	private void close() {
		id.setVisible(true);
		buyPrice.setVisible(true);
		sellPrice.setVisible(true);
		spread.setVisible(true);
		date.setVisible(true);
		time.setVisible(true);
	}

	/**
	 * Empty state used when no fund account matches. It shows no rows, one page and a total of
	 * zero.
	 */
	private void etfReset() {
		list.clear();
		pagination.setPageCount(1);
		totalCount.setText("0");
	}

	@FXML
	private void query() {
		if (!checkDate()) {
			return;
		}
		list.clear();
		// Must run before the account check below, because it is what fills the external account
		// id list.
		rebuildPagi(orderPage, pagination, pageSize, "FUTURES");
		// With no matching external accounts, the service is not called at all.
		if (orderPage.getExtAccntIdList().isEmpty()) {
			etfReset();
			return;
		}
		try {
			crossOrderHisService.query(orderPage);
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		list.addAll(orderPage.getDataList());
		// Page count is the total divided by the page size, rounded up, with a minimum of 1. Total
		// 250, size 100: the remainder 50 is not zero, so 250/100+1 = 3. Total 200 gives 2. Total
		// 0 gives 0/100 = 0, which becomes 1.
		if (reBuildCcsPagiCount) {
			pagination.setPageCount(orderPage.getTotalCount() % orderPage.getPageSize() == 0 ? //
					orderPage.getTotalCount() / orderPage.getPageSize() == 0 ? 1 : orderPage.getTotalCount() / orderPage.getPageSize() : //
					orderPage.getTotalCount() / orderPage.getPageSize() + 1);
		}
		// Resets the flag so that the next query from any source other than a page turn recomputes
		// the count.
		reBuildCcsPagiCount = true;
		totalCount.setText(String.valueOf(orderPage.totalCountProperty().get()));
		tableCross.scrollTo(0);
		// LocalDate.toString gives the ISO year-month-day text. Removing the dashes leaves the
		// eight-digit form that rebuildPagi also sends.
		if (beginDateText.getValue() != null) {
			refreshMng.setStartDate(beginDateText.getValue().toString().replaceAll("-", ""));
		}
		if (endDateText.getValue() != null) {
			refreshMng.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
		}
		// When the result is empty, the table scrolls back to its first column.
		if (tableCross.getItems() != null && tableCross.getItems().size() == 0) {
			tableCross.scrollToColumnIndex(0);
		}

	}

	/**
	 * Shows an information alert and returns false when either date is missing or the begin date
	 * is after the end date. Equal dates pass.
	 */
	private Boolean checkDate() {
		if (beginDateText.getValue() == null) {
			alert.alert(Alert.AlertType.INFORMATION, "请选择开始日期");
			return false;
		}
		if (endDateText.getValue() == null) {
			alert.alert(Alert.AlertType.INFORMATION, "请选择结束日期");
			return false;
		}
		if (beginDateText.getValue().isAfter(endDateText.getValue())) {
			alert.alert(Alert.AlertType.INFORMATION, "开始日期不能大于结束日期");
			return false;
		}
		return true;

	}

	/**
	 * Copies the current UI state into the page object before each service call. currentPage is
	 * the zero-based index from the pagination control. The page size is the integer value of the
	 * selected node's raw text.
	 */
	private void rebuildPagi(HisQueryPage orderPage, Pagination pagination, ComboBox<MxNode> pageSize, String marketGrp) {
		orderPage.setCurrentPage(pagination.getCurrentPageIndex());
		orderPage.setPageSize(Integer.valueOf(pageSize.getValue().getRaw()));
		orderPage.setMarketGrp(marketGrp);
		if (beginDateText.getValue() != null) {
			LocalDate beginDate = beginDateText.getValue();
			StringBuilder bDateSb = new StringBuilder();
			// Pads month and day to two digits to build yyyyMMdd. Month 3 is written as "03",
			// while month 11 stays "11".
			bDateSb.append(beginDate.getYear()).append(//
					beginDate.getMonthValue() < 10 ? "0" + beginDate.getMonthValue() : beginDate.getMonthValue()).append(//
							beginDate.getDayOfMonth() < 10 ? "0" + beginDate.getDayOfMonth() : beginDate.getDayOfMonth());
			orderPage.setBeginDate(bDateSb.toString());
		}
		if (endDateText.getValue() != null) {
			LocalDate endDate = endDateText.getValue();
			StringBuilder eDateSb = new StringBuilder();
			eDateSb.append(endDate.getYear()).append(//
					endDate.getMonthValue() < 10 ? "0" + endDate.getMonthValue() : endDate.getMonthValue()).append(//
							endDate.getDayOfMonth() < 10 ? "0" + endDate.getDayOfMonth() : endDate.getDayOfMonth());
			orderPage.setEndDate(eDateSb.toString());
		}
		List<String> extAccntIdListStr = FxUtils.newList();
		// Splits the label text built by the check-combo listener. An empty label yields one empty
		// string.
		List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
		// Only fund accounts whose investor id is checked and whose market group equals marketGrp
		// ("FUTURES" here) add their external account id.
		fundAccntService.getFundAccountList().forEach(item -> {
			// This is an exact match against the ids in the label text, which is the checked
			// investor ids joined by ", ".
			if (checkedIds.contains(item.getInvestId()) && marketGrp.equals(item.getMarketGrp())) {
				extAccntIdListStr.add(item.getExtAccntId());
			}
		});
		orderPage.setExtAccntIdList(extAccntIdListStr);
		// The sum flag is true only when the second option, 汇总, is selected. The selection must
		// already exist, which initValue ensures.
		orderPage.setSum(cmbDetailSum.getSelectionModel().getSelectedItem().equals("汇总"));


	}

	/**
	 * Every page change, including a change from the jump field, clears the flag and queries the
	 * new page while keeping the current page count.
	 */
	private void initPage() {
		pagination.setPageCount(1);
		pagination.currentPageIndexProperty().addListener(e -> {
			reBuildCcsPagiCount = false;
			query();
		});
	}

	private void bind() {
		// The security id field is limited by the pattern [A-Za-z0-9]* with a limit of 12 passed
		// to MxFormatter.
		secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
		// Enter runs the query and then moves focus to the search button.
		secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				query();
				btnSearch.requestFocus();
			}
		});
		// The binding keeps the page's security id equal to the typed text, so query reads it
		// without copying.
		orderPage.securityIdProperty().bind(secIdSearch.textProperty());
		// Changing the page size reruns the query. rebuildPagi then sends the new size, and the
		// count is recomputed.
		pageSize.valueProperty().addListener((InvalidationListener) e -> query());
		// Enter only moves focus to the table. The focus-loss handler below does the actual jump.
		jumpPage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				tableCross.requestFocus();
			}
		});
		// Turns the one-based page number into a zero-based index: typing 3 selects index 2. The
		// page index listener then queries. Setting the same index again does not change the
		// property, so no query runs.
		jumpPage.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == false) {
				if (!"".equals(jumpPage.getText())) {
					pagination.setCurrentPageIndex(Integer.valueOf(jumpPage.getText()) - 1);
				}
			}
		});
		// Allows only a single 0 or a positive integer without leading zeros, with 5 passed as the
		// limit.
		jumpPage.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
	}

	/**
	 * The default range runs from seven days before today through today.
	 */
	private void initValue() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		LocalDate ldBegin = LocalDate.now().minusDays(7);
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);
		obList.add("明细");
		obList.add("汇总");
		cmbDetailSum.setItems(obList);
		// Selects detail mode by default. rebuildPagi and the summary listener both read this
		// selection.
		cmbDetailSum.getSelectionModel().select(0);
		orderPage = of.create(HisQueryPage.class);
		// Page size choices come from configuration, with "100" as the default. They are sorted by
		// their numeric raw values, so "20", "100", "50" order as 20, 50, 100 rather than as text.
		MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "100");
		ObservableList<MxNode> nodes = node.getNodes();
		Collections.sort(nodes, new Comparator<MxNode>() {
			@Override
			public int compare(MxNode c1, MxNode c2) {
				int i = Integer.valueOf(c1.getRaw()) - Integer.valueOf(c2.getRaw());
				return i;
			}
		});
		pageSize.setItems(nodes);
		pageSize.setValue(node.getNode("100"));
		try {
			ObservableList<Account> accountList = FxUtils.newList();
			// Keeps only the accounts of the current post whose investor id is in the fund account
			// list of accountMap.
			for (Account acc : accntService.getAccountListByPost(iba.getPostId())) {
				if (accountMap.getFundAccList().contains(acc.getInvestorId())) {
					accountList.add(acc);
				}
			}
			// A select-all entry with an empty investor id is added first. The converter shows
			// only its name, and the label listener skips it.
			Account account = new Account();
			account.setInvestorId("");
			account.setName("全选");
			ccmbAccnt.getItems().add(account);
			ccmbAccnt.getItems().addAll(accountList);
			ccmbAccnt.setConverter(new StringConverter<Account>() {
				@Override
				public String toString(Account accnt) {
					if (accnt.getInvestorId().isEmpty()) {
						return accnt.getName();
					}
					return new StringBuilder() //
							.append(accnt.getInvestorId()) //
							.append("-").append(accnt.getName()) //
							.toString();
				}

				@Override
				public Account fromString(String string) {
					// The converter is used only for display, so no text is ever turned back into
					// an account.
					return null;
				}
			});
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<>(ccmbAccnt);
		checkComboBoxModel.init();

		// Rebuilds the label text from the checked investor ids. Stripping the brackets from
		// List.toString gives, for example, [A1, B2] → "A1, B2", and an empty list → "".
		// rebuildPagi splits this same text on ", ".
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
			List<String> listAccStr = FxUtils.newList();
			for (Account account : checkedItems) {
				if (!account.getInvestorId().isEmpty()) {
					listAccStr.add(account.getInvestorId());
				}
			}
			lbAccnt.setText(listAccStr.toString().substring(1, listAccStr.toString().length() - 1));
		});
		// The tooltip repeats the full id list, which can be too long for the label.
		lbAccnt.textProperty().addListener((InvalidationListener) e -> lbAccnt.setTooltip(new Tooltip(lbAccnt.getText())));
		// Checking all accounts at startup fills the label before the first query reads it.
		ccmbAccnt.getCheckModel().checkAll();

	}

	private void createTable() {
		tableCross.setPlaceholder(new Label());
		// The index column shows row numbers rather than data, so sorting it is turned off.
		index.setCellFactory(column -> new IdTableCell<>());
		index.setSortable(false);
		id.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getId());
		});
		code.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getCode());
		});
		code.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getCode());
		});
		name.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getInstName());
		});
		market.setCellValueFactory(data -> {
			ObjectProperty<MxNode> market = new SimpleObjectProperty<>();
			market.set(new MxNode().load("market_code", data.getValue().getMarket()));
			return market;
		});
		buyPrice.setCellValueFactory(data -> {
			// Rounds to three decimals by formatting and then parsing the result: 1.23456 →
			// "1.235" → 1.235. The same is done for the sell price and spread.
			return new SimpleDoubleProperty(Double.valueOf(String.format("%.3f", data.getValue().getBuyPrice())));
		});
		sellPrice.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(Double.valueOf(String.format("%.3f", data.getValue().getSellPrice())));
		});
		spread.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(Double.valueOf(String.format("%.3f", data.getValue().getSpread())));
		});
		buyQty.setCellValueFactory(data -> {
			return new SimpleIntegerProperty(data.getValue().getBuyQty());
		});
		sellQty.setCellValueFactory(data -> {
			return new SimpleIntegerProperty(data.getValue().getSellQty());
		});
		buyDealQty.setCellValueFactory(data -> {
			return new SimpleIntegerProperty(data.getValue().getBuyDealQty());
		});
		sellDealQty.setCellValueFactory(data -> {
			return new SimpleIntegerProperty(data.getValue().getSellDealQty());
		});
		date.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getOrdDate());
		});
		time.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getOrdTime());
		});
		accntId.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getInvestorId());
		});

		tableCross.setPlaceholder(new Label());
		tableCross.setItems(list);

		// Keys are column fx:ids, so they depend on the ids set in the FXML.
		reactMap.put(id.getId(), "Id");

		reactMap.put(code.getId(), "Code");

		reactMap.put(name.getId(), "InstName");

		reactMap.put(market.getId(), "MarketName");

		reactMap.put(buyPrice.getId(), "BuyPrice");

		reactMap.put(sellPrice.getId(), "SellPrice");

		reactMap.put(spread.getId(), "Spread");

		reactMap.put(buyQty.getId(), "BuyQty");

		reactMap.put(sellQty.getId(), "SellQty");

		reactMap.put(buyDealQty.getId(), "BuyDealQty");

		reactMap.put(sellDealQty.getId(), "SellDealQty");

		reactMap.put(date.getId(), "OrdDate");

		reactMap.put(time.getId(), "OrdTime");

		reactMap.put(accntId.getId(), "InvestorId");

	}

	@FXML
	public void refresh() {
		query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCross);
	}

	/**
	 * Shows the one-based row position and ignores the cell's item. Text and graphic are cleared
	 * first, so reused cells on empty rows stay blank.
	 */
	private class IdTableCell<T> extends TableCell<T, String> {
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			setText(null);
			setGraphic(null);

			if (!empty) {
				int rowIndex = this.getIndex() + 1;
				setText(String.valueOf(rowIndex));
			}
		}
	}

	// >>>导出功能
	protected ObservableList<CcsOrder> orderList = FxUtils.newList();

	/** 格式化时间的格式 */
	protected static final String FORMAT = "yyyy-MM-dd";

	@Inject
	private CtpAccountMap accountMap;

	@FXML
	private MenuItem ccsExcel;

	/**
	 * ExcelUtils.saveFile returns null when no file is chosen, and the method then returns. The
	 * menu item stays disabled while the executor fetches every row for the current criteria
	 * through getAllCrossOrderData, rather than only the rows on screen. It is re-enabled with
	 * Platform.runLater on the FX thread after both success and failure.
	 */
	@FXML
	private void etfExportExcel() {
		try {
			File file = ExcelUtils.saveFile("期货做市报告");
			if (file == null) {
				return;
			}
			ccsExcel.setDisable(true);
			exe.execute(() -> {
				try {
					HisQueryPage<FutureCrossOrder> page = crossOrderHisService.getAllCrossOrderData(orderPage);
					ExcelUtils.writeExcel(tableCross, page.getDataList(), reactMap, file);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception | MException e) {
					logger.error("导出EXCEL异常", e);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}
}

/*
 * Drives a JavaFX history view of CCS positions. The user picks a date range, a query dimension
 * (accounts, portfolios or asset groups), the checked items and an optional security id, and the
 * part turns these into id lists on a shared HisQueryPage that ICcsPositionNewHisService queries
 * into the table page by page. The page model is the hub: the pagination control, page-size box
 * and total label are bound to it, and each change it signals reruns the query with the id lists
 * built on the last explicit search. After each query a worker fetches every matching row,
 * refreshes prices for rows dated today or later, and sums quantity and CNY market value into the
 * footer labels. Excel export repeats that refresh with per-row derived fields, and a scheduled
 * task asks the service every five seconds to refresh market data for the rows shown.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.Gears;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.ICcsPositionNewHisService;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.INewRefMng;
import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class PositionHisNewQueryPart extends MxPart {

	/**
	 * Display pattern applied to both date pickers; the query itself stores dates as yyyyMMdd,
	 * built in rebuildPagi.
	 */
	private static final String FORMAT = "yyyy-MM-dd";
	private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";

	@FXML
	private Tab ccsTab;
	@FXML
	private TabPane tabPane;
	@FXML
	private DatePicker beginDateText;
	@FXML
	private DatePicker endDateText;
	/**
	 * Options carry raw codes: "1", "2" and "7" pick the account, portfolio and asset-group
	 * filters, and the same code becomes the page's dimension in query().
	 */
	@FXML
	private ComboBox<MxNode> btnDimension;
	/* 资金账号 */
	@FXML
	private CheckComboBox<Account> ccmbAccnt;
	/* 组合单元 */
	@FXML
	private CheckComboBox<Portfolio> ccmbPort;
	/* 投组 */
	@FXML
	protected CheckComboBox<AssetGrp> ccmbPorts;
	/**
	 * Holds the checked investor ids joined by ", ". rebuildPagi splits this text back into ids,
	 * so the label is also the account filter.
	 */
	@FXML
	private Label lbAccnt;
	@FXML
	private Label lbPort;
	@FXML
	protected Label lbAccnts;
	/**
	 * Holds whichever of gridAcct, gridPort or gridPorts fits the chosen dimension; the dimension
	 * box listener swaps its child.
	 */
	@FXML
	private GridPane gridDimen;
	@FXML
	private GridPane gridAcct;
	@FXML
	private GridPane gridPort;
	@FXML
	private GridPane gridPorts;
	@FXML
	private ComboBox<MxNode> ccsPageSize;
	@FXML
	private Pagination ccsPagination;
	@FXML
	private Label ccsTotalCount;
	@FXML
	private TextField ccsJumpPage;
	/* 证券代码 */
	@FXML
	private TextField secIdSearch;
	@FXML
	private Button btnSearch;

	@Inject
	private MObjFactory of;
	@Inject
	private IAccountService accntService;
	@Inject
	private IFundAccountService fundApi;
	@Inject
	private ISecAccountService secAccService;
	@Inject
	private IBaseApi iba;
	@Inject
	private PortfolioAccountModel subAccMng;
	@Inject
	private MxAlert alert;
	@Inject
	private DialogFactory df;

	/**
	 * Shared query state. The table shows its data list, the pagination is bound both ways to its
	 * page properties, and query() and rebuildPagi() write the filters into it before each query.
	 */
	private HisQueryPage<ObPosition> pageCcs = new HisQueryPage<>();
	@FXML
	private TableView<ObPosition> ccsTablePosition;
	@FXML
	private TableColumn<ObPosition, String> ccsIndex;
	@FXML
	private TableColumn<ObPosition, String> ccsColSecId;
	@FXML
	private TableColumn<ObPosition, String> ccsColSecName;
	@FXML
	private TableColumn<ObPosition, Number> ccsColTotalVol;
	@FXML
	private TableColumn<ObPosition, String> ccsColTotalStock;
	@FXML
	private TableColumn<ObPosition, Number> ccsColRate;
	@FXML
	private TableColumn<ObPosition, Number> ccsColCanVol;
	@FXML
	private TableColumn<ObPosition, Number> ccsColFrozenVol;
	@FXML
	private TableColumn<ObPosition, String> ccsColUnit;
	@FXML
	private TableColumn<ObPosition, Number> ccsColCost;
	@FXML
	private TableColumn<ObPosition, Number> colCostAmt;
	@FXML
	private TableColumn<ObPosition, Number> ccsColTotalProfit;
	@FXML
	private TableColumn<ObPosition, Number> ccsColProfit;
	@FXML
	private TableColumn<ObPosition, Number> ccsColNowPrice;
	@FXML
	private TableColumn<ObPosition, Number> ccsColPercent;
	@FXML
	private TableColumn<ObPosition, Number> ccsColBuyCost;
	@FXML
	private TableColumn<ObPosition, Number> colBuyCostAmt;
	@FXML
	private TableColumn<ObPosition, Number> ccsColRealizedPl;
	@FXML
	private TableColumn<ObPosition, Number> ccsColTodayRealizedPl;
	@FXML
	private TableColumn<ObPosition, Number> ccsColYield;
	@FXML
	private TableColumn<ObPosition, MxNode> ccsColMarket;
	@FXML
	private TableColumn<ObPosition, String> ccsColType;
	@FXML
	private TableColumn<ObPosition, String> ccsColAcc;
	@FXML
	private TableColumn<ObPosition, String> ccsColSecAcc;
	@FXML
	private TableColumn<ObPosition, String> ccsColDate;
	@FXML
	private TableColumn<ObPosition, String> ccsColPort;
	@FXML
	private TableColumn<ObPosition, Number> ccsColCapital;
	@FXML
	private TableColumn<ObPosition, Number> colCapitalCNY;
	@FXML
	private TableColumn<ObPosition, Number> ccsColNet;
	@FXML
	private TableColumn<ObPosition, Number> ccsColPreTotalQty;
	@FXML
	private TableColumn<ObPosition, Number> ccsColCurDividend;
	@FXML
	private TableColumn<ObPosition, String> ccsColPortGrpName;

	@FXML
	private Label labelTotal;
	@FXML
	private Label labelAvail;
	/**
	 * Footer totals written by the querySum worker thread and read on the FX thread when the
	 * labels are updated.
	 */
	private double sumSecBalance;
	private double sumCapitalCNY;
	@FXML
	private Label labelCapital;
	@FXML
	private Label labelPreCatital;
	@FXML
	private CheckBox checkBoxClose;

	@Inject
	private IRefDataMng refMng;
	@Inject
	private INewRefMng newRefMng;
	private static final Logger logger = LogManager.getLogger(PositionHisNewQueryPart.class);
	private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);
	/**
	 * Raised by query() so that the next rebuildPagi() rebuilds the account, sub-account and
	 * asset-group id lists. Page and page-size changes run with it false and reuse the lists
	 * already stored on the page model.
	 */
	private boolean ccsChangeExtAcc = false;
	@Inject
	private ScheduledExecutorService executorService;
	@Inject
	private ExecutorService exe;
	@FXML
	private MenuItem ccsExcel;
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	private MarketDataModel newMktMng;
	/**
	 * Today's date as yyyyMMdd. querySum and the export rewrite it before starting their workers,
	 * which compare each row's trade date against it.
	 */
	private String dateString = "";
	@Inject
	private ICcsPositionNewHisService positionHisService;
	/**
	 * Maps each column id to an ObPosition property name. It is filled in createTable and handed
	 * to ExcelUtils.writeExcel so the export can link each table column to a field.
	 */
	private Map<String, String> reactMap = new HashMap<>();
	/**
	 * Handle of the five-second market-data refresh started in initialize; close() cancels it.
	 */
	private ScheduledFuture<?> scheduledFuture;
	private static final int DEFAULT_SECONDS = 5;
	/**
	 * Asset groups offered in ccmbPorts after the post and type filter in initCheckBoxPorts.
	 */
	private List<AssetGrp> listAssets;
	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;
	@Inject
	private IAssetGrpApi assetGrpApi;
	@Inject
	private PortfolioMngServiceImpl portfolioMng;

	/**
	 * Renders entries in the account selector. An account with an empty investor id, such as the
	 * select-all entry, shows only its name. Others show investor id, a dash and the name: id 1001
	 * with name Alpha gives "1001-Alpha".
	 */
	protected StringConverter<Account> converter = new StringConverter<Account>() {

		@Override
		public String toString(Account accnt) {
			if (accnt.getInvestorId().isEmpty()) {
				return accnt.getName();
			}
			return new StringBuilder(String.valueOf(accnt.getInvestorId())).append("-").append(accnt.getName())
					.toString();
		}

		@Override
		public Account fromString(String string) {
			return null;
		}
	};

	/**
	 * FXML calls this after injection. The market group is set first because rebuildPagi matches
	 * fund accounts against it. initValue must run before query() because query reads the
	 * dimension box and the checked-item labels. createTable binds the table to the page's list
	 * before the first query fills it. The refresh task first runs after 5 seconds, then 5 seconds
	 * after each previous run ends.
	 */
	@FXML
	private void initialize() {
		pageCcs.setMarketGrp("CCS");
		initValue();
		// Reruns ccsQuery whenever the page model signals a change. The pagination and page-size
		// box are tied to the model, so this is how paging reaches the service.
		pageCcs.changedProperty().addListener(ob -> queryAll());
		createTable();

		query();
		focusRefresh(ccsTablePosition);
		scheduledFuture = executorService.scheduleWithFixedDelay(
				() -> positionHisService.queryNewMarketItem(pageCcs.getDataList()), DEFAULT_SECONDS, DEFAULT_SECONDS,
				TimeUnit.SECONDS);
	}

	/**
	 * Stops the market-data refresh when the part is destroyed, interrupting a run in progress.
	 */
	@PreDestroy
	private void close() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
	}

	/**
	 * Sets both date pickers to today, fills the dimension box and wires the security-id field,
	 * then builds the three checkbox selectors and the pagination controls.
	 */
	private void initValue() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		LocalDate ldBegin = LocalDate.now();
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);

		// Option "6" is removed here, so it is not offered in the box.
		MxNode node = MxNodeFactory.createNew("query_dimension_assetgrp", "1");
		node.removeNode("6");
		btnDimension.setItems(node.getNodes());
		gridDimen.getChildren().clear();
		// Swaps the filter grid under the dimension box: "1" shows the account selector, "2" the
		// portfolio selector and "7" the asset-group selector. Any other value leaves the grid as
		// it is.
		btnDimension.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now.getRaw().equals("1")) {
				gridDimen.getChildren().setAll(gridAcct);
			} else if (now.getRaw().equals("2")) {
				gridDimen.getChildren().setAll(gridPort);
			} else if ("7".equals(now.getRaw())) {
				gridDimen.getChildren().setAll(gridPorts);
			}
		});
		// Set after the listener is registered, so the initial value also passes through it and
		// places its grid.
		btnDimension.setValue(node);
		// Only ASCII letters and digits can be typed into the security-id filter.
		secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
		// Enter starts a fresh search, like the search button, and then moves focus to that
		// button.
		secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				query();
				btnSearch.requestFocus();
			}
		});

		initCheckBoxAcc();
		initCheckBoxPort();
		initCheckBoxPorts();

		initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);

	}

	/**
	 * Fills the account selector with a select-all entry, which has an empty investor id, followed
	 * by the accounts of the current post. It then keeps lbAccnt in step with the checked ids. If
	 * loading fails, the error is logged and shown, and the selector holds only the select-all
	 * entry.
	 */
	private void initCheckBoxAcc() {
		try {
			ObservableList<Account> listAcc = accntService.getAccountListByPost(iba.getPostId());

			Account account = new Account();
			account.setInvestorId("");
			account.setName("全选");

			ccmbAccnt.getItems().add(account);
			// Runs before the accounts are added. It drops the CCS tab when neither these accounts
			// nor any sub fund account belongs to the CCS market group.
			tabHide(listAcc);
			ccmbAccnt.getItems().addAll(listAcc);
			ccmbAccnt.setConverter(converter);
		} catch (MException e1) {
			logger.error("初始化资金账号" + e1.getMessage(), e1);
			Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e1.getMessage()));
		}

		// checkBox实现全选
		CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<>(ccmbAccnt);
		checkComboBoxModel.init();
		// The select-all entry is skipped because its id is empty. Checked ids A1 and B2 give
		// "[A1, B2]", and stripping the brackets leaves "A1, B2", which rebuildPagi later splits
		// on ", ".
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((ListChangeListener<? super Account>) ob -> {
			ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
			List<String> listAccId = FxUtils.newList();
			for (Account account1 : checkedItems) {
				if (!account1.getInvestorId().isEmpty()) {
					listAccId.add(account1.getInvestorId());
				}
			}
			String accStr = listAccId.toString();
			lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
		});
		// Checking everything once the model is set up fires the listener, so lbAccnt holds every
		// id before the first query.
		ccmbAccnt.getCheckModel().checkAll();
	}

	/**
	 * Same pattern for portfolios, but the label collects names rather than ids. rebuildPagi reads
	 * the checked Portfolio objects directly, so lbPort is for display only.
	 */
	private void initCheckBoxPort() {

		List<Portfolio> listPort = subAccMng.getPortfoliosAll();

		Portfolio portfolio = new Portfolio();
		portfolio.setId("");
		portfolio.setName("全选");

		ccmbPort.getItems().add(portfolio);
		ccmbPort.getItems().addAll(listPort);

		CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<>(ccmbPort);
		checkComboBoxModel.init();
		ccmbPort.getCheckModel().getCheckedItems().addListener((ListChangeListener<? super Portfolio>) ob -> {
			ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
			List<String> listAcc = FxUtils.newList();
			for (Portfolio account : checkedItems) {
				if (!account.getId().isEmpty()) {
					listAcc.add(account.getName());
				}
			}
			String accStr = listAcc.toString();
			lbPort.setText(accStr.substring(1, accStr.length() - 1));
			lbPort.setTooltip(new Tooltip(lbPort.getText()));
		});
		ccmbPort.getCheckModel().checkAll();
	}

	/**
	 * Offers only asset groups of the party that are also linked to the current post and whose
	 * type raw value is "3". Each group's comma-separated unit ids are recorded in the service's
	 * asset-id map, which the export reads to sum net assets in dimension "7". A failure is logged
	 * and shown, and the selector keeps whatever entries were already added.
	 */
	private void initCheckBoxPorts() {
		try {
			AssetGrp asset = new AssetGrp();
			asset.setId("");
			asset.setName("全选");
			ccmbPorts.getItems().add(asset);
			List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
			List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
			portfolioMng.getPortfoliosByParty(iba.getPartyId());

			listAssets = new ArrayList<>();
			listAssetQuery.forEach(item -> {
				if (listAssetId.contains(item.getId())) {
					if ("3".equals(item.getType().getRaw())) {
						// Unit ids "P1,P2,P1" give the set {P1, P2}.
						String[] ids = item.getAssetUnitId().split(",");
						Set set = new HashSet<String>();
						for (String portId : ids) {
							set.add(portId);
						}
						positionHisService.getAssetIdMap().put(item.getId(), set);
						listAssets.add(item);
					}
				}
			});
			ccmbPorts.getItems().addAll(listAssets);
		} catch (Exception | MException e) {
			logger.error("初始化投组组" + e.getMessage(), e);
			Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
		}

		CheckComboBoxModel<AssetGrp> checkComboBoxModel = new CheckComboBoxModel<>(ccmbPorts);
		checkComboBoxModel.init();
		// The label shows group names only; rebuildPagi reads the checked AssetGrp objects
		// themselves.
		ccmbPorts.getCheckModel().getCheckedItems().addListener((ListChangeListener<? super AssetGrp>) ob -> {
			ObservableList<AssetGrp> checkedItems = ccmbPorts.getCheckModel().getCheckedItems();
			List<String> listAssetId = FxUtils.newList();
			for (AssetGrp item : checkedItems) {
				if (!item.getId().isEmpty()) {
					listAssetId.add(item.getName());
				}
			}
			String assetStr = listAssetId.toString();
			lbAccnts.setText(assetStr.substring(1, assetStr.length() - 1));
			lbAccnts.setTooltip(new Tooltip(lbAccnts.getText()));
		});
		ccmbPorts.getCheckModel().checkAll();
	}

	/**
	 * Starts a new search. It clears the page model, copies the dimension and security filter into
	 * it, and raises ccsChangeExtAcc so that the id lists are rebuilt before the query.
	 */
	@FXML
	private void query() {
		pageCcs.clear();
		String raw = btnDimension.getValue().getRaw();
		pageCcs.setDimension(raw);
		ccsChangeExtAcc = true;
		pageCcs.setSecurityId(secIdSearch.getText());
		queryAll();
	}

	private void queryAll() {
		ccsQuery();
	}

	/**
	 * Market groups come from each account's exchange, via MarketUtils, and from the keys of the
	 * sub fund account map.
	 */
	protected void tabHide(ObservableList<Account> listAcc) {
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

	/**
	 * Wires one pagination block to a page model. The page-size box defaults to the "100" option,
	 * the jump field sets the page, the Pagination is bound both ways, and the total label follows
	 * the model's total count.
	 */
	private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
			HisQueryPage<?> pageModel) {
		MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
		// 每页最多显示字条数排序
		Platform.runLater(() -> node.getNodes().sort(
				(o1, o2) -> Integer.valueOf(o1.getRaw()).intValue() - Integer.valueOf(o2.getRaw()).intValue()));
		cmbSize.setItems(node.getNodes());
		cmbSize.setValue(node.getNode("100"));

		cmbSize.valueProperty().addListener(ob -> setPageSize(cmbSize, pageModel));
		// The jump field accepts only a non-negative integer without leading zeros.
		txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtJump.setOnAction(event -> txtJump.selectAll());
		txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				// Typed pages are one-based and the model's index is zero-based, so entering 3
				// selects index 2.
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()).intValue() - 1);
			}
		});
		txtJump.focusedProperty().addListener((ob, old, now) -> {
			if (!now && !"".equals(txtJump.getText())) {
				// Leaving the field with text in it also jumps, so Enter is not required.
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()).intValue() - 1);
			}
		});
		pagination.setPageCount(1);
		// Bidirectional bindings let page clicks update the model, and let model updates, such as
		// a new page count, reach the control.
		pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
		pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
		MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
	}

	/**
	 * Ignores a null selection. Otherwise it parses the option's raw text, so "50" sets 50 rows
	 * per page.
	 */
	private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
		if (cmbSize.getValue() != null) {
			int pageSize = Integer.valueOf(cmbSize.getValue().getRaw()).intValue();
			pageModel.setPageSize(pageSize);
		}
	}

	/**
	 * Writes the date range into the page. When ccsChangeExtAcc is set, it also rebuilds the id
	 * list for the current dimension from the selectors. It returns false when the query would
	 * have no ids, which makes ccsQuery reset the view instead of calling the service. The
	 * trailing checks run on every call, so a page change with empty stored lists stops here too.
	 */
	private boolean rebuildPagi(HisQueryPage<?> orderPage) throws MException {

		// LocalDate.toString gives ISO yyyy-MM-dd; removing the dashes leaves the eight-digit form
		// stored on the page.
		orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
		orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
		String dimension = orderPage.getDimension();
		if (ccsChangeExtAcc) {
			// Cleared at once, so only the next explicit search causes another rebuild.
			ccsChangeExtAcc = false;
			Set<String> listSecAcc = new HashSet<>();
			List<String> listPort = new LinkedList<>();
			List<String> list = new LinkedList<>();
			Set<String> portfolioIdSet = new HashSet<>();

			if (dimension.equals(("1"))) {
				// Account dimension. Each external fund account qualifies if its investor id
				// exactly matches a checked id and its market group equals the page's. Its
				// security accounts then add their non-empty new security account ids, and the set
				// drops duplicates. An MException for one account is logged and that account
				// skipped.
				List<FundAccount> listFundAcc = fundApi.getExtAssetFundAccs();
				List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
				listFundAcc.forEach(item -> {
					try {
						// 资金账号
						String marketGrp = orderPage.getMarketGrp();
						// lbAccnt holds the checked investor ids joined by ", ". This test is an
						// exact match against those ids.
						if (secAccService.getAllSecAccountMap().get(item) != null
								&& checkedIds.contains(item.getInvestId())
								&& (marketGrp.equals(item.getMarketGrp()))) {
							secAccService.getAllSecAccountMap().get(item).forEach(secAcc -> {
								if (!StringUtils.isEmpty(secAcc.getNewSecAccntId())) {
									listSecAcc.add(secAcc.getNewSecAccntId());
								}
							});
						}
					} catch (MException e) {
						logger.error(e.getMessage(), e);
					}
				});
				// Stored even when empty, so a later page change sees the empty list and stops in
				// the checks below.
				orderPage.setAccountIdList(new LinkedList<>(listSecAcc));
				if (listSecAcc.isEmpty()) {
					return false;
				}
			} else if ("2".equals(dimension)) {
				// 组合
				for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
					if (portfolio.getId().isEmpty()) {
						continue;
					}
					if (subAccMng.getMap(portfolio) == null) {
						continue;
					}
					for (List<SecAccount> listSec : subAccMng.getMap(portfolio).values()) {
						for (SecAccount secAccount : listSec) {
							if (secAccount instanceof CcsSubSecAccount) {
								CcsSubSecAccount subSecAccnt = CcsSubSecAccount.class.cast(secAccount);
								listSecAcc.add(subSecAccnt.getSubSecAccntId());
							}
						}
					}
				}
				orderPage.setSubAccntIdList(new ArrayList<>(listSecAcc));
				if (listSecAcc.isEmpty()) {
					return false;
				}
			} else if ("7".equals(dimension)) {
				// 投组组
				for (AssetGrp asset : ccmbPorts.getCheckModel().getCheckedItems()) {
					if (asset.getId().isEmpty()) {
						continue;
					}
					list.add(asset.getId());
					String[] ids = asset.getAssetUnitId().split(",");
					portfolioIdSet.addAll(Arrays.asList(ids));

				}
				for (String portId : portfolioIdSet) {
					if (subAccMng.getMap(portId) != null) {
						for (List<SecAccount> listSec : subAccMng.getMap(portId).values()) {
							for (SecAccount secAccount : listSec) {
								if (secAccount instanceof CcsSubSecAccount) {
									CcsSubSecAccount subSecAccnt = CcsSubSecAccount.class.cast(secAccount);
									listSecAcc.add(subSecAccnt.getSubSecAccntId());
								}
							}
						}
						listPort.add(portId);
					}
				}
				orderPage.setSubAccntIdList(new LinkedList<>(listSecAcc));
				orderPage.setPortfolioIdList(listPort);
				orderPage.setAssetsGrpIdList(list);
				// Inside this block only an empty group list stops the query. The check that
				// follows also stops it when no sub-account id was found.
				if (list.isEmpty()) {
					return false;
				}
			}
		}
		if ("1".equals(dimension)) {
			if (orderPage.getAccountIdList().isEmpty()) {
				return false;
			}
		} else if ("2".equals(dimension)) {
			if (orderPage.getSubAccntIdList().isEmpty()) {
				return false;
			}
		} else if ("7".equals(dimension)) {
			if (orderPage.getAssetsGrpIdList().isEmpty() || orderPage.getSubAccntIdList().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows one empty page and a zero count when a query is skipped.
	 */
	private void ccsReset() {
		ccsPagination.setPageCount(1);
		ccsTotalCount.setText("0");
	}

	/**
	 * Redraws the table each time it gains focus, so values changed in the row objects outside the
	 * table become visible.
	 */
	private void focusRefresh(TableView<? extends Object> tableOrder) {
		tableOrder.focusedProperty().addListener((ob, old, newV) -> {
			if (newV) {
				Platform.runLater(() -> {
					tableOrder.refresh();
				});
			}
		});
	}

	// 现货查询
	protected void ccsQuery() {
		// Adjusts the columns for the dimension first, then runs the page query. If rebuildPagi
		// finds no ids, the pager and both footer totals are reset to zero and nothing else runs.
		checkPortfolio(ccsTablePosition, ccsColPort);
		pageCcs.setContainsClose(checkBoxClose.isSelected());
		try {
			if (!rebuildPagi(pageCcs)) {
				ccsReset();
				labelTotal.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
				labelCapital.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
				return;
			}
			ccsChangeExtAcc = false;
			positionHisService.query(pageCcs);
		} catch (Exception | MException e) {
			Platform.runLater(() -> {
				logger.error("现货查询" + e.getMessage(), e);
				this.alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage());
			});
		}

		// With no rows, the table also scrolls back to its first column, besides returning to the
		// top.
		if (pageCcs.getDataList().size() == 0) {
			ccsTablePosition.scrollToColumnIndex(0);
		}
		ccsTablePosition.scrollTo(0);
		ccsTablePosition.sort();
		// Totals cover all matching rows, not only this page, and are computed on a worker thread.
		querySum();
	}

	/**
	 * Shows the columns that fit the dimension. "1" drops the portfolio and group-name columns and
	 * ensures the account column. "6" drops the account and security-account columns. "7" drops
	 * the portfolio, account and security-account columns and ensures group-name. Any other value
	 * drops group-name and ensures account and portfolio. Columns added back are appended at the
	 * right end.
	 */
	protected <E> void checkPortfolio(TableView<E> tableBase, TableColumn<E, ?> portfolio) {
		String dimension = pageCcs.getDimension();
		// The raw type lets one list accept columns of different cell types in contains, add and
		// remove.
		@SuppressWarnings({ "unchecked", "rawtypes" }) ObservableList<TableColumn> columns = (ObservableList) tableBase.getColumns();
		if ("1".equals(dimension)) {
			// 账号维度
			if (columns.contains(portfolio)) {
				columns.remove(portfolio);
			}
			if (columns.contains(ccsColPortGrpName)) {
				columns.remove(ccsColPortGrpName);
			}
			if (!columns.contains(ccsColAcc)) {
				columns.add(ccsColAcc);
			}
		} else if ("6".equals(dimension)) {
			// 证券账号
			if (columns.contains(ccsColAcc)) {
				columns.remove(ccsColAcc);
			}
			if (columns.contains(ccsColSecAcc)) {
				columns.remove(ccsColSecAcc);
			}
		} else if ("7".equals(dimension)) {
			// 投组组维度
			if (columns.contains(portfolio)) {
				columns.remove(portfolio);
			}
			if (columns.contains(ccsColAcc)) {
				columns.remove(ccsColAcc);
			}
			if (columns.contains(ccsColSecAcc)) {
				columns.remove(ccsColSecAcc);
			}
			if (!columns.contains(ccsColPortGrpName)) {
				columns.add(ccsColPortGrpName);
			}
		} else {
			// 组合维度
			if (columns.contains(ccsColPortGrpName)) {
				columns.remove(ccsColPortGrpName);
			}
			if (!columns.contains(ccsColAcc)) {
				columns.add(ccsColAcc);
			}
			if (!columns.contains(portfolio)) {
				columns.add(portfolio);
			}
		}
	}

	/**
	 * Decimal places for buy-cost prices depend on the row. STOCK uses 3; FUND outside XOTC, or
	 * BOND, uses 4; other XOTC rows use 5; SHSC and SZSC rows always use 4. A FUND on XOTC fails
	 * the first two tests and shows 5 places.
	 */
	private class BuyCostCell extends DoubleTableCell<ObPosition> {
		// 买入成本保留位数
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// A cell not yet attached to a row item keeps what the base cell drew.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObPosition posi = ObPosition.class.cast(getTableRow().getItem());
				if ("STOCK".equals(posi.getSecType())) {// 股票
					scale = 3;
				} else if (("FUND".equals(posi.getSecType()) && !"XOTC".equals(posi.getMarket().getRaw()))
						|| "BOND".equals(posi.getSecType())) {// 债券，基金'XOTC'不是
					scale = 4;
				} else if ("XOTC".equals(posi.getMarket().getRaw())) {
					scale = 5;
				}
				// 港股通
				// 买入成本保留四位小数
				if ("SHSC".equals(posi.getMarket().getRaw()) || "SZSC".equals(posi.getMarket().getRaw())) {
					scale = 4;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Holding-cost amounts show one place more than the security's reference scale, so scale 2
	 * shows 3 places. Without reference data, the default of 4 is used. SHSC and SZSC look up
	 * reference data with the market code appended to the security type.
	 */
	private class CostPriceCell extends DoubleTableCell<ObPosition> {
		// 持仓成本额保留位数
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObPosition posi = ObPosition.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
				// 港股通
				if ("SHSC".equals(posi.getMarket().getRaw()) || "SZSC".equals(posi.getMarket().getRaw())) {
					refItem = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(), posi.getMarket().getRaw(),
							posi.getSecurityId());
				}
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
	// 净值占比
	private class NetCell extends DoubleTableCell<ObPosition> {

		// 净值占比
		int scale = 2;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				// Net share is blanked in dimension "6"; in any other dimension it shows with 2
				// places.
				if ("6".equals(pageCcs.getDimension())) {
					// 证券账号维度
					setGraphic(null);
					setText(null);
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Prices and amounts use the security's reference scale, or 3 when no reference item exists.
	 * SHSC and SZSC use the type-plus-market key instead and fall back to 3 when that item is
	 * missing or has scale 0.
	 */
	private class PriceCell extends DoubleTableCell<ObPosition> {

		// 价格及金额保留位数
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				ObPosition posi = ObPosition.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				// 港股通
				// 保留小数位数取决于证券的保留小数，默认3位
				if ("SHSC".equals(posi.getMarket().getRaw()) || "SZSC".equals(posi.getMarket().getRaw())) {
					refItem = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(), posi.getMarket().getRaw(),
							posi.getSecurityId());
					if (refItem != null) {
						scale = refItem.getScale() == 0 ? 3 : refItem.getScale();
					} else {
						scale = 3;
					}
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Binds each column to its ObPosition property and chooses the formatting cell. It records
	 * column id to property name in reactMap for the export, and ends by giving the table the
	 * page's data list.
	 */
	private void createTable() {
		ccsTablePosition.setPlaceholder(new Label());
		TableUtils.isAuto(ccsIndex);
		ccsIndex.setSortable(false);

		ccsColSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		reactMap.put(ccsColSecId.getId(), "SecurityId");
		ccsColSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		reactMap.put(ccsColSecName.getId(), "SecurityName");
		ccsColTotalVol.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		reactMap.put(ccsColTotalVol.getId(), "SecBalance");
		ccsColTotalVol.setCellFactory(cell -> new DoubleTableCell<ObPosition>());
		ccsColTotalStock.setCellValueFactory(data -> data.getValue().totalStockPercentProperty());
		reactMap.put(ccsColTotalStock.getId(), "TotalStockPercent");
		ccsColRate.setCellValueFactory(data -> data.getValue().rateProperty());
		ccsColRate.setCellFactory(d -> new RateTableCell<ObPosition>());
		reactMap.put(ccsColRate.getId(), "Rate");

		ccsColCanVol.setCellValueFactory(data -> data.getValue().secAvailProperty());
		reactMap.put(ccsColCanVol.getId(), "SecAvail");
		ccsColCanVol.setCellFactory(cell -> new DoubleTableCell<ObPosition>());
		ccsColFrozenVol.setCellValueFactory(data -> data.getValue().frozenQtyProperty());
		reactMap.put(ccsColFrozenVol.getId(), "FrozenQty");
		ccsColFrozenVol.setCellFactory(cell -> (TableCell<ObPosition, Number>) new NumberTableCell());

		ccsColUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		reactMap.put(ccsColUnit.getId(), "Unit");
		ccsColCost.setCellValueFactory(data -> data.getValue().costProperty());
		reactMap.put(ccsColCost.getId(), "Cost");
		// Cost and buy cost share BuyCostCell. Holding-cost amount uses CostPriceCell, while
		// current price, buy-cost amount, float profit and total profit use PriceCell.
		ccsColCost.setCellFactory(p -> new BuyCostCell());
		colCostAmt.setCellValueFactory(data -> data.getValue().holdCostAmtProperty());
		reactMap.put(colCostAmt.getId(), "HoldCostAmt");

		colCostAmt.setCellFactory(p -> new CostPriceCell());

		ccsColNowPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		reactMap.put(ccsColNowPrice.getId(), "NowPrice");
		ccsColNowPrice.setCellFactory(p -> new PriceCell());
		// ---------涨跌比率------
		ccsColPercent.setCellValueFactory(data -> data.getValue().percentProperty());
		ccsColPercent.setCellFactory(data -> new DoubleTableCell<ObPosition>());
		reactMap.put(ccsColPercent.getId(), "Percent");
		ccsColBuyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
		reactMap.put(ccsColBuyCost.getId(), "BuyCost");
		ccsColBuyCost.setCellFactory(p -> new BuyCostCell());
		// ---买入成本额
		colBuyCostAmt.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		reactMap.put(colBuyCostAmt.getId(), "BuyCostAmt");

		colBuyCostAmt.setCellFactory(p -> new PriceCell());
		// ---------浮动盈亏----
		ccsColProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		reactMap.put(ccsColProfit.getId(), "FloatPnl");
		ccsColProfit.setCellFactory(p -> new PriceCell());

		ccsColTotalProfit.setCellValueFactory(data -> data.getValue().totalProfitProperty());
		reactMap.put(ccsColTotalProfit.getId(), "TotalProfit");
		ccsColTotalProfit.setCellFactory(p -> new PriceCell());
		// -----已实现收益---实现盈亏
		ccsColRealizedPl.setCellValueFactory(data -> data.getValue().realPnlProperty());
		reactMap.put(ccsColRealizedPl.getId(), "RealPnl");
		ccsColRealizedPl.setCellFactory(data -> new DoubleTableCell<ObPosition>());
		// 当日已实现盈亏
		ccsColTodayRealizedPl.setCellValueFactory(data -> data.getValue().todayRealizedPlProperty());
		reactMap.put(ccsColTodayRealizedPl.getId(), "TodayRealizedPl");
		ccsColTodayRealizedPl.setCellFactory(data -> new DoubleTableCell<ObPosition>());

		ccsColYield.setCellValueFactory(data -> data.getValue().yieldProperty());
		ccsColYield.setCellFactory(data -> new DoubleTableCell<ObPosition>());
		reactMap.put(ccsColYield.getId(), "Yield");

		ccsColNet.setCellValueFactory(data -> data.getValue().netProperty());
		ccsColNet.setCellFactory(data -> new NetCell());
		reactMap.put(ccsColNet.getId(), "Net");
		ccsColCapital.setCellValueFactory(data -> data.getValue().marketValueProperty());
		reactMap.put(ccsColCapital.getId(), "MarketValue");
		ccsColCapital.setCellFactory(cell -> new DoubleTableCell<ObPosition>());

		colCapitalCNY.setCellValueFactory(data -> data.getValue().capitalCNYProperty());
		reactMap.put(colCapitalCNY.getId(), "CapitalCNY");
		colCapitalCNY.setCellFactory(cell -> new DoubleTableCell<ObPosition>());

		ccsColPreTotalQty.setCellValueFactory(data -> data.getValue().sodQtyProperty());
		reactMap.put(ccsColPreTotalQty.getId(), "SodQty");
		ccsColPreTotalQty.setCellFactory(cell -> new DoubleTableCell<ObPosition>());

		ccsColCurDividend.setCellValueFactory(data -> data.getValue().cashDividendProperty());
		reactMap.put(ccsColCurDividend.getId(), "CashDividend");
		ccsColCurDividend.setCellFactory(cell -> new DoubleTableCell<ObPosition>());

		ccsColType.setCellValueFactory(data -> data.getValue().typeProperty());
		reactMap.put(ccsColType.getId(), "Type");
		ccsColMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		// The market column is exported under "ExMarket" rather than its property's own name.
		reactMap.put(ccsColMarket.getId(), "ExMarket");

		ccsColAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		reactMap.put(ccsColAcc.getId(), "InvestorId");
		ccsColSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		reactMap.put(ccsColSecAcc.getId(), "InvestorSecId");
		ccsColPortGrpName.setCellValueFactory(data -> data.getValue().portGrpNameProperty());
		reactMap.put(ccsColPortGrpName.getId(), "PortGrpName");

		ccsColDate.setCellValueFactory(data -> data.getValue().trdDateProperty());
		reactMap.put(ccsColDate.getId(), "TrdDate");
		ccsColPort.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		reactMap.put(ccsColPort.getId(), "PortfolioName");
		// The page's own data list, so whatever the query puts there is shown without copying.
		ccsTablePosition.setItems(pageCcs.getDataList());
	}

	// 刷新现货查询
	@FXML
	public void ccsRefresh() {
		// Reruns with the stored filters. ccsChangeExtAcc is not raised, so changed selector
		// choices take effect only through query().
		ccsQuery();
	}

	@FXML
	public void ccsCopy() {
		// Copies the table contents, headers included.
		TableUtils.copyContentWithHead(ccsTablePosition);
	}

	/**
	 * Asks for a target file. A worker then fetches every matching row, refreshes prices,
	 * recomputes derived fields and writes the workbook using the table's columns and reactMap.
	 * Cancelling the dialog does nothing; otherwise the menu item stays disabled until the worker
	 * ends on any path.
	 */
	@FXML
	private void ccsExportExcel() {
		try {
			File file = ExcelUtils.saveFile("持仓查询");
			if (file == null) {
				return;
			}
			ccsExcel.setDisable(true);
			Date date = new Date();
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
			dateString = simpleFormat.format(date);
			exe.execute(() -> {
				try {
					List<ObPosition> positions = new LinkedList<>();
					// All pages of the current query, not just the page on screen.
					HisQueryPage<ObPosition> page = positionHisService.getAllCcsData(pageCcs);
					positions.addAll(page.getDataList());
					if (positions.isEmpty()) {
						Platform.runLater(() -> ccsExcel.setDisable(false));
						return;
					}
					List<RefItem> listItem = new LinkedList<>();
					List<RefItem> listItemNew = new LinkedList<>();
					for (ObPosition t : positions) {
						// 取止交易日大的持仓才刷新行情
						if (dateString.compareTo(t.getTrdDate()) > 0) {
							continue;
						}
						// SHSC and SZSC look up reference data under type plus market. NEEQ rows
						// use the separate reference manager and go to their own list when found;
						// when not found, nothing is added for them.
						RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecurityId());
						if ("SHSC".equals(t.getMarket().getRaw())
								|| "SZSC".equals(t.getMarket().getRaw())) {

							// 沪深港通使用证券类型+市场代码作为查询条件
							item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
									t.getSecurityId());
						} else if ("NEEQ".equals(t.getMarket().getRaw())) {
							// 新三板
							item = newRefMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecurityId());
							if (item != null) {
								listItemNew.add(item);
								continue;
							}
						}
						if (item != null) {
							listItem.add(item);
						}
					}

					Gears gears = new Gears();
					gears.setBuy(new int[] { 0 });
					if (!listItem.isEmpty()) {
						// Each list is sent to its own market-data source before the loop below
						// reads prices row by row.
						mktMng.queryNewPriceIn5Seconds(listItem, gears);
					}
					if (!listItemNew.isEmpty()) {
						newMktMng.query(listItemNew);
					}
					for (ObPosition po : positions) {
						// 标准券及888880、131990，现价和收盘价设为100
						if (po.getSecType().equals("STD_BOND") || po.getSecurityId().equals("888880")
								|| po.getSecurityId().equals("131990")) {
							po.setNowPrice(100d);
							po.setClosePrice(100d);
						}
						// 止交易日大的持仓才刷新行情
						if (dateString.compareTo(po.getTrdDate()) <= 0) {
							RefItem refItem = refMng.getItem(po.getSecType(), po.getMarket().getRaw(),
									po.getSecurityId());
							if ("SHSC".equals(po.getMarket().getRaw())
									|| "SZSC".equals(po.getMarket().getRaw())) {
								// 沪深港通
								refItem = refMng.getItem(po.getSecType() + po.getMarket().getRaw(),
										po.getMarket().getRaw(), po.getSecurityId());
							} else if ("NEEQ".equals(po.getMarket().getRaw())) {
								// 新三板
								refItem = newRefMng.getItem(po.getSecType(), po.getMarket().getRaw(),
										po.getSecurityId());
							}
							if (refItem != null) {

								MarketItem marketItem = mktMng.getInfo(refItem);
								// 新三板
								if ("NEEQ".equals(po.getMarket().getRaw())) {
									marketItem = newMktMng.getItem(refItem);
								}

								if (marketItem != null) {
									// Open price takes the close price when it is non-zero,
									// otherwise the market open. Now price takes the market's now
									// price, falling back to the close when now is 0, and the
									// close is set to the same value.
									if (marketItem.getClosePrice() == 0) {
										po.setOpenPrice(marketItem.getOpenPrice());
									} else if (marketItem.getClosePrice() != 0) {
										po.setOpenPrice(marketItem.getClosePrice());
									}
									if (marketItem.getNowPrice() == 0) {
										po.setNowPrice(marketItem.getClosePrice());
										po.setClosePrice(marketItem.getClosePrice());
									} else if (marketItem.getNowPrice() != 0) {
										po.setNowPrice(marketItem.getNowPrice());
										po.setClosePrice(marketItem.getNowPrice());
									}
								}
							}
							// 合并市值 or 人民币市值=现价*持仓数量*单位
							double capitalization = QueryUtils.calAmountByMarketAndSecType(
									po.getMarket().getRaw(), po.getSecType(), po.getSecBalance(), po.getNowPrice());
							// Standard-bond rows replace the computed value with quantity times
							// 1000 on XSHG, or 100 elsewhere, so 50 on XSHG gives 50000.
							if (po.getSecType().equals("STD_BOND")
									|| po.getSecurityId().equals("888880") || po.getSecurityId().equals("131990")) {
								capitalization = po.getSecBalance()
										* ("XSHG".equals(po.getMarket().getRaw()) ? 1000
												: 100);
							}
							// Market value is kept to 3 decimals and CNY value to 2, so 1234.56789
							// becomes 1234.568 and then 1234.57.
							po.setMarketValue(Math.round(capitalization * 1000d) / 1000d);

							po.setCapitalCNY(Math.round(po.getMarketValue() * 100.0) / 100.0);

							if ("SHSC".equals(po.getMarket().getRaw())
									|| "SZSC".equals(po.getMarket().getRaw())) {
								// SHSC and SZSC convert with the row's HK rate, so value 1000 at
								// rate 0.9 gives 900.
								po.setCapitalCNY(Math.round(po.getMarketValue() * po.getHkRate() * 100.0) / 100.0);

							}
							// 计算浮动收益
							po.updateProfit();
							// 账号维度净值占比=市值/净值
							if ("1".equals(pageCcs.getDimension())) {
								// Net share is a percent with 2 decimals: market value times 10000
								// over net asset, rounded, then divided by 100. 25000 over 1000000
								// gives 250, hence 2.5. The net asset is looked up by
								// "investorId,trdDate", and a missing or zero entry leaves the net
								// as it was.
								String key = String.valueOf(po.getInvestorId()) + "," + po.getTrdDate();
								if (positionHisService.getAccntMap().get(key) != null
										&& 0 != (positionHisService.getAccntMap().get(key)).getNetAsset().doubleValue()) {
									double precent = Math.round((po.getMarketValue() * 10000d)
											/ positionHisService.getAccntMap().get(key).getNetAsset().doubleValue())
											/ 100D;
									if ("SHSC".equals(po.getMarket().getRaw())
											|| "SZSC".equals(po.getMarket().getRaw())) {
										precent = Math.round((po.getMarketValue() * 10000d) * po.getHkRate()
												/ positionHisService.getAccntMap().get(key).getNetAsset().doubleValue())
												/ 100D;
									}
									po.setNet(precent);
								}

								// 组合维度净值占比=市值/净值
							} else if ("2".equals(pageCcs.getDimension())) {
								// The portfolio dimension keys the lookup by "portfolioId,trdDate"
								// and also needs a non-empty portfolio id.
								String key = String.valueOf(po.getPortfolioId()) + "," + po.getTrdDate();
								if (!StringUtils.isEmpty(po.getPortfolioId())
										&& positionHisService.getPortMap().get(key) != null && 0 != (positionHisService
												.getPortMap().get(key)).getNetAsset().doubleValue()) {

									double precent = Math.round((po.getMarketValue() * 10000d)
											/ positionHisService.getPortMap().get(key).getNetAsset().doubleValue())
											/ 100D;
									if ("SHSC".equals(po.getMarket().getRaw())
											|| "SZSC".equals(po.getMarket().getRaw())) {
										// 添加港股通
										precent = Math.round((po.getMarketValue() * 10000d) * po.getHkRate()
												/ positionHisService.getPortMap().get(key).getNetAsset().doubleValue())
												/ 100D;
									}
									po.setNet(precent);
								}

							} else if ("7".equals(pageCcs.getDimension())) {
								// 投组组维度净值占比=市值/净值
								Set<String> portSet = positionHisService.getAssetIdMap().get(po.getAssetGroupId());
								double netAsset = 0;
								StringBuilder key = new StringBuilder();
								for (String portId : portSet == null ? new HashSet<String>() : portSet) {
									key = new StringBuilder(portId).append(",").append(po.getTrdDate());
									if (positionHisService.getPortMap().get(key.toString()) != null) {
										netAsset += positionHisService.getPortMap().get(key.toString()).getNetAsset();
									}
								}
								// These null and size checks guard the division; the summing loop
								// above skips a missing unit set or net-asset entry.
								if (!StringUtils.isEmpty(po.getAssetGroupId())
										&& positionHisService.getAssetIdMap().get(po.getAssetGroupId()) != null
										&& positionHisService.getAssetIdMap().get(po.getAssetGroupId()).size() > 0
										&& 0 != netAsset) {
									double precent = Math.round((po.getMarketValue() * 10000d) / netAsset) / 100D;
									if ("SHSC".equals(po.getMarket().getRaw())
											|| "SZSC".equals(po.getMarket().getRaw())) {
										// 添加港股通
										precent = Math.round((po.getMarketValue() * 10000d) * po.getHkRate() / netAsset)
												/ 100D;
									}
									po.setNet(precent);
								}
							}
						}

						// Cost is rounded half-up to 4 places first. The change is (now minus
						// cost) times 100 over cost, so now 10.5 and cost 10 give 5. Formatting to
						// 2 places and stripping thousands separators rounds the value before it
						// is parsed back. Standard bonds, the two listed ids, and zero price or
						// cost get 0.
						BigDecimal b = new BigDecimal(po.getCost());
						double cost = b.setScale(4, RoundingMode.HALF_UP).doubleValue();
						if (!po.getSecType().equals("STD_BOND") && po.getNowPrice() != 0
								&& cost != 0 && !po.getSecurityId().equals("888880")
								&& !po.getSecurityId().equals("131990")) {
							double percent = (po.getNowPrice() - cost) * 100d / cost;
							po.setPercent(
									Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", ""))
							);
						} else {
							po.setPercent(0d);
						}

						// Yield follows the same rule, measured against buy cost.
						BigDecimal buy = new BigDecimal(po.getBuyCost());
						double buyCost = buy.setScale(4, RoundingMode.HALF_UP).doubleValue();
						if (!po.getSecType().equals("STD_BOND") && po.getNowPrice() != 0
								&& buyCost != 0 && !po.getSecurityId().equals("888880")
								&& !po.getSecurityId().equals("131990")) {
							double yield = (po.getNowPrice() - buyCost) * 100d / buyCost;
							po.setYield(
									Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", ""))
							);
						} else {
							po.setYield(0d);
						}

						// Rate is the move from the open price as a percent to 2 places: open 10
						// and now 10.2 give round(200)/100, which is 2.0. When the guard fails,
						// the rate keeps its current value.
						BigDecimal open = new BigDecimal(po.getOpenPrice());
						double openPrice = open.setScale(4, RoundingMode.HALF_UP).doubleValue();
						if (!po.getSecType().equals("STD_BOND") && po.getNowPrice() != 0
								&& openPrice != 0 && !po.getSecurityId().equals("888880")
								&& !po.getSecurityId().equals("131990")) {
							double rate = Math.round(10000d * (po.getNowPrice() - openPrice)
									/ openPrice)
									/ 100D;
							po.setRate(rate);
						}
					}

					// Writes these rows in the table's column layout, matching columns to fields
					// through reactMap.
					ExcelUtils.writeExcel(ccsTablePosition, positions, reactMap, file);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception | MException e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() -> {
						this.alert.alert(Alert.AlertType.ERROR, "导出EXCEL异常" + e1.getMessage());
						ccsExcel.setDisable(false);
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	/**
	 * Background summation for the footer. It fetches every matching row, refreshes prices for
	 * rows dated today or later as the export does, and adds up quantity and CNY market value.
	 * Open price, net share, percent, yield and rate are not computed here.
	 */
	private void querySum() {
		try {
			Date date = new Date();
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
			dateString = simpleFormat.format(date);
			exe.execute(() -> {
				try {
					List<ObPosition> positions = new LinkedList<>();
					HisQueryPage<ObPosition> page = positionHisService.getAllCcsData(pageCcs);
					positions.addAll(page.getDataList());
					// With no rows, both labels show zero and the stored totals are left
					// untouched.
					if (positions.isEmpty()) {
						Platform.runLater(() -> {
							labelCapital.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
							labelTotal.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
						});
						return;
					}
					List<RefItem> listItem = new LinkedList<>();
					// 新三板
					List<RefItem> listItemNew = new LinkedList<>();
					for (ObPosition t : positions) {
						// 取止交易日大的持仓才刷新行情
						if (dateString.compareTo(t.getTrdDate()) > 0) {
							continue;
						}
						RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecurityId());
						if ("SHSC".equals(t.getMarket().getRaw())
								|| "SZSC".equals(t.getMarket().getRaw())) {
							// 沪深港通使用证券类型+市场代码作为查询条件
							item = refMng.getItem(t.getSecType() + t.getMarket().getRaw(), t.getMarket().getRaw(),
									t.getSecurityId());
						} else if ("NEEQ".equals(t.getMarket().getRaw())) {
							// 新三板
							item = newRefMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecurityId());
							if (item != null) {
								listItemNew.add(item);
								continue;
							}
						}
						if (item != null) {
							listItem.add(item);
						}
					}

					Gears gears = new Gears();
					gears.setBuy(new int[] { 0 });
					if (!listItem.isEmpty()) {
						mktMng.queryNewPriceIn5Seconds(listItem, gears);
					}
					if (!listItemNew.isEmpty()) {
						newMktMng.query(listItemNew);
					}
					// 持仓数量合计
					double sumSec = 0D;
					// 人民币市值合计
					double sumCapital = 0D;
					for (ObPosition po : positions) {
						// 标准券及888880、131990，现价和收盘价设为100
						if (po.getSecType().equals("STD_BOND") || po.getSecurityId().equals("888880")
								|| po.getSecurityId().equals("131990")) {
							po.setNowPrice(100d);
							po.setClosePrice(100d);
						}

						// 止交易日大的持仓才刷新行情
						if (dateString.compareTo(po.getTrdDate()) <= 0) {
							RefItem refItem = refMng.getItem(po.getSecType(), po.getMarket().getRaw(),
									po.getSecurityId());
							if ("SHSC".equals(po.getMarket().getRaw())
									|| "SZSC".equals(po.getMarket().getRaw())) {
								// 沪深港通
								refItem = refMng.getItem(po.getSecType() + po.getMarket().getRaw(),
										po.getMarket().getRaw(), po.getSecurityId());
							} else if ("NEEQ".equals(po.getMarket().getRaw())) {
								// 新三板
								refItem = newRefMng.getItem(po.getSecType(), po.getMarket().getRaw(),
										po.getSecurityId());
							}
							if (refItem != null) {

								MarketItem marketItem = mktMng.getInfo(refItem);
								// 新三板
								if ("NEEQ".equals(po.getMarket().getRaw())) {
									marketItem = newMktMng.getItem(refItem);
								}

								if (marketItem != null) {
									if (marketItem.getNowPrice() == 0) {
										po.setNowPrice(marketItem.getClosePrice());
										po.setClosePrice(marketItem.getClosePrice());
									} else if (marketItem.getNowPrice() != 0) {
										po.setNowPrice(marketItem.getNowPrice());
										po.setClosePrice(marketItem.getNowPrice());
									}
								}
							}
							// 合并市值 or 人民币市值=现价*持仓数量*单位
							double capitalization = QueryUtils.calAmountByMarketAndSecType(
									po.getMarket().getRaw(), po.getSecType(), po.getSecBalance(), po.getNowPrice());
							if (po.getSecType().equals("STD_BOND")
									|| po.getSecurityId().equals("888880") || po.getSecurityId().equals("131990")) {
								capitalization = po.getSecBalance()
										* ("XSHG".equals(po.getMarket().getRaw()) ? 1000
												: 100);
							}
							po.setMarketValue(Math.round(capitalization * 1000d) / 1000d);

							po.setCapitalCNY(Math.round(po.getMarketValue() * 100.0) / 100.0);

							if ("SHSC".equals(po.getMarket().getRaw())
									|| "SZSC".equals(po.getMarket().getRaw())) {
								po.setCapitalCNY(Math.round(po.getMarketValue() * po.getHkRate() * 100.0) / 100.0);
							}
						}

						// Every row counts, including rows dated before today, which keep their
						// stored CNY value.
						sumCapital += po.getCapitalCNY();
						sumSec += po.getSecBalance();
					}
					// Written before the label update below reads them. If an exception occurs
					// first, they keep the previous run's values.
					sumCapitalCNY = sumCapital;
					sumSecBalance = sumSec;

				} catch (Exception | MException e1) {
					logger.error("汇总持仓数量和人民币市值异常" + e1.getMessage(), e1);
				}
				// Runs even after a failure. Positive totals are rounded to 3 decimals and shown
				// with thousands separators; anything else shows zero.
				Platform.runLater(() -> {
					if (sumCapitalCNY > 0) {
						labelCapital.setText(StringUtils
								.toThousands(Double.valueOf(Math.round(sumCapitalCNY * 1000d) / 1000d), 3));
					} else {
						labelCapital.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
					}
					if (sumSecBalance > 0) {
						labelTotal.setText(StringUtils
								.toThousands(Double.valueOf(Math.round(sumSecBalance * 1000d) / 1000d), 3));
					} else {
						labelTotal.setText(StringUtils.toThousands(Integer.valueOf(0), 3));
					}
				});
			});
		} catch (Exception e) {
			logger.error("汇总持仓数量和人民币市值异常" + e.getMessage(), e);
		}
	}

	/**
	 * Shows the rate in a label formatted ",##0.00", so 1234.5 becomes "1,234.50" and -0.5 becomes
	 * "-0.50". The label is styled through CssUtils as rising, falling or even by the sign of the
	 * value.
	 */
	public class RateTableCell<S> extends DoubleTableCell<S> {
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");
		private Label label = new Label();

		/**
		 * Created by the rate column's cell factory in createTable, and adds the tag style class
		 * once per cell.
		 */
		private RateTableCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty) {
				double value = item.doubleValue();
				label.setText(sDFPrice.format(value));
				if (value > 0) {
					CssUtils.makeRise(label);
				} else if (value < 0) {
					CssUtils.makeFall(label);
				} else if (value == 0) {
					CssUtils.makeEven(label);
				}
			} else {
				label.setText("");
				setGraphic(null);
				setText(null);
			}
			setGraphic(label);
		}
	}

}

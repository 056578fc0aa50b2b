/*
 * Drives a JavaFX screen that queries historical trade summaries for two market groups, CCS and
 * OTC, each with its own table, page model and pager. The user picks a dimension (account grid,
 * portfolio grid or asset-group grid), checks items in the matching check combo box, and sets a
 * date range and an optional security id. query() copies these choices into both HisQueryPage
 * models, and queryAll() runs ccsQuery then otcQuery. Each of those calls rebuildPagi to turn the
 * checked items into cash-account, portfolio and asset-group id lists, asks the shared service for
 * one page, and lets summarize() fill in current price and profit percent from market data. The
 * changeExtAcc flags make the id lists rebuild only after an explicit query, while paging reuses
 * them; Excel export fetches all rows on an executor thread and maps columns through reactMap.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.cvts.NumberCvt;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.HkwolunPriceUnit;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.ObSummarizedOrder;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.IDealSumNewHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class DealHisSumNewQueryPart extends MxPart {
	/**
	 * Display pattern for both date pickers; rebuildPagi does not use it and instead strips the
	 * dashes from LocalDate.toString, so yyyy-MM-dd becomes yyyyMMdd.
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
	@FXML
	private ComboBox<MxNode> btnDimension;
	@FXML
	private CheckComboBox<Account> ccmbAccnt;
	@FXML
	private CheckComboBox<Portfolio> ccmbPort;	
	@FXML
    protected CheckComboBox<AssetGrp> ccmbPorts;
	@FXML
	private Label lbAccnt;
	@FXML
	private Label lbPort;
	@FXML
    protected Label lbAccnts;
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
	@FXML
	private ComboBox<MxNode> ccsPageSizeOtc;
	@FXML
	private Pagination ccsPaginationOtc;
	@FXML
	private Label ccsTotalCountOtc;
	@FXML
	private TextField ccsJumpPageOtc;
	@FXML
	private TextField secIdSearch;
	@FXML
	private Button btnSearch;
	@Inject
	private MObjFactory of;
	@Inject
	private IAccountService accntService;
	@Inject
	protected IFundAccountService fundAccntService;
	@Inject
	private IBaseApi iba;
	@Inject
	private PortfolioAccountModel subAccMng;
	@Inject
    protected OtcPortfolioAccountModel otcAccMng;
	@Inject
	private MxAlert alert;
	@Inject
	private DialogFactory df;
	/**
	 * Page model for the CCS tab. Its data list is the item list of ccsTableDeal, so queries and
	 * summarize change the shown rows in place, and its change property re-runs queryAll.
	 */
	private HisQueryPage<ObSummarizedOrder> pageCcs = new HisQueryPage<ObSummarizedOrder>();
	@FXML
	private TableView<ObSummarizedOrder> ccsTableDeal;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColSecId;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColSecName;
	@FXML
	private TableColumn<ObSummarizedOrder, MxNode> ccsColDir;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColVol;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColUnit;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColPrice;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColPriceNow;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColTradeAmt;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColRealFee;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColIncurredAmt;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColCommision;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColChgFee;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColStampTax;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColHandleFee;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColSecAdminFee;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColOtherFee;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> ccsColPL;
	@FXML
	private TableColumn<ObSummarizedOrder, MxNode> ccsColMkt;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColAcc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColPort;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColPortGrpName;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsIndex;
	@FXML
	private TableColumn<ObSummarizedOrder, String> ccsColInterval;

	/**
	 * Page model for the OTC tab, the counterpart of pageCcs, bound to tableDealOtc and to the Otc
	 * pager controls.
	 */
	private HisQueryPage<ObSummarizedOrder> pageOtc = new HisQueryPage<ObSummarizedOrder>();
	@FXML
	private TableView<ObSummarizedOrder> tableDealOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> secIdOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> secNameOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, MxNode> dirOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, SecSubType> secSubType;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> volOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> unitOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> tradeAmtOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, Number> fee;
	@FXML
	private TableColumn<ObSummarizedOrder, MxNode> mktOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> portOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> indexOtc;
	@FXML
	private TableColumn<ObSummarizedOrder, String> intervalOtc;
	@FXML
	private CheckBox checkDaySum;

	@Inject
	private IRefDataMng refMng;
	@Inject
	private IMarketDataMng mktMng;
	private static final Logger logger = LogManager.getLogger(DealHisSumNewQueryPart.class);
	private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);
	/**
	 * Set by query() so that the next CCS rebuildPagi recomputes the id lists from the check
	 * boxes. It is cleared only after rebuildPagi succeeds, so later page changes and refreshes
	 * reuse the stored lists and only refresh the dates.
	 */
	private boolean changeExtAcc = false;
	/**
	 * Same role as changeExtAcc, but for the OTC page model and otcQuery.
	 */
	private boolean changeExtAccOtc = false;
	/**
	 * Asset groups shown in ccmbPorts after filtering in initCheckBoxPorts; rebuilt on each call
	 * of that method.
	 */
	private List<AssetGrp> listAssets;

	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;
	@Inject
	private IAssetGrpApi assetGrpApi;
	@Inject
	private PortfolioMngServiceImpl portfolioMng;

	/**
	 * Shows an account as investorId-name, or just the name when the investor id is empty, which
	 * is how the 全选 placeholder added in initCheckBoxAcc appears. fromString returns null, so no
	 * typed text is turned back into an account.
	 */
	protected StringConverter<Account> converter = new StringConverter<Account>() {
		@Override
		public String toString(Account accnt) {
			if (accnt.getInvestorId().isEmpty()) {
				return accnt.getName();
			}
			return new StringBuilder(accnt.getInvestorId()).append("-").append(accnt.getName()).toString();
		}

		@Override
		public Account fromString(String string) {
			return null;
		}
	};
	@Inject
	private ExecutorService exe;
	@FXML
	private MenuItem ccsExcel;
	@FXML
	private MenuItem ccsExcelOtc;
	@Inject
	private IDealSumNewHisService ccsDealHisService;

	/**
	 * Maps each column's fx:id to the ObSummarizedOrder field name that ExcelUtils.writeExcel uses
	 * for export. Both createTable methods fill this one map, so CCS and OTC column ids share it.
	 */
	private Map<String, String> reactMap = new HashMap<String, String>();

	/**
	 * FXML entry point. The order matters: market groups are set before any query, controls and
	 * pagers are built in initValue, the change listeners are attached after that setup, the
	 * tables are bound to the page data lists, and only then does query() run the first search.
	 */
	@FXML
	private void initialize() {
		// rebuildPagi branches on these market-group strings to choose which account model and
		// account service supply the ids.
		pageCcs.setMarketGrp("CCS");
		pageOtc.setMarketGrp("OTC");

		initValue();
		// Any reported change in either page model re-runs both tabs, not just the one whose pager
		// moved.
		pageCcs.changedProperty().addListener((InvalidationListener) ob -> {
			queryAll();
		});
		pageOtc.changedProperty().addListener((InvalidationListener) ob -> {
			queryAll();
		});

		createTable();
		createTableOtc();
		query();
		focusRefresh(ccsTableDeal);
		// When reference data changes, both current lists are recomputed so prices and percentages
		// use the new reference items.
		refMng.changedProperty().addListener((ChangeListener) (ob, old, now) -> {
			summarize(pageCcs.getDataList());
			summarize(pageOtc.getDataList());
		});

	}

	/**
	 * Sets both dates to today with linked limits, builds the dimension choices, and prepares the
	 * security-id box, the three check combo boxes and both pagers.
	 */
	private void initValue() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		LocalDate ldBegin = LocalDate.now();
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);

		MxNode node = MxNodeFactory.createNew("query_dimension_assetgrp", "1");
		// Node "6" is dropped from the dimension choices, so only the remaining options can be
		// picked.
		node.removeNode("6");

		btnDimension.setItems(node.getNodes());
		gridDimen.getChildren().clear();
		// Swaps the grid shown under the dimension selector. Raw "1" shows the account grid, "2"
		// the portfolio grid and "7" the asset-group grid; any other raw value leaves the current
		// grid in place.
		btnDimension.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> {
			MxNode selected = (MxNode) now;
			if (selected.getRaw().equals("1")) {
				gridDimen.getChildren().setAll(gridAcct);
			} else if (selected.getRaw().equals("2")) {
				gridDimen.getChildren().setAll(gridPort);
			} else if ("7".equals(selected.getRaw())) {
				gridDimen.getChildren().setAll(gridPorts);
			}
		});

		// The value is set after the listener is registered, so the listener already puts the
		// matching grid into gridDimen at startup.
		btnDimension.setValue(node);

		// 限制最多输入12位
		secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
		// Enter in the security-id box runs a full query and moves focus to the search button.
		secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				query();
				btnSearch.requestFocus();
			}
		});

		// The three combo boxes must be filled before initPage and the first query, because
		// rebuildPagi reads their checked items and lbAccnt's text.
		initCheckBoxAcc();
		initCheckBoxPort();
		initCheckBoxPorts();
		initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
		initPage(ccsPaginationOtc, ccsTotalCountOtc, ccsJumpPageOtc, ccsPageSizeOtc, pageOtc);
	}

	/**
	 * Fills ccmbAccnt with a placeholder followed by the accounts of the current post, keeps
	 * lbAccnt showing the checked investor ids, and checks every item at the end.
	 */
	private void initCheckBoxAcc() {
		try {
			ObservableList<Account> listAcc = accntService.getAccountListByPost(iba.getPostId());
			// Placeholder entry with an empty investor id and the name 全选; the checked-items
			// listener skips it because of its empty id.
			Account account = new Account();
			account.setInvestorId("");
			account.setName("全选");
			ccmbAccnt.getItems().add(account);

			// Runs before the accounts are added, so the CCS tab can be removed from the TabPane
			// up front. If the service call throws, this line is skipped and the tab stays.
			tabHide(listAcc);

			ccmbAccnt.getItems().addAll(listAcc);
			ccmbAccnt.setConverter(converter);

		} catch (MException e) {
			// The error alert is posted with runLater rather than shown at once, so it appears
			// after initialization finishes.
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
		}

		// Wraps the combo in CheckComboBoxModel before the listener and checkAll below, so that
		// model's behaviour is in place when the first checks arrive.
		CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<>(ccmbAccnt);
		checkComboBoxModel.init();

		// 勾选监听
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			// Rebuilds the label from scratch on every change. List.toString gives "[a, b]" and
			// the substring strips the brackets to "a, b"; with nothing checked it gives "[]", so
			// the label becomes empty.
			ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
			List<String> listAccId = FxUtils.newList();
			for (Account account : checkedItems) {
				if (!account.getInvestorId().isEmpty()) {
					listAccId.add(account.getInvestorId());
				}
			}
			String accStr = listAccId.toString();
			// rebuildPagi later splits this exact text on ", ", so the label text is the source of
			// the checked ids for the account dimension.
			lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
		});

		// Checking all items fires the listener above, so lbAccnt starts out listing every
		// investor id.
		ccmbAccnt.getCheckModel().checkAll();
	}

	/**
	 * Same pattern for portfolios: placeholder with an empty id, then every portfolio from
	 * subAccMng. The label shows portfolio names, while rebuildPagi reads the checked Portfolio
	 * objects directly.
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

		// 勾选监听
		ccmbPort.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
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
	 * Builds the asset-group combo. The placeholder is added before the try, so it is present even
	 * when loading the groups fails.
	 */
	private void initCheckBoxPorts() {
		try {
			AssetGrp asset = new AssetGrp();
			asset.setId("");
			asset.setName("全选");
			ccmbPorts.getItems().add(asset);

			List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
			List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
			listAssets = new ArrayList<AssetGrp>();
			listAssetQuery.forEach(item -> {
				// Keeps only groups of the party that are also assigned to the current post and
				// whose type raw value is "3". For example, a group whose id is missing from the
				// post's list is left out even when its type is "3".
				if (listAssetId.contains(item.getId()) && "3".equals(item.getType().getRaw())) {
					listAssets.add(item);
				}
			});
			ccmbPorts.getItems().addAll(listAssets);

		} catch (MException | Exception e) {
			// Both checked and runtime failures end up here; they are logged and shown in an
			// alert, and the combo keeps whatever items were already added.
			logger.error(e);
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
		}
		CheckComboBoxModel<AssetGrp> checkComboBoxModel = new CheckComboBoxModel<>(ccmbPorts);
		checkComboBoxModel.init();
		// 勾选监听
		ccmbPorts.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			// Shows the names of the checked asset groups in lbAccnts, skipping the placeholder by
			// its empty id.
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
	 * Search action. It starts both page models from a clean state, copies in the shared dimension
	 * and security id, and marks both tabs so their id lists are rebuilt before querying.
	 */
	@FXML
	private void query() {
		// Clearing first drops the previous results and paging state, so the new search starts
		// from fresh page models.
		pageCcs.clear();
		pageOtc.clear();
		String raw = btnDimension.getValue().getRaw();
		pageCcs.setDimension(raw);
		pageOtc.setDimension(raw);
		// Without these flags rebuildPagi would keep the id lists from the previous search and
		// ignore new check-box choices.
		changeExtAcc = true;
		changeExtAccOtc = true;
		pageCcs.setSecurityId(secIdSearch.getText());
		pageOtc.setSecurityId(secIdSearch.getText());
		queryAll();

	}

	private void queryAll() {
		ccsQuery();
		otcQuery();

	}

	/**
	 * 检测有无ccs账户，若有，显示ccs交易汇总，否则，不显示
	 */
	protected void tabHide(ObservableList<Account> listAcc) {
		// Collects the market group of every post account (derived from its exchange) and of every
		// sub fund account; the CCS tab is kept when any of them is CCS.
		List<String> marketGrpList = FxUtils.newList();
		/* 普通账户 */
		for (Account acct : listAcc) {
			marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
		}
		/* 子账户 */
		for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
			marketGrpList.add(acct.getMarketGrp());
		}
		if (!marketGrpList.contains("CCS")) {
			tabPane.getTabs().remove(ccsTab);
		}
	}

	/**
	 * Connects one pager, total label, jump box and page-size combo to a page model. The pager's
	 * page index and page count are bound both ways to the model, so moving the pager changes the
	 * model and model updates move the pager.
	 */
	private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
			HisQueryPage<?> pageModel) {
		// Page-size options come from configuration and default to "100". The sort is deferred
		// with runLater and orders the options by numeric value, so "20" comes before "100" rather
		// than after it.
		MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
		Platform.runLater(() -> {
			node.getNodes().sort((o1, o2) -> Integer.valueOf(o1.getRaw()) - Integer.valueOf(o2.getRaw()));
		});
		cmbSize.setItems(node.getNodes());
		cmbSize.setValue(node.getNode("100"));
		cmbSize.valueProperty().addListener((InvalidationListener) ob -> {
			setPageSize(cmbSize, pageModel);
		});

		// Jump box accepts up to five digits, either 0 or a number without a leading zero.
		txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtJump.setOnAction(event -> {
			txtJump.selectAll();
		});
		txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				// Pages are typed 1-based and stored 0-based: typing 3 and pressing Enter sets
				// current page index 2.
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});
		txtJump.focusedProperty().addListener((ob, old, now) -> {
			// The jump also applies when the box loses focus, unless it is empty.
			if (!now && !"".equals(txtJump.getText())) {
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});

		pagination.setPageCount(1);
		pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
		pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
		MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());

	}

	/**
	 * Reads the raw value of the chosen size option as an int, for example "50" gives page size
	 * 50; a null selection leaves the model unchanged.
	 */
	private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
		if (cmbSize.getValue() != null) {
			int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
			pageModel.setPageSize(pageSize);
		}
	}

	/**
	 * Prepares a page model before a query and reports whether it has anything to ask for. Dates
	 * are always refreshed. When queryAll is true, the account, portfolio and asset-group id lists
	 * are rebuilt from the check boxes for the model's dimension and market group. In every case,
	 * dimensions "1", "2" and "7" return false when the account id list is empty, which makes the
	 * caller reset the pager instead of querying.
	 */
	private boolean rebuildPagi(HisQueryPage<?> orderPage, boolean queryAll) {
		orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
		orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));

		String dimension = orderPage.getDimension();
		// When queryAll is false, the lists stored by the last rebuild are kept and only the final
		// emptiness check below runs.
		if (queryAll) {
			// 在query状态查询的主账户，子账户id
			List<String> listPort = new LinkedList<String>();
			Set<String> setExtAcc = new HashSet<String>();
			Set<String> portfolioIdSet = new HashSet<String>();
			List<String> listAssetGrp = new LinkedList<>();

			// Account dimension. CCS takes external fund accounts from the fund-account service
			// whose investor id is checked, whose market group is CCS and which have a new cash
			// account id; OTC takes sub fund accounts from the OTC model with a checked investor
			// id and a cash account id.
			if (dimension.equals("1")) {
				if ("CCS".equals(orderPage.getMarketGrp())) {
					List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
					fundAccntService.getExtAssetFundAccs().forEach(item -> {
						String marketGrp = orderPage.getMarketGrp();
						// Accounts are matched exactly against the ids in the label text, which
						// lists the checked investor ids joined by ", ".
						if (checkedIds.contains(item.getInvestId()) && marketGrp.equals(item.getMarketGrp())
								&& !StringUtils.isEmpty(item.getNewCashAccntId())) {
							setExtAcc.add(item.getNewCashAccntId());
						}
					});
				} else if ("OTC".equals(orderPage.getMarketGrp())) {
					List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
					for (CcsFundAccount item : otcAccMng.getFundAccounts()) {
						if (item instanceof CcsSubFundAccount && checkedIds.contains(item.getInvestId())
								&& !StringUtils.isEmpty(item.getNewCashAccntId())) {
							CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(item);
							setExtAcc.add(subFundAccnt.getNewCashAccntId());
						}
					}
				}
				// The set removes duplicate cash account ids; returning early with an empty list
				// skips the query entirely.
				orderPage.setAccountIdList(new LinkedList<String>(setExtAcc));
				if (setExtAcc.isEmpty()) {
					return false;
				}
			} else if ("2".equals(dimension)) {
				if ("CCS".equals(orderPage.getMarketGrp())) {
					// Portfolio dimension. Each checked portfolio, except the placeholder, that
					// the market's model knows contributes the cash account ids of its sub fund
					// accounts, and its id is listed even if none of its accounts has a cash id.
					for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
						if (!portfolio.getId().isEmpty()) {
							if (subAccMng.getMap(portfolio) != null) {
								for (CcsFundAccount fundAccnt : subAccMng.getMap(portfolio).keySet()) {
									if (fundAccnt instanceof CcsSubFundAccount
											&& !StringUtils.isEmpty(fundAccnt.getNewCashAccntId())) {
										CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
										setExtAcc.add(subFundAccnt.getNewCashAccntId());
									}
								}
								listPort.add(portfolio.getId());
							}
						}
					}
				} else if ("OTC".equals(orderPage.getMarketGrp())) {
					for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
						if (!portfolio.getId().isEmpty()) {
							if (otcAccMng.getMap(portfolio) != null) {
								for (CcsFundAccount fundAccnt : otcAccMng.getMap(portfolio).keySet()) {
									if (fundAccnt instanceof CcsSubFundAccount
											&& !StringUtils.isEmpty(fundAccnt.getNewCashAccntId())) {
										CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
										setExtAcc.add(subFundAccnt.getNewCashAccntId());
									}
								}
								listPort.add(portfolio.getId());
							}
						}
					}
				}

				// Stops when no checked portfolio is known to the model. Portfolios with no usable
				// accounts are caught by the account-list check further down.
				orderPage.setPortfolioIdList(listPort);
				orderPage.setAccountIdList(new LinkedList<String>(setExtAcc));
				if (listPort.isEmpty()) {
					return false;
				}
			} else if ("7".equals(dimension)) {
				// Asset-group dimension. Each checked group adds its id and splits its
				// comma-separated unit ids into portfolio ids. Because a set is used, groups
				// "p1,p2" and "p2,p3" give the three portfolios p1, p2 and p3.
				for (AssetGrp asset : ccmbPorts.getCheckModel().getCheckedItems()) {
					if (asset.getId().isEmpty()) {
						continue;
					}
					listAssetGrp.add(asset.getId());
					String[] ids = asset.getAssetUnitId().split(",");
					portfolioIdSet.addAll(Arrays.asList(ids));
				}
				// The combined portfolio ids are then resolved to cash account ids through the CCS
				// or OTC model, just as in the portfolio dimension.
				if ("CCS".equals(orderPage.getMarketGrp())) {
					for (String portId : portfolioIdSet) {
						if (subAccMng.getMap(portId) != null) {
							for (CcsFundAccount fundAccnt : subAccMng.getMap(portId).keySet()) {
								if (fundAccnt instanceof CcsSubFundAccount
										&& !StringUtils.isEmpty(fundAccnt.getNewCashAccntId())) {
									CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
									setExtAcc.add(subFundAccnt.getNewCashAccntId());
								}
							}
							listPort.add(portId);
						}
					}
				} else if ("OTC".equals(orderPage.getMarketGrp())) {
					for (String portId : portfolioIdSet) {
						if (otcAccMng.getMap(portId) != null) {
							for (CcsFundAccount fundAccnt : otcAccMng.getMap(portId).keySet()) {
								if (fundAccnt instanceof CcsSubFundAccount
										&& !StringUtils.isEmpty(fundAccnt.getNewCashAccntId())) {
									CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
									setExtAcc.add(subFundAccnt.getNewCashAccntId());
								}
							}
							listPort.add(portId);
						}
					}
				}
				// All three lists are stored on the page model, and the method stops when no real
				// asset group is checked.
				orderPage.setAccountIdList(new LinkedList<String>(setExtAcc));
				orderPage.setPortfolioIdList(listPort);
				orderPage.setAssetsGrpIdList(listAssetGrp);
				if (listAssetGrp.isEmpty()) {
					return false;
				}
			}

		}

		// This check also guards the stored lists used when queryAll is false, so a query never
		// goes out with an empty account list for these dimensions.
		if ("1".equals(dimension)) {
			if (orderPage.getAccountIdList().isEmpty()) {
				return false;
			}
		} else if ("2".equals(dimension)) {
			if (orderPage.getAccountIdList().isEmpty()) {
				return false;
			}
		} else if ("7".equals(dimension)) {
			if (orderPage.getAccountIdList().isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Shows an empty CCS pager, with one page and a total of 0, when rebuildPagi finds nothing to
	 * query.
	 */
	private void ccsReset() {
		ccsPagination.setPageCount(1);
		ccsTotalCount.setText("0");
	}

	private void otcReset() {
		ccsPaginationOtc.setPageCount(1);
		ccsTotalCountOtc.setText("0");

	}

	/**
	 * 获得焦点后刷新表格，避免显示错行
	 */
	private void focusRefresh(TableView<? extends Object> tableOrder) {
		// The refresh is deferred with runLater so it runs after the focus change has been
		// processed.
		tableOrder.focusedProperty().addListener((ob, old, newV) -> {
			if (newV) {
				Platform.runLater(() -> {
					tableOrder.refresh();
				});
			}
		});
	}

	/**
	 * Loads one CCS page. It adjusts the visible columns, builds the request, calls the service,
	 * then recomputes prices and percentages and resets scroll and sort. The flag is cleared only
	 * inside the try, after a successful rebuild.
	 */
	protected void ccsQuery() {

		// The column layout is fixed before any early return, so an empty result still shows the
		// columns of the chosen dimension.
		checkPortfolio(ccsTableDeal, ccsColAcc, ccsColPort, ccsColPortGrpName);
		if (!rebuildPagi(pageCcs, changeExtAcc)) {
			ccsReset();

			return;
		}

		try {
			changeExtAcc = false;
			// The day-summary check box is copied on every call, so toggling it takes effect on
			// the next refresh or page change without a new search.
			pageCcs.setInverval(checkDaySum.isSelected());
			ccsDealHisService.queryDealSum(pageCcs);

		} catch (MException | IOException e) {
			logger.error("现货查询" + e.getMessage(), e);
			// Failures are logged and shown, and processing continues: summarize then runs on
			// whatever the data list still holds.
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage());
			});
		}

		// Fills current price and profit percent for the rows the service just loaded, before they
		// are sorted.
		summarize(pageCcs.getDataList());
		if (pageCcs.getDataList().size() == 0) {
			ccsTableDeal.scrollToColumnIndex(0);
		}
		ccsTableDeal.scrollTo(0);
		// Re-applies the table's current sort order to the new rows, after scrolling back to the
		// first row.
		ccsTableDeal.sort();
	}

	protected void otcQuery() {
		// The OTC table has no account or group-name columns, so nulls are passed; checkPortfolio
		// then only removes or adds portOtc.
		checkPortfolio(tableDealOtc, null, portOtc, null);
		if (!rebuildPagi(pageOtc, changeExtAccOtc)) {
			otcReset();
			return;
		}

		try {
			changeExtAccOtc = false;
			pageOtc.setInverval(checkDaySum.isSelected());
			ccsDealHisService.queryDealSum(pageOtc);
		} catch (MException | IOException e) {
			logger.error("现货查询" + e.getMessage(), e);
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage());
			});
		}

		summarize(pageOtc.getDataList());
		if (pageOtc.getDataList().size() == 0) {
			tableDealOtc.scrollToColumnIndex(0);
		}
		tableDealOtc.scrollTo(0);
		tableDealOtc.sort();
	}

	/**
	 * Shows the columns that suit the current dimension. Account dimension "1" removes the
	 * portfolio and group-name columns and adds the account column; "7" removes portfolio and
	 * account and adds the group name; anything else keeps only the portfolio column. The
	 * dimension is read from pageCcs for both tables, which works because query() sets the same
	 * value on both.
	 */
	protected void checkPortfolio(TableView<ObSummarizedOrder> ccsTableDeal,
			TableColumn<ObSummarizedOrder, String> ccsColAcc, TableColumn<ObSummarizedOrder, String> colPort,
			TableColumn<ObSummarizedOrder, String> ccsColPortGrpName) {
		String dimension = pageCcs.getDimension();
		if (dimension.equals("1")) {
			if (ccsTableDeal.getColumns().contains(colPort)) {
				ccsTableDeal.getColumns().remove(colPort);
			}
			if (ccsTableDeal.getColumns().contains(ccsColPortGrpName)) {
				ccsTableDeal.getColumns().remove(ccsColPortGrpName);
			}

			// Comparing with the field itself means the account and group-name columns are only
			// added back to the CCS table.
			if (ccsTableDeal == this.ccsTableDeal) {
				if (!ccsTableDeal.getColumns().contains(ccsColAcc)) {
					ccsTableDeal.getColumns().add(ccsColAcc);
				}
			}
		} else if ("7".equals(dimension)) {
			if (ccsTableDeal.getColumns().contains(colPort)) {
				ccsTableDeal.getColumns().remove(colPort);
			}
			if (ccsTableDeal.getColumns().contains(ccsColAcc)) {
				ccsTableDeal.getColumns().remove(ccsColAcc);
			}
			if (ccsTableDeal == this.ccsTableDeal) {
				if (!ccsTableDeal.getColumns().contains(ccsColPortGrpName)) {
					ccsTableDeal.getColumns().add(ccsColPortGrpName);
				}
			}
		} else {// PORTFOLIO
			if (ccsTableDeal.getColumns().contains(ccsColAcc)) {
				ccsTableDeal.getColumns().remove(ccsColAcc);
			}
			if (ccsTableDeal.getColumns().contains(ccsColPortGrpName)) {
				ccsTableDeal.getColumns().remove(ccsColPortGrpName);
			}
			if (!ccsTableDeal.getColumns().contains(colPort)) {
				ccsTableDeal.getColumns().add(colPort);
			}
		}
	}

	/**
	 * Binds each CCS column to its ObSummarizedOrder property, records its export field name in
	 * reactMap, and picks a cell type: integer cells for volume, average- and now-price cells
	 * whose scale comes from reference data, double cells for amounts and fees, and a
	 * sign-coloured two-decimal cell for percent.
	 */
	private void createTable() {
		// An empty label is used as the placeholder, so an empty table shows no text.
		ccsTableDeal.setPlaceholder(new Label());
		// 自动生成行号
		TableUtils.isAuto(ccsIndex);
		// 禁用列排序
		ccsIndex.setSortable(false);

		ccsColSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		reactMap.put(ccsColSecId.getId(), "SecurityId");

		ccsColSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		reactMap.put(ccsColSecName.getId(), "SecurityName");

		ccsColDir.setCellValueFactory(data -> data.getValue().sideProperty());
		reactMap.put(ccsColDir.getId(), "ExSide");
		ccsColDir.setCellFactory(column -> new SideCell<ObSummarizedOrder>());

		ccsColVol.setCellFactory(column -> new NumberTableCell());
		ccsColVol.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		reactMap.put(ccsColVol.getId(), "CumQty");

		ccsColUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		reactMap.put(ccsColUnit.getId(), "Unit");

		ccsColPrice.setCellValueFactory(data -> data.getValue().avgPxProperty());
		reactMap.put(ccsColPrice.getId(), "AvgPx");
		ccsColPrice.setCellFactory(data -> new PriceAvgCell());

		ccsColPriceNow.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		reactMap.put(ccsColPriceNow.getId(), "NowPrice");
		ccsColPriceNow.setCellFactory(data -> new PriceNowCell());

		ccsColTradeAmt.setCellValueFactory(data -> data.getValue().tradeAmountProperty());
		reactMap.put(ccsColTradeAmt.getId(), "TradeAmount");
		ccsColTradeAmt.setCellFactory(cell -> new DoubleTableCell());

		ccsColRealFee.setCellValueFactory(data -> data.getValue().realFeeProperty());
		reactMap.put(ccsColRealFee.getId(), "RealFee");
		ccsColRealFee.setCellFactory(cell -> new DoubleTableCell());

		ccsColIncurredAmt.setCellValueFactory(data -> data.getValue().incurredAmtProperty());
		reactMap.put(ccsColIncurredAmt.getId(), "IncurredAmt");
		ccsColIncurredAmt.setCellFactory(cell -> new DoubleTableCell());

		ccsColCommision.setCellValueFactory(data -> data.getValue().commissionProperty());
		reactMap.put(ccsColCommision.getId(), "Commission");
		ccsColCommision.setCellFactory(cell -> new DoubleTableCell());

		ccsColChgFee.setCellValueFactory(data -> data.getValue().chgOwnerFeeProperty());
		reactMap.put(ccsColChgFee.getId(), "ChgOwnerFee");
		ccsColChgFee.setCellFactory(cell -> new DoubleTableCell());

		ccsColStampTax.setCellValueFactory(data -> data.getValue().stampTaxProperty());
		reactMap.put(ccsColStampTax.getId(), "StampTax");
		ccsColStampTax.setCellFactory(cell -> new DoubleTableCell());

		ccsColHandleFee.setCellValueFactory(data -> data.getValue().handleFeeProperty());
		reactMap.put(ccsColHandleFee.getId(), "HandleFee");
		ccsColHandleFee.setCellFactory(cell -> new DoubleTableCell());
		ccsColSecAdminFee.setCellValueFactory(data -> data.getValue().secAdminFeeProperty());
		reactMap.put(ccsColSecAdminFee.getId(), "SecAdminFee");
		ccsColSecAdminFee.setCellFactory(cell -> new DoubleTableCell());

		ccsColOtherFee.setCellValueFactory(data -> data.getValue().otherFeeProperty());
		reactMap.put(ccsColOtherFee.getId(), "OtherFee");
		ccsColOtherFee.setCellFactory(cell -> new DoubleTableCell());

		ccsColPL.setCellValueFactory(data -> data.getValue().percentProperty());
		reactMap.put(ccsColPL.getId(), "Percent");
		ccsColPL.setCellFactory(cell -> new ItemFloatCell(2));

		ccsColMkt.setCellValueFactory(data -> data.getValue().marketProperty());
		reactMap.put(ccsColMkt.getId(), "ExMarket");

		ccsColAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		reactMap.put(ccsColAcc.getId(), "InvestorId");

		ccsColPort.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		reactMap.put(ccsColPort.getId(), "PortfolioName");

		ccsColInterval.setCellValueFactory(data -> data.getValue().sumDateProperty());
		reactMap.put(ccsColInterval.getId(), "SumDate");

		ccsColPortGrpName.setCellValueFactory(data -> data.getValue().portGrpNameProperty());
		reactMap.put(ccsColPortGrpName.getId(), "PortGrpName");

		// Binding the table to the page model's list is what makes query results and summarize
		// changes appear without copying rows.
		ccsTableDeal.setItems(pageCcs.getDataList());
	}

	/**
	 * Same binding scheme for the OTC table, with fewer columns and a security sub-type column.
	 */
	private void createTableOtc() {
		tableDealOtc.setPlaceholder(new Label());
		// 自动生成行号
		TableUtils.isAuto(indexOtc);
		// 禁用列排序
		indexOtc.setSortable(false);

		secIdOtc.setCellValueFactory(data -> data.getValue().securityIdProperty());
		reactMap.put(secIdOtc.getId(), "SecurityId");

		secNameOtc.setCellValueFactory(data -> data.getValue().securityNameProperty());
		reactMap.put(secNameOtc.getId(), "SecurityName");

		dirOtc.setCellValueFactory(data -> data.getValue().sideProperty());
		reactMap.put(dirOtc.getId(), "ExSide");
		dirOtc.setCellFactory(column -> new SideCell<ObSummarizedOrder>());

		mktOtc.setCellValueFactory(data -> data.getValue().marketProperty());
		reactMap.put(mktOtc.getId(), "ExMarket");

		// OTC volume uses a double cell, while the CCS volume column uses NumberTableCell.
		volOtc.setCellFactory(column -> new DoubleTableCell());
		volOtc.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		reactMap.put(volOtc.getId(), "CumQty");

		unitOtc.setCellValueFactory(data -> data.getValue().unitProperty());
		reactMap.put(unitOtc.getId(), "Unit");

		secSubType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
		reactMap.put(secSubType.getId(), "SecSubType");

		tradeAmtOtc.setCellValueFactory(data -> data.getValue().tradeAmountProperty());
		reactMap.put(tradeAmtOtc.getId(), "TradeAmount");
		// Trade amount reuses PriceNowCell, so amounts are shown with the price scale of the
		// security.
		tradeAmtOtc.setCellFactory(cell -> new PriceNowCell());

		fee.setCellValueFactory(data -> data.getValue().realFeeProperty());
		reactMap.put(fee.getId(), "RealFee");
		// The fee is shown through the two-decimal, sign-coloured cell, which is also blanked for
		// rows marked 不显示.
		fee.setCellFactory(cell -> new ItemFloatCell(2));

		portOtc.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		reactMap.put(portOtc.getId(), "PortfolioName");

		intervalOtc.setCellValueFactory(data -> data.getValue().sumDateProperty());
		reactMap.put(intervalOtc.getId(), "SumDate");

		tableDealOtc.setItems(pageOtc.getDataList());
	}

	/**
	 * Recomputes current price and profit percent in place for each row. A first pass collects
	 * reference items that have no market info yet and asks the market-data manager for them in
	 * one call; a second pass reads prices and sets the percent on each row. It is called after
	 * each page query, after reference-data changes and on export data.
	 */
	private void summarize(ObservableList<ObSummarizedOrder> oldList) {
		// 先查询尚无行情的证券
		List<RefItem> refList = new ArrayList<>();
		for (ObSummarizedOrder deal : oldList) {
			RefItem refItem = refMng.getItem(deal.getSecType(), deal.getMarket().getRaw(), deal.getSecurityId());
			// For markets SHSC and SZSC the reference item is looked up again under the security
			// type joined with the market code, and that item replaces the first lookup.
			if ("SHSC".equals(deal.getMarket().getRaw())
					|| "SZSC".equals(deal.getMarket().getRaw())) {
				refItem = refMng.getItem(deal.getSecType() + deal.getMarket().getRaw(), deal.getMarket().getRaw(),
						deal.getSecurityId());
			}

			if (refItem != null) {
				if (mktMng.getInfo(refItem) == null) {
					refList.add(refItem);
				}
			}

		}
		// The query receives the list even when it is empty.
		mktMng.query(refList, new Gears());

		for (ObSummarizedOrder deal : oldList) {
			RefItem refItem = refMng.getItem(deal.getSecType(), deal.getMarket().getRaw(), deal.getSecurityId());
			if ("SHSC".equals(deal.getMarket().getRaw())
					|| "SZSC".equals(deal.getMarket().getRaw())) {
				refItem = refMng.getItem(deal.getSecType() + deal.getMarket().getRaw(), deal.getMarket().getRaw(),
						deal.getSecurityId());
			}
			// Rows with an average price of 0 are skipped, which avoids dividing by zero below;
			// their percent is left unchanged.
			if (deal.getAvgPx() == 0) {
				continue;
			}
			// With no reference item, the percent is computed from the row's own now price. Sides
			// '1' or 'G' use (now − avg) × 100 / avg and sides '2' or 'F' use the reverse; any
			// other side yields 0.
			if (refItem == null) {
				double percent = 0.0;
				if (deal.getSide().getRaw().equals(String.valueOf('1'))
						|| deal.getSide().getRaw().equals(String.valueOf('G'))) {
					percent = (deal.getNowPrice() - deal.getAvgPx()) * 100 / deal.getAvgPx();
				} else if (deal.getSide().getRaw().equals(String.valueOf('2'))
						|| deal.getSide().getRaw().equals(String.valueOf('F'))) {
					percent = (deal.getAvgPx() - deal.getNowPrice()) * 100 / deal.getAvgPx();
				}
				// Rounds to two decimals. With avg 3 and now 3.1 on side '1', the raw value is
				// 3.3333, Math.round(333.33) gives 333, and the result is 3.33.
				percent = Math.round(percent * 100.00) / 100.00;
				deal.setPercent(percent);
			} else {
				// Without market info, or for reference type PLEDGE, the percent is 0 and the
				// interval is set to 不显示, which ItemFloatCell checks to leave the cell blank.
				if (mktMng.getInfo(refItem) == null || refItem.getType().equals("PLEDGE")) {
					deal.setPercent(0);
					deal.setInterval("不显示");
				} else {

					deal.setNowPrice(mktMng.getInfo(refItem).getNowPrice());
					// A now price of 0 falls back to the close price. With avg 10, close 10.5 and
					// side '1', the result is (10.5 − 10) × 100 / 10 = 5.0.
					if (mktMng.getInfo(refItem).getNowPrice() == 0) {
						deal.setNowPrice(mktMng.getInfo(refItem).getClosePrice());
					}
					double percent = 0.0;
					if (deal.getSide().getRaw().equals(String.valueOf('1'))
							|| deal.getSide().getRaw().equals(String.valueOf('G'))) {
						percent = (deal.getNowPrice() - deal.getAvgPx()) * 100 / deal.getAvgPx();
					} else if (deal.getSide().getRaw().equals(String.valueOf('2'))
							|| deal.getSide().getRaw().equals(String.valueOf('F'))) {
						percent = (deal.getAvgPx() - deal.getNowPrice()) * 100 / deal.getAvgPx();
					}

					percent = Math.round(percent * 100.00) / 100.00;
					deal.setPercent(percent);
				}
			}
		}

	}

	@FXML
	private void ccsCopy() {
		TableUtils.copyContentWithHead(ccsTableDeal);
	}

	/**
	 * Re-runs only the CCS query; unless a search has set the flag since, it reuses the stored id
	 * lists.
	 */
	@FXML
	private void ccsRefresh() {
		ccsQuery();
	}

	@FXML
	private void ccsCopyOtc() {
		TableUtils.copyContentWithHead(tableDealOtc);
	}

	@FXML
	private void ccsRefreshOtc() {
		otcQuery();
	}

	/**
	 * 导出excel
	 */
	@FXML
	private void ccsExportExcel() {

		// Asks for a target file and returns quietly on cancel. The menu item is disabled while an
		// executor thread fetches every row through getAllCcsSumData, summarizes them and writes
		// the workbook with the table's columns and reactMap; the item is enabled again on the FX
		// thread whether the export succeeds or fails.
		try {
			File file = ExcelUtils.saveFile("成交汇总查询");
			if (file == null) {
				return;
			}
			ccsExcel.setDisable(true);
			exe.execute(() -> {
				try {

					// The full data set is fetched as a new page, so the on-screen page model and
					// its rows are not replaced by the export.
					HisQueryPage<ObSummarizedOrder> page = ccsDealHisService.getAllCcsSumData(pageCcs);
					summarize(page.getDataList());
					ExcelUtils.writeExcel(ccsTableDeal, page.getDataList(), reactMap, file);
					Platform.runLater(() -> {
						ccsExcel.setDisable(false);
					});

				} catch (Exception | MException e) {
					logger.error("导出EXCEL异常", e);
					Platform.runLater(() -> {
						ccsExcel.setDisable(false);
						alert.alert(Alert.AlertType.ERROR, "导出EXCEL异常," + e.getMessage());
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}

	}

	/**
	 * OTC counterpart of ccsExportExcel. It passes pageOtc to the same service method and writes
	 * the columns of tableDealOtc.
	 */
	@FXML
	private void ccsExportExcelOtc() {
		try {
			File file = ExcelUtils.saveFile("成交汇总查询");
			if (file == null) {
				return;
			}
			ccsExcelOtc.setDisable(true);
			exe.execute(() -> {
				try {
					HisQueryPage<ObSummarizedOrder> page = ccsDealHisService.getAllCcsSumData(pageOtc);
					summarize(page.getDataList());
					ExcelUtils.writeExcel(tableDealOtc, page.getDataList(), reactMap, file);
					Platform.runLater(() -> {
						ccsExcelOtc.setDisable(false);
					});

				} catch (Exception | MException e) {
					logger.error("导出EXCEL异常", e);
					Platform.runLater(() -> {
						ccsExcelOtc.setDisable(false);
						alert.alert(Alert.AlertType.ERROR, "导出EXCEL异常," + e.getMessage());
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	/**
	 * 按正负着色的数值cell
	 */
	protected class ItemFloatCell extends TableCell<ObSummarizedOrder, Number> {
		/**
		 * Number of decimals passed to StringUtils.toPriceStr; both uses in this class pass 2.
		 */
		protected int scale = 0;
		protected Label label = new Label();

		ItemFloatCell(int i) {
			this.scale = i;
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			super.updateItem(value, empty);
			// The row item can be missing while cells are being reused, and then the cell is
			// cleared.
			ObSummarizedOrder sum = getTableRow() == null ? null : getTableRow().getItem();
			// Blank for empty cells and for rows that summarize marked 不显示, so such rows do not
			// show a percent or fee of 0.
			if (sum == null || empty || "不显示".equals(sum.getInterval())) {
				setGraphic(null);
				return;
			}
			String text = StringUtils.toPriceStr(value.doubleValue(), scale);
			label.setText(text);
			CssUtils.checkPct(label, value.doubleValue());
			setGraphic(label);
		}
	}

	/**
	 * Converter for the price cells. It gives an empty string for null numbers and until setScale
	 * has been called; otherwise it formats with the stored scale.
	 */
	private class NumberConvert extends NumberCvt {

		private Integer scale;

		public NumberConvert() {
		}

		@Override
		public String toString(Number num) {
			String text = "";
			if (num != null) {
				if (scale != null) {
					text = StringUtils.toStr(num.doubleValue(), scale.intValue());
				}
			}
			return text;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}
	}

	/**
	 * Average-price cell. Its decimals follow the security: the reference scale plus one, 4 when
	 * no reference item is found, and for SHSC or SZSC the price-unit scale of the average price
	 * plus one. For example, a reference scale of 2 shows 10.1234 as if formatted with three
	 * decimals.
	 */
	private class PriceAvgCell extends TextFieldTableCell<ObSummarizedOrder, Number> {
		private NumberConvert cvt;
		private DoubleFilter df;

		public PriceAvgCell() {
			cvt = new NumberConvert();
			df = new DoubleFilter(true, 3, 3);
			setConverter(cvt);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {

				// Cells can be updated before they are attached to a row with an item; such
				// updates stop here and keep the text set by the superclass.
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObSummarizedOrder deal = ObSummarizedOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(deal.getSecType(), deal.getMarket().getRaw(), deal.getSecurityId());
				int scale = 4;
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}
				if ("SHSC".equals(deal.getMarket().getRaw())
						|| "SZSC".equals(deal.getMarket().getRaw())) {
					// The SHSC and SZSC rule overrides the reference scale and depends on the
					// row's average price.
					scale = HkwolunPriceUnit.getScale(deal.getAvgPx()) + 1;
				}
				cvt.setScale(scale);
				df.setScale(scale);

				setText(StringUtils.toStr(item.doubleValue(), scale));

			}
		}
	}

	/**
	 * Current-price cell with the same lookup as PriceAvgCell, but without the extra digit: the
	 * reference scale, 3 when no item is found, and the price-unit scale of the average price for
	 * SHSC or SZSC.
	 */
	private class PriceNowCell extends TextFieldTableCell<ObSummarizedOrder, Number> {
		private NumberConvert cvt;
		private DoubleFilter df;

		public PriceNowCell() {
			cvt = new NumberConvert();
			df = new DoubleFilter(true, 3, 3);
			setConverter(cvt);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {

				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObSummarizedOrder deal = ObSummarizedOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(deal.getSecType(), deal.getMarket().getRaw(), deal.getSecurityId());
				int scale = 3;
				if (refItem != null) {
					scale = refItem.getScale();
				}
				if ("SHSC".equals(deal.getMarket().getRaw())
						|| "SZSC".equals(deal.getMarket().getRaw())) {
					// The scale is derived from the average price rather than from the value
					// shown, so for trade amounts this cell uses the same decimals as the row's
					// price.
					scale = HkwolunPriceUnit.getScale(deal.getAvgPx());
				}
				cvt.setScale(scale);
				df.setScale(scale);

				setText(StringUtils.toStr(item.doubleValue(), scale));

			}
		}
	}

}

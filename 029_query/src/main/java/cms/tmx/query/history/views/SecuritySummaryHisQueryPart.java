/*
 * JavaFX controller for a paged history report of per-security trade summaries (volumes, amounts,
 * dividends, profit) over a date range, filtered by product or portfolio dimension and an optional
 * security id. initialize sets up the date pickers, the dimension and page-size choices, loads the
 * product and portfolio lists and binds the pagination controls to the shared page model pageCcs.
 * query and refresh both end in ccsQuery, which fills in dates and ID lists before handing pageCcs
 * to the service; a change signalled by pageCcs itself also reruns the query. Excel export runs on
 * the injected executor and touches the UI only through Platform.runLater.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Product;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.SecuritySummary;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.ISecuritySummaryHisService;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class <b>SecuritySummaryHisQueryPart</b>.
 */
public class SecuritySummaryHisQueryPart extends MxPart {
	/**
	 * Only used for how the pickers display dates; the dates sent to the service are built in
	 * rebuildPagi from LocalDate.toString with hyphens removed.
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
	private ComboBox<MxNode> btnDimension;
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

	
	/** 依赖注入：管理账户模型，查询账户列表 */
	@Inject
	private PortfolioAccountModel subAccMng;
	/** 依赖注入：基本接口API，查询客户编号、业务支撑信息等 */
	@Inject
	private IBaseApi iba;
	/** 依赖注入：警告对话框对象 */
	@Inject
	private MxAlert alert;

	/** ccs分页查询数据 */
	private HisQueryPage<SecuritySummary> pageCcs = new HisQueryPage<>();
	/**
	 * Its items are pageCcs's data list (set in createTable), so the rows shown are whatever the
	 * service leaves in that list.
	 */
	@FXML
	private TableView<SecuritySummary> tableSecuritySummary;
	/** 序号 */
	@FXML
	private TableColumn<SecuritySummary, String> colIndex;
	/** 证券代码 */
	@FXML
	private TableColumn<SecuritySummary, String> colSecId;
	/** 证券名称 */
	@FXML
	private TableColumn<SecuritySummary, String> colSecName;
	/** 投资者代码 */
	@FXML
	private TableColumn<SecuritySummary, String> colExtAccntId;
	/** 组合代码 */
	@FXML
	private TableColumn<SecuritySummary, String> colPortfolio;
	/** 股息数量 */
	@FXML
	private TableColumn<SecuritySummary, Number> colDividendVolume;
	/** 买入数量 */
	@FXML
	private TableColumn<SecuritySummary, Number> colBuyVolume;
	/** 买入金额 */
	@FXML
	private TableColumn<SecuritySummary, Number> colBuyAmt;
	/** 卖出数量 */
	@FXML
	private TableColumn<SecuritySummary, Number> colSellVolume;
	/** 卖出金额 */
	@FXML
	private TableColumn<SecuritySummary, Number> colSellAmt;
	/** 股息金额 */
	@FXML
	private TableColumn<SecuritySummary, Number> colDividendAmt;
	
	/** 损益 */
	@FXML
	private TableColumn<SecuritySummary, Number> colProfit;

	/** 依赖注入：证券汇总历史查询服务 */
	@Inject
	private ISecuritySummaryHisService securitySummaryService;

	private static final Logger logger = LogManager.getLogger(SecuritySummaryHisQueryPart.class);

	/** 是否变更投资者标识，true：是;false：否 */
	private boolean changeExtAcc = false;
	/** 表格列与Bean属性的映射关系 */
	private Map<String, String> reactMap = new HashMap<>();

	/** 依赖注入：产品信息管理对象 */
	@Inject
	private ProductMngServiceImpl productMng;
	/** 产品 */
	private List<Product> productList;
	/** 组合列表 */
	private List<Portfolio> portfList;
	
	/** 线程池管理对象 */
	@Inject
	private ExecutorService exe;
	/** excel按钮 */
	@FXML
	private MenuItem ccsExcel;

	/**
	 * 初始化数据
	 */
	@FXML
	private void initialize() {
		// 设置查询市场组
		pageCcs.setMarketGrp("CCS");
		// Must run before query, because query reads btnDimension's value and rebuildPagi iterates
		// the product and portfolio lists loaded here.
		initValue();
		// Any change signalled by the page model reruns the query with the current criteria;
		// changeExtAcc is not set on this path, so the ID lists built earlier are reused.
		pageCcs.changedProperty().addListener((InvalidationListener) ob -> queryAll());
		// The table must be bound to pageCcs's data list before the first query fills it.
		createTable();
		query();
		// Redraws the table whenever it gains focus.
		focusRefresh(tableSecuritySummary);
	}

	/**
	 * 初始化方法，主要做一些数据初始化等准备工作.
	 */
	private void initValue() {
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);

		// The default range ends yesterday and begins seven days before that: if today is day 10
		// of a month, the range is day 2 to day 9.
		LocalDate ldEnd = LocalDate.now().minusDays(1);
		endDateText.setValue(ldEnd);
		/* 开始日期为结束日期前一周 */
		LocalDate ldBegin = ldEnd.minusDays(7);
		beginDateText.setValue(ldBegin);

		// The node created with "2" becomes the selected value; query reads its raw code, and
		// rebuildPagi treats only "3" as the product dimension, anything else as portfolio.
		MxNode node = MxNodeFactory.create("query_dimension_clearrecord", "2");
		btnDimension.setItems(node.getNodes());
		btnDimension.setValue(node);
		
		// The formatter's pattern admits only ASCII letters and digits.
		secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
		// Enter runs a full query, like the search button, then moves focus to that button.
		secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode()) {
				query();
				btnSearch.requestFocus();
			}
		});
			
		// Both lists are loaded only here, so later queries reuse them for the life of this part.
		initCheckBoxProduct();
		initCheckBoxPort();
		initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
	}

	/**
	 * 根据职位查询产品
	 */
	private void initCheckBoxProduct() {
	    try {
	        // On failure the error is logged and shown on the FX thread, and productList keeps its
	        // previous value.
	        productList = productMng.getProducts(iba.getPartyId());
	    } catch (MException e) { // 异常处理
	        Platform.runLater(() -> {
	            logger.error("根据职位查询产品", e);
	            alert.alert(Alert.AlertType.ERROR, e.getMessage());
	        });
	    }
	}

	/**
	 * 获取组合代码列表
	 */
	private void initCheckBoxPort() {
		portfList = subAccMng.getPortfolios();
	}
	
	/**
	 * 查询.
	 */
	@FXML
	private void query() {
		// The page is cleared before new criteria are applied so the next result does not mix with
		// the old one.
		pageCcs.clear(); // 清除数据，防止重复
		String raw = btnDimension.getValue().getRaw();
		pageCcs.setDimension(raw);
		// Tells the next rebuildPagi call to regenerate the ID list for the dimension just chosen.
		changeExtAcc = true;
		pageCcs.setSecurityId(secIdSearch.getText());
		queryAll();
	}

	/**
	 * 查询全部.
	 */
	private void queryAll() {
		ccsQuery();		
	}

	/**
	 * 初始化分页
	 * 
	 * @param pagination 页码
	 * @param total      数据量
	 * @param txtJump    页码输入框
	 * @param cmbSize    每页大小
	 * @param pageModel  分页数据
	 */
	private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
			HisQueryPage<?> pageModel) {
		// The size options come from configuration; they are sorted numerically because the raw
		// values are strings, and as text "100" would sort before "20".
		MxNode node = MxNodeFactory.createNew(MxConf.HIS_QUERY_PAGE_SIZE, "20");
		Platform.runLater(() -> node.getNodes()
				.sort((o1, o2) -> Integer.parseInt(o1.getRaw()) - Integer.parseInt(o2.getRaw())));
		cmbSize.setItems(node.getNodes());

		// The initial selection is the "100" option, not the "20" passed to createNew.
		cmbSize.setValue(node.getNode("100"));

		cmbSize.valueProperty().addListener((InvalidationListener) ob -> setPageSize(cmbSize, pageModel));

		// Accepts a positive integer without leading zeros, or a single "0".
		txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtJump.setOnAction(event -> txtJump.selectAll());

		txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText())) {
				// The box is one-based while the model is zero-based: typing 3 sets page index 2.
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});

		// Losing focus applies the same jump, so Enter followed by a focus change sets the same
		// page twice.
		txtJump.focusedProperty().addListener((ob, old, now) -> {
			if (!now && !"".equals(txtJump.getText())) {
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});

		pagination.setPageCount(1);

		// Bidirectional so that clicks on the pagination control move the model and model updates
		// move the control.
		pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());

		pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());

		// The total-count label follows the model's total count.
		MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
	}

	/**
	 * 设置每页大小
	 * 
	 * @param cmbSize   页面大小
	 * @param pageModel 分页数据
	 */
	private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
		// The guard skips the moment when the combo box has no selected value.
		if (cmbSize.getValue() != null) {
			int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
			pageModel.setPageSize(pageSize);
		}
	}

	/**
	 * 设置查询条件日期.
	 * 
	 * @param orderPage the orderPage
	 * @return true:集合不为空;false:集合为空
	 */
	private boolean rebuildPagi(HisQueryPage<?> orderPage) {
		// Each LocalDate string has its hyphens stripped, leaving eight digits in year-month-day
		// order.
		orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
		orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
		/* 获取查询维度 */
		String dimension = orderPage.getDimension();
		// The ID lists are rebuilt only after query() sets the flag; paging and refresh reuse the
		// lists already on the page model.
		if (this.changeExtAcc) {
			/* 重新生成查询的产品或组合列表 */
			changeExtAcc = false;
			if ("3".equals(dimension)) {
				/* 产品维度 */
				List<String> productIdList = FxUtils.newList();
				for (Product product : productList) {
					// Entries with an empty id are skipped so they never reach the service's
					// filter.
					if (product.getId().isEmpty()) {
						continue;
					}
					productIdList.add(product.getId());
				}
				orderPage.setProductIdList(productIdList);
				// An empty list stops the query; ccsQuery then resets the counters without calling
				// the service.
				if (productIdList.isEmpty()) {
					return false;
				}
			} else {
				/* 组合维度 */
				List<String> portfolioIdList = FxUtils.newList();
				for (Portfolio portfolio : portfList) {
					if (portfolio.getId().isEmpty()) {
						continue;
					}
					portfolioIdList.add(portfolio.getId());
				}
				orderPage.setPortfolioIdList(portfolioIdList);
				if (portfolioIdList.isEmpty()) {
					return false;
				}
			}
		}
		// This check runs on every call, including those that skip the rebuild, so the service is
		// called only with a non-empty list for the current dimension.
		if ("3".equals(dimension)) {
			if (orderPage.getProductIdList().isEmpty()) {
				return false;
			}
		} else {
			if (orderPage.getPortfolioIdList().isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 重置页码.
	 */
	private void ccsReset() {
		ccsPagination.setPageCount(1); // 重置页数为1页
		ccsTotalCount.setText("0"); // 重置总数为0
	}

	/**
	 * 表格获得焦点时刷新数据
	 * 
	 * @param table 需要刷新的表格
	 */
	private void focusRefresh(TableView<? extends Object> table) {
		table.focusedProperty().addListener((ob, old, newV) -> {
			if (newV) {
				// Deferred to the FX thread's next pulse so the refresh runs after the focus
				// change completes.
				Platform.runLater(() -> table.refresh());
			}
		});
	}

	
	/**
	 * CCS查询
	 */
	private void ccsQuery() {
		// With no usable ID list, only the page count and total are reset.
		if (!rebuildPagi(pageCcs)) {
			ccsReset();
			return;
		}
		try {
			securitySummaryService.query(pageCcs);
		} catch (MException | Exception e) { // 异常处理
			Platform.runLater(() -> {
				logger.error("查询股票明细报表", e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
		}
		// With no rows, the view scrolls back to the first column; it always scrolls to the top
		// row.
		if (tableSecuritySummary.getItems() != null && tableSecuritySummary.getItems().size() == 0) {
			tableSecuritySummary.scrollToColumnIndex(0);
		}
		tableSecuritySummary.scrollTo(0);
	}

	/**
	 * Creates the security summary table
	 */
	private void createTable() {
		// Security id and name come from the row's nested instrument.
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		// reactMap maps each column's fx:id to a property name, and exportExcel passes it to
		// ExcelUtils.writeExcel.
		reactMap.put(colSecId.getId(), "SecId");
		reactMap.put(colSecName.getId(), "SecName");
		
		colExtAccntId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colPortfolio.setCellValueFactory(data -> data.getValue().portfolioProperty());
		
		colDividendVolume.setCellValueFactory(data -> data.getValue().dividendVolumeProperty());
		// Volumes use the number cell and amounts the double cell throughout the table.
		colDividendVolume.setCellFactory(column -> new NumberTableCell());
		colDividendAmt.setCellValueFactory(data -> data.getValue().dividendAmtProperty());
		colDividendAmt.setCellFactory(column -> new DoubleTableCell());
		
		colBuyVolume.setCellValueFactory(data -> data.getValue().buyVolumeProperty());
		colBuyVolume.setCellFactory(column -> new NumberTableCell());
		colBuyAmt.setCellValueFactory(data -> data.getValue().buyAmtProperty());
		colBuyAmt.setCellFactory(column -> new DoubleTableCell());
		
		colSellVolume.setCellValueFactory(data -> data.getValue().sellVolumeProperty());
		colSellVolume.setCellFactory(column -> new NumberTableCell());
		colSellAmt.setCellValueFactory(data -> data.getValue().sellAmtProperty());
		colSellAmt.setCellFactory(column -> new DoubleTableCell());
		
		colProfit.setCellValueFactory(data -> data.getValue().profitProperty());
		colProfit.setCellFactory(column -> new DoubleTableCell());
		reactMap.put(colExtAccntId.getId(), "InvestorId");
		
		reactMap.put(colPortfolio.getId(), "Portfolio");
		reactMap.put(colDividendVolume.getId(), "DividendVolume");
		reactMap.put(colDividendAmt.getId(), "DividendAmt");
		reactMap.put(colBuyVolume.getId(), "BuyVolume");
		reactMap.put(colBuyAmt.getId(), "BuyAmt");
		reactMap.put(colSellVolume.getId(), "SellVolume");
		reactMap.put(colSellAmt.getId(), "SellAmt");
		reactMap.put(colProfit.getId(), "Profit");
		
		// The index column is set up by TableUtils and made unsortable.
		TableUtils.isAuto(colIndex); // 设置首列下标列
		colIndex.setSortable(false);

		tableSecuritySummary.setItems(pageCcs.getDataList());
		tableSecuritySummary.setPlaceholder(new Label());

		TableUtils.orgnizeClmWidth(tableSecuritySummary);
	}
		
	/**
	 * 复制
	 */
	@FXML
	private void copy() {
		// Copies the table content together with its header row.
		TableUtils.copyContentWithHead(tableSecuritySummary);
	}

	/**
	 * 刷新.
	 */
	@FXML
	private void refresh() {
		// Unlike query, this keeps the page and the existing ID lists and reruns with the current
		// criteria.
		ccsQuery();
	}

	/**
	 * 导出EXCEL.
	 */
	@FXML
	private void exportExcel() {
		try {
			final File file = ExcelUtils.saveFile("股票明细报表");
			// A null file ends the export before any work starts.
			if (file == null) {
				return;
			}
			// 变灰不可用
			ccsExcel.setDisable(true);
			// The menu item stays disabled while the background export runs and is re-enabled on
			// both success and failure through runLater.
			exe.execute(() -> {
				try {
					// The rows written come from the page object the service returns for pageCcs's
					// criteria, not from the table's current items.
					HisQueryPage<SecuritySummary> page = securitySummaryService.getAllCcsData(pageCcs);
					ExcelUtils.writeExcel(tableSecuritySummary, page.getDataList(), reactMap, file);
					// 恢复可用
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception | MException e1) {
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
}

/*
 * Drives a JavaFX view that queries basket algo strategy history records over a date range and
 * shows them in a paged table. Initialization creates the page model first, then sets up dates,
 * the account-or-portfolio dimension switch, the check boxes and paging, then builds the table and
 * runs a first query. A query collects ids from the selected dimension and passes them, with
 * yyyyMMdd dates, to the injected model; changes in the model re-sort the table through a weakly
 * registered listener. Excel export writes the page model's list on an injected executor and
 * re-enables its menu item on the FX thread.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.AdjPositionParamDialog;
import cms.tmx.query.history.models.AlgoStrategyHisQueryModel;
import cms.tmx.query.history.models.PageModel;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class AlgoStrategyHisQueryPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(AlgoStrategyHisQueryPart.class);

	@FXML private DatePicker dpBegin;

	@FXML private DatePicker dpEnd;

	@FXML protected ComboBox<MxNode> btnDimension;

	@FXML protected CheckComboBox<Account> ccmbAccnt;

	@FXML protected CheckComboBox<Portfolio> ccmbPort;

	@FXML protected Label lbAccnt;

	@FXML protected Label lbPort;

	@FXML private GridPane gridDimen;

	@FXML private GridPane gridAcct;

	@FXML private GridPane gridPort;

	@FXML private TabPane tabPane;

	@FXML protected TableView<BasketAlgoStrategy> tableAlgo;

	@FXML private TableColumn<BasketAlgoStrategy, String> colBelong;

	@FXML private TableColumn<BasketAlgoStrategy, Number> exeBuy;

	@FXML private TableColumn<BasketAlgoStrategy, Number> dealBuy;

	@FXML private TableColumn<BasketAlgoStrategy, Number> exeSell;

	@FXML private TableColumn<BasketAlgoStrategy, Number> dealSell;

	@FXML private TableColumn<BasketAlgoStrategy, Object> option;

	@FXML private Label lbTotal;

	@FXML private TextField txtJump;

	@FXML private ComboBox<MxNode> cmbSize;

	@FXML private Pagination pagi;

	@Inject
	private MxAlert alert;

	@Inject
	private MObjFactory of;

	@Inject
	private DialogFactory df;

	@Inject
	private AlgoStrategyHisQueryModel model;

	@Inject
	private IAccountService accntService;

	@Inject
	protected PortfolioAccountModel subAccMng;

	@Inject
	protected IFundAccountService fundAccntService;

	@Inject
	private IBaseApi iba;

	@Inject
	private PortfolioAccountModel portfMng;

	/**
	 * Comes from model.initPageModel() in initialize; the paging controls, the table items and the
	 * export all read from this one instance.
	 */
	private PageModel<BasketAlgoStrategy> pageModel;

	private String format = "yyyy-MM-dd";

	/**
	 * Registered only through a WeakInvalidationListener, so this field is what keeps the listener
	 * from being garbage collected. On each model change an empty table is scrolled back to the
	 * first column, and the current sort order is reapplied to the new data.
	 */
	protected InvalidationListener lstnModel = ob -> {
		if (tableAlgo.getItems() != null && tableAlgo.getItems().size() == 0) {
			tableAlgo.scrollToColumnIndex(0);
		}

		tableAlgo.sort();
	};

	/**
	 * Runs the Excel write off the FX thread.
	 */
	@Inject
	private ExecutorService exe;

	@FXML private MenuItem ccsExcel;

	/**
	 * Maps each column id to the key handed to ExcelUtils.writeExcel. It is filled by
	 * initReactMap, after which createTable sets colBelong's entry to "BeLong".
	 */
	private Map<String, String> reactMap = new HashMap<>();

	@FXML
	public void initialize() {
		// Must run first, because initControls binds the paging controls to pageModel and
		// createTable sets its data as the table items.
		pageModel = model.initPageModel();

		// Clears the model's history base before any row is selected; afterwards every selection
		// change forwards the new row, or null when the selection is cleared.
		BasketAlgoStrategy strategy = null;
		model.setHisBase(strategy);
		tableAlgo.getSelectionModel().selectedItemProperty().addListener(
				(ob, old, now) -> model.setHisBase(now));

		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));

		initControls();

		createTable();

		// Runs with the default dates and with every item checked, since initControls checks all
		// accounts and portfolios.
		this.query(true);

	}

	protected void createTable() {
		// 配置表格
		TableUtils.initValueFactory(tableAlgo);

		// A bizAcct starting with "SF" is shown as the portfolio name of its CCS fund account, in
		// a new detached property. Any other bizAcct is shown through its own property, so later
		// edits to it update the cell.
		colBelong.setCellValueFactory(data -> {
			if (data.getValue().getBizAcct().startsWith("SF")) {
				String name = portfMng.getFundAccount(data.getValue().getBizAcct(), "CCS")
						.getPortfolioName();
				return new SimpleStringProperty(name);
			}
			return data.getValue().bizAcctProperty();
		});

		// Each row gets its own HBox holding a parameters button bound to that row's strategy.
		option.setCellValueFactory(data -> this.setOperate(data.getValue()));
		dealBuy.setCellFactory(data -> new NumberTableCell());
		dealSell.setCellFactory(data -> new NumberTableCell());

		tableAlgo.setItems(pageModel.getData());
		tableAlgo.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableAlgo);

		// Runs after TableUtils has set up the columns. The colBelong entry is replaced because
		// that column shows a derived name rather than a plain field.
		initReactMap(tableAlgo);
		reactMap.put(colBelong.getId(), "BeLong");
	}

	/**
	 * Skips the "index" column and upper-cases the first letter of each other id, e.g. "exeBuy"
	 * becomes "ExeBuy". Every other column needs a non-empty id, or charAt(0) throws.
	 */
	private void initReactMap(TableView<BasketAlgoStrategy> table) {
		for (TableColumn<BasketAlgoStrategy, ?> column : table.getColumns()) {
			String s = column.getId();
			if ("index".equals(s)) {
				continue;
			}

			String columnId = Character.toUpperCase(s.charAt(0)) + s.substring(1);

			reactMap.put(s, columnId);
		}
	}

	private void initControls() {
		DatePickerUtils.setDateLimit(dpBegin, dpEnd, true, true, true);
		DatePickerUtils.setFormat(dpBegin, format);
		DatePickerUtils.setFormat(dpEnd, format);

		// The default range runs from seven days before today to today.
		LocalDate ldBegin = LocalDate.now().minusDays(7);
		dpBegin.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		dpEnd.setValue(ldEnd);

		MxNode node = MxNodeFactory.create("query_dimension", "1");
		btnDimension.setItems(node.getNodes());
		gridDimen.getChildren().clear();
		// A raw value of "1" shows the account grid; any other value shows the portfolio grid. The
		// listener is added before setValue, so the initial value already fills gridDimen, which
		// was just cleared.
		btnDimension.getSelectionModel().selectedItemProperty().addListener(
				(ob, old, now) -> {
					if (now.getRaw().equals("1")) {
						gridDimen.getChildren().setAll(gridAcct);
					} else {
						gridDimen.getChildren().setAll(gridPort);
					}
				});
		btnDimension.setValue(node);

		initCheckBoxAcc();

		initCheckBoxPort();

		initPage(pagi, lbTotal, txtJump, cmbSize, pageModel);
	}

	/**
	 * 设置分页控件.
	 * 
	 * @param pagination 分页
	 * @param total 总数
	 * @param txtJump 跳页文本框
	 * @param cmbSize 页容量
	 * @param pageModel 页模型
	 */
	private void initPage(Pagination pagination, Label total, TextField txtJump,
			ComboBox<MxNode> cmbSize, PageModel<?> pageModel) {

		// 设置页容量下拉框
		MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
		// Sorts sizes as numbers rather than strings: "20", "100", "50" becomes 20, 50, 100,
		// whereas a string sort would put "100" first.
		node.getNodes().sort((o1, o2) -> Integer.valueOf(o1.getRaw()) - Integer
				.valueOf(o2.getRaw()));
		cmbSize.setItems(node.getNodes());
		cmbSize.setValue(node.getNode("100"));
		// Every change of the size box is pushed into the page model through setPageSize.
		cmbSize.valueProperty().addListener(
				(InvalidationListener) ob -> this.setPageSize(cmbSize, pageModel));
		// 设置跳页文本框
		txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtJump.setOnAction(event -> txtJump.selectAll());
		txtJump.addEventFilter(KeyEvent.KEY_PRESSED,
				event -> {
					// The field holds a 1-based page number and the model uses a 0-based index, so
					// "3" jumps to index 2.
					if (KeyCode.ENTER == event.getCode()) {
						pageModel
								.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
					}
				});
		txtJump.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			// Leaving the field applies the same jump, except when it is empty.
			if (!now && !"".equals(txtJump.getText())) {
				pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
			}
		});

		// 创建分页控件
		pagination.setPageCount(1);
		// Bidirectional binding lets the pagination control and the model each change the page,
		// and each sees the other's change.
		pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
		pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
		MxBindings.bindSI(total.textProperty(), pageModel.totalProperty());
	}

	private void initCheckBoxAcc() {
		try {
			ObservableList<Account> listAcc = accntService
					.getAccountListByPost(iba.getPostId());
			// Prepends a "select all" entry with an empty investor id. That empty id is how the
			// label listener, the converter and rebuildPagi recognize the entry and skip it.
			Account account = new Account();
			account.setInvestorId("");
			account.setName("全选");
			ccmbAccnt.getItems().add(account);
			ccmbAccnt.getItems().addAll(listAcc);
			ccmbAccnt.setConverter(converter);
		} catch (MException e) {
			// When the account lookup fails, the box still has the "select all" entry and the
			// error is shown in an alert.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

		// 账户添加选择框模型
		CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<>(
				ccmbAccnt);
		checkComboBoxModel.init();

		// 设置账户选择框显示文本
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel()
					.getCheckedItems();
			List<String> listAccId = FxUtils.newList();
			for (Account account1 : checkedItems) {
				if (account1.getInvestorId().isEmpty()) {
					continue;
				}
				listAccId.add(account1.getInvestorId());
			}
			// Strips the brackets from List.toString, e.g. [A1, A2] becomes "A1, A2".
			String accStr = listAccId.toString();
			lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
		});

		// Runs after the listener is attached, so the label is filled at once and every account is
		// checked by default.
		ccmbAccnt.getCheckModel().checkAll();
	}

	/**
	 *初始化组合复选框
	 */
	private void initCheckBoxPort() {
		// Same pattern as the account box, but the label lists portfolio names rather than ids.
		List<Portfolio> listPort = subAccMng.getPortfolios();
		Portfolio portfolio = new Portfolio();
		portfolio.setId("");
		portfolio.setName("全选");
		ccmbPort.getItems().add(portfolio);
		ccmbPort.getItems().addAll(listPort);

		// 组合添加选择框模型
		CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<>(
				ccmbPort);
		checkComboBoxModel.init();

		// 设置组合选择框显示文本
		ccmbPort.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel()
					.getCheckedItems();
			List<String> listPortId = FxUtils.newList();
			for (Portfolio port : checkedItems) {
				if (port.getId().isEmpty()) {
					continue;
				}
				listPortId.add(port.getName());
			}
			String portStr = listPortId.toString();
			lbPort.setText((portStr.substring(1, portStr.length() - 1)));
			lbPort.setTooltip(new Tooltip(lbPort.getText()));
		});

		ccmbPort.getCheckModel().checkAll();
	}

	/**
	 * 设置操作列.
	 * 
	 * @param instruction
	 *            表格值
	 * @return 操作列
	 */
	private ReadOnlyObjectWrapper<Object> setOperate(BasketAlgoStrategy instruction) {
		HBox box = new HBox();
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		// 设置策略参数按钮
		Button btnParam = new Button("策略参数");
		btnParam.getStyleClass().add("btnOperation");
		btnParam.setOnAction(event -> {
			showParam(instruction);
		});
		box.getChildren().add(btnParam);
		return new ReadOnlyObjectWrapper<Object>(box);
	}

	/**
	 * 显示策略参数界面.
	 * 
	 * @param instruction 行数据
	 */
	private void showParam(BasketAlgoStrategy instruction) {
		// A new parameter dialog is created for each click, and its OK button is relabeled to act
		// as a close button.
		AdjPositionParamDialog adj = of.create(AdjPositionParamDialog.class);
		adj.setStrategy(instruction);
		MxDialog dialog = df.create(adj, "参数");
		dialog.setBtnText(ButtonType.OK, "关闭");
		dialog.launch();
		ButtonType btn = ButtonType.OK;
	}

	/**
	 * 选择表格行.
	 * 
	 * @param instruction 行数据
	 */
	private void selectRow(BasketAlgoStrategy instruction) {
		tableAlgo.getSelectionModel().select(instruction);
	}

	private void setPageSize(ComboBox<MxNode> cmbSize, PageModel<?> pageModel) {
		// The raw value of the chosen node is parsed as the page size.
		int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
		pageModel.setPageSize(pageSize);
	}

	/**
	 * 获取查询的账户列表.
	 * 
	 * @return 账户编号列表
	 */
	protected List<String> rebuildPagi() {
		// Builds the ids the query filters on. In the portfolio dimension, each checked portfolio
		// except the blank entry adds the sub-account id of every CcsSubFundAccount key in its
		// map; other fund account kinds are skipped. In the account dimension, an investor id is
		// added for each fund account in market group "CCS" whose id was checked. The returned
		// list can hold duplicate ids.
		List<String> list = new LinkedList<>();
		MxNode dimension = btnDimension.getValue();

		if (!dimension.getRaw().equals("1")) {
			for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
				if (portfolio.getId().isEmpty()) {
					continue;
				}
				for (CcsFundAccount fundAccnt : subAccMng.getMap(portfolio).keySet()) {
					if (!(fundAccnt instanceof CcsSubFundAccount)) {
						continue;
					}
					CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
					list.add(subFundAccnt.getSubAccntId());
				}
			}
		} else {
			ObservableList<FundAccount> fundAccountList = fundAccntService
					.getFundAccountList();
			List<String> checkedIds = new LinkedList<>();
			for (Account account : ccmbAccnt.getCheckModel().getCheckedItems()) {
				if (!account.getInvestorId().isEmpty()) {
					checkedIds.add(account.getInvestorId());
				}
			}
			fundAccountList.forEach(
					item -> {
						// Account membership is an exact match against the checked investor ids.
						// Only fund accounts in market group "CCS" are added.
						if (checkedIds.contains(item.getInvestId())
								&& "CCS".equals(item.getMarketGrp())) {
							list.add(item.getInvestId());
						}
					});
		}
		return list;
	}

	/**
	 * 查询.
	 */
	@FXML
	private void query() {
		Tab tab = tabPane.getSelectionModel().getSelectedItem();
		// The selected tab's title decides the flag passed to query(boolean).
		boolean isCcs = tab.getText().equals("现货查询");
		this.query(isCcs);
	}

	private void query(boolean isCcs) {
		// LocalDate.toString gives yyyy-MM-dd, and removing the dashes leaves yyyyMMdd.
		String start = dpBegin.getValue().toString().replaceAll("-", "");
		String end = dpEnd.getValue().toString().replaceAll("-", "");
		List<String> list = this.rebuildPagi();

		// When no id is selected, the model is not queried at all; the ccsReset hook runs instead.
		if (list.isEmpty()) {
			this.ccsReset();
			return;
		}
		model.query(list, start, end);
	}

	/**
	 * 未选择账户时调用，供子类重置查询结果.
	 */
	protected void ccsReset() {
	}

	/**
	 * 复制.
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableAlgo);
	}

	/**
	 * 刷新.
	 */
	@FXML
	public void refresh() {
		this.query();
	}

	/**
	 * 导出EXCEL.
	 */
	@FXML
	public void exportExcel() {
		try {
			File file = ExcelUtils.saveFile("策略查询");
			// A null file ends the export with nothing changed.
			if (file == null) {
				return;
			}
			// Disabling the menu item keeps a second export from starting while this one writes.
			// Both the success path and the failure path re-enable it through Platform.runLater,
			// because the write runs on the executor.
			ccsExcel.setDisable(true);
			exe.execute(() -> {
				try {
					ExcelUtils.writeExcel(tableAlgo, pageModel.getList(), reactMap, file);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception e1) {
					logger.error("导出EXCEL异常", e1); // checkstyle:hide
					Platform.runLater(() -> {
						ccsExcel.setDisable(false);
						alert.alert(Alert.AlertType.ERROR, e1.getMessage());
					});
				}
			});
		} catch (Exception e) {
			// Catches failures that happen before or while the task is submitted; these are only
			// logged, and the menu item is not changed.
			logger.error("导出EXCEL异常", e); // checkstyle:hide
		}
	}

	/**
	 * Shows the "select all" entry by its name only, and any other account as investorId-name.
	 * fromString returns null, so this converter is meant only for display.
	 */
	protected StringConverter<Account> converter = new StringConverter<Account>() {
		@Override
		public String toString(Account accnt) {
			if (accnt.getInvestorId().isEmpty()) {
				return accnt.getName();
			}
			return new StringBuilder(String.valueOf(accnt.getInvestorId())).append("-")
					.append(accnt.getName()).toString();
		}

		@Override
		public Account fromString(String string) {
			return null;
		}
	};
}

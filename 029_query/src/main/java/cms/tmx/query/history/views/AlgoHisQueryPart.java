/*
 * Drives a JavaFX history view of algorithmic orders with two tabs: normal orders in tableBase,
 * paged through pageCcs, and basket orders in tableBskBase, fed from hisService.bskList through
 * mlist. query and ccsQuery check which tab is selected and call either hisService.query or
 * hisService.queryHisBskAlgo. A row selection in either table, or a tab switch, stores the row for
 * the visible tab in model.setHisBase. Each row's operation cell opens a parameter dialog or an
 * evaluation web page. Excel export of the normal tab runs on the injected executor, while the
 * basket export runs on the calling thread.
 */
package cms.tmx.query.history.views;

import cms.tmx.app.parts.SettingDialog;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.MxWebDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.StrToNumTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;
import cms.tmx.query.current.views.AdjPositionParamDialog;
import cms.tmx.query.current.views.portfolio.BasketAlgoEvaluateDialog;
import cms.tmx.query.history.models.AlgoHisQueryModel;
import cms.tmx.query.history.models.AlgoHisService;
import cms.tmx.query.utils.SideCell;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoHisQueryPart extends HisQueryPart<AlgoBaseOrder, Object, Object> {

	private static final Logger logger = LogManager.getLogger(OrderHisQueryPart.class);
	@FXML
	private TableView<AlgoBaseOrder> tableBase;
	@FXML
	private TableView<AlgoBaseOrder> tableBskBase;

	@FXML
	private TableColumn<AlgoBaseOrder, String> type;
	@FXML
	private TableColumn<AlgoBaseOrder, String> instructionId;
	@FXML
	private TableColumn<AlgoBaseOrder, Number> count;
	@FXML
	private TableColumn<AlgoBaseOrder, Number> dealCount;
	@FXML
	private TableColumn<AlgoBaseOrder, String> avgPrice;
	@FXML
	private TableColumn<AlgoBaseOrder, String> portfolioName;
	@FXML
	private TableColumn<AlgoBaseOrder, Object> operation;						// 操作

	@FXML
	private TableColumn<AlgoBaseOrder, MxNode> side;
	
	@FXML
	private TableColumn<AlgoBaseOrder, String> indexBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> instructionIdBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, MxNode> typeBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, MxNode> statusBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> codeBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> nameBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, MxNode> sideBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, Number> countBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, Number> dealCountBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> baseIdBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, Number> exeBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> avgPriceBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> portfolioBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, Object> operationBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> orderDateBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> orderStartTimeBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> orderEndTimeBsk;
	@FXML
	private TableColumn<AlgoBaseOrder, String> orderErrInfoBsk;

	@FXML
	private MenuItem excelApama;
	@FXML
	private MenuItem excelMise;

	@FXML
	private Label lbSecId;
	@FXML
	private TextField bskNameSearch;
	@FXML
	private Tab tabNormal;
	@FXML
	private Tab tabBsk;

	@Inject
	private AlgoHisService hisService;
	@Inject
	private AlgoHisQueryModel model;
	@Inject
	private DialogFactory df;

	/**
	 * Holds the basket rows and backs tableBskBase; only the listener below replaces its content.
	 */
	private MxList<AlgoBaseOrder> mlist = new MxList<>();
	
	/**
	 * Runs whenever hisService's changed property is invalidated. The runLater hop keeps the list
	 * and table updates on the JavaFX thread, whichever thread caused the change. sort() then
	 * reapplies the table's current sort order to the new rows.
	 */
	private InvalidationListener listener = ob -> Platform.runLater(() -> {
		mlist.update(hisService.bskList);
		tableBskBase.sort();
		tableBskBase.refresh();
	});
	@Inject
	private AlgoQueryModel algoQueryModel;
	@Inject
	private ExecutorService exe;
	/**
	 * Maps each tableBase column id to the name handed to ExcelUtils.writeExcel for the normal-tab
	 * export; it is filled in createTable.
	 */
	private Map<String, String> reactMapApama = new HashMap<>();

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// Clears any earlier base order before the selection listeners exist, so the model starts
		// with no row chosen.
		model.setHisBase(null);
		tableBase.getSelectionModel().selectedItemProperty().addListener((ChangeListener<AlgoBaseOrder>) (ob, old, now) -> baseOrderChange(now, false));

		// 查询结果表
		createTable();

		// 移除ctp页签
		tabPane.getTabs().remove(ctpTab);
		query();
		focusRefresh(tableBase);

		createBskTable();
		// Paired with the removal in close; without that removal the service would keep calling
		// into this disposed part.
		hisService.changedProperty().addListener(listener);
		tableBskBase.getSelectionModel().selectedItemProperty().addListener((ChangeListener<AlgoBaseOrder>) (ob, old, now) -> baseOrderChange(now, true));
		// The pattern accepts only ASCII letters, digits, underscore, hyphen and characters in the
		// CJK ideograph range.
		bskNameSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		
		// The same search label serves both tabs: the basket tab shows bskNameSearch, the normal
		// tab shows secIdSearch, and the label text changes to match.
		tabBsk.selectedProperty().addListener((ob, old, now) -> {
			bskNameSearch.setVisible(now);
			secIdSearch.setVisible(!now);
			lbSecId.setText(now ? "对象名称" : "证券代码");
		});
		// Re-sends the selection of whichever tab is now shown, so the model follows the visible
		// table. For example, switching to tabBsk with no basket row selected passes null, which
		// clears hisBase.
		tabBsk.getTabPane().getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (ob, old, now) -> {
			AlgoBaseOrder baseNormal = tableBase.getSelectionModel().getSelectedItem();
			AlgoBaseOrder baseBsk = tableBskBase.getSelectionModel().getSelectedItem();
			boolean isBsk = tabBsk.equals(now);
			baseOrderChange(isBsk ? baseBsk : baseNormal, isBsk);
		});
	}

	private void baseOrderChange(AlgoBaseOrder base, boolean isBsk) {
		// base is null when a selection is cleared, and that null is stored as is.
		model.setHisBase(base);
		MEvent event = new MEvent();
		if (isBsk) {
			event.setObj(base);
		}
	}

	@PreDestroy
	public void close() {
		hisService.changedProperty().removeListener(listener);
	}

	private void createTable() {
		// Value factories for tableBase come from TableUtils, while the basket table below binds
		// each column to its property by hand.
		TableUtils.initValueFactory(tableBase);
		count.setCellFactory(p -> new NumberTableCell<>());
		dealCount.setCellFactory(p -> new NumberTableCell<>());
		avgPrice.setCellFactory(p -> new StrToNumTableCell<>(4));
		// 操作列设置
		operation.setCellValueFactory(data -> setOperate(data.getValue(), true));
		tableBase.setItems(pageCcs.getDataList());
		tableBase.setPlaceholder(new Label());
		side.setCellFactory(cell -> new SideCell<>());
		// Every column gets its capitalized id first; the operation column is then overwritten
		// with an empty name because it holds buttons, not data.
		initReactMap(tableBase, reactMapApama);
		reactMapApama.put(operation.getId(), "");
	}

	/**
	 * Builds each name by upper-casing the first letter of the column id, e.g. "dealCount" becomes
	 * "DealCount", and skips a column whose id is "index". Every other column must have a
	 * non-empty id, or charAt throws.
	 */
	private void initReactMap(TableView<AlgoBaseOrder> table, Map<String, String> reactMap) {
		for (TableColumn<AlgoBaseOrder, ?> column : table.getColumns()) {
			String s = column.getId();
			if ("index".equals(s))
				continue;
			String columnId = Character.toUpperCase(s.charAt(0)) + s.substring(1);
			reactMap.put(s, columnId);
		}
	}

	private void createBskTable() {
		TableUtils.isAuto(indexBsk);
		typeBsk.setCellValueFactory(data -> data.getValue().typeProperty());
		instructionIdBsk.setCellValueFactory(data -> data.getValue().instructionIdProperty());
		statusBsk.setCellValueFactory(data -> data.getValue().statusProperty());
		codeBsk.setCellValueFactory(data -> data.getValue().codeProperty());
		nameBsk.setCellValueFactory(data -> data.getValue().nameProperty());
		sideBsk.setCellValueFactory(data -> data.getValue().sideProperty());
		sideBsk.setCellFactory(cell -> new SideCell<>());
		countBsk.setCellValueFactory(data -> data.getValue().countProperty());
		dealCountBsk.setCellValueFactory(data -> data.getValue().dealCountProperty());
		baseIdBsk.setCellValueFactory(data -> data.getValue().baseIdProperty());
		exeBsk.setCellValueFactory(data -> data.getValue().exeProperty());
		avgPriceBsk.setCellValueFactory(data -> data.getValue().avgPriceProperty());
		portfolioBsk.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		orderDateBsk.setCellValueFactory(data -> data.getValue().orderDateProperty());
		orderStartTimeBsk.setCellValueFactory(data -> data.getValue().orderStartTimeProperty());
		orderEndTimeBsk.setCellValueFactory(data -> data.getValue().orderEndTimeProperty());
		orderErrInfoBsk.setCellValueFactory(data -> data.getValue().orderErrInfoProperty());
		countBsk.setCellFactory(p -> new NumberTableCell<>());
		dealCountBsk.setCellFactory(p -> new NumberTableCell<>());
		operationBsk.setCellValueFactory(data -> setOperate(data.getValue(), false));
		tableBskBase.setPlaceholder(new Label());
		tableBskBase.setItems(mlist.getList());
	}

	// 表格恢复完成后触发
	@Override
	protected void afterTableRestore() {
		// Runs after the saved column layout is restored and sets a descending sort on baseIdBsk,
		// so the newest basket rows show first. add appends, so any sort columns already restored
		// stay ahead of it.
		baseIdBsk.setSortType(TableColumn.SortType.DESCENDING);
		tableBskBase.getSortOrder().add(baseIdBsk);
		tableBskBase.sort();
	}

	/** 操作列 */
	private ReadOnlyObjectWrapper<Object> setOperate(final AlgoBaseOrder order, boolean flag) {
		// A new HBox with its own buttons is built each time the cell value is requested, and each
		// button captures the order of its row.
		HBox hb = new HBox();
		hb.setSpacing(10);
		hb.setAlignment(Pos.CENTER);
		Button btnParam = new Button("算法参数");
		Button btnEvaluate = new Button("算法评价");
		btnParam.getStyleClass().add("btnOperation");
		btnEvaluate.getStyleClass().add("btnOperation");
		btnParam.setOnAction(e -> lookOver(order));
		btnEvaluate.setOnAction(e -> algoEvaluate(order));
		hb.getChildren().add(btnParam);
		// getType() must be non-null here. Orders whose raw type is "17" get only the parameter
		// button, per the comment on the next line.
		String raw = order.getType().getRaw();
		if (!"17".equals(raw))// 非组合策略
			hb.getChildren().add(btnEvaluate);
		return new ReadOnlyObjectWrapper<Object>(hb);
	}

	/**
	 * 查看详情
	 * 
	 * @param order
	 */
	private void lookOver(AlgoBaseOrder order) {
		// Type "17" orders are handled entirely by the adjust-position dialog. Other orders are
		// selected in tableBase, have their details loaded, and are sent as an ALGO_DIALOG event.
		// A failed details load is only logged, and the event is still sent.
		if(isStartegyDialog(order))return;
		tableBase.getSelectionModel().select(order);
		MEvent event = new MEvent();
		try {
			algoQueryModel.getOrderDetails(order);
		} catch (MException e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();
		}
		event.setObj(order);

		es.sendEvent(MxTopic.ALGO_DIALOG, event);
	}

	private boolean isStartegyDialog(AlgoBaseOrder order) {
		 // Returns false for every type except "17", so lookOver goes on to its event path; true
		 // means the parameter dialog was shown and closed.
		 String type =order.getType().getRaw();
		 if(!type.equals("17")) {
			return false;
		 }
		 // 组合策略显示调仓参数界面
		 AdjPositionParamDialog adj =of.create(AdjPositionParamDialog.class);
		 adj.setStrategy(order);
		 MxDialog dialog = df.create(adj, "参数");
		 dialog.setBtnText(ButtonType.OK, "关闭");
		 ButtonType type2 = dialog.launch();		 
		return true;
	}

	/**
	 * 算法评价
	 * 
	 * @param order
	 */
	protected void algoEvaluate(AlgoBaseOrder order) {
		// A failed details load shows an alert but does not stop the method, so the URL is still
		// built from whatever the order holds.
		try {
			algoQueryModel.getOrderDetails(order);
		} catch (MException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		String code = order.getCode();
		String market = order.getMarket();
		String fundAcctId = order.getAlgoParam().getFundAccId();
		String secAcctId = order.getAlgoParam().getSecAccId();
		String subFundId = "";
		String subSecId = "";
		// For order types that AlgoMiseMng.isMise accepts, the user picks a constituent first.
		// Cancelling returns null and aborts the method. Otherwise the chosen constituent's code,
		// market, accounts and sub-accounts replace the order's own.
		if(AlgoMiseMng.isMise(order.getType().getRaw())) {
			AlgoStrategyDetails details = basketAlgoEvaluate(order);
			if(details == null) return;
			code = details.getSecId();
			market = details.getMarket();
			fundAcctId = details.getFundAccntId();
			secAcctId = details.getSecAccntId();
			subFundId = details.getSubFundId();
			subSecId = details.getSubSecId();
		}
		
		// The ten %s slots are filled in order: baseId, orderDate, code, market, start time, end
		// time, fund account, security account, sub-fund and sub-security; slot is fixed at 64.
		// For an order that skips the constituent dialog, both sub values stay empty, giving
		// "subFundAcct=&subSecAcct=".
		String format = "/algo-evaluate?algoOid=%s&date=%s&secCode=%s&mkt=%s&slot=64&begin=%s&end=%s&fundAcct=%s&secAcct=%s&subFundAcct=%s&subSecAcct=%s";
		SettingDialog sd = of.create(SettingDialog.class);

		String url = String.format(format, order.getBaseId(), order.getOrderDate(), code,
				market, order.getOrderStartTime(), order.getOrderEndTime(), fundAcctId, secAcctId, subFundId, subSecId);
		sd.setUrl(url);
		logger.debug(order.getBaseId() + " : " + url);
		MxWebDialog dialog = df.createWeb(sd, "算法评价", 1200, 600);
		dialog.launch();
		// Called after launch returns, to release the dialog's embedded browser.
		dialog.disposeBrowser();
	}
	private AlgoStrategyDetails basketAlgoEvaluate(AlgoBaseOrder order) {
		// 传入母单后打开选择成分股窗口
		BasketAlgoEvaluateDialog.baseOrder = order;
		BasketAlgoEvaluateDialog deatil =of.create(BasketAlgoEvaluateDialog.class);
		MxDialog dialog = df.create(deatil, "请选择成分股");
		ButtonType btnType = dialog.launch();
		if (btnType == ButtonType.OK) {
			return deatil.getSelectedItem();
		}
		return null;
	}

	@Override
	protected void query() {
		// Only the normal tab's page data is cleared; basket results are refilled by
		// queryHisBskAlgo instead.
		if (tabNormal.isSelected())
			pageCcs.clear();

		String raw = btnDimension.getValue().getRaw();
		// Both pages get the same dimension code, even though ctpQuery does nothing in this class.
		pageCcs.setDimension(raw);
		pageCtp.setDimension(raw);
		// Passed to rebuildPagi on the next ccsQuery, which clears it once rebuildPagi returns
		// true.
		ccsChangeExtAcc = true;
		pageCcs.setSecurityId(secIdSearch.getText());
		queryAll();
		layout();
	}

	@Override
	protected void ccsQuery() {
		// If rebuildPagi reports false, the page state is reset and no query is sent.
		if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
			ccsReset();
			return;
		}
		ccsChangeExtAcc = false;
		if (tabNormal.isSelected()) {
			checkPortfolio(tableBase, portfolioName);
			// 查询
			try {
				// On failure the alert is queued on the JavaFX thread, and the scroll and sort
				// below still run on whatever data the list holds.
				hisService.query(pageCcs);
			} catch (MException e) {
				Platform.runLater(() ->{
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}

			// An empty result scrolls back to the first column; the vertical scroll to row 0
			// happens in every case.
			if (pageCcs.getDataList().size() == 0)
				tableBase.scrollToColumnIndex(0);
			tableBase.scrollTo(0);
			tableBase.sort();
		} else {
			checkPortfolio(tableBskBase, portfolioBsk);
			// The basket query also filters by the text typed in bskNameSearch.
			hisService.queryHisBskAlgo(pageCcs, bskNameSearch.getText());
			if (pageCcs.getDataList().size() == 0)
				tableBskBase.scrollToColumnIndex(0);
			tableBskBase.sort();
		}
	}
	
	@Override
	protected void ctpQuery() {}

	@FXML
	public void ccsRefresh() {
		ccsQuery();
		ctpQuery();
	}

	@FXML
	public void ctpRefresh() {
		ccsQuery();
		ctpQuery();
	}

	@FXML
	public void copyApama() {
		TableUtils.copyContentWithHead(tableBase);
	}

	@FXML
	public void copyMise() {
		TableUtils.copyContentWithHead(tableBskBase);
	}

	@FXML
	public void ctpCopy() {}

	@FXML
	private void exportExcelApama() {
		try {
			// saveFile returns null when no file is chosen, and the export stops there.
			File file = ExcelUtils.saveFile("算法查询");
			if (file == null)
				return;

			// The menu item stays disabled while the background write runs, and is re-enabled on
			// the JavaFX thread on both the success and the error path.
			excelApama.setDisable(true);
			exe.execute(() -> {
				try {
					// Writes the rows from hisService.getAllCcsData(pageCcs), not the items
					// currently shown in tableBase, using the names in reactMapApama.
					ExcelUtils.writeExcel(tableBase, hisService.getAllCcsData(pageCcs), reactMapApama, file);
					Platform.runLater(() -> excelApama.setDisable(false));

				} catch (Exception | MException e1) {
					logger.error("导出EXCEL异常", e1);
					Platform.runLater(() -> {
						excelApama.setDisable(false);
						alert.alert(Alert.AlertType.ERROR, e1.getMessage());
					});
				}
			});
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	@FXML
	private void exportExcelMise() {
		try {
			// The basket export writes straight from tableBskBase on the calling thread, and
			// errors are only logged.
			ExcelUtils.writeExcel(tableBskBase, "算法查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	@FXML
	private void ctpExportExcel() {}
}

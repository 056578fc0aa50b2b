/*
 * Shows NEEQ trade executions in two views that radio buttons switch between: a paged detail table
 * fed by the base page part, and a summary table that groups executions by investor, security and
 * side. On each refreshList the model's list is copied, grouped by createCountList into countList,
 * and passed through the pdsum filter into mxCountList, which backs tableDealCount. Search text
 * and account combo changes re-run the detail listener and lstnSearch, so both tables follow the
 * same search text and account selection. Query, copy and Excel export actions report failures
 * through MxAlert and the logger.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObExecutionNeeq;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.model.NeeqDealModel;
import cms.tmx.query.utils.SideCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 成交查询
 *
 */
public class NeeqDealPart extends MxPagePart<Execution, ObExecutionNeeq> {

	@FXML
	private TableColumn<ObExecutionNeeq, MxNode> side;// 方向
	@FXML
	private TableColumn<ObExecutionNeeq, Number> lastQty;// 成交数量
	@FXML
	private TableColumn<ObExecutionNeeq, Number> lastPx;// 成交价格
	@FXML
	private TableColumn<ObExecutionNeeq, Number> lastAmount;// 成交金额

	@FXML
	protected TableView<ObExecutionNeeq> tableDealCount;
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountSecId;// 证券代码
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountSecName;// 证券名称
	@FXML
	private TableColumn<ObExecutionNeeq, MxNode> colCountDir;// 方向
	@FXML
	private TableColumn<ObExecutionNeeq, Number> colCountVol;// 成交量
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountUnit;
	@FXML
	private TableColumn<ObExecutionNeeq, Number> colCountPrice;// 成交均价
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountMkt;// 市场
	@FXML
	private TableColumn<ObExecutionNeeq, Number> colCountAmount;// 成交金额
	@FXML
	private TableColumn<ObExecutionNeeq, Number> colCount;// 笔数
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountAcc;// 账户
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountAccName;// 账户名
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountSecSubType;// 证券类型2
	@FXML
	private TableColumn<ObExecutionNeeq, String> colCountSecGroup;// 证券组
	@FXML
	private TableColumn<ObExecutionNeeq, MxNode> colCountMatchType;// 成交类型

	@FXML
	protected RadioButton detailRadio;
	@FXML
	protected RadioButton countRadio;
	/**
	 * Makes the two radio buttons mutually exclusive once setRadio assigns both of them to it.
	 */
	protected ToggleGroup group = new ToggleGroup();

	/**
	 * Filtered summary rows shown by tableDealCount; filter and update rebuild its contents from
	 * countList using pdsum.
	 */
	protected MxList<ObExecutionNeeq> mxCountList = new MxList<ObExecutionNeeq>();
	/**
	 * Unfiltered summary rows from the latest refreshList; the whole list is replaced on each
	 * refresh, so lstnSearch re-filters it without recomputing totals.
	 */
	protected List<ObExecutionNeeq> countList = new LinkedList<ObExecutionNeeq>();

	@Inject
	private NeeqDealModel model;
	@Inject
	private MxAlert alert;

	@FXML
	protected ComboBox<String> cmbAccnt;
	@Inject
	protected IFundAccountService fundApi;

	/**
	 * First combo entry, meaning no account filter; checkAcc compares the selected item against
	 * it.
	 */
	private static final String ALL = "全部";

	/**
	 * Delegates to predicateSum, so the search text and account selection are read each time the
	 * predicate is evaluated, not when it is created.
	 */
	protected Predicate<ObExecutionNeeq> pdsum = t -> predicateSum(t);

	/**
	 * Re-filters only the summary rows; the detail rows are filtered through the inherited
	 * listenerSearch.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (countList) {
			mxCountList.filter(countList, pdsum);
		}
	};

	/**
	 * 初始化
	 */
	@Override
	protected void initialize() {
		super.initialize();
		// Typing in the search box re-filters the summary table immediately.
		searchText.textProperty().addListener(lstnSearch);
		setRadio();
		initPage();
		createCountTable();
		initCmbAccnt();
	}

	/**
	 * 初始化账户下拉框
	 */
	private void initCmbAccnt() {
		ObservableList<String> listAccnt = FxUtils.newArrayList();
		listAccnt.add(ALL);
		// Each account entry has the form "investId__accountName"; checkAcc splits on "__" and
		// keeps only the investId part for matching.
		if (!fundApi.getNeeqFundAccountList().isEmpty()) {
			fundApi.getNeeqFundAccountList().forEach((fund) -> {
				listAccnt.add(new StringBuilder(String.valueOf(fund.getInvestId())).append("__").append(fund.getAccountName()).toString());
			});
		}
		cmbAccnt.setItems(listAccnt);
		cmbAccnt.getSelectionModel().select(ALL);

		// A new account selection re-runs both the detail filter and the summary filter so the two
		// views stay consistent.
		cmbAccnt.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			listenerSearch.invalidated(null);
			lstnSearch.invalidated(null);
		});
	}

	@PreDestroy
	protected void preDestroy() {
		// Detaches the search-text listener that initialize added.
		searchText.textProperty().removeListener(lstnSearch);
	}

	protected void setRadio() {
		detailRadio.setToggleGroup(group);
		countRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		// Because the group allows one selection, exactly one of the two tables is visible at a
		// time.
		tableView.visibleProperty().bind(detailRadio.selectedProperty());
		tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
	}

	private void initPage() {
		// Paging labels show only in detail mode; the summary table is bound to the full
		// mxCountList rather than a page list.
		lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
		lbPrevPage.visibleProperty().bind(detailRadio.selectedProperty());
		lbNextPage.visibleProperty().bind(detailRadio.selectedProperty());
	}

	protected String getKey(Execution deal) {
		// Builds the grouping key by joining investor id, security id and side value with no
		// separator.
		return new StringBuilder(String.valueOf(deal.getInvestorId())).append(deal.getSecurityId()).append(deal.getSide().getValue()).toString();
	}

	protected List<ObExecutionNeeq> createCountList(List<Execution> newList) {
		// 汇总计算累计
		Map<String, Execution> map = new HashMap<String, Execution>();
		List<Execution> list = new LinkedList<Execution>();
		List<ObExecutionNeeq> listOb = new LinkedList<ObExecutionNeeq>();
		for (int i = 0; i < newList.size(); i++) {
			Execution deal = newList.get(i);
			String key = getKey(deal);
			if (map.get(key) == null) {
				Execution newDeal = new Execution();
				newDeal.update(deal);
				newDeal.setOrderId("");
				// Recomputes the amount from price and quantity so the first fill is summed the
				// same way as the later fills.
				newDeal.setLastAmount(newDeal.getLastPx() * newDeal.getLastQty());
				newDeal.setDealCount(1);
				list.add(newDeal);
				map.put(key, newDeal);
			} else {
				Execution oldDeal = map.get(key);
				double qty = deal.getLastQty();
				double price = deal.getLastPx();
				double oldQty = oldDeal.getLastQty();
				oldDeal.setLastQty(oldQty + qty);
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);
				oldDeal.setLastAmount(oldDeal.getLastAmount() + (price * qty));
			}
		}
		for (Execution deal : list) {
			// A zero total quantity would divide by zero, so its average price is set to 0.
			if (deal.getLastQty() != 0) {
				deal.setLastPx(Math.round(deal.getLastAmount() / deal.getLastQty() * 100.0) / 100.0);
			} else {
				deal.setLastPx(0);
			}
			ObExecutionNeeq ob = new ObExecutionNeeq();
			ob.update(deal);
			listOb.add(ob);
		}
		return listOb;
	}

	@Override
	protected void refreshList() {
		super.refreshList();
		// 汇总计算累计
		List<Execution> newList = new ArrayList<Execution>();
		// Copies the model list while holding its lock, so the grouping works on a stable
		// snapshot.
		synchronized (getList()) {
			newList.addAll(getList());
		}
		countList = createCountList(newList);
		// Applies pdsum while loading the new rows, so the current search text and account still
		// apply after a refresh.
		mxCountList.update(countList, pdsum);
	}

	/**
	 * 绑定
	 */
	protected void createTableView() {
		// 表格制作
		TableUtils.initValueFactory(tableView);

		side.setCellFactory(column -> new SideCell());
		lastQty.setCellFactory(column -> new NumberTableCell());
		lastPx.setCellFactory(column -> new DoubleTableCell());
		lastAmount.setCellFactory(column -> new DoubleTableCell());

		tableView.setPlaceholder(new Label());
		// Orders detail rows by execId in descending compareTo order before they are paged.
		mxList.getList().sort((o1, o2) -> o2.getExecId().compareTo(o1.getExecId()));
		tableView.setItems(mxList.getPageList());
	}

	protected void createCountTable() {

		colCountSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		colCountSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());

		colCountDir.setCellValueFactory(data -> data.getValue().sideProperty());
		colCountDir.setCellFactory(column -> new SideCell());

		colCountVol.setCellFactory(column -> new NumberTableCell());
		colCountVol.setCellValueFactory(data -> data.getValue().lastQtyProperty());

		colCountUnit.setCellValueFactory(data -> data.getValue().unitProperty());

		colCountPrice.setCellValueFactory(data -> data.getValue().lastPxProperty());
		colCountPrice.setCellFactory(column -> new DoubleTableCell());

		colCountMkt.setCellValueFactory(data -> data.getValue().marketProperty());

		colCountAmount.setCellValueFactory(data -> data.getValue().lastAmountProperty());
		colCountAmount.setCellFactory(column -> new DoubleTableCell());

		colCount.setCellValueFactory(data -> data.getValue().dealCountProperty());

		colCountAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());

		colCountAccName.setCellValueFactory(data -> data.getValue().investorNameProperty());

		colCountSecSubType.setCellValueFactory(data -> data.getValue().securitySubTypeProperty());

		colCountSecGroup.setCellValueFactory(data -> data.getValue().securityGroupProperty());

		colCountMatchType.setCellValueFactory(data -> data.getValue().matchTypeProperty());

		tableDealCount.setPlaceholder(new Label());

		// The summary table shows the whole filtered list, with no paging.
		tableDealCount.setItems(mxCountList.getList());

		TableUtils.orgnizeClmWidth(tableDealCount);

	}

	/**
	 * 查询
	 */
	@FXML
	protected void refresh() {
		try {
			// runLater queues the error alert on the JavaFX application thread.
			model.query();
		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 谓词
	 */
	@Override
	protected boolean predicate(Execution t) {
		// 合并条件
		String text = searchText.getText().trim().toUpperCase();
		// The search text and security code are both upper-cased, but the symbol is matched as it
		// stands. Empty search text matches every row, because contains("") is true.
		String code = t.getInstrument().getSecurityId().toUpperCase();

		// 账户过滤
		if (checkAcc(t)) {
			return false;
		}
		// 过滤
		if (!code.contains(text) && !t.getInstrument().getSymbol().contains(text)) {
			return false;
		}

		return true;
	}

	/**
	 * 过滤汇总模式
	 * @param t
	 */
	protected boolean predicateSum(ObExecutionNeeq t) {
		// 合并条件
		String text = searchText.getText().trim().toUpperCase();
		// Same matching as predicate, applied to a summary row's security id and name.
		String code = t.getSecurityId().toUpperCase();
		// 账户过滤
		if (checkAcc(t)) {
			return false;
		}
		// 过滤
		if (!code.contains(text) && !t.getSecurityName().contains(text)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true when the row must be hidden. A null selection or ALL keeps every row; otherwise
	 * the investorId must contain the part before "__", e.g. "1001__X" keeps investorId "1001" and
	 * also "11001".
	 */
	private Boolean checkAcc(ObExecutionNeeq order) {
		String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
		if (accntNow == null) {
			return false;
		}
		String[] split = accntNow.split("__");
		if (!ALL.equals(accntNow) && !order.getInvestorId().contains(split[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Detail-row twin of the summary overload, with the same rule applied to an Execution.
	 */
	private Boolean checkAcc(Execution order) {
		String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
		if (accntNow == null) {
			return false;
		}
		String[] split = accntNow.split("__");
		if (!ALL.equals(accntNow) && !order.getInvestorId().contains(split[0])) {
			return true;
		}
		return false;
	}

	/**
	 * 获取列表
	 */
	protected List<Execution> getList() {
		return model.getList();
	}

	/**
	 * 导出到EXCEL来
	 */
	public void exportExcel() {
		// Snapshots the displayed list under its lock, then writes the file on the executor. The
		// error alert goes back to the FX thread through runLater.
		List<Execution> listExec = new ArrayList<Execution>();
		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "成交查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@FXML
	protected void copy() {
		// Copies the detail table with headers, using the full mxList rather than only the current
		// page.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	/**
	 * 复制表格计数
	 */
	@FXML
	public void copyCount() {
		// Copies the summary table with headers, taken from its own items.
		TableUtils.copyContentWithHead(tableDealCount);
	}

	/**
	 * 导出到EXCEL来 计数
	 */
	@FXML
	public void exportExcelCount() {
		try {
			// Unlike exportExcel, this runs on the calling thread and shows the alert directly.
			ExcelUtils.writeExcel(tableDealCount, "成交汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	public void defaultSort() {
		// Sorts detail rows newest first by execution time.
		mxList.getList().sort((o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
	}

	/**
	 * 返回模型
	 */
	protected MxModel getModel() {
		return model;
	}

}

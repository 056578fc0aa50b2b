/*
 * Shows executions from the model two ways: a paged detail table and a summary table that groups
 * executions by security ID plus side. For each group, the summary shows the total quantity, a
 * quantity-weighted average price and a deal count. The two radio buttons decide which table and
 * which paging labels are visible. initialize wires the search listeners, builds both tables,
 * binds their visibility and starts a model query. On each refreshList, the summary is rebuilt
 * from the model's full list and filtered by pdsum, which uses only the main search text.
 * predicate is stricter: it tests each execution against all three search boxes.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XswapBondForwardDealModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecution;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 成交查询
 */
public class XswapBondForwardDealPart extends MxPagePart<Execution, ObExecution> {

	/** 日志处理 */
	private static final Logger logger = LogManager.getLogger(XswapBondForwardDealPart.class);

	/** 查询表格结果 */
	@FXML
	protected TableView<ObExecution> tableView;
	/** 汇总表格结果 */
	@FXML
	protected TableView<ObExecution> tableDealCount;

	/**
	 * Detail columns; createTableView gives most of them a cell value factory, but counterParty
	 * and authorizerParty get none in this class.
	 */
	@FXML
	private TableColumn<ObExecution, String> securityId;
	@FXML
	private TableColumn<ObExecution, String> ocFlag;
	@FXML
	private TableColumn<ObExecution, Party> counterParty;
	@FXML
	private TableColumn<ObExecution, String> authorizerParty;
	@FXML
	private TableColumn<ObExecution, String> authorizer;
	@FXML
	private TableColumn<ObExecution, String> traderName;
	@FXML
	private TableColumn<ObExecution, String> execTime;
	@FXML
	private TableColumn<ObExecution, String> execId;
	@FXML
	private TableColumn<ObExecution, String> orderId;
	@FXML
	private TableColumn<ObExecution, Number> lastPx;
	@FXML
	private TableColumn<ObExecution, Number> lastQty;
	@FXML
	private TableColumn<ObExecution, Side> side;

	/** 汇总表头定义 */
	@FXML
	private TableColumn<ObExecution, String> securityIdSum;
	@FXML
	private TableColumn<ObExecution, Side> sideSum;
	@FXML
	private TableColumn<ObExecution, Number> lastPxSum;
	@FXML
	private TableColumn<ObExecution, Number> lastQtySum;
	@FXML
	private TableColumn<ObExecution, Number> dealCount;

	/** 策略类型 */
	@FXML
	protected TextField searchTextStrategy;
	/** 交易员 */
	@FXML
	protected TextField searchTextTrader;
	/** radio:明细&合计 */
	@FXML
	private RadioButton detailRadio, countRadio;

	/**
	 * Joins detailRadio and countRadio in setRadio, so selecting one unselects the other and the
	 * bound tables swap.
	 */
	protected ToggleGroup group = new ToggleGroup();

	/** 汇总数据列表 */
	protected MxList<ObExecution> mxCountList = new MxList<>(200);

	/**
	 * Runs the query on refresh and supplies the raw executions through getList.
	 */
	@Inject
	private XswapBondForwardDealModel model;
	@Inject
	private MxAlert alert;

	/**
	 * Search listeners are attached before base initialization; the query runs last, once both
	 * tables are bound to their lists and visibility is bound to the radios.
	 */
	@Override
	@FXML
	public void initialize() {
		searchTextStrategy.textProperty().addListener(listenerSearch);
		searchTextTrader.textProperty().addListener(listenerSearch);
		super.initialize();
		createTableView();
		createCountTable();
		setRadio();
		refresh();
	}

	/**
	 * Removes the listeners added in initialize, so the text fields no longer hold listenerSearch.
	 */
	@Override
	@PreDestroy
	protected void preDestroy() {
		super.preDestroy();
		searchTextStrategy.textProperty().removeListener(listenerSearch);
		searchTextTrader.textProperty().removeListener(listenerSearch);
	}

	/**
	 * Price is shown with three decimals through ObPriceCell and quantity as a whole number
	 * through CountCell; dealCount uses the default cell.
	 */
	private void createCountTable() {
		// 初始化列和表，行的数据关联
		TableUtils.initValueFactory(tableDealCount);
		securityIdSum.setCellValueFactory(data -> data.getValue().securityIdProperty());
		sideSum.setCellValueFactory(data -> data.getValue().sideProperty());
		lastPxSum.setCellValueFactory(data -> data.getValue().lastPxProperty());
		lastPxSum.setCellFactory(column -> new ObPriceCell());
		// numberCell
		lastQtySum.setCellValueFactory(data -> data.getValue().lastQtyProperty());
		lastQtySum.setCellFactory(column -> new CountCell<>());
		dealCount.setCellValueFactory(data -> data.getValue().dealCountProperty());

		// 设置表格的空白内容
		tableDealCount.setPlaceholder(new Label());
		// 设置表格数据的显示列表

		tableDealCount.setItems(mxCountList.getPageList());
	}

	/**
	 * 设置明细和汇总两个radio的显示和隐藏
	 */
	protected void setRadio() {
		// 设置明细和汇总两个radio 分为一组
		detailRadio.setToggleGroup(group);
		// Paging labels follow the detail radio because only the detail list is paged here; the
		// summary table is shown through its own binding.
		countRadio.setToggleGroup(group);
		// 设置明细radio为选中
		detailRadio.setSelected(true);
		// 设置明细表格的visible
		tableView.visibleProperty().bind(detailRadio.selectedProperty());
		// 设置翻页控件visible
		lbCurrentCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbTotalCount.visibleProperty().bind(detailRadio.selectedProperty());
		lbCountSeparator.visibleProperty().bind(detailRadio.selectedProperty());
		lbPrevPage.visibleProperty().bind(detailRadio.selectedProperty());
		lbNextPage.visibleProperty().bind(detailRadio.selectedProperty());

		// 查询汇总表格的visible
		tableDealCount.visibleProperty().bind(countRadio.selectedProperty());
	}

	/**
	 * Each detail column reads one ObExecution property; price and quantity get the same custom
	 * cells as the summary table.
	 */
	protected void createTableView() {
		// 初始化列和表，行的数据关联
		TableUtils.initValueFactory(tableView);
		side.setCellValueFactory(data -> data.getValue().sideProperty());
		securityId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		lastPx.setCellValueFactory(data -> data.getValue().lastPxProperty());
		lastPx.setCellFactory(column -> new ObPriceCell());
		// numberCell
		lastQty.setCellValueFactory(data -> data.getValue().lastQtyProperty());
		lastQty.setCellFactory(column -> new CountCell<>());
		// The open/close flag column reads positionEffect, not a property named after the column.
		ocFlag.setCellValueFactory(data -> data.getValue().positionEffectProperty());
		authorizer.setCellValueFactory(data -> data.getValue().authorizerProperty());
		traderName.setCellValueFactory(data -> data.getValue().traderNameProperty());
		execTime.setCellValueFactory(data -> data.getValue().execTimeProperty());
		execId.setCellValueFactory(data -> data.getValue().execIdProperty());
		orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());

		// 设置表格的空白内容
		tableView.setPlaceholder(new Label());
		// 设置表格数据的显示列表
		tableView.setItems(mxList.getPageList());
	}

	/**
	 * Only asks the model to query; neither table is touched here, because both are refilled in
	 * refreshList.
	 */
	@FXML
	protected void refresh() {
		model.query();
	}

	/**
	 * The summary is grouped from getList, the model's full list, not from the detail-filtered
	 * rows, so the strategy and trader boxes never narrow it.
	 */
	@Override
	protected void refreshList() {
		super.refreshList();

		List<ObExecution> sumList = createCountList(getList());
		mxCountList.update(sumList, pdsum);
		mxCountList.updatePageList();
	}

	/**
	 * The summary has no query of its own; it is recomputed from the same model query in
	 * refreshList.
	 */
	@FXML
	protected void refreshSum() {
		refresh();
	}

	/**
	 * The main text is upper-cased and matched against the upper-cased security ID and symbol, and
	 * against execId as stored. An empty box matches every row because contains of "" is true.
	 * Example: text "ab" with security ID "ab123" becomes "AB" in "AB123", so bTxt is true.
	 */
	@Override
	protected boolean predicate(Execution exec) {
		String text = searchText.getText().trim().toUpperCase();
		String code = exec.getInstrument().getSecurityId().toUpperCase();
		String name = exec.getInstrument().getSymbol().toUpperCase();
		String execId = exec.getExecId();
		boolean bTxt = code.contains(text) || execId.contains(text) || name.contains(text);

		// 判断策略类型栏
		String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
		// An empty strategy box passes everything; a non-empty one rejects any execution without
		// an exec mode. Otherwise the text must appear in emId or in emName as stored.
		boolean bStrategy = txtStrategy.isEmpty();
		if (!bStrategy && exec.getExecMode() != null) {
			String sourceId = String.valueOf(exec.getExecMode().getEmId());
			String source = exec.getExecMode().getEmName();
			if (sourceId.contains(txtStrategy) || source.contains(txtStrategy)) {
				bStrategy = true;
			}
		}

		// 判断交易员栏
		String txtTrader = searchTextTrader.getText().trim().toUpperCase();
		// The trader box works the same way but checks only the self party's trader ID,
		// upper-cased.
		boolean bTrader = txtTrader.isEmpty();
		if (!bTrader && exec.getSelfparty() != null) {
			String traderId = exec.getSelfparty().getTraderId().toUpperCase();
			if (traderId.contains(txtTrader)) {
				bTrader = true;
			}
		}

		if (bTxt && bStrategy && bTrader) {
			return true;
		}

		return false;
	}

	/** 汇总数据展示 */
	protected Predicate<ObExecution> pdsum = t -> predicateSum(t);

	/**
	 * Keeps a summary row when its security ID or symbol contains the main search text,
	 * case-insensitively; an empty box keeps every row.
	 */
	protected boolean predicateSum(ObExecution t) {
		String text = searchText.getText().trim().toUpperCase();
		String code = t.getInstrument().getSecurityId().toUpperCase();
		if (!code.contains(text)) {
			if (!t.getInstrument().getSymbol().toUpperCase().contains(text)) {
				return false;
			}
		}
		return true;
	}

	/** 数据列表 */
	protected List<Execution> getList() {
		// createCountList reads this list but writes its totals to new Execution objects, not to
		// these entries.
		return model.getList();
	}

	@Override
	protected XswapBondForwardDealModel getModel() {
		return model;
	}

	public void defaultSort() {
	}

	/**
	 * 按证券代码和方向汇总成交，计算合计数量、均价和成交笔数
	 */
	private List<ObExecution> createCountList(List<Execution> newList) {
		// 创建HashMap存储生成的portfolio以及对应的Execution对象
		Map<String, Execution> map = new HashMap<>();
		// 创建存储新Execution的列表
		List<Execution> list = new LinkedList<>();
		// 创建存储新的ObExecution的列表
		List<ObExecution> obList = new LinkedList<>();

		// 遍历方法参数newList
		for (Execution deal : newList) {
			// 获取Execution中的instrument的securityId和getSide()拼成的portfolio
			String key = getKey(deal);
			// 创建新Execution newDeal
			Execution newDeal = new Execution();
			// 如果map中不包含key值为portfolio的对象
			if (map.get(key) == null) {
				// 调用update方法将newDeal更新为deal
				newDeal.update(deal);
				// 将newDeal中的orderId设置为空
				newDeal.setOrderId("");
				// lastAmountSum：成交金额 ：lastPx*lastQty(newDeal中lastPx和lastQty都赋值为deal中的值）
				newDeal.setLastAmountSum(newDeal.getLastPx() * newDeal.getLastQty());
				// A new group starts with a count of one and an amount of px times qty. Later
				// deals in the group add to its qty and amount, and its price becomes amount over
				// qty. Example: BUY 100 at 10.0, then BUY 300 at 10.4, gives amount 1000 + 3120 =
				// 4120, qty 400, price 10.3 and count 2. Groups keep first-seen order through the
				// linked list; the HashMap is only for lookup. A group whose quantities sum to
				// zero gets a NaN or infinite price from double division.
				newDeal.setDealCount(1);
				// 将newDeal添加到list中
				list.add(newDeal);
				// 将newDeal添加进map，keyvalue
				map.put(key, newDeal);
			} else {
				// 否则（在map中有key）
				// 创建已有Execution oldDeal，将其设置为获取map中key的value
				Execution oldDeal = map.get(key);
				// 将deal的lastQty赋值给qty
				double qty = deal.getLastQty();
				// double类型将deal的lastQty和lastPx相乘赋给变量amount
				double amount = deal.getLastPx() * deal.getLastQty();
				// 将oldDeal获得的lastQty赋给变量oldQty
				double oldQty = oldDeal.getLastQty();
				// oldDeal获得的LastAmountSum赋给变量oldAmount
				double oldAmount = oldDeal.getLastAmountSum();
				// oldQty+qty相加赋给 oldDeal的lastQty
				oldDeal.setLastQty(oldQty + qty);
				// oldAmount+amount相加赋给 oldDeal的LastAmountSum
				oldDeal.setLastAmountSum(oldAmount + amount);
				// oldDeal的 LastPx = oldDeal的（ LastAmountSum/ lastQty）
				oldDeal.setLastPx(oldDeal.getLastAmountSum() / oldDeal.getLastQty());
				// oldDeal的dealCount加一
				oldDeal.setDealCount(oldDeal.getDealCount() + 1);

			}
		}
		// 遍历list（用来盛放所有get到的新Execution）
		for (Execution deal : list) {
			// 创建新ObExecution对象
			ObExecution obDeal = new ObExecution();
			// obDeal更新为deal
			obDeal.update(deal);
			// obList中添加上述创建的新ObExecution对象
			obList.add(obDeal);
		}
		// 返回obList
		return obList;
	}

	// 生成汇总用的key
	private String getKey(Execution deal) {
		// 返回由get到的该Execution对象的instrument的securityId和getSide()拼好的portfolio
		return new StringBuilder(String.valueOf(deal.getInstrument().getSecurityId())).append(deal.getSide())
				.toString();
	}

	/** 自定义cellFactory 价格显示三位小数 */
	protected class ObPriceCell extends DoubleTableCell<ObExecution> {
		/**
		 * After the base update, text is replaced with three decimal places, but only for
		 * non-empty cells whose row has an item; otherwise the base cell's text stays.
		 */
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), 3));
			}
		}
	}

	/** 自定义cellFactory 判断null置空，其余按整数显示 */
	public class CountCell<T> extends TableCell<T, Number> {
		/**
		 * One label is reused per cell and shown as the graphic; the cell never sets text.
		 */
		private Label label = new Label();

		/**
		 * The value is cut to an int through longValue, so 1500.7 shows as 1500. Null or empty
		 * cells clear the graphic. Any exception is logged at info and leaves the previous graphic
		 * in place.
		 */
		@Override
		public void updateItem(Number value, boolean empty) {
			try {
				if (value == null || empty) {
					setGraphic(null);
					return;
				}
				int i = (int) value.longValue();
				label.setText(StringUtils.toStr(i, 0));
				setGraphic(label);
			} catch (Exception e) {
				logger.info(e.getMessage(), e);
			}
		}

	}

	// 复制
	@FXML
	public void copy() {
		// Copies only the detail table with its headers, whichever radio is selected.
		TableUtils.copyContentWithHead(tableView);
	}

	// 导出excel
	@FXML
	public void exportExcel() {
		try {
			// A failed export is logged, and its message is shown in an error alert instead of
			// propagating.
			ExcelUtils.writeExcel(tableView, "成交查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	// 复制合计表
	@FXML
	public void copySum() {
		// Copies only the summary table, with its headers.
		TableUtils.copyContentWithHead(tableDealCount);
	}

	// 导出excel合计表
	@FXML
	public void exportExcelSum() {
		try {
			// Same error handling as exportExcel, applied to the summary table.
			ExcelUtils.writeExcel(tableDealCount, "成交汇总查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

}

/*
 * Shows execution records from SgeExecutionModel in two tables: a detail table, and a summary
 * table that merges executions sharing security, side, investor security id and position effect.
 * When the model changes, lstnModel snapshots the model list under its lock and, on the FX thread,
 * pushes it through predicate pd into mxList and the merged mxCountList. lstnSearch then refilters
 * both lists and recomputes the totals labels. Two radio buttons in one toggle group pick which
 * table is visible and which list the totals are computed from.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.SgeExecutionModel;
import cms.tmx.query.current.models.sge.SgeContractModel;
import cms.tmx.query.otc.views.ExecutionDownDialog;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

/**
 * SGE场外成交查询class
 */
public class SgeExecutionPart extends MxPart {

	@FXML
	protected TableView<ObExecutionOtc> tableExecution;
	@FXML
	private TableColumn<ObExecutionOtc, String> colSecurityId;
	@FXML
	private TableColumn<ObExecutionOtc, String> colSymbol;
	@FXML
	private TableColumn<ObExecutionOtc, String> colMarket;
	@FXML
	private TableColumn<ObExecutionOtc, Side> colSide;
	@FXML
	private TableColumn<ObExecutionOtc, MxNode> colPositionEffect;
	@FXML
	private TableColumn<ObExecutionOtc, Number> colLastQty;
	@FXML
	private TableColumn<ObExecutionOtc, Number> colLastPx;
	@FXML
	private TableColumn<ObExecutionOtc, Number> colLastAmount;
	@FXML
	private TableColumn<ObExecutionOtc, String> colExecDate;
	@FXML
	private TableColumn<ObExecutionOtc, String> colExecTime;
	@FXML
	private TableColumn<ObExecutionOtc, String> colExtOrderId;
	@FXML
	private TableColumn<ObExecutionOtc, String> colExecId;
	@FXML
	private TableColumn<ObExecutionOtc, String> colInvestorId;
	@FXML
	private TableColumn<ObExecutionOtc, String> colInvestorSecId;

	// Deal Summary List
	@FXML
	protected TableView<ObExecutionOtc> tableDealSum;
	@FXML
	private TableColumn<ObExecutionOtc, String> colSecurityIdSum;// 代码
	@FXML
	private TableColumn<ObExecutionOtc, String> colSymbolSum;// 名称
	@FXML
	private TableColumn<ObExecutionOtc, String> colMarketSum;// 市场
	@FXML
	private TableColumn<ObExecutionOtc, Side> colSideSum;// 方向
	@FXML
	private TableColumn<ObExecutionOtc, MxNode> colPositionEffectSum;// 开平标志
	@FXML
	private TableColumn<ObExecutionOtc, Number> colLastQtySum;// 成交数量
	@FXML
	private TableColumn<ObExecutionOtc, Number> colLastPxSum;// 成交均价
	@FXML
	private TableColumn<ObExecutionOtc, Number> colLastAmountSum;// 成交金额
	@FXML
	private TableColumn<ObExecutionOtc, Number> colDealTimes;// 成交数

	@FXML
	private TableColumn<ObExecutionOtc, String> colInvestorIdSum;
	@FXML
	private TableColumn<ObExecutionOtc, String> colInvestorSecIdSum;
	@FXML
	protected TextField searchText;
	@FXML
	private Label lbPort;
	@FXML
	private Label lbSide;
	@FXML
	private Label lbNum;
	@FXML
	private Label lbSec;
	@FXML
	private Label lbCash;
	@Inject
	protected SgeExecutionModel model;
	@Inject
	protected SgeContractModel conModel;
	@FXML
	protected RadioButton detailRadio;
	@FXML
	protected RadioButton countRadio;
	protected ToggleGroup group = new ToggleGroup();

	@Inject
	protected OtcPortfolioAccountModel portfolioModel;
	protected MxList<ObExecutionOtc> mxList = new MxList<>();
	private static final Logger logger = LogManager.getLogger(SgeExecutionPart.class);
	protected MxList<ObExecutionOtc> mxCountList = new MxList<>();

	// 导出excel
	@Inject
	private MxAlert alert;

	/**
	 * Listeners are registered before the first refresh so that the model's change notification
	 * from that query reaches lstnModel; setRadio runs last, and selecting detailRadio there can
	 * fire sumLabel.
	 */
	@FXML
	public void initialize() {
		listener();
		createTable();
		createCountTable();
		refresh();
		onFocus();
		setRadio();
	}

	protected void setRadio() {
		detailRadio.setToggleGroup(group);
		countRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		// The two bindings make exactly one table visible at a time, because the toggle group
		// keeps only one radio selected.
		tableExecution.visibleProperty().bind(detailRadio.selectedProperty());
		tableDealSum.visibleProperty().bind(countRadio.selectedProperty());
	}

	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
		// Run the filter once right away so both lists and the labels match the model's current
		// content before any change event arrives.
		lstnSearch.invalidated(null);
		detailRadio.selectedProperty().addListener(sumLabel);
	}

	/**
	 * Listening on detailRadio alone is enough, since switching to countRadio deselects
	 * detailRadio through the group. The totals are then recomputed for the newly visible list.
	 */
	protected InvalidationListener sumLabel = ob -> {
		if (detailRadio.isSelected()) {
			lstnExtendOperation(mxList.getList());
		} else {
			lstnExtendOperation(mxCountList.getList());
		}
	};

	/**
	 * Sums quantity and amount over the given list and shows them with the row count. For example,
	 * rows with qty 100 and 200 and amounts 500.5 and 1000 give sec 300, cash 1500.5 and a count
	 * of 2. An empty list shows zeros.
	 */
	public void lstnExtendOperation(List<ObExecutionOtc> list) {
		long sec = 0;
		double cash = 0;
		for (ObExecutionOtc exec : list) {
			sec += exec.getLastQty();
			cash += exec.getLastAmount();
			exec.getExecFee();
		}
		lbSec.setText(StringUtils.toThousands(sec));
		lbCash.setText(StringUtils.toThousands(cash, 2));
		lbNum.setText(StringUtils.toThousands(list.size()));
	}

	@PreDestroy
	private void close() {
		// Only the model listener is removed here; the other listeners are attached to this part's
		// own controls.
		model.changedProperty().removeListener(lstnModel);
	}

	@Focus
	public void onFocus() {
		// Only the detail table is redrawn on focus.
		tableExecution.refresh();
	}

	/**
	 * 复制
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableExecution);
	}

	/**
	 * 导出excel
	 */
	@FXML
	public void exportExcel() {
		try {
			// A failed export is logged and shown as an error alert instead of being thrown to the
			// caller.
			ExcelUtils.writeExcel(tableExecution, "成交查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 复制
	 */
	@FXML
	public void copySum() {
		TableUtils.copyContentWithHead(tableDealSum);
	}

	@Inject
	protected DialogFactory df;
	@Inject
	protected MObjFactory of;

	/**
	 * 导出excel
	 */
	@FXML
	public void exportExcelSum() {
		try {
			// The summary export uses the same sheet title as the detail export.
			ExcelUtils.writeExcel(tableDealSum, "成交查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	public void refresh() {
		// Results come back through the model's changedProperty, which lstnModel listens on.
		model.query();
	}

	/**
	 * A row passes if premise accepts it and the trimmed search text occurs in the instrument's
	 * security id or symbol, or if extend accepts it. Empty text matches every row that premise
	 * accepts, because contains("") is true.
	 */
	protected Predicate<ObExecutionOtc> pd = deal -> {
		String text = searchText.getText().trim();
		if (!premise(deal))
			return false;
		if (deal.getInstrument().getSecId().contains(text)) {
			return true;
		}
		if (deal.getInstrument().getSymbol().contains(text)) {
			return true;
		}
		if (extend(deal)) {
			return true;
		}
		return false;
	};

	protected InvalidationListener lstnSearch = ob -> {
		// The summary list is rebuilt from the model list on every search change, so merged rows
		// are fresh objects each time.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
			mxCountList.filter(sumCountList(model.getList()), pd);
		}
		if (detailRadio.isSelected()) {
			lstnExtendOperation(mxList.getList());
		} else {
			lstnExtendOperation(mxCountList.getList());
		}
	};

	/**
	 * Default hook that lets every row through; it gates pd before any text match.
	 */
	public boolean premise(ObExecutionOtc e) {
		return true;
	}

	/**
	 * Default hook that adds no matches beyond the security id and symbol checks.
	 */
	public boolean extend(ObExecutionOtc e) {
		return false;
	}

	// model的更新，会触发此监听
	protected InvalidationListener lstnModel = ob -> {
		// The copy is taken under the model list's lock, so the later FX-thread work does not read
		// the model list while another thread may be changing it.
		List<ObExecutionOtc> list = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			list.addAll(model.getList());
		}
		// Table lists are changed only on the FX application thread.
		Platform.runLater(() -> {
			mxList.update(list, pd);
			mxCountList.update(sumCountList(list), pd);
			// Refilters from the model list with the current search text and refreshes the totals
			// for whichever view is selected.
			lstnSearch.invalidated(null);
			// Re-sorting reapplies the user's current column sort order to the updated items.
			tableExecution.sort();
			tableExecution.refresh();
			tableDealSum.sort();
			tableDealSum.refresh();
		});

	};

	/**
	 * Quantity and amount cells show 3 decimals by default and price cells show 4. Position effect
	 * is bound as the MxNode property itself.
	 */
	protected void createTable() {
		colSecurityId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		colSymbol.setCellValueFactory(data -> data.getValue().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colLastQty.setCellValueFactory(data -> data.getValue().lastQtyProperty());
		colLastQty.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colLastPx.setCellValueFactory(data -> data.getValue().lastPxProperty());
		colLastPx.setCellFactory(column -> {
			return new DoubleTableCell<>(4);
		});
		colLastAmount.setCellValueFactory(data -> data.getValue().lastAmountProperty());
		colLastAmount.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colExecDate.setCellValueFactory(data -> data.getValue().execDateProperty());
		colExecTime.setCellValueFactory(data -> data.getValue().execTimeProperty());
		colExtOrderId.setCellValueFactory(data -> data.getValue().extOrderIdProperty());
		colExecId.setCellValueFactory(data -> data.getValue().execIdProperty());
		colInvestorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colInvestorSecId.setCellValueFactory(data -> data.getValue().investorSecIdProperty());

		colPositionEffect.setCellValueFactory(data -> {
			return data.getValue().positionEffectProperty();
		});

		tableExecution.setPlaceholder(new Label());
		// The table shows mxList's backing list directly, so filter and update calls on mxList
		// change the rows without setting the items again.
		tableExecution.setItems(mxList.getList());
		TableUtils.orgnizeClmWidth(tableExecution);
	}

	protected void createCountTable() {
		colSecurityIdSum.setCellValueFactory(data -> data.getValue().securityIdProperty());
		colSymbolSum.setCellValueFactory(data -> data.getValue().symbolProperty());
		colMarketSum.setCellValueFactory(data -> data.getValue().marketProperty());
		colSideSum.setCellValueFactory(data -> data.getValue().sideProperty());
		colLastQtySum.setCellValueFactory(data -> data.getValue().lastQtyProperty());
		colLastQtySum.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colLastPxSum.setCellValueFactory(data -> data.getValue().lastPxProperty());
		colLastPxSum.setCellFactory(column -> {
			return new DoubleTableCell<>(4);
		});
		colLastAmountSum.setCellValueFactory(data -> data.getValue().lastAmountProperty());
		colLastAmountSum.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});

		colPositionEffectSum.setCellValueFactory(data -> {
			return data.getValue().positionEffectProperty();
		});
		colInvestorIdSum.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colInvestorSecIdSum.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		// The deal-count column shows how many executions sumCountList merged into the row.
		colDealTimes.setCellValueFactory(data -> data.getValue().dealTimesProperty());

		tableDealSum.setPlaceholder(new Label());
		tableDealSum.setItems(mxCountList.getList());
		TableUtils.orgnizeClmWidth(tableDealSum);
	}

	/**
	 * Formats numbers with thousands grouping at the given scale, 3 unless the constructor sets
	 * another.
	 */
	public class DoubleTableCell<S> extends TableCell<S, Number> {
		private int scale = 3;

		public DoubleTableCell() {
			super();
		}

		public DoubleTableCell(int scale) {
			super();
			this.scale = scale;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);

			// Empty cells have their text cleared so reused cells do not keep stale values.
			if (!empty) {
				if (item != null) {
					setText(StringUtils.toThousands(String.valueOf(item), scale));
				}
			} else {
				setText(null);
			}
		}
	}

	protected void selectRow(ObExecutionOtc execution) {
		tableExecution.getSelectionModel().select(execution);
	}

	/**
	 * 设置附件
	 */
	protected ReadOnlyObjectWrapper<Object> setOperation(ObExecutionOtc execution) {
		// toString returns the caption, so code that turns the cell value into a string gets that
		// text rather than a node description.
		HBox box = new HBox() {
			@Override
			public String toString() {
				return "附件";
			}
		};
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		Button button = new Button("附件");
		button.getStyleClass().add("btnOperation");
		// Each button captures its own execution, so clicking opens the dialog for that row.
		button.setOnAction((event) -> showOperation(execution));
		box.getChildren().addAll(button);
		return new ReadOnlyObjectWrapper<Object>(box);
	}

	/**
	 * The row is selected first so the table shows which execution the dialog belongs to. The
	 * execution is given to the dialog object before initialValues is called, and the dialog is
	 * launched last.
	 */
	private void showOperation(ObExecutionOtc execution) {
		selectRow(execution);
		ExecutionDownDialog obj = of.create(ExecutionDownDialog.class);
		obj.setExecution(execution);
		obj.initialValues();
		MxDialog dialog = df.create(obj, "附件详情");
		dialog.launch();
	}

	/**
	 * The first execution for a key is copied into a new object with dealTimes 1 and the external
	 * order id blanked, so the originals are not changed. Each later execution with that key adds
	 * its qty and amount, and the average price is recomputed as amount / qty / unit. Example with
	 * unit 1: qty 10 amount 4000, then qty 30 amount 12400, gives qty 40, amount 16400, price 410
	 * and dealTimes 2. The LinkedList keeps groups in order of first appearance.
	 */
	private List<ObExecutionOtc> sumCountList(List<ObExecutionOtc> list2) {
		Map<String, ObExecutionOtc> map = new HashMap<>();
		List<ObExecutionOtc> list = new LinkedList<>();
		for (ObExecutionOtc deal : list2) {
			String key = getKey(deal);
			if (map.get(key) == null) {
				ObExecutionOtc newDeal = new ObExecutionOtc();
				newDeal.update(deal);
				newDeal.setExtOrderId("");
				newDeal.setInvestorId(deal.getInvestorId());
				newDeal.setDealTimes(1);
				list.add(newDeal);
				map.put(key, newDeal);
			} else {
				ObExecutionOtc oldDeal = map.get(key);
				double qty = deal.getLastQty();
				double amount = deal.getLastAmount();
				double oldQty = oldDeal.getLastQty();
				double oldAmount = oldDeal.getLastAmount();
				int dealTime = oldDeal.getDealTimes() + 1;
				oldDeal.setLastQty(oldQty + qty);
				oldDeal.setLastAmount(oldAmount + amount);
				oldDeal.setLastPx(oldDeal.getLastAmount() / oldDeal.getLastQty() / getUnit(oldDeal));
				oldDeal.setDealTimes(dealTime);
			}

		}
		return list;
	}

	/**
	 * Looks up the trade unit by security id in the contract model. A missing entry or a unit of 0
	 * gives 1, which avoids dividing by zero in the price.
	 */
	private double getUnit(ObExecutionOtc oldDeal) {
		RefItem refItem = conModel.getMap().get(oldDeal.getSecurityId());
		if (refItem != null && refItem.getTradeUnit() != 0) {
			return refItem.getTradeUnit();
		} else {
			return 1;
		}
	}

	/**
	 * The key joins security id, side, investor security id and the raw position effect, so only
	 * executions equal in all four fields are merged. A null security id becomes the text "null"
	 * through String.valueOf.
	 */
	private String getKey(ObExecutionOtc deal) {
		return new StringBuilder(String.valueOf(deal.getSecurityId())).append(deal.getSide())
				.append(deal.getInvestorSecId()).append(deal.getPositionEffect().getRaw()).toString();
	}

}

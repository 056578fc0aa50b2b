/*
 * Shows the execution progress of one instruction as a table of its legs, with a summary label of
 * the total order quantity and total estimated order amount. The caller sets the instruction
 * before refreshExecution, which passes it to executionModel and starts a query. initialize
 * registers lstnProgressModel on the model's changed property. On each change the listener copies
 * the model list, then on the JavaFX thread recomputes the totals, rewrites the label, pushes the
 * rows into execuMxList (the table's items) and re-sorts. close removes that listener.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.instruction.dto.ObLegDetail;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.InstructionNeeqDealModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令--执行进度
 */
@Creatable
public class InstructionNeeqDealPart extends MxPart {

	/**
	 * Null until setInstruction is called; while null, refreshExecution returns without querying.
	 */
	protected ObSimpleInstruction instruction;

	@FXML
	protected TableView<ObLegDetail> tableExecution;
	@FXML
	private TableColumn<ObLegDetail, String> coleInstructId;
	@FXML
	private TableColumn<ObLegDetail, String> coleSecId;
	@FXML
	private TableColumn<ObLegDetail, String> coleSecName;
	@FXML
	private TableColumn<ObLegDetail, MxNode> coleMarket;
	@FXML
	private TableColumn<ObLegDetail, String> coleType;
	@FXML
	private TableColumn<ObLegDetail, MxNode> coleSide;
	@FXML
	private TableColumn<ObLegDetail, Number> coleOrderAmount;
	@FXML
	private TableColumn<ObLegDetail, Number> coleExpectQty;
	@FXML
	private TableColumn<ObLegDetail, Number> colePriceLmt;
	@FXML
	private TableColumn<ObLegDetail, Number> coleDoneQty;
	@FXML
	private TableColumn<ObLegDetail, Number> colePercent;
	@FXML
	private TableColumn<ObLegDetail, String> coleRiskInfo;
	@FXML
	private TableColumn<ObLegDetail, String> coleFrozenInfo;
	@FXML
	private TableColumn<ObLegDetail, Number> coleCumAmount;
	@FXML
	private TableColumn<ObLegDetail, Number> coleAvgPx;
	
	@FXML
	private Label labExecution;

	@Inject
	protected InstructionNeeqDealModel executionModel;
	
	/**
	 * Running totals, rebuilt from zero on each model change; they are fields because the forEach
	 * lambda cannot assign to a local variable.
	 */
	private double qty;
	private double amount;
	
	/**
	 * Its list is installed as the table's items in createExecutionTable, so updates made here
	 * show in tableExecution.
	 */
	private MxList<ObLegDetail> execuMxList = new MxList<>();
	protected final static Logger logger = LogManager.getLogger(InstructionNeeqDealPart.class);
	@Inject
	protected MxAlert alert;

	/**
	 * observeList 增加监听(内容修改时候)
	 */
	private InvalidationListener lstnProgressModel = ob -> {
		// The snapshot is taken while holding the monitor of the model's list object, and the copy
		// is what the FX-thread task reads later.
		List<ObLegDetail> list = new ArrayList<>();
		synchronized (executionModel.getList()) {
			list.addAll(executionModel.getList());
		}
		// Totals, label, rows and sort are all changed inside runLater, so they run on the JavaFX
		// application thread whatever thread fired the change.
		Platform.runLater(() -> {
			int size = list.size();
			// Reset before summing so totals do not pile up across changes; for legs with order
			// quantities 100 and 250, qty ends as 350.
			qty = 0;
			amount = 0;
			list.forEach(each -> {
				qty += each.getOrderQty();
				amount += each.getOrderAmount();
			});
			StringBuilder string = new StringBuilder();
			// With no legs the builder stays empty, so the label is cleared rather than showing
			// zero totals.
			if (size > 0) {
				string.append("\u5171\u8ba1").append(size).append("\u53ea\u6210\u5206\u80a1\uff0c\u603b\u59d4\u6258\u6570\u91cf")
						.append(StringUtils.toThousands(qty, 2))
						.append("\uff0c\u603b\u9884\u4f30\u59d4\u6258\u91d1\u989d\u4e3a")
						.append(StringUtils.toThousands(amount, 2));
			}
			labExecution.setText(string.toString());
			execuMxList.update(list);
			// Re-applies the table's sort order (instruction ID, descending by default) to the
			// rows just loaded.
			tableExecution.sort();
		});
	};

	/**
	 * The listener is registered before refreshExecution queries, so the result of that query
	 * reaches the table; the table is set up before any rows can arrive.
	 */
	@FXML
	public void initialize() {
		listener();
		createExecutionTable();
		refreshExecution();
		initValue();
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

	protected void initValue() {
		labExecution.getStyleClass().add("priceTag");
		CssUtils.makeRise(labExecution);
	}

	/**
	 * 注册监听，view销毁时在close中移除
	 */
	protected void listener() {
		executionModel.changedProperty().addListener(lstnProgressModel);
	}
	/**
	 * 销毁监听
	 */
	@PreDestroy
	public void close() {
		// Removes the same listener object that listener() added; the dialog calls this when it
		// finishes.
		executionModel.changedProperty().removeListener(lstnProgressModel);
	}
	/**
	 * 拷贝
	 */
	@FXML
	public void copyExecution() {
		TableUtils.copyContentWithHead(tableExecution);
	}
	
	/**
	 * 查询
	 */
	@FXML
	public void refreshExecution() {
		// No instruction means nothing to query, so the table keeps whatever it shows.
		if(instruction==null){
			return;
		}
		// The model receives the instruction before the ID check, so it is stored even when the ID
		// is empty.
		executionModel.setInstruction(instruction);
		
		try {
			// An empty ID throws MException, which the catch below drops, so no query runs.
			if(StringUtils.isEmpty(instruction.getId())){
				throw new MException(999997, (new StringBuilder(String.valueOf(instruction.getId())).append("\u6307\u4ee4ID\u4e3a\u7a7a")).toString());
			}
			executionModel.query();
		} catch (MException e) {
		} catch (IOException e) {
			// A failed query is only logged; the table keeps its previous rows.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 导出Excel
	 */
	@FXML
	public void exportExecution() {
		try {
			// An export failure is logged and shown to the user as an error alert with the
			// exception message.
			ExcelUtils.writeExcel(tableExecution, "\u6267\u884c\u8fdb\u5ea6");
		} catch (Exception e) {
			logger.error("\u5bfc\u51faEXCEL\u5f02\u5e38", e);
			alert.alert(Alert.AlertType.ERROR,e.getMessage());
		}
	}
	
	/**
	 * Shows the average price with four decimals and leaves the cell blank when the value is zero.
	 */
	private class ExecAvgPriceCell extends DoubleTableCell<ObLegDetail> {
		
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);

			if (!empty) {
				// Cells whose row has no item are left as the parent class set them.
				if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
					return;
				}
				// A zero average is shown blank instead of as a number.
				if(item.doubleValue() == 0){
					setText(null);
				}else{
					setText(StringUtils.toStr(item.doubleValue(), scale));
				}
			}
		}

	}

	/**
	 * 初始化格式化数据
	 */
	private void createExecutionTable() {
		//指令ID，证券代码，证券简称，市场，指令类型，交易方向
		coleInstructId
				.setCellValueFactory(data -> data.getValue()
						.instructionIdProperty());
		coleSecId.setCellValueFactory(data -> data.getValue()
				.secIdProperty());
		coleSecName.setCellValueFactory(data -> data.getValue()
				.secNameProperty());
		coleMarket.setCellValueFactory(data -> data.getValue()
				.marketProperty());
		coleType
				.setCellValueFactory(data -> data.getValue()
						.instructionTypeProperty());
		
		coleSide.setCellValueFactory(data -> data.getValue()
				.sideProperty());
		coleSide.setCellFactory(column -> new SideCell<ObLegDetail>());
		
		//委托数量
		coleExpectQty.setCellValueFactory(data -> data.getValue()
				.targetQtyProperty());
		coleExpectQty.setCellFactory(cell -> new DoubleTableCell<ObLegDetail>());
		
		//委托价格
		colePriceLmt.setCellValueFactory(data -> data.getValue()
				.priceProperty());
		colePriceLmt.setCellFactory(cell -> new DoubleTableCell<ObLegDetail>());
		
		//成交数量
		coleDoneQty.setCellValueFactory(data -> data.getValue()
				.cumQtyProperty());
		coleDoneQty.setCellFactory(cell -> new DoubleTableCell<ObLegDetail>());
		
		//进度
		colePercent
				.setCellValueFactory(data -> data.getValue()
						.progressProperty());
		colePercent.setCellFactory(data->new DoubleTableCell<>());
		
		//预估委托金额
		coleOrderAmount
				.setCellValueFactory(data -> data.getValue()
						.orderAmountProperty());
		coleOrderAmount.setCellFactory(data->new DoubleTableCell<>());
		
		//成交金额
		coleCumAmount
				.setCellValueFactory(data -> data.getValue()
						.tradeAmountProperty());
		// Trade amount uses ZeroDoubleTableCell, unlike the other numeric columns, which use
		// DoubleTableCell.
		coleCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell());

		//成交均价
		coleAvgPx
				.setCellValueFactory(data -> data.getValue()
						.avgPxProperty());
		coleAvgPx.setCellFactory(cell -> new ExecAvgPriceCell());

		// 设置默认排序 指令ID
		coleInstructId.setSortType(TableColumn.SortType.DESCENDING);
		tableExecution.getSortOrder().add(coleInstructId);
		tableExecution.sort();

		// An empty label as placeholder means an empty table shows no text.
		tableExecution.setPlaceholder(new Label());
		tableExecution.setItems(execuMxList.getList());
		
		
		TableUtils.orgnizeClmWidth(tableExecution);
		
	}

	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}
	
}

/*
 * Shows trade executions in two JavaFX tables: one row per execution, and rows summed by security,
 * side and investor security account. When the model reports a change, lstnModel copies the
 * model's list while holding its lock, then rebuilds both displayed lists on the FX thread through
 * the predicate pd and re-sorts them. Search text changes filter both lists again and recompute
 * the quantity, amount and count labels from whichever table the radio buttons show. initialize
 * adds the listeners before refresh() runs the first query, so a change that query reports reaches
 * lstnModel.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.HKExecutionModel;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.otc.views.ExecutionDownDialog;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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
 * 成交查询
 */
public class HKExecutionPart extends MxPart{

	/**
	 * Detail table; its items are mxList's list, and it is visible only while detailRadio is
	 * selected.
	 */
	@FXML
	protected TableView<ObExecutionOtc> 			tableExecution;
								
	@FXML
	private TableColumn<ObExecutionOtc, String> 	colSource;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colSecurityId;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colSymbol;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colMarket;

	@FXML
	private TableColumn<ObExecutionOtc, Side> 		colSide;

	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colLastQty;
		
	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colLastPx;

	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colLastAmount;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colExecDate;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colExecTime;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colExtOrderId;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colExecId;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colInvestorId;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colInvestorSecId;
	/**
	 * Summary table backed by mxCountList; visible only while countRadio is selected.
	 */
	@FXML
	protected TableView<ObExecutionOtc> 			tableDealSum;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colSecurityIdSum;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colSymbolSum;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colMarketSum;

	@FXML
	private TableColumn<ObExecutionOtc, Side> 		colSideSum;

	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colLastQtySum;
		
	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colLastPxSum;

	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colLastAmountSum;
	
	@FXML
	private TableColumn<ObExecutionOtc, Number> 	colDealTimes;

	@FXML
	private TableColumn<ObExecutionOtc, String> 	colInvestorIdSum;
	
	@FXML
	private TableColumn<ObExecutionOtc, String> 	colInvestorSecIdSum;
	
	@FXML
	protected TextField searchText;
	
	@FXML
	private Label								lbPort;
	
	@FXML
	private Label								lbSide;

	@FXML
	private Label								lbNum;

	@FXML
	private Label								lbSec;

	
	@FXML
	private Label								lbCash;

	@Inject
	protected HKExecutionModel 					model;
	
	@FXML
	protected RadioButton 		detailRadio;

	@FXML
	protected RadioButton 		countRadio;

	/**
	 * Shared by both radios in setRadio, so selecting one deselects the other.
	 */
	protected ToggleGroup group = new ToggleGroup();

	/** 帐户信息 */
	@Inject
	protected OtcPortfolioAccountModel portfolioModel;
	//list
	protected MxList<ObExecutionOtc>				mxList 			= new MxList<>();

	private static final Logger logger = LogManager.getLogger(HKExecutionPart.class);
	
	@FXML
	public void initialize()
	{
		listener();
		
		createTable();
		
		createCountTable();
		
		refresh();	
		
		// Same call the @Focus hook makes; here it only refreshes the detail table.
		onFocus();

		// Runs after listener(), so selecting detailRadio here fires sumLabel and recomputes the
		// labels from mxList.
		setRadio();

	}
	
	protected void setRadio() {
		detailRadio.setToggleGroup(group);
		countRadio.setToggleGroup(group);
		detailRadio.setSelected(true);
		// Visibility is bound, not set, so the radio state alone decides which table shows;
		// calling setVisible on a bound property would throw.
		tableExecution.visibleProperty().bind(detailRadio.selectedProperty());
		tableDealSum.visibleProperty().bind(countRadio.selectedProperty());
	}

	protected void listener()
	{
		model.changedProperty().addListener(lstnModel);	
		
		searchText.textProperty().addListener(lstnSearch);	
		
		// Filters once right away so rows the model already holds appear before any change event.
		lstnSearch.invalidated(null);
		
		detailRadio.selectedProperty().addListener(sumLabel);
	}
	
	/**
	 * Summary rows built by sumCountList and filtered with pd; items of tableDealSum.
	 */
	protected MxList<ObExecutionOtc> mxCountList 			= new MxList<>();

	/**
	 * Both radios are in one toggle group, so every switch changes detailRadio's selected state
	 * and this single listener covers both directions.
	 */
	protected InvalidationListener sumLabel = ob -> {
		if (detailRadio.isSelected()) {
			lstnExtendOperation(mxList.getList());
		} else {
			lstnExtendOperation(mxCountList.getList());
		}
	};
	/**
	 * 扩展查询页上的信息栏的算法
	 */
	public void lstnExtendOperation(List<ObExecutionOtc> list)
	{
		long sec = 0;
		double cash = 0;
		for (ObExecutionOtc exec : list) {
			// The running total is cast to long after each addition, so fractions are dropped step
			// by step: quantities 1.5 and 1.5 give 1, then 2 (1 + 1.5 = 2.5 truncated).
			sec = (long) (sec +  exec.getLastQty());
			cash += exec.getLastAmount();
			double t = exec.getExecFee();
		}
		
		lbSec.setText(StringUtils.toThousands(sec));
		lbCash.setText(StringUtils.toThousands(cash, 2));
		// In summary mode this counts groups, not executions.
		lbNum.setText(StringUtils.toThousands(list.size()));
	}
	
	protected Predicate<ObExecutionOtc> pd = new Predicate<ObExecutionOtc>() {

		@Override
		public boolean test(ObExecutionOtc deal) {
			// With an empty search box contains("") is true for any string, so every row passing
			// premise is accepted.
			String text = searchText.getText().trim();
			
			// premise is checked first, so it rejects a row even if extend would accept it.
			if (!premise(deal)) 
			{
				return false;	
			}
	
			// Case-sensitive substring match on the security id, then on the symbol.
			if (deal.getInstrument().getSecId().contains(text))
			{
				return true;
			}
			
			if (deal.getInstrument().getSymbol().contains(text))
			{
				return true;
			}

			// extend is asked only when neither field matched.
			if (extend(deal))
			{
				return true;
			}

			return false;
		}
	};
	
	protected InvalidationListener lstnSearch = ob -> {
		// Holds the model list's lock, the same one lstnModel takes, while reading it. The summary
		// is rebuilt from the full model list each time and then filtered per group row.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);	
			mxCountList.filter(sumCountList(model.getList()),pd);
		}

		if (detailRadio.isSelected()) {

			lstnExtendOperation(mxList.getList());
		} else {
			lstnExtendOperation(mxCountList.getList());
		}
		
	};
	
	@PreDestroy
	private void close()
	{
		// Only the model listener is removed; the other listeners sit on this part's own controls.
		model.changedProperty().removeListener(lstnModel);
	}
	
	@Inject 
	private MxAlert alert;
	
	@Focus
	public void onFocus()
	{
		tableExecution.refresh();
	}

	@FXML
	public void copy()
	{
		TableUtils.copyContentWithHead(tableExecution);
	}
	
	@FXML
	public void exportExcel()
	{
		try	{
			// Export errors are logged and shown as an error alert instead of being thrown.
			ExcelUtils.writeExcel(tableExecution, "成交查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());			
		}
	}

	/**
	 * 对汇总页面进行拷贝
	 */
	@FXML
	public void copySum()
	{
		TableUtils.copyContentWithHead(tableDealSum);
	}
	
	@FXML
	public void exportExcelSum()
	{
		try	{
			// Uses the same title as the detail export.
			ExcelUtils.writeExcel(tableDealSum, "成交查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());			
		}
	}

	@FXML
	public void refresh()
	{
		// Results arrive through the changedProperty listener lstnModel.
		model.query();
	}	
	
	protected InvalidationListener lstnModel =  ob -> {
		
		// A snapshot taken under the model list's lock lets the FX thread work on a stable copy
		// while the model keeps changing.
		final List<ObExecutionOtc> list = Collections.synchronizedList(new ArrayList<ObExecutionOtc>());
		
		synchronized (model.getList()) {
			list.addAll(model.getList());
		}
		
		// Tables may only be touched on the FX thread, and this listener may fire on another
		// thread.
		javafx.application.Platform.runLater(() -> {
			mxList.update(list, pd);	
			mxCountList.update(sumCountList(list), pd);
			// Filters the model's current list again and updates the summary labels.
			lstnSearch.invalidated(null);
			// Applies the table's current sort order again after its items were replaced.
			tableExecution.sort();
			tableExecution.refresh();
			tableDealSum.sort();
			tableDealSum.refresh();
		});

	};
	
	/**
	 * 外层条件，对所有模块都生效。 例如，权限管理,对所有表格都生效
	 */
	public boolean premise(ObExecutionOtc e)
	{	
		// Default accepts every row; subclasses override it to restrict rows everywhere pd is
		// used.
		return true;
	}

	/**
	 * 扩展方法，对个别模块生效
	 */
	public boolean extend(ObExecutionOtc e)
	{
		// Default false, so only security id and symbol matches count.
		return false;
	}
	
	@Inject
	protected DialogFactory df;

	@Inject
	protected MObjFactory of;	

	/**
	 * 成交明细
	 */
	protected void createTable()
	{
		colSource.setCellValueFactory(data -> data.getValue().sourceProperty());
		
		// Tooltip shows the attachment's description; empty rows and rows without an attachment
		// get null, meaning no tooltip.
		colSource.setCellFactory(data -> new TooltipTableCell<ObExecutionOtc, String>(false) {
			@Override
			public String tooltip() {
				if (getTableRow().getItem() == null) {
					return null;
				}
				if (getValue().getAttachment() != null) {
					return getValue().getAttachment().getHkDesc();
				}
				return null;
			}
		});
		
		colSecurityId.setCellValueFactory(data -> data.getValue().securityIdProperty());

		colSymbol.setCellValueFactory(data -> data.getValue().symbolProperty());
		
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		
		colLastQty.setCellValueFactory(data -> data.getValue().lastQtyProperty());
		
		// Quantity uses NumberTableCell; price shows 4 decimals and amount the DoubleTableCell
		// default of 3.
		colLastQty.setCellFactory(data -> new NumberTableCell());
		
		colLastPx.setCellValueFactory(data -> data.getValue().lastPxProperty());

		colLastPx.setCellFactory(data -> new DoubleTableCell<>(4));

		colLastAmount.setCellValueFactory(data -> data.getValue().lastAmountProperty());

		colLastAmount.setCellFactory(data -> new DoubleTableCell<>());

		colExecDate.setCellValueFactory(data -> data.getValue().execDateProperty());
		
		colExecTime.setCellValueFactory(data -> data.getValue().execTimeProperty());

		colExtOrderId.setCellValueFactory(data -> data.getValue().extOrderIdProperty());
		
		colExecId.setCellValueFactory(data -> data.getValue().execIdProperty());
	
		colInvestorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		
		colInvestorSecId.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		
		// An empty Label hides the default text shown when the table has no rows.
		tableExecution.setPlaceholder(new Label());
		
		// The table shares mxList's observable list, so filter and update results show directly.
		tableExecution.setItems(mxList.getList());
		
		TableUtils.orgnizeClmWidth(tableExecution);
	}
	
	/**
	 * 数值列，默认精度为3
	 */
	public class DoubleTableCell<S> extends TableCell<S, Number>
	{
		public DoubleTableCell()
		{
		}
		
		/**
		 * Sets the number of decimals passed to StringUtils.toThousands.
		 */
		public DoubleTableCell(int scale)
		{
			this.scale = scale;
		}
		
		private int scale = 3;
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells clear their text; a value is passed as String.valueOf(item), e.g.
			// 12345.6 becomes "12345.6" with the cell's scale.
			if (!empty) {
				if (item != null) {
					setText(StringUtils.toThousands(String.valueOf(item), scale));
				}
			} else {
				setText(null);
			}
		}
	}
	
	/**
	 * 对总条数进行汇总查询的列
	 */
	protected void createCountTable()
{
    
	colSecurityIdSum.setCellValueFactory(data -> data.getValue().securityIdProperty());

	colSymbolSum.setCellValueFactory(data -> data.getValue().symbolProperty());
		
	colMarketSum.setCellValueFactory(data -> data.getValue().marketProperty());
						
	colSideSum.setCellValueFactory(data -> data.getValue().sideProperty());
		
	colLastQtySum.setCellValueFactory(data -> data.getValue().lastQtyProperty());
	
	colLastQtySum.setCellFactory(data -> new NumberTableCell());
	
	colLastPxSum.setCellValueFactory(data -> data.getValue().lastPxProperty());

	// In the summary this is the average price that sumCountList computes.
	colLastPxSum.setCellFactory(data -> new DoubleTableCell<>(4));

	colLastAmountSum.setCellValueFactory(data -> data.getValue().lastAmountProperty());

	colLastAmountSum.setCellFactory(data -> new DoubleTableCell<>());

	
	colInvestorIdSum.setCellValueFactory(data -> data.getValue().investorIdProperty());
	
	colInvestorSecIdSum.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
	
	// Number of executions merged into the row.
	colDealTimes.setCellValueFactory(data -> data.getValue().dealTimesProperty());

	tableDealSum.setPlaceholder(new Label());
	
	tableDealSum.setItems(mxCountList.getList());
	
	TableUtils.orgnizeClmWidth(tableDealSum);
}

	/**
	 * 选中列表中的一项
	 */
	protected void selectRow(ObExecutionOtc execution) {
		// Highlights the execution whose attachment dialog is being opened.
		tableExecution.getSelectionModel().select(execution);
	}

	protected ReadOnlyObjectWrapper<Object> setOperation(ObExecutionOtc execution)
	{
		// toString returns the button caption, so converting the cell value to a string yields
		// "附件" instead of a node description.
		final HBox box = new HBox() {
			@Override
			public String toString()
			{
				return "附件";
			}
		};
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);

		Button button = new Button("附件");
		
		button.getStyleClass().add("btnOperation");
		
		// Each button captures its own execution for the dialog.
		button.setOnAction(event -> showOperation(execution));
		
		box.getChildren().addAll(button);
		
		return new ReadOnlyObjectWrapper<>(box);
	}

	private void showOperation(ObExecutionOtc execution) {
		selectRow(execution);
		
		// The dialog gets the execution before initialValues() runs, then opens under the title
		// "附件详情".
		ExecutionDownDialog downDialog = of.create(ExecutionDownDialog.class);
		
		downDialog.setExecution(execution);
		
		downDialog.initialValues();
		
		MxDialog dialog = df.create(downDialog, "附件详情");
		
		dialog.launch();
	}
	/**
	 * 按证券、方向和股东账号汇总成交，累计数量、金额和笔数，并重算均价
	 */
	private List<ObExecutionOtc> sumCountList(List<ObExecutionOtc> deals) {
		// map finds a group's row by key; the LinkedList keeps groups in order of first
		// appearance.
		Map<String, ObExecutionOtc> map = new HashMap<>();
		List<ObExecutionOtc> list = new LinkedList<>();
		for (ObExecutionOtc deal : deals) {
			String key = getKey(deal);
			if (map.get(key) == null) {
				// The first deal of a group is copied into a new object, so adding later deals
				// never changes the model's rows. Its external order id is blanked because a group
				// can span orders, and its count starts at 1.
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
				// Average price is total amount over total quantity: 100 shares for 1000 plus 300
				// for 3600 gives 400 shares, 4600, price 11.5 and dealTimes 2. A total quantity of
				// 0 gives NaN or Infinity under double division.
				oldDeal.setLastPx(oldDeal.getLastAmount() / oldDeal.getLastQty());
				oldDeal.setDealTimes(dealTime);
			}

		}
		return list;
	}
		/**
	 * 汇总列表中，唯一主键
	 */
	private String getKey(ObExecutionOtc deal) {
		// Joins the security id, side and investor security id in their string forms; deals with
		// equal strings fall into one summary row.
		StringBuilder b = new StringBuilder();
		b.append(deal.getSecurityId());
		b.append(deal.getSide());
		b.append(deal.getInvestorSecId());
		return b.toString();
	}
}

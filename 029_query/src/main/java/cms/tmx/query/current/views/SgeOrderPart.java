/*
 * Shows orders in a paged JavaFX table where rows can be ticked, searched, copied, exported to
 * Excel and cancelled, either singly from a context menu or in a batch of ticked rows. Order data
 * comes from the injected SgeOrderModel: refresh asks it to query, and refreshList copies its list
 * and hands the copy to mxList on the FX thread, which sorts it, cuts the current page and updates
 * the count labels. The header check box, the row check boxes and each order's selected and
 * canCancel properties together decide which rows a batch cancel covers.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.current.models.SgeOrderModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

/**
 * Search filtering works on the model's Order objects, while the table columns and selection work
 * on ObSingleOrderNeeq rows.
 */
public class SgeOrderPart extends MxPagePart <Order, ObSingleOrderNeeq> {
	
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Boolean> selected;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, MxNode> side;
	
	@FXML
	protected TableColumn<ObSingleOrderNeeq, MxNode> positionEffect;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> errInfo;
	
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> tifName;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> orderQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> cumQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> wthQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> price;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> orderAmount;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> avgPx;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> totalValue;
	
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> donePercent;
	
	@Inject
	protected MxAlert alert;
	
	@Inject
	private SgeOrderModel sgeModel;
	
	
	/**
	 * Shown as the header of the selected column; its listener in initValue ticks or unticks every
	 * cancellable row on the current page at once.
	 */
	protected CheckBox checkBox = new CheckBox();
	
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> securitySubType;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> securityGroup;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> matchType;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> tif;
	
	/**
	 * Sets the cell factories, drops the tifName column from the table and binds the table to the
	 * page list after sorting the full list newest first.
	 */
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		TableUtils.isCheckBox(selected);
		
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		
		selected.setGraphic(checkBox);
		
		selected.setSortable(false);
		
		selected.setCellFactory(column -> {
			return new MxCheckBoxTableCellIns();
		});
		
		side.setCellFactory(column -> {
			return new SideCell<ObSingleOrderNeeq>();
		});
		
		errInfo.setCellFactory(column -> {
			
			return new TooltipTableCell<ObSingleOrderNeeq, String>() {
				
				@Override
				public String tooltip() {
					// Rows without an item get no tooltip, so blank filler rows show nothing.
					if(getTableRow().getItem()!=null){
						ObSingleOrderNeeq inst = getValue();
						return inst.getErrInfo();
					}
					return null;
				}
				
			};
		});
		
		positionEffect.setCellValueFactory(data -> data.getValue().positionEffectProperty());
		
		// Decimal columns use DoubleTableCell with its default scale of 3, while the quantity
		// columns use NumberTableCell.
		donePercent.setCellFactory(column -> new DoubleTableCell <ObSingleOrderNeeq>());
		orderQty.setCellFactory(column -> (TableCell<ObSingleOrderNeeq, Number>) new NumberTableCell <ObSingleOrderNeeq>());
		cumQty.setCellFactory(column -> (TableCell<ObSingleOrderNeeq, Number>) new NumberTableCell <ObSingleOrderNeeq>());
		wthQty.setCellFactory(column -> (TableCell<ObSingleOrderNeeq, Number>) new NumberTableCell <ObSingleOrderNeeq>());
		
		price.setCellFactory(column -> new DoubleTableCell <ObSingleOrderNeeq>());
		orderAmount.setCellFactory(column -> new DoubleTableCell <ObSingleOrderNeeq>());
		avgPx.setCellFactory(column -> new DoubleTableCell <ObSingleOrderNeeq>());
		totalValue.setCellFactory(column -> new DoubleTableCell <ObSingleOrderNeeq>());
		
		tableView.getColumns().remove(tifName);
		tableView.setPlaceholder(new Label());
		
		
		// Comparing o2 to o1 reverses the natural order, so the latest order time comes first.
		mxList.getList().sort((o1,o2) -> {
			return o2.getOrdTime().compareTo(o1.getOrdTime());
		});
		tableView.setItems(mxList.getPageList());
		
	}
	/**
	 * The first query is issued before initValue attaches the header check box listener and the
	 * right-click handler.
	 */
	@Override
	protected void initialize() {
		super.initialize();
		
		sgeModel.setUnfinishedOrder(true);
		refresh();
		initValue();
	}
	
	
	
	/**
	 * The model list is copied under its own lock so the model can keep changing it, and all table
	 * and label updates then run on the FX thread.
	 */
	protected void refreshList() {
		List <Order> newList = new ArrayList <>();
		synchronized (getList()) {
			newList.addAll(getList());
		}
		javafx.application.Platform.runLater(() -> {
			mxList.update(newList, pd);
			sort();
			mxList.updatePageList();
			tableView.refresh();
			if (lbCurrentCount != null && lbTotalCount != null) {
				// The range label is "first-last" of the page, and an empty list gives "0-0"; with
				// a page size of 50, beginIndex 50 and 73 orders it reads "51-73".
				lbCurrentCount.setText((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0 ? "0" : String.valueOf(mxList.getBeginIndex() + 1)) + "-"
						+ (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
				lbTotalCount.setText(String.valueOf(mxList.getList().size()));
			}
			
		});
	}
	
	/**
	 * Only the current page is exported, and the workbook is written on the exe executor so the FX
	 * thread stays free; errors are logged and shown back on the FX thread.
	 */
	@FXML
	public void exportExcel() {
		List <ObSingleOrderNeeq> listOrder = new ArrayList <>();
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getPageList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				javafx.application.Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			}
		});
	}
	
	
	
	private void initValue() {
		// Rows that can no longer be cancelled keep their tick state, so the header box never
		// selects them.
		checkBox.selectedProperty().addListener((ChangeListener <Boolean>) (obv, old, now) -> {
			synchronized (mxList.getPageList()) {
				mxList.getPageList().forEach(e -> {
					if (e.isCanCancel())
						e.setSelected(now);
				});
			}
		});
		
		// On a right click the cancel menu item is enabled only when the selected row can still be
		// cancelled; other buttons leave it unchanged.
		tableView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			ObSingleOrderNeeq item = tableView.getSelectionModel().getSelectedItem();
			if (event == null) {
				return;
			} else if (event.getButton().name().compareToIgnoreCase("SECONDARY") == 0) {
				if (item != null && item.isCanCancel()) {
					cancelOrd.setDisable(false);
				} else {
					cancelOrd.setDisable(true);
				}
			}
			
		});
		
	}
	
	@FXML
	protected void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getPageList());
	}
	
	/**
	 * Uses the same newest-first order by order time as createTableView.
	 */
	public void defaultSort() {
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
	}
	
	/**
	 * Clears the unfinished-only flag before querying, so the query covers all orders; both
	 * MException and runtime errors are logged and shown on the FX thread.
	 */
	@FXML
	protected void refresh(){
		try{
			sgeModel.setUnfinishedOrder(false);
			sgeModel.query();
		}catch(Exception | MException e){
			javafx.application.Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Moves to the next page only while one exists: with 120 orders and a page size of 50,
	 * beginIndex 50 becomes 100, but at 100 the sum 150 is not below 120 so it stays.
	 */
	protected void loadNextPage(){
		if (mxList.getList().size() == mxList.getPageList().size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size()) {
			mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);
		}
		// Unticking the header box first clears the ticks of the page's cancellable rows before
		// lstnModel is told to rebuild.
		checkBox.setSelected(false);
		lstnModel.invalidated(null);
		dragFlag = true;
	}
	
	protected List<Order> getList() {
		return sgeModel.getList();
	}
	
	@Override
	protected MxModel getModel() {
		return sgeModel;
	}
	
	/**
	 * Matches the search text against security id, symbol or external order id.
	 */
	@Override
	protected boolean predicate(Order data) {
		// An empty search text is contained in every string, so all orders pass; the external
		// order id is matched as stored against the upper-cased text.
		String text = searchText.getText().trim().toUpperCase();
		String code = data.getInstrument().getSecurityId().toUpperCase();
		String name = data.getInstrument().getSymbol().toUpperCase();
		String orderId = data.getExtOrderId();
		if (!code.contains(text) && !orderId.contains(text) && !name.contains(text))
			return false;
		else
			return true;
	}
	
	private static final List <String> CAN_CANCEL_STATUS = Arrays.asList(new String[] {//
			"48", //
			"49", //
			"90", //
			"54" });
	
	@FXML
	protected MenuItem cancelOrd;
	
	/**
	 * Cancels the one selected row after a confirmation; a row that cannot be cancelled or no
	 * selection does nothing, and a failure is reported in an information alert.
	 */
	@FXML
	protected void cancelOrder() {
		ObSingleOrderNeeq item = tableView.getSelectionModel().getSelectedItem();
		if (item == null || !item.isCanCancel()) {
			return;
		}
		
		if (!alert.alert(AlertType.CONFIRMATION, "是否撤单?")) {
			return;
		}
		try {
			sgeModel.cancelOrder(item);
			alert.alert(AlertType.INFORMATION, "撤单成功");
		} catch (MException e) {
			alert.alert(AlertType.INFORMATION, "撤单失败: " + e.getMessage());
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Cancels every ticked row on the current page one by one; a failed cancel is printed and
	 * skipped, so with five ticked rows and one failure the alert reports four.
	 */
	@FXML
	protected void cancel() {
		ObservableList <ObSingleOrderNeeq> selectedItem = mxList.getPageList();
		int count = 0;
		List <ObSingleOrderNeeq> accList = new ArrayList <>();
		for (ObSingleOrderNeeq item : selectedItem) {
			if (!item.isSelected())
				continue;
			accList.add(item);
		}
		if (accList.isEmpty()) {
			alert.alert(AlertType.ERROR, "请选择委托");
			return;
		}
		if (!alert.alert(AlertType.CONFIRMATION, "共撤" + accList.size() + "笔委托"))
			return;
		
		for (ObSingleOrderNeeq item : accList) {
			try {
				sgeModel.cancelOrder(item);
				count++;
			} catch (MException e) {
				e.printStackTrace();
			}
		}
		
		alert.alert(AlertType.INFORMATION, "成功撤单" + count + "个");
	}
	
	
	
	/**
	 * Formats numbers with thousands separators and scale decimal places; a non-null value is
	 * required for text to be set on a filled cell.
	 */
	public class DoubleTableCell <S> extends TableCell <S, Number> {
		private int scale = 3;
		
		public DoubleTableCell() {
		}
		
		public DoubleTableCell(int scale) {
			super();
			this.scale = scale;
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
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
	 * Check box cell that marks its table row with the "mselected" CSS pseudo-class while ticked
	 * and is disabled for orders that cannot be cancelled.
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<ObSingleOrderNeeq, Boolean>{
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
		private CheckBox checkbox;
		
		public MxCheckBoxTableCellIns() {
		}
		
		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try{
					// The superclass keeps its check box in a private field
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					this.checkbox = (CheckBox) field.get(this);
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ob, old, now)->{
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
					
					if(getTableRow()!=null && getTableRow().getItem()!=null){
						// This handler is added once per check box; it copies the check box state to
						// the current row's order, so a ticked row can be unticked again.
						if (checkbox.getProperties().putIfAbsent("mselectedClick", Boolean.TRUE) == null) {
							checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
								if(getTableRow()!=null && getTableRow().getItem()!=null){
									ObSingleOrderNeeq inst = ObSingleOrderNeeq.class.cast(getTableRow().getItem());
									if(inst.isCanCancel()){
										inst.setSelected(checkbox.isSelected());
									}
									return;
								}
							});
						}
						
						// Binding again on each update replaces the earlier binding, so a reused
						// cell follows the canCancel state of its current order.
						ObSingleOrderNeeq ins = ObSingleOrderNeeq.class.cast(getTableRow().getItem());
						disableProperty().bind(ins.canCancelProperty().not());
						// Brings the row's pseudo-class in line with the check box when the cell
						// is reused for another row.
						getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
						
					}else{
						return;
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
			} else {
				// Empty cells drop their graphic so no check box appears on blank rows.
				setText(null);
				setGraphic(null);
			}
		}
	}
}

/*
 * Shows the current orders held by hkModel as a paged, filterable table with per-row checkboxes,
 * single and batch cancellation, Excel export and copy. refresh asks the model to query, and
 * refreshList copies the model's Order list and hands it to mxList on the FX thread. There it is
 * converted into ObSingleOrderNeeq rows, sorted, sliced into the visible page and counted. The
 * header checkbox and the row click both read each row's canCancel flag: one to select rows in
 * bulk, the other to enable the cancel menu item.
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
import cms.tmx.query.current.models.HKOrderModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;

import javax.inject.Inject;

public class HKOrderPart extends MxPagePart<Order, ObSingleOrderNeeq> {

	@FXML
	protected TableColumn<ObSingleOrderNeeq, Boolean> selected;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> source;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, MxNode> side;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> errInfo;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> orderQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> cumQty;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, Number> avalQty;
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
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> securitySubType;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> securityGroup;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> matchType;
	@FXML
	protected TableColumn<ObSingleOrderNeeq, String> tif;
	@FXML
	protected MenuItem cancelOrd;
	/**
	 * Header checkbox placed as the graphic of the selected column; its listener is added in
	 * initValue.
	 */
	protected CheckBox checkBox = new CheckBox();
	@Inject
	protected MxAlert alert;
	@Inject
	private HKOrderModel hkModel;

	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList(new String[] { "48", "49", "90", "54" });

	protected void createTableView() {
		TableUtils.initValueFactory(tableView);

		TableUtils.isCheckBox(selected);
		// Binding to the row's selectedProperty makes a checkbox edit write straight back to the
		// order, which cancel later reads.
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		// The custom cell disables the box for orders that cannot be cancelled and mirrors its
		// state into the row style.
		selected.setCellFactory(column -> new MxCheckBoxTableCellIns());

		source.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>(false) {
			public String tooltip() {
				// The tooltip comes from the attachment only when the row has an item and an
				// attachment; otherwise null is returned.
				if (getTableRow().getItem() != null && getValue().getAttachment() != null) {
					return getValue().getAttachment().getHkDesc();
				} else {
					return null;
				}
			}
		});

		side.setCellFactory(cell -> new SideCell<>());

		errInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>() {
			public String tooltip() {
				return getTableRow().getItem() != null ? getValue().getErrInfo() : null;
			}
		});

		donePercent.setCellFactory(column -> new DoubleTableCell<>());
		
		orderQty.setCellFactory(column -> new NumberTableCell());
		cumQty.setCellFactory(column -> new NumberTableCell());
		// Unlike the other columns set up by initValueFactory, avalQty gets an explicit value
		// factory bound to avalQtyProperty.
		avalQty.setCellValueFactory(data -> data.getValue().avalQtyProperty());
		avalQty.setCellFactory(column -> new NumberTableCell());
		wthQty.setCellFactory(column -> new NumberTableCell());
		price.setCellFactory(column -> new DoubleTableCell<>());
		orderAmount.setCellFactory(column -> new DoubleTableCell<>());
		// Average price shows four decimals, while the other DoubleTableCell columns use the
		// default of three.
		avgPx.setCellFactory(column -> new DoubleTableCell<>(4));
		totalValue.setCellFactory(column -> new DoubleTableCell<>());

		tableView.setPlaceholder(new Label());
		// o2 is compared to o1, so the newest ordTime comes first.
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
		tableView.setItems(mxList.getPageList());
	}

	@Override
	protected void initialize() {
		super.initialize();
		hkModel.setUnfinishedOrder(true);// 查询未完成委托
		refresh();
		initValue();
	}

	protected void refreshList() {
		List<Order> newList = new ArrayList<>();
		// The model's list is copied under its own lock, so the FX-thread update below works on a
		// snapshot while the model may keep changing.
		synchronized (getList()) {
			newList.addAll(getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			// Sorting before updatePageList makes the page a slice of the sorted list.
			sort();
			mxList.updatePageList();
			tableView.refresh();

			if (lbCurrentCount != null && lbTotalCount != null) {
				// The label reads "first-last" with 1-based numbers, and last is capped at the
				// list size. With a page size of 50, beginIndex 50 and 80 rows give "51-80", and
				// an empty list gives "0-0".
				lbCurrentCount.setText(
						new StringBuilder((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0) ? "0"
								: String.valueOf(mxList.getBeginIndex() + 1)).append("-")
										.append((mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size())
												? String.valueOf(mxList.getList().size())
												: String.valueOf(mxList.getBeginIndex() + PAGE_SIZE))
										.toString());
				lbTotalCount.setText(String.valueOf(mxList.getList().size()));
			}
		});
	}

	@FXML
	public void exportExcel() {
		List<ObSingleOrderNeeq> listOrder = new ArrayList<>();
		synchronized (mxList.getList()) {
			// Only the rows of the current page are exported. The copy is written on the executor
			// thread, and failures are logged and then alerted back on the FX thread.
			listOrder.addAll(mxList.getPageList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "委托查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	/**
	 * 
	 * @name initValue
	 * @description 初始化值,包含表格复选框,行单击时判断是否可撤单
	 */
	private void initValue() {
		// Ticking or clearing the header box sets that state on every cancelable row of the
		// current page; rows that cannot be cancelled keep their state.
		checkBox.selectedProperty().addListener((obv, old, now) -> {
			synchronized (mxList.getPageList()) {
				mxList.getPageList().forEach(e -> {
					if (e.isCanCancel()) e.setSelected(now);
				});
			}
		});
		
		// 表格开始单击行
		TableUtils.beforeClick(tableView, item -> {
			ObSingleOrderNeeq order = item;
			// The cancel menu item is disabled when the clicked row has no item or the order
			// cannot be cancelled.
			cancelOrd.setDisable(order == null || !order.isCanCancel());
			return true;
		});
	}

	@FXML
	protected void copy() {
		// Copies the whole list with headers, not just the visible page.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	/**
	 * Uses the same newest-first comparator as createTableView.
	 */
	public void defaultSort() {
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
	}

	@FXML
	protected void refresh() {
		try {
			hkModel.setUnfinishedOrder(false);
			hkModel.query();
		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}

	protected void loadNextPage() {
		// Nothing happens when all rows already fit on one page or when the next page would start
		// at or past the end. With 120 rows and a page size of 50, beginIndex 50 moves to 100, and
		// a later call stops because 150 >= 120.
		if (mxList.getList().size() == mxList.getPageList().size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size()) {
			return;
		}
		if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size())
			mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);
		// The header box is cleared for the new page, and invalidated(null) triggers the reload of
		// the page.
		checkBox.setSelected(false);
		lstnModel.invalidated(null);
		dragFlag = true;
	}

	protected List<Order> getList() {
		return hkModel.getList();
	}

	@Override
	protected MxModel getModel() {
		return hkModel;
	}

	@Override
	protected boolean predicate(Order data) {
		// Code and name are matched case-insensitively by upper-casing both sides, while the order
		// id is matched as it is. Empty text matches every order, because contains("") is true.
		String text = searchText.getText().trim().toUpperCase();
		String code = data.getInstrument().getSecurityId().toUpperCase();
		String name = data.getInstrument().getSymbol().toUpperCase();
		String orderId = data.getExtOrderId();
		if (!code.contains(text) && !orderId.contains(text) && !name.contains(text)) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @name cancelOrder
	 * @description 按钮撤单函数
	 */
	@FXML
	protected void cancelOrder() {
		ObSingleOrderNeeq item = tableView.getSelectionModel().getSelectedItem();
		// The single cancel needs a cancelable order and an accepted confirmation; an error from
		// the model is shown in an alert.
		if (!item.isCanCancel()) return;// 不允许撤单
		if (!alert.alert(Alert.AlertType.CONFIRMATION, "是否撤单?")) return;// 二次确认
	
		try {
			hkModel.cancelOrder(item);
		} catch (MException e) {
			e.printStackTrace();
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 
	 * @name cancel
	 * @description 复选框撤单
	 */
	@FXML
	protected void cancel() {
		// Only the selected rows of the current page are collected. Each selected order gets its
		// own cancel call, and one failure does not stop the rest. Failures are counted into one
		// alert, so 5 selected with 2 failing reports 2.
		ObservableList<ObSingleOrderNeeq> selectedItem = mxList.getPageList();
		List<ObSingleOrderNeeq> accList = new ArrayList<>();
		for (ObSingleOrderNeeq item : selectedItem) {
			if (!item.isSelected()) continue;// 跳过未被选中者
			accList.add(item);
		}
		if (accList.isEmpty()) {
			alert.alert(Alert.AlertType.ERROR, "请选择委托");
			return;
		}
		if (!alert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("共撤").append(accList.size()).append("笔委托").toString())) {
			return;
		}// 二次确认

		int failed = 0;
		for (ObSingleOrderNeeq item : accList) {
			try {
				hkModel.cancelOrder(item);
			} catch (MException e) {
				e.printStackTrace();
				failed++;
			}
		}
		if (failed > 0) {
			alert.alert(Alert.AlertType.ERROR, new StringBuilder("共").append(failed).append("笔委托撤单失败").toString());
		}

	}

	
	public class DoubleTableCell<S> extends TableCell<S, Number>{
		
		/**
		 * Number of decimals passed to StringUtils.toThousands; it is 3 unless given in the
		 * constructor.
		 */
		private int scale = 3;
		
		public DoubleTableCell(){}
		
		public DoubleTableCell(int scale){
			this.scale = scale;
		}
		
		@Override
		public void updateItem(Number item, boolean empty){
			super.updateItem(item, empty);
			if (!empty){
				if(item != null)
				setText(StringUtils.toThousands(String.valueOf(item), scale));
			}else {
				setText(null);
			}
		}
	}
	
	/**
	 * 重写表格复选框
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<ObSingleOrderNeeq, Boolean> {

		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
		private CheckBox checkbox;

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try {
					// 获得复选框
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);

					// 选框状态同步到行样式
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}

					if (getTableRow() != null && getTableRow().getItem() != null) {

						ObSingleOrderNeeq ins = ObSingleOrderNeeq.class.cast(getTableRow().getItem());
						// 不能撤单则不能被选中 disable表格不被选中
						this.disableProperty().bind(ins.canCancelProperty().not());

						// 按当前选中状态设置行样式
						getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// Empty rows are cleared of both text and checkbox.
				setText(null);
				setGraphic(null);
			}
		}

	}

}

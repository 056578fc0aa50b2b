/*
 * Shows condition orders from the injected model in a table, filters them by the search box, and
 * cancels either all ticked rows or one double-clicked row. Two listeners feed the shared mlist: a
 * search change re-filters the model's list directly, while a model change copies that list on the
 * JavaFX thread and merges it into mlist. Both listeners apply the same predicate pd and then
 * refresh and re-sort the table. initialize checks the cancel right, wires select-all, builds the
 * table, attaches the listeners and runs the first query. Each successful cancel calls refresh to
 * query the model again.
 */
package cms.tmx.condition.views;

import static javafx.scene.control.Alert.AlertType.CONFIRMATION;
import static javafx.scene.control.Alert.AlertType.ERROR;
import static javafx.scene.control.Alert.AlertType.INFORMATION;

import cms.tmx.condition.model.ConditionQueryModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.Condition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.rights.IUiRightService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConditionQueryPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(ConditionQueryPart.class);

	@FXML
	private TableView<Condition> tableCond;
	@FXML
	private TableColumn<Condition, Boolean> selected;
	@FXML
	private TableColumn<Condition, MxNode> side;
	@FXML
	private TableColumn<Condition, String> condOrdId;
	@FXML
	protected CheckBox cboxAll;
	@FXML
	private Button btnCancel;

	@FXML
	protected TextField searchText;

	@Inject
	private ConditionQueryModel model;
	@Inject
	private IUiRightService rightModel;

	@Inject
	protected MxAlert alert;

	/**
	 * The table is bound to this list's items in createTable, so rows change only through filter
	 * or update with pd.
	 */
	private MxList<Condition> mlist = new MxList<>();

	// 搜索过滤条件
	protected Predicate<Condition> pd = en -> {
		// The text is trimmed, and empty text matches any row, because contains("") is true.
		// Matching is case-sensitive. Only entrustId is null-checked.
		String text = searchText.getText().trim();
		return en.getSecId().contains(text)
				|| en.getSecName().contains(text)
				|| (en.getEntrustId() != null && en.getEntrustId().contains(text));
	};

	// 条件单搜索监听
	private InvalidationListener lstnSearch = ob -> {
		// Filters from the model's full list rather than the shown rows, so a shorter search
		// brings back rows hidden earlier.
		mlist.filter(model.getList(), pd);

		tableCond.refresh();
		// Re-applies the sort order set in afterTableRestore to the newly filtered rows.
		tableCond.sort();
	};

	// 模型通知监听
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		// The change may be signalled off the JavaFX thread, so the table work is posted with
		// runLater.
		List<Condition> newList = Collections.synchronizedList(new ArrayList<Condition>());
		// The copy is made while holding the model list's own lock, so a concurrent change cannot
		// disturb the iteration.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		// update
		mlist.update(newList, pd);
		// refresh
		tableCond.refresh();
		// sort
		tableCond.sort();
	});

	@FXML
	public void initialize() {
		// 注册撤单权限，注册失败，隐藏撤单/批量撤单按钮
		if (!rightModel.registerCheck(new String[] { "cms.tmx.condition.part.query_cancel" })) {
			// Hiding the button also turns off double-click cancelling, because the double-click
			// handler checks btnCancel.isVisible().
			btnCancel.setVisible(false);
		}

		// 全选监听
		cboxAll.selectedProperty().addListener((ob, old, now) -> tableCond.getItems().forEach(cond -> {
			if (cond.canOperation())
				cond.setSelected(now);
		}));

		// 创建表
		createTable();

		listener();

		refresh();
	}

	protected void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	/**
	 * 创建表
	 */
	private void createTable() {
		TableUtils.initValueFactory(tableCond);
		selected.setCellFactory(column -> new MxCheckBoxTableCell());
		selected.setSortable(false);
		side.setCellFactory(column -> new SideCell());

		tableCond.setItems(mlist.getList());
		tableCond.setPlaceholder(new Label());

		TableUtils.doubleClicked(tableCond, item -> {
			Condition cond = item;
			// Ticks the row before asking for confirmation, so it stays ticked even if the user
			// declines.
			if (btnCancel.isVisible()
					&& cond.canOperation()
					) {
				cond.setSelected(true);
				// 撤单
				cancel(cond);
			}
			return true;
		});		
	}
	
	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		// Sorting is descending on the id string, which compares lexically: "9" comes before "10".
		condOrdId.setSortType(TableColumn.SortType.DESCENDING);
		tableCond.getSortOrder().add(condOrdId);
		tableCond.sort();
	}

	/**
	 * 撤单
	 */
	@FXML
	private void cancel() {
		// The filtered view is live over the table items: it drops a row that a model update
		// removes from the table before cancelList returns, but not one that is only unticked.
		List<Condition> list = tableCond.getItems().filtered(cond -> cond.isSelected());

		// When nothing is ticked, the user gets a notice and the model is not called.
		if (list.size() == 0) {
			alert.alert(INFORMATION, "请选择需要撤销的条件单！");
			return;
		}
		if (!alert.alert(CONFIRMATION, "是否撤销选中的" + list.size() + "笔条件单？")) {
			return;
		}

		try {
			model.cancelList(list);

			// One row reports its own id, while three rows report "3笔".
			String info = (list.size() == 1) ? list.get(0).getCondOrdId() : list.size() + "笔";

			alert.alert(INFORMATION, "撤销成功" + info);
			refresh();
		} catch (MException e) {
			// Only MException is caught here; any other exception propagates to the caller.
			logger.error(e);
			alert.alert(ERROR, e.getMessage());
		}
	}

	/**
	 * 双击单笔撤单
	 */
	private void cancel(Condition cond) {
		if (!alert.alert(CONFIRMATION, "是否撤销" + cond.getCondOrdId() + "？")) {
			return;
		}

		try {
			model.cancel(cond);

			alert.alert(INFORMATION, "撤销成功" + cond.getCondOrdId());
			refresh();
		} catch (MException e) {
			logger.error(e);
			alert.alert(ERROR, e.getMessage());
		}
	}

	/**
	 * 查询
	 */
	@FXML
	private void refresh() {
		model.query();
	}

	/** 复制表数据 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCond);
	}

	@FXML
	public void exportExcel() {
		try {
			// Any exception is caught here, unlike in the cancel methods.
			ExcelUtils.writeExcel(tableCond, "条件单查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(ERROR, e.getMessage());
		}
	}

	private class MxCheckBoxTableCell extends CheckBoxTableCell<Condition, Boolean> {
		public MxCheckBoxTableCell() {
		}

		@Override
		public void updateItem(Boolean item, boolean empty) {
			// super is called first so the base cell sets up its checkbox before the state is
			// adjusted.
			super.updateItem(item, empty);

			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				Condition cond = (Condition.class.cast(getTableRow().getItem()));
				// If the row has no item yet, the cell keeps its previous disabled state.
				if (cond == null) return;

				// Whenever the cell renders, a row that cannot be operated is unticked, so it
				// drops out of batch cancel.
				if (!cond.canOperation()) cond.setSelected(false);
				setDisable(!cond.canOperation());
			}
		}
	}

	private class SideCell extends TableCell<Condition, MxNode> {
		/**
		 * A single label is created per cell and reused on every update.
		 */
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			if (empty) {
				setGraphic(null);
				return;
			}
			
			Condition cond = getTableRow().getItem();
			if (cond == null) return;
			
			// A raw side of "49" gets the rise style; any other value gets the fall style.
			if ("49".equals(cond.getSide().getRaw())) {
				CssUtils.makeRise(label);
			} else {
				CssUtils.makeFall(label);
			}
			label.setText(value.getValue());
			setGraphic(label);
		}
	}

}

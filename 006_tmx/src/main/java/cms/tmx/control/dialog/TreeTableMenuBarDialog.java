/*
 * Lets the user choose which leaf columns of a source TreeTableView are visible. When the FXML
 * view is initialized, the source's column tree is flattened into a list of name and selected
 * rows, shown in a two-column table with a header checkbox that selects or clears every row at
 * once. When the dialog's isOK runs, each row's selected state is copied back onto the matching
 * column's visibility. The source view must be set with setTreeTableSource before initialization
 * runs, because the rows are built from its columns at that point.
 */
package cms.tmx.control.dialog;

import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class TreeTableMenuBarDialog<T extends MxObject> extends DialogObj {

	@FXML
	private TableView<TableColumnMenu> table;
	@FXML
	private TableColumn<TableColumnMenu, Boolean> select;
	@FXML
	private TableColumn<TableColumnMenu, String> colName;

	/** treeTableView数据源 */
	private TreeTableView<T> treeTableSource;
	/** 表格数据 */
	private ObservableList<TableColumnMenu> list = FxUtils.newList();
	/** 列表头全选框 */
	protected CheckBox checkBox = new CheckBox();

	/**
	 * Keeps lstnCheckbox from re-entering while it is updating every row.
	 */
	private boolean flag = true;
	/**
	 * Pushes the header checkbox state to all rows; for example, ticking it sets every row to
	 * selected.
	 */
	private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {
		if (flag) {
			flag = false;
			list.forEach(e -> e.setSelected(now));
			flag = true;
		}
	};
	private ChangeListener<Boolean> lstn = (obv, old, now) -> {
	};

	@Override
	public String getPath() {
		return "TableMenuBarDialog.fxml";
	}

	@FXML
	private void initialize() {
		// The rows must exist before the table is bound, the header box is set and the listeners
		// are attached. The header box is set before its listener is added, so its initial state
		// does not overwrite the rows.
		initValues();
		createTable();
		initComboBox();
		initListener();
	}

	private void initListener() {
		for (TableColumnMenu tableColumnMenu : list) {
			tableColumnMenu.selectedProperty().addListener(lstn);
		}
		checkBox.selectedProperty().addListener(lstnCheckbox);
	}

	private void initComboBox() {
		// The header box starts ticked only when every row is ticked; with no rows at all it also
		// starts ticked.
		boolean selectAll = true;
		for (TableColumnMenu tableColumn : list) {
			if (!tableColumn.isSelected()) {
				selectAll = false;
				break;
			}
		}
		if (selectAll) {
			checkBox.setSelected(true);
		} else {
			checkBox.setSelected(false);
		}
	}

	private void initValues() {
		ObservableList<TreeTableColumn<T, ?>> treeColumn = treeTableSource.getColumns();
		for (TreeTableColumn<T, ?> tableColumn : treeColumn) {
			initColumns(tableColumn);
		}
	}

	private void createTable() {
		colName.setCellValueFactory(new PropertyValueFactory<>("name"));
		select.setCellValueFactory(new PropertyValueFactory<>("selected"));
		select.setCellFactory(cellDate -> new MxCheckBoxTableCell<>());
		select.setGraphic(checkBox);
		table.setItems(list);
		table.setEditable(true);
	}

	/**
	 * Recursion descends through grouped columns, so only leaf columns get rows. A top-level leaf
	 * is named by its own text, e.g. "Price"; a nested leaf is named by its parent's text, a
	 * colon, then its own text, e.g. "Trade:Price". Each row starts with the column's current
	 * visibility.
	 */
	private void initColumns(TreeTableColumn<T, ?> treetreeTableColumn) {
		if (treetreeTableColumn.getColumns() == null || treetreeTableColumn.getColumns().isEmpty()) {// 没有多级
			TableColumnMenu menu = new TableColumnMenu();
			menu.setName(treetreeTableColumn.getParentColumn() != null ? treetreeTableColumn.getParentColumn().getText()
					+ ":" + treetreeTableColumn.getText() : treetreeTableColumn.getText());
			menu.setSelected(treetreeTableColumn.isVisible());
			list.add(menu);
		} else {
			for (TreeTableColumn<T, ?> tableColumnOthers : treetreeTableColumn.getColumns()) {
				initColumns(tableColumnOthers);
			}
		}
	}

	@Override
	protected boolean isOK(ButtonType bt) {
		// Each row is matched by name against top-level leaf columns and against the direct
		// children of top-level groups, using the same naming as initColumns. A match sets that
		// column's visibility from the row. The method always returns true.
		for (TableColumnMenu tableColumnMenu : list) {
			ObservableList<TreeTableColumn<T, ?>> columns = treeTableSource.getColumns();
			for (TreeTableColumn<T, ?> column : columns) {
				if (column.getColumns() == null || column.getColumns().isEmpty()) {
					if (column.getText().equals(tableColumnMenu.getName())) {
						column.setVisible(tableColumnMenu.isSelected());
						break;
					}
				} else {
					if (!column.getColumns().isEmpty()) {
						ObservableList<TreeTableColumn<T, ?>> columns2 = column.getColumns();
						for (TreeTableColumn<T, ?> tableColumn : columns2) {
							if ((column.getText() + ":" + tableColumn.getText())
									.equals(tableColumnMenu.getName())) {
								tableColumn.setVisible(tableColumnMenu.isSelected());
								break;
							}
						}
					}
				}
			}
		}
		return true;
	}

	public TableView<TableColumnMenu> getTable() {
		return table;
	}

	public void setTable(TableView<TableColumnMenu> table) {
		this.table = table;
	}

	public ObservableList<TableColumnMenu> getList() {
		return list;
	}

	public void setList(ObservableList<TableColumnMenu> list) {
		this.list = list;
	}

	public TreeTableView<T> getTreeTableSource() {
		return treeTableSource;
	}

	public void setTreeTableSource(TreeTableView<T> treeTableSource) {
		this.treeTableSource = treeTableSource;
	}
}

/*
 * Dialog model that lets the user show or hide the columns of another table. setTableSource must
 * be called before the FXML loads, because initialize flattens the source's leaf columns into
 * name/selected rows shown with checkboxes. A header checkbox selects or clears all rows. When the
 * dialog is confirmed, isOK copies each row's selection back to the visibility of the matching
 * source column.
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
import javafx.scene.control.cell.PropertyValueFactory;

public class TableMenuBarDialog<T extends MxObject> extends DialogObj {

	@FXML
	private TableView<TableColumnMenu> table;
	@FXML
	private TableColumn<TableColumnMenu, Boolean> select;
	@FXML
	private TableColumn<TableColumnMenu, String> colName;
	// 选择的表
	private TableView<T> tableSource;

	private ObservableList<TableColumnMenu> list = FxUtils.newList();

	// 选择所有的checkbox
	protected CheckBox checkBox = new CheckBox();

	// 防止重复
	private boolean flag = true;

	private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {
		if (flag) {
			flag = false;
			list.forEach(e -> {
				/** 设置单元格的是否被选中 **/
				e.setSelected(now);
			});
			flag = true;
		}
	};
	private ChangeListener<Boolean> lstn = (obv, old, now) -> {
	};

	@FXML
	private void initialize() {
		// Order matters. The rows must exist before the table is given them and before the header
		// state is derived from them. The header listener is added last, so setting the header's
		// initial state does not overwrite every row.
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
		boolean selectAll = true;
		for (TableColumnMenu tableColumn : list) {
			// The header starts checked only when every row is visible; an empty list also counts
			// as all selected.
			if (tableColumn.isSelected() == false) {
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
		for (TableColumn<T, ?> tableColumn : tableSource.getColumns()) {
			initColumns(tableColumn);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createTable() {
		// 第一列
		colName.setCellValueFactory(new PropertyValueFactory("name"));
		// 第二列
		select.setCellValueFactory(new PropertyValueFactory("selected"));
		select.setCellFactory(column -> {
			return new MxCheckBoxTableCell();
		});
		select.setGraphic(checkBox);
		table.setItems(list);
		table.setEditable(true);
	}

	/** 处理表头隐藏不隐藏 **/
	private void initColumns(TableColumn<T, ?> tableColumn) {
		// A column with children is only descended into, so only leaf columns become rows.
		if ((tableColumn.getColumns() == null || tableColumn.getColumns().isEmpty()) == false) {
			/** 遍历列表 **/
			for (TableColumn<T, ?> tableColumnOthers : tableColumn.getColumns()) {
				initColumns(tableColumnOthers);
			}
		} else {
			TableColumnMenu menu = new TableColumnMenu();
			// Only the immediate parent's text is prefixed; for example, a leaf Price under the
			// group Cost becomes "Cost:Price".
			menu.setName(tableColumn.getParentColumn() != null
					? tableColumn.getParentColumn().getText() + ":" + tableColumn.getText() : tableColumn.getText());
			menu.setSelected(tableColumn.isVisible());
			list.add(menu);
		}
	}

	/**
	 * Each row is matched by name against top-level leaf columns and against "Group:Child" names
	 * of the direct children of top-level groups. A top-level match ends the search for that row.
	 * Returning true lets the dialog close once the visibilities are applied.
	 */
	@Override
	protected boolean isOK(ButtonType bt) {
		/** 循环遍历选中 **/
		for (TableColumnMenu tableColumnMenu : list) {
			ObservableList<TableColumn<T, ?>> columns = tableSource.getColumns();

			for (TableColumn<T, ?> column : columns) {
				boolean children = column.getColumns() != null && column.getColumns().isEmpty() == false;
				/** 当前没有子列，但是表头和选择的名字一样 **/
				if (!children && column.getText().equals(tableColumnMenu.getName())) {
					column.setVisible(tableColumnMenu.isSelected());
					break;
				} else {
					/** 有子列表 **/
					if (column.getColumns().isEmpty() == false) {
						ObservableList<TableColumn<T, ?>> columns2 = column.getColumns();
						for (TableColumn<T, ?> tableColumn : columns2) {
							String string = column.getText() + ":" + tableColumn.getText();
							if (string.equals(tableColumnMenu.getName())) {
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

	public TableView<T> getTableSource() {
		return tableSource;
	}

	public void setTableSource(TableView<T> tableSource) {
		this.tableSource = tableSource;
	}

	public ObservableList<TableColumnMenu> getList() {
		return list;
	}

	public void setList(ObservableList<TableColumnMenu> list) {
		this.list = list;
	}

}

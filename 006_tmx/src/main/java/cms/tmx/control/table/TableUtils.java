/*
 * Wires JavaFX TableView and TreeTableView behaviour and exports table contents to the system
 * clipboard as tab-separated text. initValueFactory works out each column's bound property from
 * its id, and passes the special index and selected columns to isAuto and isCheckBox. The click
 * helpers and initScroll each install a row factory, so on one table the last of them called
 * replaces the earlier ones. The copy methods walk rows first, then columns. They collect the
 * header lines only during the first row pass and put the whole text on the clipboard in one call
 * at the end. The reflection-based variants read values through getX methods named from column ids
 * or from a supplied map.
 */
package cms.tmx.control.table;

import cms.tmx.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

public class TableUtils {
    /**
     * Column ids, after prefix removal and lowercasing, that initValueFactory handles specially
     * instead of just binding them to a property.
     */
    private static final String INDEX = "index";
    private static final String SELECTED = "selected";

    /**
     * doubleClicked tests the click count for equality with this value, so only the second click
     * of a sequence reacts.
     */
    private static final int DOUBLE_CLICKED = 2;

    /**
     * The whole table is made editable because JavaFX cell editing only takes effect on an
     * editable table. The column must already belong to a table, otherwise getTableView() returns
     * null.
     */
    public static <T> void isCheckBox(TableColumn<T, Boolean> column) {
        column.setCellFactory(c -> new MxCheckBoxTableCell<>());
        column.getTableView().setEditable(true);
    }

    /**
     * The cell shows a 1-based row number taken from the item's position in the items list; for
     * example, the third item shows "3". indexOf returns the first equal element, so items that
     * are equal to each other show the same number. Sorting is turned off because the value is a
     * position, not data.
     */
    public static <T> void isAuto(TableColumn<T, String> index) {
        index.setCellValueFactory(
                (cellData) -> new ReadOnlyStringWrapper(String.valueOf(cellData.getTableView().getItems().indexOf(cellData.getValue()) + 1)));
        index.setSortable(false);
    }

    /**
     * Binds every column that has an id to the property that id names. Example: with table id
     * "userTable", column id "userTableName" becomes "Name" and then "name", so
     * PropertyValueFactory reads the name property of each row item. Columns without an id are
     * left unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> void initValueFactory(TableView<T> table) {
        for (TableColumn<T, ?> column : table.getColumns()) {
            String tableId = table.getId();
            if (column.getId() == null) continue;

            // 去除表ID前缀
            String s = column.getId().replace(tableId, "");
            // 首字母变小写
            String columnId = Character.toLowerCase(s.charAt(0)) + s.substring(1);

            if (INDEX.equals(columnId)) {
                isAuto((TableColumn<T, String>) column);
                continue;
            }
            // Unlike the index column, the selected column has no continue here. After getting
            // check box cells it still falls through to the property binding below, so its state
            // comes from the item's selected property.
            if (SELECTED.equals(columnId)) {
                isCheckBox((TableColumn<T, Boolean>) column);
            }

            column.setCellValueFactory(new PropertyValueFactory<>(columnId));
        }
    }

    /**
     * Shows the context menu only while a row is selected. The menu assigned beforehand (for
     * example in FXML) is captured and removed. It is restored whenever the selected item becomes
     * non-null and removed again when the selection clears. If this runs before a menu is
     * assigned, it captures null and no menu ever appears.
     */
    public static <T> void initContextMenu(TableView<T> table) {
        ContextMenu contMenu = table.getContextMenu();
        table.setContextMenu(null);
        table.getSelectionModel().selectedItemProperty()
                .addListener((ob, old, now) -> table.setContextMenu(now == null ? null : contMenu));
    }

    /**
     * Callback that receives a row's item. beforeClick uses the returned value to allow or block
     * the press; doubleClicked ignores it.
     */
    public interface ClickItem<T> {
        boolean click(T item);
    }

    /**
     * As an event filter, this asks the callback on every mouse press before the row's own
     * handlers run. A false result consumes the press, so the row is not selected. Empty rows pass
     * a null item to the callback.
     */
    public static <T> void beforeClick(TableView<T> table, final ClickItem<T> mci) {
        table.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, (event) -> {
                T rowItem = row.getItem();
                if (!mci.click(rowItem)) {
                    event.consume();
                }
            });
            return row;
        });
    }

    /**
     * Runs the callback on a double click over a non-empty row; the returned value is not used.
     */
    public static <T> void doubleClicked(TableView<T> table, final ClickItem<T> mci) {
        table.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked((event) -> {
                if (event.getClickCount() == DOUBLE_CLICKED && (!row.isEmpty())) {
                    T rowItem = row.getItem();
                    if (rowItem != null) mci.click(rowItem);
                }
            });
            return row;
        });
    }

    /**
     * Consumes presses on rows that hold no item, so clicking blank space below the data leaves
     * the current selection unchanged.
     */
    public static <T> void realClicked(TableView<T> table) {
        table.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, (event) -> {
                T item = row.getItem();
                if (item == null) {
                    event.consume();
                }
            });
            return row;
        });
    }

    /**
     * 默认从第一列，第一行开始拷贝
     * @param table
     */

    public static <T> void copyContent(TableView<T> table) {
        copyContent(table, 0, 0);
    }

    /**
     * 支持从指定列，指定行开始拷贝
     * @param table 表格对象
     * @param beginCol 列数
     * @param beginRow 行数
     */
    public static <T> void copyContent(TableView<T> table, int beginCol, int beginRow) {
        // Builds one tab-separated line per row, starting at beginRow, over top-level columns from
        // beginCol, hidden columns included. Every cell ends with a tab, and a null cell appears
        // as the text "null" through string concatenation. putString runs after every row, but
        // rowContent keeps growing, so the last call holds all rows. With no rows in range, no
        // string is put.
        ClipboardContent allContent = new ClipboardContent();
        String rowContent = "";
        for (int i = beginRow; i < table.getItems().size(); i++) {
            for (int r = beginCol; r < table.getColumns().size(); r++) {
                rowContent += table.getColumns().get(r).getCellData(i) + "\t";
            }
            rowContent = rowContent + "\n";
            allContent.putString(rowContent);
        }
        Clipboard.getSystemClipboard().setContent(allContent);
    }

    public static <T> void copyContentWithHead(TableView<T> table) {
        copyContentWithHead(table, 0, 0);
    }

    /**
     * Copies only visible top-level columns, under one header line of column titles. The header is
     * collected only during the first row pass (flag), so when beginRow is at or past the item
     * count the text is just a newline. Null values and cells holding HBox, Label, ArrayList or
     * Boolean objects are copied as empty cells.
     */
    public static <T> void copyContentWithHead(TableView<T> table, int beginCol, int beginRow) {
        ClipboardContent allContent = new ClipboardContent();
        StringBuilder rowContent = new StringBuilder();
        StringBuilder rowHead = new StringBuilder();
        boolean flag = true;
        Object obj = null;

        for (int i = beginRow; i < table.getItems().size(); i++) {
            for (int r = beginCol; r < table.getColumns().size(); r++) {
                if (table.getColumns().get(r).isVisible()) {
                    if (flag) {
                        rowHead.append(table.getColumns().get(r).getText()).append("\t");
                    }
                    obj = table.getColumns().get(r).getCellData(i);
                    if (obj == null || obj instanceof HBox || obj instanceof Label || obj instanceof ArrayList
                            || obj instanceof Boolean) {
                        obj = "";
                    }
                    rowContent.append(obj).append("\t");
                }
            }
            flag = false;
            rowContent.append("\n");
        }
        allContent.putString(rowHead.append("\n").append(rowContent).toString());
        Clipboard.getSystemClipboard().setContent(allContent);
    }

    /**
     * Produces two header lines for a table whose top-level columns may hold nested columns.
     * Example: a group "Price" with children "Bid" and "Ask" adds "Price\t\t" to line one and
     * "Bid\tAsk\t" to line two. A column without children adds its title to line one and a blank
     * cell to line two. Group data comes from the visible children; other data comes from the
     * column itself.
     */
    public static <T> void copyContentWithTwoHead(TableView<T> table, int beginCol, int beginRow) {
        ClipboardContent allContent = new ClipboardContent();
        StringBuilder rowContent = new StringBuilder();
        StringBuilder rowHeadOne = new StringBuilder();
        StringBuilder rowHeadTwo = new StringBuilder();
        boolean flag = true;
        Object obj = null;

        for (int i = beginRow; i < table.getItems().size(); i++) {
            for (int r = beginCol; r < table.getColumns().size(); r++) {
                if (table.getColumns().get(r).isVisible()) {
                    if (flag) {
                        rowHeadOne.append(table.getColumns().get(r).getText()).append("\t");
                    }

                    ObservableList<TableColumn<T, ?>> list = table.getColumns().get(r).getColumns();
                    if (list.size() != 0) {
                        // Adds one empty cell to the first header line for each sub-column after
                        // the first, so the group title sits over its first child.
                        for (int x = 0; x < list.size() - 1; x++) {
                            if (flag) {
                                rowHeadOne.append("").append("\t");
                            }
                        }

                        for (int x = 0; x < list.size(); x++) {
                            if (list.get(x).isVisible()) {
                                if (flag) {
                                    rowHeadTwo.append(list.get(x).getText()).append("\t");
                                }

                                obj = list.get(x).getCellData(i);
                                // Numbers are written as a BigDecimal built from their toString,
                                // List values and null as empty cells, and everything else through
                                // its own toString.
                                if (obj instanceof Number) {
                                    BigDecimal big = new BigDecimal(obj.toString());
                                    rowContent.append(big.toString()).append("\t");
                                } else if (obj instanceof List) {
                                    rowContent.append("").append("\t");
                                } else {
                                    rowContent.append(obj == null ? "" : obj).append("\t");
                                }
                            }
                        }
                    } else {
                        if (table.getColumns().get(r).isVisible()) {
                            rowHeadTwo.append("\t");
                            obj = table.getColumns().get(r).getCellData(i);

                            if (obj instanceof Number) {
                                BigDecimal big = new BigDecimal(obj.toString());
                                rowContent.append(big.toString()).append("\t");
                            } else if (obj instanceof List) {
                                rowContent.append("").append("\t");
                            } else {
                                rowContent.append((obj != null && obj.toString() != null) ? obj : "").append("\t");
                            }
                        }
                    }
                }
            }
            flag = false;
            rowContent.append("\n");
        }

        allContent.putString(rowHeadOne.append("\n").append(rowHeadTwo).append("\n").append(rowContent).toString());
        Clipboard.getSystemClipboard().setContent(allContent);
    }

    /**
     * 基于table的两级表头拷贝，并根据list中的原始数据对象导出其余属性
     *
     * @param table 两级表头表格
     * @param listData 表格对应的list数据
     * @param reactMap 表头ID与list对象属性的关系
     * @param <T> 表模型对象类型
     */
    public static <T> void copyContentWithTwoHeadList(TableView<T> table, List<T> listData,
            Map<String, String> reactMap) {
        // Rows come from listData instead of the table items, and values are read by reflection.
        // Each visible leaf column's id is looked up in reactMap. No entry writes the 1-based row
        // number, and an empty entry writes a blank cell. Any other entry names a getter; for
        // example, "Price" calls getPrice() on the list element. A reflection failure leaves the
        // cell empty and prints the stack trace. Copying always starts at the first row and
        // column.
        ClipboardContent allContent = new ClipboardContent();
        StringBuilder rowContent = new StringBuilder();
        StringBuilder rowHeadOne = new StringBuilder();
        StringBuilder rowHeadTwo = new StringBuilder();
        boolean flag = true; // 是否是第一行
        Object content;

        for (int i = 0; i < listData.size(); i++) { // 行
            for (int r = 0; r < table.getColumns().size(); r++) { // 列
                if (table.getColumns().get(r).isVisible()) {
                    if (flag) { // 标题只拷贝第一行
                        rowHeadOne.append(table.getColumns().get(r).getText()).append("\t");
                    }

                    ObservableList<TableColumn<T, ?>> list = table.getColumns().get(r).getColumns();
                    if (list.size() != 0) { // 有二级表头，一级表头补空位
                        for (int x = 0; x < list.size() - 1; x++) {
                            if (flag) rowHeadOne.append("").append("\t");
                        }

                        for (int x = 0; x < list.size(); x++) { // 遍历二级表头的每一列
                            if (list.get(x).isVisible()) {
                                if (flag) {
                                    rowHeadTwo.append(list.get(x).getText()).append("\t");
                                }

                                String colId = list.get(x).getId();
                                if (reactMap.get(colId) == null) {
                                    rowContent.append((i + 1)).append("\t");
                                } else if (reactMap.get(colId).isEmpty()) {
                                    rowContent.append("").append("\t");
                                } else {
                                    try {
                                        Class<? extends Object> clazz = listData.get(i).getClass();
                                        Method method = clazz.getMethod("get" + reactMap.get(colId));
                                        content = method.invoke(listData.get(i));
                                        rowContent.append(content == null ? "" : content);
                                    } catch (NoSuchMethodException | SecurityException e) {
                                        rowContent.append("");
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        rowContent.append("");
                                        e.printStackTrace();
                                    } catch (IllegalArgumentException e) {
                                        rowContent.append("");
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        rowContent.append("");
                                        e.printStackTrace();
                                    }
                                    // The tab is appended after the try block, so every cell ends
                                    // with exactly one separator whether the getter succeeded or
                                    // failed.
                                    rowContent.append("\t");
                                }
                            }
                        }
                    } else {
                        if (table.getColumns().get(r).isVisible()) {
                            rowHeadTwo.append("\t"); // 添加占位头

                            String colId = table.getColumns().get(r).getId(); // 获取ID
                            if (reactMap.get(colId) == null) {
                                rowContent.append((i + 1)).append("\t");
                            } else if (reactMap.get(colId).isEmpty()) {
                                rowContent.append("").append("\t");
                            } else {
                                try {
                                    Class<? extends Object> clazz = listData.get(i).getClass();
                                    Method method = clazz.getMethod("get" + reactMap.get(colId));
                                    content = method.invoke(listData.get(i));
                                    rowContent.append(content == null ? "" : content);

                                } catch (NoSuchMethodException | SecurityException e) {
                                    rowContent.append("");
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    rowContent.append("");
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    rowContent.append("");
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    rowContent.append("");
                                    e.printStackTrace();
                                }
                                rowContent.append("\t");
                            }

                        }
                    }
                }
            }
            flag = false;
            rowContent.append("\n");
        }

        allContent.putString(rowHeadOne.append("\n").append(rowHeadTwo).append("\n").append(rowContent).toString());
        Clipboard.getSystemClipboard().setContent(allContent);
    }

    /**
     * Only child columns carry data here. A top-level column without children adds its title to
     * header line one but no cell and no line-two entry, because list.size() - 1 is -1 and both
     * inner loops are skipped. Null values become empty cells. Cells of the column whose id
     * matches colAbWeight get "%" appended to the raw value, so 12.5 becomes "12.5%". Cells
     * matching colPct are parsed as double, passed to StringUtils.toPriceStr with 2, then given
     * "%". Both columns need non-null ids, because getId() is called for each non-null cell.
     */
    public static <T> void basketCopyContentWithTwoHead(TableView<T> table, int beginCol, int beginRow,
            TableColumn<T, Number> colAbWeight, TableColumn<T, Number> colPct) {
        ClipboardContent allContent = new ClipboardContent();
        StringBuilder rowContent = new StringBuilder();
        StringBuilder rowHeadOne = new StringBuilder();
        StringBuilder rowHeadTwo = new StringBuilder();
        boolean flag = true;
        Object obj = null;

        for (int i = beginRow; i < table.getItems().size(); i++) {
            for (int r = beginCol; r < table.getColumns().size(); r++) {
                if (table.getColumns().get(r).isVisible()) {
                    if (flag) {
                        rowHeadOne.append(table.getColumns().get(r).getText()).append("\t");
                    }
                    ObservableList<TableColumn<T, ?>> list = table.getColumns().get(r).getColumns();
                    for (int x = 0; x < list.size() - 1; x++) {
                        if (flag) {
                            rowHeadOne.append("").append("\t");
                        }
                    }
                    for (int x = 0; x < list.size(); x++) {
                        if (list.get(x).isVisible()) {
                            if (flag) {
                                rowHeadTwo.append(list.get(x).getText()).append("\t");
                            }

                            obj = list.get(x).getCellData(i);
                            if (obj == null) {
                                rowContent.append("\t");
                            } else if (colAbWeight.getId().equals(list.get(x).getId())) {
                                rowContent.append(obj == null ? "" : obj.toString() + "%").append("\t");
                            } else if (colPct.getId().equals(list.get(x).getId())) {
                                String percent = StringUtils.toPriceStr(Double.parseDouble(obj.toString()), 2);
                                rowContent.append(percent + "%").append("\t");
                            } else {
                                rowContent.append(obj).append("\t");
                            }
                        }
                    }
                }
            }
            flag = false;
            rowContent.append("\n");
        }

        allContent.putString(rowHeadOne.append("\n").append(rowHeadTwo).append("\n").append(rowContent).toString());
        Clipboard.getSystemClipboard().setContent(allContent);
    }

    public static <T> void orgnizeClmWidth(TableView<T> table) {
    }

    public static <T> void orgnizeClmWidth(TreeTableView<T> table) {
    }

    /**
     * Reads visible top-level columns from each element of list by reflection. A column with id
     * "price" is read through getPrice(), built by capitalize, so column ids must start with a
     * lowercase ASCII letter. A column without an id writes a single tab and skips the shared tab
     * below. A failing getter leaves the cell empty apart from that tab.
     */
    public static <T> void copyContentWithHead(TableView<T> table, ObservableList list) {
        ClipboardContent allContent = new ClipboardContent();
        StringBuilder rowContent = new StringBuilder();
        StringBuilder rowHead = new StringBuilder();
        Object content;
        boolean flag = true;

        for (int i = 0; i < list.size(); i++) {
            for (int r = 0; r < table.getColumns().size(); r++) {
                if (table.getColumns().get(r).isVisible()) {
                    if (flag) {
                        rowHead.append(table.getColumns().get(r).getText()).append("\t");
                    }
                    Class<? extends Object> clazz = list.get(i).getClass();
                    try {
                        if (table.getColumns().get(r).getId() == null) {
                            rowContent.append("\t");
                            continue;
                        }
                        Method method = clazz.getMethod("get" + capitalize(table.getColumns().get(r).getId()));
                        content = method.invoke(list.get(i));
                        rowContent.append(content == null ? "" : content);
                    } catch (NoSuchMethodException | SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    rowContent.append("\t");
                }
            }
            flag = false;
            rowContent.append("\n");
        }

        allContent.putString(rowHead.append("\n").append(rowContent).toString());
        Clipboard.getSystemClipboard().setContent(allContent);
    }

    /**
     * 列宽自适应<br>
     * 注:只需要在TableView加载到Stage界面之后调用(例如：点击事件)
     */
    public static void autoResizeColumns(TableView<?> table) {
        // The unconstrained policy is set first so the preferred widths are not redistributed to
        // fit the table width. Each top-level column, hidden or not, gets the width of its widest
        // text, header or any cell's toString, measured by a Text node in its default font, plus
        // 10 pixels. Example: a 40 px header and a widest cell of 72 px give 82.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.getColumns().stream().forEach(column -> {
            Text t = new Text(column.getText());
            double max = t.getLayoutBounds().getWidth(); // header text width
            for (int i = 0; i < table.getItems().size(); i++) {
                // Get the text of the i'th row in the column
                if (column.getCellData(i) != null) {
                    t = new Text(column.getCellData(i).toString());
                    double calcwidth = t.getLayoutBounds().getWidth();
                    if (calcwidth > max) {
                        max = calcwidth;
                    }
                }
            }
            // margin + widest text width
            column.setPrefWidth(max + 10.0d);
        });
    }

    /**
     * Returns without changes when the table has no root. Only visible columns are sized. The
     * measured row indexes run from 0 to the number of the root's direct children minus one.
     */
    public static void autoResizeColumns(TreeTableView<?> table) {
        if (table.getRoot() == null || table.getRoot().getChildren() == null) {
            return;
        }
        table.setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
        table.getColumns().stream().forEach(column -> {
            if (column.isVisible()) {
                System.err.println(column.getText());
                Text t = new Text(column.getText());
                double max = t.getLayoutBounds().getWidth(); // header text width
                for (int i = 0; i < table.getRoot().getChildren().size(); i++) {
                    // Get the text of the i'th row in the column
                    if (column.getCellData(i) != null) {
                        t = new Text(column.getCellData(i).toString());
                        double calcwidth = t.getLayoutBounds().getWidth();
                        if (calcwidth > max) {
                            max = calcwidth;
                        }
                    }
                }
                // margin + widest text width
                column.setPrefWidth(max + 10.0d);
            }
        });
    }

    /**
     * TreeTableView拖动时， 上下滚动特效和上下交换特效
     *
     * @param table TreeTableView控件
     * @param converter 行对象与Key的转换器
     * @param <S> TreeTableView的类型
     */
    public static <S> void initScroll(TreeTableView<S> table, StringConverter<S> converter) {
        // Maps each key to its item among the root's direct children, built with
        // converter.toString, so a drop can find the dragged item from the key string alone. Keys
        // are expected to be unique; an item whose key repeats an earlier one replaces it in the
        // map.
        Map<String, TreeItem<S>> map = new HashMap<>();
        table.getRoot().getChildren().forEach(item -> map.put(converter.toString(item.getValue()), item));
        // The map is rebuilt from scratch on every change to the child list, so keys always
        // reflect the current order and contents.
        table.getRoot().getChildren().addListener((javafx.beans.InvalidationListener) ob -> {
            map.clear();
            table.getRoot().getChildren().forEach(item -> map.put(converter.toString(item.getValue()), item));
        });

        table.setRowFactory(tv -> {
            TreeTableRow<S> row = new TreeTableRow<>();
            // Only a non-empty row with a non-empty key starts a drag. The payload is the key
            // string, which the drop handler maps back to a TreeItem.
            row.setOnDragDetected(event -> { // 拖动开始
                if (row.isEmpty()) return;

                String key = converter.toString(row.getItem());
                if (key != null && !key.isEmpty()) {
                    Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(key); // 拖动内容是 Key
                    db.setContent(cc);
                }
            });

            // Every transfer mode is accepted over any row, empty ones included, so drops below
            // the last item still reach the drop handler.
            row.setOnDragOver(event -> { // 拖动过程
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            });

            row.setOnDragEntered(event -> { // 拖动进入行区域
                // Scrolls the table while dragging. 55 pixels of table height count as non-content
                // space. A row whose top lies within 1.3 row heights of the content bottom counts
                // as the last visible one. A row in the top band scrolls one row up, and a row
                // near the bottom scrolls until it becomes the last shown row. Example: content
                // height 300 and row height 24 give showNum 12, so entering row 20 scrolls to
                // index 9.
                double rowY = row.getLayoutY();
                double rowHg = row.getHeight();
                double contentHg = table.getHeight() - 55.0d;
                double lastRow = contentHg - rowHg * 1.3d;
                // 隐藏区域向上滚动
                if (rowY < rowHg) {
                    table.scrollTo(row.getIndex() - 1);
                    // 隐藏区域向下滚动
                } else if (rowY > lastRow) {
                    // 首条索引号计算
                    int showNum = (int) (contentHg / rowHg);
                    int indexTo = row.getIndex() - showNum + 1;
                    table.scrollTo(indexTo);
                }
            });

            row.setOnDragDropped(event -> { // 拖动 结束
                // The dragged key is resolved through the map, and unknown keys move nothing. If
                // the target row holds a nested item whose key is not in the map, the drop
                // position becomes its parent's index among the root children. Items are therefore
                // only reordered at the top level.
                String code = event.getDragboard().getString();
                TreeItem<S> item = map.get(code);
                if (item != null) {
                    int dropIndex = row.getIndex();
                    String now = row.isEmpty() ? null : converter.toString(row.getItem());
                    if (map.get(now) == null && row.getTreeItem() != null) {
                        dropIndex = table.getRoot().getChildren().indexOf(row.getTreeItem().getParent());
                    }
                    // 容错处理
                    if (dropIndex >= table.getRoot().getChildren().size()) {
                        // Clamped to size - 1 because removal shrinks the list by one. Example:
                        // with 5 children, a drop on empty row 7 becomes index 4, and after
                        // removal add(4, item) appends at the end.
                        dropIndex = table.getRoot().getChildren().size() - 1;
                    }
                    table.getRoot().getChildren().remove(item);
                    table.getRoot().getChildren().add(dropIndex, item);
                    table.getSelectionModel().select(item);
                }

                // The drop is reported as completed even when the key was not found.
                event.setDropCompleted(true);
                event.consume();
            });
            return row;
        });
    }

    /**
     * 首字大写
     * @param name 字符串
     */
    public static String capitalize(String name) {
        // Makes the first character upper case by subtracting 32, which maps a lowercase ASCII
        // letter to its capital. Example: in "name", 'n' (110) becomes 'N' (78), giving "Name".
        // The name must be non-empty and start with a lowercase ASCII letter.
        char[] cs = name.toCharArray();
        cs[0] -= 32;
        return String.valueOf(cs);
    }

}

/*
 * Runs a screen for managing function modules as a tree under a root with id "F00000", with a
 * table listing the modules of the selected tree node. The tree and the first query load on the
 * executor and post their UI changes back with Platform.runLater; later queries run on the FX
 * thread. Each query result is kept whole in filterList, and the table shows mlist, which is
 * updated from filterList through the search predicate pd. Adding, updating and deleting go
 * through dialogs or funcMng, post a web-cache refresh event on the executor, then call refresh(),
 * which rebuilds the tree and queries again for the remembered tree node. The tree can also be
 * exported to an .xls file, three levels deep.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetFuncModulesReq;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetFuncModulesReq.Option;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.factory.FuncFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.FuncMngServiceImpl;
import cms.tmx.manage.models.FuncTreeModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;

public class FuncModuleMngPart extends MxPart {

	/**
	 * Confirmation text shown by delete() before funcMng.delFuc is called.
	 */
	private static final String IS_DELETE = "是否确认删除该功能模块";
	@FXML
	private TreeView<FuncModule> treeFunc;
	@FXML
	private TableView<FuncModule> tableFunc;
	@FXML
	private TableColumn<FuncModule, String> parentId, colOpera;
	@FXML
	private TextField txtSearch;
	@FXML
	private Button btnAdd, btnQuery;
	@Inject
	private FuncTreeModel funcTree;
	@Inject
	private FuncMngServiceImpl funcMng;
	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ExecutorService exe;
	@Inject
	private IUiRightService model;
	@Inject
	private FuncFactory ff;
	/**
	 * Table row last clicked, or selected by an OperaCell label; refresh() re-selects and scrolls
	 * to it, and a click on a different tree node clears it so a row from the old list is not
	 * re-selected.
	 */
	private FuncModule selectTableFunc;
	/**
	 * Tree node whose modules the table shows; refresh() selects it again and repeats its query,
	 * and delete() points it at the deleted module's parent.
	 */
	private TreeItem<FuncModule> selectTreeFunc;
	/**
	 * mlist backs the table (set in createTableView); filterList holds the full result of the last
	 * query, and mlist.update(filterList, pd) is called on it after each query and each change of
	 * the search text.
	 */
	private MxList<FuncModule> mlist = new MxList<>();
	private List<FuncModule> filterList = new LinkedList<>();
	private static final Logger logger = LogManager.getLogger(FuncModuleMngPart.class);
	/**
	 * Matches modules whose name contains the trimmed search text, case-sensitive; empty text
	 * matches every module because contains("") is true, e.g. "用户" matches "用户管理".
	 */
	private Predicate<FuncModule> pd = func -> {
		String name = txtSearch.getText().trim();
		if (func.getName().contains(name)) {
			return true;
		}
		return false;
	};
	/**
	 * Runs on every change of the search text: applies pd to the last query result again, then
	 * re-sorts the table by its current sort order.
	 */
	private InvalidationListener funcModel = observable -> {
		mlist.update(filterList, pd);
		tableFunc.sort();
	};
	// 设置权限控制开关
	private boolean settingFlag = true;
	// 删除权限控制开关
	private boolean deleteFlag = true;

	@FXML
	public void initialize() {
		TreeItem<FuncModule> root = initRoot();
		// The tree load and the first query run off the FX thread, so their UI changes and a
		// failed query's error are posted with Platform.runLater. The root item is created and
		// attached first, so the view has a root while loading.
		exe.execute(() -> {
			initTree(root);
			try {
				// Runs after initTree on the same worker thread, asking for the sub-modules of the
				// id funcTree reports for its root.
				List<FuncModule> loaded = funcMng.getFuncDetails(Option.SUBCLASS, funcTree.getRoot().getValue().getId());
				Platform.runLater(() -> show(loaded));
			} catch (MException e) {
				Platform.runLater(() -> mAlert.alert(AlertType.ERROR, e.getMessage()));
				logger.error(e, e);
			}
		});
		// These run on the FX thread right after the load is scheduled, possibly before it ends;
		// OperaCell reads settingFlag and deleteFlag when each cell is built, not when the factory
		// is set, so checkRights running after createTableView still affects cells built later.
		bind();
		createTableView();
		checkRights();
	}

	/**
	 * Reads the loaded tree on the worker thread, then on the FX thread copies the root's value
	 * into the placeholder root and adds its children; the finally block refreshes the view
	 * whether loading worked or failed.
	 */
	private void initTree(TreeItem<FuncModule> root) {
		try {
			TreeItem<FuncModule> loaded = funcTree.getRoot();
			Platform.runLater(() -> {
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
			});
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error("加载功能菜单树失败", e);
		} finally {
			Platform.runLater(() -> treeFunc.refresh());
		}
	}

	/**
	 * A placeholder root from ff is attached before loading starts, so the view has a root at
	 * once; initTree fills this same object later.
	 */
	private TreeItem<FuncModule> initRoot() {
		TreeItem<FuncModule> root = new TreeItem<>();
		FuncModule func = ff.create();
		root.setValue(func);
		treeFunc.setRoot(root);
		return root;
	}

	/**
	 * The add and query buttons are handed to the rights service; the update and delete results
	 * are kept as flags that decide which labels each OperaCell shows.
	 */
	private void checkRights() {
		model.registerCheck(btnAdd, "addFuncControl");
		settingFlag = model.registerCheck("updateFuncControl");
		deleteFlag = model.registerCheck("delFuncControl");
		model.registerCheck(btnQuery, "queryFuncControl");
	}

	/**
	 * Selects the first tree row and records it, so refresh() has a node to query again; this
	 * selection alone runs no query, since queries start from the mouse handler.
	 */
	@Override
	protected void afterTableRestore() {
		treeFunc.getSelectionModel().select(0);
		selectTreeFunc = treeFunc.getSelectionModel().getSelectedItem();
	}

	private void bind() {
		txtSearch.textProperty().addListener(funcModel);
		// The search field stays disabled while no tree node is selected.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeFunc.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			} else {
				return false;
			}
		}, treeFunc.getSelectionModel().selectedItemProperty()));
		// Disabled with no selection, or when the node's great-grandparent is "F00000", i.e. a
		// third-level module: root, level 1, level 2, level 3. For a level-2 node the
		// great-grandparent is null, so the button stays enabled; no fourth level can be added.
		btnAdd.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			TreeItem<FuncModule> item = treeFunc.getSelectionModel().selectedItemProperty().getValue();
			if (item == null)
				return true;
			if (item.getParent() == null || item.getParent().getParent() == null
					|| item.getParent().getParent().getParent() == null) {
				return false;
			} else {
				if (item.getParent().getParent().getParent().getValue().getId().equals("F00000")) {
					return true;
				} else {
					return false;
				}
			}

		}, treeFunc.getSelectionModel().selectedItemProperty()));
		// A click only queries when the selection differs from selectTreeFunc, so clicking the
		// same node again does not reload; keyboard selection changes run no query.
		treeFunc.setOnMouseClicked(event -> {
			if (treeFunc.getSelectionModel().getSelectedItem() != null
					&& selectTreeFunc != treeFunc.getSelectionModel().getSelectedItem()) {
				selectTableFunc = null;
				onItemClicked(treeFunc.getSelectionModel().getSelectedItem());
			}
		});
		tableFunc.setOnMouseClicked(event -> {
			if (tableFunc.getSelectionModel().getSelectedItem() != null) {
				selectTableFunc = tableFunc.getSelectionModel().getSelectedItem();
			}
		});

	}

	private void createTableView() {
		addViwer(tableFunc);
		tableFunc.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableFunc);
		// Looks the parent up in funcTree, shows its name and also writes it onto the row's module
		// as parentName, which the update dialogs copy; when the parent is not in the tree it
		// returns null and the cell shows nothing.
		parentId.setCellValueFactory(cellData -> {
			String parentId = cellData.getValue().getParentId();
			if (funcTree.getFunc(parentId) != null) {
				FuncModule func = funcTree.getFunc(parentId).getValue();
				SimpleStringProperty flage = new SimpleStringProperty("");
				if (func != null) {
					flage.set(func.getName());
					cellData.getValue().setParentName(flage.get());
				}
				return flage;
			} else {
				return null;
			}

		});
		// Every row of the operation column gets its own OperaCell with "设置" and "删除" labels.
		colOpera.setCellFactory(column -> new FuncModuleMngPart.OperaCell(stage, tableFunc));
		tableFunc.setItems(mlist.getList());
	}

	/**
	 * Leaf nodes are queried with Option.LIST and nodes with children with Option.SUBCLASS;
	 * refresh() uses the same rule.
	 */
	private void onItemClicked(TreeItem<FuncModule> item) {
		selectTreeFunc = item;
		if (item.isLeaf()) {
			query(selectTreeFunc.getValue().getId(), Option.LIST);
		} else {
			query(selectTreeFunc.getValue().getId(), Option.SUBCLASS);
		}
	}

	/**
	 * Runs on the calling thread; on failure the error is shown and logged, and the table keeps
	 * its old rows.
	 */
	private void query(String funcId, GetFuncModulesReq.Option option) {
		try {
			show(funcMng.getFuncDetails(option, funcId));
		} catch (MException e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * Replaces the cached result, loads it into mlist, applies the search filter, then sorts
	 * mlist's list in place by FuncModule's own compareTo.
	 */
	private void show(List<FuncModule> list) {
		filterList.clear();
		filterList.addAll(list);
		mlist.setAll(filterList);
		mlist.update(filterList, pd);
		Collections.sort(mlist.getList(), (o1, o2) -> {
			return o1.compareTo(o2);
		});
	}

	@FXML
	public void refresh() {
		try {
			// The tree is rebuilt from funcTree.refresh() and the new root replaces the old one
			// and is expanded.
			TreeItem<FuncModule> root = funcTree.refresh();
			treeFunc.setRoot(root);
			root.setExpanded(true);
			// With no remembered tree node only the tree is rebuilt; the table keeps its rows.
			if (selectTreeFunc == null) {
				return;
			}
			// A remembered root selects the new root; any other node selects the remembered
			// TreeItem itself.
			if ("F00000".equals(selectTreeFunc.getValue().getId())) {
				treeFunc.getSelectionModel().select(root);
			} else {
				treeFunc.getSelectionModel().select(selectTreeFunc);
			}
			if (treeFunc.getSelectionModel().getSelectedItem().isLeaf()) {
				query(selectTreeFunc.getValue().getId(), Option.LIST);
			} else {
				query(selectTreeFunc.getValue().getId(), Option.SUBCLASS);
			}

			// Afterwards the last chosen table row is selected and scrolled to again, if it is in
			// the new list.
			tableFunc.getSelectionModel().select(selectTableFunc);
			tableFunc.scrollTo(selectTableFunc);
		} catch (MException e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * 添加功能模块
	 */
	@FXML
	public void add() {
		// The dialog level follows the selected node's depth: the root adds first-level modules, a
		// child of the root (parentId "F00000") second-level, and a grandchild of the root
		// third-level; deeper nodes open no dialog, and btnAdd is disabled for them.
		TreeItem<FuncModule> treeItem = treeFunc.getSelectionModel().getSelectedItem();
		if (treeItem == null) {
			return;
		}
		FuncModule funcModule = treeItem.getValue();
		if ("F00000".equals(funcModule.getId())) {
			addFunc(funcModule);
		} else if ("F00000".equals(funcModule.getParentId())) {
			addFuncTwo(funcModule);
		} else if ("F00000".equals(treeItem.getParent().getParent().getValue().getId())) {
			addFuncThree(funcModule);
		}
		
		//发送消息给web;
		exe.execute(() -> sendMsgToWeb(funcModule.getId()));
		
		refresh();
		tableFunc.getSelectionModel().select(selectTableFunc);
		tableFunc.scrollTo(selectTableFunc);

	}

	/**
	 * 修改功能模块
	 */
	public void update() {
		// The level is taken from the module's place in funcTree, not in the view: parent is the
		// root means first level, parent's parentId "F00000" means second, great-grandparent the
		// root means third. The edited row is the table selection, which OperaCell sets just
		// before calling this.
		TreeItem<FuncModule> treeItem = treeFunc.getSelectionModel().getSelectedItem();
		if (treeItem == null)
			return;
		FuncModule funcUpdate = tableFunc.getSelectionModel().getSelectedItem();
		TreeItem<FuncModule> select = funcTree.getFunc(funcUpdate.getId());
		if ("F00000".equals(select.getParent().getValue().getId())) {
			updateFunc(funcUpdate);
		} else if ("F00000".equals(select.getParent().getValue().getParentId())) {
			updateFuncTwo(funcUpdate);
		} else if ("F00000".equals(select.getParent().getParent().getParent().getValue().getId())) {
			updateFuncThree(funcUpdate);
		}
		
		exe.execute(() -> sendMsgToWeb(funcUpdate.getId()));
		
		refresh();
		tableFunc.getSelectionModel().select(selectTableFunc);
		tableFunc.scrollTo(selectTableFunc);

	}
	
    /**
     * 发送消息给web;
     */
    private void sendMsgToWeb(String id) {
    	// Null or empty ids are skipped; otherwise an event with type "function" and the module id
    	// is posted under REFRESH_WEB_CACHE, on the executor thread that calls this.
    	if(!StringUtils.isEmpty(id)) {
    		MEvent event = new MEvent();
    		event.put("type", "function");
    		event.put("id", id);
    		es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
    	}
    }

	/**
	 * 删除功能模块
	 */
	private void delete() {
		// The root and any module that still has children in funcTree are refused with an alert;
		// after confirmation the module is deleted and the parent becomes the remembered tree
		// node, so refresh() shows the parent's list without the deleted row.
		String funcId = tableFunc.getSelectionModel().getSelectedItem().getId();
		String parentId = tableFunc.getSelectionModel().getSelectedItem().getParentId();
		if ("F00000".equals(funcId)) {
			mAlert.alert(AlertType.ERROR, "无修改权限");
			return;
		} else if (!funcTree.getFunc(funcId).getChildren().isEmpty()) {
			mAlert.alert(AlertType.ERROR, "请先删除子节点");
			return;
		}
		try {
			// Returns true only when the user confirms; otherwise nothing is deleted or posted.
			if (mAlert.alert(AlertType.CONFIRMATION, IS_DELETE, "")) {
				funcMng.delFuc(funcId);
				selectTreeFunc = funcTree.getFunc(parentId);
				exe.execute(()-> sendMsgToWeb(funcId));
				refresh();
				tableFunc.getSelectionModel().clearSelection();
			}
		} catch (MException e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	@FXML
	private void rightRefresh() {
		refresh();
	}

	/**
	 * 复制
	 */
	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableFunc);

	}

	// 修改功能三级菜单
	private void updateFuncThree(FuncModule funcModule) {
		// The dialog edits a new FuncModule from of, filled from the table row with update, not
		// the row object itself.
		UpdateFuncThreeDialog content = of.create(UpdateFuncThreeDialog.class);
		FuncModule func = of.create(FuncModule.class);
		func.update(funcModule);
		func.setParentName(func.getParentName());
		content.setFunc(func);
		try {

			MxDialog dialog = df.create(content, "修改功能模块");
			TextField txtName = content.getTxtName();
			// The cancel button is relabelled "关闭" and hidden, and the name field is passed as the
			// dialog's first node before launch.
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.setFirstNode(txtName);
			dialog.launch();
		} catch (Exception e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 修改功能二级菜单
	private void updateFuncTwo(FuncModule funcModule) {
		UpdateFuncTwoDialog content = of.create(UpdateFuncTwoDialog.class);
		FuncModule func = of.create(FuncModule.class);
		func.update(funcModule);
		func.setParentName(func.getParentName());
		content.setfunc(func);
		try {

			MxDialog dialog = df.create(content, "修改功能模块");
			TextField txtName = content.getTxtName();
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.setFirstNode(txtName);
			dialog.launch();
		} catch (Exception e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 点击根节点编辑功能一级菜单
	private void updateFunc(FuncModule funcModule) {
		UpdateFuncDialog content = of.create(UpdateFuncDialog.class);
		FuncModule func = of.create(FuncModule.class);
		func.update(funcModule);
		// A first-level module's parent is the root, so its parent name is the fixed label "功能树".
		func.setParentName("功能树");
		content.setfunc(func);
		try {

			MxDialog dialog = df.create(content, "修改功能模块");
			TextField txtName = content.getTxtName();
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.setFirstNode(txtName);
			dialog.launch();
		} catch (Exception e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 添加功能三级菜单
	private void addFuncThree(FuncModule funcModule) {
		// The new module is prefilled with the parent's id, identifier and name; after the dialog
		// closes the tree is refreshed only if the dialog reports a non-empty new id.
		AddFuncThreeDialog content = of.create(AddFuncThreeDialog.class);
		content.getFuncAdd().setParentId(funcModule.getId());
		content.getFuncAdd().setIdentifier(funcModule.getIdentifier());
		content.getFuncAdd().setParentName(funcModule.getName());
		try {
			MxDialog dialog = df.create(content, "新增功能模块");
			TextField txtName = content.getTxtName();
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.setFirstNode(txtName);
			dialog.launch();
			if (!content.getNewFuncId().isEmpty()) {
				refresh();
			}
		} catch (Exception e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 添加功能二级菜单
	private void addFuncTwo(FuncModule funcModule) {
		AddFuncTwoDialog content = of.create(AddFuncTwoDialog.class);
		content.getFuncAdd().setParentId(funcModule.getId());
		content.getFuncAdd().setParentName(funcModule.getName());
		try {
			MxDialog dialog = df.create(content, "新增功能模块");
			TextField txtName = content.getTxtName();
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.setFirstNode(txtName);
			dialog.launch();
			if (!content.getNewFuncId().isEmpty()) {
				refresh();
			}

		} catch (Exception e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 添加功能一级菜单
	private void addFunc(FuncModule funcModule) {
		// Same flow as the deeper levels, but only parent id and name are prefilled and no first
		// node is set.
		AddFuncDialog content = of.create(AddFuncDialog.class);
		content.getFuncAdd().setParentId(funcModule.getId());
		content.getFuncAdd().setParentName(funcModule.getName());
		try {
			MxDialog dialog = df.create(content, "新增功能模块");
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.launch();
			if (!content.getNewFuncId().isEmpty()) {
				refresh();
			}
		} catch (Exception e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * 导出excel
	 */
	@FXML
	private void exportExcel() {
		// Four fill styles: grey for the header, then yellow, rose and tan for levels 1, 2 and 3.
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		HSSFCellStyle cellStyleOne = workbook.createCellStyle();
		cellStyleOne.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		cellStyleOne.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		HSSFCellStyle cellStyleTwo = workbook.createCellStyle();
		cellStyleTwo.setFillForegroundColor(IndexedColors.ROSE.getIndex());
		cellStyleTwo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		HSSFCellStyle cellStyleThree = workbook.createCellStyle();
		cellStyleThree.setFillForegroundColor(IndexedColors.TAN.getIndex());
		cellStyleThree.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		HSSFRow row = null;

		row = spreadsheet.createRow(0);
		String[] head = new String[] { "菜单ID", "菜单名称", "菜单层级", "父级菜单ID", "分类" };

		for (int j = 0; j < head.length; j++) {
			HSSFCell cell = row.createCell(j);
			cell.setCellValue(head[j]);
			cell.setCellStyle(cellStyle);
		}

		// Rows are written depth-first below the header, each module followed by its children;
		// e.g. one level-1 module with two level-2 children, each with one level-3 child, fills
		// rows 1 to 5. Levels below three are not written.
		int index = 1;
		for (TreeItem<FuncModule> treeItem : treeFunc.getRoot().getChildren()) {
			index = createCell(spreadsheet, cellStyleOne, head, index, treeItem, "1");
			for (TreeItem<FuncModule> treeItem2 : treeItem.getChildren()) {
				index = createCell(spreadsheet, cellStyleTwo, head, index, treeItem2, "2");
				for (TreeItem<FuncModule> treeItem3 : treeItem2.getChildren()) {
					index = createCell(spreadsheet, cellStyleThree, head, index, treeItem3, "3");
				}
			}
		}
		// Each pass sets the same default width of 18, so the loop has the effect of a single
		// call.
		for (int j = 0; j < head.length; j++) {
			spreadsheet.setDefaultColumnWidth(18);
		}

		FileChooser chooser = new FileChooser();
		ExtensionFilter filter = new ExtensionFilter("excel files (*.xls)", ".xls");
		chooser.getExtensionFilters().add(filter);
		chooser.setInitialFileName("菜单");
		// A null owner leaves the dialog unparented; a null file means the user cancelled, and
		// only the workbook is closed. Write errors are logged but not shown.
		File file = chooser.showSaveDialog(null);
		FileOutputStream out = null;
		try {
			if (file != null) {
				out = new FileOutputStream(file);
				workbook.write(out);
				workbook.close();
				out.close();
			} else {
				workbook.close();
			}

		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Writes one row at index, choosing each cell's value by its header text and giving every cell
	 * the level's style, and returns the next free row index, e.g. 3 in, 4 out.
	 */
	private int createCell(HSSFSheet spreadsheet, HSSFCellStyle cellStyleOne, String[] head, int index,
			TreeItem<FuncModule> treeItem, String floor) {
		HSSFRow row;
		row = spreadsheet.createRow(index);
		FuncModule func = treeItem.getValue();
		for (int j = 0; j < head.length; j++) {
			HSSFCell cell = row.createCell(j);
			if (head[j].equals("菜单ID")) {
				cell.setCellValue(func.getId());
			} else if (head[j].equals("菜单名称")) {
				cell.setCellValue(func.getName());
			} else if (head[j].equals("菜单层级")) {
				cell.setCellValue(floor);
			} else if (head[j].equals("父级菜单ID")) {
				cell.setCellValue(func.getParentId());
			} else if (head[j].equals("分类")) {
				// The 分类 column holds the value of the module's type.
				cell.setCellValue(func.getModuleType().getValue());
			}
			cell.setCellStyle(cellStyleOne);
		}
		index++;
		return index;
	}

	/**
	 * Each cell shows a "设置" label if settingFlag was set and a "删除" label if deleteFlag was set.
	 * Pressing either selects this cell's row first, because update() and delete() read the module
	 * from the table selection.
	 */
	private class OperaCell extends TableCell<FuncModule, String> {
		final Label updateLab = new Label("设置");
		final HBox paddedLabel = new HBox();
		final Label deleteLab = new Label("删除");

		OperaCell(final Stage stage, final TableView table) {
			paddedLabel.setSpacing(20);
			updateLab.setStyle("-fx-cursor:hand;");
			deleteLab.setStyle("-fx-cursor:hand;");
			updateLab.getStyleClass().add("text-blue");
			deleteLab.getStyleClass().add("text-blue");

			// 设置权限控制
			if (settingFlag) {
				paddedLabel.getChildren().add(updateLab);
				HBox.setMargin(updateLab, new Insets(0, 0, 0, 15));
			}
			// 删除权限控制
			if (deleteFlag) {
				paddedLabel.getChildren().add(deleteLab);
			}
			updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					table.getSelectionModel().select(getTableRow().getIndex());
					update();
				}
			});
			deleteLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					table.getSelectionModel().select(getTableRow().getIndex());
					delete();

				}
			});
		}

		/**
		 * Non-empty rows show only the label box; empty rows show no graphic.
		 */
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}
}

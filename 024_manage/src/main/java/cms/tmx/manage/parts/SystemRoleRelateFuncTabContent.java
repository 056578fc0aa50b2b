/*
 * Shows every function module as a check-box tree and saves the checked set as the function list
 * of the role taken from RoleMngModel. initialize builds the columns and a synthetic root, then
 * initValue fetches all functions and the role's granted ids on the executor and, on the FX
 * thread, drops excluded functions, marks granted ones and lets buildTree link items under their
 * parents and fill map. Check-box clicks cascade selection down to descendants and up to
 * ancestors. saveRights collects selected ids from map, writes them through RoleMngServiceImpl
 * and, when the set changed, reloads the tree and posts a web cache refresh event for the role.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.Role;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.FuncMngServiceImpl;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemRoleRelateFuncTabContent extends MxTabContent {

	@FXML
	private TreeTableColumn<FuncModule, Boolean> colFunction;
	@FXML
	private TreeTableColumn<FuncModule, Boolean> isSelected;
	@FXML
	private TreeTableView<FuncModule> treeTableFunc;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveRights;

	@Inject
	private RoleMngServiceImpl roleMng;

	@Inject
	private FuncMngServiceImpl funcMng;

	@Inject
	private MxAlert mAlert;
	@Inject
	private RoleMngModel roleModel;
	@Inject
	private ExecutorService exe;
	@Inject
	private IUiRightService model;

	private static final Logger logger = LogManager.getLogger(SystemRoleRelateFuncTabContent.class);
	/**
	 * Id to tree item for every item buildTree walks, the root included; saveRights reads the
	 * selection from here rather than from the tree.
	 */
	private Map<String, TreeItem<FuncModule>> map = new HashMap<>();
	/**
	 * Drives the disabled state of every selection check box; set in initialize from the
	 * updateAssignRoleSystemControl right.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);

	/**
	 * Flat list of the items to show, with the root added last, rebuilt by initValue and linked
	 * into a tree by buildTree.
	 */
	private ObservableList<TreeItem<FuncModule>> allFunc = FxUtils.newList();
	/**
	 * Ids of allFunc, so saveRights can tell a granted id that was shown and is now unchecked from
	 * one that was filtered out.
	 */
	private List<String> allFuncIds = new LinkedList<String>();
	/**
	 * Ids granted to the role when last loaded, compared with newChoiceList to decide whether to
	 * reload after saving.
	 */
	private List<String> oldChoiceList = new LinkedList<String>();
	private List<String> newChoiceList = new LinkedList<String>();
	private FuncModule funcModule;
	private TreeItem<FuncModule> root;
	/**
	 * Becomes true on any check-box click and is exposed through saveProperty.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	private Role role;

	/**
	 * These values match the two identifiers that check excludes from the tree.
	 */
	public final static String QS = "200056";
	public final static String TRADEING_DAY = "100014";

	@FXML
	public void initialize() {
		// role must be set before initValue runs, as it supplies the id for the granted-function
		// query and for saving.
		role = roleModel.getCommonRole();
		labSuccess.setVisible(false);
		canUpdate.setValue(model.registerCheck("updateAssignRoleSystemControl"));
		// The columns and root exist before the background load starts, since initValue clears and
		// refills the root's children.
		createTableView();
		initRoot();
		exe.execute(() -> {
			initValue();
		});

	}

	/**
	 * 判断功能是否不参与角色授权（需从功能树中排除）
	 */
	private boolean check(FuncModule funcModule) {
		if ("200056".equals(funcModule.getIdentifier().getRaw()) || "100014".equals(funcModule.getIdentifier().getRaw())) {
			return true;
		}
		// Functions guarded by the super-level assign-role controls are excluded as well; the null
		// test covers modules without a control id.
		if (funcModule.getControlId() != null && "queryAssignRoleSuperControl".equals(funcModule.getControlId().getRaw())) {
			return true;
		}
		if (funcModule.getControlId() != null && "updateAssignRoleSuperControl".equals(funcModule.getControlId().getRaw())) {
			return true;
		}
		return false;
	}

	/**
	 * Fetches on the executor thread and rebuilds on the FX thread, so a reload started after a save
	 * cannot interleave with one from initialize and double-fill allFunc or the root's children.
	 */
	public synchronized void initValue() {
		try {
			List<FuncModule> funcModules = funcMng.getAllFunc();
			List<String> choiceList = funcMng.getFuncByRole(role.getId());
			// The tree, map and lists are live UI state, so they are rebuilt on the FX thread.
			Platform.runLater(() -> {
			// Replaced here so later saves compare against what the server last returned.
			oldChoiceList = choiceList;
			allFunc.clear();
			// Collapsing and clearing first keeps a reload from appending a second copy of each
			// item under the root.
			root.setExpanded(false);
			root.getChildren().clear();
			allFuncIds.clear();
			LinkedList<FuncModule> removeList = new LinkedList<>();
			for (FuncModule func : funcModules) {
				if (check(func)) {
					removeList.add(func);
				}
			}
			// Excluded modules are removed from the fetched list itself, so they get no tree item,
			// no map entry and no id in allFuncIds.
			funcModules.removeAll(removeList);
			// If nothing remains the root stays empty; the finally block still refreshes the
			// table.
			if (funcModules.isEmpty()) {
				return;
			}
			funcModules.forEach(item -> {
				// An item whose id equals the synthetic root's id F00000 is skipped, and the root
				// from initRoot is added instead, so the root also takes part in the id list and
				// map.
				if (!"F00000".equals(item.getId())) {
					allFunc.add(new TreeItem<FuncModule>(item));
				}
			});
			allFunc.add(root);
			allFunc.forEach(item -> {
				String id = item.getValue().getId();
				allFuncIds.add(id);
				// Granted functions are marked before buildTree runs, which matters because its
				// sort puts selected items first.
				if (oldChoiceList.contains(id)) {
					item.getValue().setSelected(true);
				}
			});

			buildTree(root, root.getValue().getId());
			});
		} catch (MException e) {
			Platform.runLater(() -> {
				mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			logger.error(e, e);
		} finally {
			// Runs after success or failure so the cells redraw with the current selection states.
			Platform.runLater(() -> {
				treeTableFunc.refresh();
			});
		}
	}

	private void initRoot() {
		// Synthetic top item with id F00000; buildTree uses this id to find the top-level
		// functions.
		FuncModule fModule = new FuncModule();
		fModule.setId("F00000");
		fModule.setName("功能树");
		root = new TreeItem<FuncModule>(fModule);
		treeTableFunc.setRoot(root);
	}

	private void createTableView() {
		// The check-box column reads each module's selectedProperty, so cell check boxes and the
		// model stay in step.
		isSelected.setCellValueFactory(cellData -> cellData.getValue().getValue().selectedProperty());
		isSelected.setCellFactory(column -> new MxCheckBoxTreeTableCell<>());
		colFunction.setCellFactory(column -> new MxFuncCheckBoxTreeTableCell<>());
	}

	@FXML
	public boolean saveRights() {
		boolean flag = false;
		try {
			this.newChoiceList.clear();
			// A change is flagged when a selected id was not granted before, e.g. old [A,B] with A
			// and C selected flags on C.
			for (Map.Entry<String, TreeItem<FuncModule>> entry : map.entrySet()) {
				if (entry.getValue().getValue().isSelected()) {
					this.newChoiceList.add(entry.getKey());
					if (!oldChoiceList.contains(entry.getKey())) {
						flag = true;
					}
				}
			}
			// A granted id that is now unchecked also flags a change, but only if it was shown;
			// with old [A,X] where X was excluded by check, selecting just A flags nothing.
			for (String id : oldChoiceList) {
				if (!newChoiceList.contains(id) && this.allFuncIds.contains(id)) {
					flag = true;
					break;
				}
			}
			// The selected list is saved whether or not a change was flagged, and it holds only
			// ids present in map.
			this.roleMng.assignFuncToRole(role.getId(), this.newChoiceList);
		} catch (MException e) {
			this.mAlert.alert(Alert.AlertType.ERROR, e.getMessage() + "!部分功能关联失败，请重新关联!");
			logger.error(e, e);
			// On failure the success label and the reload are both skipped.
			return false;
		}
		// The success label is shown for 3000 ms by a one-shot timeline that hides it again.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(new KeyFrame[] { new KeyFrame(Duration.millis(3000), event -> {
			labSuccess.setVisible(false);
		}, new KeyValue[0]) });
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		// Only a real change reloads the tree and notifies the web side, both on the executor.
		if (flag) {
			exe.execute(() -> {
				initValue();
				sendMsgToWeb(role.getId());
			});
		}
		return true;
	}

	public FuncModule getFuncModule() {
		return funcModule;
	}

	public void setFuncModule(FuncModule funcModule) {
		this.funcModule = funcModule;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * 构建树
	 */
	private void buildTree(TreeItem<FuncModule> root, String rootId) {
		TreeItem<FuncModule> itemI;
		TreeItem<FuncModule> itemJ;
		String idI;
		String parentIdI;
		String idJ;
		// Each item's parent is found by a linear scan of allFunc, so building is quadratic in the
		// item count; an item whose parent id matches no item stays out of the tree but still
		// lands in map.
		iterLoop: for (Iterator<TreeItem<FuncModule>> iterI = allFunc.iterator(); iterI.hasNext();) {
			itemI = iterI.next();
			// map is filled before the empty-id test, so items with an empty id are recorded but
			// never attached.
			map.put(itemI.getValue().getId(), itemI);
			idI = itemI.getValue().getId();
			parentIdI = itemI.getValue().getParentId();
			if (idI.isEmpty()) {
				continue iterLoop;
			} else {
				// Items whose parent id is the root id hang directly under the root.
				if (parentIdI.equals(rootId)) {
					root.getChildren().add(itemI);
				} else {
					for (Iterator<TreeItem<FuncModule>> iterJ = allFunc.iterator(); iterJ.hasNext();) {
						itemJ = iterJ.next();
						idJ = itemJ.getValue().getId();
						// 判断idI的父节点是否是idJ
						if (idJ.equals(parentIdI)) {
							itemJ.getChildren().add(itemI);
							continue iterLoop;
						} else {
							continue;
						}
					}
				}
			}
		}

		// Puts selected items before unselected ones and, within each group, orders by ascending
		// sort value.
		Comparator<TreeItem<FuncModule>> compare = new Comparator<TreeItem<FuncModule>>() {
			@Override
			public int compare(TreeItem<FuncModule> o1, TreeItem<FuncModule> o2) {
				if (o1.getValue().isSelected()) {
					if (o2.getValue().isSelected()) {
						return o1.getValue().getSort() > o2.getValue().getSort() ? 1 : -1;
					}
					return -1;
				} else {
					if (o2.getValue().isSelected()) {
						return 1;
					}
					return o1.getValue().getSort() > o2.getValue().getSort() ? 1 : -1;
				}
			}
		};

		// Sorting reaches the root's children and three levels below them; deeper children keep
		// the order of allFunc.
		Collections.sort(root.getChildren(), compare);
		for (TreeItem<FuncModule> one : root.getChildren()) {
			Collections.sort(one.getChildren(), compare);
			for (TreeItem<FuncModule> two : one.getChildren()) {
				Collections.sort(two.getChildren(), compare);
				for (TreeItem<FuncModule> three : two.getChildren()) {
					Collections.sort(three.getChildren(), compare);
				}
			}
		}
	}

	public final BooleanProperty saveProperty() {
		return this.save;
	}

	public final boolean isSave() {
		return this.saveProperty().get();
	}

	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}

	/**
	 * Posts a REFRESH_WEB_CACHE event carrying type role and the role id; nothing is posted for an
	 * empty id.
	 */
	private void sendMsgToWeb(String roleId) {
		if (!StringUtils.isEmpty(roleId)) {
			MEvent event = new MEvent();
			event.put("type", "role");
			event.put("id", roleId);
			es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
		}
	}

	/**
	 * Check-box cell bound both ways to its row's module selectedProperty and disabled while
	 * canUpdate is false.
	 */
	private class MxCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {

		FuncModule funcItem;

		CheckBox checkbox;

		public MxCheckBoxTreeTableCell() {
		}

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				// The module comes from the row; while the row has no item the cell keeps whatever
				// graphic it had.
				this.funcItem = this.getTreeTableRow().getItem();
				if (this.funcItem == null) {
					return;
				} else {
					this.checkbox = new CheckBox();
					this.checkbox.selectedProperty().bindBidirectional(funcItem.selectedProperty());
					// Only mouse clicks start the cascade; changes arriving through the binding do
					// not.
					this.checkbox.setOnMouseClicked(event -> {
						checkBoxSelected(checkbox.selectedProperty().get());
					});
					setGraphic(this.checkbox);
					this.checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
						if (!canUpdate.get()) {
							return true;
						}
						return false;
					}, SystemRoleRelateFuncTabContent.this.canUpdate));
				}
			}

		}

		/**
		 * 单复选框选择事件
		 * 
		 * @param selected
		 *           true:被选中；false：取消选中
		 */
		private void checkBoxSelected(Boolean selected) {
			save.set(true);
			// Checking an item checks all its descendants and every ancestor up to the root;
			// unchecking clears all descendants and walks upward through selectPrtItems.
			if (selected) {
				selectChdItems(this.getTreeTableRow().getTreeItem(), true);
				selectPrtItems(this.getTreeTableRow().getTreeItem(), true);
			} else {
				selectChdItems(this.getTreeTableView().getTreeItem(this.getIndex()), false);
				selectPrtItems(this.getTreeTableView().getTreeItem(this.getIndex()), false);
			}
		}

		/**
		 * 选中子项，或清空子项
		 * 
		 * @param seleItem
		 * @param selected
		 */
		private void selectChdItems(TreeItem<FuncModule> seleItem, Boolean selected) {
			if (seleItem.getChildren() != null) {
				// Recurses depth first, so the whole subtree follows the clicked item.
				seleItem.getChildren().forEach(item -> {
					item.getValue().selectedProperty().set(selected);
					if (!item.getChildren().isEmpty()) {
						selectChdItems(item, selected);
					}
				});
			}
		}

		/**
		 * 选中父栏目，或取消选中父栏目
		 * 
		 * @param seleItem
		 * @param selected
		 */
		private void selectPrtItems(TreeItem<FuncModule> seleItem, Boolean selected) {
			if (seleItem != null) {
				TreeItem<FuncModule> item = seleItem.getParent();
				if (item == null) {
					return;
				}
				// 取消选中时，若其他兄弟项均未选中，则清空父模块的选中
				if (!selected) {
					List<TreeItem<FuncModule>> brotheres = item.getChildren();
					boolean flag = false;
					for (TreeItem<FuncModule> brother : brotheres) {
						if (brother.getValue().isSelected() && seleItem != brother) {
							flag = true;
							break;
						}
					}
					// Example: parent P with checked children A and B; unchecking A leaves P
					// checked because B is, then unchecking B clears P and repeats the test one
					// level up.
					if (!flag) {
						item.getValue().selectedProperty().set(false);
						selectPrtItems(item, false);
					}
					return;
				}
				// Checking forces the parent on and recurses, so the chain up to the root ends up
				// checked.
				item.getValue().selectedProperty().set(selected);
				selectPrtItems(item, true);
			}
		}
	}

	/**
	 * Name cell that shows the module name as a label and marks the row with treeLeaf or
	 * treeNotLeaf pseudo-classes for styling.
	 */
	private class MxFuncCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {

		private String text = "";
		Label label = null;
		FuncModule funcItem;
		private final PseudoClass leaf = PseudoClass.getPseudoClass("treeLeaf");
		private final PseudoClass notLeaf = PseudoClass.getPseudoClass("treeNotLeaf");

		public MxFuncCheckBoxTreeTableCell() {
		}

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				this.funcItem = this.getTreeTableRow().getItem();
				if (this.funcItem == null) {
					return;
				} else {
					this.text = this.funcItem.getName();
					this.label = new Label(text);
					setGraphic(this.label);
					// Both pseudo-classes are set each time because rows are reused for other
					// items as the view scrolls.
					if (this.getTreeTableRow().getTreeItem().isLeaf()) {
						this.getTreeTableRow().pseudoClassStateChanged(leaf, true);
						this.getTreeTableRow().pseudoClassStateChanged(notLeaf, false);
					} else {
						this.getTreeTableRow().pseudoClassStateChanged(notLeaf, true);
						this.getTreeTableRow().pseudoClassStateChanged(leaf, false);
					}
				}
			}

		}

	}

}

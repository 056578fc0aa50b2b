/*
 * Shows the function modules available under the current user's post as a tree table and lets the
 * user tick which ones belong to the role held in RoleMngModel, then saves the ticked set.
 * initialize checks the update right, sets up the cells and a synthetic root, and then loads data
 * on the executor. initValue fetches the post's functions and the role's saved ids off the UI
 * thread and passes the tree rebuild to Platform.runLater. Ticking a box cascades to descendants
 * and ancestors through the shared selected properties. saveRights reads the id-to-item map filled
 * by buildTree and stores the ticked ids; only when the set changed does it reload the tree and
 * post a cache-refresh event.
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
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.rights.IRightService;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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

public class RoleRelateFuncTabContent extends MxTabContent
{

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
	private IRightService irs;
	@Inject
	private PostMngServiceImpl postMng;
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
	private static final Logger logger = LogManager.getLogger(RoleRelateFuncTabContent.class);
	/**
	 * Index from function id to tree item, filled by buildTree and read by saveRights. Nothing
	 * here clears it, so a reload replaces entries that have the same id.
	 */
	private Map<String, TreeItem<FuncModule>> map = new HashMap<>();
	/**
	 * Starts true and is then set from the right check in initialize; every checkbox's disable
	 * binding watches it.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	private ObservableList<TreeItem<FuncModule>> allFunc = FxUtils.newList();
	/**
	 * Ids shown in the current tree, root included; saveRights uses them so that saved ids outside
	 * this post's functions don't count as removals.
	 */
	private List<String> allFuncIds = new LinkedList<>();
	/**
	 * Ids saved for the role at the last load, used both to pre-tick items and to detect changes
	 * on save.
	 */
	private List<String> oldChoiceList = new LinkedList<>();
	private List<String> newChoiceList = new LinkedList<>();
	private FuncModule funcModule;
	private TreeItem<FuncModule> root;
	private Role role;
	/**
	 * Set true on any checkbox click and exposed through saveProperty; nothing here resets it to
	 * false.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);

	@FXML
	public void initialize() {
		// The role comes from the shared model when the view loads; setRole can replace it later.
		role = this.roleModel.getCommonRole();
		labSuccess.setVisible(false);
		// 当前页面保存之前权限判断
		this.canUpdate.setValue(this.model
				.registerCheck(new String[] { "updateAssignRoleControl" }));
		createTableView();
		initRoot();
		// Loading runs on the executor so the service calls don't block the FX thread; initRoot
		// must come first because initValue uses root.
		exe.execute(() -> initValue());
	}

	/**
	 * synchronized keeps a reload started by saveRights from overlapping another load on the
	 * executor, though the UI work it queues still runs later on the FX thread.
	 */
	public synchronized void initValue() {

		try {
			// Clearing is queued before the service calls, and runLater keeps order, so it runs
			// before the rebuild block below.
			Platform.runLater(() -> {
				this.allFunc.clear();
				// 初始化时
				this.root.setExpanded(false);
				this.root.getChildren().clear();
				this.allFuncIds.clear();
			});
			// 查询该用户的岗位下的全部权限
			List<FuncModule> funcModules = this.irs
					.getFuncListByUserPost(postMng.getUserPost().getId());

			// 保存原权限记录
			this.oldChoiceList = this.funcMng.getFuncByRole(role.getId());
			// With no functions for the post the tree stays empty, but the finally block still
			// refreshes the table and oldChoiceList is already updated.
			if (funcModules.isEmpty()) {
				return;
			}
			Platform.runLater(() -> {
			// 过滤避免将根节点加入树中
			funcModules.forEach(item -> {
				// F00000 is the id of the synthetic root made in initRoot, so a record with that
				// id is skipped and the root item itself is added instead.
				if (!"F00000".equals(item.getId())) {
					this.allFunc.add(new TreeItem<>(item));
				}
			});
			// 构建树
			// 在将根节点加入树中后树上所有的节点
			this.allFunc.add(this.root);
			this.allFunc.forEach(item -> {
				String id = item.getValue().getId();
				this.allFuncIds.add(id);
				// 角色初始化时默认选择上次保存的功能
				if (oldChoiceList.contains(id)) {
					item.getValue().setSelected(true);
				}
			});

			// Runs in the same runLater block, so the tree is assembled on the FX thread after the
			// items above exist.
			buildTree(this.root, this.root.getValue().getId());
			});

		} catch (MException e) {
			Platform.runLater(
					() -> this.mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
			return;
		} finally {
			// Refresh is queued whether loading succeeded, returned early or failed, so the table
			// redraws the cleared or rebuilt tree.
			Platform.runLater(() -> this.treeTableFunc.refresh());
		}
	}

	/**
	 * @Description 功能树根节点初始化
	 */
	private void initRoot() {
		// 初始化树根节点
		FuncModule fModule = new FuncModule();
		fModule.setId("F00000");
		fModule.setName("功能树");
		root = new TreeItem<>(fModule);
		treeTableFunc.setRoot(root);
	}

	private void createTableView() {
		// The selection column is bound to each module's selectedProperty, so the checkbox, the
		// model and saveRights all share one state.
		isSelected.setCellValueFactory((cellData) -> cellData.getValue()
				.getValue().selectedProperty());
		isSelected.setCellFactory((treeNode) -> new MxCheckBoxTreeTableCell<>());
		colFunction.setCellFactory((f) -> new MxFuncCheckBoxTreeTableCell<>());
	}

	/**
	 * 自定义适用于功能模块树形列表的CheckBox
	 */
	private class MxCheckBoxTreeTableCell<S, T>
			extends TreeTableCell<FuncModule, T>
	{
		FuncModule funcItem;
		CheckBox checkbox;

		public MxCheckBoxTreeTableCell() {
		}

		/**
		 * Each non-empty update makes a new CheckBox bound both ways to the row's module, so a
		 * click writes straight to the model; if the row has no item, the cell returns without a
		 * new graphic.
		 */
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				this.funcItem = getTreeTableRow().getItem();
				if (this.funcItem == null) {
					return;
				}
				this.checkbox = new CheckBox();
				this.checkbox.selectedProperty().bindBidirectional(this.funcItem.selectedProperty());
				// The cascade is driven by mouse clicks rather than by a property listener, so
				// changes made by the cascade itself or by loading don't trigger further cascades.
				this.checkbox.setOnMouseClicked(e -> this.checkBoxSelected(this.checkbox.selectedProperty().get()));
				setGraphic(this.checkbox);
				// The box is disabled exactly when canUpdate is false.
				this.checkbox.disableProperty().bind(
						Bindings.createBooleanBinding(() -> {
							if (!RoleRelateFuncTabContent.this.canUpdate
									.get()) {
								return true;
							}
							return false;
						}, RoleRelateFuncTabContent.this.canUpdate));
			}
		}

		/**
		 * Runs after the bidirectional binding has already changed the clicked module, so selected
		 * is the new state.
		 */
		private void checkBoxSelected(Boolean selected) {
			RoleRelateFuncTabContent.this.save.set(true);
			// 如果当前结点被选择同时选择其他父节点或子节点
			if (selected) {
				selectChdItems(getTreeTableRow().getTreeItem(), true);
				selectPrtItems(getTreeTableRow().getTreeItem(), true);

			} else {
				// Both branches pass the clicked row's tree item, found either through the row or
				// through the cell index.
				selectChdItems(getTreeTableView().getTreeItem(this.getIndex()),
						false);
				selectPrtItems(getTreeTableView().getTreeItem(this.getIndex()),
						false);
			}
		}

		/**
		 * 选择或取消节点的子节点
		 * 
		 * @param seleItem
		 * @param selected
		 */
		private void selectChdItems(TreeItem<FuncModule> seleItem,
				Boolean selected) {
			// Walks the whole subtree depth-first and sets every descendant to the clicked state;
			// for example, unticking a module also unticks its children and their children.
			if (seleItem.getChildren() != null) {
				seleItem.getChildren().forEach(item -> {
					item.getValue().selectedProperty().set(selected);
					if (!item.getChildren().isEmpty()) {
						selectChdItems(item, selected);
					}
				});
			}
		}

		/**
		 * 选择或取消节点的父节点
		 * 
		 * @param seleItem
		 * @param selected
		 */
		private void selectPrtItems(TreeItem<FuncModule> seleItem, Boolean selected) {
			// Ticking sets every ancestor up to root. Unticking clears the parent only when none
			// of the clicked item's siblings is still ticked, then repeats one level up. Example:
			// if A's children B and C are both ticked, unticking B leaves A ticked, and unticking
			// C afterwards clears A.
			if (seleItem != null) {
				TreeItem<FuncModule> item = seleItem.getParent();
				if (item == null) {
					return;
				}
				if (!selected) {
					List<TreeItem<FuncModule>> brotheres = item.getChildren();
					boolean flag = false;
					for (TreeItem<FuncModule> brother : brotheres) {
						if (brother.getValue().isSelected()
								&& seleItem != brother) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						item.getValue().selectedProperty().set(false);
						selectPrtItems(item, false);
					}
					return;
				}
				item.getValue().selectedProperty().set(selected);
				selectPrtItems(item, true);
			}
		}

	}

	private class MxFuncCheckBoxTreeTableCell<S, T>
			extends TreeTableCell<FuncModule, T>
	{

		private String text = "";
		Label label = null;
		FuncModule funcItem;
		private final PseudoClass leaf = PseudoClass.getPseudoClass("treeLeaf");
		private final PseudoClass notLeaf = PseudoClass
				.getPseudoClass("treeNotLeaf");

		public MxFuncCheckBoxTreeTableCell() {
		}

		/**
		 * Shows the module name as a Label and sets the treeLeaf or treeNotLeaf pseudo-class on
		 * the row, switching the other one off so that a reused row loses its old state for
		 * stylesheet styling.
		 */
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				this.funcItem = getTreeTableRow().getItem();
				if (this.funcItem == null) {
					return;
				}
				this.text = this.funcItem.getName();
				this.label = new Label(text);
				setGraphic(this.label);

				if (getTreeTableRow().getTreeItem().isLeaf()) {
					getTreeTableRow().pseudoClassStateChanged(leaf, true);
					getTreeTableRow().pseudoClassStateChanged(notLeaf, false);
				} else {
					getTreeTableRow().pseudoClassStateChanged(notLeaf, true);
					getTreeTableRow().pseudoClassStateChanged(leaf, false);
				}
			}

		}

	}

	/**
	 * 保存权限分配
	 * 
	 * @return boolean
	 */
	@FXML
	public boolean saveRights() {
		// 标志位当且仅当此次授予角色权限相比上次有新增或取消的权限时置true
		boolean flag = false;
		// 遍历全部的权限，检查此次授予相比原权限有无变化，再将此次勾选的权限授予角色
		try {
			// Collects the ticked ids from map. flag turns true when an id is newly ticked; for
			// example, with old {A,B} and ticked {A,C}, C is new.
			this.newChoiceList.clear();
			for (Map.Entry<String, TreeItem<FuncModule>> entry : map
					.entrySet()) {
				if (entry.getValue().getValue().isSelected()) {
					this.newChoiceList.add(entry.getKey());
					if (!this.oldChoiceList.contains(entry.getKey())) {
						flag = true;
					}
				}
			}
			// A saved id that is no longer ticked counts as a change only if it is shown in this
			// tree (allFuncIds).
			for (String id : this.oldChoiceList) {
				if (!this.newChoiceList.contains(id)
						&& this.allFuncIds.contains(id)) {
					flag = true;
					break;
				}
			}

			// The ticked list is assigned even when nothing changed; on failure an alert is shown
			// and false is returned without showing the success label.
			this.roleMng.assignFuncToRole(role.getId(), this.newChoiceList);

		} catch (MException e) {
			this.mAlert.alert(Alert.AlertType.ERROR,
					e.getMessage() + "!部分功能关联失败，请重新关联!");
			logger.error(e, e);
			return false;
		}

		this.labSuccess.setVisible(true);

		// A one-shot timeline hides the success label after 3000 ms.
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), (event) -> {
					this.labSuccess.setVisible(false);
				}, new KeyValue[0]));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		// Only a changed selection reloads the tree and posts the refresh event, both on the
		// executor and in that order.
		if (flag) {
			exe.execute(() -> {
				this.initValue();
				// 角色权限结构有变化时发送通知
				this.sendMsgToWeb(role.getId());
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
	 * 构建功能树
	 * 
	 * @param root
	 * @param rootId
	 */
	private void buildTree(TreeItem<FuncModule> root, String rootId) {

		System.err.println(allFunc.size());
		// Each item is attached under root when its parentId equals rootId, otherwise under the
		// first item whose id equals its parentId. An item whose parent id matches nothing stays
		// out of the tree, and an empty id is skipped after it is put into map.
		for (TreeItem<FuncModule> itemI : allFunc) {
			this.map.put(itemI.getValue().getId(), itemI);
			String idI = itemI.getValue().getId();
			String parentIdI = itemI.getValue().getParentId();
			if (idI.isEmpty()) {
				continue;
			}
			// 当前节点的直接父节点是根节点直接把当前节点加入根节点
			if (parentIdI.equals(rootId)) {
				root.getChildren().add(itemI);
				continue;
			}
			// 当前项的直接父项不是根节点找出父项加入树中
			for (TreeItem<FuncModule> itemJ : allFunc) {
				String idJ = itemJ.getValue().getId();
				if (idJ.equals(parentIdI)) {
					itemJ.getChildren().add(itemI);
					break;
				}
			}
		}

		// 比较器：已选中的节点排在前面，其余按sort大小排序
		Comparator<TreeItem<FuncModule>> compare = new Comparator<TreeItem<FuncModule>>()
		{
			@Override
			public int compare(TreeItem<FuncModule> o1,
					TreeItem<FuncModule> o2) {
				// Equal sort values compare as 0 whatever their selection; otherwise ticked items
				// come first and each group is ordered by ascending sort, so a ticked item with
				// sort 5 precedes an unticked item with sort 2.
				if (o1.getValue().getSort() == o2.getValue().getSort()) {
					return 0;
				}

				if (o1.getValue().isSelected()) {
					if (o2.getValue().isSelected()) {
						return o1.getValue().getSort() > o2.getValue()
								.getSort() ? 1 : -1;
					}
					return -1;
				} else {
					if (o2.getValue().isSelected()) {
						return 1;
					}
					return o1.getValue().getSort() > o2.getValue()
							.getSort() ? 1 : -1;
				}
			}

		};
		// 给前四层TreeItem下的子列表排序
		Collections.sort(root.getChildren(), compare);
		// Sorting goes only as deep as the children of the third level below root; deeper levels
		// keep the order in which they were added.
		for (TreeItem<FuncModule> one : root.getChildren()) {
			Collections.sort(one.getChildren(), compare);
			for (TreeItem<FuncModule> two : one.getChildren()) {
				Collections.sort(two.getChildren(), compare);
				for (TreeItem<FuncModule> three : two.getChildren()) {
					Collections.sort(three.getChildren(), compare);
				}
			}
		}
		System.out.println("");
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
	 * 发送角色关联功能变化通知 refresh_web_cache
	 * 
	 * @param roleId
	 */
	private void sendMsgToWeb(String roleId) {
		// Posts REFRESH_WEB_CACHE with type "role" and the role id; an empty id posts nothing.
		if (!StringUtils.isEmpty(roleId)) {
			MEvent event = new MEvent();
			event.put("type", "role");
			event.put("id", roleId);
			es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
		}
	}

}

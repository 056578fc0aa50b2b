/*
 * Shows every function module in a check-box tree table, lets the user pick which modules the
 * current role is linked to, and saves that choice. initialize takes the role from RoleMngModel,
 * builds the columns and a synthetic root, then fetches all modules and the role's linked ids on
 * the injected executor. It hands the tree rebuild back to the FX thread with Platform.runLater.
 * Clicking a box spreads the change to descendants and ancestors and raises the save flag.
 * saveRights reads the ticked ids from the map filled by buildTree and stores them; if the set
 * changed, it reloads and posts a web-cache refresh event.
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
import javafx.util.Callback;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 角色模块中，角色关联功能超级权限控制部分tab.
 * 
 */
public class RoleRelateFuncSuperTabContent extends MxTabContent {
    /**
     * Shows the module name. Its cells read the row's FuncModule directly instead of a Boolean
     * cell value.
     */
    @FXML
    private TreeTableColumn<FuncModule, Boolean> colFunction;

    /**
     * Bound to each module's selectedProperty in createTableView.
     */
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

    // 线程池
    @Inject
    private ExecutorService exe;

    private static final Logger logger = LogManager
            .getLogger(RoleRelateFuncSuperTabContent.class);

    // 所有的功能项Map,key:ItemID,vlaue:TreeTabItem
    private Map<String, TreeItem<FuncModule>> map = new HashMap<>();

    /**
     * Starts true and is replaced in initialize by the permission check; when false every check
     * box is disabled.
     */
    private BooleanProperty canUpdate = new SimpleBooleanProperty(true);

    // 所有的功能项
    private ObservableList<TreeItem<FuncModule>> allFunc = FxUtils.newList();

    // 所有功能项的id列表
    private List<String> allFuncIds = new LinkedList<>();

    // 记录传来的发生改变之前的功能模块列表,用做保存的时候是否向web发送缓存消息
    private List<String> oldChoiceList = new LinkedList<>();

    // 新选择的功能模块列表
    private List<String> newChoiceList = new LinkedList<>();

    private FuncModule funcModule;

    private TreeItem<FuncModule> root;

    // 是否有保存
    private BooleanProperty save = new SimpleBooleanProperty(false);

    // 当前角色.
    private Role role;

    @Inject
    private IUiRightService model;

    @FXML
    public void initialize() {
        // The role must be set before initValue runs, because initValue and saveRights both read
        // role.getId().
        role = roleModel.getCommonRole();
        labSuccess.setVisible(false);
        canUpdate.setValue(model.registerCheck("updateAssignRoleSuperControl"));
        // Columns and the root must exist before the background load, because the queued rebuild
        // clears root and appends it to allFunc.
        createTableView();
        initRoot();
        exe.execute(() -> {
            initValue();
        });
    }

    /**
     * Synchronized so the load from initialize and the reload after saving fetch one at a time;
     * the rebuild itself is queued to the FX thread.
     */
    public synchronized void initValue() {
        try {
            // 查询全部功能模块及角色关联的功能模块
            List<FuncModule> funcModules = funcMng.getAllFunc();
            List<String> choices = funcMng.getFuncByRole(role.getId());
            Platform.runLater(() -> {
            allFunc.clear();
            root.setExpanded(false);
            root.getChildren().clear();
            allFuncIds.clear();
            // Becomes the baseline that saveRights compares the new selection against.
            oldChoiceList = choices;
            // With no modules the rebuild stops here and leaves root empty; the refresh in finally
            // still runs.
            if (funcModules.isEmpty())
                return;
            // 放入全部列表
            funcModules.forEach(item -> {
                // Any fetched module carrying the root id F00000 is skipped, because the synthetic
                // root is added once on the next step.
                if (!"F00000".equals(item.getId())) {
                    allFunc.add(new TreeItem<FuncModule>(item));
                }
            });
            // Root goes into allFunc, so its id reaches allFuncIds and map and can be marked
            // selected like any module.
            allFunc.add(root);

            // 遍历全部，如果发现选择已选择的项目，这进行标记
            allFunc.forEach(item -> {
                String id = item.getValue().getId();
                allFuncIds.add(id);
                if (oldChoiceList.contains(id)) {
                    item.getValue().setSelected(true);
                }
            });
            // 生成树
            buildTree(root, root.getValue().getId());
            });
        } catch (MException e) {
            // The alert must run on the FX thread because this method runs on a pool thread.
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR,
                    e.getMessage()));
            logger.error(e, e);
        }finally {
            // Queued after the rebuild runnable, so the table repaints after the rebuild and also
            // after a failure.
            Platform.runLater(()->treeTableFunc.refresh()); 
        }
    }

    /**
     * Top-level modules whose parentId equals F00000 are hung under this node by buildTree.
     */
    private void initRoot() {
        FuncModule fModule = new FuncModule();
        fModule.setId("F00000");
        fModule.setName("功能树");
        root = new TreeItem<FuncModule>(fModule);
        treeTableFunc.setRoot(root);
    }

    /**
     * 创建表格列
     * */
    private void createTableView() {
        // 绑定函数列是否选择
        isSelected.setCellValueFactory(cellData -> cellData.getValue()
                .getValue().selectedProperty());
        isSelected.setCellFactory(
                column -> new MxCheckBoxTreeTableCell<FuncModule, Boolean>());
        colFunction.setCellFactory(new Callback<TreeTableColumn<FuncModule, Boolean>, TreeTableCell<FuncModule, Boolean>>() {

            @Override
            public TreeTableCell<FuncModule, Boolean> call(
                    TreeTableColumn<FuncModule, Boolean> column) {

                return new MxFuncCheckBoxTreeTableCell<FuncModule, Boolean>();
            }
        });
    }

    /**
     * 保存权限设置.
     */
    @FXML
    public boolean saveRights() {
        // Becomes true only when the saved set differs from oldChoiceList, and that decides
        // whether the reload and cache event happen.
        boolean flag = false;
        try {
            newChoiceList.clear();
            // map holds every item, the root included, so a ticked root id F00000 is also saved.
            for (Map.Entry<String, TreeItem<FuncModule>> entry : map.entrySet()) {
                if (entry.getValue().getValue().isSelected()) {
                    newChoiceList.add(entry.getKey());
                    // 有新选择的功能模块时修改标志位
                    if (!oldChoiceList.contains(entry.getKey())) {
                        flag = true;
                    }
                }
            }
            // 添加去除操作
            for (String id : oldChoiceList) {
                // Removals count only for ids still present among the loaded modules. Example: old
                // [A,B], ticked A gives flag true; an old id absent from allFuncIds is ignored.
                if (!newChoiceList.contains(id) && allFuncIds.contains(id)) {
                    flag = true;
                    break;
                }
            }

            // Runs even when nothing changed. On MException the method alerts, returns false and
            // shows no success label.
            roleMng.assignFuncToRole(role.getId(), newChoiceList);
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR,
                    e.getMessage() + "!部分功能关联失败，请重新关联!");
            logger.error(e, e);
            return false;
        }
        // 显示保存成功提示,停留时间(3000ms)
        labSuccess.setVisible(true);
        // A single 3000 ms keyframe hides the success label again.
        Timeline animation = new Timeline(
                new KeyFrame(Duration.millis(3000), event -> {
                    labSuccess.setVisible(false);
                }, new KeyValue[0]));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();
        if (flag) {
            // 刷新web端缓存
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
     * 重新生成树形列表.
     * 
     * @param root
     *            树
     * @param rootId
     * 
     *            父节点的id
     */
    private void buildTree(final TreeItem<FuncModule> root,
            final String rootId) {
        // The label lets a found parent skip straight to the next outer item. Items with an empty
        // id, or whose parent id matches no item, stay out of the tree, though they are still
        // registered in map.
        lp: for (TreeItem<FuncModule> itemI : allFunc) {
            // 生成选择后的map
            map.put(itemI.getValue().getId(), itemI);

            String idI = itemI.getValue().getId();
            String parentIdI = itemI.getValue().getParentId();

            // id为空的项跳过；父id等于根id的挂到根下，否则挂到父项下
            if (idI.isEmpty()) {
                continue;
            }
            if (parentIdI.equals(rootId)) {
                root.getChildren().add(itemI);
                continue;
            }

            // Linear search for the parent; the first item whose id matches receives the child.
            for (TreeItem<FuncModule> itemJ : allFunc) {
                String idJ = itemJ.getValue().getId();
                if (idJ.equals(parentIdI)) {
                    itemJ.getChildren().add(itemI);
                    continue lp;
                }
            }
        }
        // 分级排序，选中状态优先，排序号优先
        Comparator<TreeItem<FuncModule>> compare = new Comparator<TreeItem<FuncModule>>() {

            @Override
            public int compare(TreeItem<FuncModule> o1,
                    TreeItem<FuncModule> o2) {
                if (o1.getValue().isSelected()) {
                    if (o2.getValue().isSelected()) {
                        return o1.getValue().getSort() > o2.getValue()
                                .getSort() ? 1 : -1;
                    } else {
                        return -1;
                    }
                } else {
                    if (o2.getValue().isSelected()) {
                        return 1;
                    } else {
                        return o1.getValue().getSort() > o2.getValue()
                                .getSort() ? 1 : -1;
                    }
                }
            }
        };
        // Sorting reaches only the root's children and three levels below them; deeper levels keep
        // insertion order.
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

    /**
     * 是否有改动的标志属性
     * 
     */
    public final BooleanProperty saveProperty() {
        return save;
    }

    public final boolean isSave() {
        return saveProperty().get();
    }

    public final void setSave(boolean save) {
        saveProperty().set(save);
    }

    // 单元格格式设置
    private class MxCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {

        /**
         * Read from the table row, not from the cell value.
         */
        FuncModule funcItem;

        CheckBox checkbox;

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // If the row has no item yet, the cell keeps whatever graphic it had.
                funcItem = getTreeTableRow().getItem();
                if (funcItem == null) {
                    return;
                }
                // A new box is built on every update. Its bidirectional binding makes cascaded
                // model changes appear in other rows at once.
                checkbox = new CheckBox();
                checkbox.selectedProperty()
                        .bindBidirectional(funcItem.selectedProperty());
                // A mouse handler rather than a property listener, so only user clicks cascade;
                // the programmatic changes below do not trigger further cascades.
                checkbox.setOnMouseClicked(event->{
                    checkBoxSelected(checkbox.selectedProperty().get()); 
                });
                setGraphic(checkbox);
                // Disabled while canUpdate is false; the binding follows later changes of that
                // property.
                checkbox.disableProperty().bind(Bindings.createBooleanBinding(
                        () -> {
                            if (!canUpdate.get()) {
                                return true;
                            }
                            return false;
                        }, canUpdate));
            }
        }

        /**
         * 根据isSelected状态结合Grid的选择事件，来对树中其他子选项进行改变
         * 
         * @param selected
         */
        private void checkBoxSelected(Boolean selected) {

            // 标记有改动
            save.set(true);
            // Ticking selects the whole subtree and every ancestor. Unticking clears the subtree
            // and walks upward only while no sibling stays ticked. Both branches operate on this
            // row's tree item.
            if (selected) {// 从未选择变为选择
                selectChdItems(getTreeTableRow().getTreeItem(), true);
                selectPrtItems(getTreeTableRow().getTreeItem(), true);
            } else {
                selectChdItems(this.getTreeTableView().getTreeItem(
                        this.getIndex()), false);
                selectPrtItems(this.getTreeTableView().getTreeItem(
                        this.getIndex()), false);

            }
        }

        /**
         * 
         * @Description: 选中父节点后选中所有的子节点，递归实现无限下级选中
         * @param @param seleItem 选中的节点
         * @param @param selected true or false
         * @return void
         */
        private void selectChdItems(TreeItem<FuncModule> seleItem,
                Boolean selected) {
            // Recursion goes down every level. Example: ticking P with child A and grandchild A1
            // sets A and then A1.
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
         * 
         * @Description: 选中子节点后选中所有的父节点，递归实现无限级选中
         *               反选的时候，当同级无其他选中状态的节点后进行向上反向选（将选中状态变为false）
         * @param @param seleItem 选中的节点
         * @param @param selected true or false
         * @return void
         */
        private void selectPrtItems(TreeItem<FuncModule> seleItem,
                Boolean selected) {
            // Recursion stops at the root, whose parent is null. Ticking any item therefore also
            // ticks the synthetic root.
            if (seleItem != null) {
                TreeItem<FuncModule> item = seleItem.getParent();
                if (item == null) {// 节点为空，递归结束
                    return;
                }
                if (!selected) { // 当前为反选操作
                    // Example: P has children A and B, with B ticked. Unticking A leaves P ticked.
                    // Unticking B afterwards clears P and then tests P's own siblings.
                    List<TreeItem<FuncModule>> brotheres = item.getChildren();
                    boolean flag = false;
                    for (TreeItem<FuncModule> brother : brotheres) {
                        if (brother.getValue().isSelected()
                                && seleItem != brother) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {// 同级无其他选中的节点
                        item.getValue().selectedProperty().set(false);
                        selectPrtItems(item, false);
                    }
                } else {// 当前为选中操作
                    item.getValue().selectedProperty().set(selected);
                    selectPrtItems(item, true);
                }
            }
        }
    }

    // 单元格格式设置
    private class MxFuncCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {

        private String text = "";

        Label label = null;

        FuncModule funcItem;

        /**
         * Set on the row instead of the cell so a stylesheet can style whole leaf and branch rows.
         * Both pseudo-classes are updated each time because rows are reused for different items.
         */
        private final PseudoClass leaf = PseudoClass.getPseudoClass("treeLeaf");

        private final PseudoClass notLeaf = PseudoClass
                .getPseudoClass("treeNotLeaf");

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                funcItem = getTreeTableRow().getItem();

                if (funcItem == null) {
                    return;
                }
                text = funcItem.getName();
                label = new Label(text);
                setGraphic(label);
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
     * 向web端发送消息，让该角色的缓存失效
     * 
     * @param roleId
     */
    private void sendMsgToWeb(final String roleId) {

        // An empty role id sends nothing. Otherwise an event with type "role" and the id is posted
        // through the inherited es under MxDict.REFRESH_WEB_CACHE.
        if (!StringUtils.isEmpty(roleId)) {
            MEvent event = new MEvent();
            event.put("type", "role");
            event.put("id", roleId);
            super.es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
        }
    }
}

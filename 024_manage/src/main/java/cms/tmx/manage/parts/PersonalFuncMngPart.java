/*
 * Shows a function tree, an organization tree and a user table, so that menu permissions can be
 * viewed per user and granted or revoked through that user's roles. Picking an organization loads
 * its users into a cache. Picking a function then has the model fill in each cached user's
 * permission state for that function. The table shows a filtered copy of the cache, driven by the
 * search box and the authorized-only checkbox. Each row's button opens a confirm step, or a role
 * dialog followed by a confirm step, before the model writes the change and the state is queried
 * again.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.Party;
import cms.tmx.entity.RolePermission;
import cms.tmx.entity.User;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PersonalFuncModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("restriction")
public class PersonalFuncMngPart extends MxPart {

    @FXML
    private TreeView<FuncModule> treeFunc;
    @FXML
    private TreeView<Party> treeParty;

    @FXML
    private TableView<User> tableUser;

    @FXML
    private TextField txtSearchNoWidth;

    @FXML
    private TableColumn<String, String> index;
    // 填报人
    @FXML
    private TableColumn<User, String> creator;
    // 修改人
    @FXML
    private TableColumn<User, String> updater;

    @FXML
    private TableColumn<User, Object> colOpera;

    @FXML
    private Button btnAddFunc;
    @FXML
    private Button btnQuery;

    @FXML
    private CheckBox cboxAssign;

    @Inject
    private UserMngServiceImpl userMng;
    @Inject
    private PartyMngServiceImpl partyMng;
    @Inject
    private PartyTreeModel partyTree;

    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private MxAlert alert;

    @Inject
    private ExecutorService exe;

    @Inject
    private PartyFactory pFactory;

    @Inject
    private PersonalFuncModel model;

    @Inject
    private IUiRightService right;

    // 选中表格里的用户
    private User selectTableUser;
    /**
     * Last chosen organization node, kept so refresh() can select it again; it is set only by
     * selectParty.
     */
    private TreeItem<Party> selectTreeParty;
    /**
     * Last function node passed to queryAssign, kept so refresh() can select it again.
     */
    private TreeItem<FuncModule> selectTreeFunc;

    /**
     * List the table actually displays, rebuilt from listCache through the pd filter.
     */
    private MxList<User> mlist = new MxList<User>();
    /**
     * All users of the current organization, unfiltered; queryUser fills it and queryAssign passes
     * it to the model.
     */
    private List<User> listCache = new LinkedList<User>();

    private static final Logger logger = LogManager.getLogger(PersonalFuncMngPart.class);


    /** 搜索功能的实现 **/
    private Predicate<User> pd = user -> {
        // An empty search box matches every user, because every string contains the empty string.
        String idName = txtSearchNoWidth.getText().trim();
        if (!(user.getUseCreditName().contains(idName) || user.getName().contains(idName))) {
            return false;
        }
        // 是否仅看已授权用户
        if (cboxAssign.isSelected()) {
            return "是".equals(user.getAssign());
        }
        return true;
    };

    /**
     * Rebuilds the visible list from the full cache on every search or checkbox change, then sorts
     * again so the table keeps its column sort.
     */
    private InvalidationListener searchListner = ob -> {
        mlist.filter(listCache, pd);
        tableUser.sort();
    };

    /**
     * Counts model change events; add() checks it after its dialog closes to decide whether to
     * query the permission state again.
     */
    private int changed = 0;

    /**
     * Kept in a field so the weak wrapper registered in initialize is not collected while this
     * part is alive. Each model change reloads the function tree under the current root and
     * selects its first row.
     */
    protected InvalidationListener lstnModel = ob -> {
        initTreeFunc(treeFunc.getRoot());
        treeFunc.getSelectionModel().select(0);
        changed++;
    };

    /**
     * Set by checkRights; when false, setOperate leaves the operation cell empty, with no grant or
     * revoke button.
     */
    private boolean statusFlag = false;
    // 刷新标志位 忽略对功能树选择的监听
    private boolean refresh = false;

    @FXML
    public void initialize() {
        // Registered before the trees load, so a model change during loading also rebuilds the
        // function tree.
        model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
        // 表格
        createTableView();
        // 事件监听
        listener();
        // 权限
        checkRights();
        TreeItem<FuncModule> rootFunc = initRootFunc();
        TreeItem<Party> rootParty = initRootParty();
        // Tree loading runs on the executor so initialize returns without waiting. Both roots are
        // created and attached beforehand, so the views exist while their children load. The
        // children are loaded under detached items and moved onto the shown roots on the FX thread.
        exe.execute(() -> {
            // 加载菜单树
            TreeItem<FuncModule> loadedFunc = new TreeItem<>(rootFunc.getValue());
            // Selecting row 0 on each tree below fires the selection listeners, so the first
            // organization's users and the first function's state are loaded with no user action.
            initTreeFunc(loadedFunc);
            // 加载机构树
            TreeItem<Party> loadedParty = new TreeItem<>(pFactory.create());
            initTreeParty(loadedParty);
            Platform.runLater(() -> {
                rootFunc.getChildren().addAll(loadedFunc.getChildren());
                rootParty.getValue().update(loadedParty.getValue());
                rootParty.getChildren().addAll(loadedParty.getChildren());
                // 初始选择树节点
                treeFunc.getSelectionModel().select(0);
                treeParty.getSelectionModel().select(0);
            });
        });
    }

    /**
     * Builds a fixed root item and sets it on the view each time it is called, so refresh() gets a
     * new function tree root rather than reusing the old one.
     */
    private TreeItem<FuncModule> initRootFunc() {
        FuncModule fModule = new FuncModule();
        fModule.setId("F00000");
        fModule.setName("功能树");
        TreeItem<FuncModule> root = new TreeItem<FuncModule>(fModule);
        treeFunc.setRoot(root);
        return root;
    }

    /**
     * May run on the executor thread, so the alert and the view refresh are posted to the FX
     * thread. The finally block refreshes the organization tree view whether loading succeeds or
     * fails.
     */
    private void initTreeFunc(TreeItem<FuncModule> root) {
        try {
            root.getChildren().clear();
            model.getStatisticRoot(root);
        } catch (MException e) {
            Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
            return;
        } finally {
            Platform.runLater(() -> treeParty.refresh());
        }
    }

    /**
     * 初始化机构树根节点
     */
    private TreeItem<Party> initRootParty() {
        TreeItem<Party> root = new TreeItem<>();
        Party party = pFactory.create();
        root.setValue(party);
        treeParty.setRoot(root);
        return root;
    }

    /**
     * Copies the shared party tree model's root value and children under the given item, which is
     * detached when called from initialize. Errors are reported on the FX thread, as in
     * initTreeFunc.
     */
    private void initTreeParty(TreeItem<Party> root) {
        try {
            root.getValue().update(partyTree.getRoot().getValue());
            root.getChildren().addAll(partyTree.getRoot().getChildren());
        } catch (MException e) {
            Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
            return;
        } finally {
            Platform.runLater(() -> treeParty.refresh());
        }
    }

    /**
     * The query button's access is registered with the rights service, and the assign right is
     * stored in statusFlag for building row buttons.
     */
    private void checkRights() {
        right.registerCheck(btnQuery, "queryPersonalFunc");
        statusFlag = right.registerCheck("personalFuncAssign");
    }

    /**
     * Search text and checkbox share one listener, so either change filters the same cached list.
     */
    private void listener() {
        txtSearchNoWidth.textProperty().addListener(searchListner);
        cboxAssign.selectedProperty().addListener(searchListner);
        // 查看功能树的授权状态
        treeFunc.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> queryAssign(now));
        // 选择机构树
        treeParty.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> selectParty(now));
        // 表格
        tableUser.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> selectTableUser = now);

    }

    /**
     * The creator and updater columns resolve user ids to names through userMng. The operation
     * column builds a fresh button box for each cell value.
     */
    private void createTableView() {
        addViwer(tableUser);
        tableUser.setPlaceholder(new Label());
        TableUtils.initValueFactory(tableUser);
        // 创建人
        creator.setCellValueFactory(data -> userMng.getUserName(data.getValue().getCreator()));
        // 更新人
        updater.setCellValueFactory(data -> userMng.getUserName(data.getValue().getUpdater()));
        // 操作
        colOpera.setCellValueFactory(data -> setOperate(data.getValue()));
        // 为表格设置items
        tableUser.setItems(mlist.getList());
    }

    /**
     * 设置操作列
     *
     * @param user
     * @return 操作列
     */
    private ReadOnlyObjectWrapper<Object> setOperate(User user) {
        // The button label is bound to the user's assign property, so it switches between grant
        // and revoke as soon as queryAssign updates the user. The click passes the current state:
        // true means revoke, false means grant.
        HBox box = new HBox();
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        // 状态修改
        if (statusFlag) {
            Button btnStatus = new Button("快速授权");
            btnStatus.getStyleClass().add("btnOperation");
            btnStatus.textProperty().bind(Bindings.createStringBinding(() -> {
                return "是".equals(user.getAssign()) ? "取消授权" : "快速授权";
            }, user.assignProperty()));
            btnStatus.setOnAction(event -> {
                assign("是".equals(user.getAssign()), user);
            });
            box.getChildren().addAll(btnStatus);
        }
        return new ReadOnlyObjectWrapper<Object>(box);
    }

    /**
     * Selects the row first, so refresh() can later restore the user. Roles are chosen by matching
     * isAssigned against the flag: for a user with role A granted and role B not, revoking acts on
     * A and granting offers B in the dialog.
     */
    private void assign(boolean assign, User user) {
        tableUser.getSelectionModel().select(user);
        try {
            // 用户所拥有的角色（不分授权情况）
            List<RolePermission> list = user.getListRp();
            // 本机构本用户还没有关联角色
            if (list.isEmpty()) {
                alert.alert(AlertType.INFORMATION, "该用户未关联角色！");
                return;
            }

            // 这次操作要取消或者增加的角色
            List<RolePermission> listRole = new LinkedList<>();
            // An empty listRole is not rejected here. When revoking it yields a message naming no
            // roles, and when granting the dialog gets no roles to choose from.
            List<String> listRoleId = new LinkedList<>();
            user.getListRp().forEach(role -> {
                if (role.isAssigned() == assign) {
                    listRole.add(role);
                    listRoleId.add(role.getId());
                }
            });
            // The function node selected at click time is both the target of the write and the
            // node queried again afterwards, so the button label follows the new state.
            TreeItem<FuncModule> func = treeFunc.getSelectionModel().getSelectedItem();

            if (assign) {
                String info = getAffectedUsers(assign, listRole, listRoleId);
                if (alert.alert(AlertType.CONFIRMATION, info)) {
                    // 更新数据库
                    model.unassignMenuViaRoles(user.getId(), func.getValue().getId(), listRoleId);
                    // 重新查询授权状态
                    queryAssign(func);
                }
            } else {
                // 选择要授权的角色
                PersonalFuncAssignDialog obj = of.create(PersonalFuncAssignDialog.class);
                obj.setRole(listRole);

                MxDialog dialog = df.create(obj, "授权");
                ButtonType btnType = dialog.launch();
                if (ButtonType.OK == btnType) {
                    // Only the roles the user picked in the dialog are granted and listed in the
                    // message, not every unassigned role.
                    List<RolePermission> listResult = obj.getResult();
                    List<String> listResultId = new LinkedList<>();
                    listResult.forEach(role -> {
                        listResultId.add(role.getId());
                    });
                    String info = getAffectedUsers(assign, listResult, listResultId);
                    if (alert.alert(AlertType.CONFIRMATION, info)) {
                        // 更新数据库
                        model.assignMenuViaRoles(user.getId(), func.getValue().getId(), listResultId);
                        // 重新查询授权状态
                        queryAssign(func);
                    }
                }
            }

        } catch (MException e) {
            logger.error("query affected users faild", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * Builds the confirmation text: the roles, the selected function's name and the users the
     * model reports as affected. The assign flag picks the revoke or add wording.
     */
    private String getAffectedUsers(boolean assign, List<RolePermission> listRole, List<String> listRoleId) throws MException {
        List<User> listUser = model.queryAffectedUsers(listRoleId);
        TreeItem<FuncModule> tree = treeFunc.getSelectionModel().getSelectedItem();
        StringBuilder buld = new StringBuilder(assign ? "本操作将取消 " : "本操作将增加 ");
        listRole.forEach(r -> {
            buld.append(r.getName()).append("(").append(r.getId()).append(")、");
        });
        // Removes the trailing separator. For roles R1(1) and R2(2) the text becomes
        // "R1(1)、R2(2)". With no roles the last character is a space, so nothing is removed.
        if (buld.length() - 1 == buld.lastIndexOf("、")) {
            buld.deleteCharAt(buld.length() - 1);
        }
        buld.append(" 的 ").append(tree.getValue().getName()).append(" 菜单权限，受影响的用户有 ");
        listUser.forEach(u -> {
            buld.append(u.getName()).append("(").append(u.getId()).append(")、");
        });
        if (buld.length() - 1 == buld.lastIndexOf("、")) {
            buld.deleteCharAt(buld.length() - 1);
        }

        return buld.toString();
    }

    /**
     * 查询选择的机构树
     *
     */
    private void selectParty(TreeItem<Party> item) {
        // A null selection, such as when refresh() clears the tree selection, is ignored.
        if (item == null) {
            return;
        }
        selectTreeParty = item;
        // 将机构树返回机构查询用户列表
        queryUser(item);
        // Users are loaded before the permission query because queryAssign returns early when
        // listCache is empty.
        queryAssign(treeFunc.getSelectionModel().getSelectedItem());
        // The filter is applied again after loading, so the current search text and checkbox still
        // apply to the new organization.
        mlist.update(listCache, pd);
        Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
    }

    /**
     * 查询用户
     *
     */
    private void queryUser(TreeItem<Party> item) {
        String partyId = item.getValue().getId();
        try {
            // 权限的用户ID
            List<String> listIds = new LinkedList<>();
            listIds.addAll(userMng.getUserIds(partyId));
            // 清除Items
            mlist.clear();
            listCache.clear();
            if (!listIds.isEmpty()) {
                // 将机构的权限的用户封装成对象
                List<User> listUsers = new LinkedList<>();
                listUsers.addAll(userMng.getUserList(listIds));
                listCache.addAll(listUsers);
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * 授权状态
     *
     * @param item
     */
    private void queryAssign(TreeItem<FuncModule> item) {
        // The refresh flag stops tree rebuilds in refresh() from starting a query for each
        // selection change in between.
        if (refresh || item == null) {
            return;
        }
        // The node is recorded even when there are no users, so refresh() can still select it
        // again.
        selectTreeFunc = item;
		// 获得功能树功能ID
        String funcId = item.getValue().getId();
        if (listCache.isEmpty()) {
            return;
        }
        try {
			// 获取用户权限并更新
            model.queryMenuPermision(funcId, listCache);
            tableUser.refresh();
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    @FXML
    public void refresh() {
        try {
            // Both trees are rebuilt from their sources. The refresh flag stays set while the
            // function tree is filled and its old selection is restored.
            TreeItem<Party> root = partyTree.refresh();
            treeParty.setRoot(root);
            root.setExpanded(true);
            refresh = true;
            model.getStatisticRoot(initRootFunc());
            treeFunc.getRoot().setExpanded(true);
            treeFunc.getSelectionModel().select(selectTreeFunc);
            refresh = false;
            // If the previous organization is the current user's own organization, the new root is
            // selected; otherwise the previously stored node is selected.
            boolean flag = partyMng.getUserParty().getId().equals(selectTreeParty.getValue().getId());
            // Clearing first makes the next select a real change, so selectParty runs and reloads
            // users even when the same node is chosen.
            treeParty.getSelectionModel().clearSelection();
            treeParty.getSelectionModel().select(flag ? root : selectTreeParty);
            tableUser.getSelectionModel().select(selectTableUser);
            tableUser.scrollTo(selectTableUser);
        } catch (MException e) {
            // The flag is reset on failure too; otherwise queryAssign would ignore every later
            // selection.
            refresh = false;
            alert.alert(AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }

    }

    /**
     * 修改菜单授权统计
     */
    @FXML
    public void add() {
        // lstnModel counts any model changes made while the dialog is open. After launch returns,
        // a nonzero count resets it and queries the state again for the function root.
        addPersonalFuncDialog obj = of.create(addPersonalFuncDialog.class);
        MxDialog dialog = df.create(obj, "修改菜单授权统计");
        dialog.launch();
        if (changed > 0) {
            changed = 0;
            queryAssign(treeFunc.getRoot());
        }

    }

    @FXML
    private void rightRefresh() {
        // Bound to a separate FXML handler and does the same as refresh().
        refresh();
    }

    // 复制表格内容
    @FXML
    private void copy() {
        // Copies the table contents together with the column headers.
        TableUtils.copyContentWithHead(tableUser);
    }

}

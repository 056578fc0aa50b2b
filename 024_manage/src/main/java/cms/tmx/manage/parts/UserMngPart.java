/*
 * Drives a JavaFX view that shows a party tree beside a table of the users belonging to the
 * selected party. Clicking a tree node loads that party's user ids, then the users, through the
 * user service. The users go into an unfiltered copy and a table-bound list, which is then sorted.
 * Each edit of the search field re-filters the copy by credit name or name. Add, update, enable,
 * disable and lock actions open dialogs or confirmations, then re-query the current party and
 * reselect the remembered user. Rights checks decide which buttons are guarded and which links
 * each row's operation cell shows.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.User;
import cms.tmx.entity.factory.UserFactory;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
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
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserMngPart extends MxPart {
    @FXML
    private TreeView<Party> treeParty;

    @FXML
    private TableView<User> tableUser;

    @FXML
    private TextField txtSearch;

    @FXML
    private TableColumn<String, String> index;

    @FXML
    private TableColumn<User, String> creator;

    @FXML
    private TableColumn<User, String> updater;

    @FXML
    private TableColumn<User, String> colOpera;

    @FXML
    private Button btnAdd;

    @FXML
    private Button btnQuery;

    @FXML
    private Button btnUserLock;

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
    private MxAlert mAlert;

    @Inject
    private ExecutorService exe;

    @Inject
    private IUiRightService model;

    @Inject
    private PartyFactory pFactory;

    /**
     * User to reselect and scroll to after a reload. It is set by a table click, by a new user
     * from add, and by a status link. A click on a different tree node clears it.
     */
    private User selectTableUser;
    /**
     * Party whose users are shown. It stays null until a tree node is clicked or afterTableRestore
     * runs, and while it is null refresh and refreshTable stop before querying.
     */
    private TreeItem<Party> selectTreeParty;
    /**
     * Its backing list is the table's item list, set in createTableView, so changes here show
     * directly in the table.
     */
    private MxList<User> mlist = new MxList<>();
    /**
     * Full, unfiltered user set of the current party, which is what the search filter is applied
     * to.
     */
    private List<User> filterList = new LinkedList<>();
    private static final Logger logger = LogManager.getLogger(UserMngPart.class);
    private static final String IS_ENABLE_USER = "是否启用该用户";
    private static final String IS_DISABLE_USER = "是否停用该用户";
    private static final String ALERT = "提示";

    /**
     * Matches when the trimmed search text is a substring of the credit name or the name. Empty
     * text matches every user, because contains("") is true. The match is case-sensitive.
     */
    private Predicate<User> pd = user -> {
        String idName = txtSearch.getText().trim();
        if (user.getUseCreditName().contains(idName) || user.getName().contains(idName)) {
            return true;
        }
        return false;
    };

    /**
     * Runs on every text change and rebuilds the visible list from the unfiltered copy, then
     * re-sorts the table.
     */
    private InvalidationListener searchListner = ob -> {
        mlist.filter(filterList, pd);
        tableUser.sort();
    };

    /**
     * OperaCell reads these flags only in its constructor, so a cell built before checkRights runs
     * keeps the default false and shows neither link.
     */
    private boolean settingFlag = false;
    private boolean statusFlag = false;

    @FXML
    public void initialize() {
        // The placeholder root is set on the tree right away on the FX thread; the background task
        // later fills its value and children.
        TreeItem<Party> root = initRoot();
        // Loading the party tree and the first users run on the executor so initialize returns
        // without waiting; the tree and table updates are posted to the FX thread.
        exe.execute(() -> {
            // initTree must run first: loadUsers takes the id from the root's value, which
            // initTree has just copied from the party tree model.
            initTree(root);
            try {
                List<User> listUsers = loadUsers(root.getValue().getId());
                Platform.runLater(() -> showUsers(listUsers));
            } catch (MException e) {
                Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
                logger.error(e, e);
            }
        });
        bind();
        createTableView();
        checkRights();
    }

    /**
     * Selects tree row 0, the root, and records it as the current party so later refreshes have a
     * party id. It does not load users itself.
     */
    @Override
    protected void afterTableRestore() {
        treeParty.getSelectionModel().select(0);
        selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
    }
    
    private TreeItem<Party> initRoot() {
        TreeItem<Party> root = new TreeItem<>();
        Party party = pFactory.create();
        root.setValue(party);
        treeParty.setRoot(root);
        return root;
    }

    /**
     * Runs on the executor thread. It copies the model root's value into the placeholder and posts
     * the child items to the FX thread. The finally block posts a tree refresh on both success and
     * failure.
     */
    private void initTree(final TreeItem<Party> root) {
        try {
            root.getValue().update(partyTree.getRoot().getValue());
            List<TreeItem<Party>> children = partyTree.getRoot().getChildren();
            Platform.runLater(() -> root.getChildren().addAll(children));
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
        } finally {
            Platform.runLater(() -> treeParty.refresh());
        }
    }

    /**
     * statusFlag comes from the single enableUserControl check. settingFlag is true only when both
     * the six-right check and the updateUserControl check return true.
     */
    private void checkRights() {
        model.registerCheck(btnQuery, "queryUserControl");
        model.registerCheck(btnUserLock, "userLockControl");
        model.registerCheckAll(btnAdd, "addUserControl", "saveUserBasic");
        statusFlag = model.registerCheck("enableUserControl");
        settingFlag = model.registerCheck("saveUserBasic", "lookUserBasic", "updateUserRealtePostControl", "queryUserRealtePostControl", "saveUserControl", "lookUserControl");
        settingFlag = settingFlag && model.registerCheck("updateUserControl");
    }

    private void bind() {
        txtSearch.textProperty().addListener(searchListner);
        // The search field stays disabled while no tree node is selected.
        txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
                return true;
            } else {
                return false;
            }
        }, treeParty.getSelectionModel().selectedItemProperty()));

        // A reload happens only when the selection differs from the recorded party. Re-clicking
        // the same node, or clicking where nothing is selected, does not query again.
        treeParty.setOnMouseClicked(event -> {
            if (treeParty.getSelectionModel().getSelectedItem() != null && selectTreeParty != treeParty.getSelectionModel().getSelectedItem()) {
                selectTableUser = null;
                onItemClicked(treeParty.getSelectionModel().getSelectedItem());
                return;
            }
        });
        
        tableUser.setOnMouseClicked(event -> {
            if (tableUser.getSelectionModel().getSelectedItem() != null) {
                selectTableUser = tableUser.getSelectionModel().getSelectedItem();
            }
        });
    }

    private void createTableView() {
        addViwer(tableUser);
        tableUser.setPlaceholder(new Label());
        TableUtils.initValueFactory(tableUser);
        // Creator and updater cells show a name that userMng looks up from the stored user id.
        creator.setCellValueFactory(data -> userMng.getUserName(data.getValue().getCreator()));
        updater.setCellValueFactory(data -> userMng.getUserName(data.getValue().getUpdater()));
        colOpera.setCellFactory(data -> new OperaCell(stage, tableUser));
        tableUser.setItems(mlist.getList());
    }

    private void onItemClicked(final TreeItem<Party> item) {
        selectTreeParty = item;
        query(selectTreeParty.getValue().getId());
    }

    private void query(final String partyId) {
        try {
            showUsers(loadUsers(partyId));
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Throws MException from either service call. When the party has no user ids, the second call
     * is skipped and an empty list is returned.
     */
    private List<User> loadUsers(final String partyId) throws MException {
        List<String> listIds = new LinkedList<>();
        listIds.addAll(userMng.getUserIds(partyId));
        List<User> listUsers = new LinkedList<>();
        if (!listIds.isEmpty()) {
            listUsers.addAll(userMng.getUserList(listIds));
        }
        return listUsers;
    }

    /**
     * On an empty result both lists are cleared and nothing is sorted. Otherwise the copy is
     * replaced, and filterList and pd are handed to mlist.update so the current search text is
     * applied. The table-bound list is then sorted by User's own compareTo.
     */
    private void showUsers(List<User> listUsers) {
        if (listUsers.isEmpty()) {
            mlist.clear();
            filterList.clear();
            return;
        }
        filterList.clear();
        filterList.addAll(listUsers);
        mlist.setAll(filterList);
        mlist.update(filterList, pd);
        Collections.sort(mlist.getList(), (User o1, User o2) -> o1.compareTo(o2));
    }

    /**
     * Rebuilds the tree from the model and replaces the root. If the recorded party has the same
     * id as the service's user party, the new root is selected; otherwise the recorded TreeItem
     * object is selected. Users are then re-queried by the recorded id, and the remembered user is
     * reselected.
     */
    @FXML
    public void refresh() {
        try {
            TreeItem<Party> root = partyTree.refresh();
            treeParty.setRoot(root);
            root.setExpanded(true);
            if (selectTreeParty == null) {
                return;
            }
            if (partyMng.getUserParty().getId().equals(selectTreeParty.getValue().getId())) {
                treeParty.getSelectionModel().select(root);
            } else {
                treeParty.getSelectionModel().select(selectTreeParty);
            }
            query(selectTreeParty.getValue().getId());
            tableUser.getSelectionModel().select(selectTableUser);
            tableUser.scrollTo(selectTableUser);
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Reloads only the user table of the recorded party, keeping the tree as it is. It then
     * reselects and scrolls to the remembered user.
     */
    private void refreshTable() {
        if (selectTreeParty == null) {
            return;
        }
        query(selectTreeParty.getValue().getId());
        tableUser.getSelectionModel().select(selectTableUser);
        tableUser.scrollTo(selectTableUser);
    }

    /**
     * After the dialog closes, a non-empty new id means a user was created. Its detail is fetched
     * and remembered so refreshTable selects and scrolls to it.
     */
    @FXML
    public void add() {
        AddUserDialog obj = of.create(AddUserDialog.class);
        try {
            MxDialog dialog = df.create(obj, "新增用户");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            if (!obj.getNewUserId().isEmpty()) {
                String userId = obj.getNewUserId();
                selectTableUser = userMng.getUserDetail(userId);
                refreshTable();
            }
        } catch (Exception | MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Works on the table's current selection and does nothing when no row is selected. The user
     * with this fixed id is refused with an error alert. The table is reloaded after the dialog
     * closes, whichever way it was closed.
     */
    public void update() {
        UpdateUserDialog obj = of.create(UpdateUserDialog.class);
        User user = tableUser.getSelectionModel().getSelectedItem();
        if (user == null) return;
        if ("U0000000001".equals(user.getId())) {
            mAlert.alert(Alert.AlertType.ERROR, "无修改权限");
            return;
        }
        // The dialog edits a copy, so cancelling leaves the row's User object unchanged.
        // from UserFactory, with the credit type/status nodes that update copies and the dialog checks
        User userSet = of.create(UserFactory.class).create();
        userSet.update(user);
        obj.setUser(userSet);
        try {
            MxDialog dialog = df.create(obj, "修改用户");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            refreshTable();
        } catch (Exception e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * The confirmation alert returns true only when the user accepts. The service then receives
     * true together with the currently selected user.
     */
    public void enable() {
        try {
            if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_USER, ALERT)) {
                userMng.enableUser(true, tableUser.getSelectionModel().getSelectedItem());
                refreshTable();
            }
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Same flow as enable, but passes false. The fixed-id user is refused before any confirmation
     * is shown.
     */
    public void disable() {
        try {
            if ("U0000000001".equals(tableUser.getSelectionModel().getSelectedItem().getId())) {
                mAlert.alert(Alert.AlertType.ERROR, "无修改权限");
                return;
            }
            if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_USER, ALERT)) {
                userMng.enableUser(false, tableUser.getSelectionModel().getSelectedItem());
                refreshTable();
            }
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Errors here are only logged and show no alert. The OK button stays disabled while the
     * dialog's save property is false.
     */
    @FXML
    public void userLock() {
        UserLockDialog obj = of.create(UserLockDialog.class);
        if (obj == null) return;
        try {
            MxDialog dialog = df.create(obj, "用户锁定");
            dialog.setBtnText(ButtonType.OK, "保存");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            Button btnOK = dialog.getButton(ButtonType.OK);
            if (btnOK != null) {
                btnOK.disableProperty().bind(obj.saveProperty().not());
            }
            dialog.launch();
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    @FXML
    private void rightRefresh() {
        refresh();
    }

    /**
     * Copies the table content, including the header row, through TableUtils.
     */
    @FXML
    private void copy() {
        TableUtils.copyContentWithHead(tableUser);
    }

    /**
     * Graphic-only cell that holds a setting link and a status link in an HBox. Each link is added
     * only when its rights flag was true when the cell was built.
     */
    private class OperaCell extends TableCell<User, String> {
        final Label updateLab = new Label("设置");
        final HBox paddedLabel = new HBox();
        final Label statusLab = new Label("无");

        OperaCell(Stage stage, final TableView table) {
            paddedLabel.setSpacing(20);
            updateLab.setStyle("-fx-cursor:hand;");
            statusLab.setStyle("-fx-cursor:hand;");
            updateLab.getStyleClass().add("text-blue");
            statusLab.getStyleClass().add("text-blue");
            if (settingFlag) {
                paddedLabel.getChildren().add(updateLab);
                HBox.setMargin(updateLab, new Insets(0, 0, 0, 15));
            }
            if (statusFlag) {
                paddedLabel.getChildren().add(statusLab);
            }
            // The row is selected first because update() reads the table's selection, not this
            // cell's item.
            updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    table.getSelectionModel().select(getTableRow().getIndex());
                    update();
                }
            });

            // Selects the row and remembers its user so refreshTable reselects it. When the status
            // value equals the literal in the check, enable() runs; any other value leads to
            // disable(). The label text is switched before the confirmation is answered.
            statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    table.getSelectionModel().select(getTableRow().getIndex());
                    if (getTableRow().getItem() instanceof User) {
                        User r = getTableRow().getItem();
                        selectTableUser = r;
                        if ("停用".equals(r.getStatus().getValue())) {
                            statusLab.setText("启用");
                            enable();
                        } else {
                            statusLab.setText("停用");
                            disable();
                        }
                    }
                }
            });
        }

        /**
         * Cells are reused across rows, so the status label text is recomputed from the current
         * row's status each time. Empty cells drop the graphic so blank rows show no links.
         */
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (getTableRow() != null && getTableRow().getItem() instanceof User) {
                    User r = getTableRow().getItem();
                    if ("停用".equals(r.getStatus().getValue())) {
                        statusLab.setText("启用");
                    } else {
                        statusLab.setText("停用");
                    }
                }
                setGraphic(paddedLabel);
            } else {
                setGraphic(null);
            }
        }
    }
}

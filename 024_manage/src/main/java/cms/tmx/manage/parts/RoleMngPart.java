/*
 * JavaFX controller for a role-management screen: a party tree on the left and a table of that
 * party's roles, narrowed by a name search box. initialize installs a placeholder tree root, loads
 * the party tree and the root party's roles on the injected executor, and hands the table update
 * to the FX thread through Platform.runLater. Clicking a tree node reloads the roles of that party
 * into filterList, which is copied into mlist and filtered by pd; the table displays mlist's list
 * directly. The operation column and the dialog methods change roles and then call refreshTable,
 * which re-queries the current party and reselects the remembered role. exportExcel writes one
 * spreadsheet row for each role and each of its granted menus, over three menu levels.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.factory.RoleFactory;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.Party;
import cms.tmx.entity.Role;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.FuncMngServiceImpl;
import cms.tmx.manage.models.FuncTreeModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IRightService;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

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

public class RoleMngPart extends MxPart {

    // 机构树框
    @FXML
    private TreeView<Party> treeParty;

    @FXML
    private TableView<Role> tableRole;

    @FXML
    private TextField txtSearch;

    @FXML
    private TableColumn<String, String> index;

    @FXML
    private TableColumn<Role, String> partyId;

    @FXML
    private TableColumn<Role, String> postName;

    @FXML
    private TableColumn<Role, String> des;

    /**
     * OperaCell ignores this column's String value and builds its links from the row's Role
     * instead.
     */
    @FXML
    private TableColumn<Role, String> colOpera;

    /**
     * Bound to roleTypeProperty in createTableView; the raw value "0" marks an ordinary role and
     * "1" a public role throughout this class.
     */
    @FXML
    private TableColumn<Role, MxNode> roleType;

    @FXML
    private Button btnAdd;

    @FXML
    private Button btnQuery;

    @FXML
    private Button btnPublicAdd;

    @Inject
    private PartyTreeModel partyTree;

    @Inject
    private PartyMngServiceImpl partyMng;

    @Inject
    private RoleMngServiceImpl roleMng;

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

    @FXML
    private TableColumn<Role, String> creator;

    @FXML
    private TableColumn<Role, String> updater;

    @Inject
    private UserMngServiceImpl userMng;

    @Inject
    private PartyFactory pFactory;

    @Inject
    private RoleFactory rf;

    /**
     * Role to reselect after a reload: the clicked row, a newly created role, or the row whose
     * status link was pressed. It is cleared when another party node is clicked.
     */
    private Role selectTableRole;

    /**
     * Party whose roles are shown. It stays null until a node is clicked or afterTableRestore
     * runs, and refresh and refreshTable do nothing to the table while it is null.
     */
    private TreeItem<Party> selectTreeParty;

    /**
     * Backs the table items. It holds the subset of filterList that passes pd.
     */
    private MxList<Role> mlist = new MxList<Role>();

    /**
     * Unfiltered roles of the current party. Each search change re-filters from this list, so
     * deleting search text brings rows back without a new query.
     */
    private List<Role> filterList = new LinkedList<Role>();

    private static final Logger logger = LogManager.getLogger(RoleMngPart.class);

    private static final String IS_ENABLE_ROLE = "是否启用该角色";

    private static final String IS_DISABLE_ROLE = "是否停用该角色";

    private static final String ALERT = "提示";

    /**
     * Keeps roles whose name contains the trimmed search text. Empty text keeps every role, since
     * contains("") is true; "adm" keeps "sysadmin" but not "Admin", because the match is
     * case-sensitive.
     */
    private Predicate<Role> pd = (r) -> {
        String name = txtSearch.getText().trim();
        if (r.getName().contains(name)) {
            return true;
        }
        return false;
    };

    /**
     * Runs on every change of the search text: it re-filters filterList into mlist, then reapplies
     * the table's column sort order.
     */
    private InvalidationListener roleModel = (ob) -> {
        mlist.update(filterList, pd);
        tableRole.sort();
    };

    /**
     * Set by checkRights and read by OperaCell.updateItem: settingFlag shows the setting link and
     * statusFlag the enable/disable link on ordinary roles.
     */
    private boolean settingFlag = false;
    private boolean statusFlag = false;

    /**
     * Same two flags for public roles, which need their own set of right codes.
     */
    private boolean publicSettingFlag = false;
    private boolean publicStatusFlag = false;

    @Inject
    private IRightService irs;

    @Inject
    private PostMngServiceImpl postMng;

    @Inject
    private FuncMngServiceImpl funcMng;

    @Inject
    private FuncTreeModel funcTree;

    /**
     * Called by the FXML loader after injection. The root must be created here on the FX thread,
     * because the background task reads its id. bind, createTableView and checkRights run at once
     * and do not wait for the load.
     */
    @FXML
    public void initialize() {
        TreeItem<Party> root = initRoot();
        exe.execute(() -> {
            initTree(root);
            // The tree and the first roles are loaded on the executor thread and only the table
            // update is handed to the FX thread; the table and search bindings below are set up
            // without waiting for it.
            try {
                // Read after initTree has copied the real root party into this value. If the tree
                // load failed, the factory-made party's id is used instead.
                List<Role> roles = loadRoles(root.getValue().getId());
                Platform.runLater(() -> showRoles(roles));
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
     * Runs on the executor thread. The finally block posts a tree refresh whether or not the load
     * succeeded, so the view repaints even after an error alert.
     */
    private void initTree(TreeItem<Party> root) {
        try {
            // The party data is copied into the existing value rather than replacing the TreeItem,
            // so the root already installed on treeParty keeps its identity.
            root.getValue().update(partyTree.getRoot().getValue());
            List<TreeItem<Party>> children = partyTree.getRoot().getChildren();
            // Child items are attached on the FX thread, because a TreeView that is already shown
            // must only be changed there.
            Platform.runLater(() -> root.getChildren().addAll(children));
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
        } finally {
            Platform.runLater(() -> {
                treeParty.refresh();
            });
        }
    }

    /**
     * Installs a placeholder root holding an empty party from the factory, so the tree has a root
     * before loading finishes. initTree fills in its data later.
     */
    private TreeItem<Party> initRoot() {
        TreeItem<Party> root = new TreeItem<>();
        Party party = pFactory.create();
        root.setValue(party);
        treeParty.setRoot(root);
        return root;
    }

    /**
     * Buttons are handed to registerCheck and registerCheckAll with their right codes. The
     * array-only overload returns a boolean, which is stored in the four flags that OperaCell
     * reads. The setting flags require both the group check and the separate update-right check,
     * combined with &&.
     */
    private void checkRights() {
        model.registerCheck(btnQuery, new String[] { "queryRoleControl" });

        model.registerCheckAll(btnAdd,
                new String[] { "addRoleControl", "saveRoleBasic" });
        model.registerCheckAll(btnPublicAdd,
                new String[] { "addPublicRoleControl", "savePublicRoleBasic" });

        // 停启用权限
        statusFlag = model.registerCheck(new String[] { "enableRoleControl" });
        // 就是角色设置部分功能验证
        settingFlag = model.registerCheck(new String[] { "saveRoleBasic", "lookRoleBasic",
                "updateAssignRoleControl", "queryAssignRoleControl",
                "updateAssignRoleSuperControl", "queryAssignRoleSuperControl" });
        // 对修改按钮单独处理
        settingFlag = settingFlag
                && model.registerCheck(new String[] { "updateRoleControl" });

        // 公有角色
        // 停启用权限
        publicStatusFlag = model
                .registerCheck(new String[] { "enablePublicRoleControl" });
        // 就是角色设置部分功能验证
        publicSettingFlag = model
                .registerCheck(new String[] { "savePublicRoleBasic", "lookPublicRoleBasic",
                        "updateAssignRoleControl", "queryAssignRoleControl",
                        "updateAssignRoleSuperControl", "queryAssignRoleSuperControl" });
        // 对修改按钮单独处理
        publicSettingFlag = publicSettingFlag
                && model.registerCheck(new String[] { "updatePublicRoleControl" });
    }

    /**
     * Selects row 0, the tree root, and records it as the current party. After this, refresh and
     * refreshTable have a party to query, and a click on the root does not query again.
     */
    @Override
    protected void afterTableRestore() {
        // restore treeParty selection
        treeParty.getSelectionModel().select(0);
        selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
    }

    /**
     * Wires the search box, the tree click and the table click. The search field is disabled while
     * no tree item is selected.
     */
    private void bind() {
        txtSearch.textProperty().addListener(roleModel);
        txtSearch.disableProperty()
                .bind(Bindings.createBooleanBinding(() -> {
                    if (treeParty.getSelectionModel().selectedItemProperty().isNull()
                            .getValue()) {
                        return true;
                    }
                    return false;
                }, treeParty.getSelectionModel().selectedItemProperty()));
        treeParty.setOnMouseClicked(event -> {
            // 再次点击同一节点时不重新查询
            if (treeParty.getSelectionModel().getSelectedItem() == null) {
                return;
            }
            if (selectTreeParty == treeParty.getSelectionModel().getSelectedItem()) {
                return;
            }
            // The remembered role belongs to the previous party, so it is dropped before the new
            // query.
            selectTableRole = null;
            onItemClicked(treeParty.getSelectionModel().getSelectedItem());
        });
        tableRole.setOnMouseClicked(event -> {
            if (tableRole.getSelectionModel().getSelectedItem() == null) {
                return;
            }
            // Remembers the clicked role so that refreshTable can reselect it after a reload.
            selectTableRole = tableRole.getSelectionModel().getSelectedItem();
        });
    }

    /**
     * Configures cell factories, then binds the table items to mlist's list, so later changes to
     * mlist appear without calling setItems again.
     */
    private void createTableView() {
        addViwer(tableRole);
        tableRole.setPlaceholder(new Label());
        TableUtils.initValueFactory(tableRole);
        // Resolves the role's party through partyTree. When the party is missing, the whole tree
        // is refreshed once and the lookup is tried again, so rendering a row can trigger a
        // service call.
        partyId.setCellValueFactory((TableColumn.CellDataFeatures<Role, String> cellData) -> {
            String partyId = cellData.getValue().getPartyId();
            Party party = partyTree.getParty(partyId);
            // 机构不在树中时先刷新机构树再取
            if (party == null) {
                try {
                    partyTree.refresh();
                    party = partyTree.getParty(partyId);
                } catch (MException e) {
                    logger.error("refresh party error", e);
                }
            }
            SimpleStringProperty flage = new SimpleStringProperty("");
            // Only ordinary roles (raw type "0") show a party name; public roles and unresolved
            // parties show an empty string. The name is also stored on the Role, and exportExcel's
            // "所属机构" column reads it from there.
            if (party != null && "0".equals(cellData.getValue().getRoleType().getRaw())) {
                flage.set(party.getName());
                cellData.getValue().setPartyName(flage.get());
            }
            return flage;
        });

        roleType.setCellValueFactory(cellData -> cellData.getValue().roleTypeProperty());

        // AutoTableCell shows the description as text and adds a tooltip when the description is
        // not empty.
        des.setCellFactory(new Callback<TableColumn<Role, String>, TableCell<Role, String>>() {
            @Override
            public TableCell<Role, String> call(TableColumn<Role, String> param) {
                return new AutoTableCell<>();
            }
        });

        // Names come from userMng. loadRoles passes every creator and updater id to
        // queryUserNameMap before the rows are shown.
        creator.setCellValueFactory(cellData -> userMng
                .getUserName(cellData.getValue().getCreator()));

        updater.setCellValueFactory(cellData -> userMng
                .getUserName(cellData.getValue().getUpdater()));

        postName.setCellValueFactory(cellData -> {
            return cellData.getValue().postNameProperty();
        });
        // The tooltip repeats the post name of the row's role; rows without a value get no tooltip
        // text.
        postName.setCellFactory(
                column -> new TooltipTableCell<Role, String>() {
                    @Override
                    public String tooltip() {
                        return getValue() == null ? null : getValue().getPostName();
                    }
                });
        // Each cell gets its own OperaCell, which holds the setting and status labels for one row.
        colOpera.setCellFactory(
                new Callback<TableColumn<Role, String>, TableCell<Role, String>>() {
                    @Override
                    public TableCell<Role, String> call(TableColumn<Role, String> partyCol) {
                        return new OperaCell(stage, tableRole);
                    }
                });

        tableRole.setItems(mlist.getList());
    }

    /**
     * 选中树节点后, 查询该机构角色信息.
     * 
     * @param item 选中树Item
     */
    private void onItemClicked(TreeItem<Party> item) {
        // Queries synchronously on the FX thread, unlike the background load in initialize.
        selectTreeParty = item;
        query(selectTreeParty.getValue().getId());
    }

    /**
     * Loads the roles and shows them on the calling thread. On failure the table keeps its old
     * rows, and the error is shown through runLater.
     */
    private void query(String partyId) {
        try {
            showRoles(loadRoles(partyId));
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e, e);
        }
    }

    /**
     * Collects two ids per role, creator and updater, without removing duplicates. For example, 3
     * roles give 6 ids, and queryUserNameMap receives all of them so the creator and updater
     * columns can resolve names.
     */
    private List<Role> loadRoles(String partyId) throws MException {
        List<Role> listPost = roleMng.getRoleListByParty(partyId);
        List<String> listIds = new LinkedList<String>();
        listPost.forEach((i) -> {
            listIds.add(i.getCreator());
            listIds.add(i.getUpdater());
        });
        userMng.queryUserNameMap(listIds);
        return listPost;
    }

    /**
     * Must run on the FX thread because it changes the table's items. filterList is replaced, then
     * mlist is filled and filtered by the current search text. It is sorted by Role.compareTo as a
     * base order, and finally the user's column sort is reapplied.
     */
    private void showRoles(List<Role> listPost) {
        filterList.clear();
        filterList.addAll(listPost);
        mlist.setAll(filterList);
        mlist.update(filterList, pd);
        Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
        tableRole.sort();
    }

    /**
     * Rebuilds the party tree from partyTree.refresh and replaces the tree root. If a party was
     * selected, the new root is selected when that party is the user's own party; otherwise the
     * previously held TreeItem is selected. The roles are then reloaded and the remembered role is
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
            treeParty.getSelectionModel().select(
                    partyMng.getUserParty().getId().equals(selectTreeParty.getValue().getId())
                            ? root : selectTreeParty);
            query(selectTreeParty.getValue().getId());
            tableRole.getSelectionModel().select(selectTableRole);
            tableRole.scrollTo(selectTableRole);
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Reloads the current party's roles and reselects selectTableRole in the reloaded items. The
     * add, update, enable and disable actions all rely on this.
     */
    private void refreshTable() {
        if (selectTreeParty == null) {
            return;
        }
        query(selectTreeParty.getValue().getId());
        tableRole.getSelectionModel().select(selectTableRole);
        tableRole.scrollTo(selectTableRole);
    }

    /**
     * The new role's party is the selected tree node, or the root when nothing is selected. The
     * cancel button is hidden, leaving the dialog's own buttons.
     */
    @SuppressWarnings("unchecked")
    public void add() {
        AddRoleDialog obj = of.create(AddRoleDialog.class);
        TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
        obj.setParty(treeItem == null ? treeParty.getRoot().getValue()
                : treeItem.getValue());
        try {
            MxDialog dialog = df.create(obj, "新增角色");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            // After launch returns, a non-empty getNewRoleId means a role was saved. Its details
            // are loaded so that the new row is selected after the reload.
            if (!obj.getNewRoleId().isEmpty()) {
                selectTableRole = roleMng.getRoleDetail(obj.getNewRoleId());
                refreshTable();
            }
        } catch (Exception | MException e) {
            logger.error(e, e);
        }
    }

    /**
     * Same flow as add, using the public-role dialog.
     */
    @SuppressWarnings("unchecked")
    public void addPublicRole() {
        AddPublicRoleDialog obj = of.create(AddPublicRoleDialog.class);
        TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
        obj.setParty(treeItem == null ? treeParty.getRoot().getValue()
                : treeItem.getValue());
        try {
            MxDialog dialog = df.create(obj, "新增公有角色");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            if (!obj.getNewRoleId().isEmpty()) {
                selectTableRole = roleMng.getRoleDetail(obj.getNewRoleId());
                refreshTable();
            }
        } catch (Exception | MException e) {
            logger.error(e, e);
        }
    }

    /**
     * Picks the dialog by raw role type: "0" opens the ordinary dialog, "1" the public one, and
     * any other value does nothing. The dialog gets a new Role from rf, filled through
     * update(selectTableRole), instead of the table's own row object. The table is reloaded after
     * either dialog.
     */
    @SuppressWarnings("unchecked")
    public void update() {
        selectTableRole = tableRole.getSelectionModel().getSelectedItem();
        if (selectTableRole == null) {
            return;
        }
        try {
            if (selectTableRole.getRoleType().getRaw().equals("0")) {
                UpdateRoleDialog obj = of.create(UpdateRoleDialog.class);
                Role roleSet = rf.create();
                roleSet.update(selectTableRole);
                obj.setRoleUpdate(roleSet);
                MxDialog dialog = df.create(obj, "修改角色");
                dialog.setBtnText(ButtonType.CANCEL, "关闭");
                dialog.getButton(ButtonType.CANCEL).setVisible(false);
                dialog.launch();
                refreshTable();
            } else if (selectTableRole.getRoleType().getRaw().equals("1")) {
                UpdatePublicRoleDialog obj = of.create(UpdatePublicRoleDialog.class);
                Role roleSet = rf.create();
                roleSet.update(selectTableRole);
                obj.setRoleUpdate(roleSet);
                MxDialog dialog = df.create(obj, "修改角色");
                dialog.setBtnText(ButtonType.CANCEL, "关闭");
                dialog.getButton(ButtonType.CANCEL).setVisible(false);
                dialog.launch();
                refreshTable();
            }
        } catch (Exception e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Runs only when the user confirms. The role is enabled, the table reloaded, and the event is
     * built from the selection after the reload, which refreshTable has set back to
     * selectTableRole.
     */
    public void enable() {
        if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_ROLE, ALERT)) {
            try {
                roleMng.enableRole(tableRole.getSelectionModel().getSelectedItem(), true);
                refreshTable();
                sendMsgToWeb(tableRole.getSelectionModel().getSelectedItem());
            } catch (MException e) {
                mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
                logger.error(e, e);
            }
        }
    }

    /**
     * Mirror of enable, passing false to enableRole.
     */
    public void disable() {
        if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_ROLE, ALERT)) {
            try {
                roleMng.enableRole(tableRole.getSelectionModel().getSelectedItem(), false);
                refreshTable();
                sendMsgToWeb(tableRole.getSelectionModel().getSelectedItem());
            } catch (MException e) {
                mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
                logger.error(e, e);
            }
        }
    }

    /**
     * 发送停启用消息，给web端，刷数据
     */
    private void sendMsgToWeb(Role role) {
        // A role with an empty id posts nothing. Otherwise a REFRESH_WEB_CACHE event carries type
        // "role" and the role id.
        if (StringUtils.isEmpty(role.getId())) {
            return;
        } else {
            MEvent event = new MEvent();
            event.put("type", "role");
            event.put("id", role.getId());
            es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
        }
    }

    @FXML
    private void rightRefresh() {
        refresh();
    }

    @FXML
    private void copy() {
        // Copies the table content, including the column headers, through TableUtils.
        TableUtils.copyContentWithHead(tableRole);
    }

    /**
     * Header cells are grey. Data rows are coloured by menu level: yellow for level 1, rose for
     * level 2 and tan for level 3.
     */
    @FXML
    private void exportExcel() {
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

        String[] head = new String[] { "角色代码", "角色名称", "所属机构", "角色状态", "角色类型", "菜单ID", "菜单名称", "菜单层级", "父级菜单ID", "分类" };

        for (int j = 0; j < head.length; j++) {
            HSSFCell cell = row.createCell(j);
            cell.setCellValue(head[j]);
            cell.setCellStyle(cellStyle);
        }

        Map<String, List<FuncModule>> mapFunc = new HashMap<String, List<FuncModule>>();
        try {
            // Menus visible to the current user's post are grouped by parent id, so each list
            // holds one menu's direct children.
            List<FuncModule> funcModules = irs.getFuncListByUserPost(postMng.getUserPost().getId());
            for (FuncModule func : funcModules) {
                List<FuncModule> list = mapFunc.get(func.getParentId());
                if (list == null) {
                    list = new LinkedList<FuncModule>();
                    mapFunc.put(func.getParentId(), list);
                }
                list.add(func);
            }
            for (List<FuncModule> list : mapFunc.values()) {
                // Subtracting sort values orders each child list in ascending sort order.
                Collections.sort(list, (o1, o2) -> o1.getSort() - o2.getSort());
            }

            // Iterates the table's items, so the export covers only the roles that pass the
            // current search filter.
            for (Role role : tableRole.getItems()) {
                // The party column's value factory also stores the party name on the role, so it
                // is run for every exported role and not only for rendered rows.
                partyId.getCellData(role);
                // The ids granted to the role are put into a map that is used as a set, so each
                // menu check is a key lookup.
                List<String> choiceList = funcMng.getFuncByRole(role.getId());
                Map<String, String> mapCheck = new HashMap<String, String>();
                for (String id : choiceList) {
                    mapCheck.put(id, id);
                }

                // Walks three levels down from the children of "F00000". A row is written only for
                // granted menus, but the walk still descends below menus that are not granted.
                // When "F00000" has no children, no data rows are written for any role.
                List<FuncModule> listFunc1 = mapFunc.get("F00000");
                if (listFunc1 != null) {
                    for (FuncModule func1 : listFunc1) {
                        if (mapCheck.containsKey(func1.getId())) {
                            createCell(spreadsheet, cellStyleOne, head, role, func1, "1");
                        }
                        List<FuncModule> listFunc2 = mapFunc.get(func1.getId());
                        if (listFunc2 == null) {
                            continue;
                        } else {
                            for (FuncModule func2 : listFunc2) {
                                if (mapCheck.containsKey(func2.getId())) {
                                    createCell(spreadsheet, cellStyleTwo, head, role, func2, "2");
                                }
                                List<FuncModule> listFunc3 = mapFunc.get(func2.getId());
                                if (listFunc3 == null) {
                                    continue;
                                } else {
                                    for (FuncModule func3 : listFunc3) {
                                        if (mapCheck.containsKey(func3.getId())) {
                                            createCell(spreadsheet, cellStyleThree, head, role, func3, "3");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // All columns get a default width of 18 characters.
            for (int j = 0; j < head.length; j++) {
                spreadsheet.setDefaultColumnWidth(18);
            }

            FileChooser chooser = new FileChooser();

            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("excel files (*.xls)",
                    new String[] { "*.xls" });
            chooser.getExtensionFilters().add(filter);
            chooser.setInitialFileName("角色功能菜单");
            // Cancelling the dialog returns null, and the workbook is then closed without writing
            // a file.
            File file = chooser.showSaveDialog(null);
            //将该工作簿写入到本地

            if (file != null) {
                FileOutputStream out = new FileOutputStream(file);

                workbook.write(out);

                workbook.close();
                out.close();
            } else {
                workbook.close();
            }

        } catch (Exception e) {
            logger.error(e, e);
        } catch (MException e) {
            logger.error(e, e);
        }
    }

    /**
     * Appends one row after the sheet's last row; the header is row 0, so the first data row is 1.
     * Each cell value is chosen by matching the header text, so renaming an entry in head also
     * needs the matching branch changed here. floor holds the menu level, "1" to "3".
     */
    private void createCell(HSSFSheet spreadsheet, HSSFCellStyle cellStyleOne, String[] head, Role role,
            FuncModule func, String floor) {
        int last = spreadsheet.getLastRowNum();
        last++;
        HSSFRow row = spreadsheet.createRow(last);
        for (int j = 0; j < head.length; j++) {
            HSSFCell cell = row.createCell(j);
            if (head[j].equals("角色代码")) {
                cell.setCellValue(role.getId());
            } else if (head[j].equals("角色名称")) {
                cell.setCellValue(role.getName());
            } else if (head[j].equals("所属机构")) {
                cell.setCellValue(role.getPartyName());
            } else if (head[j].equals("角色状态")) {
                cell.setCellValue(role.getStatus().getValue());
            } else if (head[j].equals("角色类型")) {
                cell.setCellValue(role.getRoleType().getValue());
            } else if (head[j].equals("菜单ID")) {
                cell.setCellValue(func.getId());
            } else if (head[j].equals("菜单名称")) {
                cell.setCellValue(func.getName());
            } else if (head[j].equals("菜单层级")) {
                cell.setCellValue(floor);
            } else if (head[j].equals("父级菜单ID")) {
                cell.setCellValue(func.getParentId());
            } else if (head[j].equals("分类")) {
                cell.setCellValue(func.getModuleType().getValue());
            }
            cell.setCellStyle(cellStyleOne);
        }
    }

    /**
     * Operation cell holding two clickable labels, "设置" (setting) and the status toggle. They are
     * created once per cell and reused as the cell moves between rows.
     */
    private class OperaCell extends TableCell<Role, String> {
        final Label updateLab = new Label("设置");

        final HBox paddedLabel = new HBox();

        final Label statusLab = new Label("无");


        OperaCell(final Stage stage, final TableView table) {
            paddedLabel.setSpacing(20);
            updateLab.setStyle("-fx-cursor:hand;");
            statusLab.setStyle("-fx-cursor:hand;");
            updateLab.getStyleClass().add("text-blue");
            statusLab.getStyleClass().add("text-blue");

            updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    // The row is selected first, because update reads the table's selected item.
                    table.getSelectionModel().select(getTableRow().getIndex());
                    update();
                }
            });

            statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent mouseEvent) {
                    table.getSelectionModel().select(getTableRow().getIndex());
                    // Records the row as selectTableRole, so the reload after enable or disable
                    // reselects it. The label names the action opposite the current status: a role
                    // whose status is "停用" (disabled) offers "启用" (enable), and any other status
                    // offers "停用".
                    if (getTableRow().getItem() instanceof Role) {
                        Role r = getTableRow().getItem();
                        selectTableRole = r;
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
         * Both labels are removed and added again on every update, so a reused cell does not keep
         * links from a previous row. Role types other than "0" and "1" get an empty box. When the
         * status link is shown, the setting label gets a 15-pixel left margin.
         */
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (getTableRow() != null) {
                    if (getTableRow().getItem() instanceof Role) {
                        Role r = getTableRow().getItem();
                        if ("停用".equals(r.getStatus().getValue())) {
                            statusLab.setText("启用");
                        } else {
                            statusLab.setText("停用");
                        }
                        paddedLabel.getChildren().remove(updateLab);
                        paddedLabel.getChildren().remove(statusLab);
                        if (r.getRoleType().getRaw().equals("0")) {
                            if (settingFlag) {
                                paddedLabel.getChildren().add(updateLab);
                            }
                            if (statusFlag) {
                                HBox.setMargin(updateLab, new Insets(0, 0, 0, 15.d));
                                paddedLabel.getChildren().add(statusLab);
                            }
                        } else if (r.getRoleType().getRaw().equals("1")) {
                            if (publicSettingFlag) {
                                paddedLabel.getChildren().add(updateLab);
                            }
                            if (publicStatusFlag) {
                                HBox.setMargin(updateLab, new Insets(0, 0, 0, 15.d));
                                paddedLabel.getChildren().add(statusLab);
                            }
                        }
                    }
                }
                setGraphic(paddedLabel);
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * Description cell. Empty cells clear the text, graphic and tooltip. A filled cell shows the
     * role's description, with a tooltip only when the description is not empty.
     */
    private class AutoTableCell<S, T> extends TableCell<Role, T> {
        Role role;

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
            } else {
                role = Role.class.cast(getTableRow().getItem());
                // With no Role on the row, the method returns after super.updateItem and leaves
                // the text and tooltip unchanged.
                if (role == null) {
                    return;
                }
                if (!role.getDes().isEmpty()) {
                    Tooltip tooltip = new Tooltip();
                    tooltip.setText(role.getDes());
                    setTooltip(tooltip);
                } else {
                    setTooltip(null);
                }
                setText(role.getDes());
            }
        }
    }
}

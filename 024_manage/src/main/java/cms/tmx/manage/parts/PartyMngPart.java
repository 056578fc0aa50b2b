/*
 * Backs a party-management screen in which a tree of parties drives a filterable table of the
 * selected party's list, with per-row actions to edit, enable or disable a party. initialize
 * installs an empty root at once, then loads the real tree and the full party list on the injected
 * executor and hands the UI changes back through Platform.runLater. Clicking a tree node calls
 * query, which replaces filterList and rebuilds mlist, the list the table shows, through the
 * search predicate pd. Add, edit and status actions end in refresh, which reloads the tree,
 * reselects, re-queries and posts a web-cache refresh event.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Party;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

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
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartyMngPart extends MxPart {
    @FXML
    private TreeView<Party> treeParty;
    @FXML
    private TableView<Party> tableParty;
    @FXML
    private TextField txtSearch;
    @FXML
    private TableColumn<String, String> index;
    @FXML
    private TableColumn<Party, String> parentId;
    @FXML
    private TableColumn<Party, String> desc;
    @FXML
    private TableColumn<Party, String> creator;
    @FXML
    private TableColumn<Party, String> updater;
    @FXML
    private TableColumn<Party, String> colOpera;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnQuery;

    @Inject
    private PartyMngServiceImpl partMng;
    @Inject
    private PartyTreeModel partyTree;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private MxAlert mAlert;
    @Inject
    private PartyFactory pf;
    @Inject
    private IUiRightService model;
    @Inject
    private PartyFactory pFactory;
    @Inject
    private UserMngServiceImpl userMng;
    @Inject
    private ExecutorService exe;

    /**
     * Remembered table row, set by a table click, a status action or add, and restored and
     * scrolled to by refresh; cleared when a different tree node is clicked.
     */
    private Party selectTableParty;
    /**
     * Tree node whose list is shown; the tree click handler compares it by identity, so clicking
     * the same node again does not re-query.
     */
    private TreeItem<Party> selectTreeParty;
    /**
     * mlist is what the table shows; filterList holds the unfiltered rows for the current node,
     * and mlist is rebuilt from it through pd on every search edit.
     */
    private MxList<Party> mlist = new MxList<>();
    private List<Party> filterList = new LinkedList<>();
    private TreeItem<Party> root;

    private static final Logger logger = LogManager.getLogger(PartyMngPart.class);
    private static final String IS_ENABLE_PARTY = "是否启用该机构";
    private static final String IS_DISABLE_PARTY = "是否停用该机构";
    private static final String ALERT = "提示";

    /**
     * Keeps a party when its name or full name contains the trimmed search text; an empty search
     * text keeps every party, since contains("") is always true.
     */
    private Predicate<Party> pd = inst -> {
        String idName = txtSearch.getText().trim();
        if (inst.getName().contains(idName) || inst.getFullName().contains(idName))
            return true;
        return false;
    };

    /**
     * Runs on every change of the search text; tableParty.sort() reapplies the table's current
     * sort order after the rows are replaced.
     */
    private InvalidationListener instModel = ob -> {
        /** 搜索机构表格 */
        mlist.update(filterList, pd);
        tableParty.sort();
    };

    /** 设置权限 */
    private boolean settingFlag = false;
    /** 状态改变权限 */
    private boolean statusFlag = false;

    @FXML
    public void initialize() {
        // The root exists before the background load starts, and the load fills this same TreeItem
        // instead of swapping roots.
        root = initRoot();
        // Runs off the FX thread; initTree and initPartyList post their UI changes with
        // Platform.runLater, so those changes run after initialize has returned.
        exe.execute(()->{
            initTree(root);
            initPartyList();
        });
        bind();
        createTableView();
        checkRights();
    }

    // 加载机构树
    private void initTree(TreeItem<Party> root) {
        try {
            // partyTree.getRoot() is read on the worker thread and may throw MException; only
            // copying into the tree happens on the FX thread.
            TreeItem<Party> loaded = partyTree.getRoot();
            Platform.runLater(() -> {
                // The placeholder root's Party is updated in place rather than replaced, so the
                // root TreeItem that afterTableRestore selects stays the same object.
                root.getValue().update(loaded.getValue());
                root.getChildren().addAll(loaded.getChildren());
            });
        } catch (MException e) {
            Platform.runLater(() -> {
                mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            });
            logger.error("加载机构树失败", e);
            return;
        } finally {
            // The refresh happens in finally, so it runs whether loading succeeded or failed,
            // after the children were added on the FX thread.
            Platform.runLater(() -> {
                treeParty.refresh();
            });
        }
    }

    /**
     * Builds a TreeItem holding a fresh Party from pFactory and installs it as the tree root so
     * the tree has a node before loading finishes.
     */
    private TreeItem<Party> initRoot(){
        TreeItem<Party> root = new TreeItem<>();
        Party party = pFactory.create();
        root.setValue(party);
        treeParty.setRoot(root);
        return root;
    }

    // 权限设置
    private void checkRights() {
        model.registerCheck(btnQuery, "queryPartyControl");
        model.registerCheckAll(btnAdd, "addPartyControl", "savePartyBasic");
        // Both flags are read in the OperaCell constructor, so they decide which action labels
        // each newly built cell holds.
        statusFlag = model.registerCheck("enablePartyControl");
        settingFlag = model.registerCheck("savePartyBasic", "lookPartyBasic", "savePartyControl", "lookPartyControl");
        // settingFlag stays true only if the first check passed and updatePartyControl also
        // passes; when the first check fails, the second is not called.
        settingFlag = !settingFlag ? settingFlag : model.registerCheck("updatePartyControl");
    }

    // 初始化机构列表
    private void initPartyList() {
        Platform.runLater(() -> {
            // Seeds the table with every party in the tree model's map before any node is clicked,
            // then filters and sorts the shown list with Party.compareTo.
            filterList.addAll(partyTree.getMap().values());
            mlist.addAll(filterList);
            mlist.update(filterList, pd);
            Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
        });
    }

    // 绑定
    private void bind() {
        MxNodeFactory.create("post_status", "1");
        txtSearch.textProperty().addListener(instModel);
        // The search field stays disabled while no tree node is selected.
        txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue())
                return true;
            else
                return false;
        }, treeParty.getSelectionModel().selectedItemProperty()));
        // 绑定机构树与表格
        treeParty.setOnMouseClicked(event -> {
            // Ignores clicks that select no node or the node already shown, so only a change of
            // node resets the remembered row and re-queries.
            if (treeParty.getSelectionModel().getSelectedItem() != null
                    && selectTreeParty != treeParty.getSelectionModel().getSelectedItem()) {
                selectTableParty = null;
                onItemClicked(treeParty.getSelectionModel().getSelectedItem());
            } else
                return;
        });
        // 表格点击赋值
        tableParty.setOnMouseClicked(event -> {
            // A click that selects no row keeps the previous remembered row instead of clearing
            // it.
            selectTableParty = tableParty.getSelectionModel().getSelectedItem() == null ? selectTableParty
                    : tableParty.getSelectionModel().getSelectedItem();
        });
    }

    @Override
    protected void afterTableRestore() {
        tableParty.setPlaceholder(new Label());
        // Selecting the root and recording it as the current node gives the click check and
        // refresh a starting node.
        treeParty.getSelectionModel().select(root);
        selectTreeParty = root;
    }

    // 创建表格
    private void createTableView() {
        this.addViwer(tableParty);
        TableUtils.initValueFactory(tableParty);

        // 上级机构名称
        parentId.setCellValueFactory(cellData -> {
            String parentId = cellData.getValue().getParentId();
            // Shows the parent's name, or an empty cell when partyTree has no party for that
            // parent id.
            if (partyTree.getParty(parentId) == null)
                return new SimpleStringProperty();
            return new SimpleStringProperty(partyTree.getParty(parentId).getName());
        });
        desc.setCellFactory(data -> new AutoTableCell<>());
        creator.setCellValueFactory(data -> {
            // query passes every creator and updater id to userMng.queryUserNameMap before the
            // rows change, and this column shows the name userMng returns for the id.
            return userMng.getUserName(data.getValue().getCreator());
        });
        updater.setCellValueFactory(data -> {
            return userMng.getUserName(data.getValue().getUpdater());
        });
        colOpera.setCellFactory(data -> {
            return new OperaCell(stage, tableParty);
        });
        tableParty.setItems(mlist.getList());
    }

    // 树节点单击事件
    private void onItemClicked(TreeItem<Party> item) {
        selectTreeParty = item;
        query(selectTreeParty.getValue().getId());
    }

    /**
     * Reads the description from the row's Party rather than from the cell item, and shows it as
     * both text and tooltip; it expects a non-null description, and an empty one clears the
     * tooltip.
     */
    private class AutoTableCell<S, T> extends TableCell<Party, T> {
        Party party;

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
            } else {
                party = Party.class.cast(getTableRow().getItem());
                if (party == null)
                    return;
                if (!party.getDesc().isEmpty()) {
                    Tooltip tooltip = new Tooltip();
                    tooltip.setText(party.getDesc());
                    setTooltip(tooltip);
                } else
                    setTooltip(null);
                setText(party.getDesc());
            }
        }
    }

    /**
     * Action cell whose labels depend on the rights flags when the cell is built; the status label
     * names the action to take, the opposite of the party's current status.
     */
    private class OperaCell extends TableCell<Party, String> {
        final Label updateLab = new Label("设置");
        final HBox paddedLabel = new HBox();
        final Label statusLab = new Label("无");

        OperaCell(Stage stage, TableView table) {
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
            updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    // Selecting the row first is needed because update, enable and disable read
                    // the table selection, not this cell's row.
                    table.getSelectionModel().select(getTableRow().getIndex());
                    update();
                }
            });
            statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    table.getSelectionModel().select(getTableRow().getIndex());
                    if (getTableRow().getItem() instanceof Party) {
                        Party p = getTableRow().getItem();
                        // Remembered so refresh reselects and scrolls to this row after the status
                        // change.
                        selectTableParty = p;
                        if ("停用".equals(p.getStatus().getValue())) {
                            // The label flips before the confirmation dialog; the next updateItem
                            // sets it again from the party's actual status.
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

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty != true) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                // Recomputes the status text each time, because a recycled cell may now show a
                // different row.
                if (getTableRow() != null && getTableRow().getItem() instanceof Party) {
                    Party p = getTableRow().getItem();
                    if ("停用".equals(p.getStatus().getValue())) {
                        statusLab.setText("启用");
                    } else {
                        statusLab.setText("停用");
                    }
                }
                setGraphic(paddedLabel);
            } else
                setGraphic(null);
        }
    }

    // 查询
    private void query(String partyId) {
        // Fetches the party's list, gathers creator and updater ids for the name lookup, then
        // replaces filterList and rebuilds mlist through pd so the current search text stays
        // applied. If the service throws, filterList is not yet cleared, so the table keeps its
        // previous rows and the error is shown.
        try {
            List<Party> listParty = new LinkedList<>();
            List<String> listIds = new LinkedList<>();
            partMng.getPartyListContainsOwner(partyId).forEach(item -> {
                listParty.add(item);
                listIds.add(item.getCreator());
                listIds.add(item.getUpdater());
            });
            userMng.queryUserNameMap(listIds);
            filterList.clear();
            filterList.addAll(listParty);
            mlist.setAll(filterList);
            mlist.update(filterList, pd);
            Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
        } catch (MException e) {
            Platform.runLater(() -> {
                mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            });
            logger.error(e, e);
        }
    }

    // 刷新数据
    @FXML
    public void refresh() {
        try {
            // partyTree.refresh() supplies a new root, which replaces the one built in initRoot.
            TreeItem<Party> root = partyTree.refresh();
            treeParty.setRoot(root);
            root.setExpanded(true);
            // Before any node has been recorded, refresh only reloads the tree.
            if (selectTreeParty == null)
                return;
            if (partMng.getUserParty().getId().equals(selectTreeParty.getValue().getId()))
                treeParty.getSelectionModel().select(root);
            else
                treeParty.getSelectionModel().select(selectTreeParty);
            // Re-running the query reloads the rows, and the remembered row is then selected and
            // scrolled to within the new list.
            query(selectTreeParty.getValue().getId());
            tableParty.getSelectionModel().select(selectTableParty);
            tableParty.scrollTo(selectTableParty);
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    // 新增机构
    @FXML
    public void add() {
        AddPartyDialog obj = of.create(AddPartyDialog.class);
        TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
        // The new party's parent defaults to the tree root's value when no node is selected.
        obj.setParty(treeItem == null ? treeParty.getRoot().getValue() : treeItem.getValue());
        try {
            MxDialog dialog = df.create(obj, "新增机构");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            // An empty new id means nothing was created; otherwise the new party is remembered so
            // refresh selects and scrolls to it.
            if (!obj.getNewPartyId().isEmpty()) {
                selectTableParty = partMng.getParty(obj.getNewPartyId());
                refresh();
                sendMsgToWeb(obj.getNewPartyId());
            }
        } catch (Exception | MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    // 发消息给web更新缓存
    private void sendMsgToWeb(String partyId) {
        // Posts only for non-empty ids; the event carries type "party" and the id under
        // REFRESH_WEB_CACHE.
        if (!StringUtils.isEmpty(partyId)) {
            MEvent event = new MEvent();
            event.put("type", "party");
            event.put("id", partyId);
            es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
        }
    }

    // 修改机构
    public void update() {
        UpdatePartyDialog obj = of.create(UpdatePartyDialog.class);
        // Needs a selected row; OperaCell selects its own row before calling this.
        Party party = tableParty.getSelectionModel().getSelectedItem();
        if ("P0000001".equals(party.getId())) {
            mAlert.alert(Alert.AlertType.ERROR, "无修改权限");
            return;
        }
        // The dialog edits a copy built from a fresh Party, so the table row itself is not changed
        // by the dialog; refresh and the web event follow whenever the dialog closes without
        // throwing.
        Party partySet = pf.create();
        partySet.update(party);
        obj.setParty(partySet);
        try {
            MxDialog dialog = df.create(obj, "修改机构");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            refresh();
            sendMsgToWeb(party.getId());
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    // 启用机构
    public void enable() {
        try {
            if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_PARTY, ALERT)) {
                // The status label selects its row and sets selectTableParty first; refresh
                // restores that selection, so the id posted afterwards is read from the same row.
                partMng.enableParty(tableParty.getSelectionModel().getSelectedItem(), true);
                refresh();
                sendMsgToWeb(tableParty.getSelectionModel().getSelectedItem().getId());
            }
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    // 停用机构
    public void disable() {
        try {
            // The same fixed id that update refuses is rejected here before the confirmation is
            // shown.
            if ("P0000001".equals(tableParty.getSelectionModel().getSelectedItem().getId())) {
                mAlert.alert(Alert.AlertType.ERROR, "无修改权限");
                return;
            }
            if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_PARTY, ALERT)) {
                partMng.enableParty(tableParty.getSelectionModel().getSelectedItem(), false);
                refresh();
                sendMsgToWeb(tableParty.getSelectionModel().getSelectedItem().getId());
            }
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    @FXML
    private void rightRefresh() {
        // Entry point for FXML that runs the same reload as refresh.
        refresh();
    }

    @FXML
    private void copy() {
        // Copies the table's contents, including the header row, through TableUtils.
        TableUtils.copyContentWithHead(tableParty);
    }
}

/*
 * Shows asset groups for the party chosen in an organisation tree, with a search filter, add and
 * update dialogs and per-row enable or disable actions. initialize creates an empty tree root,
 * then fetches the party tree and the root party's groups on the executor and fills the tree and
 * table on the FX thread. Clicking a tree node queries that party's groups; every query result
 * goes through show, which keeps the full result in filterList and hands it with the search
 * predicate to mlist, whose list backs the table. The clicked tree item and table row are kept in
 * fields so refreshTable and refresh can query again and reselect after edits. Rights checks set
 * the flags that decide which operation labels each row's cell shows.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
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

/**
 * The exe executor and stage used below are not declared in this class and come from MxPart or its
 * ancestors, which also calls the afterTableRestore hook.
 */
public class AssetGrpMngPart extends MxPart {

    @FXML
    private TreeView<Party> treeParty;
    @FXML
    private TableView<AssetGrp> tableAssetGrp;
    @FXML
    private TextField txtSearch;

    @FXML
    private TableColumn<String, String> index;
    @FXML
    private TableColumn<AssetGrp, String> colId;
    @FXML
    private TableColumn<AssetGrp, String> colName;
    @FXML
    private TableColumn<AssetGrp, String> colPartyName;
    @FXML
    private TableColumn<AssetGrp, String> colAssetUnit;
    @FXML
    private TableColumn<AssetGrp, String> colStatus;
    @FXML
    private TableColumn<AssetGrp, MxNode> colType;
    @FXML
    private TableColumn<AssetGrp, String> colCreator;
    @FXML
    private TableColumn<AssetGrp, String> colCreateTime;
    @FXML
    private TableColumn<AssetGrp, String> colUpdater;
    @FXML
    private TableColumn<AssetGrp, String> colUpdateTime;
    @FXML
    private TableColumn<AssetGrp, String> colOpera;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnQuery;

    @Inject
    private PartyTreeModel partyTree;
    @Inject
    private PartyMngServiceImpl partyMng;
    @Inject
    private AssetGrpMngServiceImpl assetGrpMng;
    @Inject
    private UserMngServiceImpl userMng;

    /**
     * Placeholder item made by initRoot; initTree fills its party in place and gives it the
     * model's children, and afterTableRestore selects it.
     */
    private TreeItem<Party> root;

    @Inject
    private PartyFactory pFactory;
    @Inject
    private MxAlert mAlert;

    private MxList<AssetGrp> mlist = new MxList<>();
    /**
     * Full result of the latest query, before filtering; the search listener works from this list,
     * so clearing the search text brings every row back.
     */
    private List<AssetGrp> filterList=new LinkedList<>();

    /**
     * Row to reselect after a refresh; set by a table click, after add, and by a status label
     * press, and cleared when a different tree node is clicked.
     */
    private AssetGrp selectTableAssetGrp;
    /**
     * Tree item last queried; null until a node is clicked or afterTableRestore runs, and
     * refreshTable and refresh stop early while it is null.
     */
    private TreeItem<Party> selectTreeParty;

    @Inject
    private IUiRightService model;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;

    /**
     * Both flags start true and are overwritten by checkRights; each OperaCell reads them only in
     * its constructor, so a cell keeps the labels it was built with.
     */
    private boolean settingFlag = true;
    private boolean statusFlag = true;

    private static final Logger logger = LogManager.getLogger(PortfolioMngPart.class);

    private static final String IS_ENABLE_PORTFOLIO = "是否启用该资产组";
    private static final String IS_DISABLE_PORTFOLIO = "是否停用该资产组";
    private static final String ALERT = "提示";

    /**
     * Passed on the first query for the root party; onItemClicked instead passes false for leaf
     * nodes and true otherwise.
     */
    private Boolean all = true;

    /**
     * Matches when the group name contains the trimmed search text; for example " fund " becomes
     * "fund" and matches "Equity fund A", and empty text matches every name.
     */
    private Predicate<AssetGrp> pd = (assetGrp) -> {

       String name=txtSearch.getText().trim();
        if (assetGrp.getName().contains(name)){
            return true;
        }

        return false;
    };

    /**
     * Runs on each change of the search text: filters filterList again with pd, then reapplies the
     * table's current column sort.
     */
    private InvalidationListener assetGrpModel = (ob) -> {
        mlist.update(filterList,pd);
        tableAssetGrp.sort();
    };

    @FXML
    public void initialize(){

        // The root item is created and attached to the tree on the calling thread first. The tree
        // therefore has a root before the deferred load fills it in.
        root = initRoot();

        // The party tree and the first query are fetched on the executor; the tree and the table
        // are then filled on the FX thread, where a failed fetch is reported.
        exe.execute(() -> {
            try {
                // The root id is read on the executor thread; the tree and table controls are
                // touched only inside the runLater blocks.
                List<AssetGrp> loaded = assetGrpMng.getAssetGrpsByPartyId(partyTree.getRoot().getValue().getId(), all);
                Platform.runLater(() -> {
                    initTree(root);
                    show(loaded);
                });
            } catch (MException e) {
                // On a failed query the tree is still filled, so the user can pick a node, and the
                // table stays empty.
                Platform.runLater(() -> {
                    initTree(root);
                    mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
                });
                logger.error("查询资产组列表", e);
            }
        });

        bind();

        createTableView();

        checkRights();
    }

    private void initTree(TreeItem<Party> root) {
        try{
            // Copies the model's root party into the placeholder's value in place, so the root
            // field still refers to the displayed root item.
            root.getValue().update(partyTree.getRoot().getValue());
            root.getChildren().addAll(partyTree.getRoot().getChildren());
            partyTree.refresh();

        }catch(MException e){
            //错误信息
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败",e);
            return;
        }finally{

            // The finally block also runs after the early return in the catch, so the tree
            // repaints on both paths.
            Platform.runLater(() -> treeParty.refresh());
        }
    }

    private TreeItem<Party> initRoot() {
        TreeItem<Party> root = new TreeItem<>();
        Party party = pFactory.create();
        root.setValue(party);
        // Attaching the root here gives the TreeView a root before the deferred load adds
        // children.
        treeParty.setRoot(root);
        return root;
    }

    private void bind() {

        txtSearch.textProperty().addListener(assetGrpModel);

        // The search field is disabled whenever no tree item is selected, so no filter can be
        // typed before a party is chosen.
        txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if(treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()){
                return true;
            }
            return false;
        }, treeParty.getSelectionModel().selectedItemProperty()));

        //机构树单击事件
        treeParty.setOnMouseClicked(event -> {
            // Ignores clicks with no selection and clicks on the item already queried, so
            // selecting the same node again does not query again.
            if(treeParty.getSelectionModel().getSelectedItem() == null
                    || selectTreeParty == treeParty.getSelectionModel().getSelectedItem()) {
                return;
            }
            // The remembered row belongs to the previous party's list, so it is dropped before the
            // new query.
            selectTableAssetGrp = null;
            onItemClicked(treeParty.getSelectionModel().getSelectedItem(), true);
        });

        //资产组列表被单击事件
        tableAssetGrp.setOnMouseClicked(event -> {

            if(tableAssetGrp.getSelectionModel().getSelectedItem() == null){
                return;
            }
            selectTableAssetGrp = tableAssetGrp.getSelectionModel().getSelectedItem();
        });
    }

    private void onItemClicked(TreeItem<Party> item, Boolean all) {
        selectTreeParty = item;
        // A node with no children is queried with all set to false; a node with children keeps
        // true.
        if (selectTreeParty.getChildren().isEmpty()) {
            all = false;
        }
        query(selectTreeParty.getValue().getId(), all);
    }

    private void checkRights() {
        model.registerCheck(btnQuery, "queryAssetGrpControl");
        model.registerCheckAll(btnAdd,"addAssetGrpControl","saveAssetGrpBasic");
        // The single-argument registerCheck returns a boolean, read once here into the flags
        // OperaCell uses.
        statusFlag=model.registerCheck("enableAssetGrpControl");
        settingFlag=model.registerCheck("updateAssetGrpControl");
    }

    @Override
    protected  void afterTableRestore(){
        // Selects and remembers the placeholder root so refreshTable and refresh have a party
        // without a tree click; no query runs here.
        treeParty.getSelectionModel().select(root);
        selectTreeParty = root;
    }

    private void createTableView(){
        addViwer(tableAssetGrp);
        tableAssetGrp.setPlaceholder(new Label());
        // The shared value factories are set first; the column-specific factories below then set
        // the columns they name.
        TableUtils.initValueFactory(tableAssetGrp);

        //编号.
        colId.setCellValueFactory(data -> data.getValue().idProperty());

        //名称.
        colName.setCellValueFactory(data -> data.getValue().nameProperty());

        //所属机构.
        colPartyName.setCellValueFactory(data -> getPartyName(data.getValue()));

        //状态.
        colStatus.setCellValueFactory(data -> data.getValue().statusTextProperty());

        //类型.
        colType.setCellValueFactory(data -> data.getValue().typeProperty());

        //投资选项
        colAssetUnit.setCellValueFactory(data -> data.getValue().assetUnitProperty());
        colAssetUnit.setCellFactory(data -> new TooltipTableCell<AssetGrp, String>() {
            @Override
            public String tooltip() {
                return getValue() == null ? null: getValue().getAssetUnit();
            }
        });
        //创建人.
        colCreator.setCellValueFactory(data -> userMng.getUserName(data.getValue().getCreator()));

        //创建时间.
        colCreateTime.setCellValueFactory(data -> data.getValue().createTimeProperty());

        //操作.
        colOpera.setCellFactory(data -> new OperaCell(stage, tableAssetGrp));

        //修改人
        colUpdater.setCellValueFactory(data -> userMng.getUserName(data.getValue().getUpdater()));

        //修改时间
        colUpdateTime.setCellValueFactory(data -> data.getValue().updateTimeProperty());

        //数据加载
        tableAssetGrp.setItems(mlist.getList());
    }

    public StringProperty getPartyName(AssetGrp assetGrp){

        // An empty party id gives a blank property that is not bound to any party, and the tree
        // lookup is skipped.
        if(StringUtils.isEmpty(assetGrp.getPartyId())){
            return new SimpleStringProperty("");
        }
            // Caches the name on the group and returns the party's own name property, so the cell
            // follows later changes to that party's name.
            Party party = partyTree.getParty(assetGrp.getPartyId());
            assetGrp.setPartyName(party.getName());
            return party.nameProperty();

    }
        private void refreshTable() {
        if(selectTreeParty == null){
            return;
        }
        // Queries again with all set to true, then tries to reselect and scroll to the remembered
        // row.
        query(selectTreeParty.getValue().getId(), true);
        tableAssetGrp.getSelectionModel().select(selectTableAssetGrp);
        tableAssetGrp.scrollTo(selectTableAssetGrp);
    }

    private void query(String partyId, boolean all) {
        try{
            show(assetGrpMng.getAssetGrpsByPartyId(partyId, all));
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("查询资产组列表",e);
        }
    }

    private void show(List<AssetGrp> listAssetGrp) {
        // filterList is cleared and refilled rather than replaced, so the search listener keeps
        // working on the same list object.
        filterList.clear();
                listAssetGrp.forEach((item)->filterList.add(item));
        // Loads every row first, then applies the search filter, then sorts by AssetGrp's natural
        // order; tableAssetGrp.sort() then reapplies any column sort the user has chosen.
        mlist.setAll(filterList);
        mlist.update(filterList,pd);
        Collections.sort(mlist.getList(),(o1, o2) -> (o1.compareTo(o2)));
        tableAssetGrp.sort();
    }

    @FXML
    public void refresh() {
        try {
            // The refreshed tree gets a new root item, so after this the root field no longer
            // refers to the displayed root.
            TreeItem<Party> root = partyTree.refresh();
            treeParty.setRoot(root);
            root.setExpanded(true);
            if (selectTreeParty == null) {
                return;
            }

            // When the remembered node is the user's own party, the new root is selected;
            // otherwise the remembered item is passed to select.
            if(partyMng.getUserParty().getId().equals(selectTreeParty.getValue().getId())){
                treeParty.getSelectionModel().select(root);
            }else{
                treeParty.getSelectionModel().select(selectTreeParty);
            }

            query(selectTreeParty.getValue().getId(), true);
            tableAssetGrp.getSelectionModel().select(selectTableAssetGrp);
            tableAssetGrp.scrollTo(selectTableAssetGrp);
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e,e);
        }
    }

    @FXML
    public void add() {
        //新增弹出框
        AddAssetGrpDialog obj = of.create(AddAssetGrpDialog.class);
        // With no tree selection the dialog is given the tree root's party.
        TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
        if(treeItem == null){
            obj.setParty(treeParty.getRoot().getValue());
        }else{
            obj.setParty(treeItem.getValue());
        }
        try {
            MxDialog dialog = df.create(obj,"新增资产组");
            dialog.setBtnText(ButtonType.CANCEL,"关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            // getNewAssetGrpId is read right after launch; an empty id means nothing was created,
            // so the table is left as it is.
            if (obj.getNewAssetGrpId().isEmpty()) {
                return;
            }

            String assetGrpId=obj.getNewAssetGrpId();
            // Fetches the new group so refreshTable can select it and scroll to it.
            selectTableAssetGrp = assetGrpMng.getAssetGrpById(assetGrpId);

            if (selectTreeParty != null) {
                refreshTable();
            }

        } catch (Exception | MException e) {
            logger.error(e,e);
        }
    }

    public void update() {

        UpdateAssetGrpDialog obj = of.create(UpdateAssetGrpDialog.class);
        AssetGrp assetGrp = tableAssetGrp.getSelectionModel().getSelectedItem();
        if(assetGrp == null){
            return;
        }
        // The dialog edits a copy, so changes made in it do not touch the row object the table
        // shows.
        AssetGrp assetGrpSet = of.create(AssetGrp.class);
        assetGrpSet.update(assetGrp);
        obj.setAssetGrp(assetGrpSet);
        try {
            MxDialog dialog = df.create(obj,"修改资产组");
            dialog.setBtnText(ButtonType.CANCEL,"关闭");
            dialog.getButton(ButtonType.CANCEL).setVisible(false);
            dialog.launch();
            // The table is queried again after the dialog closes, whether or not anything was
            // saved.
            refreshTable();

        } catch (Exception e) {

            mAlert.alert(Alert.AlertType.ERROR,e.getMessage());
            logger.error("修改资产组失败",e);
        }
    }

    public void enable() {

        AssetGrp item = tableAssetGrp.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        try {
            //弹出确认框，是否启用
            if(mAlert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_PORTFOLIO, ALERT)){

                // The row is not refreshed here; OperaCell's status handler calls refreshTable
                // after this returns.
                assetGrpMng.enableAssetGrp(item.getId(),true);

                mAlert.alert(Alert.AlertType.INFORMATION,"已启用资产组","提示");
            }
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR,e.getMessage());
            logger.error("启用资产组失败",e);
        }

    }

    public void disable(){
        AssetGrp item = tableAssetGrp.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        try {
            //弹出确认框，是否停用
            if(mAlert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_PORTFOLIO, ALERT)){

                assetGrpMng.enableAssetGrp(item.getId(),false);
                mAlert.alert(Alert.AlertType.INFORMATION,"已停用资产组","提示");
            }
        } catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR,e.getMessage());
            logger.error("停用资产组失败",e);
        }
    }

    @FXML
    private void copy(){
        TableUtils.copyContentWithHead(tableAssetGrp);
    }

    @FXML
    private void rightRefresh(){
        refresh();
    }

    private class OperaCell extends TableCell<AssetGrp, String> {
        final Label updateLab = new Label("设置");

        final HBox paddedLabel = new HBox();

        final Label statusLab = new Label("无");

        OperaCell(final Stage stage, final TableView table) {

            paddedLabel.setSpacing(20);
            updateLab.setStyle("-fx-cursor:hand;");
            statusLab.setStyle("-fx-cursor:hand;");
            updateLab.getStyleClass().add("text-blue");
            statusLab.getStyleClass().add("text-blue");

            if(settingFlag){
                paddedLabel.getChildren().add(updateLab);
                HBox.setMargin(updateLab, new Insets(0,0,0,20));
            }
            if(statusFlag)
            paddedLabel.getChildren().add(statusLab);
            updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    // Selects the row under the clicked label first, because update reads the
                    // table's selected item.
                    table.getSelectionModel().select(getTableRow().getIndex());
                    update();
                }
            });

            statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {

                @Override
                public void handle(final MouseEvent mouseEvent) {
                    table.getSelectionModel().select(getTableRow().getIndex());

                    if(getTableRow().getItem() instanceof AssetGrp){
                        AssetGrp r=getTableRow().getItem();
                        selectTableAssetGrp= r;
                        // An inactive row runs enable and an active row runs disable; refreshTable
                        // then runs even if the confirmation was declined, and updateItem resets
                        // the label from the newly queried status.
                        if (!r.isStatus()) {
                            statusLab.setText("启用");
                            enable();
                        } else {
                            statusLab.setText("停用");
                            disable();
                        }
                        refreshTable();
                    }

                }
            });
        }

        /** {@inheritDoc} */
        @Override
        protected void updateItem(final String item, final boolean empty) {
            super.updateItem(item, empty);
            // Non-empty cells show only the labels; for example a row with status true shows the
            // disable text and a row with status false shows the enable text.
            if (!empty) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (getTableRow() != null && getTableRow().getItem()instanceof AssetGrp) {
                    AssetGrp r = getTableRow().getItem();
                    if (r.isStatus()) {
                        statusLab.setText("停用");
                    } else {
                        statusLab.setText("启用");
                    }
                }


                setGraphic(paddedLabel);
            } else {
                // Empty rows show no graphic, so a reused cell does not keep the previous row's
                // labels.
                setGraphic(null);
            }
        }
    }

}

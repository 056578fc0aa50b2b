/*
 * Shows a JavaFX screen that lists the products of the party picked in a tree, with a name filter
 * and per-row actions to edit, enable or disable a product. initialize creates an empty root item,
 * loads the party tree on the injected executor, and then posts the first product query to the FX
 * thread. bind wires the search box and the click handlers, createTableView installs the cell
 * factories, and checkRights sets the two flags that each operation cell reads when it is built.
 * Products flow from productMng.getProducts into filterList, then through the name predicate pd
 * into mlist, whose list backs the table. selectTreeParty and selectTableProduct hold the current
 * node and product, so refreshTable can query again and reselect after each dialog or status
 * change.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Product;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.ProductMngServiceImpl;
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
 * 产品管理 
 */
public class ProductMngPart extends MxPart {
    @FXML
    private TreeView<Party>                  treeParty;

    @FXML
    private TableView<Product>               tableProduct;

    @FXML
    private TextField                        txtSearch;

    @FXML
    private TableColumn<String, String>      index;

    @FXML
    private TableColumn<Product, String>     colOpera;

    @FXML
    private Button                           btnAdd;

    @FXML
    private Button                           btnQuery;

    @Inject
    private PartyMngServiceImpl              partMng;

    @Inject
    private PartyTreeModel                   partyTree;

    @Inject
    private ProductMngServiceImpl            productMng;

    @Inject
    private MObjFactory                      of;

    @Inject
    private DialogFactory                    df;

    @Inject
    private ExecutorService                  exe;

    @Inject
    private IUiRightService                  model;

    @Inject
    private MxAlert                          mAlert;

    @FXML
    private TableColumn<Product, String>     creator;

    @FXML
    private TableColumn<Product, String>     updater;

    @Inject
    private UserMngServiceImpl               userMng;

    @Inject
    private PartyFactory                     pFactory;

    /**
     * Item made by initRoot. initTree fills its Party in place, so this same object stays the tree
     * root until refresh() installs a new one.
     */
    private TreeItem<Party>                  root;

    /**
     * Product to reselect and scroll to after a reload. It is set by table clicks, by add() for a
     * new product and by the status label, and cleared when a different tree node is clicked.
     */
    private Product                          selectTableProduct;

    // 当前树节点
    private TreeItem<Party>                  selectTreeParty;

    /**
     * Observable list behind tableProduct, holding the filtered view of filterList.
     */
    private MxList<Product>                  mlist            = new MxList<>();

    /**
     * Full unfiltered result of the last query. The predicate is applied to it again on every
     * search change, so clearing the search brings back all products without a new query.
     */
    private List<Product>                    filterList       = new LinkedList<>();

    private final static Logger              logger           = LogManager.getLogger(ProductMngPart.class);

    // 用于alert提示信息
    private final static String              IS_ENABLE_PRODUCT  = "是否启用该产品";

    private final static String              IS_DISABLE_PRODUCT = "是否停用该产品";

    private final static String              ALERT            = "提示";

    /**
     * Keeps products whose name contains the trimmed search text. An empty box matches every
     * product, because contains("") is true; a search of " abc " keeps names containing "abc".
     */
    private Predicate<Product>               pd               = inst -> {
                                                                  String idName = txtSearch.getText()
                                                                                           .trim();
                                                                  if (inst.getName()
                                                                          .contains(idName)) {
                                                                      return true;
                                                                  }
                                                                  return false;
                                                              };

    /**
     * Runs on each search-text change: filters again from filterList, then reapplies the table's
     * current column sort.
     */
    private InvalidationListener             instModel        = ob -> {
                                                                  mlist.update(filterList, pd);
                                                                  tableProduct.sort();
                                                              };

    /**
     * When true, operation cells include the settings label; set by checkRights from the rights
     * service.
     */
    private boolean                          settingFlag      = false;

    /**
     * When true, operation cells include the enable/disable label.
     */
    private boolean                          statusFlag       = false;

    @FXML
    public void initialize() {
        // The root is created here on the FX thread before the task starts, because both initTree
        // and the posted query read it.
        root = initRoot();
        // Tree loading runs on the executor, but bind(), createTableView() and checkRights() run at
        // once on the FX thread. So the table and its cell flags are set up before any data
        // arrives. The tree update and then the first query are posted to the FX thread, so the
        // tree items and the product list are only touched there.
        exe.execute(() -> {
            initTree(root);
            Platform.runLater(() -> query(root.getValue()
                                              .getId()));
        });
        bind();
        createTableView();
        checkRights();
    }

    /**
     * 加载机构树: 当前用户所在为元素Party
     */
    private void initTree(TreeItem<Party> root) {
        try {
            // The load runs off the FX thread. Its value and children are copied onto the existing
            // root inside runLater, so the tree keeps the same root item. Because this update is
            // posted before initialize posts the query, the query reads the loaded party's id; if
            // loading fails, it reads the placeholder party's id.
            TreeItem<Party> loaded = partyTree.getRoot();
            Platform.runLater(() -> {
                root.getValue()
                    .update(loaded.getValue());
                root.getChildren()
                    .addAll(loaded.getChildren());
            });
        }
        catch (MException e) {
            // An alert is posted to the FX thread because this code runs on the executor.
            Platform.runLater(
                    () -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
        }
        finally {
            // A tree refresh is posted whether loading succeeded or failed.
            Platform.runLater(() -> treeParty.refresh());
        }
    }

    /**
     * Gives the root a factory-made Party at once, so root.getValue() is never null when initTree
     * or the first query reads it.
     */
    private TreeItem<Party> initRoot() {
        TreeItem<Party> root = new TreeItem<>();
        Party pot = pFactory.create();
        root.setValue(pot);
        treeParty.setRoot(root);
        return root;
    }

    private void checkRights() {
        // 按钮控制 和  控件控制               
        model.registerCheck(btnQuery, "queryProductControl");
        model.registerCheckAll(btnAdd, "addProductControl", "saveProductBasic");
        // The boolean result of the check is kept, so the operation cells can decide later whether
        // to show the status label.
        statusFlag = model.registerCheck("enableProductControl");
        settingFlag = model.registerCheck("saveProductBasic",
                "lookProductBasic", "updateProductRelateAccountControl",
                "queryProductRelateAccountControl",
                "queryProductWorkFlowControl",
                "updateProductWorkFlowControl",
                "queryProductExtraAssetControl",
                "updateProductExtraAssetControl");
        // The settings label needs both the multi-name check and the updateProductControl check to
        // return true.
        settingFlag = settingFlag && model.registerCheck("updateProductControl");
    }

    /**
     * 刷新表格之后： 树节点置为根节点
     */
    @Override
    protected void afterTableRestore() {
        // The field is set together with the selection, so the tree click handler's same-node test
        // compares against the node that is really selected.
        treeParty.getSelectionModel()
                 .select(root);
        selectTreeParty = root;
    }

    private void bind() {
        txtSearch.textProperty()
                 .addListener(instModel);
        // The search box is disabled while no tree node is selected, and is enabled as soon as a
        // selection exists.
        txtSearch.disableProperty()
                 .bind(Bindings.createBooleanBinding(() -> {
                     if (treeParty.getSelectionModel()
                                  .selectedItemProperty()
                                  .isNull()
                                  .getValue()) {
                         return true;
                     }
                     return false;
                 }, treeParty.getSelectionModel()
                             .selectedItemProperty()));

        // 点击事件
        treeParty.setOnMouseClicked((event) -> {
            // Clicks that leave the selection empty or unchanged are ignored, so clicking the
            // current node again does not query again.
            if ((treeParty.getSelectionModel()
                          .getSelectedItem() == null
                    || selectTreeParty == treeParty.getSelectionModel()
                                                   .getSelectedItem())) {
                return;
            }
            // Cleared so that refreshes under the new node do not try to reselect a product from
            // the previous party.
            selectTableProduct = null;
            onItemClicked(treeParty.getSelectionModel()
                                   .getSelectedItem());
        });

        tableProduct.setOnMouseClicked((event) -> {
            if (tableProduct.getSelectionModel()
                            .getSelectedItem() == null) {
                return;
            }
            selectTableProduct = tableProduct.getSelectionModel()
                                             .getSelectedItem();

        });

    }

    private void createTableView() {
        addViwer(tableProduct);
        tableProduct.setPlaceholder(new Label());
        TableUtils.initValueFactory(tableProduct);
        // Creator and updater ids are shown as user names through userMng. query loads the names
        // for all listed ids before the rows are set.
        creator.setCellValueFactory(data -> userMng.getUserName(data.getValue()
                                                                    .getCreator()));
        updater.setCellValueFactory(data -> userMng.getUserName(data.getValue()
                                                                    .getUpdater()));
        // Each row gets its own OperaCell; which labels it shows depends on settingFlag and
        // statusFlag at construction time.
        colOpera.setCellFactory(data -> new OperaCell(stage, tableProduct));
        tableProduct.setItems(mlist.getList());
    }

    private void onItemClicked(TreeItem<Party> item) {
        selectTreeParty = item;
        query(selectTreeParty.getValue()
                             .getId());
    }

    /**
     * Loads the products of one party, copies them into filterList, and collects two user ids per
     * product (creator and updater, duplicates kept) so userMng can load their names. Only then
     * does it refill mlist. If getProducts throws, filterList and the table keep the previous
     * products, and the error is shown and logged.
     */
    private void query(String partyId) {
        try {
            List<Product> listProduct = productMng.getProducts(partyId);
            filterList.clear();
            List<String> listIds = new LinkedList<>();
            listProduct.forEach(item -> {
                filterList.add(item);
                listIds.add(item.getCreator());
                listIds.add(item.getUpdater());
            });
            userMng.queryUserNameMap(listIds);
            // setAll loads every product, and update then narrows the list by pd, so search text
            // typed earlier still applies to the new party.
            mlist.setAll(filterList);
            mlist.update(filterList, pd);
            // The result is sorted by Product's own compareTo, not by the table's column sort.
            Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
        }
        catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * Queries the current tree node again and reselects the remembered product. It does nothing
     * until some node has been chosen, either by a click or by afterTableRestore.
     */
    private void refreshTable() {
        if (selectTreeParty == null) {
            return;
        }
        query(selectTreeParty.getValue()
                             .getId());
        tableProduct.getSelectionModel()
                    .select(selectTableProduct);
        tableProduct.scrollTo(selectTableProduct);
    }

    /**
     * 刷新: 更新机构树
     */
    @FXML
    public void refresh() {
        try {
            // The local root shadows the field, so the field still refers to the item built by
            // initRoot.
            TreeItem<Party> root = partyTree.refresh();
            treeParty.setRoot(root);
            root.setExpanded(true);
            if (selectTreeParty == null) {
                return;
            }
            // If the remembered node is the user's own party, the new root is selected. Otherwise
            // the remembered item is selected again. The product query uses the remembered node's
            // id in both cases.
            if (partMng.getUserParty()
                       .getId()
                       .equals(selectTreeParty.getValue()
                                              .getId())) {
                treeParty.getSelectionModel()
                         .select(root);
            }
            else {
                treeParty.getSelectionModel()
                         .select(selectTreeParty);
            }
            query(selectTreeParty.getValue()
                                 .getId());
            tableProduct.getSelectionModel()
                        .select(selectTableProduct);
            tableProduct.scrollTo(selectTableProduct);
        }
        catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * 新增产品
     */
    @FXML
    public void add() {
        // The new product goes under the selected party, or under the tree root's party when
        // nothing is selected.
        AddProductDialog obj = of.create(AddProductDialog.class);
        TreeItem<Party> treeItem = treeParty.getSelectionModel()
                                            .getSelectedItem();
        if (treeItem == null) {
            obj.setParty(treeParty.getRoot()
                                  .getValue());
        }
        else {
            obj.setParty(treeItem.getValue());
        }
        try {
            MxDialog dialog = df.create(obj, "新增产品");
            // The cancel button is relabelled and then hidden, so the dialog is closed only
            // through the dialog's own controls.
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL)
                  .setVisible(false);
            dialog.launch();
            // A non-empty new id means the dialog created a product. Its detail becomes
            // selectTableProduct, so refreshTable selects and scrolls to it.
            if (!obj.getNewProductId()
                    .isEmpty()) {
                selectTableProduct = productMng.getProductDetail(obj.getNewProductId());
                refreshTable();
            }
        }
        catch (Exception | MException e) {
            logger.error(e, e);
        }
    }

    /**
     * 修改产品
     */
    @FXML
    public void update() {
        UpdateProductDialog obj = of.create(UpdateProductDialog.class);
        Product pro = tableProduct.getSelectionModel()
                                  .getSelectedItem();
        // The dialog gets a separate Product filled from the selected row instead of the row
        // object itself. The table is reloaded after launch returns, whether or not anything was
        // saved.
        Product productSet = of.create(Product.class);
        productSet.update(pro);
        obj.setProduct(productSet);
        try {
            MxDialog dialog = df.create(obj, "修改产品");
            dialog.setBtnText(ButtonType.CANCEL, "关闭");
            dialog.getButton(ButtonType.CANCEL)
                  .setVisible(false);
            dialog.launch();
            refreshTable();
        }
        catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * 启用产品
     */
    public void enable() {
        try {
                // Enabling happens only after the user confirms. The selected row is passed with
                // true, and the table is then reloaded.
                if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_PRODUCT, ALERT)) {
                    productMng.enableProduct(tableProduct.getSelectionModel()
                                                         .getSelectedItem(),
                            true);
                    refreshTable();
                }
        }
        catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    /**
     * 禁用产品
     */
    public void disable() {
        try {
            // A product whose id equals this literal is refused with an error alert before any
            // confirmation is shown.
            if ("P0000001".equals(tableProduct.getSelectionModel()
                                              .getSelectedItem()
                                              .getId())) {
                mAlert.alert(Alert.AlertType.ERROR, "无修改权限");
                return;
            }

                // After confirmation, the selected row is passed with false, and the table is then
                // reloaded.
                if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_PRODUCT, ALERT)) {
                    productMng.enableProduct(tableProduct.getSelectionModel()
                                                         .getSelectedItem(),
                            false);
                    refreshTable();
                }
        }
        catch (MException e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    @FXML
    private void rightRefresh() {
        refresh();
    }

    @FXML
    private void copy() {
        TableUtils.copyContentWithHead(tableProduct);
    }

    /**
     * Per-row operations cell. Its labels are built once per cell and reused as JavaFX recycles
     * the cell across rows.
     */
    private class OperaCell extends TableCell<Product, String> {
        final Label updateLab = new Label("设置");

        final HBox  paddedLabel;

        /**
         * The initial text is replaced in updateItem by the action that fits the row's current
         * status.
         */
        final Label statusLab = new Label("无");

        OperaCell(Stage stage, TableView table) {
            paddedLabel = new HBox();
            paddedLabel.setSpacing(20);
            updateLab.setStyle("-fx-cursor:hand;");
            statusLab.setStyle("-fx-cursor:hand;");
            updateLab.getStyleClass()
                     .add("text-blue");
            statusLab.getStyleClass()
                     .add("text-blue");
            // With both flags false, the cell shows an empty HBox.
            if (settingFlag) {
                paddedLabel.getChildren()
                           .add(updateLab);
                HBox.setMargin(updateLab, new Insets(0, 0, 0, 15));
            }
            if (statusFlag) {
                paddedLabel.getChildren()
                           .add(statusLab);
            }
            updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    // The cell's own row is selected first, because update(), enable() and
                    // disable() all read the table selection, not the cell's item.
                    table.getSelectionModel()
                         .select(getTableRow().getIndex());
                    update();
                }
            });
            statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    table.getSelectionModel()
                         .select(getTableRow().getIndex());
                    if (getTableRow().getItem() instanceof Product) {
                        Product r = getTableRow().getItem();
                        selectTableProduct = r;
                        // A product whose status value is "停用" is enabled; any other status leads
                        // to disable(). For example, a row showing "停用" calls enable().
                        if ("停用".equals(r.getStatus()
                                          .getValue())) {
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
            if (!empty) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (getTableRow() != null
                        && getTableRow().getItem() instanceof Product) {
                    Product r = getTableRow().getItem();
                    if ("停用".equals(r.getStatus()
                                      .getValue())) {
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

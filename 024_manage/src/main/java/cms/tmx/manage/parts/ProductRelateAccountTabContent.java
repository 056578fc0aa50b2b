/*
 * A JavaFX tab for choosing which accounts are linked to one product. initialize attaches an empty
 * party-tree root and sets up the table and listeners. It then fills the root from the loaded
 * party tree on an executor thread and loads the product's saved accounts into oldAccnts and
 * setAccnts, which it hands to ProductRelateAccntModel with an id map. Clicking a tree node
 * queries that party's accounts and shows them filtered by the search text. Ticking a check box
 * adds or removes the account in setAccnts and raises the save flag, and save() submits through
 * the model.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Product;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.manage.models.ProductRelateAccntModel;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductRelateAccountTabContent extends MxTabContent {

    /**
     * Message of the confirmation dialog that onItemClicked shows when ticks are unsaved.
     */
    private static final String SURE_NOT_SAVE = "账户授权已发生修改，是否确认不保存";

    /**
     * Title passed with SURE_NOT_SAVE to that dialog.
     */
    private static final String ALERT = "提示";

    @FXML
    private TextField txtSearch;

    @FXML
    private TreeView<Party> treeParty;

    @FXML
    private TableView<Account> tableAccnt;

    @FXML
    private TableColumn<Account, String> index;
    @FXML
    private TableColumn<Account, Boolean> select;

    @FXML
    private Label labSuccess;

    @FXML
    public Button btnSave;

    @Inject
    private ProductMngModel productMngModel;

    @Inject
    private AccountMngServiceImpl accountMng;

    @Inject
    private ProductRelateAccntModel productModel;

    @Inject
    private PartyTreeModel partyTree;

    @Inject
    private MxAlert mAlert;

    @Inject
    private ExecutorService exe;

    @Inject
    private IUiRightService model;

    @Inject
    private PartyFactory pFactory;

    /** 选择的账户 **/
    private Account selectTableAccnt;

    /** 选择的树节点 **/
    private Party selectTreeParty;

    /** 产品对象 **/
    private Product selectProduct;

    /**
     * Tree node selected before the latest click; onItemClicked reselects it when the user keeps
     * unsaved changes.
     */
    private TreeItem<Party> oldSelectParty;

    /**
     * Result of the rights check in initialize; false disables every account check box through the
     * cell binding.
     */
    private BooleanProperty canUpdate = new SimpleBooleanProperty(true);

    /** 有修改内容标识 **/
    private BooleanProperty save = new SimpleBooleanProperty(false);

    /**
     * Holds the list the table shows; it is refilled from filterList through pd.
     */
    private MxList<Account> mlist = new MxList<>();

    /**
     * Unfiltered accounts of the last queried party, so a search change refilters without a new
     * query.
     */
    private List<Account> filterList = new LinkedList<>();

    private static final Logger logger = LogManager.getLogger(ProductRelateAccountTabContent.class);

    /** 该产品已关联账户 **/
    private List<Account> listAccnts = new LinkedList<>();

    /** 该产品关联账户（用户操作修改） **/
    private Set<Account> setAccnts = new HashSet<>();

    /** 该产品原有关联账户 **/
    private Set<Account> oldAccnts = new HashSet<>();

    /** 以账户id为key的账户map **/
    private Map<String, Account> map = new HashMap<>();


    // 输入框的约束，要求同=时筛出符合条件账户名以及账户编号
    private Predicate<Account> pd = obj -> {

        // The text is read on every test, so a blank search box matches all accounts because
        // contains("") is true.
        String idName = txtSearch.getText().trim();
        if (obj instanceof Account) {
            Account accnt = obj;
            // A case-sensitive substring match on either the name or the investor id is enough.
            if (accnt.getName().contains(idName) || accnt.getInvestorId().contains(idName)) {
                return true;
            }
        }
        return false;
    };

    /**
     * Runs on each search-text change and moves to the FX thread, because mlist backs the table's
     * items.
     */
    private InvalidationListener accntModel = ob -> Platform.runLater(() -> {
        mlist.update(filterList, pd);

        tableAccnt.sort();
        tableAccnt.refresh();
    });


    private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

    @FXML
    public void initialize() {

        // The product is whatever the shared product model holds when the FXML is loaded.
        selectProduct = productMngModel.getCommonProduct();

        labSuccess.setVisible(false);

        canUpdate.setValue(model.registerCheck("updateProductRelateAccountControl"));

        // The root is attached empty so the tree exists before the background load fills it in
        // place.
        TreeItem<Party> root = initRoot();
        createTableView();

        bind();


        // initTree must finish first: initDefaultValue reads the root's id, which the copy in
        // initTree sets.
        exe.execute(() -> {
            initTree(root);

            initDefaultValue();
        });

    }

    public void initDefaultValue() {
        TreeItem<Party> root = treeParty.getRoot();

        // The selection runs later on the FX thread, while oldSelectParty is set at once to the
        // same root.
        Platform.runLater(() -> treeParty.getSelectionModel().select(root));
        oldSelectParty = root;

        // Clearing first means a repeated call does not keep accounts from an earlier load.
        listAccnts.clear();
        oldAccnts.clear();
        setAccnts.clear();
        try {
            List<String> ids = new LinkedList<>();
            ids.add(selectProduct.getId());
            listAccnts.addAll(accountMng.getAccountListByProduct(ids));

            // Both sets start equal to the saved links; check boxes edit setAccnts, and oldAccnts
            // stays as the baseline for discarding.
            oldAccnts.addAll(listAccnts);
            setAccnts.addAll(listAccnts);
        } catch (MException e) {
            // On failure the sets stay empty and loading continues with the root query.
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e, e);
        }

        query(root.getValue().getId());
        // Indexes the accounts then in mlist by account id for the model.
        for (MxObject obj : mlist.getList()) {
            if (obj instanceof Account) {
                Account accnt = (Account) obj;
                map.put(accnt.getId(), accnt);
            }
        }

        // Hands the product, both sets and the map to the model that save() submits through.
        productModel.setSelectProduct(selectProduct);
        productModel.setOldAccnts(oldAccnts);
        productModel.setSetAccnts(setAccnts);
        productModel.setM(map);
    }

    /**
     * Gives the tree a root holding a fresh party from the factory.
     */
    private TreeItem<Party> initRoot() {
        TreeItem<Party> root = new TreeItem<>();
        Party party = pFactory.create();
        root.setValue(party);
        treeParty.setRoot(root);
        return root;

    }

    /**
     * Runs on the executor thread. The copy into the existing root runs on the FX thread in a
     * FutureTask, and task.get() blocks until it is done.
     */
    private void initTree(TreeItem<Party> root) {
        try {
            TreeItem<Party> loaded = partyTree.getRoot();
            FutureTask<Void> task = new FutureTask<>(() -> {
                // The value is updated in place, so the TreeItem already set on the view stays its
                // root.
                root.getValue().update(loaded.getValue());
                root.getChildren().addAll(loaded.getChildren());
                treeParty.refresh();
            }, null);
            Platform.runLater(task);
            task.get();
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
        } catch (InterruptedException | ExecutionException e) {
            logger.error("加载机构树失败", e);
        }
    }

    private void bind() {
        txtSearch.textProperty().addListener(accntModel);

        // The search box is disabled while no tree node is selected.
        txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
                return true;
            }
            return false;
        }, treeParty.getSelectionModel().selectedItemProperty()));

        treeParty.setOnMouseClicked(event -> onItemClicked(event));
        // Remembers the last clicked row so query can reselect it after reloading.
        tableAccnt.setOnMouseClicked(event -> {
            if (tableAccnt.getSelectionModel().getSelectedItem() != null) {
                selectTableAccnt = tableAccnt.getSelectionModel().getSelectedItem();
            }
        });
    }

    private void createTableView() {

        TableUtils.isAuto(index);

        ((TableColumn<Account, String>) tableAccnt.getColumns().get(2)).setCellValueFactory(new PropertyValueFactory<>("investorId"));
        ((TableColumn<Account, String>) tableAccnt.getColumns().get(3)).setCellValueFactory(new PropertyValueFactory<>("name"));
        ((TableColumn<Account, String>) tableAccnt.getColumns().get(4)).setCellValueFactory(new PropertyValueFactory<>("status"));
        ((TableColumn<Account, String>) tableAccnt.getColumns().get(5)).setCellValueFactory(new PropertyValueFactory<>("secExchange"));
        ((TableColumn<Account, String>) tableAccnt.getColumns().get(6)).setCellValueFactory(new PropertyValueFactory<>("partyName"));
        ((TableColumn<Account, String>) tableAccnt.getColumns().get(7)).setCellValueFactory(new PropertyValueFactory<>("productName"));

        // Custom cell that styles the row and records ticks in setAccnts.
        select.setCellFactory((TableColumn<Account, Boolean> column) -> new MxCheckBoxTableCell<Account, Boolean>());

        // Each check box shows the account's selected property.
        select.setCellValueFactory(new PropertyValueFactory<>("selected"));
        // The table shows mlist's own list, so every mlist.update changes the rows.
        tableAccnt.setItems(mlist.getList());
    }

    private void onItemClicked(MouseEvent event) {
        // Leaving the current party with unsaved ticks asks for confirmation. Declining goes back
        // to the previous node; accepting resets the working set to the saved accounts.
        if (save.get()) {

            if (!mAlert.alert(Alert.AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)) {
                treeParty.getSelectionModel().select(oldSelectParty);
                return;
            }
            setAccnts.clear();
            setAccnts.addAll(oldAccnts);
            save.set(false);
        }
        // Clicking empty space can leave no selection; null is then stored in oldSelectParty and
        // nothing is queried.
        TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
        oldSelectParty = item;
        if (item == null) {
            return;
        }
        selectTreeParty = item.getValue();

        query(selectTreeParty.getId());
    }

    /**
     * Combines two server calls for the party, GET_OFFSPRING and then GET_ONE, into one list.
     */
    private void query(String partyId) {
        try {
            List<Account> listAccount = new LinkedList<>();
            listAccount.addAll(
                    accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
            listAccount.addAll(
                    accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));

            // Accounts in the working set are ticked, so ticks made under another node show again
            // here.
            listAccount.forEach(item -> {
                if (item instanceof Account) {
                    Account acct = Account.class.cast(item);
                    if (setAccnts.contains(acct)) {
                        item.setSelected(true);
                    }
                }
            });
            // Replaces the shown rows on the FX thread and filters them by the current search
            // text.
            Platform.runLater(() -> {
                mlist.clear();
                filterList.clear();
                filterList.addAll(listAccount);
                mlist.update(filterList, pd);

                // Reselects the remembered row if it is among the new items.
                if (selectTableAccnt == null) {
                    return; // 未选中账户，结束
                }

                tableAccnt.getSelectionModel().select(selectTableAccnt);
            });

        } catch (MException e) {
            // On failure the table keeps its previous rows.
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e, e);
        }
    }

    @FXML
    public boolean save() {

        try {
            save.set(false);

            productModel.submit();

        } catch (MException e) {
            // Falls back to a fixed text when the exception's description is empty.
            mAlert.alert(Alert.AlertType.ERROR, e.getDesc().isEmpty() ? "关联异常" : e.getDesc());
            logger.error(e, e);

            tableAccnt.refresh();
            return false;
        }

        labSuccess.setVisible(true);
        // A one-shot timeline hides the success label after 3000 ms.
        Timeline animation = new Timeline(
                new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();

        return false;
    }

    public Product getSelectProduct() {
        return selectProduct;
    }

    public void setSelectProduct(Product selectProduct) {
        this.selectProduct = selectProduct;
    }

    /**
     * Property accessors for the modified flag: check-box clicks set it, and save() or discarding
     * on a node change clears it.
     */
    public final BooleanProperty saveProperty() {
        return save;
    }

    public final boolean isSave() {
        return saveProperty().get();
    }

    public final void setSave(boolean save) {
        this.saveProperty().set(save);
    }

    /**
     * Check-box cell that reads the private check box of CheckBoxTableCell by reflection so it can
     * style the row and handle clicks.
     */
    private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<Account, T> {

        /**
         * Account of the current row, used by the click handler and the disable binding.
         */
        Account obj;

        CheckBox checkbox;

        public MxCheckBoxTableCell() {
        }

        @Override
        public void updateItem(final T item, final boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {

                try {

                    // getSuperclass() of this class is CheckBoxTableCell, which declares the check
                    // box as the private field checkBox.
                    Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);

                    checkbox = (CheckBox) field.get(this);

                    if (getTableRow() == null) {
                        return;
                    }

                    // Sets the mselected pseudo-class on the row to match the tick, so CSS can
                    // style ticked rows.
                    getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());

                    // The listener is added once per check box, not on every update of a reused cell.
                    if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
                        checkbox.selectedProperty().addListener((ob, old, now) -> getTableRow().pseudoClassStateChanged(MXSELECTED, now));
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                }

                // If the row has no account, obj keeps the value from an earlier update; only a
                // first update with none returns early.
                if (getTableRow().getItem() instanceof Account) {
                    obj = Account.class.cast(getTableRow().getItem());
                }

                if (obj == null) {
                    return;
                }

                // The handler is replaced on each update, so it always refers to the current row's
                // account.
                checkbox.setOnMouseClicked(event -> checkBoxSelected(obj));

                setGraphic(checkbox);

                // 用于绑定账户的可操作性
                checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                    if (!canUpdate.get()) {
                        return true;
                    }
                    // A check box is disabled when the account is linked to another product; an
                    // empty product id means the account is free to tick.
                    if (!obj.getProductId().isEmpty() && !obj.getProductId().equals(selectProduct.getId())) {
                        return true;
                    }
                    return false;
                }, canUpdate));
            } else {
                // Empty rows show neither text nor a check box.
                setText(null);
                setGraphic(null);
            }
        }

        /**
         * Reads the account's selected flag, which the bound check box has just toggled, to add or
         * remove the account. Any click raises the save flag, even one that restores the original
         * tick.
         */
        private void checkBoxSelected(Account accnt) {
            save.set(true);
            if (accnt.selectedProperty().get()) {
                setAccnts.add(accnt);
            } else {
                setAccnts.remove(accnt);
            }
        }
    }


}

/*
 * Dialog that shows a tree of function modules with a checkbox on each row, so the user can pick
 * personal functions and save them. initialize loads the tree root from PersonalFuncModel on the
 * injected executor and hands it to the JavaFX thread. Checkbox cells cascade each click down to
 * descendants and up to ancestors, and raise the save flag. saveRights passes the whole tree root
 * to the model, then shows a success label for five seconds while the save button stays disabled.
 * The checkboxes can be edited only when the UI right check for updateAssignRoleControl passes.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.FuncModule;
import cms.tmx.manage.models.PersonalFuncModel;
import cms.tmx.rights.IRightService;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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

public class addPersonalFuncDialog extends DialogObj {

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
    private IRightService irs;

    @Inject
    private MxAlert mAlert;

    @Inject
    private ExecutorService exe;

    @Inject
    private IUiRightService right;

    @Inject
    private PersonalFuncModel model;



    private static final Logger logger = LogManager.getLogger(addPersonalFuncDialog.class);
    /**
     * Holds the result of the right check made in initialize; every checkbox binds its disable
     * state to the negation of this value.
     */
    private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
    private FuncModule funcModule;


    /**
     * Set to true by any checkbox click, so the code that owns the dialog can tell whether the
     * selection was touched; nothing in this class resets it.
     */
    private BooleanProperty save = new SimpleBooleanProperty(false);

    /**
     * Runs one key frame 5000 ms after play(), hiding the success label and re-enabling the save
     * button that saveRights disabled.
     */
    Timeline animation = new Timeline(new KeyFrame(Duration.millis(5000), e -> {
        labSuccess.setVisible(false);
        btnSaveRights.setDisable(false);
    }));


    @Override
    public ButtonType[] getTypes() {
        return new ButtonType[0];
    }

    @FXML
    public void initialize() {
        // The label stays hidden until a successful save.
        labSuccess.setVisible(false);
        canUpdate.setValue(right.registerCheck("updateAssignRoleControl"));
        // Cell factories are installed before the root arrives, so rows render with checkboxes as
        // soon as setRoot runs.
        createTableView();
        // The model call runs off the JavaFX thread; initRoot posts every UI change back with
        // Platform.runLater.
        exe.execute(() -> {
            initRoot();
        });
    }

    private void initRoot() {
        try {
            TreeItem<FuncModule> root = model.getRoot();
            // The root is captured in a local so the posted lambda can use it after the worker
            // task returns.
            Platform.runLater(() -> treeTableFunc.setRoot(root));
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error("加载机构树失败", e);
            return;
        } finally {
            // The finally block still runs after the return in the catch, so a refresh is queued
            // on success and on failure.
            Platform.runLater(() -> treeTableFunc.refresh());
        }

    }

    private void createTableView() {
        // The cell value is the module's selectedProperty, but the cells below read the module
        // from their row instead.
        isSelected.setCellValueFactory(cellData -> cellData.getValue().getValue().selectedProperty());
        isSelected.setCellFactory(column -> new MxCheckBoxTreeTableCell<>());
        colFunction.setCellFactory(column -> new MxFuncCheckBoxTreeTableCell<>());
    }


    @FXML
    public boolean saveRights() {
        try {
            // 发送保存请求到后台
            model.addStatisticMenuReq(treeTableFunc.getRoot());
        } catch (MException e) {
            logger.error("add statistic func faild:", e);
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            return false;
        }
        btnSaveRights.setDisable(true);
        labSuccess.setVisible(true);
        // Cycle count and auto-reverse are set again on every save, so each save gives one
        // five-second display.
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();
        return true;
    }

    public FuncModule getFuncModule() {
        return funcModule;
    }

    public void setFuncModule(FuncModule funcModule) {
        this.funcModule = funcModule;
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
     * 组装发往Web端的角色消息
     */
    private void sendMsgToWeb(String roleId) {
        if (!StringUtils.isEmpty(roleId)) {
            MEvent event = new MEvent();
            event.put("type", "role");
            event.put("id", roleId);
        }
    }


    private class MxCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {
        FuncModule funcItem;
        CheckBox checkbox;

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // The module comes from the row rather than from item; when the row has no item
                // yet, the cell is left as it is.
                funcItem = getTreeTableRow().getItem();
                if (funcItem == null) {
                    return;
                }
                checkbox = new CheckBox();
                // A bidirectional binding means a click has already updated the module's selected
                // state before the mouse handler cascades it.
                checkbox.selectedProperty().bindBidirectional(funcItem.selectedProperty());
                checkbox.setOnMouseClicked(event -> {
                    checkBoxSelected(checkbox.selectedProperty().get());
                });
                setGraphic(checkbox);
                // The binding re-evaluates whenever canUpdate changes, so the checkboxes follow
                // the right check without being rebuilt.
                checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                            if (!canUpdate.get()) {
                                return true;
                            }
                            return false;
                        }
                        , canUpdate));
            }
        }

        /**
         * Checking a node selects all its descendants and every ancestor up to the root.
         * Unchecking clears all descendants, then clears ancestors only while no sibling is still
         * selected.
         */
        private void checkBoxSelected(Boolean selected) {
            save.set(true);
            if (selected) {
                selectChdItems(getTreeTableRow().getTreeItem(), true);
                selectPrtItems(getTreeTableRow().getTreeItem(), true);
            } else {
                selectChdItems(getTreeTableView().getTreeItem(getIndex()), false);
                selectPrtItems(getTreeTableView().getTreeItem(getIndex()), false);
            }
        }

        /**
         * Depth-first walk that sets the given state on every descendant, recursing only into
         * children that have children of their own.
         */
        private void selectChdItems(TreeItem<FuncModule> seleItem, Boolean selected) {
            if (seleItem.getChildren() != null) {
                seleItem.getChildren().forEach(item -> {
                    item.getValue().selectedProperty().set(selected);
                    if (!item.getChildren().isEmpty()) {
                        selectChdItems(item, selected);
                    }
                });
            }
        }

        private void selectPrtItems(TreeItem<FuncModule> seleItem, Boolean selected) {
            if (seleItem == null) {
                return;
            }
            TreeItem<FuncModule> item = seleItem.getParent();
            if (item == null) {
                return;
            }
            // Example: parent P has selected children A and B. Unchecking A leaves P selected
            // because B is still selected. Unchecking B afterwards clears P, then applies the same
            // test to P's parent.
            if (!selected) {
                // 遍历兄弟节点，若仍有选中的则保留父节点的选中状态
                List<TreeItem<FuncModule>> brotheres = item.getChildren();
                boolean flag = false;
                for (TreeItem<FuncModule> brother : brotheres) {
                    // The reference comparison skips the node being unchecked, so its own state
                    // does not count as a selected sibling.
                    if (brother.getValue().isSelected() && seleItem != brother) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    item.getValue().selectedProperty().set(false);
                    selectPrtItems(item, false);
                }
            } else {
                // Checking a node marks every ancestor selected, walking up until getParent
                // returns null.
                item.getValue().selectedProperty().set(selected);
                selectPrtItems(item, true);
            }
        }
    }

    private class MxFuncCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {
        private String text = "";
        Label label = null;
        FuncModule funcItem;


        /**
         * These pseudo-classes let CSS style leaf rows and branch rows differently.
         */
        private final PseudoClass leaf = PseudoClass.getPseudoClass("treeLeaf");
        private final PseudoClass notLeaf = PseudoClass.getPseudoClass("treeNotLeaf");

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
                // Both pseudo-classes are set on each update because a row is reused for different
                // tree items, and a leftover state from an earlier item would otherwise stay.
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
}

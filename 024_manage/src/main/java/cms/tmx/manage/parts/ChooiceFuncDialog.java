/*
 * Shows the function modules available to the current user's post as a checkbox tree, and lets the
 * user pick a set of them. The list is fetched on the injected executor, then rebuilt on the FX
 * thread under a fixed root, with each item hung under its parent by parentId. Functions already
 * in the caller's choiceList are marked, together with every ancestor. Checkbox clicks cascade
 * down to children and up to parents. saveRights writes the selected leaves back into that same
 * list, so setChoiceList must be called before the loaded tree is applied.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.FuncModule;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.rights.IRightService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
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

public class ChooiceFuncDialog extends DialogObj {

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
    private PostMngServiceImpl postMng;

    @Inject
    private MxAlert mAlert;

    @Inject
    private ExecutorService exe;

    private static final Logger logger = LogManager.getLogger(ChooiceFuncDialog.class);

    /**
     * Id-to-tree-item index, filled by buildTree and used to find the preselected functions from
     * choiceList.
     */
    private Map<String, TreeItem<FuncModule>> map = new HashMap<>();
    /**
     * Flat list of every tree item, including the root; saveRights scans this list rather than
     * walking the tree.
     */
    private ObservableList<TreeItem<FuncModule>> allFunc = FxUtils.newList();
    /**
     * Supplied by the caller; it is read to preselect items and is later refilled in place, so the
     * caller's own reference sees the saved result.
     */
    private ObservableList<FuncModule> choiceList;

    private MxList<FuncModule> mlist = new MxList<>();
    private FuncModule funcModule;

    private TreeItem<FuncModule> root;

    /**
     * Turned true by any user checkbox click, so the owner can tell whether the selection was
     * touched.
     */
    private BooleanProperty save = new SimpleBooleanProperty(false);

    @FXML
    public void initialize() {
        labSuccess.setVisible(false);
        initRoot();
        // Loading runs on the injected executor; initValue posts the tree rebuild, the refresh and
        // the error alert back to the FX thread.
        exe.execute(() -> {
            initValue();
        });
        createTableView();

    }

    public void initValue() {
        try {
            List<FuncModule> funcModules = irs.getFuncListByUserPost(postMng.getUserPost().getId());
            mlist.update(funcModules);
            Platform.runLater(() -> {
                allFunc.clear();
                root.getChildren().clear();
                // An empty result leaves only the bare root in the tree.
                if (funcModules.isEmpty()) return;
                mlist.getList().forEach(item -> {
                    // An entry carrying the root id is dropped, so the locally built root from
                    // initRoot is the only node with that id; the root is then appended so sorting
                    // and the map include it.
                    if (!"F00000".equals(item.getId())) {
                        allFunc.add(new TreeItem<>(item));
                    }
                });
                allFunc.add(root);
                buildTree(root, root.getValue().getId());
                // Marks each preselected function and walks up to the root, so groups holding a
                // chosen leaf also show as checked.
                for (FuncModule f : choiceList) {
                    chooiceParent(map.get(f.getId()));
                }
            });
        } catch (MException e) {
            Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e, e);
        } finally {
            // Queued on both the success and the error path, and after the rebuild task, so the
            // refresh runs once the tree is in place.
            Platform.runLater(this.treeTableFunc::refresh);
        }
    }

    /**
     * Recurses through getParent until it reaches the root, whose parent is null, setting each
     * node on the way to selected.
     */
    private void chooiceParent(TreeItem<FuncModule> f) {
        f.getValue().setSelected(true);
        if (f.getParent() != null) {
            chooiceParent(f.getParent());
        }

    }

    private void initRoot() {
        FuncModule fModule = new FuncModule();
        fModule.setId("F00000");
        fModule.setName("功能树");
        root = new TreeItem<>(fModule);
        treeTableFunc.setRoot(root);
    }

    private void createTableView() {
        // The checkbox column is bound to each module's selectedProperty. The name column has no
        // value factory; its cell reads the row item directly.
        isSelected.setCellValueFactory(cellData -> cellData.getValue().getValue().selectedProperty());
        isSelected.setCellFactory(column -> new MxCheckBoxTreeTableCell<>());
        colFunction.setCellFactory(column -> new MxFuncCheckBoxTreeTableCell<>());

    }

    @FXML
    public boolean saveRights() {
        // Only selected leaves are collected, and parents are left out. For example, with A
        // holding B and C, checking B also checks A, but only B is saved.
        choiceList.clear();
        for (TreeItem<FuncModule> treeItem : allFunc) {
            if (treeItem.isLeaf() && treeItem.getValue().isSelected()) {
                choiceList.add(treeItem.getValue());
            }
        }
        labSuccess.setVisible(true);
        // A single-cycle timeline hides the success label again after 3000 ms.
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));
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

    private void buildTree(TreeItem<FuncModule> root, String rootId) {
        // Sorts ascending by sort value, with equal sorts ordered by the digits after the first
        // character. For example, "F00012" and "F00003" give 12 - 3 = 9, so F00003 comes first. A
        // non-numeric suffix throws NumberFormatException.
        Collections.sort(allFunc, (o1, o2) -> {
            return o1.getValue().getSort() > o2.getValue().getSort() ? 1 :
                    (o1.getValue().getSort() == o2.getValue().getSort() ?
                            // 排序值相同时，按 id 首字符之后的数字排序
                            Integer.parseInt(o1.getValue().getId().substring(1)) - Integer.parseInt(o2.getValue().getId().substring(1)) : -1);

        });
        // Because allFunc is sorted first, children are appended to their parent in sort order.
        // Every item is put in the map before the empty-id check.
        for (TreeItem<FuncModule> itemI : allFunc) {
            map.put(itemI.getValue().getId(), itemI);
            String idI = itemI.getValue().getId();
            String parentIdI = itemI.getValue().getParentId();
            if (idI.isEmpty()) {
                continue;
            }
            if (parentIdI.equals(rootId)) {
                root.getChildren().add(itemI);
                continue;
            } else {
                // Linear search for the first item whose id equals the parentId. If nothing
                // matches, the item stays in allFunc but is not attached to the tree.
                for (TreeItem<FuncModule> itemJ : allFunc) {
                    String idJ = itemJ.getValue().getId();
                    if (idJ.equals(parentIdI)) {
                        itemJ.getChildren().add(itemI);
                        break;
                    }
                }
            }
        }
    }


    public final BooleanProperty saveProperty() {
        return save;
    }

    public final boolean isSave() {
        return saveProperty().get();
    }

    public final void setSave(boolean save) {
        saveProperty().set(save);
    }

    @Override
    public ButtonType[] getTypes() {
        // Only Cancel is offered as a dialog button; saving goes through the saveRights handler.
        return new ButtonType[]{ButtonType.CANCEL};
    }

    public ObservableList<FuncModule> getChoiceList() {
        return choiceList;
    }

    public void setChoiceList(ObservableList<FuncModule> choiceList) {
        this.choiceList = choiceList;
    }

    private class MxCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {

        public MxCheckBoxTreeTableCell() {
        }

        FuncModule funcItem;

        CheckBox checkbox;

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A fresh checkbox is bound both ways to the row's model property, so changes made
                // by cascades show up in every visible row.
                funcItem = getTreeTableRow().getItem();
                if (funcItem == null) return;
                checkbox = new CheckBox();
                checkbox.selectedProperty().bindBidirectional(funcItem.selectedProperty());
                // Reacting to mouse clicks rather than to the selected property means that
                // programmatic cascade updates do not re-enter this handler.
                checkbox.setOnMouseClicked(event -> checkBoxSelected(checkbox.selectedProperty().get()));
                setGraphic(checkbox);
            }
        }

        private void checkBoxSelected(Boolean selected) {
            save.set(true);
            if (selected) {
                // Checking selects every descendant and every ancestor up to the root.
                selectChdItems(getTreeTableRow().getTreeItem(), true);
                selectPrtItems(getTreeTableRow().getTreeItem(), true);
            } else {
                // Unchecking clears every descendant, but a parent is cleared only when none of
                // its other children remain selected.
                selectChdItems(getTreeTableView().getTreeItem(getIndex()), false);
                selectPrtItems(getTreeTableView().getTreeItem(getIndex()), false);
            }

        }

        // 递归选择级联的子节点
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

        // 递归选择级联的父节点
        private void selectPrtItems(TreeItem<FuncModule> seleItem, Boolean selected) {
            if (seleItem != null) {
                TreeItem<FuncModule> item = seleItem.getParent();
                if (item == null) return;
                // Suppose P holds X and Y, both selected. Unchecking X leaves P selected because Y
                // still is. Unchecking Y afterwards finds no selected sibling, clears P, and then
                // repeats the same test one level up.
                if (!selected) {
                    List<TreeItem<FuncModule>> brotheres = item.getChildren();
                    boolean flag = false;
                    for (TreeItem<FuncModule> brother : brotheres) {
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
                    item.getValue().selectedProperty().set(selected);
                    selectPrtItems(item, true);
                }
            }
        }

    }


    /**
     * Shows the module name and sets either the treeLeaf or the treeNotLeaf pseudo-class on the
     * row for styling; both states are written on every update because rows are reused.
     */
    private class MxFuncCheckBoxTreeTableCell<S, T> extends TreeTableCell<FuncModule, T> {

        private String text = "";
        Label label = null;
        FuncModule funcItem;
        private final PseudoClass leaf = PseudoClass.getPseudoClass("treeLeaf");
        private final PseudoClass notLeaf = PseudoClass.getPseudoClass("treeNotLeaf");

        public MxFuncCheckBoxTreeTableCell() {
        }


        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                funcItem = getTreeTableRow().getItem();
                if (funcItem == null) return;
                text = funcItem.getName();
                label = new Label(text);
                setGraphic(label);

                if (this.getTreeTableRow().getTreeItem().isLeaf()) {
                    this.getTreeTableRow().pseudoClassStateChanged(leaf, true);
                    this.getTreeTableRow().pseudoClassStateChanged(notLeaf, false);

                } else {
                    this.getTreeTableRow().pseudoClassStateChanged(notLeaf, true);
                    this.getTreeTableRow().pseudoClassStateChanged(leaf, false);
                }
            }
        }

    }

}

/*
 * Builds and caches a JavaFX tree of function modules loaded through IFuncService. Loaded modules
 * go into mTreeList as TreeItems; buildTree sorts that list, indexes every item by id in map and
 * attaches each item to the root or to its parent item. getRoot loads and builds once and then
 * returns the cached root, while refresh reloads the modules and replaces the root. Both methods
 * are synchronized because both rebuild the shared list, map and root.
 */
package cms.tmx.manage.models;

import cms.tmx.core.MException;
import cms.tmx.entity.FuncModule;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFuncService;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FuncTreeModel {

    @Inject
    private IFuncService funcMng;
    private TreeItem<FuncModule> root;
    /**
     * Id-to-item index filled by buildTree; getFunc returns null for an id before any tree is
     * built or for an unknown id.
     */
    private Map<String, TreeItem<FuncModule>> map = new HashMap<>();
    /**
     * Holds one TreeItem per module; the same TreeItems are the nodes linked into the tree.
     */
    private MxTreeList<FuncModule> mTreeList = new MxTreeList(FxUtils.newList());
    public static final String ROOT_ID = "F00000";
    public static final String ROOT_NAME = "功能树";;
    private List<FuncModule> list = new LinkedList<>();

    public TreeItem<FuncModule> getFunc(String id) {
        return map.get(id);
    }

    /**
     * The first call loads every module and builds the tree; later calls return the cached root.
     * If no module has ROOT_ID, root stays null, initTree stops early, and the next call loads
     * again.
     */
    public synchronized TreeItem<FuncModule> getRoot() throws MException {
        if (root == null) {
            list = funcMng.getAllFunc();
            list.forEach(item -> {
                if (ROOT_ID.equals(item.getId())) {
                    root = new TreeItem<>(item);
                }
            });
            initTree();
        }
        return root;
    }

    /**
     * The new tree is built before the old root is detached, so a failing load throws before the
     * current root is cleared or replaced.
     */
    public synchronized TreeItem<FuncModule> refresh() throws MException {
        TreeItem<FuncModule> newRoot = refreshTree();
        if (root != null) {
            root.getChildren().clear();
        }
        root = newRoot;
        return root;
    }

    /**
     * 刷新树
     */
    private TreeItem<FuncModule> refreshTree() throws MException {
        // Clearing the index first keeps ids from the previous load out of lookups once modules
        // are removed.
        map.clear();
        TreeItem<FuncModule> newRoot = new TreeItem<>();
        List<FuncModule> newList = funcMng.getAllFunc();

        mTreeList.update(newList);

        for (TreeItem<FuncModule> item : mTreeList.getObList()) {
            // Old child links are cleared before rebuilding; buildTree only appends, so without
            // this each refresh would add every child a second time.
            item.getChildren().clear();
            if (ROOT_ID.equals(item.getValue().getId())) {
                newRoot.setValue(item.getValue());
            }
        }

        buildTree(newRoot, newRoot.getValue().getId());
        return newRoot;
    }

    /**
     * 初始化
     */
    private void initTree() throws MException {
        buildTreeList(list);
        // No module carried ROOT_ID, so the list is filled but no tree is linked.
        if (root == null) {
            return;
        }
        buildTree(root, root.getValue().getId());
    }

    /**
     * 将所有功能structures加入功能树结构mTreeList
     */
    private void buildTreeList(List<FuncModule> list) {
        for (FuncModule func : list) {
            mTreeList.add(func);
        }
    }

    /**
     * 生成功能树
     */
    private void buildTree(TreeItem<FuncModule> root, String rootId) {
        //排序  adjust
        Collections.sort(mTreeList.getObList(), (o1, o2) -> o1.getValue().getSort() > o2.getValue().getSort() ? 1
                : (o1.getValue().getSort() == o2.getValue().getSort())
                        ? Integer.parseInt(o1.getValue().getId().substring(1))
                        - Integer.parseInt(o2.getValue().getId().substring(1))
                        : -1);

        // After the sort above (ascending sort value, with ties ordered by the number after the
        // id's first character, so F00012 counts as 12), each item is indexed and then linked.
        for (TreeItem<FuncModule> itemI : mTreeList.getObList()) {

            // The item is indexed before the empty-id check, so an item with an empty id is still
            // stored in map even though it is never linked.
            map.put(itemI.getValue().getId(), itemI);
            String idI = itemI.getValue().getId();
            String parentIdI = itemI.getValue().getParentId();
            if (idI.isEmpty()) {
                continue;
            }

            // Items whose parent id is rootId become direct children of the given root; other
            // items are searched for a parent.
            if (parentIdI.equals(rootId)) {
                root.getChildren().add(itemI);
            } else {
                // 挂到第一个id与parentId相同的节点下
                for (TreeItem<FuncModule> itemJ : mTreeList.getObList()) {
                    String idJ = itemJ.getValue().getId();
                    // An item goes under the first item in sorted order whose id matches its
                    // parent id; if none matches, the item stays out of the tree but is still in
                    // map.
                    if (idJ.equals(parentIdI)) {
                        itemJ.getChildren().add(itemI);
                        break;
                    }
                }
            }
        }
    }


    public MxTreeList<FuncModule> getmTreeList() {
        return mTreeList;
    }

    public void setmTreeList(MxTreeList<FuncModule> mTreeList) {
        this.mTreeList = mTreeList;
    }

}

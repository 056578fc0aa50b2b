/*
 * Builds a JavaFX tree of parties that has the current user's party at its root, and keeps an
 * id-to-party map for lookups. getRoot builds the tree once and caches it. refresh builds a new
 * root item from freshly loaded descendants. Both paths load all descendants, place them in the
 * MxTreeList, sort its items by name and attach each item under its parent's item.
 */
package cms.tmx.manage.models;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IPartyTreeModel;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PartyTreeModel implements IPartyTreeModel {
    @Inject
    private PartyMngServiceImpl partyMng;
    /**
     * Root tree item made by getRoot; refresh returns its own new root and leaves this one as it
     * is.
     */
    private TreeItem<Party> root;
    /**
     * Maps party id to party for getParty, and includes the root party.
     */
    private Map<String, Party> map = new HashMap<>();
    private MxTreeList<Party> mTreeList = new MxTreeList<>(FxUtils.newList());
    
    @Override
    public Party getParty(String id) {
        return map.get(id);
    }

    @Override
    public synchronized TreeItem<Party> getRoot() throws MException {
        // Only the first call loads the user party and its descendants, and synchronized stops two
        // threads from building the tree twice.
        if (root == null) {
            root = new TreeItem<>(partyMng.getUserParty());
            initTree(root.getValue().getId());
        }
        return root;
    }

    @Override
    public synchronized TreeItem<Party> refresh() throws MException {
        // A new root item wraps the user party, so the caller must use the returned item to see
        // the refreshed tree.
        TreeItem<Party> root = new TreeItem<>(partyMng.getUserParty());
        refreshTree(root, root.getValue().getId());
        return root;
    }

    private void refreshTree(TreeItem<Party> root, String rootId) throws MException {
        // The map is emptied first so that parties no longer returned are dropped.
        map.clear();
        map.put(rootId, root.getValue());
        List<Party> list = partyMng.getPartyList(rootId, PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING);
        mTreeList.update(list);
        // Existing child links are removed before buildTree, otherwise children would be added
        // again next to the old ones.
        mTreeList.getObList().forEach(item -> {
            // clear all children
            item.getChildren().clear();
            map.put(item.getValue().getId(), item.getValue());
        });
        buildTree(root, rootId);
    }

    private void initTree(String rootId) throws MException {
        // The root party is added to the tree list as well as to the map.
        mTreeList.add(root.getValue());
        map.put(rootId, root.getValue());
        List<Party> list = partyMng.getPartyList(rootId, PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING);
        buildTreeList(list);
        buildTree(root, rootId);
    }

    private void buildTreeList(List<Party> list) {
        for (Party party : list) {
            map.put(party.getId(), party);
            mTreeList.add(party);
        }
    }

    private void buildTree(TreeItem<Party> root, String rootId) {
        // Sorting by name with a Chinese collator first means children are attached in name order.
        Collections.sort(mTreeList.getObList(), (item1, item2) -> {
            Comparator<Object> compare = Collator.getInstance(Locale.CHINA);
            return compare.compare(item1.getValue().getName(), item2.getValue().getName());
        });
        for (TreeItem<Party> i : mTreeList.getObList()) {
            String idI = i.getValue().getId();
            String parentIdI = i.getValue().getParentId();
            // Items with an empty id or parent id are never placed in the tree.
            if (idI.isEmpty() || parentIdI.isEmpty()) {
                continue;
            }
            // Parties whose parent is the root go directly under the root item.
            if (parentIdI.equals(rootId)) {
                root.getChildren().add(i);
                continue;
            }
            // attach to the first item whose id matches the parent id
            for (TreeItem<Party> j : mTreeList.getObList()) {
                // An item whose parent is not in the list is not attached anywhere.
                String idJ = j.getValue().getId();
                if (idJ.equals(parentIdI)) {
                    j.getChildren().add(i);
                    break;
                }
            }
        }
    }

    @Override
    public MxTreeList<Party> getmTreeList() {
        return mTreeList;
    }

    @Override
    public void setmTreeList(MxTreeList<Party> mTreeList) {
        this.mTreeList = mTreeList;
    }

    @Override
    public Map<String, Party> getMap() {
        // Returns the live map and not a copy, so a caller's changes affect getParty.
        return map;
    }

    @Override
    public void setMap(Map<String, Party> map) {
        this.map = map;
    }
}

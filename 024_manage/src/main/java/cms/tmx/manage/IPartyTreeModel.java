/*
 * Holds Party data as a JavaFX TreeItem tree, with an MxTreeList and a String-keyed map of Party
 * objects that callers can replace through setters.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxTreeList;

import java.util.Map;

import javafx.scene.control.TreeItem;

public interface IPartyTreeModel {

    Party getParty(String partyId);

    TreeItem<Party> getRoot() throws MException;

    /**
     * Returns a TreeItem, as getRoot does, and its name says it rebuilds the tree.
     */
    TreeItem<Party> refresh() throws MException;

    MxTreeList<Party> getmTreeList();

    void setmTreeList(MxTreeList<Party> treeList);

    Map<String, Party> getMap();

    void setMap(Map<String, Party> map);
}

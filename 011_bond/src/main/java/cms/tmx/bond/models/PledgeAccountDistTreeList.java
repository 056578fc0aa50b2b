/*
 * Tree list of pledge account distribution items built on MxTreeList. The constructor forwards the
 * parent tree item, the observable child list and the source list to the superclass, and take
 * passes straight through to the inherited implementation.
 */
package cms.tmx.bond.models;

import cms.tmx.entity.trade.PledgeAcctDist;
import cms.tmx.javafx.MxTreeList;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class PledgeAccountDistTreeList extends MxTreeList<PledgeAcctDist>{
	

	public PledgeAccountDistTreeList(TreeItem<PledgeAcctDist> parentItem, ObservableList<TreeItem<PledgeAcctDist>> obList, List<PledgeAcctDist> orList) {
		super(parentItem, obList, orList);
	}
	
	@Override
	protected void take(PledgeAcctDist item, Predicate<PledgeAcctDist> pd, LinkedList<TreeItem<PledgeAcctDist>> addList) {
		super.take(item, pd, addList);
	}

}

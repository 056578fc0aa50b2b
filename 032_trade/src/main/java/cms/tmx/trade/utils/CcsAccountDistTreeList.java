/*
 * A tree list of CCS account distributions that adds nothing to MxTreeList: both the constructor
 * and take pass their arguments straight to the base class.
 */
package cms.tmx.trade.utils;

import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxTreeList;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class CcsAccountDistTreeList extends MxTreeList<CcsAccountDistribution> {
	public CcsAccountDistTreeList(TreeItem<CcsAccountDistribution> parentItem,
			ObservableList<TreeItem<CcsAccountDistribution>> obList, List<CcsAccountDistribution> orList) {
		super(parentItem, obList, orList);
	}

	/**
	 * Delegates unchanged, so filtering and item building follow MxTreeList exactly.
	 */
	@Override
	protected void take(CcsAccountDistribution item, Predicate<CcsAccountDistribution> pd,
			LinkedList<TreeItem<CcsAccountDistribution>> addList) {
		super.take(item, pd, addList);
	}
}

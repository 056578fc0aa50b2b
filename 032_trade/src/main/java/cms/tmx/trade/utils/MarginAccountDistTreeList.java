/*
 * A tree list of margin account distributions that adds no behaviour to MxTreeList: both the
 * constructor and take hand their arguments to the base class as they are.
 */
package cms.tmx.trade.utils;

import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.javafx.MxTreeList;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class MarginAccountDistTreeList extends MxTreeList<MarginAccountDistribution> {
	public MarginAccountDistTreeList(TreeItem<MarginAccountDistribution> parentItem,
			ObservableList<TreeItem<MarginAccountDistribution>> obList, List<MarginAccountDistribution> orList) {
		super(parentItem, obList, orList);
	}

	/**
	 * Delegates unchanged, so filtering and child building behave as in MxTreeList.
	 */
	@Override
	protected void take(MarginAccountDistribution item, Predicate<MarginAccountDistribution> pd,
			LinkedList<TreeItem<MarginAccountDistribution>> addList) {
		super.take(item, pd, addList);
	}
}

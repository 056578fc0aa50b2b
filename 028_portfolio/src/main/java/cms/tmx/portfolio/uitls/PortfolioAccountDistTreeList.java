/*
 * Specialises MxTreeList for PortfolioAccountDistribution rows, handing the parent item, the
 * observable child list and the plain item list to the superclass unchanged.
 */
package cms.tmx.portfolio.uitls;

import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxTreeList;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class PortfolioAccountDistTreeList extends MxTreeList<PortfolioAccountDistribution>{

	public PortfolioAccountDistTreeList(TreeItem<PortfolioAccountDistribution> parentItem,
			ObservableList<TreeItem<PortfolioAccountDistribution>> obList, List<PortfolioAccountDistribution> orList) {
		super(parentItem, obList, orList);
		
	}
	/**
	 * Delegates straight to the superclass, so the inherited handling of the item, predicate and
	 * add list applies as is.
	 */
	@Override
	protected void take(PortfolioAccountDistribution item, Predicate<PortfolioAccountDistribution> pd, LinkedList<TreeItem<PortfolioAccountDistribution>> addList) {
		super.take(item, pd, addList);
	}
	
}

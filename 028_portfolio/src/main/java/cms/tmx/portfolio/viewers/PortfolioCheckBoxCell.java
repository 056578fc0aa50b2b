/*
 * Renders a tree-table cell as a check box bound both ways to the row item's selected property,
 * and keeps selection consistent up and down the tree. A parent counts as selected when any of its
 * children is selected. Clicking a box copies its state to children and grandchildren and, when
 * selecting, to every ancestor. Rows carry the mselected pseudo-class: a leaf when it is selected
 * under an expanded parent, an inner node when it is selected. Because cells are reused,
 * updateItem detaches the previous binding and expand listener before it attaches new ones.
 */
package cms.tmx.portfolio.viewers;

import cms.tmx.entity.trade.PortfolioAccountDistribution;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.MouseEvent;

public class PortfolioCheckBoxCell<T> extends TreeTableCell<PortfolioAccountDistribution, Boolean> {

	private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	/**
	 * When true, mouse presses whose target is this cell are consumed on the row.
	 */
	private boolean isSingle = false;
	private boolean isDisable = false;
	private TreeItem<PortfolioAccountDistribution> expandItem;
	/**
	 * Refreshes the whole table when an inner node expands or collapses, so leaf rows recompute
	 * their highlight against the parent's expansion.
	 */
	private final ChangeListener<Boolean> expandLst = (ob, old, newV) -> getTreeTableView().refresh();
	private CheckBox boundCheckBox;
	private PortfolioAccountDistribution boundItem;

	public PortfolioCheckBoxCell() {
	}

	public PortfolioCheckBoxCell(boolean isSingle) {
		this.isSingle = isSingle;
	}

	public PortfolioCheckBoxCell(boolean isSingle, boolean isDisable) {
		this.isSingle = isSingle;
		this.isDisable = isDisable;
	}

	/**
	 * Walks upward without changing treeItem itself. Each parent that has a value becomes selected
	 * if any child is selected; e.g. children false and true make the parent true. The walk then
	 * repeats for that parent and stops at a null parent or a parent with a null value.
	 */
	private void doCheckChildrenSelected(TreeItem<PortfolioAccountDistribution> treeItem) {
		TreeItem<PortfolioAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		if (prtItem == null || prtItem.getValue() == null) {
			return;
		} else {
			for (TreeItem<PortfolioAccountDistribution> eachItem : prtItem.getChildren()) {
				if (eachItem.getValue().isSelected()) {
					isSelected = true;
					break;
				}
			}

			prtItem.getValue().setSelected(isSelected);
			doCheckChildrenSelected(prtItem);
		}
	}

	/**
	 * When a watched children list changes, the ancestors are re-evaluated starting from the
	 * list's first element; an empty list is ignored.
	 */
	private ListChangeListener<TreeItem<PortfolioAccountDistribution>> lst = ob -> {
		if (ob.getList().size() != 0) {
			doCheckChildrenSelected(ob.getList().get(0));
		}
	};

	@Override
	public void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		// A reused cell must drop the old item's expand listener and binding, or the old item
		// would stay tied to this cell's check box.
		if (expandItem != null) {
			expandItem.expandedProperty().removeListener(expandLst);
			expandItem = null;
		}
		if (boundCheckBox != null) {
			boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
			boundCheckBox = null;
			boundItem = null;
		}

		if (empty) {
			setText(null);
			setGraphic(null);
			setText(null);
			getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
		} else {
			setText(null);
			if (getTreeTableRow().getItem() != null) {

				if (isSingle) {
					getTreeTableRow().addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
						if (event.getTarget() instanceof PortfolioCheckBoxCell) {
							event.consume();
						}
					});
				}
				CheckBox checkBox = new CheckBox();
				checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
				boundCheckBox = checkBox;
				boundItem = getTreeTableRow().getItem();
				checkBox.setDisable(isDisable);

				TreeItem<PortfolioAccountDistribution> treeItem = getTreeTableRow().getTreeItem();

				// selected change
				if (treeItem == null) {
					// Returning here skips setGraphic, so the box is bound but not shown.
					return;
				} else {
					// Removing before adding leaves a single registration of lst on the children
					// and grandchildren lists across repeated updates.
					treeItem.getChildren().removeListener(lst);
					treeItem.getChildren().addListener(lst);
					treeItem.getChildren().forEach(each -> {
						each.getChildren().removeListener(lst);
						each.getChildren().addListener(lst);
					});
				}
				checkBox.setOnAction(event -> {
					// set all children selected
					doCheckChildrenSelected(treeItem);

					TreeItem<PortfolioAccountDistribution> curItem = treeItem;
					curItem.getChildren().forEach(each -> {

						each.getValue().setSelected(treeItem.getValue().isSelected());

						if (!each.getChildren().isEmpty()) {
							each.getChildren().forEach(subEach -> subEach.getValue().setSelected(treeItem.getValue().isSelected()));
						}
					});

					// parent
					if (treeItem.getValue().isSelected()) {

						// Only a selection is pushed all the way up; after a deselection the
						// ancestors are set by the doCheckChildrenSelected call above.
						while (curItem.getParent() != null && curItem.getParent().getValue() != null) {
							curItem.getParent().getValue().setSelected(treeItem.getValue().isSelected());
							curItem = curItem.getParent();
						}
					}
				});

				// Runs on every render, so parents reflect their children's current states.
				doCheckChildrenSelected(treeItem);

				if (treeItem.isLeaf()) {
					checkBox.selectedProperty().addListener((ob, old, newV) -> {
						// parent
						if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
							treeItem.getParent().getValue().setSelected(newV);
							// A leaf row is highlighted only while it is selected and its parent
							// is expanded.
							getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV && treeItem.getParent().isExpanded());
						} else {
							getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
						}
					});

					getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
							treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
				} else {
					checkBox.selectedProperty().addListener((ob, old, newV) -> {
						getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV);
						if (newV) {
							// Selecting an inner node refreshes the table so its leaf rows update
							// their highlight.
							getTreeTableView().refresh();
						}
					});

					expandItem = treeItem;
					treeItem.expandedProperty().addListener(expandLst);

					getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected());
				}
				setGraphic(checkBox);
			}
		}

	}
}

/*
 * Renders the portfolio column of the same tree table, but keyed on the isPortDist flag. Only
 * portfolio-distribution rows keep their label and get the treePortfoArrow row style; every other
 * row is blanked. A click toggles expansion of the tree item found at the cell's index. Single
 * mode swaps this for a row filter that swallows double-click releases.
 */
package cms.tmx.portfolio.uitls;

import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.PortfolioAccountDistribution;

import javafx.css.PseudoClass;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.MouseEvent;

/**
 * Tree table cell for the portfolio column; clicking it toggles the row's expansion.
 */
public class PortfoCollapseCell<S, T> extends TreeTableCell<PortfolioAccountDistribution, Portfolio> {

    private static final PseudoClass CSS_TREE_ARROW = PseudoClass.getPseudoClass("treePortfoArrow");
    private boolean           isSingle = false;
    /**
     * Click count from which a mouse release is consumed in single mode, so double and triple
     * clicks are both caught.
     */
    private static final int  DOUBLE_CLICK = 2;

    public PortfoCollapseCell(boolean single) {
    	this.isSingle=single;
    }
    
	public PortfoCollapseCell() {
	}
	
    @Override
    public void updateItem(Portfolio item, boolean empty) {
        super.updateItem(item, empty);

       if (!empty) {
      
        setText(String.valueOf(item));
        
        if(isSingle) {
        	getTreeTableRow().addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
  	            if (event.getClickCount() >= DOUBLE_CLICK) {
  	  		        event.consume();
  	  		    }
  		  	});
        	return;
    	}
        
        
        TreeItem<PortfolioAccountDistribution> treeItem = getTreeTableView().getTreeItem(getIndex());

        if (treeItem != null) {
          if (!treeItem.getValue().isPortDist()) {
            setText("");
          }
          getTreeTableRow().pseudoClassStateChanged(CSS_TREE_ARROW, treeItem.getValue().isPortDist());

        // setOnMouseClicked replaces any earlier handler, so a reused cell toggles only the tree
        // item looked up in this update.
        setOnMouseClicked(event -> {
          if (treeItem.isExpanded()) {
            treeItem.setExpanded(false);
          } else {
            treeItem.setExpanded(true);
          }
        });
          
        } else {
        	getTreeTableRow().pseudoClassStateChanged(CSS_TREE_ARROW, false);
        }
      } else {
    	  // Clearing the style on empty cells matters because rows are reused, and an empty row
    	  // would otherwise keep a previous portfolio's arrow.
    	  getTreeTableRow().pseudoClassStateChanged(CSS_TREE_ARROW, false);
          setText("");
      }
    }

}

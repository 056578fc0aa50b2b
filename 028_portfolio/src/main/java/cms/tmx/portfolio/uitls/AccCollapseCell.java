/*
 * Renders the fund-account column of the portfolio/account tree table and turns a click on the
 * cell into an expand/collapse toggle for its row. The label is shown only on account rows, which
 * also get the treeAccArrow row style. Portfolio-distribution and security-account rows are
 * blanked. With the single flag set, the cell instead filters double-click releases off the row
 * and leaves expansion and styling alone.
 */
package cms.tmx.portfolio.uitls;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.PortfolioAccountDistribution;

import javafx.css.PseudoClass;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.MouseEvent;

public class AccCollapseCell<S, T> extends TreeTableCell<PortfolioAccountDistribution, CcsFundAccount> {

	private static final PseudoClass CSS_TREE_ARROW = PseudoClass.getPseudoClass("treeAccArrow");
	/**
	 * Set only by the one-argument constructor; the no-argument form keeps the click-to-toggle
	 * behaviour.
	 */
	private boolean isSingle=false;
	
	private static final int DOUBLE_CLICK = 2;
	
	public AccCollapseCell(boolean single) {
	    this.isSingle=single;
	  }
	public AccCollapseCell() {
	  }
	  
	 @Override
	public void updateItem(CcsFundAccount item, boolean empty) {
		super.updateItem(item, empty);
		
	    if (!empty) {
	
	      setText(item==null ? "" : String.valueOf(item));
	      
	      if(isSingle) {
	    	  // The filter consumes releases whose click count reaches two, so they stop before
	    	  // the row's own handlers see them.
	    	  getTreeTableRow().addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
	    		  if (event.getClickCount() >= DOUBLE_CLICK) {
	  		        event.consume();
	  		      }
	  		});
	    	  return;
	  	  }
	      
	      TreeItem<PortfolioAccountDistribution> treeItem = getTreeTableView().getTreeItem(getIndex());
	
	      if (treeItem != null) {
	        if (treeItem.getValue().isIsSecAcc() || treeItem.getValue().isPortDist()) {
	          this.setText("");
	        }
	        // The arrow style goes on the whole row and is true only when neither the
	        // portfolio-distribution flag nor the security-account flag is set.
	        getTreeTableRow().pseudoClassStateChanged(CSS_TREE_ARROW, (!treeItem.getValue().isPortDist() && !treeItem.getValue().isIsSecAcc()));
	        
			this.setOnMouseClicked(event -> {
				if (treeItem.isExpanded()) {
				  treeItem.setExpanded(false);
				} else {
				  treeItem.setExpanded(true);
				}
			});
	      } else {
	            this.setText("");
	            getTreeTableRow().pseudoClassStateChanged(CSS_TREE_ARROW, false);
	      }
	    } else {
	        this.setText("");
	        getTreeTableRow().pseudoClassStateChanged(CSS_TREE_ARROW, false);
	    }
	  }

}

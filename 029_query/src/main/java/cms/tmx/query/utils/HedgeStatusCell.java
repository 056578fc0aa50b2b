/*
 * Table cell that shows a hedge status in a styled label whose colour class follows the raw status
 * code.
 */
package cms.tmx.query.utils;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

public class HedgeStatusCell<T> extends TableCell<T, MxNode> {

    private Label label;

    public HedgeStatusCell() {
        this.label = new Label();
        label.getStyleClass().add("priceTag");
    }

    @Override
    public void updateItem(MxNode value, boolean empty) {
    	super.updateItem(value, empty);
    	if(empty) {
    		setGraphic(null);
    	}else {
    		// With no row item the graphic is left as it was.
    		if(getTableRow()!=null && getTableRow().getItem()!=null) {
    			// Raw 2 takes the rise style, 1 the fall style and any other code the even style.
    			switch(value.getRaw()) {
    	    	case "2":
    	    		CssUtils.makeRise(label);
    	    		break;
    	    	case "1":
	    			CssUtils.makeFall(label);
	    			break;
    	    	default:
    	    		CssUtils.makeEven(label);
    	    		break;
    	    	}
    	    	label.setText(value.toString());
    	    	setGraphic(label);
    		}
    	}
    }

}

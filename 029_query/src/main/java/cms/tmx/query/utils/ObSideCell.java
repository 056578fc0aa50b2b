/*
 * Table cell that shows an order side's name in a label styled as rising or falling from its
 * numeric side code; an exception while rendering is logged and leaves the cell as it was.
 */
package cms.tmx.query.utils;

import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObSideCell<T> extends TableCell<T, Side>{
	
	private static final Logger logger = LogManager.getLogger(SideCell.class);

	private Label label;

    public ObSideCell() {
        this.label = new Label();
        label.getStyleClass().add("priceTag");
    }

    @Override
    public void updateItem(Side sid, boolean empty) {
    	super.updateItem(sid, empty);
    	try {
    		// No side or an empty value clears the graphic the reused cell had.
    		if (sid == null || "".equals(sid.getValue())) {
                setGraphic(null);
            } else {
                int side = StringUtils.parseInt(sid.getValue());
                label.setText(sid.getSideName());
            	// Codes 49, 71, 80, 83 and 201 get the rise style, so 49 (QueryDict.BUY) rises
            	// while 50 (QueryDict.SELL) falls like any other code.
            	switch (side){
    				case 49: case 71: case 80: case 83: case 201:
    					CssUtils.makeRise(label);
    					break;
    				default:
    					CssUtils.makeFall(label);
    					break;
    			}
                setGraphic(label);
            }
    	}catch(Exception e) {
    		logger.info(e.getMessage(), e);
    	}
    }

}

package cms.tmx.query.utils;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table cell that shows an MxNode's value as a label styled rising or falling according to the
 * numeric side code in its raw text.
 */
public class SideCell<T> extends TableCell<T, MxNode> {

	private static final Logger logger = LogManager.getLogger(SideCell.class);
	
	private Label label = new Label();

	public SideCell() {
		label.getStyleClass().add("priceTag");
	}
	
	@Override
	public void updateItem(MxNode value, boolean empty) {
		super.updateItem(value, empty);
		try {
			// An empty cell or blank raw text clears the graphic the cell already had.
			if (value == null || empty || value.getRaw() == null || value.getRaw().trim().isEmpty()) {
				setGraphic(null);
			} else {
				int side = StringUtils.parseInt(value.getRaw());
				label.setText(value.getValue());
				// these side codes are styled as rising, all others as falling
				switch (side) {
					case 49:
					case 71:
					case 80:
					case 83:
					case 201: {
						CssUtils.makeRise(label);
						break;
					}
					default: {
						CssUtils.makeFall(label);
						break;
					}
				} 
				setGraphic(label);
			}
		} catch (Exception e) {
			// Any exception, such as from parsing the raw text, is only logged.
			logger.info(e.getMessage(), e);
		}
	}
	
}

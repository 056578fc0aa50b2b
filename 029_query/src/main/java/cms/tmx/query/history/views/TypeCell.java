/*
 * A table cell that shows its string value in a single styled label, colouring it by exact value:
 * four order-type strings turn blue, one gets the rise style, and every other non-blank value gets
 * the fall style.
 */
package cms.tmx.query.history.views;

import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TypeCell<T> extends TableCell<T, String> {
    private static final Logger logger = LogManager.getLogger(TypeCell.class);

    /**
     * One label per cell instance, reused for every value the cell shows.
     */
    private Label label = new Label();

    public TypeCell() {
        label.getStyleClass().add("priceTag");
    }

    @Override
    public void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        try {
            // A reused cell must drop its old graphic when empty, null or blank, or stale labels
            // would show.
            if (empty || value == null || value.trim().isEmpty()) {
                setGraphic(null);
                return;
            }

            label.setText(value);

            // Matching is exact and case-sensitive, so any unlisted text falls to the default
            // branch.
            switch (value) {
                case "套利单":
                case "组合套利":
                case "算法单":
                case "算法对冲单":
                    CssUtils.makeBlue(label);
                    break;
                case "做市单":
                    CssUtils.makeRise(label);
                    break;
                default:
                    CssUtils.makeFall(label);
                    break;
            }

            setGraphic(label);
        } catch (Exception e) {
            // Errors are logged at info level, and the cell is left as it was at the moment of
            // failure.
            logger.info(e.getMessage(), e);
        }
    }
}

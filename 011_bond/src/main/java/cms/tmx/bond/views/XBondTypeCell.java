/*
 * Table cell that shows a string as a styled label, with one colour for each of three literal
 * values and a neutral style for the rest; one label per cell is reused across updates.
 */
package cms.tmx.bond.views;

import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBondTypeCell<T> extends TableCell<T, String>
{
    private final static Logger logger = LogManager.getLogger(XBondTypeCell.class);

    private Label label = new Label();

    public XBondTypeCell()
    {
        label.getStyleClass().add("priceTag");
    }

    @Override
    public void updateItem(String value, boolean empty)
    {
        super.updateItem(value, empty);
        try
        {
            // Null items and empty rows clear the graphic so a recycled cell shows nothing.
            if (value == null || empty)
            {
                setGraphic(null);
                return;
            }

            if (value == null || value.trim().isEmpty())
                return;

            label.setText(value);

            // Each case sets only the label's style, so a reused label takes the style of its
            // current value.
            switch (value) {
                case "主动单":
                    CssUtils.makeRise(label);break;
                case "对冲单":
                    CssUtils.makeFall(label);break;
                case "双边单":
                    CssUtils.makeYellow(label);break;
                default:
                    CssUtils.makeEven(label);
            }

            setGraphic(label);
        }
        catch (Exception e)
        {
            // Any failure is logged at info level and is not passed on to the table.
            logger.info(e.getMessage(), e);
        }
    }
}

/*
 * Renders an order-side string as a styled label in a table column. Known buy-type sides go
 * through CssUtils.makeRise, known sell-type sides through CssUtils.makeFall, and any other string
 * gets the "white" pseudo-class. Each cell keeps one label and restyles it on every updateItem
 * call.
 */
package cms.tmx.query.history.views;

import cms.tmx.javafx.utils.CssUtils;

import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 按委托方向显示不同颜色的单元格
 */
public class InstructionSideCell<S> extends TableCell<S, String> {

  private static final Logger logger = LogManager.getLogger(InstructionSideCell.class);
  /**
   * Created once per cell and reused for every item the cell shows, so each branch below must
   * reset pseudo-class state left by a previous item.
   */
  private Label label = new Label();

  public InstructionSideCell() {
    label.getStyleClass().add("priceTag");
  }

  @Override
  public void updateItem(String item, boolean empty) {
    // Calls super first so the cell's item and empty flag are current; any exception below is
    // caught and logged by its message only.
    super.updateItem(item, empty);
    try {
      // An empty cell or a blank item clears the graphic, so no label is shown.
      if (item == null || empty || item.trim().isEmpty()) {
        setGraphic(null);
      } else {
        label.setText(item);

        switch (item) {
          case "担保品买入":
          case "担保品划入":
          case "买入":
          case "正回购":
          case "买入平今":
          case "买入平仓":
          case "买入开仓":
          case "买券还券":
          case "新股申购":
          case "直接还款":
          case "融资买入":
            CssUtils.makeRise(label);
            // Clears "white" in case this label last showed an unmatched side.
            label.pseudoClassStateChanged(PseudoClass.getPseudoClass("white"), false);
            break;
          case "担保品划出":
          case "担保品卖出":
          case "卖出":
          case "卖空":
          case "逆回购":
          case "卖出平今":
          case "卖出平仓":
          case "卖出开仓":
          case "卖券还款":
          case "现券还券":
          case "融券卖出":
            CssUtils.makeFall(label);
            label.pseudoClassStateChanged(PseudoClass.getPseudoClass("white"), false);
            break;
          case "买卖":
          default:
            // Covers "买卖" and every unlisted string: turns "white" on and both "rise" and "fall"
            // off.
            label.pseudoClassStateChanged(PseudoClass.getPseudoClass("white"), true);
            label.pseudoClassStateChanged(PseudoClass.getPseudoClass("rise"), false);
            label.pseudoClassStateChanged(PseudoClass.getPseudoClass("fall"), false);
        }

        setGraphic(label);
      }
    } catch (Exception e) {
      logger.error("SideCell update error : " + e.getMessage());
    }
  }

}

/*
 * Shows the current unfinished orders in a keyboard-driven table and cancels them with hot keys.
 * Model changes reach the table through lstnModel, which copies the model list and rebuilds mxList
 * on the JavaFX thread, newest order first. Focus moves between searchText and tableUnOrder.
 * Shift+Tab or Down in the search field enters the table, and Tab or Shift in the table returns to
 * the search field. Key presses in the table go to cancleByHotKey, which picks the orders for that
 * key and hands them to ordersCancel.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.views.CcsUnfinishedOrderPart;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisklessUnfinishedOrderPart extends CcsUnfinishedOrderPart implements ContentInterface {

  private static final Logger logger = LogManager.getLogger(DisklessUnfinishedOrderPart.class);

  @FXML
  private Label lbGetPrice;

  @FXML
  private Label lbFloat;

  /**
   * The horizontal scroll bar of tableUnOrder, found by the first Left or Right press and then
   * kept. It stays null while lookupAll finds no horizontal bar, so the lookup is tried again on
   * the next press.
   */
  private ScrollBar horizontalBar;

  /**
   * Set by setReturnClass and returned by getReturnClass; this class only stores it.
   */
  private Class<? extends ContentInterface> clazz;

  /**
   * May run off the JavaFX thread. The model list is copied while its lock is held, and the UI
   * work is posted with runLater, so later model changes cannot alter the list fed to mxList.
   * resetFocus calls it with a null observable, which it never reads.
   */
  protected InvalidationListener lstnModel = ob -> {
    List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
    synchronized (model.getList()) {
      newList.addAll(model.getList());
    }
    Platform.runLater(() -> {
      // Reloads mxList from the copy, then sorts it by order time descending, so a 10:05 order
      // comes before a 10:01 one. tableUnOrder.sort() then reapplies the table's own sort order.
      mxList.update(newList, pd);
      Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
      tableUnOrder.sort();
    });
  };

  @PostConstruct
  public void init() {
    // An IOException from any of these four steps is logged and the method returns. In that case
    // the key handlers, the hidden columns and the CLOSE_MENU subscription are never set up.
    try {
      loadFXML();
      resoreTable();
      startRecord();
      resetFocus();
    } catch (IOException e) {
      logger.error("load diskless order fxml error", e);
      return;
    }
    initKeyPressHandler();
    hideControl();
    // When a menu closes with the CLOSE_PART flag set, focus goes back to the search field.
    es.subscribe(MxTopic.CLOSE_MENU, event -> {
      if (event.getBool(MxDict.CLOSE_PART)) {
        Platform.runLater(() -> searchText.requestFocus());
      }
    });
  }

  protected void initCheckComboBox() {}

  private void hideControl() {
    selected.setVisible(false);
    colReference.setVisible(false);
  }

  private void initKeyPressHandler() {
    // Shift+Tab or Down leaves the search field for the table with no row selected; the focus
    // listener below then selects the first row.
    searchText.setOnKeyPressed(event -> {
      if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode()) {
        Platform.runLater(() -> {
          tableUnOrder.getSelectionModel().clearSelection();
          tableUnOrder.requestFocus();
        });
      }
    });
    // F5 is checked before the hot-key list, so it always refreshes. Tab and Shift send focus back
    // to the search field, and other keys not matched below do nothing.
    tableUnOrder.setOnKeyPressed(event -> {
      if (KeyCode.F5 == event.getCode()) {
        refresh();
      } else if (!(KeyCode.TAB == event.getCode() || KeyCode.SHIFT == event.getCode())) {
        if (KeyCode.RIGHT == event.getCode()) {
          // If the table has no horizontal bar yet, the key does nothing and the lookup repeats on
          // the next press.
          if (horizontalBar == null) {
            Set<Node> allBar = tableUnOrder.lookupAll(".scroll-bar");
            for (Node node : allBar) {
              ScrollBar bar = ScrollBar.class.cast(node);
              if (bar.getOrientation() == Orientation.HORIZONTAL) {
                horizontalBar = bar;
              }
            }
            if (horizontalBar == null) {
              return;
            }
          }
          // Scrolls one tenth of the range per press and stops at the end. With max 200 and value
          // 190 the step is 20; 210 is not below 200, so the value becomes 200.
          double step = horizontalBar.getMax() / 10;
          if (horizontalBar.getValue() + step < horizontalBar.getMax()) {
            horizontalBar.setValue(horizontalBar.getValue() + step);
          } else {
            horizontalBar.setValue(horizontalBar.getMax());
          }
        } else if (KeyCode.LEFT == event.getCode()) {
          if (horizontalBar == null) {
            Set<Node> allBar = tableUnOrder.lookupAll(".scroll-bar");
            for (Node node : allBar) {
              ScrollBar bar = ScrollBar.class.cast(node);
              if (bar.getOrientation() == Orientation.HORIZONTAL) {
                horizontalBar = bar;
              }
            }
            if (horizontalBar == null) {
              return;
            }
          }
          double step = horizontalBar.getMax() / 10;
          // Moving left stops at 0 instead: value 15 with step 20 gives -5, so the value is set to
          // 0.
          if (horizontalBar.getValue() - step > 0) {
            horizontalBar.setValue(horizontalBar.getValue() - step);
          } else {
            horizontalBar.setValue(0);
          }
        } else if (
            KeyCode.ENTER == event.getCode()
            || KeyCode.DELETE == event.getCode()
            || KeyCode.F3 == event.getCode()
            || KeyCode.F4 == event.getCode()
            || KeyCode.F5 == event.getCode()
            || KeyCode.F7 == event.getCode()
            || KeyCode.F1 == event.getCode()
            || KeyCode.F2 == event.getCode()) {
          cancleByHotKey(event.getCode());
        }
      } else {
        Platform.runLater(() -> searchText.requestFocus());
      }
    });
    // When the table gains focus with no selection and is not empty, row 0 is selected so Enter or
    // Delete has a target.
    tableUnOrder.focusedProperty().addListener((ob, old, now) -> {
      if (now) {
        if (tableUnOrder.getSelectionModel().getSelectedItem() == null && !tableUnOrder.getItems().isEmpty()) {
          tableUnOrder.getSelectionModel().select(0);
        }
      }
    });
  }

  /**
   * F1 and F4 work on the whole list and need no selection. Every other key first needs a selected
   * order and shows an error alert when there is none.
   */
  private void cancleByHotKey(KeyCode code) {
    if (KeyCode.F1 == code) {
      List<CcsOrder> orders = new ArrayList<>();
      orders.addAll(mxList.getList());
      ordersCancel(orders, "撤单确认", true, "请选择要进行操作的记录");
      return;
    }
    if (KeyCode.F4 == code) {
      List<CcsOrder> orders = new ArrayList<>();
      String secId = "";
      // The dialog's own OK and Cancel buttons are hidden and handed to SecIdCancelDialog. Only an
      // OK result from launch leads to cancelling; any other result returns with nothing done.
      SecIdCancelDialog obj = of.create(SecIdCancelDialog.class);
      MxDialog dialog = df.create(obj, "合约撤单");
      dialog.getButton(ButtonType.OK).setVisible(false);
      dialog.getButton(ButtonType.CANCEL).setVisible(false);
      obj.setOk(dialog.getButton(ButtonType.OK));
      obj.setCancel(dialog.getButton(ButtonType.CANCEL));
      if (dialog.launch() == ButtonType.OK) {
        secId = obj.getSecId();
        String secIdFinal = secId;
        // Keeps only orders whose instrument code equals the entered code exactly.
        orders.addAll(mxList.getList().filtered(item -> item.getInstrument().getSecId().equals(secIdFinal)));
        ordersCancel(orders, secId + "撤单确认", true, "请选择要进行操作的记录");
        return;
      } else {
        return;
      }
    }
    CcsOrder order = tableUnOrder.getSelectionModel().getSelectedItem();
    if (order == null) {
      alert.alert(Alert.AlertType.ERROR, "请先选中一条委托单");
      return;
    }
    List<CcsOrder> orders = new ArrayList<>();
    if (KeyCode.ENTER == code || KeyCode.DELETE == code) {
      orders.add(order);
      ordersCancel(orders, "撤单确认", true, "请选择要进行操作的记录");
      return;
    }
    if (KeyCode.F2 == code) {
      // F2 takes every order placed at or before the selected one, including the selected order,
      // since its time compares equal.
      orders.addAll(mxList.getList().filtered(item -> order.getOrdTime().compareTo(item.getOrdTime()) >= 0));
      ordersCancel(orders, "前撤确认", true, "当笔委托没有可前撤的记录");
      return;
    }
    if (KeyCode.F3 == code) {
      // F3 takes only orders strictly later than the selected one, so the selected order itself is
      // left out.
      orders.addAll(mxList.getList().filtered(item -> order.getOrdTime().compareTo(item.getOrdTime()) < 0));
      ordersCancel(orders, "后撤确认", true, "当笔委托没有可后撤的记录");
      return;
    }
  }

  @Override
  public Parent getContent() {
    return content;
  }

  @Override
  protected URL getFXMLLocation() {
    // Falls back to an FXML file named after the runtime class's simple name, found relative to
    // this class, so a subclass looks for a file with its own name.
    URL url = super.getFXMLLocation();
    if (url == null) {
      url = DisklessUnfinishedOrderPart.class.getResource(this.getClass().getSimpleName() + ".fxml");
    }
    return url;
  }

  @Override
  public void resetFocus() {
    Platform.runLater(() -> {
      tableUnOrder.getSelectionModel().clearSelection();
      searchText.requestFocus();
      searchText.clear();
      // Forces a reload of the table from the model even when the model has not changed.
      lstnModel.invalidated(null);
    });
  }

  protected void initValues() {}

  protected void bind() {}

  @Override
  public String getName() {
    return "撤单";
  }

  @Override
  public String getHotKeyBook() {
    return "回车/Del：撤单， F5：刷新，F1：全撤，F2：前撤，F3：后撤，F4：按股票代码撤单，Tab：从表格回到搜索框，Backspace：返回，Esc：退出无盘模式";
  }

  @Override
  public void sendMsgToPart(Object obj) {
  }

  @Override
  public void setReturnClass(Class<? extends ContentInterface> clazz) {
    this.clazz = clazz;
  }

  @Override
  public Class<? extends ContentInterface> getReturnClass() {
    return clazz;
  }

  @Override
  public void setP(BorderPane p) {}

}

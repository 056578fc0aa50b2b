/*
 * Paged table of mail positions. refresh runs the model query on the injected executor. The table
 * shows only mxList's current page, and predicate filters rows by security id. copy takes the rows
 * with headers from mxList's full list, and exportExcel writes a snapshot of that list on a worker
 * thread.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.MailPosition;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.current.models.InstructionMailPositionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

/** 邮件持仓查询 */
public class InstructionMailPositionPart extends MxPagePart<MailPosition, MailPosition> {

  @FXML private TableView<MailPosition> tableView;

  @FXML private TableColumn<MailPosition, Number> marginRateFund;
  @FXML private TableColumn<MailPosition, Number> marginRateSec;
  @FXML protected TextField searchText;

  @Inject protected InstructionMailPositionModel model;

  @Inject private MxAlert alert;

  @Inject private ExecutorService exe;

  @FXML
  public void refresh() {
    // The query runs off the FX thread, so a slow query does not freeze the table.
    exe.execute(() -> {
      model.query();
    });
  }

  @FXML
  public void copy() {
    TableUtils.copyContentWithHead(tableView, mxList.getList());
  }

  @FXML
  public void exportExcel() {
    List<MailPosition> listOrder = new ArrayList<>();
    // The list is copied while holding its lock, so the export on the worker thread works on a
    // fixed snapshot even if the list changes.
    synchronized (mxList.getList()) {
      listOrder.addAll(mxList.getList());
    }
    exe.execute(
        () -> {
          try {
            ExcelUtils.writeExcel(tableView, listOrder, "邮件指令持仓查询"); // $NON-NLS-1
          } catch (Exception e) {
            logger.error("导出EXCEL异常", e); // $NON-NLS-1
            // The error alert is posted back with runLater, because JavaFX dialogs must be opened
            // on the FX thread.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
          }
        });
  }

  @Override
  protected boolean predicate(MailPosition data) {
    // A blank search matches every row, since any string contains "". The text "600" keeps a row
    // with security id "600519".
    String text = searchText.getText().trim();
    if (data.getSecurityId().contains(text)) return true;
    return false;
  }

  protected List<MailPosition> getList() {
    return model.getList();
  }

  @Override
  protected MxModel getModel() {
    return model;
  }

  protected void createTableView() {
    TableUtils.initValueFactory(tableView);
    tableView.setPlaceholder(new Label());
    // The table is bound to the page list, so it shows one page of the filtered data.
    tableView.setItems(mxList.getPageList());
  }

  /**
   * Left empty, so no sort is applied and rows keep the order they come in.
   */
  public void defaultSort() {}
}

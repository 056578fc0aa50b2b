/*
 * Backs a paged table of underlying securities with fund and security margin rates, feeding the
 * MxPagePart base with UnderlyingModel, its list and a security-ID filter. refresh queries the
 * model on the injected executor. The table is bound to the page list of mxList, while copy and
 * export read mxList.getList(). Export takes a snapshot of that list before writing the workbook
 * in the background.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.margin.ObUnderlyingSecurity;
import cms.tmx.http.query.marginxt.XtUnderlyingSecurity;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.margin.models.xt.UnderlyingModel;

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

public class UnderlyingSecurityPart
    extends MxPagePart<XtUnderlyingSecurity, ObUnderlyingSecurity> {

  @FXML private TableView<ObUnderlyingSecurity> tableView;
  @FXML private TableColumn<ObUnderlyingSecurity, Number> marginRateFund;
  @FXML private TableColumn<ObUnderlyingSecurity, Number> marginRateSec;
  @FXML protected TextField searchText;

  // Inject
  @Inject protected UnderlyingModel model;
  @Inject private MxAlert alert;
  /**
   * Executor used both for model queries and for Excel export so neither blocks the FX thread.
   */
  @Inject private ExecutorService exe;

  // 刷新
  @FXML
  public void refresh() {
    exe.execute(() -> model.query());
  }

  // 复制
  @FXML
  public void copy() {
    TableUtils.copyContentWithHead(tableView, mxList.getList());
  }

  // 导出
  @FXML
  public void exportExcel() {
    List<XtUnderlyingSecurity> listOrder = new ArrayList<>();
    // Copy under the list's lock so the export works on a stable snapshot while new query results
    // may replace the list contents.
    synchronized (mxList.getList()) {
      listOrder.addAll(mxList.getList());
    }
    exe.execute(
        () -> {
          try {
            ExcelUtils.writeExcel(tableView, listOrder, "标的券查询");
          } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            // Errors surface on the FX thread since the export runs on the executor.
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
          }
        });
  }

  @Override
  protected boolean predicate(XtUnderlyingSecurity data) {
    // Substring match on the trimmed text: empty text keeps all rows, and " 600 " matches
    // "600519".
    String text = searchText.getText().trim();
    // 证券代码匹配
    if (data.getSecurityId().contains(text)) return true;
    return false;
  }

  protected List<XtUnderlyingSecurity> getList() {
    return model.getList();
  }

  @Override
  protected MxModel getModel() {
    return model;
  }

  protected void createTableView() {
    TableUtils.initValueFactory(tableView);
    // Both margin-rate columns render their numbers through DoubleTableCell.
    marginRateFund.setCellFactory(column -> new DoubleTableCell());
    marginRateSec.setCellFactory(column -> new DoubleTableCell());
    tableView.setPlaceholder(new Label());
    tableView.setItems(mxList.getPageList());
  }

  public void defaultSort() {
    // Orders by security ID as strings; compareTo is lexicographic, not numeric.
    mxList.getList().sort((o1, o2) -> o1.getSecurityId().compareTo(o2.getSecurityId()));
  }
}

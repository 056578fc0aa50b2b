/*
 * Backs a paged table of pledge securities by handing the MxPagePart base the model, its list and
 * a security-ID filter. refresh runs the model query on the executor. createTableView binds the
 * table to mxList.getPageList(), while copy and export read mxList.getList(). Export takes a
 * snapshot of that list and writes the workbook in the background.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.margin.ObPledgeSecurity;
import cms.tmx.http.query.marginxt.XtPledgeSecurity;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.margin.models.xt.PledgeModel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PledgeSecurityPart extends MxPagePart<XtPledgeSecurity, ObPledgeSecurity> {

  @FXML private TableView<ObPledgeSecurity> tableView;
  @FXML private TableColumn<ObPledgeSecurity, Number> pledgeRate;
  @FXML protected TextField searchText;

  // Inject
  @Inject protected PledgeModel model;
  @Inject private MxAlert alert;

  private static final Logger logger = LogManager.getLogger(PledgeSecurityPart.class);

  @Override
  protected boolean predicate(XtPledgeSecurity data) {
    // Matching is a plain substring test on the trimmed text, so an empty box keeps every row and
    // "6000" keeps "600036".
    String text = searchText.getText().trim();
    // 证券代码匹配
    if (data.getSecurityId().contains(text)) return true;
    return false;
  }

  // 刷新
  @FXML
  public void refresh() {
    // The query runs on the executor so the FX thread is not blocked while model.query works.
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
    List<XtPledgeSecurity> listOrder = new ArrayList<>();
    // The list is copied under its own lock so the background write sees a fixed snapshot even if
    // the list changes meanwhile.
    synchronized (mxList.getList()) {
      listOrder.addAll(mxList.getList());
    }
    exe.execute(
        () -> {
          try {
            ExcelUtils.writeExcel(tableView, listOrder, "担保品查询");
          } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            // The alert is posted back to the FX thread because the failure is caught on the
            // executor thread.
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
          }
        });
  }

  protected void createTableView() {
    TableUtils.initValueFactory(tableView);
    pledgeRate.setCellFactory(column -> new DoubleTableCell());
    // The table shows only the current page list, not the whole filtered list.
    tableView.setItems(mxList.getPageList());
    tableView.setPlaceholder(new Label());
  }

  public void defaultSort() {
    // Lexicographic string order, so "000001" sorts before "600000" and "10" before "9".
    mxList.getList().sort((o1, o2) -> o1.getSecurityId().compareTo(o2.getSecurityId()));
  }

  protected List<XtPledgeSecurity> getList() {
    return model.getList();
  }

  @Override
  protected MxModel getModel() {
    return model;
  }
}

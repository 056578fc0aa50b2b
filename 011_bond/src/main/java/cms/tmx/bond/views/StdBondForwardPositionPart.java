/*
 * Shows the standard-bond forward strategy's positions in a table whose rows are a filtered and
 * sorted copy of the model's list. Each model change rebuilds the copy with the security-code
 * search predicate, sorts it by security id and refreshes the table. Each edit of the search text
 * re-filters from the model list. Position and available columns are computed from start-of-day,
 * intraday and frozen quantities. initialize registers both listeners before the first refresh, so
 * any change reported by that query is already observed.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.StdBondForwardPositionModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;

import java.io.IOException;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//持仓数据页	
public class StdBondForwardPositionPart extends MxPart {
  private final Logger logger = LogManager.getLogger(StdBondForwardPositionPart.class);

  /**
   * The table is bound to this list's backing list, so the model list is never shown directly.
   */
  private MxList<Position> list = new MxList<>();

  @FXML
  private TableView<Position> tablePosition; // 表格
  @FXML
  private TableColumn<Position, String> code; // 证券代码
  @FXML
  private TableColumn<Position, String> side; // 方向
  @FXML
  private TableColumn<Position, Number> position; // 持仓
  @FXML
  private TableColumn<Position, Number> available; // 可用
  @FXML
  private TextField searchText; // 过滤文本输入框

  @Inject
  private StdBondForwardPositionModel model;
  @Inject
  private MxAlert alert;

  // 过滤器
  private Predicate<Position> pd = t -> {
    // 按证券代码搜索
    String text = searchText.getText().trim().toUpperCase(); // 大写字符
    // Case-insensitive substring match on the security id; a blank search matches every position.
    String code = t.getInstrument().getSecurityId().toUpperCase();
    if (code.contains(text))
      return true;
    return false;
  };

  // 过滤监听
  private InvalidationListener listenerSearch = ob -> list.filter(model.getList(), pd);

  @FXML
  private void initialize() {
    // 搜索
    searchText.textProperty().addListener(listenerSearch);

    // 模型
    model.changedProperty()
        .addListener((ChangeListener) (observable, oldValue, newValue) -> {
          // update replaces the shown rows with the model rows that pass the search predicate.
          list.update(model.getList(), pd);

          // Rows are re-sorted by security id in ascending order after every model change.
          list.getList().sort((o1, o2) -> o1.getInstrument().getSecurityId().compareTo(o2.getInstrument().getSecurityId()));

          tablePosition.refresh();
        });

    // 构建表格
    createTable();

    // 刷新
    refresh();
  }

  private void createTable() {
    // 证券代码
    code.setCellValueFactory(data -> {
      return new SimpleStringProperty(data.getValue().getInstrument().getSecurityId());
    });

    // 持仓数量
    position.setCellValueFactory(data -> {
      // Position is start-of-day plus intraday quantity, e.g. 100 + 20 = 120.
      return new SimpleDoubleProperty(data.getValue().getSodQty() + data.getValue().getIntraDayQty());
    });

    // 可用数量
    available.setCellValueFactory(data -> {

      // Available subtracts frozen quantity from the position, e.g. 100 + 20 - 30 = 90.
      return new SimpleDoubleProperty(data.getValue().getSodQty() + data.getValue().getIntraDayQty()
          - data.getValue().getFrozenQty());
    });

    tablePosition.setPlaceholder(new Label());

    list.getList().sort((o1, o2) -> o1.getInstrument().getSecurityId().compareTo(o2.getInstrument().getSecurityId()));
    tablePosition.setItems(list.getList());
  }

  @FXML
  public void refresh() {
    try {
      model.query();
    } catch (IOException | MException e) {
      // The error is shown through Platform.runLater so the alert runs on the JavaFX application
      // thread, and it is also logged.
      Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
      e.printStackTrace();
      logger.error(e.getMessage(), e);
    }
  }
}

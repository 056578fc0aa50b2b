/*
 * Drives a paged history query screen. Date pickers and a portfolio multi-select set the filter,
 * and query() runs OtcTransferQueryModel.query on the injected executor. The model's PageModel
 * supplies the rows bound to tablePosi and to the pagination controls. initialize() runs its steps
 * in a fixed order, because the page model must exist before the controls and table bind to it.
 * Failures from background work are shown through MxAlert on the FX thread, and the table can be
 * copied or exported to Excel.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.models.OtcTransferQueryModel;
import cms.tmx.query.history.models.PageModel;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;

public class OtcTransferQueryPart extends MxPart {

  @FXML
  private DatePicker dpBegin, dpEnd;// 请求的开始日期和结束日期

  @FXML
  private TabPane tabPane;// 页签选框

  @FXML
  private TableView<TransRecord> tablePosi;// 流水表格
  @FXML
  private TableColumn<TransRecord, Number> countDouble, price;

  @FXML
  private CheckComboBox<Portfolio> ccmbPort;

  @FXML
  private Label lbTotalPosi;// 页眉显示条数
  @FXML
  private TextField txtJumpPosi;// 页码输入框
  @FXML
  private ComboBox<MxNode> cmbSizePosi;// 页码设置框
  @FXML
  private Pagination pagePosi;// 默认页码显示框

  @FXML
  protected Label lbPort;


  @Inject
  private OtcTransferQueryModel model;// 数据模型
  @Inject
  private MxAlert alert;//弹出框
  @Inject
  private ExecutorService exe;

  @Inject
  private AccountMngServiceImpl accountMng;
  @Inject
  private IBaseApi iba;

  @Inject
  protected PortfolioAccountModel portfolioAccountModel;

  // 分页数据模型
  private PageModel<TransRecord> modelPosi;
  // 日期格式
  private String format = "yyyy-MM-dd";

  /**
   * Kept in a field because it is registered only through a WeakInvalidationListener; without this
   * strong reference it could be collected, and re-queries on the model's done property would
   * stop.
   */
  protected InvalidationListener lstnInit = ob -> {
    query();
  };

  /**
   * 导出excel时使用的列id与属性名映射
   */
  private Map<String, String> reactMap = new HashMap<>();

  @FXML
  private MenuItem posiExcel;

  @FXML
  public void initialize() {
    queryAccountInfo();
    initCheckBoxPort();
    // Must run before initControls and createTable, which bind the pagination, the page-size combo
    // and the table items to modelPosi.
    modelPosi = model.initPagePosi();// 初始化分页模型
    initControls();// 一些组件的初始化
    createTable();// 初始化表格

    // 默认查询
    if (model.isDone()) {
      // Either branch ends in query(), so one default query runs on open; after that, each
      // invalidation of the model's done property runs it again.
      lstnInit.invalidated(null);
    } else {
      query();
    }
    model.doneProperty().addListener(new WeakInvalidationListener(lstnInit));
  }

  /**
   * Returns at once when the party id is empty. Otherwise it loads the party's accounts with the
   * GET_ONE option and then the GET_OFFSPRING option into a local list. A failure is logged and
   * shown in an error alert queued on the FX thread.
   */
  private void queryAccountInfo() {
    List<Account> list = new ArrayList<>();
    String partyId = iba.getPartyId();
    if (StringUtils.isEmpty(partyId)) {
      return;
    }
    try {
      list.addAll(accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
      list.addAll(accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
    } catch (MException e) {
      Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
      logger.error(e, e);
    }
  }

  private void createTable() {
    TableUtils.initValueFactory(tablePosi);
    countDouble.setCellFactory(column -> new EditTableCell(2));
    countDouble.setEditable(false);
    // An empty Label replaces the default placeholder, so an empty result shows a blank table.
    tablePosi.setPlaceholder(new Label());
    tablePosi.setItems(modelPosi.getData());// 将分页模型数据绑定到表格上
    price.setCellFactory(column -> new DoubleTableCell());

    initReactMap(tablePosi);
  }

  /**
   * 投资单元下拉复选框
   */
  private void initCheckBoxPort() {
    // 查询所有投资单元
    List<Portfolio> listPort = portfolioAccountModel.getPortfoliosAll();

    // A sentinel entry with an empty id heads the list as the select-all item; the listener below
    // tells it apart from real portfolios by that empty id.
    Portfolio portfolio = new Portfolio();
    portfolio.setId("");
    portfolio.setName("全选");
    ccmbPort.getItems().add(portfolio);
    ccmbPort.getItems().addAll(listPort);

    CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<>(ccmbPort);
    checkComboBoxModel.init();

    ccmbPort.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
      ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
      List<String> listPortId = FxUtils.newList();

      for (Portfolio port : checkedItems) {
        if (!port.getId().isEmpty()) {
          listPortId.add(port.getName());
        }
      }

      // List.toString gives "[A, B]", and cutting the first and last characters leaves "A, B";
      // with nothing checked it gives "[]", and the label becomes empty.
      String portStr = listPortId.toString();
      // 显示已选投资单元名称
      lbPort.setText(portStr.substring(1, portStr.length() - 1));
      lbPort.setTooltip(new Tooltip(lbPort.getText()));
    });
    // 全选投资单元
    ccmbPort.getCheckModel().checkAll();
  }

  private void initReactMap(TableView<TransRecord> table) {
    for (TableColumn<TransRecord, ?> column : table.getColumns()) {
      String s = column.getId();
      // 该列元素忽略
      if ("index".equals(s)) {
        continue;
      }
      // Upper-cases the first character, so a column id "price" maps to "Price"; every column
      // except "index" needs a non-empty id, or charAt throws.
      String columnId = Character.toUpperCase(s.charAt(0)) + s.substring(1);
      reactMap.put(s, columnId);
    }
  }

  /**
   * 初始化控件
   */
  private void initControls() {
    DatePickerUtils.setDateLimit(dpBegin, dpEnd, true, true, true);
    DatePickerUtils.setFormat(dpBegin, format);
    DatePickerUtils.setFormat(dpEnd, format);
    // Defaults the range to the seven days before today through today; query() reads these values,
    // so they must be set before initialize runs the first query.
    LocalDate ldBegin = LocalDate.now().minusDays(7);
    dpBegin.setValue(ldBegin);

    LocalDate ldEnd = LocalDate.now();
    dpEnd.setValue(ldEnd);
    // 初始化分页组件
    initPage(pagePosi, lbTotalPosi, txtJumpPosi, cmbSizePosi,  modelPosi);
  }

  /**
   * 分页初始化设置
   */
  private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
                        PageModel<?> pageModel) {
    MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
    // Page sizes are sorted numerically from their raw strings, so "100" comes after "20"; a
    // non-numeric raw value would throw. The list is shared with the other screens' combos, so
    // the sort runs on the FX thread.
    Platform.runLater(() -> node.getNodes().sort((o1, o2) -> Integer.valueOf(o1.getRaw()) - Integer.valueOf(o2.getRaw())));
    cmbSize.setItems(node.getNodes());
    cmbSize.setValue(node.getNode("100"));// 默认每页100条
    // 页码设置框数值的更新响应，调用私有方法setPageSize()
    cmbSize.valueProperty().addListener((InvalidationListener) ob -> setPageSize(cmbSize, pageModel));
    // 页码输入框只允许输入数字
    txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
    txtJump.setOnAction(event -> txtJump.selectAll());
    txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (KeyCode.ENTER == event.getCode()) {
        // The field is 1-based and the model is 0-based: typing 3 and pressing Enter sets page
        // index 2.
        pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
      }
    });
    txtJump.focusedProperty().addListener((ob, old, now) -> {
      // Applies the same conversion when the field loses focus, skipped for an empty field since
      // Integer.valueOf("") would throw.
      if (!now && !"".equals(txtJump.getText())) {
        pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
      }
    });

    pagination.setPageCount(1);// 默认页码只显示一页
    // 绑定分页组件与model的当前页、页数和总条数
    pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
    pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
    MxBindings.bindSI(total.textProperty(), pageModel.totalProperty());
  }

  /**
   * 从下拉框更新页面大小
   */
  private void setPageSize(ComboBox<MxNode> cmbSize, PageModel<?> pageModel) {
    // Parses the selected node's raw string, so "100" gives a page size of 100.
    int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());// 获取页码设置框数值
    pageModel.setPageSize(pageSize);// 设置页码大小
  }

  @FXML
  private void query() {
    // LocalDate.toString gives yyyy-MM-dd, and removing the hyphens yields the eight-digit
    // yyyyMMdd form passed to the model. Dates and portfolio ids are read here on the FX thread,
    // before the work moves to the executor.
    String begin = dpBegin.getValue().toString().replaceAll("-", "");
    String end = dpEnd.getValue().toString().replaceAll("-", "");
    // Takes the ids of all checked entries, so the select-all sentinel adds an empty id when it is
    // checked.
    List<String> portfolioId = ccmbPort.getCheckModel().getCheckedItems().stream().map(p -> p.getId()).collect(Collectors.toList());
    exe.execute(() -> {
      try {
        // Runs on an executor thread, so query() returns without waiting for the model.
        model.query(false, begin, end, portfolioId);
        // Sorting runs on the FX thread after the model has filled the page data.
        Platform.runLater(() -> tablePosi.sort());// 查询后排序
      } catch (MException e) {
        logger.error(e, e);
        Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getDesc()));
      }
    });
  }

  @FXML
  public void copy() {
    TableUtils.copyContentWithHead(tablePosi);
  }

  @FXML
  private void posiExportExcel() {
    try {
      // A null file ends the export with nothing written.
      File file = ExcelUtils.saveFile("证券划转查询.xls"); // 默认名字
      if (file == null) {
        return;
      }
      // Disabled until the background write finishes, so a second export can't start on top of the
      // first; the success and failure paths both re-enable it on the FX thread.
      posiExcel.setDisable(true);
      exe.execute(
          () -> {
            try {
              // Writes the page model's list, using reactMap to pair column ids with row property
              // names.
              ExcelUtils.writeExcel(tablePosi, modelPosi.getList(), reactMap, file);
              Platform.runLater(() -> posiExcel.setDisable(false));
            } catch (Exception e1) {
              logger.error("导出EXCEL异常", e1);
              Platform.runLater(
                  () -> {
                    posiExcel.setDisable(false);
                    alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                  });
            }
          });
    } catch (Exception e) {
      logger.error("导出EXCEL异常", e);
    }
  }

}

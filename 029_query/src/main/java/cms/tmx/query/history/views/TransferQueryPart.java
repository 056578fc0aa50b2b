/*
 * Backs a JavaFX view that queries transfer records over a date range and party and shows them in
 * two paged tables, one for cash transfers and one for position transfers, each fed by a PageModel
 * from TransferQueryModel. initialize builds both page models first, then wires the date pickers,
 * paging controls and table columns that read them, and runs the first party setup and both
 * queries once the model reports done. Queries and Excel exports run on the injected executor and
 * hand sorting, re-enabling and error alerts back to the FX thread. Each paging control group
 * stays bound both ways to its page model, so page changes flow through the model.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.StrToNumTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.query.history.models.PageModel;
import cms.tmx.query.history.models.TransferQueryModel;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransferQueryPart extends MxPart {
    private static final Logger logger = LogManager.getLogger(TransferQueryPart.class);

    @FXML private DatePicker dpBegin;
    @FXML private DatePicker dpEnd;
    @FXML private MenuButton menuParty;

    @FXML private TabPane tabPane;

    @FXML private TableView<TransRecord> tableCash;
    @FXML private TableColumn<TransRecord, String> transAmt;
    @FXML private TableView<TransRecord> tablePosi;
    @FXML private TableColumn<TransRecord, Number> count;

    @FXML private Label lbTotalCash;
    @FXML private Label lbTotalPosi;
    @FXML private TextField txtJumpCash;
    @FXML private TextField txtJumpPosi;
    @FXML private ComboBox<MxNode> cmbSizeCash;
    @FXML private ComboBox<MxNode> cmbSizePosi;
    @FXML private Pagination pageCash;
    @FXML private Pagination pagePosi;

    @Inject private TransferQueryModel model;
    @Inject private MxAlert alert;
    @Inject private ExecutorService exe;
    @Inject private AccountMngServiceImpl accountMng;
    @Inject private IBaseApi iba;

    private PageModel<TransRecord> modelCash;
    private PageModel<TransRecord> modelPosi;
    /**
     * Used only for how the date pickers display dates; query builds its own yyyyMMdd strings from
     * the picked LocalDate.
     */
    private String format = "yyyy-MM-dd";

    /**
     * Kept in a field because only a WeakInvalidationListener wraps it; the field keeps it
     * reachable. The party must be set before the queries, since query reads the party id from
     * menuParty.
     */
    protected InvalidationListener lstnInit = o -> {
        initParty();
        query(true);
        query(false);
    };

    /**
     * Maps each exported column id to that id with its first letter upper-cased, for example
     * "transAmt" to "TransAmt"; both tables write into this one map.
     */
    private Map<String, String> reactMap = new HashMap<>();
    @FXML private MenuItem cashExcel;
    @FXML private MenuItem posiExcel;

    @SuppressWarnings("unused")
    @FXML
    public void initialize() {
        // With an empty party id it returns before any service call.
        queryAccountInfo();

        // 初始化分页模型
        modelCash = model.initPageCash();
        // Both page models must exist before initControls and createTable, which bind to and read
        // them.
        modelPosi = model.initPagePosi();

        initControls();
        createTable();

        // 初始化标识
        if ( model.isDone() ) {
            // If the model is already done, the setup runs now; otherwise the listener below runs
            // it when the done flag changes.
            lstnInit.invalidated(null);
        }
        model.doneProperty().addListener(new WeakInvalidationListener(lstnInit));
    }

    private void queryAccountInfo() {
        List<Account> list = new ArrayList<>();
        String partyId = iba.getPartyId();
        if (StringUtils.isEmpty(partyId)){
            return;
        }
        try {
            list.addAll(accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
            list.addAll(accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));

        } catch ( MException e) {
            // A failed lookup is logged and alerted, and initialize carries on.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e, e);
        }
    }

    private void createTable() {
        TableUtils.initValueFactory(tableCash);
        transAmt.setCellFactory(column -> new StrToNumTableCell<>(2));
        tableCash.setItems(modelCash.getData());

        TableUtils.initValueFactory(tablePosi);
        count.setCellFactory(column -> new NumberTableCell<>());
        tablePosi.setItems(modelPosi.getData());
        initReactMap(tableCash);
        initReactMap(tablePosi);
    }

    /**
     * 遍历每个表格的每一列，找到其ID,记录到MAP中
     * @param table
     */
    private void initReactMap(TableView<TransRecord> table) {
        for (TableColumn<TransRecord, ?> column : table.getColumns()) {
            String s = column.getId();

            // 将不需要记录的ID排除
            if ("index".equals(s)) {
                continue;
            } else {
                String columnId = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                reactMap.put(s, columnId);
            }
        }
    }

    private void initControls() {
        // 设置开始和结束日期的限制
        DatePickerUtils.setDateLimit(dpBegin, dpEnd, true, true, true);
        DatePickerUtils.setFormat(dpBegin, format);
        DatePickerUtils.setFormat(dpEnd, format);

        // 设置开始和结束日期
        LocalDate ldBegin = LocalDate.now().minusDays(7);
        dpBegin.setValue(ldBegin);

        LocalDate ldEnd = LocalDate.now();
        dpEnd.setValue(ldEnd);

        // 初始化分页控件
        initPage(pageCash, lbTotalCash, txtJumpCash, cmbSizeCash, modelCash);
        initPage(pagePosi, lbTotalPosi, txtJumpPosi, cmbSizePosi, modelPosi);
    }

    private void initParty() {
        // Every model menu gets the same handler, and the root is selected first so a query has a
        // party id before any choice is made.
        menuParty.getItems().add(model.getRoot());
        model.getMenus().forEach(menu -> menu.setOnAction(event -> selected(menu)));

        selected(model.getRoot());
    }

    private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize, PageModel<?> pageModel) {
        // Page sizes come from configuration with "20" as the fallback and are sorted by number,
        // so "100" follows "20", where a text sort would put it first.
        MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
        node.getNodes().sort((o1, o2) -> Integer.valueOf(o1.getRaw()) - Integer.valueOf(o2.getRaw()));
        cmbSize.setItems(node.getNodes());

        // 设置默认页面容量
        cmbSize.setValue(node.getNode("100"));
        // The listener is added after the default is set, so choosing the default does not call
        // setPageSize.
        cmbSize.valueProperty().addListener((InvalidationListener) o -> setPageSize(cmbSize, pageModel));

        // The pattern accepts "0" or a number without leading zeros; pressing Enter turns the
        // typed one-based page into a zero-based index, so "3" selects index 2.
        txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        txtJump.setOnAction(event -> txtJump.selectAll());
        txtJump.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            if ( KeyCode.ENTER == event.getCode() ) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText())-1);
            }
        });
        // On losing focus, any non-empty text applies the same jump as Enter.
        txtJump.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if ( !newValue && !"".equals(txtJump.getText()) ) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });

        pagination.setPageCount(1);
        // Bound both ways so page changes made in the control or in the model show on both sides.
        pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
        pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());

        // 绑定Label的text和PageModel的Total
        MxBindings.bindSI(total.textProperty(), pageModel.totalProperty());
    }

    private void setPageSize(ComboBox<MxNode> cmbSize, PageModel<?> pageModel) {
        // The selected node's raw text is the page size, parsed as an integer.
        int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
        pageModel.setPageSize(pageSize);
    }

    private void selected(MenuItem menu) {
        menuParty.hide();
        menuParty.setText(menu.getText());
        // The menu button's id stores the selected party id that query sends to the model.
        menuParty.setId(menu.getId());
    }

    @FXML
    private void query() {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        // Only a tab whose title equals this string queries cash; any other tab queries positions.
        boolean isCash = tab.getText().equals("资金划转");

        query(isCash);

    }

    private void query(boolean isCash) {
        // LocalDate.toString gives yyyy-MM-dd, so removing the dashes gives eight digits in year,
        // month, day order. All inputs are read here on the FX thread before the work is handed to
        // the executor.
        String begin = dpBegin.getValue().toString().replaceAll("-", "");
        String end = dpEnd.getValue().toString().replaceAll("-", "");
        String party = menuParty.getId();

        // The query runs on the executor, and the table sort and error alert are handed back to
        // the FX thread.
        exe.execute(() -> {
            try {
                model.query(isCash, begin, end, party);
                // sort reapplies the table's current sort order to the refreshed rows.
                if (isCash)
                    Platform.runLater(() -> tableCash.sort());
                else
                    Platform.runLater(() -> tablePosi.sort());
            } catch ( MException e ) {
                logger.error(e, e);
                // The alert shows the exception's getDesc text, whereas the error path in
                // queryAccountInfo alerts with getMessage.
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getDesc()));
            }
        });
    }

    @FXML
    public void copy() {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        boolean isCash = tab.getText().equals("资金划转");
        // The table is chosen by the same tab-title test as query.
        TableView<TransRecord> table = isCash ? tableCash: tablePosi;

        TableUtils.copyContentWithHead(table);
    }

    @FXML
    private void cashExportExcel(){
        try {
            File file = ExcelUtils.saveFile("资金划转查询");
            // A null file ends the export before anything is disabled or written.
            if (file == null) return;

            // The menu item stays disabled until the background write ends, and both the success
            // and the failure path enable it again on the FX thread.
            cashExcel.setDisable(true);

            exe.execute(() -> {
                try {

                    // Rows come from the page model's list, and column names come from reactMap.
                    ExcelUtils.writeExcel(tableCash, modelCash.getList(), reactMap, file);
                    Platform.runLater(() -> cashExcel.setDisable(false));

                } catch ( Exception e1 ) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        cashExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch ( Exception e ) {
            logger.error("导出EXCEL异常", e);
        }
    }
    
    @FXML
    private void posiExportExcel() {
        try {

            File file = ExcelUtils.saveFile("证券划转查询");
            if (file == null) return;

            // Same disable and re-enable cycle as the cash export, applied to the position menu
            // item.
            posiExcel.setDisable(true);

            exe.execute(() -> {
                try {

                    ExcelUtils.writeExcel(tablePosi, modelPosi.getList(), reactMap, file);
                    Platform.runLater(() -> posiExcel.setDisable(false));

                } catch ( Exception e1 ) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        posiExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch ( Exception e ) {
            logger.error("导出EXCEL异常", e);
        }
    }



}

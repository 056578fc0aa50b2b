/*
 * Shows one OTC instruction in a dialog with three tables: its executions, its approval workflow
 * log and its attachments. The caller sets the instruction through setObInstruction before the
 * FXML loader runs initialize. initialize passes the instruction and its entry id to the two
 * injected models, attaches listeners, builds the tables and starts the first queries. Each time a
 * model changes, its listener copies the model list into an MxList that backs a table, then
 * re-sorts on the FX thread; onDlgClosed removes both listeners. Per-row buttons open an
 * attachment dialog for an execution or download a workflow attachment over HTTP.
 */
package cms.tmx.query.otc.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.ObWorkflowLog;
import cms.tmx.entity.web.workflow.Result;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.otc.models.OtcFundExecutionModel;
import cms.tmx.query.otc.models.OtcFundWorkflowLogModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import cmx.tmx.data.IRefDataMng;

import java.io.InputStream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstructionOtcDialog extends DialogObj {
    // =========================================================================
    // 02 变量
    // =========================================================================

    protected ObInstruction     obInstruction;

    /**
     * Its items are the list inside execuMxList. After each update the table keeps its sort by
     * descending instruction id.
     */
    @FXML
    protected TableView<ObExecutionOtc>      tableExecution;
    @FXML
    private TableColumn<ObExecutionOtc, String> colPortfolioId;
    @FXML
    private TableColumn<ObExecutionOtc, String> colPortfolioName;
    @FXML
    private TableColumn<ObExecutionOtc, String> colSecId;
    @FXML
    private TableColumn<ObExecutionOtc, String> colSecName;
    @FXML
    private TableColumn<ObExecutionOtc, SecSubType> colSecType;
    @FXML
    private TableColumn<ObExecutionOtc, Side> colSide;
    @FXML
    private TableColumn<ObExecutionOtc, Number> colNet;
    @FXML
    private TableColumn<ObExecutionOtc, Number> colSec;
    @FXML
    private TableColumn<ObExecutionOtc, Number> colCash;
    @FXML
    private TableColumn<ObExecutionOtc, Number> colFee;
    @FXML
    private TableColumn<ObExecutionOtc, String> colTradeDate;
    @FXML
    private TableColumn<ObExecutionOtc, Object> colConfirmLetter;
    @FXML
    private TableColumn<ObExecutionOtc, String> colInstructionId;
    /**
     * Bound to logMxList; gets new rows whenever the log model reports a change.
     */
    @FXML
    private TableView<ObWorkflowLog>      tableLog;
    @FXML
    private TableColumn<ObWorkflowLog, String> colWorkflowId;
    @FXML
    private TableColumn<ObWorkflowLog, String> colStartTime;
    @FXML
    private TableColumn<ObWorkflowLog, String> colNodeName;
    @FXML
    private TableColumn<ObWorkflowLog, Result> colOpReault;
    @FXML
    private TableColumn<ObWorkflowLog, String> colOpUser;
    @FXML
    private TableColumn<ObWorkflowLog, String> colOpTime;
    
    /**
     * Backed directly by attachmentList, which only initialValues fills.
     */
    @FXML
    private TableView<WorkflowAttachment>      tableAttachment;
    @FXML
    private TableColumn<WorkflowAttachment, String> colFileName;
    @FXML
    private TableColumn<WorkflowAttachment, String> colType;
    @FXML
    private TableColumn<WorkflowAttachment, Object> colOperat;

    @Inject
    private IRefDataMng                refMng;

    @Inject
    private OtcFundExecutionModel      executionModel;
    @Inject
    private OtcFundWorkflowLogModel    logModel;
    @Inject
    private HttpClientService          https;

    // --------------------------------------
    // 数据对象
    // --------------------------------------

    private ObservableList<WorkflowAttachment>      attachmentList   = FxUtils.newList();
    /**
     * Wraps the list the execution table shows. update copies the model's current list into it, so
     * the table keeps one items instance for the dialog's whole life.
     */
    private MxList<ObExecutionOtc>             execuMxList   = new MxList<>();
    private MxList<ObWorkflowLog>             logMxList   = new MxList<>();
    private static final Logger             logger                 = LogManager.getLogger(InstructionOtcDialog.class);

    @Inject
    private MxAlert                 alert;

    /**
     * The model may signal a change off the FX thread, so the copy and the re-sort are queued with
     * runLater. Re-sorting is needed because the update replaces the rows and would lose the
     * column order.
     */
    private InvalidationListener    lstnProgressModel      = ob -> {
        Platform.runLater(() -> {
            execuMxList.update(executionModel.getList());
            tableExecution.sort();
        });
    };

    /**
     * Same pattern as the execution listener, for the approval log model and its table.
     */
    private InvalidationListener    lstnLogModel      = ob -> {
        Platform.runLater(() -> {
            logMxList.update(logModel.getList());
            tableLog.sort();
        });
    };
    @Inject
    protected DialogFactory df;
    @Inject
    protected MObjFactory of;

    // =========================================================================
    // 03 方法
    // =========================================================================

    public ButtonType[] getTypes() {
        // An empty array asks the dialog frame to add no standard buttons.
        return new ButtonType[] {};
    }

    @FXML
    public void initialize() {

        // Both models are configured before any query, so the refresh calls below fetch data for
        // this instruction.
        executionModel.setObInstruction(obInstruction);
        logModel.setEntryId(obInstruction.getEntryId());

        // 03.02 监听
        listener();

        // 03.03 表格初始化
        createExecutionTable();
        // The tables are built after the listeners are attached, but their items lists already
        // exist as fields, so any early model change still has somewhere to go.
        createLogTable();
        createAttachmentTable();
        
        // 03.04 刷新
        refreshExecution();
        // Each refresh only starts a model query; rows arrive later through the listeners.
        refreshLog();
    }

    private void listener() {
        // Each listener is a single field instance, so the same object can be removed on close.
        executionModel.changedProperty().addListener(lstnProgressModel);
        logModel.changedProperty().addListener(lstnLogModel);
    }

    @Override
    public void onDlgClosed() {
        super.onDlgClosed();
        // Removing the listeners when the dialog closes stops later model changes from updating
        // the tables of a closed dialog.
        executionModel.changedProperty().removeListener(lstnProgressModel);
        logModel.changedProperty().removeListener(lstnLogModel);
    }

    // ------------------------------------------
    // 执行明细悬浮按钮
    // ------------------------------------------

    @FXML
    public void copyExecution() {
        TableUtils.copyContentWithHead(tableExecution);
    }

    @FXML
    public void refreshExecution() {
        try {
            // With an empty instruction id the query is skipped. The MException is caught just
            // below and only logged, so the user sees an unchanged table and no alert.
            if(StringUtils.isEmpty(obInstruction.getId())) {
                throw new MException(999997, obInstruction.getId()+"指令ID为空");
            }
            executionModel.query();

        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void exportExecution() {
        try {
            // Writes the rows and columns currently in the table under the sheet or file title
            // 成交详情. A failure is logged and shown in an error alert.
            ExcelUtils.writeExcel(tableExecution, "成交详情");
        }catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }
    
    // ------------------------------------------
    // 以下为日志悬浮按钮
    // ------------------------------------------

    @FXML
    public void copyLog() {
        TableUtils.copyContentWithHead(tableLog);
    }

    @FXML
    public void refreshLog() {
        try {
            // The guard checks the entry id that initialize passed to the log model. As in
            // refreshExecution, the failure is only logged.
            if(StringUtils.isEmpty(obInstruction.getEntryId())) {
                throw new MException(999997, obInstruction.getId()+"指令流程ID为空");
            }
            logModel.query();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void exportLog() {
        try {
            ExcelUtils.writeExcel(tableLog, "审批日志");
        }catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    // =========================================================================
    //  表格 加载数据
    // =========================================================================

    // ------------------------------------------
    // 执行明细表格信息
    // ------------------------------------------

    private void createExecutionTable() {
        // Most columns bind straight to the entity's JavaFX properties, so later changes to an
        // execution object show up without rebuilding the table.
        colPortfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
        colPortfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colSecType.setCellValueFactory(data -> data.getValue().secSubTypeProperty());
        colSide.setCellValueFactory(data -> data.getValue().sideProperty());

        // The price column shows four decimals; the other numeric columns use DoubleTableCell's
        // default format.
        colNet.setCellValueFactory(data -> data.getValue().lastPxProperty());
        colNet.setCellFactory(column -> new DoubleTableCell(4));
        colSec.setCellValueFactory(data -> data.getValue().lastQtyProperty());
        colSec.setCellFactory(column -> new DoubleTableCell());
        colCash.setCellValueFactory(data -> data.getValue().lastAmountProperty());
        colCash.setCellFactory(column -> new DoubleTableCell());
        colFee.setCellValueFactory(data -> data.getValue().execFeeProperty());
        colFee.setCellFactory(column -> new DoubleTableCell());
        colTradeDate.setCellValueFactory(data -> data.getValue().execDateProperty());
        // Each row gets a new HBox holding a button, returned as the cell value. This overload is
        // chosen because the row type is ObExecutionOtc.
        colConfirmLetter.setCellValueFactory(data -> setOperation(data.getValue()));
        colInstructionId.setCellValueFactory(data -> data.getValue().instructionIdProperty());
        // Sorting by instruction id descending is set before the first sort() and before the items
        // are attached, so every later listener re-sort keeps this order.
        colInstructionId.setSortType(TableColumn.SortType.DESCENDING);
        tableExecution.getSortOrder().add(colInstructionId);

        tableExecution.sort();
        tableExecution.setPlaceholder(new Label());
        tableExecution.setItems(execuMxList.getList());
        TableUtils.orgnizeClmWidth(tableExecution);
    }

    private void selectRow(ObExecutionOtc execution) {
        tableExecution.getSelectionModel().select(execution);
    }

    /**
     * Builds the cell content for the confirmation-letter column. The overridden toString gives
     * the node the text 附件 wherever it is turned into a string instead of the default HBox
     * description.
     */
    protected ReadOnlyObjectWrapper<Object> setOperation(ObExecutionOtc execution) {
        HBox box = new HBox() {
            @Override
            public String toString() {
                return "附件";
            }
        };
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button btnDetail = new Button("附件");
        btnDetail.getStyleClass().add("btnOperation");
        btnDetail.setOnAction(event -> showOperation(execution));
        box.getChildren().addAll(btnDetail);
        return new ReadOnlyObjectWrapper<>(box);
    }
    
    /**
     * Selects the row first, so the execution whose attachments are being opened stays highlighted
     * behind the new dialog.
     */
    private void showOperation(ObExecutionOtc execution){
        selectRow(execution);
        ExecutionDownDialog dlg = of.create(ExecutionDownDialog.class);
        dlg.setExecution(execution);
        // setExecution must run before initialValues, which reads the execution given to it.
        dlg.initialValues();
        // The local MxDialog variable named df hides the field df, so this.df is needed to reach
        // the factory.
        MxDialog df = this.df.create(dlg,"附件详情");
        df.launch();
    }
    

    // ------------------------------------------
    // 审批日志表格信息
    // ------------------------------------------

    private void createLogTable() {
        colWorkflowId.setCellValueFactory(data -> data.getValue().workflowIdProperty());
        colStartTime.setCellValueFactory(data -> data.getValue().startTimeProperty());
        colNodeName.setCellValueFactory(data -> data.getValue().nodeNameProperty());
        colOpReault.setCellValueFactory(data -> data.getValue().resultProperty());
        colOpUser.setCellValueFactory(data -> data.getValue().opUserProperty());
        colOpTime.setCellValueFactory(data -> data.getValue().opTimeProperty());
        // The log table has no sort order set, so tableLog.sort() in its listener leaves rows in
        // model order unless the user picks a column.
        tableLog.setItems(logMxList.getList());
        tableLog.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableLog);

    }

    // ------------------------------------------
    // 附件信息
    // ------------------------------------------

    private void createAttachmentTable() {
        
        // The values are wrapped in new properties taken from the plain getters. Each cell is a
        // one-time snapshot that does not follow later changes to the attachment.
        colFileName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getFileName()));
            
        colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getType()));
        // A new cell instance per row turns the stored type code into a display label.
        colType.setCellFactory(cell -> new AttachTypeTableCell<WorkflowAttachment>());
        // The static type WorkflowAttachment selects the private overload that builds a download
        // button rather than the execution one.
        colOperat.setCellValueFactory(data -> setOperation(data.getValue()));
        tableAttachment.setItems(attachmentList);
        tableAttachment.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableAttachment);
    }

    /**
     * The one-element array lets the anonymous HBox's toString read a value that is assigned
     * further down, after the box exists. toString returns whatever opStr[0] holds when it is
     * called.
     */
    private ReadOnlyObjectWrapper<Object> setOperation(WorkflowAttachment attachment) {
        String[] opStr = {""};
        HBox box = new HBox() {
            @Override
            public String toString() {
                return opStr[0];
            }
        };
        Button btnDown = new Button("下载");
        btnDown.getStyleClass().add("btnOperation");
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);

        btnDown.setOnAction(event -> download(attachment));

        opStr[0] = "删除";
        box.getChildren().add(btnDown);
        return new ReadOnlyObjectWrapper<>(box);
    }


    private void download(WorkflowAttachment attachment){
        try {
            // The attachment's id, not its file name, is sent as the fileName query parameter of
            // the GET request.
            Response response = https.doGet("/workflow/file/download?fileName="+attachment.getId());
            InputStream inStream = response.body().byteStream();
            if(inStream != null) {
                // The local file is saved under the attachment's display name. Nothing is written
                // when the body has no stream.
                ExcelUtils.saveFile(inStream, attachment.getFileName());
            }
        } catch (Exception | MException e) {
            // Any failure, including an MException from the HTTP call, is only printed to standard
            // error; the user gets no alert.
            e.printStackTrace(); 
        }
    }

    // =========================================================================
    //  赋值
    // =========================================================================

    public void initialValues() {
        // setAll replaces the attachment rows with the instruction's current attachments.
        // initialize does not call this, so the table stays empty until the caller does.
        attachmentList.setAll(obInstruction.getAttachments());
    }

    // =========================================================================
    //  自定义 单元格 格式
    // =========================================================================

    class AttachTypeTableCell<S> extends TableCell<S, String> {
        @Override
        public void updateItem(String item, boolean empty) {
            // super.updateItem has to run first so the cell's item and empty state are current.
            // Empty or null rows clear their text, because cells are reused across rows.
            super.updateItem(item, empty);

            if (empty || item == null) {
                setText(null);
            } else {
                if ("confirmation".equals(item)) {
                    setText("份额确认书");
                } else if ("oa".equals(item)) {
                    setText("OA");
                } else if ("contract".equals(item)) {
                    setText("合同");
                } else {
                    setText("");
                }

            }
        }
    }


    // =========================================================================
    //  Set & Get
    // =========================================================================

    public ObInstruction getInstruction() {
        return obInstruction;
    }

    /**
     * Must be called before the FXML is loaded, since initialize reads the instruction to set up
     * both models.
     */
    public void setObInstruction(ObInstruction obInstruction) {
        this.obInstruction = obInstruction;
    }
}

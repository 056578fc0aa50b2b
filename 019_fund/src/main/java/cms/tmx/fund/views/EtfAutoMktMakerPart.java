/*
 * A JavaFX view controller that lists ETF strategies from the injected model in a table with a
 * checkbox on each row, and runs add, update, delete, start, stop, pause and resume on the checked
 * rows. Data flows one way: model.query() runs every two seconds on the executor and again
 * whenever reference data changes. Each model change copies model.getList() into mlist on the FX
 * thread, and the table shows mlist's list. Button enablement is recomputed from the checked rows'
 * status codes after every refresh and every checkbox change. Batch actions return one CtxStatus
 * per strategy, and any status other than 1 is matched back to its row and shown in an error
 * dialog. close() cancels the polling task and detaches both listeners.
 */
package cms.tmx.fund.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.CtxStatus;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.fund.models.EtfAutoMktMakerMng;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxListUtils;

import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EtfAutoMktMakerPart extends MxPart {
    private static final Logger logger = LogManager.getLogger(EtfAutoMktMakerPart.class);
    /**
     * Backing store for the table's items. Only lstnModel writes to it, always on the FX thread.
     */
    private MxList<EtfStrategy> mlist = new MxList<>();
    @FXML
    private Button btnAdd, btnUpdate, btnDel, btnStart, btnStop,btnPause,btnResume;
    @FXML
    private TableView<EtfStrategy> tableStrategy;
    @FXML
    private TableColumn<EtfStrategy, Boolean> selected;
    @FXML
    private TableColumn<EtfStrategy,String> errorMsg;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private EtfAutoMktMakerMng model;
    @Inject
    private ScheduledExecutorService ses;
    @Inject
    private MxAlert alert;
    @Inject
    private IRefDataMng ref;

    /**
     * Handle of the repeating refresh task, kept so close() can cancel it.
     */
    private Future<?> future;

    /**
     * The model may signal a change from the executor thread, so the copy into mlist is deferred
     * to the FX thread. The predicate keeps every row.
     */
    private InvalidationListener lstnModel =
        ob -> Platform.runLater(() -> mlist.update(model.getList(),p -> true));
    /**
     * Runs a full refresh, on whatever thread the reference data fires its change from.
     */
    private InvalidationListener listener = ob -> refresh();


    @FXML
    public void initialize() {
        createTable();
        model.changedProperty().addListener(lstnModel);
        ref.changedProperty().addListener(listener);
        // No initial delay, then two seconds between the end of one refresh and the start of the
        // next. The task runs off the FX thread, which is why refresh() hands UI work to runLater.
        future =
        ses.scheduleWithFixedDelay(() -> refresh(), 0, 2, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void close() {
        if (future != null) {
            // Passing true also interrupts a refresh that is running at that moment.
            future.cancel(true);
        }
        model.changedProperty().removeListener(lstnModel);
        ref.changedProperty().removeListener(listener);
    }

    private void createTable() {
        tableStrategy.setPlaceholder(new Label());
        CheckBox checkBox = new CheckBox();
        selected.setGraphic(checkBox);
        // The header checkbox sets every row's flag. Each change fires lstnSelected, so
        // checkBtnStatus runs once for every row that actually changes.
        checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (
            ob,
            old,
            now) -> tableStrategy.getItems().forEach(item -> item.setSelected(now)));
        TableUtils.initValueFactory(tableStrategy);
        ChangeListener<Boolean> lstnSelected = (ob, old, now) -> checkBtnStatus();
        selected.setCellValueFactory(data -> {
            BooleanProperty bp = data.getValue().selectedProperty();
            // One shared listener is removed before it is added, so each property holds it once
            // however often the cell value factory is asked for this row's value.
            bp.removeListener(lstnSelected);
            bp.addListener(lstnSelected);
            return (ObservableValue) bp;
        });
        tableStrategy.setItems(mlist.getList());
        // Cells in this column draw their text from the row's strategy, not from the cell value.
        errorMsg.setCellFactory(column -> new AutoTableCell());
    }

    /**
     * Disables every action button, then re-enables each one the checked rows allow. Example:
     * three checked rows, one with status "1", one with "3" and one with another status give
     * selected 3, running 1, paused 1. Update stays off, while Delete, Start (3-1>0), Stop, Pause
     * and Resume all turn on. It touches controls, so it must run on the FX thread.
     */
    private void checkBtnStatus() {
        btnUpdate.setDisable(true);
        btnDel.setDisable(true);
        btnStart.setDisable(true);
        btnStop.setDisable(true);
        btnPause.setDisable(true);
        btnResume.setDisable(true);

        int selectedNum = 0;
        int runningNum = 0;
        int pausingNum = 0;

        // status "1" is running, "3" is paused
        for (EtfStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()) {
                selectedNum++;
                switch (strategy.getStatus().getRaw()) {
                case "1":
                    runningNum++;
                    break;
                case "3":
                  pausingNum++;
                  break;
                default:
                    break;
                        
                }
            }
        }

        // Editing is allowed only for exactly one checked strategy that is neither running nor
        // paused.
        if (selectedNum == 1 && runningNum == 0&& pausingNum==0) {
            btnUpdate.setDisable(false);
        }

        if (selectedNum > 0) {
            btnDel.setDisable(false);
        }

        // Paused and other non-running rows count as startable, which matches execute(), where
        // only status "1" is skipped.
        if (selectedNum - runningNum > 0) {
            btnStart.setDisable(false);
        }

        if (runningNum > 0||pausingNum>0) {
            btnStop.setDisable(false);
        }

        if(runningNum>0) {
            btnPause.setDisable(false);
        }
        
        if(pausingNum>0) {
            btnResume.setDisable(false);
        }
        
    }

    /**
     * A failed query is only logged, and the button recompute is still queued. When a button
     * handler calls this, the query runs on the FX thread.
     */
    private void refresh() {
        try {
            model.query();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (MException e) {
            logger.error(e,e);
        }
        Platform.runLater(() -> {
            checkBtnStatus();
        });
    }

    @FXML
    public void add() {
        AddStrategyDialog obj = of.create(AddStrategyDialog.class);
        // The add dialog gets the model's current code list.
        obj.nameList=model.getCodeList();

        MxDialog dialog=  df.create(obj,"新增策略");
       

        if (dialog.launch() == ButtonType.OK) {
            refresh();
            MxListUtils.lastToFirst(mlist.getList());
            tableStrategy.getSelectionModel().select(0);
        }
    }

    @FXML
    public void update() {
        UpdateStrategyDialog obj =
            of.create(UpdateStrategyDialog.class);
       
        // The checked row is copied into a new factory-made EtfStrategy, and that copy goes to the
        // dialog instead of the row object. If several rows were checked, the last one wins. If
        // none were checked, setStrategy is never called.
        EtfStrategy strategy=of.create(EtfStrategy.class);
        for (EtfStrategy str : tableStrategy.getItems()) {
            if (str.isSelected()) {
                strategy.update(str);
                obj.setStrategy(strategy);
            }
        }
        
        MxDialog dialog =df.create(obj,"修改策略");

        if (dialog.launch() == ButtonType.OK) {
            refresh();
        }
    }

    @FXML
    public void delete() {
        // Deletion is blocked before confirmation if any checked strategy is running ("1") or
        // paused ("3").
        for (EtfStrategy strategy : tableStrategy.getItems()) {
            if (strategy.isSelected()&&(strategy.getStatus().getRaw().equals("1")||strategy.getStatus().getRaw().equals("3"))) {
                alert.alert(AlertType.ERROR, "请先停止执行中或暂停的策略");
                return;
            }
        }
        
        boolean bDel=alert.check(false,AlertType.CONFIRMATION,"确认删除勾选的策略？");
        if(!bDel) {
         return;
        }
        // Each checked strategy is deleted on its own. A failure shows an alert and the loop moves
        // on to the next row.
        for(EtfStrategy strategy:tableStrategy.getItems()) {
            if (strategy.isSelected()) {
                try {
                model.delStrategy(strategy.getContextId());
                }catch (MException e) {
                    alert.alert(AlertType.ERROR, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        refresh();
    }

    
    /**
     * For each failed CtxStatus, finds the table rows with the same context id and writes its
     * numeric status as text into that row's errorMsg, so the error column shows it too. Those
     * rows are collected for the dialog. A context id matching no row adds nothing, and two
     * matches add the row twice.
     */
    private List<EtfStrategy> filterMsg(ObservableList<CtxStatus> list) {
        ObservableList<EtfStrategy> msgList=FxUtils.newList();
        list.forEach(ctx->{
            tableStrategy.getItems().forEach(item->{
                if(ctx.getContextId().equals(item.getContextId())) {
                    item.setErrorMsg(String.valueOf(ctx.getStatus()));
                    msgList.add(item);
                }
            });
        });
        return msgList;
    }
    
    @FXML
    public void execute() {
        // Every checked strategy except a running one is sent, so paused rows are started as well.
        List<String> listId=new ArrayList<>();
        for(EtfStrategy strategy:tableStrategy.getItems()) {
            if (strategy.isSelected()&&!strategy.getStatus().getRaw().equals("1")) { 
                listId.add(strategy.getContextId());
            }
        }
        try {
            ObservableList<CtxStatus> list=model.startStrategy(listId);
            // Keeps only the results whose status is not 1, which this class treats as failures.
            ObservableList<CtxStatus> ctxList=(ObservableList) list.filtered(ctx->ctx.getStatus()!=1);
            if(ctxList.size()>0) {
                EtfAutoErrorMsgDialog obj=of.create(EtfAutoErrorMsgDialog.class);
                obj.setStrategies(filterMsg(ctxList));
                MxDialog dialog = df.create(obj,"操作错误提示");
                dialog.launch();
            }
        } catch (MException e) {
            // If the whole call throws, no per-strategy dialog is shown, but the table is still
            // refreshed.
            alert.alert(AlertType.ERROR, e.getMessage());
            e.printStackTrace();
        }
        
        refresh();
    }

    @FXML
    public void stop() {
        List<String> listId=new ArrayList<>();
        for(EtfStrategy strategy:tableStrategy.getItems()) {
            // Both running and paused strategies can be stopped.
            if (strategy.isSelected()&&(strategy.getStatus().getRaw().equals("1")||strategy.getStatus().getRaw().equals("3"))) { 
                listId.add(strategy.getContextId());
            }
        }
        try {
            ObservableList<CtxStatus> list=model.stopStrategy(listId);
            ObservableList<CtxStatus> ctxList=(ObservableList) list.filtered(ctx->ctx.getStatus()!=1);
            if(ctxList.size()>0) {
                EtfAutoErrorMsgDialog obj=of.create(EtfAutoErrorMsgDialog.class);
                obj.setStrategies(filterMsg(ctxList));
                MxDialog dialog =  df.create(obj,"操作错误提示");
                dialog.launch();
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            e.printStackTrace();
        }
        refresh();
    }
    
    @FXML
    public void pause() {
        List<String> listId=new ArrayList<>();
        for(EtfStrategy strategy:tableStrategy.getItems()) {
            // Only running strategies are sent for pausing.
            if (strategy.isSelected()&&strategy.getStatus().getRaw().equals("1")) { 
                listId.add(strategy.getContextId());
            }
        }
        try {
            ObservableList<CtxStatus> list=model.pauseStrategy(listId);
            ObservableList<CtxStatus> ctxList=(ObservableList) list.filtered(ctx->ctx.getStatus()!=1);
            if(ctxList.size()>0) {
                EtfAutoErrorMsgDialog obj=of.create(EtfAutoErrorMsgDialog.class);
                obj.setStrategies(filterMsg(ctxList));
                MxDialog dialog =  df.create(obj,"操作错误提示");
                dialog.launch();
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            e.printStackTrace();
        }
        refresh();
    }
    
    @FXML
    public void recover() {
        List<String> listId=new ArrayList<>();
        for(EtfStrategy strategy:tableStrategy.getItems()) {
            // Only paused strategies are sent to resumeStrategy.
            if (strategy.isSelected()&&strategy.getStatus().getRaw().equals("3")) { 
                listId.add(strategy.getContextId());
            }
        }
        try {
            ObservableList<CtxStatus> list=model.resumeStrategy(listId);
            ObservableList<CtxStatus> ctxList=(ObservableList) list.filtered(ctx->ctx.getStatus()!=1);
            if(ctxList.size()>0) {
                EtfAutoErrorMsgDialog obj=of.create(EtfAutoErrorMsgDialog.class);
                obj.setStrategies(filterMsg(ctxList));
                MxDialog dialog =  df.create(obj,"操作错误提示");
                dialog.launch();
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            e.printStackTrace();
        }
        refresh();
    }
    
    /**
     * Renders the row strategy's errorMsg. It adds the style class etfErrorStatus to the whole row
     * when that message is non-empty and the status is "2", and removes it otherwise.
     */
    public class AutoTableCell<S, T> extends TableCell<EtfStrategy, T> {

        EtfStrategy orderExtra;

        private AutoTableCell() {}

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            // Cells can be updated before being attached to a row, and are reused for empty rows,
            // so both cases clear the text.
            if (getTableRow() != null) {
                orderExtra =EtfStrategy.class.cast(getTableRow().getItem());
                if (orderExtra == null) {
                    setText(null);
                    return;
                }
                
                // Expects getErrorMsg() to return a non-null string. The style class is set or
                // cleared on every update because rows are reused for different strategies.
                if(!orderExtra.getErrorMsg().equals("")&&orderExtra.getStatus().getRaw().equals("2")) {
                    FxUtils.makePC(getTableRow(), "etfErrorStatus", true);
                }else {
                    FxUtils.makePC(getTableRow(), "etfErrorStatus", false);

                }
                setText(orderExtra.getErrorMsg());
                
            }else {
                setText(null);
            }
            

        }
    }
}

/*
 * Shows the approval workflow log of one instruction in a table. refreshLog passes the
 * instruction's entry ID to logModel and queries it. initialize registers lstnLogModel on the
 * model's changed property, which on the JavaFX thread loads the model list into logMxList (the
 * table's items) and re-sorts. close removes that listener. The dialog calls setInstruction before
 * refreshLog.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.ObWorkflowLog;
import cms.tmx.entity.web.workflow.Result;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.otc.models.OtcFundWorkflowLogModel;
import cms.tmx.utils.StringUtils;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令--审批日志
 */
@Creatable
public class InstructionNeeqLogPart extends MxPart {
	/**
	 * Null until setInstruction is called; refreshLog does nothing while it is null.
	 */
	protected ObSimpleInstruction instruction;
	
	

	@FXML
	private TableView<ObWorkflowLog> tableLog;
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

	@Inject
	private OtcFundWorkflowLogModel logModel;
	
	/**
	 * Its list is set as tableLog's items, so updates made here appear in the table.
	 */
	private MxList<ObWorkflowLog> logMxList = new MxList<>();
	private static final Logger logger = LogManager.getLogger(InstructionNeeqLogPart.class);
	
	@Inject
	protected MxAlert alert;

	/**
	 * observeList 增加监听(内容修改时候)
	 */
	private InvalidationListener lstnLogModel = ob -> Platform.runLater(() -> {
		// The model's list is passed straight to update, with no snapshot copy like the one in the
		// execution part.
		logMxList.update(logModel.getList());
		tableLog.sort();
	});

	/**
	 * 注册监听，view销毁时在close中移除
	 */
	protected void listener() {
		logModel.changedProperty().addListener(lstnLogModel);// 流程日志
	}
	
	/**
	 * 销毁监听
	 */
	@PreDestroy
	public void close() {
		// Removes the listener added in listener(); it must be the same field instance for removal
		// to work.
		logModel.changedProperty().removeListener(lstnLogModel);
	}
	
	@FXML
	public void initialize() {
		// The listener is added before refreshLog so the first query's result is shown.
		listener();
		createLogTable();
		refreshLog();
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}
	
	/**
	 * 拷贝
	 */
	@FXML
	public void copyLog() {
		TableUtils.copyContentWithHead(tableLog);
	}
	@FXML
	public void refreshLog() {
		if(instruction==null){
			return;
		}
		// The entry ID is handed to the model before the empty check, so an empty one is still
		// stored.
		logModel.setEntryId(instruction.getEntryId());
		
		try {
			// The message is built from the instruction ID, while the check is on the entry ID.
			if(StringUtils.isEmpty(instruction.getEntryId())){
				throw new MException(999997, (new StringBuilder(String.valueOf(instruction.getId())).append("\u6307\u4ee4\u6d41\u7a0bID\u4e3a\u7a7a")).toString());
			}
			logModel.query();
		} catch (MException e) {
			// An empty entry ID is logged and the query is skipped.
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * 导出Excel
	 */
	@FXML
	public void exportLog() {
		try {
			// An export failure is logged and shown as an error alert.
			ExcelUtils.writeExcel(tableLog, "\u5ba1\u6279\u65e5\u5fd7");
		} catch (Exception e) {
			logger.error("\u5bfc\u51faEXCEL\u5f02\u5e38", e);
			alert.alert(Alert.AlertType.ERROR,e.getMessage());
		}
	}

	/**
	 * 初始化格式化数据
	 */
	private void createLogTable() {
		colWorkflowId
				.setCellValueFactory(data -> data.getValue()
						.workflowIdProperty());
		colStartTime.setCellValueFactory(data -> data.getValue()
				.startTimeProperty());

		colNodeName.setCellValueFactory(data -> data.getValue()
				.nodeNameProperty());

		colOpReault.setCellValueFactory(data-> data.getValue().resultProperty());

		colOpUser.setCellValueFactory(data -> data.getValue().opUserProperty());

		colOpTime.setCellValueFactory(data -> data.getValue().opTimeProperty());

		// No default sort order is set here, unlike the execution table, so sort() in the listener
		// follows whatever sort columns the user has picked.
		tableLog.setItems(logMxList.getList());
		tableLog.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableLog);
	}



	public ObSimpleInstruction getInstruction() {
		return instruction;
	}



	/**
	 * Must be called before refreshLog for a query to run.
	 */
	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}
	
}

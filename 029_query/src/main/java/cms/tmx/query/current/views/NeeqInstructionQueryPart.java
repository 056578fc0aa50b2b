/*
 * Shows NEEQ instructions from the injected model in a table, through a filtered copy (mxList)
 * that is rebuilt when the model changes and re-filtered when the search text changes, always on
 * the JavaFX thread. Each row gets an operations cell whose buttons come from the row's cancel
 * flag and workflow tasks, plus a detail button. Buttons ask for confirmation, then call the model
 * and report the outcome through alerts. Double clicks and several approval buttons go through
 * sendEvent, which refreshes the available quantity, may activate the confirm or approve part, and
 * posts the instruction on the event bus. initialize must run first to attach listeners, build
 * columns and start a query; close detaches the model and search listeners.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.NeeqInstructionModel;
import cms.tmx.query.history.views.InstructionSideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * 指令查询 部件
 *
 */
public class NeeqInstructionQueryPart extends MxPart {
	@FXML
	protected TableView<ObSimpleInstruction> tableNewInstruction;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colInsId;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colBelongTo;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colInsType;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colSecId;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colSecName;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colLevelInfo;

	@FXML
	protected TableColumn<ObSimpleInstruction, Number> colQty;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colInsPrice;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colSide;

	@FXML
	protected TableColumn<ObSimpleInstruction, Number> colOrderAmount;

	@FXML
	protected TableColumn<ObSimpleInstruction, Number> colCumAmount;

	@FXML
	protected TableColumn<ObSimpleInstruction, Number> colCumQty;

	@FXML
	protected TableColumn<ObSimpleInstruction, Number> colInsProgress;

	@FXML
	protected TableColumn<ObSimpleInstruction, Number> colAvgPx;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colInsStatus;

	@FXML
	protected TableColumn<ObSimpleInstruction, Object> colInsOption;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colInsInfo;

	@FXML
	protected TableColumn<ObSimpleInstruction, Object> colInsDetail;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colBeginTime;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colEndTime;

	@FXML
	protected TableColumn<ObSimpleInstruction, MxNode> colMarket;

	@FXML
	protected TableColumn<ObSimpleInstruction, String> colSecuritySubType;

	@FXML
	protected TableColumn<ObSimpleInstruction, MxNode> colTif;

	@Inject
	protected DialogFactory df;

	@Inject
	protected MObjFactory of;

	@Inject
	protected MxAlert alert;

	@FXML
	protected TextField searchText;

	@Inject
	protected NeeqInstructionModel model;

	@Inject
	protected IRefDataMng refMng;

	@Inject
	protected ExecutorService exe;

	@Inject
	protected MEventService es;

	@Inject
	protected EPartService eps;

	/**
	 * Its state is set from the rows by handleCheckBox, and through lstnCheckbox a user change is
	 * copied onto every approvable row.
	 */
	protected CheckBox checkBox = new CheckBox();

	protected static final int DOUBLE_CLICK_COUNT = 2;

	/**
	 * Backing list of the table: createTable hands mxList.getList() to setItems, so update and
	 * filter on mxList show up without resetting items.
	 */
	protected MxList<ObSimpleInstruction> mxList = new MxList<>();

	/**
	 * A row passes only if premise accepts it and its id or security code contains the trimmed
	 * search text; an empty box matches every such row because contains("") is true. Example: "
	 * 600 " becomes "600" and matches code "600519".
	 */
	protected Predicate<ObSimpleInstruction> pd = en -> {
		String text = searchText.getText().trim();

		if (!premise(en)) {
			return false;
		}

		if (en.getId().contains(text) || en.getSecurityCode().contains(text)) {
			/* 扩展 */
			if (extend(en)) {
				return true;
			}

			return true;
		}

		return false;
	};

	/* Event processing */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		/* 创建一个新的 List */
		List<ObSimpleInstruction> newList = Collections.synchronizedList(new ArrayList<>());

		// The model list is copied while holding its own lock, so another thread can't change it
		// mid-copy; the surrounding runLater keeps all table work on the FX thread.
		synchronized (getModel().getList().getList()) {
			newList.addAll(getModel().getList().getList());
		}
		mxList.update(newList, pd);
		// Recomputed after the rows change, because selection and approvability depend on which
		// rows are now present.
		handleCheckBox();
		// Sorts descending by plain string comparison of ids, so "INS9" comes before "INS10" since
		// '9' is greater than '1'.
		Collections.sort(mxList.getList(), (o1, o2) -> o2.getId().compareTo(o1.getId()));

		tableNewInstruction.refresh();
		tableNewInstruction.sort();
	});

	protected InvalidationListener lstnSearch = ob -> Platform.runLater(() -> {

		// Unlike lstnModel this filters straight from the model list under its lock, with no copy
		// and no re-sort of mxList; only the table's own sort order is applied afterwards.
		synchronized (getModel().getList().getList()) {
			mxList.filter(getModel().getList().getList(), pd);
		}
		tableNewInstruction.refresh();
		tableNewInstruction.sort();
	});

	private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {
		// Only approvable rows follow the check box; other rows keep their selected flag.
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> {
				if (e.isIsApproveStep()) {
					e.setSelected(now);
				}
			});
		}
	};

	@Inject
	private LoadPartModel load;

	/* 过滤前提：仅显示无市场标识的指令 */
	public boolean premise(ObSimpleInstruction order) {
		// Rows with any market indicate are always hidden, whatever the search text.
		if (order.getMarketIndicate().isEmpty()) {
			return true;
		}

		return false;
	}

	/* 扩展 */
	public boolean extend(ObSimpleInstruction order) {

		return false;
	}

	/**
	 * Three outcomes: any selected row gives checked and enabled; none selected but one approvable
	 * gives unchecked and enabled; neither gives unchecked and disabled.
	 */
	protected void handleCheckBox() {
		boolean hasSelectedItem = false;
		boolean hasCanHotApprove = false;

		for (ObSimpleInstruction instruction : mxList.getList()) {
			if (instruction.isSelected()) {
				hasSelectedItem = true;
			}
			if (instruction.isIsApproveStep()) {
				hasCanHotApprove = true;
			}
		}

		// Detached while being set, otherwise setSelected(true) for a single selected row would
		// select every approvable row, and setSelected(false) would clear them all.
		checkBox.selectedProperty().removeListener(getLstnCheckbox());
		if (hasSelectedItem) {
			checkBox.setSelected(true);
			checkBox.setDisable(false);
		} else if (hasCanHotApprove) {
			checkBox.setSelected(false);
			checkBox.setDisable(false);
		} else {
			checkBox.setSelected(false);
			checkBox.setDisable(true);
		}
		checkBox.selectedProperty().addListener(getLstnCheckbox());
	}

	@Focus
	public void onFocus() {
	}

	/**
	 * Listeners are attached before the query so a model change it causes reaches lstnModel, and
	 * columns are built before rows can arrive.
	 */
	@FXML
	public void initialize() {
		listener();
		createTable();
		refresh();
		onFocus();
	}

	/**
	 * Without this the model's changed property would keep running lstnModel for a disposed part.
	 */
	@PreDestroy
	private void close() {
		getModel().changedProperty().removeListener(getLstnModel());
		searchText.textProperty().removeListener(getLstnSearch());
	}

	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	protected InvalidationListener getLstnSearch() {
		return lstnSearch;
	}

	/* 添加监听事件 */
	protected void listener() {
		getModel().changedProperty().addListener(getLstnModel());
		searchText.textProperty().addListener(getLstnSearch());
		checkBox.selectedProperty().addListener(getLstnCheckbox());
		// Runs the search listener once by hand (its argument is unused) so rows the model already
		// holds are filtered in without waiting for a change.
		lstnSearch.invalidated(null);
	}

	@FXML
	public void refresh() {
		// The table is rebuilt only when the model's changed property is invalidated, which
		// lstnModel handles.
		getModel().query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableNewInstruction);
	}

	@FXML
	public void exportExcel() {
		// Any export failure is logged and its message shown in an error alert; the part keeps
		// working.
		try {
			ExcelUtils.writeExcel(tableNewInstruction, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	protected void createTable() {
		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colLevelInfo.setCellValueFactory(data -> data.getValue().levelInfoProperty());
		colInsType.setCellValueFactory(data -> data.getValue().typeNameProperty());
		colInsStatus.setCellValueFactory(data -> data.getValue().statusNameProperty());
		colSide.setCellValueFactory(data -> data.getValue().sideNameProperty());
		colSide.setCellFactory(cell -> new InstructionSideCell<>());
		colSecId.setCellValueFactory(data -> data.getValue().securityCodeProperty());
		colSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		colBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		// The operations cell value is a freshly built HBox each time the table asks for it, so
		// buttons reflect the instruction's current flags and tasks.
		colInsOption.setCellValueFactory(data -> setOperate(data.getValue()));
		colInsDetail.setCellValueFactory(data -> setDetail(data.getValue()));

		colInsInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		colInsInfo.setCellFactory(data -> new NeeqInstructionQueryPartErrInfoCell(this));

		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colBelongTo.setCellFactory(data -> new NeeqInstructionQueryPartBelongToCell(this));

		colInsProgress.setCellValueFactory(data -> data.getValue().ratioProperty());
		colInsProgress.setCellFactory(p -> new DoubleTableCell());
		colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
		colQty.setCellFactory(cell -> new NumberTableCell());
		colInsPrice.setCellValueFactory(data -> data.getValue().insPriceStrProperty());

		colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colOrderAmount.setCellFactory(cell -> new DoubleTableCell());
		colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		colAvgPx.setCellFactory(cell -> new ZeroDoubleTableCell());
		colCumAmount.setCellValueFactory(data -> data.getValue().cumAmountProperty());
		colCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell());

		colSecuritySubType.setCellValueFactory(data -> data.getValue().securitySubTypeProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		// Columns below are bound before removal, so putting them back into the column list would
		// show working cells.
		tableNewInstruction.setItems(mxList.getList());
		/* 成交股数 委托条件列不显示 */
		colCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colCumQty.setCellFactory(cell -> new NumberTableCell());
		// Removed from the table's columns, which hides them for both display and copy or export.
		tableNewInstruction.getColumns().remove(colCumQty);
		tableNewInstruction.getColumns().remove(colTif);

		tableNewInstruction.setPlaceholder(new Label());
		// Widths are arranged after the hidden columns are gone, so they take no space.
		TableUtils.orgnizeClmWidth(tableNewInstruction);

		tableDoubleClickHandler();
	}

	/**
	 * 双击跳转到下步界面
	 */
	protected void tableDoubleClickHandler() {
		// Uses the current selection, which can be null when nothing is selected; sendEvent
		// returns early in that case.
		tableNewInstruction.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == DOUBLE_CLICK_COUNT) {
				ObSimpleInstruction instruction = tableNewInstruction.getSelectionModel().getSelectedItem();
				sendEvent(instruction);
			}
		});
	}

	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		/* 为使恢复列排序下状态，需在所有列最后重新指定并排序 */
		colInsId.setSortType(TableColumn.SortType.DESCENDING);
		// Added last so the id sort wins over the restored sort columns and the newest ids stay on
		// top.
		tableNewInstruction.getSortOrder().add(colInsId);
		tableNewInstruction.sort();
	}

	/**
	 * opStr is a one-element array so the anonymous HBox can read text gathered after it is built;
	 * its toString returns the button labels, e.g. "撤销  " followed by each action name and two
	 * spaces.
	 */
	protected ReadOnlyObjectWrapper<Object> setOperate(ObSimpleInstruction instruction) {
		/* 操作列按钮文本，作为单元格的文本内容 */
		final String[] opStr = { "" };

		HBox box = new HBox() {
			@Override
			public String toString() {
				return opStr[0];
			}
		};
		if (instruction.getId().contains("08")) {
			System.err.println();
		}
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);

		/* 撤销 */
		if (instruction.isCanCancel()) {
			Button btn = new Button("撤销");
			btn.setMinWidth(100);
			btn.setOnAction(event -> cancel(instruction));
			opStr[0] += "撤销" + "  ";
			btn.getStyleClass().add("btnOperation");
			box.getChildren().add(btn);
		}

		/* 审批列表 */
		if (instruction.getWorkflowTasks() != null) {
			for (WorkflowTask task : instruction.getWorkflowTasks()) {
				/* 循环按钮的可行列表 */
				for (String action : task.getPermissibleList().split(",")) {
					String actionName = WorkflowOptEnum.getById(action).actionName;

					/* 部分审批没有可点击按钮 */
					if (StringUtils.isEmpty(actionName)) {
						continue;
					}
					Button btn = new Button(actionName);
					btn.setMinWidth(100);
					btn.getStyleClass().add("btnOperation");
					opStr[0] += actionName + "  ";
					/* 审批点击类型 */
					switch (action) {
					case "2":
					case "6":
						btn.setOnAction(event -> {
							sendEvent(instruction);
						});
						break;
					case "5":
						btn.setOnAction(event -> {
							sendEvent(instruction);
						});
						break;
					// The button is dropped unless the status is approved or executing, or when
					// the first job has exactly zero available quantity; with no jobs it stays.
					// Its name is already in opStr even when dropped.
					case "8":
						/* 仅已审批或执行中的指令显示 */
						if (!"kStatusApproved".equals(instruction.getStatus())
								&& !"kStatusExecuting".equals(instruction.getStatus())) {
							btn = null;
							break;
						}
						if (instruction.getJobs() != null && !instruction.getJobs().isEmpty()) {
							double availOrderQty = instruction.getJobs().get(0).getAvailOrderQty();
							/* 无可用数量时不显示按钮 */
							if (availOrderQty == 0d) {
								btn = null;
								break;
							}
						}
						btn.setOnAction(event -> sendEvent(instruction));
						break;
					case "10":
						/* 申请撤销 */
						btn.setOnAction(event -> {
							applyCancel(instruction, action, task);
						});
						break;
					case "11":
						/* 审批撤消 */
						btn.setOnAction(event -> {
							approveCancel(instruction, action, task);
						});
						break;
					case "3":
					case "7":
					case "9":
						/* 驳回 */
						btn.setOnAction(event -> {
							reject(instruction, action, task);
						});
						break;
					default:
						break;
					}

					// Null only where case "8" dropped the button.
					if (btn != null) {
						box.getChildren().add(btn);
					}
				}
			}
		}

		return new ReadOnlyObjectWrapper<Object>(box);
	}

	/**
	 * Nothing reaches the model unless the user confirms; on MException the error is logged and
	 * shown, and the method returns before the success message.
	 */
	private void cancel(ObSimpleInstruction instruction) {
		if (!alert.alert(Alert.AlertType.CONFIRMATION, "是否撤销")) {
			return;
		}

		try {
			getModel().cancel(instruction);
		} catch (MException e) {
			logger.error("指令撤销失败,id:" + instruction.getId(), e);
			alert.alert(Alert.AlertType.ERROR, "指令撤销失败 " + e.getMessage());
			return;
		}

		logger.info("指令撤销成功,id:" + instruction.getId());
		alert.alert(Alert.AlertType.INFORMATION, "指令撤销成功");
	}

	/**
	 * The row is selected first so the user can see which instruction the dialog is about; the
	 * action code and task go to model.reject with null as the last argument.
	 */
	private void reject(ObSimpleInstruction instruction, String action, WorkflowTask task) {
		selectRow(instruction);
		if (!alert.alert(Alert.AlertType.CONFIRMATION, "指令驳回")) {
			return;
		}

		try {
			getModel().reject(instruction, action, task, null);
		} catch (MException e) {
			logger.error("指令审批拒绝失败,id:" + instruction.getId(), e);
			alert.alert(Alert.AlertType.ERROR, "驳回失败 " + e.getMessage());
			return;
		}

		logger.info("指令审批拒绝成功,id:" + instruction.getId());
		alert.alert(Alert.AlertType.INFORMATION, "驳回成功");
	}

	/**
	 * Uses the same model.reject call as reject, passing action code "10" and its task; only the
	 * prompts and messages differ.
	 */
	private void applyCancel(ObSimpleInstruction instruction, String action, WorkflowTask task) {
		selectRow(instruction);
		if (!alert.alert(Alert.AlertType.CONFIRMATION, "申请撤销该指令")) {
			return;
		}

		try {
			getModel().reject(instruction, action, task, null);
		} catch (MException e) {
			logger.error("指令申请撤销失败,id:" + instruction.getId(), e);
			alert.alert(Alert.AlertType.ERROR, "指令申请撤销失败 " + e.getMessage());
			return;
		}

		logger.info("指令申请撤销成功,id:" + instruction.getId());
		alert.alert(Alert.AlertType.INFORMATION, "申请撤销成功");
	}

	/**
	 * Also goes through model.reject, here with action code "11"; messages are the only other
	 * difference.
	 */
	private void approveCancel(ObSimpleInstruction instruction, String action, WorkflowTask task) {
		selectRow(instruction);

		if (!alert.alert(Alert.AlertType.CONFIRMATION, "审批撤销该指令")) {
			return;
		}

		try {
			getModel().reject(instruction, action, task, null);
		} catch (MException e) {
			logger.error("指令审批撤销失败,id:" + instruction.getId(), e);
			alert.alert(Alert.AlertType.ERROR, "审批审批撤销失败 " + e.getMessage());
			return;
		}

		logger.info("指令审批撤销成功,id:" + instruction.getId());
		alert.alert(Alert.AlertType.INFORMATION, "审批撤销成功");
	}

	/**
	 * 指令双机事件打开对应面板
	 */
	protected void sendEvent(ObSimpleInstruction instruction) {
		// Null and non-NEEQ instructions are ignored silently; instructions in neither order nor
		// approve step get a warning instead.
		if (instruction == null) {
			return;
		}
		if (!"NEEQ".equals(instruction.getSecMarket())) {
			return;
		}
		if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
			// 只有下单或审批步骤的指令可以双击执行
			alert.alert(Alert.AlertType.WARNING, "双击操作无效，请确认指令状态");
			return;
		}

		// 双击前调用获取剩余数量
		if (instruction.getIsOrderStep() || instruction.isIsApproveStep()) {
			try {
				// Available quantity is refreshed before any panel opens; on failure the user is
				// told and no event is sent.
				getModel().udpateAvailableOrderQty(instruction);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, "更新资源详情出错");
				logger.error("更新资源详情出错", e);
				return;
			}
		}

		MEvent eCall = new MEvent();

		// Only type "SimpleDetail" switches parts; the order step wins when both flags are set.
		// Other types still get the event on whatever part is listening.
		if ("SimpleDetail".equals(instruction.getType())) {
			// 跳转到对应面板
			MPart newPart = null;

			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.NEW_INSTRUCTION_NEEQ_CONFIRM_PART);
			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(MxConf.NEW_INSTRUCTION_NEEQ_APPROVE_PART);
			} else {
				return;
			}

			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}

		// Receivers read the instruction under the key "instruction".
		eCall.put("instruction", instruction);
		es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
	}

	protected void selectRow(ObSimpleInstruction instruction) {
		tableNewInstruction.getSelectionModel().select(instruction);
	}

	/**
	 * toString returns the button label, so the cell reads "详情" where its value is shown as text.
	 */
	protected ReadOnlyObjectWrapper<Object> setDetail(ObSimpleInstruction instruction) {

		HBox box = new HBox() {
			@Override
			public String toString() {
				return "详情";
			}
		};
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		Button detail = new Button("详情");
		detail.getStyleClass().add("btnOperation");

		detail.setOnAction(event -> {
			showDetail(instruction);
		});
		box.getChildren().addAll(detail);

		return new ReadOnlyObjectWrapper<>(box);
	}

	protected void showDetail(ObSimpleInstruction instruction) {

		selectRow(instruction);
		InstructionNeeqDialog content = of.create(InstructionNeeqDialog.class);
		content.setInstruction(instruction);

		// The dialog title ends with the instruction id, so dialogs for different instructions can
		// be told apart.
		MxDialog dialog = df.create(content, "指令详情" + instruction.getId());
		dialog.launch();
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		// Fallback resolves, relative to LoadPartModel's class, an FXML named after this object's
		// superclass: a subclass of this part loads "NeeqInstructionQueryPart.fxml", while this
		// class itself would look for "MxPart.fxml".
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	public ChangeListener<? super Boolean> getLstnCheckbox() {
		return lstnCheckbox;
	}

	/**
	 * handleCheckBox detaches and reattaches whatever the getter returns, so a listener set after
	 * listener() has run is added next to the old one rather than replacing it.
	 */
	public void setLstnCheckbox(ChangeListener<? super Boolean> lstnCheckbox) {
		this.lstnCheckbox = lstnCheckbox;
	}

	public NeeqInstructionModel getModel() {
		return model;
	}

}

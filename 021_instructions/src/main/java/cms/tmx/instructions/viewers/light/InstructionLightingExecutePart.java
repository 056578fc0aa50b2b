/*
 * Lists lighting instructions in a table, filtered by search text and an executed checkbox, with a
 * detail button per row that opens InstructionLightingDialog. Model changes and filter changes
 * each copy the model list and rebuild mxList through the predicate pd on the JavaFX thread, then
 * re-sort. Instructions whose status is in STATUS_SET can be batch-executed through the model,
 * from the hotkeyExe handler or from a global native key hook registered in checkAuth. close
 * removes the model listener and the native key listener.
 */
package cms.tmx.instructions.viewers.light;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.instruction.ObLightingInstruction;
import cms.tmx.http.instruction.dto.LightingInsStatus;
import cms.tmx.instructions.models.lighting.LightingInstructionModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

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
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;

/**
 * 指令列表界面
 */
public class InstructionLightingExecutePart extends MxPart {

	@FXML
	protected TableView<ObLightingInstruction> tableInstruction;
	@FXML
	protected TableColumn<ObLightingInstruction, String> colInsId, colBelongTo, colInsType, colExeStatus,
			colInsBeginTime, colInsEndTime, colOperation;
	@FXML
	protected TableColumn<ObLightingInstruction, Object> colDetails;
	/**
	 * Status values are stored as strings because getExeStatus is matched as a string. This set
	 * decides both which rows show by default and which instructions a hotkey executes.
	 */
	private static final Set<String> STATUS_SET = new HashSet<>(Arrays.asList(String.valueOf(LightingInsStatus.kCreated.getValue()), String.valueOf(LightingInsStatus.kSubmitted.getValue())));
	@FXML
	private Button btnHotExe;
	@FXML
	private TextField searchText;
	@FXML
	private Label lbExeHotkey;
	@FXML
	private CheckBox cbExecuted;

	@Inject
	protected MxAlert alert;
	@Inject
	protected DialogFactory df;
	@Inject
	protected MObjFactory of;

	protected MxList<ObLightingInstruction> mxList = new MxList<>();
	@Inject
	protected LightingInstructionModel model;

	@FXML
	public void initialize() {
		// Listeners come first so the change fired by refresh is seen; checkAuth runs last and
		// installs the global hotkey.
		listener();
		createTable();

		refresh();

		checkAuth();
	}

	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(getLstnModel());
		GlobalScreen.removeNativeKeyListener(nativeLis);
	}

	@FXML
	private void hotkeyExe() {
		// Filters the full model list, not the table's filtered view, so search text and the
		// checkbox do not limit what gets executed.
		List<ObLightingInstruction> exeList = model.getList().getList().stream().filter(item -> STATUS_SET.contains(item.getExeStatus())).collect(Collectors.toList());
		hotkeyExe(exeList);
	}

	private void hotkeyExe(List<ObLightingInstruction> exeList) {
		// With nothing in an executable status the model is not called at all.
		if (exeList.isEmpty()) {
			// 没有可执行的指令
			return;
		}
		batchExe(exeList);
	}

	private void batchExe(List<ObLightingInstruction> exeList) {
		model.batchLightingExe(exeList);
	}

	private void initGlobalHotKey() {
		try {
			GlobalScreen.registerNativeHook();
			// JNativeHook logs through java.util.logging; raising its package logger to WARNING
			// quiets its routine output.
			Logger l = Logger.getLogger(GlobalScreen.class.getPackage().getName());
			l.setLevel(Level.WARNING);
			GlobalScreen.addNativeKeyListener(nativeLis);
		} catch (NativeHookException e) {
			// If registration fails, the part still works, only without the global key.
			logger.error("快捷执行页面注册全局快捷键失败", e);
		}
	}

	private NativeKeyListener nativeLis = new NativeKeyListener() {

		@Override
		public void nativeKeyTyped(NativeKeyEvent nativeEvent) {
		}

		@Override
		public void nativeKeyReleased(NativeKeyEvent nativeEvent) {
			// Native events arrive on the hook's own thread, so reading the model and executing
			// are moved to the JavaFX thread.
			Platform.runLater(() -> {
				// 全局快捷执行键
				if (nativeEvent.getKeyCode() == 61) {
					List<ObLightingInstruction> exeList = model.getList().getList().stream().filter(item -> STATUS_SET.contains(item.getExeStatus())).collect(Collectors.toList());
					hotkeyExe(exeList);
				}
			});
		}

		@Override
		public void nativeKeyPressed(NativeKeyEvent nativeEvent) {
		}
	};

	/**
	 * 子类可重载，注册全局快捷键
	 */
	protected void checkAuth() {
		initGlobalHotKey();
	}

	/** 创建表格 */
	protected void createTable() {
		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colInsType.setCellValueFactory(data -> data.getValue().typeNameProperty());
		colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		colExeStatus.setCellValueFactory(data -> data.getValue().exeStatusNameProperty());
		colDetails.setCellValueFactory(data -> setOperate(data.getValue()));

		tableInstruction.setItems(mxList.getList());
		tableInstruction.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableInstruction);
	}

	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		// Sorting is applied after the saved table state is restored, leaving instructions ordered
		// by id text descending.
		colInsId.setSortType(TableColumn.SortType.DESCENDING);
		tableInstruction.getSortOrder().add(colInsId);
		tableInstruction.sort();
	}

	/** 子类可重载 */
	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	/** 子类可重载 */
	protected InvalidationListener getLstnSearch() {
		return lstnSearch;
	}

	/** 子类可重载 */
	public boolean premise(ObLightingInstruction ins) {
		if (cbExecuted.isSelected()) {// 选中已执行
			return true;
		}
		if (STATUS_SET.contains(ins.getExeStatus())) {
			return true;
		}
		return false;
	}

	/** 子类可重载 */
	public boolean extend(ObLightingInstruction ins) {
		return false;
	}

	/**
	 * 监听器
	 */
	protected void listener() {
		model.changedProperty().addListener(getLstnModel());
		searchText.textProperty().addListener(getLstnSearch());
		// Toggling the checkbox re-runs the same refilter as editing the search text.
		cbExecuted.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> lstnSearch.invalidated(null));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ReadOnlyObjectWrapper<Object> setOperate(ObLightingInstruction instruction) {
		HBox box = new HBox();
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		// 详情
		Button btn = new Button("详情");
		btn.setMinWidth(100);
		btn.setOnAction(event -> showDetails(instruction));
		btn.getStyleClass().add("btnOperation");
		box.getChildren().add(btn);
		return new ReadOnlyObjectWrapper(box);
	}

	private void showDetails(ObLightingInstruction instruction) {
		selectRow(instruction);

		// Built through the object factory so the dialog's injected fields are filled; the
		// instruction is set before launch.
		InstructionLightingDialog obj = of.create(InstructionLightingDialog.class);
		obj.setObLightingInstruction(instruction);
		MxDialog dialog = df.create(obj, "指令详情" + instruction.getId());
		dialog.launch();
	}

	private void selectRow(ObLightingInstruction ins) {
		tableInstruction.getSelectionModel().select(ins);
	}

	/**
	 * 模型数据变化监听器
	 */
	private InvalidationListener lstnModel = (ob) -> {
		List<ObLightingInstruction> newList = new ArrayList<>();
		synchronized (model.getList().getList()) {
			newList.addAll(model.getList().getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList, this.pd);
			tableInstruction.sort();
		});
	};

	/**
	 * Checks run in order: premise, then an empty search text passes everything, then a substring
	 * match on id, belongTo (skipped when null) or secCode. For example, text " 600 " trims to
	 * "600" and keeps an instruction whose secCode contains 600.
	 */
	protected Predicate<ObLightingInstruction> pd = (en) -> {
		String text = searchText.getText().trim();
		if (!premise(en)) { return false; }
		if (StringUtils.isEmpty(text)) { return true; }
		if (!en.getId().contains(text) && (en.getBelongTo() == null || !en.getBelongTo().contains(text)) && !en.getSecCode().contains(text)) {
			// 模糊搜索，id、belongTo、code
			return false;
		}
		if (extend(en)) {
			return true;
		}
		return true;
	};

	/**
	 * 搜索条件变化时重新过滤
	 */
	private InvalidationListener lstnSearch = (ob) -> {
		List<ObLightingInstruction> newList = new ArrayList<>();
		Platform.runLater(() -> {
			synchronized (model.getList().getList()) {
				newList.addAll(model.getList().getList());
				mxList.filter(newList, pd);
			}
			tableInstruction.sort();
		});
	};

	@FXML
	public void refresh() {
		// Results reach the table through lstnModel once the model reports a change.
		model.query();
	}

	/** 复制窗口信息 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableInstruction);
	}

	/** 导出excel */
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableInstruction, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			// Export errors are shown to the user as well as logged.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}

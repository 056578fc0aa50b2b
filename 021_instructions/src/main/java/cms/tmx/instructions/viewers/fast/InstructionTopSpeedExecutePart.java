/*
 * A JavaFX view that lists instructions from an injected model in a table and sends them to the
 * model for batch execution. A change in the model fires lstnModel. It copies the model's list
 * under that list's lock and keeps only product-regular items. On the FX thread it then rebuilds
 * mxList through the predicate pd and re-sorts the table. Search text and the checkbox fire
 * lstnSearch, which repeats that filtering. The button and a system-wide key hook both split the
 * model's list into status "1" (execute) and status "3" (cancel) lists and pass them to
 * batchTopSpeedExe.
 */
package cms.tmx.instructions.viewers.fast;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.instruction.ObTopSpeedInstruction;
import cms.tmx.instructions.models.topspeed.TopSpeedInstructionModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;

/**
 * @description: 指令快捷执行界面
 **/
public class InstructionTopSpeedExecutePart extends MxPart {
	@FXML protected TableView<ObTopSpeedInstruction> tableInstruction;

	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colInsId;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colBelongTo;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colInsType;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colSecCode;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colSecName;
	@FXML protected TableColumn<ObTopSpeedInstruction, Number>  colQty;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colInsPrice;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colSide;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colExeStatus;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colInsBeginTime;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colInsEndTime;
	@FXML protected TableColumn<ObTopSpeedInstruction, String>  colOperation;
	@FXML private Button btnHotExe;
	@FXML private TextField searchText;
	@FXML private Label lbExeHotkey;
	@FXML private CheckBox cbExecuted;

	@Inject protected MxAlert alert;
	/**
	 * Holds the filtered rows the table shows; it is changed only inside Platform.runLater, so
	 * only on the FX thread.
	 */
	protected MxList<ObTopSpeedInstruction> mxList = new MxList<>();
	@Inject protected TopSpeedInstructionModel model;

	protected static final int DOUBLE_CLICK_COUNT = 2;

	/**
	 * A row passes only if premise accepts it and the trimmed search text occurs in its id, its
	 * belongTo (null is skipped) or its secCode. Empty text matches every row, since contains("")
	 * is true. Both later branches return true, so extend never changes the result.
	 */
	protected Predicate<ObTopSpeedInstruction> pd = (en) -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}
		if (!en.getId().contains(text)&&(null==en.getBelongTo()||!en.getBelongTo().contains(text))&&!en.getSecCode().contains(text)) {
			return false;
		}
		if (extend(en)) {
			return true;
		}
		return true;
	};

	/**
	 * The listeners are attached before refresh, so a change raised by the query already reaches
	 * lstnModel.
	 */
	@FXML
	public void initialize() {
		listener();
		createTable();
		refresh();
		checkAuth();
	}

	/**
	 * Detaches the model listener and the native key listener so neither fires after the view is
	 * disposed.
	 */
	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(getLstnModel());
		GlobalScreen.removeNativeKeyListener(nativeLis);
	}

	@FXML
	private void hotkeyExe(){
		List<ObTopSpeedInstruction> exeList = null;
		List<ObTopSpeedInstruction> cancelList = null;
		// Both filters read the model's list while holding the same monitor the two listeners use
		// when they copy it.
		synchronized(model.getList().getList()) {
			exeList = model.getList().getList().stream()
					.filter(item->"1".equals(item.getExeStatus()))
					.collect(Collectors.toList());
			cancelList = model.getList().getList().stream()
					.filter(item->"3".equals(item.getExeStatus()))
					.collect(Collectors.toList());
		}
		hotkeyExe(exeList,cancelList);
	}

	/**
	 * With both lists empty the model is not called at all.
	 */
	private void hotkeyExe(List<ObTopSpeedInstruction> exeList,List<ObTopSpeedInstruction> cancelList){
		if(exeList.isEmpty()&&cancelList.isEmpty()){
			return;
		}
		batchExe(exeList,cancelList);
	}

	private void batchExe(List<ObTopSpeedInstruction> exeList,List<ObTopSpeedInstruction> cancelList){
		model.batchTopSpeedExe(exeList,cancelList);
	}

	private void initGlobalHotKey() {
		// Hook registration runs on the FX thread. The jnativehook package logger is set to
		// WARNING to quiet its output. If registration fails, the error is logged and the view
		// works without the global key.
		Platform.runLater(()->{
			try {
				logger.info("top speed ===================>");
				GlobalScreen.registerNativeHook();
				Logger l = Logger.getLogger(GlobalScreen.class.getPackage().getName());
				l.setLevel(Level.WARNING);
				GlobalScreen.addNativeKeyListener(nativeLis);
			} catch (NativeHookException e) {
				logger.error("快捷执行页面注册全局快捷键失败",e);
			}
		});
	}

	/**
	 * Only registers the global hotkey here; subclasses can override it to gate that step.
	 */
	protected void checkAuth(){
		initGlobalHotKey();
	}

	protected void createTable() {
		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colInsType.setCellValueFactory(data -> data.getValue().typeNameProperty());
		colInsPrice.setCellValueFactory(data -> data.getValue().insPriceProperty());
		colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
		colExeStatus.setCellValueFactory(data -> data.getValue().exeStatusNameProperty());
		colQty.setCellFactory(column -> new NumberTableCell());
		colSecCode.setCellValueFactory(data -> data.getValue().secCodeProperty());
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colOperation.setCellValueFactory(data -> data.getValue().operationProperty());

		// The table is bound to mxList, not to the model's list, so searching and filtering never
		// change the model's data.
		tableInstruction.setItems(mxList.getList());
		tableInstruction.setPlaceholder(new Label());

		// Column widths are set after all cell factories are in place.
		TableUtils.orgnizeClmWidth(tableInstruction);

		tableInstruction.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			event.getClickCount();
		});
	}

	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		// After a restored layout the table sorts by instruction id, descending. Later calls to
		// sort() in the listeners keep this order.
		colInsId.setSortType(TableColumn.SortType.DESCENDING);
		tableInstruction.getSortOrder().add(colInsId);
		tableInstruction.sort();
	}

	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	protected InvalidationListener getLstnSearch() {
		return lstnSearch;
	}

	/**
	 * The copy and the isProductRegular filter run on the notifying thread. Only mxList.update and
	 * the sort are handed to the FX thread.
	 */
	private InvalidationListener lstnModel = (ob) -> {
		List<ObTopSpeedInstruction> newList = new ArrayList<>();
		synchronized(model.getList().getList()) {
			newList.addAll(model.getList().getList());
		}
		List<ObTopSpeedInstruction> exeIns = newList.stream().filter(item->item.isProductRegular()).collect(Collectors.toList());
		Platform.runLater(() -> {
			mxList.update(exeIns, pd);
			tableInstruction.sort();
		});
	};

	/** 搜索执行 */
	private InvalidationListener lstnSearch = (ob) -> {
		List<ObTopSpeedInstruction> newList = new ArrayList<>();
		Platform.runLater(() -> {
			synchronized(model.getList().getList()) {
				newList.addAll(model.getList().getList());
				newList.removeIf(item->!item.isProductRegular());
				mxList.filter(newList, pd);
			}
			tableInstruction.sort();
		});
	};

	/**
	 * With the box unchecked, a row with status "2" is hidden and rows with "1" or "3" show. With
	 * it checked, every status shows.
	 */
	public boolean premise(ObTopSpeedInstruction ins) {
		if(cbExecuted.isSelected()){//勾选后展示全部指令
			return true;
		}else{//默认只展示状态为1或3的指令
			if("1".equals(ins.getExeStatus())||"3".equals(ins.getExeStatus())){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Extension point for subclasses; here it always returns false.
	 */
	public boolean extend(ObTopSpeedInstruction ins) {
		return false;
	}

	protected void listener() {
		model.changedProperty().addListener(getLstnModel());
		searchText.textProperty().addListener(getLstnSearch());
		// Calls the lstnSearch field directly rather than through getLstnSearch.
		cbExecuted.selectedProperty().addListener((ChangeListener<Boolean>) (ob,oldV,newV)->{
			//切换搜索条件，重新展示。
			lstnSearch.invalidated(null);
		});
	}

	@FXML
	public void refresh() {
		// The table is not filled here; rows arrive through lstnModel once the model reports a
		// change.
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableInstruction);
	}

	/**
	 * 导出EXCEL
	 */
	@FXML
	public void exportExcel() {
		// Any export failure is logged and shown to the user in an error alert instead of
		// propagating.
		try {
			ExcelUtils.writeExcel(tableInstruction, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Its callbacks come from the native hook's thread, not the FX thread. Only key release is
	 * handled.
	 */
	private NativeKeyListener nativeLis = new NativeKeyListener() {

		@Override
		public void nativeKeyTyped(NativeKeyEvent nativeEvent) {
		}

		@Override
		public void nativeKeyReleased(NativeKeyEvent nativeEvent) {
			// The list is read only after the work moves to the FX thread. It is then split by
			// status exactly as the button handler does, and only for key code 61.
			Platform.runLater(()->{
				if (nativeEvent.getKeyCode()==61){
					List<ObTopSpeedInstruction> exeList = null;
					List<ObTopSpeedInstruction> cancelList = null;
					synchronized(model.getList().getList()) {
						exeList = model.getList().getList().stream()
								.filter(item->"1".equals(item.getExeStatus()))
								.collect(Collectors.toList());
						cancelList = model.getList().getList().stream()
								.filter(item->"3".equals(item.getExeStatus()))
								.collect(Collectors.toList());
					}
					hotkeyExe(exeList,cancelList);
				}
			});
		}

		@Override
		public void nativeKeyPressed(NativeKeyEvent nativeEvent) {
		}
	};
}

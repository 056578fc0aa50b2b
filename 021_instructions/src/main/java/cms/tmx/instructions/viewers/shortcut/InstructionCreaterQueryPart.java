/*
 * Shows instructions in a JavaFX table, filtered by account, side, status, price type and
 * security-code search text, with totals labels and per-instruction action buttons. Changes to the
 * base model's list fire lstnModel, which copies the list while holding its monitor, rebuilds the
 * full list (mxList) and the unfinished-only list (mxUnList) through the predicate pd, recomputes
 * totals and refreshes the table. Filter combos fire lstnSearch, which re-filters both lists the
 * same way without rebuilding them. The unfinished check box swaps which of the two lists the
 * table shows. initialize registers the search field and a part-selection listener with the
 * shortcut model, and close and finalize remove them.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.InstructionShortcutModel;
import cms.tmx.query.current.views.InstructShortDialog;
import cms.tmx.query.current.views.InstructionQueryPart;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionCreaterQueryPart extends InstructionQueryPart {
	@FXML
	private HBox hboxOperate;
	@FXML
	private CheckBox checkUnfinished;
	@FXML
	protected TableView<Instruction> tableInstruction;
	@Inject
	private InstructionShortcutModel shortModel;
	@FXML
	protected TableColumn<Instruction, String> colCreater;
	@FXML
	protected TableColumn<Instruction, String> colLeavesAmt;
	@FXML
	protected TableColumn<Instruction, String> colUnit;
	@FXML
	protected TableColumn<Instruction, String> colAuthorizer;
	@FXML
	protected TableColumn<Instruction, String> colLastCaller;
	@FXML
	protected TableColumn<Instruction, Number> colAvailOrdQty;
	@FXML
	protected TableColumn<Instruction, Number> colCumQty;
	@FXML
	protected TableColumn<Instruction, Number> colOrdQty;
	@FXML
	protected TableColumn<Instruction, Number> colOrdAvg;
	@FXML
	protected TableColumn<Instruction, Number> colOrdAmt;
	@FXML
	protected TableColumn<Instruction, Number> colAvailOrdAmt;
	@FXML
	protected TableColumn<Instruction, Number> colAvailOrdNum;
	@FXML
	protected TableColumn<Instruction, MxNode> colOrdStatus;
	@FXML
	protected TableColumn<Instruction, String> colLeaveMessages;
	@FXML
	private ComboBox<String> cmbAccnt;
	@FXML
	private ComboBox<String> cmbSide;
	@FXML
	private ComboBox<String> cmbStatus;
	@FXML
	private ComboBox<String> cmbPriceTypes;
	@FXML
	protected TableColumn<Instruction, Number> colNewPrice;
	@FXML
	protected Label lbOrderQty;
	@FXML
	protected Label lbOrderAmt;
	@FXML
	protected Label lbInstQty;
	@FXML
	protected Label lbInstAmt;
	@FXML
	protected Label lbCumQty;
	@FXML
	protected Label lbCumAmt;
	@FXML
	protected Label lbAvailOrdQty;
	@FXML
	protected Label lbAvailOrdAmt;
	@FXML
	protected Label lbNum;
	@Inject
	private IFundAccountService fundService;
	@Inject
	private IDictMap dictMap;
	/**
	 * Sentinel first item in every filter combo; premise treats it as "no filter" for that combo.
	 */
	private static final String ALL = "全部";
	/**
	 * Set in initialize from the rights check for this view's update control; getActions only
	 * offers the modify action (id 999) when it is true.
	 */
	private boolean auth = false;
	/**
	 * Holds only instructions whose raw status is not in FINISHED; the table shows it while
	 * checkUnfinished is selected.
	 */
	protected MxList<Instruction> mxUnList = new MxList<>();
	/**
	 * Raw status codes counted as finished; instructions with any of them are left out of mxUnList
	 * in both lstnModel and lstnSearch.
	 */
	private static final List<String> FINISHED = Arrays.asList("6", "7", "4", "59", "60", "61");

	/**
	 * Unregisters the search field from the shortcut model before the base class finalizes.
	 */
	@Override
	public void finalize() {
		shortModel.removeSearch(searchText);
		super.finalize();
	}

	/**
	 * Undoes what initialize registered on the shortcut model, so that model no longer holds this
	 * view's search field or part listener.
	 */
	@Override
	@PreDestroy
	protected void close() {
		super.close();
		shortModel.removeSearch(searchText);
		shortModel.selectedPartProperty().removeListener(lstnPart);
	}

	@Override
	@FXML
	public void initialize() {
		// Registers the search field with the shortcut model; close and finalize remove it again.
		shortModel.addSearch(searchText);
		super.initialize();
		shortModel.selectedPartProperty().addListener(lstnPart);
		initKeyPressHandler();
		// A single one-second run of the timeline requests focus on the table once, after the view
		// has had time to appear.
		timeline.setCycleCount(1);
		timeline.setAutoReverse(false);
		timeline.play();
		checkUnfinished();

		// Account items have the form investId + "__" + accountName; premise splits on "__" and
		// matches on the investId part only.
		ObservableList<String> listAccnt = FxUtils.newArrayList();
		listAccnt.add(ALL);
		fundService.getAllFundAccountList().forEach(fund -> {
			listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
		});
		cmbAccnt.setItems(listAccnt);
		cmbAccnt.getSelectionModel().select(ALL);
		// Every filter combo change reruns lstnSearch directly; it is passed null because the
		// listener never reads its argument.
		cmbAccnt.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			lstnSearch.invalidated(null);
		});

		cmbSide.getItems().addAll(ALL, "买入", "卖出", "正回购", "逆回购");
		cmbSide.getSelectionModel().select(ALL);
		cmbSide.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			lstnSearch.invalidated(null);
		});

		cmbStatus.getItems().addAll(ALL, "执行完成", "执行中", "已撤销");
		cmbStatus.getSelectionModel().select(ALL);
		cmbStatus.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			lstnSearch.invalidated(null);
		});

		cmbPriceTypes.getItems().addAll(ALL, "限价", "不限");
		cmbPriceTypes.getSelectionModel().select(ALL);
		cmbPriceTypes.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			lstnSearch.invalidated(null);
		});

		// The control id for the rights check is chosen from the grandparent node's id; any other
		// id leaves controlId empty.
		String id = p.getParent().getParent().getId().toUpperCase();
		String controlId = "";
		if ("CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCTION-CREATER-QUERY-ZY".equals(id)) {
			controlId = "cms.tmx.instructions.part.regular.instruction.creater.query.zy_update";
		} else if ("CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCTION-CREATER-QUERY".equals(id)) {
			controlId = "cms.tmx.instructions.part.regular.instruction.creater.query_update";
		}
		auth = rightsModel.registerCheck(controlId);
	}

	/**
	 * Only swaps the table's item list when the box is toggled; the list shown before the first
	 * toggle is whatever the table already holds.
	 */
	private void checkUnfinished() {
		checkUnfinished.selectedProperty().addListener((ob, oldVal, newVal) -> {
			if (newVal) {
				tableInstruction.setItems(mxUnList.getList());
			} else {
				tableInstruction.setItems(mxList.getList());
			}
		});
	}

	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	@Override
	protected InvalidationListener getLstnSearch() {
		return lstnSearch;
	}

	/**
	 * Writes each instruction's available order number and amount back through their setters from
	 * their own getters; the loop returns at the first instruction that is not type "2" with order
	 * type 50.
	 */
	private void update(MxList<Instruction> mxList) {
		for (Instruction inst : mxList.getList()) {
			inst.setAvailOrderNum(inst.getAvailOrderNum());
			inst.setAvailOrderAmt(inst.getAvailOrderAmt());
			if (!"2".equals(inst.getType().getRaw()) || 50 != inst.getOrderAdvice().getOrdType()) {
				return;
			}
			inst.getCumQty();
			if ("XSHG".equals(inst.getMarket()) && "BOND".equals(inst.getSecurityType())) {
			}
		}
	}
	
	/**
	 * Filters are checked in order: instructions with descId 8 are always rejected, then account,
	 * side, status and price type. A null account selection accepts the row without checking the
	 * rest. Example: account "A1__Fund" gives split[0] "A1", so a row passes if its investId
	 * contains "A1".
	 */
	@Override
	public boolean premise(Instruction order) {
		if (order.getDescId() == 8) {
			return false;
		}

		String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
		if (accntNow == null) {
			return true;
		}
		String[] split = accntNow.split("__");
		String sideNow = cmbSide.getSelectionModel().getSelectedItem();
		if (!ALL.equals(accntNow) && !order.getInvestId().contains(split[0])) {
			return false;
		}
		if (!ALL.equals(sideNow) && !order.getSide().contains(sideNow)) {
			return false;
		}

		String status = cmbStatus.getSelectionModel().getSelectedItem();
		// Any status filter other than ALL admits only type "2" instructions, then matches the
		// status text as a substring.
		if (!ALL.equals(status)) {
			if (!"2".equals(order.getType().getRaw())) {
				return false;
			}
			if (!order.getStatus().getValue().contains(status)) {
				return false;
			}
		}

		String priceTypes = cmbPriceTypes.getSelectionModel().getSelectedItem();
		// Price-type filter: "限价" keeps type-"2" rows with order type 50 and price limit not 3;
		// "不限" keeps those with price limit 3 or an order type other than 50. Example: order type
		// 50, price limit 3 is rejected by the first and kept by the second.
		if (!ALL.equals(priceTypes)) {
			if (!"2".equals(order.getType().getRaw())) {
				return false;
			}
			if ("限价".equals(priceTypes)
					&& (order.getOrderAdvice().getPriceLimit() == 3 || !"50".equals(order.getOrderAdvice().getOrdType() + ""))) {
				return false;
			}
			if ("不限".equals(priceTypes)
					&& order.getOrderAdvice().getPriceLimit() != 3 && "50".equals(order.getOrderAdvice().getOrdType() + "")) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	protected void createTable() {
		// Base columns are set up first; this view then binds its own columns and removes the
		// selection and ratio columns the base adds.
		super.createTable();
		colCreater.setCellValueFactory(cellData -> cellData.getValue().creatorNameProperty());
		colLeavesAmt.setCellValueFactory(cellData -> cellData.getValue().leavesAmtProperty());

		colAvailOrdQty.setCellValueFactory(cellData -> cellData.getValue().availOrderQtyProperty());
		// Counts use NumberTableCell, amounts and prices use PriceCell (scale from the security's
		// reference item), and averages use AvgCell.
		colAvailOrdQty.setCellFactory(column -> new NumberTableCell());
		colOrdAvg.setCellValueFactory(cellData -> cellData.getValue().getResource().orderAvgProperty());
		colOrdAvg.setCellFactory(column -> new AvgCell());
		colOrdAmt.setCellValueFactory(cellData -> cellData.getValue().getResource().orderAmtProperty());
		colOrdAmt.setCellFactory(column -> new PriceCell());
		colNewPrice.setCellValueFactory(cellData -> cellData.getValue().nowPriceProperty());
		colNewPrice.setCellFactory(column -> new PriceCell());
		colOrdStatus.setCellValueFactory(cellData -> cellData.getValue().getResource().ordStatusProperty());

		colAvailOrdAmt.setCellValueFactory(cellData -> cellData.getValue().availOrderAmtProperty());
		colAvailOrdAmt.setCellFactory(column -> new PriceCell());
		colAvailOrdNum.setCellValueFactory(cellData -> cellData.getValue().availOrderNumProperty());
		colAvailOrdNum.setCellFactory(column -> new NumberTableCell());
		colAvgPx.setCellFactory(column -> new AvgCell());
		// A second setCellFactory replaces the first, so colAvgPx ends up with
		// ZeroDoubleTableCell.
		colAvgPx.setCellFactory(column -> new ZeroDoubleTableCell());

		colCumQty.setCellValueFactory(cellData -> cellData.getValue().cumQtyProperty());
		colCumQty.setCellFactory(column -> new NumberTableCell());
		colOrdQty.setCellValueFactory(cellData -> cellData.getValue().getResource().orderQtyProperty());
		colOrdQty.setCellFactory(column -> new NumCell());
		colUnit.setCellValueFactory(cellData -> cellData.getValue().unitProperty());

		colAuthorizer.setCellValueFactory(cellData -> cellData.getValue().authorizersProperty());
		colAuthorizer.setCellFactory(column -> new InstructionCreaterQueryPartAuthorizerCell(this));

		colLastCaller.setCellValueFactory(cellData -> cellData.getValue().lastCallerProperty());
		colLeaveMessages.setCellValueFactory(cellData -> cellData.getValue().leaveMessagesProperty());

		tableInstruction.getColumns().remove(colSelected);
		tableInstruction.getColumns().remove(colOrdRatio);
		// The action list is read while holding the instruction's lock, so the loop sees a
		// consistent list against other code that changes it under the same lock.
		tableInstruction.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super Instruction>) (ob, oldV, newV) -> {
			Instruction inst = Instruction.class.cast(newV);
			if (inst != null) {
				inst.getLock().lock();
				try {
					List<ActionInfo> actions = inst.getTransferInfo().getActionInfoList();
					for (ActionInfo actionInfo : actions) {
						if (actionInfo.getActionId().intValue() == MxDict.WORKFLOW_REVIEW) {
						}
					}
				} finally {
					inst.getLock().unlock();
				}
			}
		});
	}

	public void onVisit() {
		model.setShortcutVisible(true);
	}

	/**
	 * Rows must pass premise and contain the trimmed search text in their security code; empty
	 * text matches every code. extend is still called, but a row reaching it is accepted either
	 * way.
	 */
	protected Predicate<Instruction> pd = en -> {

		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}
		if (!en.getSecurityCode().contains(text)) {
			return false;
		}
		if (extend(en)) {

			return true;
		}
		return true;
	};

	/**
	 * Runs on the FX thread. The model list is copied inside a block synchronized on it, so
	 * writers that lock the same list cannot change it mid-copy; the copies then feed mxList and
	 * mxUnList. Totals come from mxList, the full list, even when the unfinished list is on
	 * screen.
	 */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {

		List<Instruction> newList = Collections.synchronizedList(new ArrayList<>());
		List<Instruction> unList = Collections.synchronizedList(new ArrayList<>());

		synchronized (model.getList().getList()) {
			newList.addAll(model.getList().getList());
			unList.addAll(model.getList().getList().filtered(each -> !FINISHED.contains(each.getStatus().getRaw())));
		}
		mxList.update(newList, pd);
		mxUnList.update(unList, pd);

		update(mxList);
		update(mxUnList);

		sumNum(mxList);

		handleCheckBox();

		tableInstruction.refresh();
		tableInstruction.sort();
	});

	/**
	 * Same flow as lstnModel, but it re-filters the existing lists with the current pd instead of
	 * replacing them, and does not call handleCheckBox.
	 */
	private InvalidationListener lstnSearch = ob -> Platform.runLater(() -> {

		synchronized (model.getList().getList()) {
			mxList.filter(model.getList().getList(), pd);
			mxUnList.filter(model.getList().getList().filtered(each -> !FINISHED.contains(each.getStatus().getRaw())), pd);
		}

		update(mxList);
		update(mxUnList);
		sumNum(mxList);

		tableInstruction.refresh();
		tableInstruction.sort();
	});

	public ChangeListener<? super Boolean> getLstnCheckbox() {
		return lstnCheckbox;
	}

	/**
	 * Select-all handler: rows that allow cancel selection take the new check state and are marked
	 * as manually selected; every other row is forced to unselected. It holds the list's monitor
	 * while iterating.
	 */
	private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> {
				if (e.isCancelSelected()) {
					e.setSelected(now);
					e.setCancelManualSelected(true);
				} else {
					e.setSelected(false);
				}
			});
		}
	};

	/**
	 * Alerts only when nothing is selected and the table has focus; it still returns null in that
	 * case.
	 */
	@FXML
	private Instruction getSelectedItem() {
		Instruction inst = tableInstruction.getSelectionModel().getSelectedItem();
		if (inst == null && tableInstruction.isFocused()) {
			alert.alert(Alert.AlertType.INFORMATION, "请选择指令！");
		}
		return inst;
	}

	protected void showDetail(Instruction instruction) {
		selectRow(instruction);
		// Basket items are loaded before the dialog is built, and only for basket instructions
		// that carry basket order advice.
		if (isBasket(instruction) && instruction.getBasketOrderAdvice() != null) {
			queryBasketItems(instruction);
		}
		InstructShortDialog shortDialog = of.create(InstructShortDialog.class);
		shortDialog.setInstruction(instruction);
		shortDialog.setType(1);
		shortDialog.setShowCancel(true);
		shortDialog.setSelectedTabOrder(true);
		MxDialog dialog = df.create(shortDialog, "指令详情" + instruction.getId());
		// The close button is hidden, so the dialog is closed by other means.
		dialog.getButton(ButtonType.CLOSE).setVisible(false);
		dialog.launch();
	}

	protected List<Button> getActions(Instruction instruction) {
		// With no transfer info the method returns an empty list.
		List<Button> actions = new ArrayList<>();
		if(instruction.getTransferInfo() != null) {
			ArrayList<ActionInfo> actionInfos = new ArrayList<>();
			instruction.getLock().lock();
			try {
				// Actions are copied under the instruction's lock so buttons are built from a
				// snapshot outside the lock.
				actionInfos.addAll(instruction.getTransferInfo().getActionInfoList());
			} finally {
				instruction.getLock().unlock();
			}
		
		for (ActionInfo action : actionInfos) {
			Button btn = new Button(action.getActionName());
			btn.setMinWidth(100);
			btn.getStyleClass().add("btnOperation");
			// Each known action id gets its handler; ids without a case reach default and get no
			// button.
			switch (action.getActionId()) {
			case 2:
			case 3:
				btn.setOnAction(event -> audit(instruction, action.getActionId()));
				break;
			// 审核驳回
			case 4:
				btn.setOnAction(event -> reject(instruction, action.getActionId()));
				break;
			case 5:
				btn.setOnAction(event -> entrust(instruction, action.getActionId()));
				break;
			case 6:
				btn.setOnAction(event -> cancel(instruction, action.getActionId()));
				break;
			case 8:
				btn.setOnAction(event -> tradeCancel(instruction, action.getActionId()));
				break;
			case 9:
				btn.setOnAction(event -> tradeExecute(instruction, action.getActionId()));
				break;
			case 10:
				btn.setOnAction(event -> reviewed(instruction, action.getActionId()));
				break;
			case 13:
				btn.setOnAction(event -> applyCancel(instruction, action.getActionId()));
				break;
			case 14:
				btn.setOnAction(event -> approveCancel(instruction, action.getActionId()));
				break;
			case 22:
				btn.setOnAction(event -> orderCancel(instruction, action.getActionId()));
				break;
			case 999:
				// Modify (999) needs the update right, descId 3 and type "2". For order type 50
				// the handler is attached only for price limits 1, 2 or 4; for order type 49 only
				// when the market price limit is "SH1".
				if (!auth || instruction.getDescId() != 3||!instruction.getType().getRaw().equals("2")) {
					continue;
				}
				if (50 == instruction.getOrderAdvice().getOrdType()) {
					switch (instruction.getOrderAdvice().getPriceLimit()) {
					case 1:
					case 2:
					case 4:
						btn.setOnAction(event -> updateInst(instruction));
						break;
					}
					break;
				}
				if (49 == instruction.getOrderAdvice().getOrdType() && "SH1".equals(instruction.getOrderAdvice().getMarketPriceLimit())) {
					btn.setOnAction(event -> updateInst(instruction));
				}
				break;
			default:
				continue;
			}
			// Action 22 buttons are dropped unless cancelAllOrder is set.
			if (!cancelAllOrder && 22 == action.getActionId()) {
				continue;
			}
			actions.add(btn);
		}
		return actions;
	}
		return actions;
	}

	private void updateInst(Instruction inst) {
		UpdateInstDialog updateDialog = of.create(UpdateInstDialog.class);
		updateDialog.setInstruction(inst);
		MxDialog dialog = df.create(updateDialog, "指令修改");
		dialog.launch();
	}

	private void initKeyPressHandler() {
		searchText.setOnKeyPressed(event -> {
			// Because && binds tighter than ||, this is true for any Tab or Down press, with or
			// without Shift. runLater moves focus after the key event has been handled.
			if (event.isShiftDown() && KeyCode.TAB == event.getCode() || KeyCode.DOWN == event.getCode() || KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> tableInstruction.requestFocus());
			}
		});

		tableInstruction.setOnKeyPressed(event -> {
			if (KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});

		// Gaining focus selects the first row when nothing is selected and the table has rows, so
		// keyboard navigation starts from a row.
		tableInstruction.focusedProperty().addListener((ob, old, now) -> {
			if (now && tableInstruction.getSelectionModel().getSelectedItem() == null && !tableInstruction.getItems().isEmpty()) {
				tableInstruction.getSelectionModel().select(0);
			}
		});

	}

	@FXML
	public void exportExcel() {
		// Any export failure is logged and shown to the user in an error alert instead of being
		// thrown.
		try {
			ExcelUtils.writeOneOrTwoHeadExcel(tableInstruction, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	public void copy() {
		// Copies the table's contents, including its two header rows, starting from row 0 and
		// column 0.
		TableUtils.copyContentWithTwoHead(tableInstruction, 0, 0);
	}

	/**
	 * Focuses the table only when the shortcut model selects the instruction query part; other
	 * part ids are ignored.
	 */
	private InvalidationListener lstnPart = ob -> {
		String partId = shortModel.getSelectedPart();
		if (!"cms.tmx.instructions.part.shortcut.instruct.query".equals(partId)) {
			return;
		}
		Platform.runLater(() -> tableInstruction.requestFocus());
	};

	private Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000.0), e -> {
		tableInstruction.requestFocus();
	}));

	/**
	 * Renders an amount with the security's reference scale, defaulting to 3. SHSC and SZSC
	 * markets look up the reference item with security type + market as the type key. Zero shows
	 * as blank.
	 */
	protected class PriceCell extends DoubleTableCell<Instruction> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				Instruction posi = Instruction.class.cast(getTableRow().getItem());
				RefItem refItem = new RefItem();
				if ("SHSC".equals(posi.getMarket()) || "SZSC".equals(posi.getMarket())) {
					refItem = refMng.getItem(posi.getSecurityType() + posi.getMarket(), posi.getMarket(), posi.getSecurityCode());
				} else {
					refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				}
				if (refItem != null) {
					scale = refItem.getScale();
				}
				if (item.doubleValue() == 0) {
					setText(null);
				} else {
					setText(StringUtils.toStr(item.doubleValue(), scale));
				}

			}
		}
	}

	/**
	 * Shows the average with four decimals whatever the reference scale; zero shows as blank.
	 */
	protected class AvgCell extends DoubleTableCell<Instruction> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				Instruction posi = Instruction.class.cast(getTableRow().getItem());
				RefItem refItem = new RefItem();
				if ("SHSC".equals(posi.getMarket()) || "SZSC".equals(posi.getMarket())) {
					refItem = refMng.getItem(posi.getSecurityType() + posi.getMarket(), posi.getMarket(), posi.getSecurityCode());
				} else {
					refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				}
				if (refItem != null) {
					scale = refItem.getScale();
				}
				if (item.doubleValue() == 0) {
					setText(null);
				} else {
					setText(StringUtils.toStr(item.doubleValue(), 4));
				}

			}
		}
	}

	/**
	 * Shows the value as a whole number with no decimals; zero shows as blank.
	 */
	protected class NumCell extends DoubleTableCell<Instruction> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				Instruction posi = Instruction.class.cast(getTableRow().getItem());
				RefItem refItem = new RefItem();
				if ("SHSC".equals(posi.getMarket()) || "SZSC".equals(posi.getMarket())) {
					refItem = refMng.getItem(posi.getSecurityType() + posi.getMarket(), posi.getMarket(), posi.getSecurityCode());
				} else {
					refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				}
				if (refItem != null) {
					scale = refItem.getScale();
				}
				if (item.intValue() == 0) {
					setText(null);
				} else {
					setText(StringUtils.toStr(item.intValue(), 0));
				}

			}
		}
	}

	/**
	 * Sums over the given list, so the labels reflect whatever rows passed the current filters.
	 * Amounts are shown with two decimals and quantities through the default toThousands format;
	 * lbNum shows the row count.
	 */
	private void sumNum(MxList<Instruction> mxList) {
		double orderAmt = 0;
		double orderQty = 0;
		double instQty = 0;
		double instAmt = 0;
		double cumQty = 0;
		double cumAmt = 0;
		double availOrdQty = 0;
		double availOrdAmt = 0;
		for (Instruction inst : mxList.getList()) {
			availOrdAmt += inst.getAvailOrderAmt();
			availOrdQty += inst.getAvailOrderNum();
			orderAmt += inst.getResource().getOrderAmt();
			orderQty += inst.getResource().getOrderQty();
			instAmt += inst.getOrderAmount();
			instQty += inst.getTotalExpectationQty();
			cumQty += inst.getCumQty();
			cumAmt += inst.getResource().getTradeAmount();
		}
		lbAvailOrdAmt.setText(StringUtils.toThousands(availOrdAmt, 2));
		lbAvailOrdQty.setText(StringUtils.toThousands(availOrdQty));
		lbOrderAmt.setText(StringUtils.toThousands(orderAmt, 2));
		lbOrderQty.setText(StringUtils.toThousands(orderQty));
		lbInstAmt.setText(StringUtils.toThousands(instAmt, 2));
		lbInstQty.setText(StringUtils.toThousands(instQty));
		lbCumQty.setText(StringUtils.toThousands(cumQty));
		lbCumAmt.setText(StringUtils.toThousands(cumAmt, 2));
		lbNum.setText(StringUtils.toThousands(mxList.getList().size()));
	}

	/**
	 * Check box cell whose table row carries the "mselected" pseudo-class while its box is
	 * checked. The box is disabled for instructions that cannot be cancelled, and a click on it
	 * marks the row's instruction as manually selected.
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<Instruction, Boolean> {
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");// pseudo-class
		private CheckBox checkbox;

		public MxCheckBoxTableCellIns() {
		}

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				Class<?> cls = getClass();
				try {
					// CheckBoxTableCell keeps its check box in a private field, read here by
					// reflection; getSuperclass is CheckBoxTableCell because this class extends it
					// directly.
					Field field = cls.getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					// The listener and the click handler are added once per check box, not on every update
					// of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<? super Boolean>) (ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
					if (getTableRow() != null && getTableRow().getItem() != null) {
						if (checkbox.getProperties().putIfAbsent("mselectedClick", Boolean.TRUE) == null) {
							checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
								if (getTableRow() != null && getTableRow().getItem() != null) {
									Instruction inst = Instruction.class.cast(getTableRow().getItem());
									inst.setCancelManualSelected(true);
								}
							});
						}
						Instruction ins = Instruction.class.cast(getTableRow().getItem());
						// bind replaces any earlier binding, so a reused cell follows the
						// canCancel of the row it shows now.
						disableProperty().bind(ins.canCancelProperty().not());
						getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Empty cells clear text and graphic so no stale check box stays visible.
				setText(null);
				setGraphic(null);
			}
		}
	}
}

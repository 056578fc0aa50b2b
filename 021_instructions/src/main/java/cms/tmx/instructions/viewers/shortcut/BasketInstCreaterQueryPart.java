/*
 * JavaFX controller for a query view of basket-type instructions: an upper table lists
 * instructions and a lower table lists the per-security executions of the selected one. Model
 * change events copy the model's list and filter it through premise, which keeps six instruction
 * type codes and the accounts checked in the account check-combo. Selecting a row runs
 * refreshOrder, which queries the execution model and fills relative weights from the
 * instruction's advice before updating the lower table. Totals for both tables are written into
 * summary labels on the FX thread, and the shared lists are read inside synchronized blocks on the
 * lists themselves.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.InstructExecModel;
import cms.tmx.query.current.views.InstructionQueryPart;
import cms.tmx.query.history.views.InstructionSideCell;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

public class BasketInstCreaterQueryPart extends InstructionQueryPart {

	@FXML
	private HBox hboxOperate;
	@FXML
	private CheckBox checkUnfinished;

	@FXML
	protected TableView<Instruction> tableBasketInstruction;
	@FXML
	protected TableColumn<Instruction, String> colInsId;
	@FXML
	protected TableColumn<Instruction, String> colBelongTo;
	@FXML
	protected TableColumn<Instruction, MxNode> colInsStatus;
	@FXML
	protected TableColumn<Instruction, Number> colInsProgress;
	@FXML
	protected TableColumn<Instruction, String> colInsBeginTime;
	@FXML
	protected TableColumn<Instruction, String> colInsEndTime;
	@FXML
	protected TableColumn<Instruction, String> colInsObj;
	@FXML
	protected TableColumn<Instruction, Number> colQty;
	@FXML
	protected TableColumn<Instruction, Number> colCumAmount;
	@FXML
	protected TableColumn<Instruction, String> colSide;
	@FXML
	protected TableColumn<Instruction, String> colInsInfo;
	@FXML
	protected TableColumn<Instruction, String> colExpiredDate;
	@FXML
	protected TableColumn<Instruction, Number> colOrderAmount;
	@FXML
	protected TableColumn<Instruction, String> colUnit;
	@FXML
	protected TableColumn<Instruction, Number> colCumQty;
	@FXML
	protected TableColumn<Instruction, Number> colOrdQty;
	@FXML
	protected TableColumn<Instruction, Number> colOrdAmt;
	@FXML
	private CheckComboBox ccmbAccnt;
	@FXML
	protected TableView<InstructionExec> tableOrder;
	@FXML
	protected TableColumn<InstructionExec, String> colInstId;
	@FXML
	protected TableColumn<InstructionExec, String> colSecId;
	@FXML
	protected TableColumn<InstructionExec, Number> colRate;
	@FXML
	protected TableColumn<InstructionExec, Number> colInstAmt;
	@FXML
	protected TableColumn<InstructionExec, Number> colInstQty;
	@FXML
	protected TableColumn<InstructionExec, Number> colExecQty;
	@FXML
	protected TableColumn<InstructionExec, Number> colFroQty;
	@FXML
	protected TableColumn<InstructionExec, Number> colOrderQty;
	@FXML
	protected TableColumn<InstructionExec, Number> colDealQty;
	@FXML
	protected TableColumn<InstructionExec, Number> colDealAmt;
	@FXML
	protected TableColumn<InstructionExec, Number> colCumRate;
	@FXML
	protected TableColumn<InstructionExec, Number> colRelativeWeight;

	@FXML
	protected Label lbOrderAmt;
	@FXML
	protected Label lbInstAmt;
	@FXML
	protected Label lbCumAmt;
	@FXML
	protected Label lbNum;

	@FXML
	protected Label lbOrdOrderQty;
	@FXML
	protected Label lbOrdInstQty;
	@FXML
	protected Label lbOrdCumQty;
	@FXML
	protected Label lbOrdCumAmt;
	@FXML
	protected Label lbOrdNum;
	@FXML
	protected Label lbRate;
	@FXML
	protected Label lbCumRate;
	@FXML
	private Label lbAccnt;

	private Instruction selectedItem;

	@Inject
	private IFundAccountService fundService;
	@Inject
	private InstructExecModel executionModel;

	/**
	 * Filled with every check-combo label, the ALL entry included, when the account combo is
	 * built.
	 */
	List<String> listAccId = FxUtils.newList();
	private MxList<InstructionExec> execuMxList = new MxList<InstructionExec>();

	/**
	 * Label of the check-combo entry at index 0; while it is checked, premise accepts every
	 * account.
	 */
	private static final String ALL = "全部";

	/**
	 * Raw status codes that the "unfinished" filter hides from the instruction table.
	 */
	private static final List<String> FINISHED = Arrays.asList("6", "7", "4", "59", "60", "61");

	/**
	 * Re-entrancy guard for the check-combo listeners, false until initCheckCmbBox ends. A
	 * listener acts only while it is true and clears it while changing other items' checks, so the
	 * listeners fired by those changes do nothing.
	 */
	boolean ccmbfalg = false;

	@Override
	@PreDestroy
	protected void close() {
		super.close();
		// Detaches the listener that reloads the lower table on each new selection in the
		// instruction table.
		tableBasketInstruction.getSelectionModel().selectedItemProperty().removeListener(lstnInstModel);
	}
	
	@Override
	public void finalize() {
        super.finalize();
	}

	/**
	 * refresh and refreshOrder run a second time after listener() has attached lstnModel to the
	 * model's changed property and the selection listener to the table.
	 */
	@Override
	@FXML
	public void initialize() {
		tableBasketInstruction.getSelectionModel().clearSelection();
		refresh();
		refreshOrder();

		createTable();
		createInstExecTable();
		onFocus();
		checkUnfinished();
		initCheckCmbBox();
		listener();
		refresh();
		refreshOrder();
	}

	/**
	 * Builds one entry per fund account as investId + "__" + accountName after the ALL entry;
	 * premise later splits on that separator. The initial checkAll calls run while ccmbfalg is
	 * still false, so the per-item listeners ignore them.
	 */
	private void initCheckCmbBox() {
		ObservableList<String> listAccnt = FxUtils.newArrayList();
		listAccnt.add(ALL);
		fundService.getAllFundAccountList()
				.forEach(fund -> listAccnt.add(new StringBuilder().append(fund.getInvestId()).append("__")
						.append(fund.getAccountName()).toString()));
		ccmbAccnt.getItems().addAll(listAccnt);
		ccmbAccnt.getCheckModel().checkAll();
		listAccId.addAll(listAccnt);
		// Starts at 1 to skip the ALL entry, which gets its own listener below.
		for (int i = 1; i < listAccnt.size(); i++) {
			ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (ccmbfalg) {
					ccmbfalg = false;
					// Unchecking any account while ALL is checked also unchecks ALL.
					if ((!now) && ccmbAccnt.getItemBooleanProperty(0).get()) {
						ccmbAccnt.getItemBooleanProperty(0).set(false);
					}
					// With ALL plus three accounts there are four items; once the third account is
					// checked, three are checked and 4 - 3 = 1, so the only unchecked item is ALL
					// and it is checked too.
					if (now && (ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1)) {
						ccmbAccnt.getItemBooleanProperty(0).set(true);
					}
					// Reruns the filter after the change.
					lstnSearch.invalidated(null);
					ccmbfalg = true;
				}

			});
		}
		// checkBoxChange全部
		ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			// ALL drives every other item: checking it checks all and unchecking it clears all.
			// The guard keeps those bulk changes from firing the per-item logic.
			if (now == null)
				return;
			if (ccmbfalg) {
				ccmbfalg = false;
				if (now) {
					ccmbAccnt.getCheckModel().checkAll();
				} else {
					ccmbAccnt.getCheckModel().clearChecks();
				}
				lstnSearch.invalidated(null);
				ccmbfalg = true;
			}
		});
		// CheckCmboxItems改变
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			// Label text drops the brackets from the list's toString, e.g. [a__x, b__y] becomes
			// "a__x, b__y"; when ALL is checked the label shows just ALL.
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
			String accStr = ALL;
			if (!listItem.contains(ALL)) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			refresh();
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
		});
		ccmbAccnt.getCheckModel().checkAll();
		lstnSearch.invalidated(null);
		ccmbfalg = true;
	}

	/**
	 * Swaps the table's items rather than filtering mxList, so clearing the box restores the full
	 * list.
	 */
	private void checkUnfinished() {
		checkUnfinished.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldVal, newVal) -> {
			if (newVal) {
				SortedList<Instruction> unfinished = mxList.getList()
						.filtered(inst -> !FINISHED.contains(inst.statusProperty().getValue().getRaw())).sorted();
				// Binding the comparator lets column-header sorting reorder the sorted view.
				unfinished.comparatorProperty().bind(tableBasketInstruction.comparatorProperty());
				tableBasketInstruction.setItems(unfinished);
			} else {
				tableBasketInstruction.setItems(mxList.getList());
			}
		});
	}

	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	/**
	 * Reloads the lower table for the current selection. The model is pointed at the instruction,
	 * its advice details are queried, and its executions are copied. Relative weights are then
	 * attached from the advice before the list is published.
	 */
	@FXML
	public void refreshOrder() {

		selectedItem = tableBasketInstruction.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			executionModel.setInstruction(selectedItem, 1);
			queryItems(selectedItem);

			// Copied while holding the execution model's list lock so later changes to that list
			// don't affect this pass.
			List<InstructionExec> execList = Collections.synchronizedList(new ArrayList<InstructionExec>());

			try {
				// A failed query is only logged; the method goes on with whatever the model's list
				// holds.
				executionModel.fullQuery();
			} catch (MException e) {
				logger.error("查询篮子指令成分股失败： " + e.getMessage(), e);
			}
			synchronized (executionModel.getList()) {
				execList.addAll(executionModel.getList());
			}

			// Keyed by security id; if two executions share an id, the later one wins, so only it
			// gets a weight in the 16/17 branch.
			Map<String, InstructionExec> execMap = new HashMap<>();
			for (InstructionExec instructionExec : execList) {
				execMap.put(instructionExec.getSecId(), instructionExec);
			}

			// Type codes 16 and 17 take weights from the adjust-position advice, matched by item
			// code through the map. Every other type matches the basket order advice by security
			// id, where the first matching advice entry supplies the weight.
			if (("16".equals(selectedItem.getType().getRaw())) || ("17".equals(selectedItem.getType().getRaw()))) {
				List<BasketAlgoItem> itemList = selectedItem.getAdjustPosAdvice().getItems();
				for (BasketAlgoItem basketAlgoItem : itemList) {
					if (execMap.containsKey(basketAlgoItem.getCode())) {
						execMap.get(basketAlgoItem.getCode()).setRelativeWeight(basketAlgoItem.getDestWeight());
					}
				}
			} else {
				List<BasketSecurityInst> itemList = selectedItem.getBasketOrderAdvice().getItemList();
				for (InstructionExec instructionExec : execList) {
					for (BasketSecurityInst basketSecurityInst : itemList) {
						if (basketSecurityInst.getSecurityId().equals(instructionExec.getSecId())) {
							instructionExec.setRelativeWeight(basketSecurityInst.getRelativeWeight());
							break;
						}
					}
				}
			}

			execuMxList.update(execList);
			// Totals and table redraw are posted to the FX application thread.
			Platform.runLater(() -> {
				sumOrdNum(execuMxList);
				tableOrder.refresh();
				tableOrder.sort();
			});
		} else {
			execuMxList.clear();

			Platform.runLater(() -> {
				sumOrdNum(execuMxList);
				tableOrder.refresh();
				tableOrder.sort();
			});
		}
	}

	/**
	 * Errors are both alerted and logged, and both run on the FX thread through runLater.
	 */
	protected void queryItems(Instruction instruction) {
		try {
			if (("17".equals(instruction.getType().getRaw())) || "16".equals(instruction.getType().getRaw())) {
				model.queryAdjItems(instruction);
			} else {
				model.queryBasketItems(instruction);
			}
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, new StringBuilder().append("查询篮子指令资源详细信息失败：").append(e.getMessage()).toString());
				logger.error(new StringBuilder().append("查询篮子指令资源详细信息失败：").append(e.getMessage()).toString(), e);
			});
		}
	}

	@FXML
	public void refresh() {
		model.query();
	}

	/**
	 * Filter used by pd. The type code must be 4, 12, 5, 13, 17 or 16, and the part of an account
	 * label before "__" must equal the instruction's investId. For example, with only "A1__Fund"
	 * checked, an instruction with investId A1 passes. With nothing checked, every instruction
	 * fails, and when ALL is checked every account passes.
	 */
	@Override
	public boolean premise(Instruction order) {
		// 筛选投资组合
		List<String> listAccnt = ccmbAccnt.getCheckModel().getCheckedItems();
		boolean flag = false;
		for (String accId : listAccnt) {
			String[] split = accId.split("__");
			if (split[0].equals(order.getInvestId())) {
				flag = true;
				break;
			}
		}

		// The type check runs before the ALL shortcut, so other types are rejected even when ALL
		// is checked.
		if (!("4".equals(order.getType().getRaw()))
				&& !("12".equals(order.getType().getRaw()))
				&& !("5".equals(order.getType().getRaw()))
				&& !("13".equals(order.getType().getRaw()))
				&& !("17".equals(order.getType().getRaw()))
				&& !("16".equals(order.getType().getRaw())))
			return false;
		if (listAccnt.contains(ALL))
			flag = true;
		if (!flag)
			return flag;

		return true;
	}

	/**
	 * Several columns are set up twice; each later call replaces the earlier factory. The
	 * belong-to column therefore ends up rendered by
	 * BasketInstCreaterQueryPartRepeatedBelongToCell.
	 */
	@Override
	protected void createTable() {

		colSelected.setGraphic(checkBox);
		colSelected.setCellValueFactory(data -> data.getValue().selectedProperty());
		colSelected.setCellFactory(column -> {
			return new MxCheckBoxTableCellIns();
		});
		colSelected.setSortable(false);
		colSelected.getTableView().setEditable(true);

		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colBelongTo.setCellFactory(column -> {
			return new BasketInstCreaterQueryPartBelongToCell(this);
		});
		colInsProgress.setCellValueFactory(data -> data.getValue().getResource().ratioProperty()); // 表格中显示转化百分比

		colInsProgress.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colInsStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());
		colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());

		colQty.setCellFactory(cell -> {
			return new NumberTableCell();
		});
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(cell -> {
			return new InstructionSideCell();
		});
		colCumAmount.setCellValueFactory(data -> data.getValue().getResource().tradeAmountProperty());

		colCumAmount.setCellFactory(cell -> {
			return new ZeroDoubleTableCell();
		});

		colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colOrderAmount.setCellFactory(cell -> {
			return new DoubleTableCell();
		});

		// 示例效果金额
		colOrdAmt.setCellValueFactory(data -> data.getValue().effectOrderAmtProperty());
		colOrdAmt.setCellFactory(column -> {
			return new PriceCell();
		});

		colCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colCumQty.setCellFactory(cell -> {
			return new NumberTableCell();
		});

		colOrdQty.setCellValueFactory(data -> data.getValue().effectOrderQtyProperty());
		colOrdQty.setCellFactory(cell -> {
			return new NumberTableCell();
		});

		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colBelongTo.setCellFactory(column -> {
			return new BasketInstCreaterQueryPartRepeatedBelongToCell(this);
		});
		colInsProgress.setCellValueFactory(data -> data.getValue().getResource().ratioProperty()); // 表格中显示转化百分比

		colInsProgress.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colInsStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());

		colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());

		colQty.setCellFactory(cell -> {
			return new NumberTableCell();
		});
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(cell -> {
			return new InstructionSideCell();
		});
		colCumAmount.setCellValueFactory(data -> data.getValue().getResource().tradeAmountProperty());

		colCumAmount.setCellFactory(cell -> {
			return new ZeroDoubleTableCell();
		});

		colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colOrderAmount.setCellFactory(cell -> {
			return new DoubleTableCell();
		});

		tableBasketInstruction.setItems(mxList.getList());
		tableBasketInstruction.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableBasketInstruction);

		// The selection and order-ratio columns are set up above but removed from this table.
		tableBasketInstruction.getColumns().remove(colSelected);
		tableBasketInstruction.getColumns().remove(colOrdRatio);

		tableBasketInstruction.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<Instruction>) (ob, oldV, newV) -> {
					Instruction inst = Instruction.class.cast(newV);
					if (inst == null)
						return;
					// The instruction's lock is held while its action list is walked and is
					// released in finally even if the walk throws.
					inst.getLock().lock();
					try {
						List<ActionInfo> actions = inst.getTransferInfo().getActionInfoList();
						for (ActionInfo actionInfo : actions) {
							if (actionInfo.getActionId() == MxDict.WORKFLOW_REVIEW) {
							}
						}
					} finally {
						inst.getLock().unlock();
					}
				});

	}

	/**
	 * Binds the execution table's columns to InstructionExec properties; colExecQty and
	 * colOrderQty both read orderQty. Relative weight goes through FourCell, so it always shows
	 * four decimals.
	 */
	private void createInstExecTable() {
		colInstId.setCellValueFactory(data -> data.getValue().instructIdProperty());
		colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colRate.setCellValueFactory(data -> data.getValue().donePercentProperty());
		colRate.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colRelativeWeight.setCellValueFactory(data -> data.getValue().relativeWeightProperty());
		colRelativeWeight.setCellFactory(column -> {
			return new FourCell();
		});

		colInstQty.setCellValueFactory(data -> data.getValue().expectQtyProperty());
		colInstAmt.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colExecQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colFroQty.setCellValueFactory(data -> data.getValue().leavesQtyProperty());

		colDealQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colCumRate.setCellValueFactory(data -> data.getValue().executePercentProperty());
		colCumRate.setCellFactory(column -> {
			return new DoubleTableCell();
		});
		colDealAmt.setCellValueFactory(data -> data.getValue().cumAmountProperty());

		tableOrder.setItems(execuMxList.getList());
	}

	public void onVisit() {
		model.setShortcutVisible(true);
	}

	@Override
	protected void listener() {
		// Model changes go to lstnModel, and search text changes rerun the filter.
		model.changedProperty().addListener(getLstnModel());
		searchText.textProperty().addListener(getLstnSearch());

		checkBox.selectedProperty().addListener(getLstnCheckbox());

		tableBasketInstruction.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				if (tableBasketInstruction.getSelectionModel().getSelectedItem() == null
						&& !tableBasketInstruction.getItems().isEmpty()) {
					tableBasketInstruction.getSelectionModel().clearSelection();
				}
			}
		});
		// Every selection change in the instruction table calls refreshOrder.
		tableBasketInstruction.getSelectionModel().selectedItemProperty().addListener(lstnInstModel);
	}

	public ChangeListener<? super Boolean> getLstnCheckbox() {
		return lstnCheckbox;
	}

	/**
	 * Snapshots the model list under its lock, then updates mxList with pd as the filter. Totals,
	 * checkbox state and redraw follow on the FX thread.
	 */
	private InvalidationListener lstnModel = ob -> {
		List<Instruction> newList = Collections.synchronizedList(new ArrayList<Instruction>());
		synchronized (model.getList().getList()) {
			newList.addAll(model.getList().getList());
		}
		mxList.update(newList, this.pd);

		Platform.runLater(() -> {
			sumNum(mxList);
			handleCheckBox();
			tableBasketInstruction.refresh();
			tableBasketInstruction.sort();
		});
	};

	private InvalidationListener lstnInstModel = ob -> {
		refreshOrder();
	};

	/**
	 * Rejects whatever premise rejects. extend is still called, but both of its outcomes return
	 * true.
	 */
	protected Predicate<Instruction> pd = en -> {

		if (!premise(en)) {
			return false;
		}
		if (extend(en)) {
			return true;
		}

		return true;
	};

	/**
	 * Runs entirely on the FX thread and holds the model list lock while filtering. It is also
	 * what the check-combo listeners call after each account change.
	 */
	private InvalidationListener lstnSearch = ob -> Platform.runLater(() -> {
		synchronized (model.getList().getList()) {
			mxList.filter(model.getList().getList(), pd);
		}
		sumNum(mxList);
		tableBasketInstruction.refresh();
		tableBasketInstruction.sort();
	});

	/**
	 * When played, this focuses the instruction table 1000 ms after start.
	 */
	private Timeline timeline = new Timeline(
			new KeyFrame(Duration.millis(1000), e -> tableBasketInstruction.requestFocus()));

	/**
	 * Header checkbox handler. Rows whose isCancelSelected is true take the header state and are
	 * marked as manually selected; all other rows are forced unselected.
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
	 * Alerts only when the table has focus and nothing is selected; otherwise a null result is
	 * returned silently.
	 */
	@FXML
	private Instruction getSelectedItem() {
		Instruction inst = tableBasketInstruction.getSelectionModel().getSelectedItem();
		if (inst == null && tableBasketInstruction.isFocused()) {
			alert.alert(Alert.AlertType.INFORMATION, "请选择指令！");

		}
		return inst;
	}
	
	protected void showDetail(Instruction instruction) {
	}
	


	/**
	 * Any export failure is logged and its message shown in an error alert.
	 */
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeOneOrTwoHeadExcel(tableBasketInstruction, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	@FXML
	public void exportOrderExcel() {
		try {
			ExcelUtils.writeOneOrTwoHeadExcel(tableOrder, "篮子指令明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	@Focus
	public void onFocus() {
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithTwoHead(tableBasketInstruction, 0, 0);
	}

	@FXML
	public void copyOrder() {
		TableUtils.copyContentWithTwoHead(tableOrder, 0, 0);
	}

	/**
	 * Totals the filtered instruction list into the summary labels. The rate is cumAmt/instAmt as
	 * a percent rounded to two decimals: 2500 over 10000 gives 0.25 * 10000 = 2500, which rounds
	 * to 2500 and divided by 100.0 becomes 25.0. With an empty list, 0/0 is NaN and
	 * Math.round(NaN) is 0, so the rate shows 0.
	 */
	private void sumNum(MxList<Instruction> mxList) {
		double orderAmt = 0;
		double instAmt = 0;
		double cumAmt = 0;
		for (Instruction inst : mxList.getList()) {
			orderAmt += inst.getEffectOrderAmt();
			instAmt += inst.getOrderAmount();
			cumAmt += inst.getResource().getTradeAmount();
		}
		lbOrderAmt.setText(StringUtils.toThousands(orderAmt, 2));
		lbInstAmt.setText(StringUtils.toThousands(instAmt, 2));
		lbCumAmt.setText(StringUtils.toThousands(cumAmt, 2));
		lbNum.setText(StringUtils.toThousands(mxList.getList().size(), 0));
		lbRate.setText(StringUtils.toThousands(Math.round(cumAmt / instAmt * 100 * 100) / 100.0, 2));
	}

	/**
	 * Totals the execution rows into the order labels and sets each row's donePercent as its share
	 * of the selected instruction's order amount. For example, 300 of 1200 gives 0.25 * 10000 =
	 * 2500, which becomes 25.0. selectedItem is read only inside the loop, so an empty list never
	 * touches it.
	 */
	private void sumOrdNum(MxList<InstructionExec> mxList) {
		double orderQty = 0;
		double instQty = 0;
		double cumQty = 0;
		double cumAmt = 0;
		double instAmt = 0;
		for (InstructionExec inst : mxList.getList()) {
			orderQty += inst.getOrderQty();
			instQty += inst.getExpectQty();
			cumQty += inst.getCumQty();
			cumAmt += inst.getCumAmount();
			instAmt += inst.getOrderAmount();
			inst.setDonePercent(Math.round(inst.getOrderAmount() / selectedItem.getOrderAmount() * 100 * 100) / 100.0);
		}
		lbOrdOrderQty.setText(StringUtils.toThousands(orderQty, 2));
		lbOrdInstQty.setText(StringUtils.toThousands(instQty, 2));
		lbOrdCumQty.setText(StringUtils.toThousands(cumQty, 2));
		lbOrdCumAmt.setText(StringUtils.toThousands(cumAmt, 2));
		lbOrdNum.setText(StringUtils.toThousands(mxList.getList().size()));
		tableOrder.refresh();

	}

	/**
	 * Checkbox cell for the selection column. It mirrors the checkbox state onto the row as the
	 * "mselected" CSS pseudo-class, marks a clicked row as manually selected, and disables itself
	 * when the row's canCancel is false.
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<Instruction, Boolean> {
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
		private CheckBox checkbox;

		public MxCheckBoxTableCellIns() {
		}

		@Override
		public void updateItem(Boolean item, boolean empty) {

			super.updateItem(item, empty);
			if (!empty) {
				try {
					// the superclass keeps its check box private, so it is read reflectively
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
					// Rows not yet attached stop here, after the pseudo-class listener but before
					// the click handler and disable binding.
					if(getTableRow()==null||getTableRow().getItem()==null)return;
					if (checkbox.getProperties().putIfAbsent("mselectedClick", Boolean.TRUE) == null) {
						checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
							if(getTableRow()==null||getTableRow().getItem()==null)return;
							Instruction inst = Instruction.class.cast(getTableRow().getItem());
							inst.setCancelManualSelected(true);
						});
					}
					Instruction ins = Instruction.class.cast(getTableRow().getItem());
					// bind replaces any earlier binding, so a reused cell follows only its current
					// instruction.
					disableProperty().bind(ins.canCancelProperty().not());
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setText(null);
				setGraphic(null);
			}
		}

	}

	/**
	 * Formats a price with the scale of the row's security from refMng. It defaults to 3, and
	 * because the field keeps its value between updates, a reused cell whose row has no reference
	 * item keeps the last scale it found.
	 */
	protected class PriceCell extends DoubleTableCell<Instruction> {

		int scale = 3;

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				Instruction posi = Instruction.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr((item).doubleValue(), scale));
			}
		}
	}

	/**
	 * Looks up the row's reference item, but the text is always formatted with four decimals.
	 */
	protected class FourCell extends DoubleTableCell<InstructionExec> {

		int scale = 3;

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				InstructionExec posi = InstructionExec.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getInstrument().getSecType(), posi.getMarket(),
						posi.getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr((item).doubleValue(), 4));
			}
		}
	}

	/**
	 * Same four-decimal formatting as FourCell, for Instruction rows keyed by security type,
	 * market and code.
	 */
	protected class AvgCell extends DoubleTableCell<Instruction> {

		int scale = 3;

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				Instruction posi = Instruction.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr((item).doubleValue(), 4));
			}
		}

	}

}

/*
 * Shows trade instructions in a filterable table with keyboard shortcuts for detail, cancel,
 * single-step, strategy and review actions. Each change to the model list runs lstnModel on the FX
 * thread: it copies the list under the list's monitor, filters it with pd into mxList and into
 * mxUnList (unfinished rows only), and recomputes the footer totals for whichever list the
 * checkUnfinished box selects. Key codes arrive through shortModel's changed property and lstnKey
 * maps them to the aKey actions, which read the table's selected row. initialize registers the
 * search field and listeners on shortModel, and close removes them again.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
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
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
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

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

/**
 * <pre>
 * <b>指令查询界面</b>
 * </pre>
 */
public class InstructionShortcutQueryPart extends InstructionQueryPart {
	@FXML
	private HBox hboxOperate;

	@FXML
	protected TableView<Instruction> tableInstruction;

	@FXML
	private Button btnCancel;

	@FXML
	private Button btnAllCancel;

	@FXML
	private Button btnStrategyExe;

	@FXML
	private Button btnSingleExe;

	@FXML
	private Button btnInstRead;

	@FXML
	private Button btnBasketExe;

	/**
	 * When selected, the table shows mxUnList instead of mxList; lstnModel and lstnSearch read it
	 * to decide which list gets its totals recomputed.
	 */
	@FXML
	private CheckBox checkUnfinished;

	/**
	 * Shared model that supplies the selected part id, the latest shortcut key code and the
	 * search-field registration.
	 */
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
	protected TableColumn<Instruction, Number> colNewPrice;

	@FXML
	protected TableColumn<Instruction, String> colLeaveMessages;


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
	
	
	@FXML
	private CheckBox checkboxFinished;

	@Inject
	private EPartService eps;

	@Inject
	private MEventService es;

	/**
	 * Row filter for both lists. Types rejected by premise fail first; then a row must have the
	 * trimmed search text in its id, belong-to or security code. A null belong-to counts as a
	 * match, so such rows pass any text, and empty text matches every row because contains("") is
	 * true.
	 */
	protected Predicate<Instruction> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}
		if (!(en.getId().contains(text) || (en.getBelongTo() != null ? en.getBelongTo().contains(text) : true)
				|| en.getSecurityCode().contains(text))) {
			return false;
		}
		if (extend(en)) {
			return true;
		}
		return true;
	};

	/**
	 * Holds only the rows for which isUnfinished is true, kept in step with the inherited mxList.
	 */
	protected MxList<Instruction> mxUnList = new MxList<>();

	/**
	 * Raw status codes that isUnfinished treats as finished; a row with any of them is kept out of
	 * mxUnList.
	 */
	private final static List<String> FINISHED = Arrays.asList("6", "7", "4", "59", "60", "61");

	/**
	 * Raw type codes that execution sends to execNewStock, which opens a dedicated part instead of
	 * the single-step dialog.
	 */
	private final static List<String> BASKETTYPE = Arrays.asList("5", "13", "17", "16");

	/**
	 * The model list is copied, and its unfinished subset taken, inside one lock on the list's
	 * monitor, so both snapshots come from the same state even if another thread writes to it.
	 */
	private InvalidationListener lstnModel = ob -> {
		Platform.runLater(() -> {

			List<Instruction> newList = Collections.synchronizedList(new ArrayList<>());
			List<Instruction> unList = Collections.synchronizedList(new ArrayList<>());

			synchronized (model.getList().getList()) {
				newList.addAll(model.getList().getList());
				
				
				unList.addAll(model.getList().getList().filtered(this::isUnfinished));
			}

			// Both lists are rebuilt from the fresh copies and filtered by pd, whichever one is on
			// screen.
			mxList.update(newList, pd);
			mxUnList.update(unList, pd);
			

			// Only the list chosen by the checkbox gets its totals recomputed; the table's items
			// are switched by the listener in checkUnfinished, not here.
			if (checkUnfinished.isSelected()) {
				update(mxUnList);
				sumNum(mxUnList);
			} else {
				update(mxList);
				sumNum(mxList);
			}

			handleCheckBox();
			tableInstruction.refresh();

			// Re-applies the table's current sort order after the underlying items changed.
			tableInstruction.sort();
		});
	};

	/**
	 * Unlike lstnModel, this reapplies pd to the existing lists with filter instead of rebuilding
	 * them from a copy; the parent obtains it through getLstnSearch.
	 */
	private InvalidationListener lstnSearch = ob -> {

		Platform.runLater(() -> {
			synchronized (model.getList().getList()) {
				mxList.filter(model.getList().getList(), pd);
				
				mxUnList.filter(model.getList().getList().filtered(this::isUnfinished), pd);
				
			}
			
			if (checkUnfinished.isSelected()) {
				update(mxUnList);
				sumNum(mxUnList);
			} else {
				update(mxList);
				sumNum(mxList);
			}
			tableInstruction.refresh();
			tableInstruction.sort();
		});
	};

	/**
	 * One-shot timer that moves focus to the table 1000 ms after initialize plays it.
	 */
	private Timeline timeline = new Timeline(
			new KeyFrame(Duration.millis(1000), event -> tableInstruction.requestFocus()));

	/**
	 * On toggle, each row whose cancelSelected is set takes the new value and is marked as
	 * manually selected; every other row is cleared. It holds the monitor of mxList's list while
	 * iterating.
	 */
	private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {

		synchronized (mxList.getList()) {

			mxList.getList().forEach(e -> {
				if (e.isCancelSelected()) {
					e.setSelected(now);
					e.setCancelManualSelected(true);// 改成勾选
				} else {

					e.setSelected(false);
				}
			});
		}
	};

	/**
	 * Acts only when the selected part id equals this query part's id; any other id is ignored.
	 * The focus request is deferred with runLater.
	 */
	private InvalidationListener lstnPart = ob -> {
		String partId = shortModel.getSelectedPart();

		if (!"cms.tmx.instructions.part.shortcut.instruct.query".equals(partId)) {
			return;
		}

		Platform.runLater(() -> tableInstruction.requestFocus());
	};

	/**
	 * W and 8 both open the detail dialog, F and K both run single execution, and any unknown code
	 * does nothing. A null key code would make the string switch throw NullPointerException, so
	 * the model must hold a non-null string.
	 */
	private InvalidationListener lstnKey = ob -> {

		String key = shortModel.getKeyCode();
		switch (key) {
		case "W":
		case "8":
			aKeyDetailCancel();
			break;
		case "M":
			aKeyAllCancel();
			break;
		case "F":
		case "K":
			aKeySingleExe();
			break;
		case "E":
			aKeyStrategyExe();
			break;
		case "R":
			aKeyInstRead();
			break;
		default:
			return;
		}
	};

	/**
	 * Undoes what initialize registered on shortModel (search field, part listener, key listener),
	 * after the parent's own cleanup.
	 */
	@Override
	@PreDestroy
	protected void close() {
		super.close();
		shortModel.removeSearch(searchText);
		shortModel.selectedPartProperty().removeListener(lstnPart);
		shortModel.changedProperty().removeListener(lstnKey);
	}

	/**
	 * Redraws the rows so cells re-read their values whenever the part gains focus.
	 */
	@Focus
	public void onFocus() {
		tableInstruction.refresh();

	}

	/**
	 * The search field is registered with shortModel before the parent's initialize runs. The part
	 * and key listeners, key handling, the focus timer and the unfinished-checkbox listener are
	 * added afterwards.
	 */
	@FXML
	@Override
	public void initialize() {
		shortModel.addSearch(searchText);
		super.initialize();
		shortModel.selectedPartProperty().addListener(lstnPart);
		shortModel.changedProperty().addListener(lstnKey);
		initKeyPressHandler();
		
		
		timeline.setCycleCount(1);
		timeline.setAutoReverse(false);
		timeline.play();
		checkUnfinished();
	}

	/**
	 * Swaps the table's items between the two lists and recomputes the footer for the one now
	 * shown. Both lists are already kept filtered by lstnModel and lstnSearch, so switching needs
	 * no refiltering.
	 */
	private void checkUnfinished() {
		checkUnfinished.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldVal, newVal) -> {
			if (newVal) {
				sumNum(mxUnList);
                tableInstruction.setItems(mxUnList.getList());
			}else {
				sumNum(mxList);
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
	 * A row is unfinished when its raw status is not in FINISHED and canOrd still allows an order;
	 * getStatus() must not be null.
	 */
	private boolean isUnfinished(Instruction each) {
		return !FINISHED.contains(each.getStatus().getRaw()) && canOrd(each);
	}

	// 单只指令：剩余可执行数量是否仍达到最小申报数量
	private Boolean canOrd(Instruction inst) {
		// Only type "2" instructions are checked; every other type counts as still orderable.
		if( !("2".equals(inst.getType().getRaw())) ) {
			return true;
		}
		
		// A non-zero leaves quantity means something remains, so the minimum-lot test is skipped.
		if(inst.getLeavesQty() != 0) {
			return true;
		}
		
		
		
		// When an order advice exists and its side is not '1', the row counts as orderable; a null
		// advice falls through to the lot test.
		if(inst.getOrderAdvice() != null) {
			if(inst.getOrderAdvice().getSide() != '1') {
				return true;
			}
		}

		
		// Minimum lots: bonds need 10 on XSHE and 1 elsewhere, funds need 100, stocks need 100, or
		// 200 for codes starting with 688, and other types pass. Example: a STOCK coded 688xxx
		// with 150 available gives false, while 600xxx with 150 gives true.
		String market = inst.getMarket();
		String securityType = inst.getSecurityType();
		long availOrderQty = inst.getAvailOrderQty();
		String id = inst.getSecurityCode();
		switch (securityType) {
			case "BOND":
				if("XSHE".equals(market)) {
					return availOrderQty < 10 ? false : true;
				}else {
					return availOrderQty < 1 ? false : true;
				}
			case "FUND":
				return availOrderQty < 100 ? false : true;
			case "STOCK":
				if (id.startsWith("688")) {
					return availOrderQty < 200 ? false : true;
				}
				return availOrderQty < 100 ? false : true;
			default:
				return true;
		}
	}

	/**
	 * Only raw types 2, 4, 5, 12, 13, 16 and 17 appear in this view; pd rejects anything else
	 * before matching the search text.
	 */
	@Override
	public boolean premise(Instruction order) {
		if ((!"2".equals(order.getType().getRaw())) && (!"4".equals(order.getType().getRaw()))
				&& (!"12".equals(order.getType().getRaw())) && (!"5".equals(order.getType().getRaw()))
				&& !"13".equals(order.getType().getRaw()) && !"17".equals(order.getType().getRaw())
				&& !"16".equals(order.getType().getRaw())) {
			return false;
		}
		return true;
	}

	private void update(MxList<Instruction> mxList) {
		for (Instruction inst : mxList.getList()) {
			if (!"2".equals(inst.getType().getRaw())) {
				break;
			}
			if (inst.getOrderAdvice() == null || '2' != inst.getOrderAdvice().getOrdType()) {
				break;
			}
			inst.getCumQty();
			if ("XSHG".equals(inst.getMarket()) && "BOND".equals(inst.getSecurityType())) {

			}
		}
	}

	/**
	 * 增加监听 并为每一个块设置状态样式
	 */
	@Override
	protected void createTable() {
		// Binds this view's extra columns after the parent has built the shared ones. Quantity
		// columns use NumberTableCell, amount and price columns PriceCell, and average columns
		// AvgCell.
		super.createTable();
		colCreater.setCellValueFactory(data -> {
			return data.getValue().creatorNameProperty();
		});

		colLeavesAmt.setCellValueFactory(data -> {
			return data.getValue().leavesAmtProperty();
		});

		colAvailOrdQty.setCellValueFactory(data -> {
			return data.getValue().availOrderQtyProperty();
		});
		colAvailOrdQty.setCellFactory(column -> new NumberTableCell());

		colOrdAvg.setCellValueFactory(data -> {
			return data.getValue().getResource().orderAvgProperty();
		});

		colOrdAvg.setCellFactory(column -> new AvgCell());
		// 金额
		colOrdAmt.setCellValueFactory(data -> {
			return data.getValue().getResource().orderAmtProperty();
		});
		colOrdAmt.setCellFactory(column -> new PriceCell());
		
		colNewPrice.setCellValueFactory(data -> {
			return data.getValue().nowPriceProperty();
		});
		colNewPrice.setCellFactory(column -> new PriceCell());

		colOrdStatus.setCellValueFactory(data -> {
			return data.getValue().getResource().ordStatusProperty();
		});
		
		
		// 剩余可执行金额
		colAvailOrdAmt.setCellValueFactory(data -> {
			return data.getValue().availOrderAmtProperty();
		});
		colAvailOrdAmt.setCellFactory(column -> new PriceCell());
		//剩余可执行数量
		colAvailOrdNum.setCellValueFactory(data -> {
			return data.getValue().availOrderNumProperty();
		});
		colAvailOrdNum.setCellFactory(column -> new NumberTableCell());
		
		colCumQty.setCellValueFactory(data -> {
			return data.getValue().cumQtyProperty();
		});
		colCumQty.setCellFactory(column -> new NumberTableCell());

		colOrdQty.setCellValueFactory(data -> {
			return data.getValue().getResource().orderQtyProperty();
		});
		colOrdQty.setCellFactory(column -> new NumberTableCell());
		
		// 委托均价
		colAvgPx.setCellFactory(column -> new AvgCell());

		colUnit.setCellValueFactory(data -> {
			return data.getValue().unitProperty();
		});
		
		colLeaveMessages.setCellValueFactory(data -> {
			return data.getValue().leaveMessagesProperty();
		});
		
		colAuthorizer.setCellValueFactory(data -> {
			return data.getValue().authorizersProperty();
		});
		
		// Each authorizer cell gets a reference to this part.
		colAuthorizer.setCellFactory(data -> new InstructionShortcutQueryPartAuthorizerCell(this));
		
		// 移除第一列 选择 列
		this.tableInstruction.getColumns().remove(colSelected);
		this.tableInstruction.getColumns().remove(colOrdRatio);
		// The read button is enabled only when the row's action list contains WORKFLOW_REVIEW.
		// Both execution buttons are enabled only in the order step, and strategy execution also
		// needs isCanModify. The instruction's lock is held while reading and is released in
		// finally.
		tableInstruction.getSelectionModel().selectedItemProperty().addListener((ob, oldV, newV) -> {

			Instruction inst = Instruction.class.cast(newV);
			if (inst != null) {
				inst.getLock().lock();
				try {
					List<ActionInfo> actions = inst.getTransferInfo().getActionInfoList();
					// 当这条指令 没有 复核动作的时候 就disable 复核按钮
					boolean canReview = false;
					for (ActionInfo actionInfo : actions) {
						if (actionInfo.getActionId() == MxDict.WORKFLOW_REVIEW) {
							canReview = true;
						}
					}
					btnInstRead.setDisable(!canReview);

					if (inst.getIsOrderStep()) {
						btnStrategyExe.setDisable(!inst.isCanModify());
						btnSingleExe.setDisable(false);
					} else {
						btnSingleExe.setDisable(true);
						btnStrategyExe.setDisable(true);
					}
				} finally {
					inst.getLock().unlock();
				}
			}
		});

	}

	/**
	 * Flags on the shared model that the shortcut view is visible.
	 */
	public void onVisit() {
		model.setShortcutVisible(true);
	}

	public ChangeListener<? super Boolean> getLstnCheckbox() {
		return lstnCheckbox;
	}

	/**
	 * Returns the selected row or null. The "please select" alert is shown only when the table has
	 * focus, so a shortcut fired from elsewhere with nothing selected simply returns null.
	 */
	@FXML
	private Instruction getSelectedItem() {
		Instruction inst = tableInstruction.getSelectionModel().getSelectedItem();
		if (inst == null) {
			if (tableInstruction.isFocused()) {
				alert.alert(AlertType.INFORMATION, "请选择指令！");
			}
		}
		return inst;
	}

	@FXML
	private void aKeyDetailCancel() {
		Instruction inst = getSelectedItem();
		if (inst == null) {
			return;
		}
		showDetail(inst);
	}

	/**
	 * Selects the row first and loads basket items only for basket instructions that carry a
	 * basket order advice. It then opens the dialog as type 1 with cancel shown and the order tab
	 * preselected, and hides the CLOSE button.
	 */
	protected void showDetail(Instruction instruction) {
		selectRow(instruction);
		if (isBasket(instruction) && instruction.getBasketOrderAdvice() != null) {
			queryBasketItems(instruction);
		}
		InstructShortDialog obj = of.create(InstructShortDialog.class);
		obj.setInstruction(instruction);
		obj.setType(1);
		obj.setShowCancel(true);
		obj.setSelectedTabOrder(true);
		MxDialog dialog = df.create(obj, "指令详情" + instruction.getId());
		dialog.getButton(ButtonType.CLOSE).setVisible(false);
		dialog.launch();
	}

	/**
	 * Confirmation is asked only when the workflow is done and the raw status is not "4";
	 * otherwise nothing happens and no message is shown. If cancelAllOrder fails, the error is
	 * logged and an alert is shown.
	 */
	@FXML
	private void aKeyAllCancel() {
		Instruction inst = getSelectedItem();
		if (inst == null) {
			return;
		}
		String message = "";
		// 一键撤单也需要控制指令状态
		if (inst.isWorkFlowDone() && (!"4".equals(inst.getStatus().getRaw()))) {
			message += inst.getId() + "  ";
			String info = "是否撤单：" + message + "?";
			if (alert.alert(AlertType.CONFIRMATION, info)) {
				try {
					model.cancelAllOrder(inst);
				} catch (MException e) {
					logger.error("撤单失败", e);
					alert.alert(AlertType.ERROR, "撤单失败");
				}
			}
		}
	}

	/**
	 * Also run by a double click. The checks run in order: types 4 and 12 send a basket event; 5,
	 * 13, 16 and 17 go to execNewStock; type 2 with security type OIS goes to execNewStock;
	 * anything else opens the dialog only while in the order step.
	 */
	@FXML
	private void aKeySingleExe() {
		Instruction inst = getSelectedItem();
		if (inst == null) {
			return;
		}

		// 篮子类型 不弹窗 直接把该篮子 通知 算法
		if ("4".equals(inst.getType().getRaw()) || "12".equals(inst.getType().getRaw())) {
			sendBasketEvent(inst);
			// Focus goes to p only when neither p nor the table already holds it.
			if (!p.isFocused() && !tableInstruction.isFocused()) {
				Platform.runLater(() -> p.requestFocus());
			}
			return;
		}

		if (BASKETTYPE.contains(inst.getType().getRaw())) {
			execNewStock(inst);
			return;
		}

		if ("2".equals(inst.getType().getRaw()) &&  inst.getSecurityType().equals("OIS")) {
			execNewStock(inst);
			return;
		}

		if (!inst.getIsOrderStep()) {
			return;
		}
		// 非篮子类型 需要弹出窗口 申报价格 和申报数量
		InstructionShortcutDialog obj = of.create(InstructionShortcutDialog.class);
		obj.setInst(inst);
		MxDialog dialog = df.create(obj, "单步执行");
		obj.setMxDialog(dialog);
		ButtonType bt = dialog.launch();
		if (bt.equals(ButtonType.OK)) {
		}

	}

	/**
	 * 打开对应的执行或审批界面，并把指令发送给该界面
	 * 
	 * @param instruction
	 */
	private void execNewStock(Instruction instruction) {
		if (instruction == null) {
			return;
		}
		// 先更新指令行情资源
		model.updateResource(instruction);
		if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
			alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态或指令剩余可执行数量");
			return;
		}
		MEvent eCall = new MEvent();
		// For regular, algo, block or futures instructions in the order step, the available
		// quantity is refreshed first. If that fails, the method returns without switching part or
		// sending the event.
		if (instruction.getIsOrderStep()) {
			if (instruction.isRegular() || instruction.isAlgo() || instruction.isBlock()
					|| instruction.isFutures()) {
				try {
					model.udpateAvailableOrderQty(instruction);
				} catch (MException e) {
					alert.alert(AlertType.ERROR, "更新资源详情出错");
					logger.error("更新资源详情出错", e);
					return;
				}
			}
		}
		// Picks a pair of part ids by type. In the order step it shows the part id held in
		// isApprove, in the approve step the one held in isOrder; for example, type 16 in the
		// order step activates the ccs adj execute part.
		if (BASKETTYPE.contains(instruction.getType().getRaw())) {
			MPart newPart = null;
			String isOrder = "";
			String isApprove = "";
			if ("16".equals(instruction.getType().getRaw())) {
				isOrder = "cms.tmx.instructions.part.ccs.adj.approve";
				isApprove = "cms.tmx.instructions.part.ccs.adj.execute";

			} else if ("17".equals(instruction.getType().getRaw())) {
				isOrder = "cms.tmx.instructions.part.port.adj.approve";
				isApprove = "cms.tmx.instructions.part.port.adj.execute";

			} else if ("5".equals(instruction.getType().getRaw()) || "13".equals(instruction.getType().getRaw())) {
				isOrder = "cms.tmx.instructions.part.portfolio.basket.approve";
				isApprove = "cms.tmx.instructions.part.portfolio.basket.execution";

			}
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(isApprove);

			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(isOrder);

			} else {
				return;
			}
			eps.showPart(newPart, PartState.ACTIVATE);
		}
		
		if ("2".equals(instruction.getType().getRaw()) && instruction.getSecurityType().equals("OIS")) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_EXCUTION_PART);

			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_APPROVE_PART);
			} else {
				return;
			}
			eps.showPart(newPart, PartState.ACTIVATE);
		}
		
		// Reached after any part switch: the instruction is published on INSTRUCTION_SET_ON_PANEL
		// for the activated part to pick up.
		eCall.put("instruction", instruction);
		es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
	}

	@FXML
	private void aKeyInstRead() {
		Instruction inst = getSelectedItem();
		if (inst == null) {
			return;
		}
		// The read button is disabled after reviewing, until the selection listener evaluates a
		// row again.
		reviewed(inst, MxDict.WORKFLOW_REVIEW);
		btnInstRead.setDisable(true);
	}

	/**
	 * A double click runs the same path as the F and K shortcuts.
	 */
	protected void tableDoubleClickHandler() {
		tableInstruction.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				aKeySingleExe();
			}
		});
	}

	/**
	 * 根据指令的流程动作生成操作按钮
	 * 
	 * @param instruction
	 * @return
	 */
	protected ReadOnlyObjectWrapper<Object> setOperate(Instruction instruction) {
		// opStr is a one-element array so the lambdas can append to it. The box's toString returns
		// the action names, each followed by two spaces; for example, actions 5 and 6 on a type
		// "2" row give two buttons and the text "name5  name6  ".
		String[] opStr = { "" };
		HBox box = new HBox() {
			@Override
			public String toString() {
				return opStr[0];
			}
		};

		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		List<ActionInfo> arrayList = new ArrayList<>();
		try {
			arrayList.addAll(instruction.getTransferInfo().getActionInfoList());
		} finally {
			instruction.getLock().unlock();
		}
		if (instruction.getTransferInfo() != null) {
			for (ActionInfo action : arrayList) {
				final Button btn = new Button(action.getActionName());
				btn.getStyleClass().add("btnOperation");
				// Action ids 2 and 3 both map to audit, and id 5 uses entrustBasket only for type
				// "4". Any other id hits continue, so no button is added for it.
				switch (action.getActionId()) {
				case 5:
					if ("4".equals(instruction.getType().getRaw())) {
						btn.setOnAction(event -> entrustBasket(instruction, action.getActionId()));
						opStr[0] += action.getActionName() + "  ";
					} else {
						btn.setOnAction(event -> entrust(instruction, action.getActionId()));
						opStr[0] += action.getActionName() + "  ";
					}
					break;
				case 6:
					btn.setOnAction(event -> cancel(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 9:
					btn.setOnAction(event -> tradeExecute(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 8:
					btn.setOnAction(event -> tradeCancel(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 10:
					btn.setOnAction(event -> reviewed(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 2:
					btn.setOnAction(event -> audit(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 3:
					btn.setOnAction(event -> audit(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 13:
					btn.setOnAction(event -> applyCancel(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				case 14:
					btn.setOnAction(event -> approveCancel(instruction, action.getActionId()));
					opStr[0] += action.getActionName() + "  ";
					break;
				default:
					continue;
				}
				box.getChildren().add(btn);
			}
		}
		return new ReadOnlyObjectWrapper<>(box);

	}

	@FXML
	protected void aKeyStrategyExe() {
		// 当禁用 不走代码
		if (btnStrategyExe.isDisabled()) {
			return;
		}
		Instruction instruction = getSelectedItem();
		if (instruction == null) {
			return;
		}

		if (BASKETTYPE.contains(instruction.getType().getRaw())) {
			execNewStock(instruction);
			return;
		}

		// Unlike single execution, type "12" is not routed to the basket event here.
		if ("4".equals(instruction.getType().getRaw())) {
			sendBasketEvent(instruction);
			if (!p.isFocused() && !tableInstruction.isFocused()) {
				Platform.runLater(() -> p.requestFocus());
			}
			return;
		}
		if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
			alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态或指令剩余可执行数量");
			return;
		}

		// The instruction is handed over through a static setter before of.create builds the
		// dialog; the OK button is hidden.
		InstructionShortcutAlgoDialog.setInstruction(instruction);
		InstructionShortcutAlgoDialog obj = of.create(InstructionShortcutAlgoDialog.class);
		MxDialog dialog = df.create(obj, "策略执行" + instruction.getId());
		obj.setMxDialog(dialog);
		dialog.getButton(ButtonType.OK).setVisible(false);
		ButtonType btn = dialog.launch();
		if (btn.equals(ButtonType.OK)) {
		}
	}

	/**
	 * <pre>
	 *    处理搜索快捷键
	 * </pre>
	 */
	private void initKeyPressHandler() {

		searchText.setOnKeyPressed(event -> {

			// Shift+Tab, Tab and Down in the search field all move focus to the table.
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.DOWN == event.getCode()
					|| KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> tableInstruction.requestFocus());
			}

		});
		// 增加table 相关监听
		tableInstruction.setOnKeyPressed(event -> {
			// Tab in the table sends focus back to the search field.
			if (KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> searchText.requestFocus());
			}
		});
		// 监听焦点改变 当 焦点放到table上时默认选择第一条
		tableInstruction.focusedProperty().addListener((ChangeListener<? super Boolean>) (ob, old, now) -> {
			// When the table gains focus with rows but no selection, the first row is selected, so
			// shortcuts have a target.
			if (now && tableInstruction.getSelectionModel().getSelectedItem() == null
					&& !tableInstruction.getItems().isEmpty()) {
				tableInstruction.getSelectionModel().select(0);
			}
		});
	}

	@FXML
	public void exportExcel() {

		try {
			// Exports the table with its two-row header; any exception is logged and its message
			// shown in an error alert.
			ExcelUtils.writeOneOrTwoHeadExcel(tableInstruction, "指令查询");

		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	public void copy() {
		// Copies the table contents to the clipboard using the two-row header layout.
		TableUtils.copyContentWithTwoHead(tableInstruction, 0, 0);
	}

	/**
	 * Sums eight figures over the given list into the footer labels, each formatted with thousands
	 * separators and two decimals; the row count is formatted separately. Example: available
	 * amounts 1000.5 and 2000 add to 3000.5 before formatting. The available-quantity label sums
	 * getAvailOrderNum.
	 */
	private void sumNum(MxList<Instruction> mxList) {
		double orderAmt = 0.0;// 委托金额
		double orderQty = 0.0;// 委托数量
		double instQty = 0.0;// 指令数量
		double instAmt = 0.0;// 指令金额
		double cumQty = 0.0;// 成交数量
		double cumAmt = 0.0;// 成交金额
		double availOrdQty = 0.0;//可执行数量
		double availOrdAmt = 0.0;//可执行金额
		for (Instruction inst : mxList.getList()) {
			availOrdAmt = availOrdAmt + inst.getAvailOrderAmt();
			availOrdQty = availOrdQty + inst.getAvailOrderNum();
			orderAmt = orderAmt + inst.getResource().getOrderAmt();
			orderQty = orderQty + inst.getResource().getOrderQty();
			instAmt = instAmt + inst.getOrderAmount();
			instQty = instQty + inst.getTotalExpectationQty();
			cumQty = cumQty + inst.getCumQty();
			cumAmt = cumAmt + inst.getResource().getTradeAmount();
		}
		
		lbAvailOrdAmt.setText(StringUtils.toThousands(availOrdAmt, 2));
		lbAvailOrdQty.setText(StringUtils.toThousands(availOrdQty, 2));
		
		lbOrderAmt.setText(StringUtils.toThousands(orderAmt, 2));
		lbOrderQty.setText(StringUtils.toThousands(orderQty, 2));
		
		lbInstAmt.setText(StringUtils.toThousands(instAmt, 2));
		lbInstQty.setText(StringUtils.toThousands(instQty, 2));
		
		lbCumQty.setText(StringUtils.toThousands(cumQty, 2));
		lbCumAmt.setText(StringUtils.toThousands(cumAmt, 2));
		
		lbNum.setText(StringUtils.toThousands(mxList.getList().size()));
	}

	/**
	 * Scale starts at 3 and is replaced by the reference item's scale when refMng finds one.
	 * Because it is a field, the cell keeps the last found scale on later updates where no item is
	 * found.
	 */
	protected class PriceCell extends DoubleTableCell<Instruction> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) { //保留小数位数 需根据不同产品
			super.updateItem(item, empty);
			if (!empty) {
				// When the cell is not yet attached to a row item, the text set by super is left
				// as is.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				Instruction posi = Instruction.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				if (refItem != null) {
					scale = refItem.getScale();
				}

				// Zero is shown as a blank cell, not as 0.000.
				if (item.doubleValue() == 0.0) {
					setText(null);
				} else {
					setText(StringUtils.toStr(item.doubleValue(), scale));
				}
			}
		}
	}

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
				RefItem refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
				if (refItem != null) {
					scale = refItem.getScale();
				}

				// Zero shows blank; non-zero averages are always shown with four decimals.
				if (item.doubleValue() == 0.0) {
					setText(null);
				} else {
					setText(StringUtils.toStr(item.doubleValue(), 4));
				}
			}
		}
	}



	/**
	 * Reaches CheckBoxTableCell's private checkBox by reflection to colour the row with the
	 * mselected pseudo-class and to mark rows selected by a click as manually selected.
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<Instruction, Boolean> {
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");//表格上色

		private CheckBox checkbox;

		public MxCheckBoxTableCellIns() {
		}

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try {
					// getSuperclass is needed because the field is declared in CheckBoxTableCell.
					// If reflection fails, the stack trace is printed and the cell keeps its
					// default behaviour.
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					checkbox.selectedProperty()
							.addListener((ob, old, now) -> getTableRow().pseudoClassStateChanged(MXSELECTED, now));

					if (getTableRow() == null || getTableRow().getItem() == null) {
						return;
					}

					//设置checkbox 事件
					checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
						if (getTableRow() != null) {
							if (getTableRow().getItem() == null) {
								return;
							}
							System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							Instruction inst = Instruction.class.cast(getTableRow().getItem());
							inst.setCancelManualSelected(true);
							System.out.println();
						}

					});
					Instruction ins = Instruction.class.cast(getTableRow().getItem());
					// 当不可手工撤单时，checkBox是 disabled。即使在外面绑定了 cancelSelected属性无效
					this.disableProperty().bind(ins.canCancelProperty().not());
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Empty cells clear both text and graphic so reused cells show nothing.
				setText(null);
				setGraphic(null);
			}
		}
	}

}

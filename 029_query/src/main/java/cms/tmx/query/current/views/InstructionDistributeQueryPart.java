/*
 * Shows workflow instructions in a table and lets the user hand them to a trader picked from a
 * side table, forward them, or reject them, either in bulk through the header check box and the
 * buttons or one at a time through per-row action buttons. Rows reach the table in one way only: a
 * change in InstructionModel or the search controls makes lstnModel or lstnSearch copy the model's
 * list through the predicate pd into mxList, whose backing list is the table's item list. The
 * trader chosen in tableTrader is kept in the field trader, and premise compares it with
 * workflowTraderMap, which initializeTrader fills from the portfolio workflows and their posts
 * when the part starts. initialize has to run listener before refresh and createTable before the
 * first filter, so that every later model change reaches the view. The other methods cancel,
 * approve, review and show details of an instruction, and open the execution or approval part that
 * matches its type.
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
import cms.tmx.define.BsDict;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Result;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.TransferInfo;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;
import cms.tmx.query.history.views.InstructionSideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Uses the logger, isVisible, afterTableRestore and getFXMLLocation that it inherits, and
 * overrides the last two.
 */
public class InstructionDistributeQueryPart extends MxPart {
	
	/**
	 * Items are mxList's backing list, so rows are added and removed only by mxList.update and
	 * mxList.filter, never set directly.
	 */
	@FXML
	protected TableView<Instruction> tableInstruction;
	/**
	 * Bound to each row's distributeSelectedProperty. getSelectedIns reads that flag for the bulk
	 * distribute, forward and reject buttons, and the header graphic is the field checkBox.
	 */
	@FXML
	protected TableColumn<Instruction, Boolean> colSelected;
	@FXML
	protected TableColumn<Instruction, String> colInsId;
	@FXML
	protected TableColumn<Instruction, String> colBelongTo;
	@FXML
	protected TableColumn<Instruction, String> colInsType;
	@FXML
	protected TableColumn<Instruction, String> colInsStatus;
	@FXML
	protected TableColumn<Instruction, Number> colInsProgress;
	/**
	 * Its cells ignore the cell value and rebuild their buttons from the row's transfer actions on
	 * every update.
	 */
	@FXML
	protected TableColumn<Instruction, List<ActionInfo>> colInsOption;
	@FXML
	protected TableColumn<Instruction, Object> colInsDetail;
	@FXML
	protected TableColumn<Instruction, String> colInsBeginTime;
	@FXML
	protected TableColumn<Instruction, String> colInsEndTime;
	@FXML
	private TableColumn<Instruction, String> colSecId;
	@FXML
	private TableColumn<Instruction, String> colMarket;
	@FXML
	protected TableColumn<Instruction, String> colInsObj;
	@FXML
	protected TableColumn<Instruction, Number> colQty;
	@FXML
	protected TableColumn<Instruction, Number> colCumAmount;
	@FXML
	protected TableColumn<Instruction, Number> colAvgPx;
	@FXML
	protected TableColumn<Instruction, String> colSide;
	@FXML
	protected TableColumn<Instruction, String> colInsInfo;
	@FXML
	protected TableColumn<Instruction, String> colInsPrice;
	@FXML
	protected TableColumn<Instruction, String> colExpiredDate;
	@FXML
	protected TableColumn<Instruction, Number> colOrderAmount;
	/**
	 * When cleared, pd hides instructions whose raw status is 6, 7, 4, 59 or 61.
	 */
	@FXML
	protected CheckBox checkboxFinished;
	/**
	 * When cleared, pd keeps only instructions whose raw status is "17".
	 */
	@FXML
	protected CheckBox checkboxDisted;
	@Inject
	protected DialogFactory df;
	@Inject
	protected MObjFactory of;
	@Inject
	protected MxAlert alert;
	@FXML
	protected TextField searchText;
	@Inject
	protected InstructionModel model;
	@Inject
	protected ResourceModel resourceModel;
	@Inject
	protected InstructionExecMng resourceDetailMng; // 资源详细查询配置
	@Inject
	protected IUiRightService rightsModel;
	@Inject
	protected IRefDataMng refMng;
	/**
	 * Header check box of colSelected. lstnCheckbox copies its state onto every row currently in
	 * mxList.
	 */
	protected CheckBox checkBox = new CheckBox();
	protected static final int DOUBLE_CLICK_COUNT = 2;
	@Inject
	protected ExecutorService exe;
	@Inject
	private MEventService es;
	@Inject
	private EPartService eps;
	@Inject
	private AlgoQueryModel algoTradeModel;

	@FXML
	private TableView<User> tableTrader;
	@FXML
	protected TableColumn<User, String> colTraderName;
	@FXML
	private Button btnDistribute;
	@FXML
	private Button btnForward;
	@FXML
	private Button btnReject;
	@Inject
	private PortfolioAccountModel portfModel;
	@Inject
	private IWorkFlowService wfService;
	@Inject
	private PostMngServiceImpl postMng;

	/**
	 * Filtered copy of the model list that backs tableInstruction.
	 */
	protected MxList<Instruction> mxList = new MxList<>();
	/**
	 * Filled by initializeTrader with the cached users of the posts found in the workflows, then
	 * shown in tableTrader.
	 */
	protected MxList<User> mxTraderList = new MxList<>();
	/**
	 * Id of the user selected in tableTrader, or an empty string when none is selected. An empty
	 * value turns off the trader check in premise and blocks the per-row distribute and forward
	 * actions.
	 */
	private String trader = "";
	/**
	 * Key is a workflow attribute id as a string; the value is the post ids listed in step 4 of
	 * that workflow. The executor task in initializeTrader writes it, and the UI thread reads it.
	 */
	private Map<String, HashSet<String>> workflowPostMap = new ConcurrentHashMap<>();
	/**
	 * Same keys as workflowPostMap, each holding the user ids of that workflow's step-4 posts.
	 * premise looks up an instruction's flow attribute id here.
	 */
	private Map<String, HashSet<String>> workflowTraderMap = new ConcurrentHashMap<>();

	

	/**
	 * Checks run in a fixed order and the first failure drops the row. Example: descId 7, raw
	 * status "17", both check boxes cleared, trader empty and search text "" passes every check,
	 * because every string contains "", so the row is kept.
	 */
	protected Predicate<Instruction> pd = en -> {
		String text = searchText.getText().trim();
		String status = en.getStatus().getRaw();
		// Only instructions whose descId is 7 can appear at all, whatever the check boxes say.
		if (en.getDescId() != 7) return false;			
		if (!checkboxDisted.isSelected() && !"17".equals(status)) return false;
		if (!checkboxFinished.isSelected() && (
				"6".equals(status) || "7".equals(status) || "4".equals(status) 
				|| "59".equals(status) || "61".equals(status))) return false;
		// premise drops raw status "5" and, once a trader is selected, any instruction whose
		// workflow set does not hold that trader.
		if(!premise(en)){
			return false;
		}
		// A row is dropped only when its id, belongTo and security code all miss the text. A null
		// belongTo keeps the row whatever the search text is.
		if(!en.getId().contains(text) && en.getBelongTo() != null 
			&& !en.getBelongTo().contains(text) && !en.getSecurityCode().contains(text)){
			return false;
		}
		// Both branches return true, so a row that reaches this point is always kept; extend does
		// not change the outcome here.
		if(extend(en)) {
			return true;
		}
		return true;
	};

	/**
	 * Does nothing while the part is hidden; onVisit replays it later. The rebuild is queued on
	 * the FX thread because it changes table items.
	 */
	private InvalidationListener lstnModel = ob -> {
		if (!isVisible())
			return;
		Platform.runLater(() -> {
			// The model list is copied while holding its own monitor, so a writer on another
			// thread cannot change it halfway through the copy. The filtering then works on the
			// copy.
			List<Instruction> newList = Collections.synchronizedList(new ArrayList<>());
			synchronized (model.getList().getList()) {
				newList.addAll(model.getList().getList());
			}
			mxList.update(newList, pd);
			// Hook that runs after every rebuild; it is empty here.
			handleCheckBox();
			tableInstruction.sort();
		});
	};

	/**
	 * Unlike lstnModel, it has no visibility check. It re-filters straight from the model list
	 * under that list's monitor and is shared by the search box, both status check boxes and
	 * rebuildFilter.
	 */
	private InvalidationListener lstnSearch = ob -> Platform.runLater(() -> {
		synchronized (model.getList().getList()) {
			mxList.filter(model.getList().getList(), pd);
		}
		tableInstruction.sort();
	});
	/**
	 * Sets the distribute flag on every row now in mxList, so the header box affects only rows
	 * that passed pd, not hidden ones.
	 */
	private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> e.setDistributeSelected(now));
		}
	};
	/**
	 * Each cell keeps one HBox and refills it from getActions on every update. This way a reused
	 * cell shows the buttons of the instruction now in its row.
	 */
	protected Callback<TableColumn<Instruction, List<ActionInfo>>, TableCell<Instruction, List<ActionInfo>>> cellFactory = new Callback<TableColumn<Instruction, List<ActionInfo>>, TableCell<Instruction, List<ActionInfo>>>() {
		@Override
		public TableCell<Instruction, List<ActionInfo>> call(TableColumn<Instruction, List<ActionInfo>> column) {
			TableCell<Instruction, List<ActionInfo>> cell = new TableCell<Instruction, List<ActionInfo>>() {
				final HBox hbox = new HBox();

				@Override
				public void updateItem(List<ActionInfo> actions, boolean empty) {
					super.updateItem(actions, empty);
					// Empty and row-less cells are cleared, so a recycled cell does not keep
					// buttons from an earlier row.
					if (empty || getTableRow() == null || getTableRow().getItem() == null) {
						setGraphic(null);
						setText(null);
						return;
					}
					hbox.getChildren().clear();
					Instruction ins = Instruction.class.cast(getTableRow().getItem());
					hbox.getChildren().setAll(getActions(ins));
					setGraphic(hbox);
					setText(null);
				}
			};
			return cell;
		}
	};

	/**
	 * Each cell has one detail button. Its handler is set again on every update, so a recycled
	 * cell opens the detail of its current row.
	 */
	protected Callback<TableColumn<Instruction, Object>, TableCell<Instruction, Object>> detailCellFactory = new Callback<TableColumn<Instruction, Object>, TableCell<Instruction, Object>>() {
		@Override
		public TableCell<Instruction, Object> call(TableColumn<Instruction, Object> column) {
			TableCell<Instruction, Object> cell = new TableCell<Instruction, Object>() {
				final Button btn = new Button("详情");

				@Override
				public void updateItem(Object obj, boolean empty) {
					super.updateItem(obj, empty);
					if (empty || getTableRow() == null || getTableRow().getItem() == null) {
						setGraphic(null);
						setText(null);
						return;
					}

					Instruction ins = Instruction.class.cast(getTableRow().getItem());
					btn.setOnAction(event -> showDetail(ins));
					btn.getStyleClass().add("btnOperation");
					setGraphic(btn);
					setText(null);
				}
			};
			return cell;
		}
	};
	@Inject
	private UserMngServiceImpl userMng;
	@Inject
	private AlgoMiseMng miseMng;
	@Inject
	private LoadPartModel load;

	/**
	 * Result for a trader-filtered case: with trader "u1" and workflowTraderMap mapping the
	 * instruction's flow attribute id "12" to {"u1","u2"}, the method returns true. A flow
	 * attribute id missing from the map gives a null set, which returns false.
	 */
	public boolean premise(Instruction ins){
		if ("5".equals(ins.getStatus().getRaw())) {
			return false;
		}
		if (StringUtils.isEmpty(trader)) {
			return true;
		}
		HashSet<String> traderSet = workflowTraderMap.get(ins.getFlowAttrId());
		if (traderSet != null && traderSet.contains(trader)) {
			return true;
		}
		return false;
	}
	/**
	 * Hook called by pd; it returns false here, so it never widens or narrows the filter.
	 */
	public boolean extend(Instruction order) {
		return false;
	}
	/**
	 * Runs the model listener directly, so the table catches up on changes it skipped while
	 * hidden. The listener still does nothing if the part is not visible.
	 */
	public void onVisit() {
		getLstnModel().invalidated(null);
	}
	
	/**
	 * Empty hook that lstnModel calls after each rebuild.
	 */
	protected void handleCheckBox() {

	}

	/**
	 * 快捷审批，按照用户勾选的指令来审批
	 */
	@FXML
	private void hotkeyApprove() {
		// Unlike the bulk buttons, this scans the whole model list and uses isSelected rather than
		// the distribute flag, so rows hidden by pd are included too.
		hotkeyApprove(model.getList().getList().stream().filter(item -> item.isIsApproveStep() && item.isSelected())
				.collect(Collectors.toList()));
	}

	/**
	 * An empty list only shows a warning. In the dialog, OK approves, NO rejects, and any other
	 * button leaves the instructions unchanged.
	 */
	private void hotkeyApprove(List<Instruction> instructions) {
		if (instructions.isEmpty()) {
			alert.alert(Alert.AlertType.WARNING, "没有可以批量审批的指令");
			return;
		}
		HotkeyApproveDialog obj = of.create(HotkeyApproveDialog.class);
		obj.getInstructions().addAll(instructions);
		MxDialog dialog = df.create(obj, "快捷审批");
		dialog.getButton(ButtonType.OK).setText("审批通过");
		dialog.getButton(ButtonType.NO).setText("驳回");
		ButtonType bt = dialog.launch();
		if (bt.equals(ButtonType.OK)) {
			batchApprove(instructions);
		} else if (bt.equals(ButtonType.NO)) {
			batchReject(instructions);
		}
	}

	/**
	 * Any failed count in the Result turns the message into an error alert; otherwise the same
	 * description is shown as information.
	 */
	private void batchReject(List<Instruction> instructionsCanBeApproved) {
		Result res = model.batchReject(instructionsCanBeApproved);
		if (res.failed > 0) {
			alert.alert(Alert.AlertType.ERROR, res.getDesc("驳回"));
		} else {
			alert.alert(Alert.AlertType.INFORMATION, res.getDesc("驳回"));
		}
	}

	/**
	 * Same reporting rule as batchReject, using the approval wording for the description.
	 */
	private void batchApprove(List<Instruction> instructionsCanBeApproved) {
		Result res = model.batchApprove(instructionsCanBeApproved);
		if (res.failed > 0) {
			alert.alert(Alert.AlertType.ERROR, res.getDesc("审批"));
		} else {
			alert.alert(Alert.AlertType.INFORMATION, res.getDesc("审批"));
		}
	}

	/**
	 * Empty focus hook that initialize also calls once.
	 */
	@Focus
	public void onFocus() {

	}

	/**
	 * Order matters. Listeners are attached before refresh so the first query's change reaches
	 * lstnModel, and createTable binds the items before lstnSearch fills them. initializeTrader
	 * then waits on the calling thread, up to 30 seconds, for the workflow data, and
	 * initializeControl disables the action buttons last.
	 */
	@FXML
	public void initialize() {
		createTraderTable();
		listener();// 事件初始化
		createTable();// table初始化
		refresh();
		onFocus();
		checkAuth();
		getLstnSearch().invalidated(null);
		initializeTrader();
		initializeControl();
	}
	/**
	 * The distribute and forward buttons start disabled; rebuildFilter enables them once a trader
	 * is selected.
	 */
	private void initializeControl() {
		Platform.runLater(()->{
			btnDistribute.setDisable(true);
			btnForward.setDisable(true);
		});
	}
	/**
	 * Removes only the model and search-text listeners. The check box and trader selection
	 * listeners stay attached to controls of this part.
	 */
	@PreDestroy
	protected void close() {
		model.changedProperty().removeListener(getLstnModel());
		searchText.textProperty().removeListener(getLstnSearch());
	}

	/**
	 * listener and close both get the model listener through this getter, so they add and remove
	 * the same instance.
	 */
	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	protected InvalidationListener getLstnSearch() {
		return lstnSearch;
	}

	/**
	 * The two status check boxes reuse lstnSearch, so toggling them re-filters without a new
	 * query. A trader selection goes through rebuildFilter so that trader is updated before the
	 * filter runs.
	 */
	protected void listener() {
		model.changedProperty().addListener(getLstnModel());
		searchText.textProperty().addListener(getLstnSearch());
		checkBox.selectedProperty().addListener(getLstnCheckbox());
		checkboxFinished.selectedProperty().addListener(getLstnSearch());
		checkboxDisted.selectedProperty().addListener(getLstnSearch());
		tableTrader.getSelectionModel().selectedItemProperty().addListener((ChangeListener<User>) (ob, oldV, newV)->{
			rebuildFilter();
		} );
	}

	/**
	 * Example: selecting user id "u1" sets trader to "u1", enables the buttons and re-filters, so
	 * premise hides rows whose workflow set lacks "u1". Clearing the selection resets trader to ""
	 * and shows rows of all workflows again.
	 */
	private void rebuildFilter() {
		
		User selectedItem = tableTrader.getSelectionModel().getSelectedItem();
		if(selectedItem==null){
			trader = "";
			Platform.runLater(()->{
				btnDistribute.setDisable(true);
				btnForward.setDisable(true);
			});
		}else{
			trader = tableTrader.getSelectionModel().getSelectedItem().getId();
			Platform.runLater(()->{
				//有选择 启用按钮
				btnDistribute.setDisable(false);
				btnForward.setDisable(false);
			});
		}
		lstnSearch.invalidated(null);
	}

	/**
	 * Empty hook; nothing in this class calls it.
	 */
	protected void initHotkey() {
	};

	/**
	 * Only asks the model to reload; rows reach the table later through lstnModel.
	 */
	@FXML
	public void refresh() {
		model.query();
	}

	/**
	 * Copies the table content together with its column headers.
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableInstruction);
	}

	/**
	 * Any failure is logged and its message shown, instead of being passed on to the caller.
	 */
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableInstruction, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

	}
	/**
	 * Needs a selected trader. Among the rows whose distribute flag is set, it keeps those whose
	 * transfer actions include id 15; for example, if rows A and B are ticked but only A offers
	 * 15, only A is sent. After confirmation, each one is sent with doDistribute, action 15 and an
	 * empty postil.
	 */
	@FXML
	public void distribute() {
		User selectedTrader = tableTrader.getSelectionModel().getSelectedItem();
		if(selectedTrader==null){
			alert.alert(AlertType.ERROR, "请先选择交易员");
			return;
		}
		List<Instruction> selectedInsList = getSelectedIns();
		List<Instruction> distributeInsList = new ArrayList<>();
		for(Instruction instruction:selectedInsList){
			TransferInfo transferInfo = instruction.getTransferInfo();
			if(transferInfo==null){
				continue;
			}
			// The action list is read under the instruction's own lock, as getActions does, so it
			// is not read while that lock is held elsewhere.
			instruction.getLock().lock();
			try {
				for	(ActionInfo acInfo:transferInfo.getActionInfoList()){
					if(acInfo.getActionId()==15){
						distributeInsList.add(instruction);
					}
				}
			} finally {
				instruction.getLock().unlock();
			}
		}
		if(distributeInsList.isEmpty()){
			alert.alert(AlertType.ERROR, "无指令可分发");
			return ;
		}
		
		// Joins the ids for the confirmation text, each followed by a comma, for example "A1,A2,".
		StringBuilder insSb = new StringBuilder("");
		for(Instruction instruction:distributeInsList){
			insSb.append(instruction.getId()).append(",");
		}
		if(!alert.alert(AlertType.CONFIRMATION, new StringBuilder("是否将指令")
				.append(insSb.toString()).append("分发给").append(selectedTrader.getName()).toString())){
			return;
		}
		StringBuilder errorInfo = new StringBuilder("");
		// A failure does not stop the loop. Failed ids are collected, logged one by one and
		// reported together in one alert.
		for (Instruction ins : distributeInsList) {
			try {
				model.doDistribute(ins, 15, selectedTrader.getId(), "");
			} catch (MException e) {
				errorInfo.append(ins.getId()).append(",");
				logger.error(new StringBuilder(String.valueOf(ins.getId())).append("分发给").append(selectedTrader.getName()).append("失败").toString(),e);
			}
		}
		if(!StringUtils.isEmpty(errorInfo.toString())){
			alert.alert(AlertType.ERROR, new StringBuilder(errorInfo.toString()).append("分发给").append(selectedTrader.getName()).append("失败").toString());
			return;
		}
		alert.alert(AlertType.INFORMATION, "指令分发成功");
	}
	
	/**
	 * Same selection pattern as distribute, but it looks for action id 4 and needs no trader. Each
	 * instruction goes to model.reject with an empty postil.
	 */
	@FXML
	public void reject() {
		List<Instruction> selectedInsList = getSelectedIns();
		List<Instruction> distributeInsList = new ArrayList<>();
		for(Instruction instruction:selectedInsList){
			TransferInfo transferInfo = instruction.getTransferInfo();
			if(transferInfo==null){
				continue;
			}
			instruction.getLock().lock();
			try {
				for	(ActionInfo acInfo:transferInfo.getActionInfoList()){
					if(acInfo.getActionId()==4){
						distributeInsList.add(instruction);
					}
				}
			} finally {
				instruction.getLock().unlock();
			}
		}
		if(distributeInsList.isEmpty()){
			alert.alert(AlertType.ERROR, "无指令可驳回");
			return ;
		}
		
		if(!alert.alert(AlertType.CONFIRMATION, "是否将指令驳回")){
			return;
		}
		StringBuilder errorInfo = new StringBuilder("");
		for (Instruction ins : distributeInsList) {
			try {
				model.reject(ins, 4, "");
			} catch (MException e) {
				errorInfo.append(ins.getId()).append(",");
				logger.error(new StringBuilder(String.valueOf(ins.getId())).append("驳回失败").toString(),e);
			}
		}
		if(!StringUtils.isEmpty(errorInfo.toString())){
			alert.alert(AlertType.ERROR, new StringBuilder(errorInfo.toString()).append("驳回失败").toString());
			return;
		}
		alert.alert(AlertType.INFORMATION, "指令驳回成功");
	
	}
   
	
	/**
	 * Same pattern as distribute with action id 16. The trader field holds the selected user's id
	 * here, because rebuildFilter runs on every selection change.
	 */
	@FXML
	public void forward() {
		User selectedTrader = tableTrader.getSelectionModel().getSelectedItem();
		if(selectedTrader==null){
			alert.alert(AlertType.ERROR, "请先选择交易员");
			return;
		}
		List<Instruction> selectedInsList = getSelectedIns();
		List<Instruction> distributeInsList = new ArrayList<>();
		for(Instruction instruction:selectedInsList){
			TransferInfo transferInfo = instruction.getTransferInfo();
			if(transferInfo==null){
				continue;
			}
			// Instructions whose authorizer string already contains the selected trader's id are
			// left out of the forward.
			if(instruction.getAuthorizer()!=null&&instruction.getAuthorizer().contains(trader)){
				continue;
			}
			instruction.getLock().lock();
			try {
				for	(ActionInfo acInfo:transferInfo.getActionInfoList()){
					if(acInfo.getActionId()==16){
						distributeInsList.add(instruction);
					}
				}
			} finally {
				instruction.getLock().unlock();
			}
		}
		if(distributeInsList.isEmpty()){
			alert.alert(AlertType.ERROR, "无指令可转发");
			return ;
		}
		
		StringBuilder insSb = new StringBuilder("");
		for(Instruction instruction:distributeInsList){
			insSb.append(instruction.getId()).append(",");
		}
		if(!alert.alert(AlertType.CONFIRMATION, new StringBuilder("是否将指令")
				.append(insSb.toString()).append("转发给").append(selectedTrader.getName()).toString())){
			return;
		}
		StringBuilder errorInfo = new StringBuilder("");
		for (Instruction ins : distributeInsList) {
			try {
				model.doDistribute(ins, 16, selectedTrader.getId(), "");
			} catch (MException e) {
				errorInfo.append(ins.getId()).append(",");
				logger.error(new StringBuilder(String.valueOf(ins.getId())).append("转发给").append(selectedTrader.getName()).append("失败").toString(),e);
			}
		}
		if(!StringUtils.isEmpty(errorInfo.toString())){
			alert.alert(AlertType.ERROR, new StringBuilder(errorInfo.toString()).append("转发给").append(selectedTrader.getName()).append("失败").toString());
			return;
		}
		alert.alert(AlertType.INFORMATION, "指令转发成功");
	}
	/**
	 * Clearing the selection fires the trader listener, so rebuildFilter resets trader to "" and
	 * disables the buttons.
	 */
	@FXML
	private void clearSelected() {
		tableTrader.getSelectionModel().clearSelection();
	}
	/**
	 * Reads only the table's items, that is, rows that passed pd, and keeps those with the
	 * distribute flag set.
	 */
	private List<Instruction> getSelectedIns() {
		return tableInstruction.getItems().stream().filter(item -> {
			return item.isDistributeSelected();
		}).collect(Collectors.toList());
	}
	
	

	/**
	 * Copies the actions under the instruction's lock and builds the buttons after releasing it.
	 * Only ids 4, 15 and 16 get a button, because the default case continues past the add. For
	 * example, actions 4, 15 and 9 yield two buttons.
	 */
	private List<Button> getActions(Instruction instruction) {
		List<Button> actions = new ArrayList<>();
		if(instruction.getTransferInfo()!=null){
			instruction.getLock().lock();
			ArrayList<ActionInfo> arrayList = new ArrayList<>();
			try {
				arrayList.addAll(instruction.getTransferInfo().getActionInfoList());
			} finally {
				instruction.getLock().unlock();
			}
			for(ActionInfo action:arrayList){
				Button btn = new Button(action.getActionName());
				btn.setMinWidth(100);
				btn.getStyleClass().add("btnOperation");
				switch (action.getActionId()) {
				case 4:
					btn.setOnAction(event ->reject(instruction, action.getActionId()));
					break;
				case 15:
					btn.setOnAction(event ->distribute(instruction, action.getActionId()));
					break;
				case 16:
					btn.setOnAction(event ->forward(instruction, action.getActionId()));
					break;
				default:
					continue;
				}
				actions.add(btn);
			}
			
		}
		return actions;
	}

	/**
	 * Wires each column to its instruction property. Progress and traded amount come from the
	 * instruction's resource object rather than from the instruction itself.
	 */
	protected void createTable() {
		colSelected.setGraphic(checkBox);
		colSelected.setCellValueFactory(data -> data.getValue().distributeSelectedProperty());
		colSelected.setCellFactory(column -> new MxCheckBoxTableCellIns());
		colSelected.setSortable(false);
		// CheckBoxTableCell lets the user toggle only when the table is editable, so the selection
		// column needs this.
		colSelected.getTableView().setEditable(true);
		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colBelongTo.setCellFactory(column -> new InstructionDistributeQueryPartBelongToCell(this));
		colInsType.setCellValueFactory(data -> data.getValue().exTypeProperty());
		colInsProgress.setCellValueFactory(data -> data.getValue().getResource().ratioProperty());
		colInsProgress.setCellFactory(column -> new DoubleTableCell());
		colInsStatus.setCellValueFactory(data -> data.getValue().oprAndStatusProperty());
		colInsPrice.setCellValueFactory(data -> data.getValue().insPriceProperty());
		colInsOption.setCellValueFactory(data -> data.getValue().actionListProperty());
		colInsOption.setCellFactory(cellFactory);
		colInsDetail.setCellFactory(detailCellFactory);
		colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		colSecId.setCellValueFactory(data -> data.getValue().securityCodeProperty());
		colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketNameProperty());
		colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
		colQty.setCellFactory(column -> new NumberTableCell());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(column -> new InstructionSideCell<>()); 
		colInsInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		colInsInfo.setCellFactory(column -> new InstructionDistributeQueryPartErrInfoCell(this));

		colCumAmount.setCellValueFactory(data -> data.getValue().getResource().tradeAmountProperty());
		colCumAmount.setCellFactory(column -> new ZeroDoubleTableCell());
		colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colOrderAmount.setCellFactory(column -> new DoubleTableCell());
		colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		colAvgPx.setCellFactory(column -> new AvgPriceCell());
		colExpiredDate.setCellValueFactory(data -> data.getValue().expireDateProperty());

		// From here on, mxList.update and mxList.filter change the rows the table shows.
		tableInstruction.setItems(mxList.getList());
		tableInstruction.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableInstruction);
	}
	
	
	/**
	 * Trader names only. The items are mxTraderList's list, which initializeTrader fills.
	 */
	private void createTraderTable(){
		colTraderName.setCellValueFactory(data -> data.getValue().nameProperty());
		tableTrader.setItems(mxTraderList.getList());
		tableTrader.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableTrader);
	}

	/**
	 * Collects the trader ids allowed for each workflow. The background task fills postIds and the
	 * two workflow maps, and counts the latch down when it is done. await returns after that, or
	 * after 30 seconds. On timeout or interruption an alert is shown and nothing is merged.
	 */
	private void initializeTrader() {
		// Single count, released only at the end of initPortfolioValue.
		CountDownLatch cdl = new CountDownLatch(1);

		// A plain set written by the executor task. It is read here only after await returns true,
		// and the latch makes the task's writes visible at that point.
		HashSet<String> postIds = new HashSet<>();
		exe.execute(() -> {
			initFundAccountValue(cdl, postIds);
			initPortfolioValue(cdl, postIds);
		});
		try {
			if (!cdl.await(30000, TimeUnit.MILLISECONDS)) {
				Platform.runLater(() -> alert.alert(AlertType.ERROR, "加载指令模板超时"));
				return;
			}
			// Maps each post id to its user ids. Every user found in the user cache is also added
			// to the trader table as it is met.
			Map<String, Set<String>> postUserMap = new HashMap<>();
			for (String postId : postIds) {
				List<String> userList = postMng.getUserIdsViaPostId(postId);
				HashSet<String> userIdSet = new HashSet<>();
				postUserMap.put(postId, userIdSet);
				for (String userId : userList) {
					userIdSet.add(userId);
					try {
						User cachedUser = userMng.getCachedUser(userId);
						if (cachedUser != null)
							mxTraderList.add(cachedUser);
					} catch (MException e) {
						logger.error("根据id获取缓存用户出错", e);
					}
				}
			}
			// Merge step. Example: workflow "12" has posts {"p1","p2"}, p1 has {u1} and p2 has
			// {u2,u3}, so "12" ends with {u1,u2,u3}. Posts with no entry in postUserMap add
			// nothing.
			for (Map.Entry<String, HashSet<String>> postEntry : workflowPostMap.entrySet()) {
				HashSet<String> traderSet = workflowTraderMap.get(postEntry.getKey());
				HashSet<String> posts = postEntry.getValue();
				for (String post : posts) {
					if (postUserMap.get(post) != null)
						traderSet.addAll(postUserMap.get(post));
				}
			}
		} catch (InterruptedException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, "加载指令模板超时"));
		}

	}
	
	/**
	 * Adds nothing to postIds and leaves counting down the latch to initPortfolioValue.
	 */
	private void initFundAccountValue(CountDownLatch cdl, HashSet<String> postIds) {
		// TODO 基金账户工作流审批信息
	}

	
	/**
	 * For each portfolio, it looks up the workflow assigned to it and keeps only those whose id is
	 * 7. Each one is registered under its workflow attribute id, and a lookup failure is logged
	 * and that portfolio skipped. The latch is released after the loop whatever happened.
	 */
	private void initPortfolioValue(CountDownLatch cdl, HashSet<String> postIds) {
		List<Portfolio> portfolios = portfModel.getPortfolios();
		for (Portfolio portfo : portfolios) {
			try {
				WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(portfo.getId(),
						BsDict.INSTRUCT_OBJ_TYPE_PORTFOLIO);
				if (wf == null)
					continue;
				if (wf.getId() != 7) {
					continue;
				}
				// A fresh empty trader set is put for this key, replacing any set from an earlier
				// portfolio with the same workflow attribute id.
				workflowTraderMap.put(String.valueOf(wf.getWorkflowAttrId()), new HashSet<String>());
				List<String> stepPostIds = new ArrayList<>();
				List<AccntStepAttribute> stepList = wf.getSteps();
				// Step 4 posts are taken only when some step 3 lists the post id from postMng.
				// Otherwise the workflow gets an empty post set and, after the merge, no traders.
				boolean anyMatch = stepList.stream().anyMatch(
						step -> step.getStepId() == 3
								&& step.getObjIds().contains(postMng.getPostId()));
				if (anyMatch) { // 用来分发的步骤，有自己也就只操作自己的
					for (AccntStepAttribute step : stepList) {
						// If several steps have id 4, the last one wins.
						if (step.getStepId() == 4) {
							stepPostIds = step.getObjIds();
						}
					}
				}
				workflowPostMap.put(String.valueOf(wf.getWorkflowAttrId()), new HashSet<>(stepPostIds));
				postIds.addAll(stepPostIds);
			} catch (MException e) {
				logger.error("查询工作流失败", e);
			}
		}

		// Releases initializeTrader's wait; the maps and postIds are complete at this point.
		cdl.countDown();
	}

	/**
	 * After the base class restores the table, the rows are sorted by instruction id in descending
	 * order.
	 */
	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		colInsId.setSortType(TableColumn.SortType.DESCENDING);
		tableInstruction.getSortOrder().add(colInsId);
		tableInstruction.sort();
	}

	/**
	 * Per-row variant. It uses the trader field, asks for a postil in a dialog, and gives up on
	 * any button other than OK.
	 */
	private void distribute(Instruction instruction, int actionId) {
		if(StringUtils.isEmpty(trader)){
			alert.alert(AlertType.ERROR, "请先选择交易员");
			return;
		}
		try {
			InstructionPostilDialog obj = of.create(InstructionPostilDialog.class);
			MxDialog dialog = df.create(obj, "指令分发");
			ButtonType bt = dialog.launch();
			if (!bt.equals(ButtonType.OK)) {
				return;
			}
			model.doDistribute(instruction, actionId,trader, obj.getPostil());
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "指令分发出错");
			return ;
		}
		alert.alert(AlertType.INFORMATION, "指令分发成功");
	}
	
	/**
	 * Same flow as the per-row distribute. The actionId from the clicked button is passed through
	 * to doDistribute.
	 */
	private void forward(Instruction instruction, int actionId) {
		if(StringUtils.isEmpty(trader)){
			alert.alert(AlertType.ERROR, "请先选择交易员");
			return;
		}
		try {
			InstructionPostilDialog obj = of.create(InstructionPostilDialog.class);
			MxDialog dialog = df.create(obj, "指令转发");
			ButtonType bt = dialog.launch();
			if (!bt.equals(ButtonType.OK)) {
				return;
			}
			model.doDistribute(instruction, actionId,trader, obj.getPostil());
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "指令转发出错");
			return ;
		}
		alert.alert(AlertType.INFORMATION, "指令转发成功");
	}
	

	/**
	 * Asks for confirmation, then submits the cancel request with an empty postil. A failure is
	 * logged and shown along with the exception text.
	 */
	protected void applyCancel(Instruction instruction, int actionId) {
		logger.info(new StringBuilder("指令申请撤销|").append(instruction.getId()).toString());
		if (!alert.alert(AlertType.CONFIRMATION, "是否申请撤销指令")) {
			return;
		}
		try {
			model.applyCancel(instruction, actionId, "");
		} catch (MException e) {
			logger.error(new StringBuilder("instruction applyCancel failed ").append(instruction.getId()).toString(), e);
			alert.alert(AlertType.ERROR, new StringBuilder("申请撤销出错，").append(e).toString());
		}
	}

	/**
	 * A failed model cancel is only logged; the order and resource cancellation still runs, with
	 * cancelResource false.
	 */
	protected void approveCancel(Instruction instruction, int actionId) {
		if (!alert.alert(AlertType.CONFIRMATION, "是否撤销", "指令撤销")) {
			return;
		}
		logger.info(new StringBuilder("指令审批撤销|").append(instruction.getId()).toString());
		try {
			model.cancel(instruction, actionId, "");
		} catch (Exception | MException e) {
			logger.error("管理端指令撤销失败", e);
		}
		cancelResourceAndOrder(instruction, actionId, false);
	}

	/**
	 * Records the review with the entered postil only on OK. Failures are logged, not shown.
	 */
	protected void reviewed(Instruction instruction, int actionId) {
		try {
			InstructionPostilDialog obj = of.create(InstructionPostilDialog.class);
			MxDialog dialog = df.create(obj, "指令阅知");
			ButtonType bt = dialog.launch();
			if (bt.equals(ButtonType.OK)) {
				model.reviewed(instruction, actionId, obj.getPostil());
			}
		} catch (MException e) {
			logger.error(new StringBuilder("instruction review failed ").append(instruction.getId()).toString(), e);
		}
	}

	/**
	 * Delegates to entrust, which selects the row and opens the matching part.
	 */
	protected void tradeExecute(Instruction instruction, int actionId) {
		entrust(instruction, actionId);
	}

	/**
	 * Unlike approveCancel, this passes cancelResource true, so resource cancellation is handled
	 * as well.
	 */
	protected void tradeCancel(Instruction instruction, int actionId) {
		selectRow(instruction);
		if (!alert.alert(AlertType.CONFIRMATION, "是否撤销", "指令撤销")) {
			return;
		}
		cancelResourceAndOrder(instruction, actionId, true);
	}

	/**
	 * @param instruction
	 * @param actionId
	 * @param cancelResource
	 *            win 申请撤销 默认不用管资源状态 false apama 撤销的话 需要处理资源掉单状态 true
	 */
	private void cancelResourceAndOrder(Instruction instruction, int actionId, boolean cancelResource) {
		// Dispatch on the raw instruction type. Every handled branch ends with model.addToDirty,
		// and an unlisted type does nothing at all.
		switch (instruction.getType().getRaw()) {
		case "64":// 期货
			futuresOrderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			return;
		case "2":
		case "3":
			// For OIS, the only step is a resource cancel, and only when cancelResource is true;
			// no order cancel is sent.
			if (instruction.getSecurityType().equals("OIS")) {
				if (cancelResource) {
					resourceCancel(instruction);
				}
				model.addToDirty(instruction);
				return;
			}
			// Algo orders are cancelled first, and only if the instruction can be modified.
			if (instruction.isCanModify()) {
				cancelAlgo(instruction);
			}
			orderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			return;
		case "8":
		case "9":
			cancelAlgo(instruction);
			orderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			return;
		case "32":
		case "34":
			blockOrderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			return;
		case "4":
		case "5": {
			if (instruction.isCanModify()) {
				cancelAlgo(instruction);
			}
			basketCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			return;
		}
		case "12":
		case "13":
		case "16":
		case "17":
			cancelBasketAlgo(instruction.getId());
			orderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			return;
		default:
			return;
		}

	}

	/**
	 * Reloads the mise model and cancels each algo whose reference equals the instruction id and
	 * whose raw status is "0" or "1". Each failure is logged without stopping the loop.
	 */
	private void cancelBasketAlgo(String instructionId) {
		algoTradeModel.miseModel.query();
		List<AlgoBaseOrder> algoList = new ArrayList<>();
		algoList.addAll(algoTradeModel.getMiseList());
		for (AlgoBaseOrder baseOrder : algoList) {
			if (baseOrder.getAlgoParam().getReference().equals(instructionId)
					&& (baseOrder.getStatus().getRaw().equals("0")
							|| baseOrder.getStatus().getRaw().equals("1"))) {
				try {
					miseMng.miseCancelOrder(baseOrder.getSubAcct(), baseOrder.getBaseId());
				} catch (MException e) {
					logger.error(e, e);
				}
			}
		}
	}

	/**
	 * Instructions with raw status 5, 6 or 8 are skipped. Otherwise there are two passes: the algo
	 * order list through algoTradeModel.cancelOrder, then the base orders from queryBaseOrder
	 * through miseMng, both limited to raw status "0" or "1".
	 */
	private void cancelAlgo(Instruction instruction) {
		switch (instruction.getStatus().getRaw()) {
		case "5":
		case "6":
		case "8":
			return;
		}
		algoTradeModel.query();
		List<AlgoBaseOrder> listApama = new ArrayList<>();
		listApama.addAll(algoTradeModel.getOrderList());
		for (AlgoBaseOrder baseOrder : listApama) {
			if (baseOrder.getAlgoParam().getReference().equals(instruction.getId()) && (
					baseOrder.getStatus().getRaw().equals("0") || 
					baseOrder.getStatus().getRaw().equals("1"))) {
				try {
					algoTradeModel.cancelOrder(baseOrder);
				} catch (MException e) {
					logger.error(e, e);
				}
			}
		}

		// If the base order query fails, this second pass is skipped and only the error is logged.
		List<AlgoBaseOrder> listMise = new LinkedList<AlgoBaseOrder>();
		try {
			listMise.addAll(algoTradeModel.queryBaseOrder(instruction));
			for (AlgoBaseOrder baseOrder : listMise) {
				if (baseOrder.getInstructionId().equals(instruction.getId()) && (
					baseOrder.getStatus().getRaw().equals("0") ||
					baseOrder.getStatus().getRaw().equals("1"))) {
					try {
						miseMng.miseCancelOrder(baseOrder.getSubAcct(), baseOrder.getBaseId());
					} catch (MException e) {
						logger.error(e, e);
					}
				}
			}
		} catch (MException e1) {
			logger.error(e1, e1);
		}
	}

	/**
	 * Submits a resource cancel and reports the result in an alert; failures are also logged with
	 * the instruction id.
	 */
	private void resourceCancel(Instruction instruction) {
		try {
			model.cancelResource(instruction);
			alert.alert(AlertType.INFORMATION, "撤单已提交");
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "指令撤销失败");
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("指令撤销失败").toString(), e);
		}
	}

	/**
	 * When SUC_COUNT in the returned event is 0, the instruction is also marked dirty here.
	 */
	private void orderCancel(Instruction instruction, boolean cancelResource) {
		try {
			MEvent event = model.orderCancel(instruction, cancelResource);
			alert.alert(AlertType.INFORMATION, "撤单已提交");
			if(event.getInt(MxDict.SUC_COUNT) == 0) {
				//若订单全撤失败，插入shm
				model.addToDirty(instruction);
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "指令撤销失败");
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("指令撤销失败").toString(), e);
		}
	}

	/**
	 * Submits the block order cancel and marks the instruction dirty only when the call succeeds.
	 */
	private void blockOrderCancel(Instruction instruction, boolean cancelResource) {
		try {
			model.blockOrderCancel(instruction, cancelResource);
			alert.alert(AlertType.INFORMATION, "撤单已提交");
			model.addToDirty(instruction);
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "指令撤销失败");
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("指令撤销失败").toString(), e);
		}
	}

	/**
	 * Same reporting as orderCancel, using the futures cancel call.
	 */
	private void futuresOrderCancel(Instruction instruction, boolean cancelResource) {
		try {
			MEvent event = model.futuresOrderCancel(instruction, cancelResource);
			alert.alert(AlertType.INFORMATION, "撤单已提交");
			if(event.getInt(MxDict.SUC_COUNT) == 0) {
				//若订单全撤失败，插入shm
				model.addToDirty(instruction);
			}
		}catch (MException e) {
			alert.alert(AlertType.ERROR, "指令撤销失败");
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("指令撤销失败").toString(), e);
		}
	}

	/**
	 * Failures use their own basket wording in both the alert and the log.
	 */
	private void basketCancel(Instruction instruction, boolean cancelResource) {
		try {
			model.basketCancel(instruction, cancelResource);
			alert.alert(AlertType.INFORMATION, "撤单已提交");
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "篮子指令撤销失败");
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("篮子指令撤销失败").toString(), e);
		}
	}

	/**
	 * Selects the row, then lets sendEvent choose the part to open.
	 */
	protected void entrust(Instruction instruction, int actionId) {
		selectRow(instruction);
		sendEvent(instruction);
	}

	/**
	 * Only raw type "4" goes through the basket path; every other type uses sendEvent.
	 */
	protected void entrustBasket(Instruction instruction, int actionId) {
		selectRow(instruction);
		if ("4".equals(instruction.getType().getRaw())) {
			sendBasketEvent(instruction);
		} else {
			sendEvent(instruction);
		}

	}

	/**
	 * The instruction must be in an order step or an approve step. In an order step, regular,
	 * algo, block and futures instructions first refresh their available quantity, and a failure
	 * aborts. Types 4 and 12 open the basket shortcut part or the approve part after loading the
	 * basket items. Every instruction that gets this far is then posted to the panel.
	 */
	protected void sendBasketEvent(Instruction instruction) {
		if (instruction == null)
			return;
		if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
			alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态或指令剩余可执行数量");
			return;
		}
		MEvent eCall = new MEvent();
		// 拆单 则更新resource表
		if (instruction.getIsOrderStep()) {
			if (instruction.isRegular() || instruction.isAlgo() || instruction.isBlock() || instruction.isFutures()) {
				try {
					model.udpateAvailableOrderQty(instruction);
				} catch (MException e) {
					alert.alert(AlertType.ERROR, "更新资源详情出错");
					logger.error("更新资源详情出错", e);
					return;
				}
			}
		}
		if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"4", "12"})) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.INSTRUCTION_SHORTCUT_BASKET_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep()) {
					return;
				}
				newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_APPROVE_PART);
			}
			if (instruction.getBasketOrderAdvice() == null) {
				alert.alert(AlertType.ERROR, "篮子指令信息为空");
				return;
			}
			queryBasketItems(instruction);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}
		eCall.put("instruction", instruction);
		es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
	}

	/**
	 * Routes the instruction to an execution part when it is in an order step, or to an approval
	 * part otherwise, then posts it. Example: type "2", not OIS, market "SZSC", order step opens
	 * the hkwolun execution part.
	 */
	protected void sendEvent(Instruction instruction) {
		if (instruction == null)
			return;

		if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
			alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态或指令剩余可执行数量");
			return;
		}
		MEvent eCall = new MEvent();

		// 拆单 则更新resource表
		if (instruction.getIsOrderStep()) {
			if (instruction.isRegular() || instruction.isAlgo() 
					|| instruction.isBlock() || instruction.isFutures()) {
				try {
					model.udpateAvailableOrderQty(instruction);
				} catch (MException e) {
					alert.alert(AlertType.ERROR, "更新资源详情出错");
					logger.error("更新资源详情出错", e);
					return;
				}
			}
		}
		// OIS instructions of type "2" are checked before the general type "2" branch, so they get
		// their own parts.
		if ("2".equals(instruction.getType().getRaw())
				&& instruction.getSecurityType().equals("OIS")) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_APPROVE_PART);
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} else if ("2".equals(instruction.getType().getRaw())) {
			boolean isHk = "SHSC"
					.equals(instruction.getOrderAdvice().getMarket());
			isHk |= "SZSC"
					.equals(instruction.getOrderAdvice().getMarket());
			String partId = null;
			if (instruction.getIsOrderStep()) {
				partId = isHk ? "cms.tmx.instructions.part.hkwolun.execution"
						: "cms.tmx.instructions.part.regular.execution";
			} else {
				if (!instruction.isIsApproveStep())
					return;
				partId = isHk ? "cms.tmx.instructions.part.hkwolun.approve"
						: "cms.tmx.instructions.part.regular.approve";
			}
			MPart newPart = eps.findPart(partId);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} 
		
		// This is a separate if, not part of the chain above or below, so type "8" is checked on
		// its own.
		if ("8".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_APPROVE_PART);
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} 
		
		// Start of the chain for the remaining types. A type outside every branch opens no part,
		// but the event below is still sent.
		if ("3".equals(instruction.getType().getRaw())) {
			boolean isHk = "SHSC"
					.equals(instruction.getOrderAdvice().getMarket());
			isHk |= "SZSC"
					.equals(instruction.getOrderAdvice().getMarket());
			String partId = null;
			if (instruction.getIsOrderStep()) {
				partId = isHk ? "cms.tmx.instructions.part.portfolio.hkwolun.execution"
						: "cms.tmx.instructions.part.portfolio.execution";
			} else {
				if (!instruction.isIsApproveStep())
					return;
				partId = isHk ? "cms.tmx.instructions.part.portfolio.hkwolun.approve"
						: "cms.tmx.instructions.part.portfolio.approve";
			}
			MPart newPart = eps.findPart(partId);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}
		else if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"5", "13"})) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_APPROVE_PART);
			}
			if (instruction.getBasketOrderAdvice() == null) {
				alert.alert(AlertType.ERROR, "篮子指令信息为空");
				return;
			}
			queryBasketItems(instruction);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} // basket control
		else if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"4", "12"})) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_APPROVE_PART);
			}
			if (instruction.getBasketOrderAdvice() == null) {
				alert.alert(AlertType.ERROR, "篮子指令信息为空");
				return;
			}
			queryBasketItems(instruction);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} else if ("9".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.PORTFOLIO_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.PORTFOLIO_INSTRUCTION_APPROVE_PART);
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}
		else if ("16".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.ADJUST_INSTRUCTION_EXECTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.ADJUST_INSTRUCTION_APPROVE_PART);
			}
			// Adjust instructions need their adjust advice; if it is missing, the method stops
			// before loading items or opening the part.
			if (instruction.getAdjustPosAdvice() == null) {
				alert.alert(AlertType.ERROR, "调仓指令信息为空");
				return;
			}
			queryAdjItems(instruction);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} else if ("17".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.PTFADJUST_INSTRUCTION_EXECTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.PTFADJUST_INSTRUCTION_APPROVE_PART);
			}
			if (instruction.getAdjustPosAdvice() == null) {
				alert.alert(AlertType.ERROR, "调仓指令信息为空");
				return;
			}
			queryAdjItems(instruction);
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} else if ("32".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.BLOCK_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.BLOCK_INSTRUCTION_APPROVE_PART);
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} else if ("34".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.FIXED_INCOME_INSTRUCTION_EXCUTION_PART);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.FIXED_INCOME_INSTRUCTION_APPROVE_PART);
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		} else if ("64".equals(instruction.getType().getRaw())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.FUTURE_INSTRUCTIONS_PART_EXECUTION);
			} else {
				if (!instruction.isIsApproveStep())
					return;
				newPart = eps.findPart(MxConf.FUTURE_INSTRUCTIONS_PART_APPROVE);
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}
		// Posted only after the target part has been activated.
		eCall.put("instruction", instruction);
		es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
	}

	/**
	 * Types 4, 5, 12 and 13 count as baskets; showDetail uses this to decide whether to load
	 * basket items.
	 */
	protected boolean isBasket(Instruction instruction) {
		String type = instruction.getType().getRaw();
		switch (type) {
		case "4":
		case "5":
		case "12":
		case "13":
			return true;
		}
		return false;
	}

	/**
	 * Errors are reported on the FX thread, so this can also be called from other threads.
	 */
	protected void queryBasketItems(Instruction instruction) {
		try {
			model.queryBasketItems(instruction);
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, new StringBuilder("查询篮子指令资源详细信息失败：").append(e.getMessage()).toString());
				logger.error(new StringBuilder("查询篮子指令资源详细信息失败：").append(e.getMessage()).toString(), e);
			});
		}
	}

	protected void queryAdjItems(Instruction instruction) {
		try {
			model.queryAdjItems(instruction);
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, new StringBuilder("查询调仓指令资源详细信息失败：").append(e.getMessage()).toString());
				logger.error(new StringBuilder("查询调仓指令资源详细信息失败：").append(e.getMessage()).toString(), e);
			});
		}
	}

	/**
	 * Rejects with the entered postil only on OK. Failures are logged but not shown to the user.
	 */
	protected void reject(Instruction instruction, int actionId) {
		selectRow(instruction);
		try {
			InstructionPostilDialog obj = of.create(InstructionPostilDialog.class);
			MxDialog dialog = df.create(obj, "指令驳回");
			ButtonType bt = dialog.launch();
			if (bt.equals(ButtonType.OK)) {
				model.reject(instruction, actionId, obj.getPostil());
			}
		} catch (MException e) {
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("驳回失败").toString(), e);
		}
	}

	/**
	 * The dialog's own OK and CANCEL buttons are hidden and handed to the audit content through
	 * setOk and setCancel. The button that launch returns then decides whether the approval is
	 * sent.
	 */
	protected void audit(Instruction instruction, int actionId) {
		selectRow(instruction);
		InstructionAuditDialog obj = of.create(InstructionAuditDialog.class);
		MxDialog dialog = df.create(obj, "指令审批");
		dialog.getButton(ButtonType.OK).setVisible(false);
		dialog.getButton(ButtonType.CANCEL).setVisible(false);
		obj.setOk(dialog.getButton(ButtonType.OK));
		obj.setCancel(dialog.getButton(ButtonType.CANCEL));
		obj.setInstruction(instruction);
		ButtonType bt = dialog.launch();
		if (bt.equals(ButtonType.OK)) {
			try {
				model.approve(instruction, actionId, obj.getPostil());
			} catch (MException e) {
				alert.alert(AlertType.ERROR, "审批失败");
			}
		}
	}

	protected void selectRow(Instruction instruction) {
		tableInstruction.getSelectionModel().select(instruction);
	}

	/**
	 * Cancels only after confirmation; a failure is both logged and shown.
	 */
	protected void cancel(Instruction instruction, int actionId) {
		selectRow(instruction);
		try {
			if (alert.alert(AlertType.CONFIRMATION, "是否撤销", "指令撤销")) {
				model.cancel(instruction, actionId, "");
			}
		} catch (MException e) {
			logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("指令撤销失败").toString(), e);
			alert.alert(AlertType.ERROR, "指令撤销失败");
		}
	}

	/**
	 * Wraps an HBox holding one detail button. Its toString returns the label text, so anything
	 * that prints the value shows 详情 rather than the node.
	 */
	protected ReadOnlyObjectWrapper<Object> setDetail(Instruction instruction) {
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
		detail.setOnAction(event -> showDetail(instruction));
		box.getChildren().addAll(detail);
		return new ReadOnlyObjectWrapper<>(box);

	}

	/**
	 * Basket instructions that have basket advice load their items before the dialog opens. The
	 * dialog is created with type 1 and a fixed part id.
	 */
	protected void showDetail(Instruction instruction) {
		selectRow(instruction);
		if (isBasket(instruction) && (instruction.getBasketOrderAdvice() != null)) {
			queryBasketItems(instruction);
		}
		InstructDialog obj = of.create(InstructDialog.class);
		obj.setInstruction(instruction);
		obj.setInstructionPartId("CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY");
		obj.setType(1);
		MxDialog dialog = df.create(obj, new StringBuilder("指令详情").append(instruction.getId()).toString());
		dialog.launch();
	}

	/**
	 * Falls back to an FXML named after the superclass, loaded relative to LoadPartModel's class.
	 * Example: for a subclass of this part, it looks up "InstructionDistributeQueryPart.fxml".
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(new StringBuilder(this.getClass().getSuperclass().getSimpleName())
					.append(".fxml").toString());
		}
		return url;
	}
	/**
	 * Empty hook that initialize calls after refresh.
	 */
	protected void checkAuth() {

	}
	/**
	 * listener() reads the listener once through this getter, so a value set later through the
	 * setter is not attached.
	 */
	public ChangeListener<? super Boolean> getLstnCheckbox() {
		return lstnCheckbox;
	}

	public void setLstnCheckbox(ChangeListener<? super Boolean> lstnCheckbox) {
		this.lstnCheckbox = lstnCheckbox;
	}
	
	/**
	 * Shows the average price with scale 4, and shows a zero price as blank text instead of a
	 * number.
	 */
	private class AvgPriceCell extends DoubleTableCell<Instruction>{
		int scale = 4;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				if(item.doubleValue()==0){
					setText(null);
				}else{
					setText(StringUtils.toStr(item.doubleValue(),scale));
				}
			}
		}
		
	}
	/**
	 * Keeps the row's "mselected" pseudo class in step with this cell's check box.
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<Instruction, Boolean> {
		/**
		 * The pseudo class that CSS can use to style ticked rows.
		 */
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
		private CheckBox checkbox;

		public MxCheckBoxTableCellIns() {
			
		}

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				Field field ;
				try {
					// the check box of CheckBoxTableCell is private, so it is read by reflection
					field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
					if (getTableRow() != null && getTableRow().getItem() != null) {
						getTableRow().pseudoClassStateChanged(MXSELECTED,
								checkbox.isSelected());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Empty cells lose their text and graphic, so a recycled cell shows nothing from
				// an earlier row.
				setText(null);
				setGraphic(null);
			}
		}
	}
}

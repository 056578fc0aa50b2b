/*
 * Shows trading instructions in a JavaFX table and lets the user act on each one: approve, reject,
 * place orders, cancel, read, or view details. The injected model supplies the full instruction
 * list. Two invalidation listeners copy that list into `mxList` through the predicate `pd`, which
 * applies the finished-status, search-text and account-combo filters; the table displays `mxList`.
 * The buttons in each row come from the instruction's transfer actions. Double-clicking a row
 * either opens a fair-trade dialog or activates an execution or approval part and posts the
 * instruction on the event service. `initialize` sets everything up in a fixed order, and `close`
 * removes the model and search listeners.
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
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;
import cms.tmx.query.history.views.InstructionSideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

/**
  * 标准指令查询组件
 */
public class InstructionQueryPart extends MxPart {

    /**
     * Injected from the FXML view; `createTable` binds every column below to an `Instruction`
     * property and sets its cell factory.
     */
    @FXML
    protected TableView<Instruction> tableInstruction;                     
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
    @FXML
    protected TableColumn<Instruction, Number> colOrdRatio;          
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
    protected TableColumn<Instruction, String> colInsObj;         
    @FXML
    private TableColumn<Instruction, String> colMarket;			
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
    protected TableColumn<Instruction, String> colInsPrice;       // 指令价格
    @FXML
    protected TableColumn<Instruction, String> colExpiredDate;    // 到期日

    @FXML
    protected TableColumn<Instruction, Number> colOrderAmount;

    @FXML
    protected TableColumn<Instruction, Number> colOrdAmt;
    
    @FXML
    protected CheckBox checkboxFinished ;             // 是否看已完成的指令
    @Inject
    protected DialogFactory df;
    @Inject
    protected MObjFactory of ;
    
    @Inject
    protected MxAlert alert;
    @FXML
    protected TextField searchText;                     // 过滤查询文本框
	@FXML
	protected Button btnHotApprove;
	@FXML
	protected Label lbApprHotkey;
    @Inject
    protected InstructionModel model;
    @Inject
    protected ResourceModel resourceModel;
    @Inject
    protected InstructionExecMng resourceDetailMng; // 指令执行详细组件
    
	@Inject
	protected IUiRightService rightsModel;
	@Inject
	protected IRefDataMng refMng;
	@Inject
	private IUserSettingsService usMng;
	/**
	 * Set only by `checkAuth` from a rights check. `getActions` reads it so that action 22 gets a
	 * button only when the right was granted.
	 */
	protected volatile boolean cancelAllOrder = false;                    // 是否需要全部委托撤单的权限
    /**
     * Header checkbox placed on `colSelected`. Its listener selects or clears every visible
     * approvable row, and `handleCheckBox` keeps its state in step with the rows.
     */
    protected CheckBox checkBox = new CheckBox();                      // 全选checkbox
    /**
     * Click count that `tableDoubleClickHandler` treats as a double click; clicks with any other
     * count do nothing.
     */
    protected final static int DOUBLE_CLICK_COUNT=2;                   // 双击选择数
    @Inject
    protected ExecutorService exe;
    @Inject
    protected MEventService es ;
    @Inject
    protected EPartService eps ;
    @Inject
    private AlgoQueryModel algoTradeModel;
    @Inject
    private IFundAccountService  fundService;
    // 组合账户列表
    @FXML
    private ComboBox<String> cmbAccnt;
    // 台帐列表包装类
    protected MxList<Instruction> mxList = new MxList<Instruction>();
    
	/**
	 * `doSet` uses this value and `menuId` as the lookup keys for the user settings that hold the
	 * fair-trade switch.
	 */
	private String funcPanelType = "6";                  			// 功能面板类型
	private String menuId = "200052";                            
	/**
	 * Read by `fairTradeEvent`. Only `doSet` changes it, and the user settings are read again on
	 * every `SETTINGS_REFRESH` event.
	 */
	private boolean fairStatus = false;                       // 控制公平交易显示开关
    
    /**
         * 过滤显示  完成或者过期的过滤掉，搜索关键字的过滤 
     */
    protected Predicate<Instruction> pd = en -> {
               // The search text is trimmed. With an empty box, `contains("")` holds for every id,
               // so no row is hidden by text.
               String text = searchText.getText().trim();
               String status = en.getStatus().getRaw();
               // When the finished checkbox is unticked, rows whose raw status is one of the
               // listed codes are hidden; ticking the box shows them again.
               if(!checkboxFinished.isSelected()) {            // 已结束场合应被过滤
                  if("6".equals(status)
                          || "7".equals(status)
                          || "4".equals(status)
                          || "59".equals(status)
                          || "61".equals(status)
                          || "19".equals(status)
                          || "20".equals(status)) {
                      return false;
                  }
               }
               
               // `premise` returns false for description id 8, so those instructions never show.
               if (!premise(en)) {
				   return false;
		       }
               
               // A row is hidden only when its id, its non-null belongTo and its security code all
               // lack the text. When belongTo is null, the text test is skipped and the row stays.
               if (!en.getId().contains(text)&&en.getBelongTo()!=null&&!en.getBelongTo().contains(text)
            		   &&!en.getSecurityCode().contains(text)) {
                   return false;
               }
               
               // `extend` returns true for rows outside the selected account, so true here means
               // "hide".
               if(extend(en)) {
            	   return false;
               }
               
               return true;
    };

    // 界面变化监听
    private InvalidationListener lstnModel = ob -> {
        // Skipped while the part is hidden; `onVisit` runs this listener again when the part is
        // shown, so the view catches up then.
        if(!isVisible()){
            return;
        }
        // The model may fire from a worker thread, so the table rebuild is posted to the FX
        // thread.
        Platform.runLater(() -> {
            
                // The model list is copied while its monitor is held, so the rebuild works on a
                // snapshot and not on a list that may change during iteration.
                List<Instruction> newList = Collections.synchronizedList(new ArrayList<Instruction>());
                synchronized (model.getList().getList()) {
                    newList.addAll(model.getList().getList());
                }
                // Hands the snapshot and the filter `pd` to `mxList`. The header checkbox and Hot
                // Approve button are then recomputed from the new rows, the table is re-sorted,
                // and the search listener is fired to filter once more.
                mxList.update(newList,pd);
        		//更新全选按钮状态
        		handleCheckBox();
                tableInstruction.sort();
                getLstnSearch().invalidated(null);
            
            
        });
    };
    
    /**
     * Fired by search-text, finished-checkbox and account-combo changes. It re-filters the model
     * list under its monitor on the FX thread, then re-sorts, because the sort can be lost after
     * the items change.
     */
    private InvalidationListener lstnSearch = ob -> {
        Platform.runLater(() -> {
        	
			synchronized (model.getList().getList()) {
				mxList.filter(model.getList().getList(), pd);
        	}
        	
            tableInstruction.sort();
        });
        
    };
    
	/** 快捷审批快捷键 **/
	private EventHandler<KeyEvent> handlerHotkeyTrigger = event -> {
		// Only F2 reacts. The candidates come from the model's full list, not only the visible
		// rows, and each must be in an approve step, allow hot approval, and be selected.
		final KeyCode code = event.getCode();
		 //F2
        if ("F2".equals(code.getName())) {
        	List<Instruction> instructions = model.getList().getList().stream()
        			.filter(item -> item.isIsApproveStep() && item.isCanHotApprove() && item.isSelected())
        			.collect(Collectors.toList());
        	
        	hotkeyApprove(instructions);
        } 
	};
    
    /**
     * 全选checkbox表头勾选时候的监听
     */
    private ChangeListener<? super Boolean> lstnCheckbox = (ChangeListener<Boolean>) (obv, old, now) -> {
        // Runs under `mxList`'s list monitor. Approvable rows take the header's new value and are
        // marked manually selected; every other row is cleared, so the header never selects a row
        // that cannot be approved.
        synchronized (mxList.getList()) {
            mxList.getList().forEach(e -> {
                if (e.isIsApproveStep()) {
                    e.setSelected(now);
                    e.setApprManualSelected(true);
                } else {
                    e.setSelected(false);
                }
            });
        }
    };

    /**
     * 指令选项列单元
     */
    protected Callback<TableColumn<Instruction, List<ActionInfo>>, TableCell<Instruction, List<ActionInfo>>> cellFactory = new Callback<TableColumn<Instruction, List<ActionInfo>>, TableCell<Instruction, List<ActionInfo>>>() {
        // A new HBox is built per cell. Each update rebuilds its buttons from the row's current
        // actions, so a reused cell never shows the buttons of the row it held before.
        @Override
        public TableCell<Instruction, List<ActionInfo>> call(final TableColumn<Instruction, List<ActionInfo>> column) {
            final TableCell<Instruction, List<ActionInfo>> cell = new TableCell<Instruction, List<ActionInfo>>() {
                final HBox hbox = new HBox();
                @Override
                public void updateItem(final List<ActionInfo> actions,final boolean empty) {
                    super.updateItem(actions, empty);
                    // The instruction is read from the table row rather than from the cell value,
                    // because the buttons need the whole instruction and not just its action list.
                    if (!empty && getTableRow() != null && getTableRow().getItem() != null) { 
                        hbox.getChildren().clear();
                        Instruction ins = Instruction.class.cast(getTableRow().getItem());
                        // 得到每个单元对应的动作
                        hbox.getChildren().setAll(getActions(ins));
                        setGraphic(hbox);
                        setText(null);
                    }else{
                        setGraphic(null);
                        setText(null);
                    }
                }
            };
            return cell;
        }
    };

    /**
     * 指令操作列单元
     */
    protected Callback<TableColumn<Instruction, Object>, TableCell<Instruction, Object>> detailCellFactory = new Callback<TableColumn<Instruction, Object>, TableCell<Instruction, Object>>() {
        @Override
        public TableCell<Instruction, Object> call(final TableColumn<Instruction, Object> column) {
            // Cells are reused across rows, so the button's action is reset on every update to
            // open the details of the row the cell holds now.
            final TableCell<Instruction, Object> cell = new TableCell<Instruction, Object>() {
                final Button btn = new Button("详情");
                @Override
                public void updateItem(final Object obj, final boolean empty) {
                    super.updateItem(obj, empty);
                    if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                        Instruction ins = Instruction.class.cast(getTableRow().getItem());
                        btn.setOnAction(event->showDetail(ins));
                        btn.getStyleClass().add("btnOperation");
                        setGraphic(btn);
                        setText(null);
                    }else{
                        setGraphic(null);
                        setText(null);
                    }
                }
            };
            return cell;
        }
    };
    
    @Inject
    private AlgoMiseMng miseMng;

    /**
     * Used by `pd`: an instruction with description id 8 returns false and is never shown; every
     * other id passes.
     */
    public boolean premise(Instruction ins) {
			
		if(ins.getDescId() != 8) {
			return true;
		}
		
		return false;
	}
    
    /**
     * CP筛选
     * @param order
     * @return
     */
    public boolean extend(Instruction order) {
    	
    			// 处理cp组合下拉筛选
    			String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
    			
    			// With nothing selected in the account combo, no instruction is hidden.
    			if(accntNow == null) {
    				return false;
    			}
    			
    			// 获取组合Id
    			String[] split = accntNow.split("__");
    			
    			// Combo items look like "investId__accountName", so `split[0]` is the invest id.
    			// For example, with "F001__Alpha" selected, an order whose invest id contains
    			// "F001" stays and any other is hidden. The "全部" item never hides anything.
    			if(!ALL.equals(accntNow) && !order.getInvestId().contains(split[0])) {
    				return true;
    			}
    			
    		return false;
    }
    
    @Inject
    private LoadPartModel load;

    
    /**
     * 界面可见执行监听事件（窗口切出也会触发）
     */
    public void onVisit(){
        // Calling the model listener directly rebuilds the view from the model's current list,
        // which makes up for any updates it skipped while hidden.
        getLstnModel().invalidated(null);
    }

	protected void handleCheckBox() {
		boolean hasSelectedItem = false;
		boolean hasCanHotApprove = false;
		// The header listener is detached while the header is set below; otherwise setting it
		// would fire `lstnCheckbox` and overwrite every row's own selection.
		checkBox.selectedProperty().removeListener(getLstnCheckbox());

		for (Instruction instruction : mxList.getList()) {
			if (instruction.isSelected()) {
				hasSelectedItem = true;
			}

			if (instruction.isIsApproveStep()) {
				hasCanHotApprove = true;
			}
		}

		// If any row is selected, the header shows checked and enabled. If none is selected but
		// some row can be approved, it shows unchecked and enabled. If neither holds, it is
		// unchecked and, like the Hot Approve button, disabled.
		if (hasSelectedItem) {
			checkBox.setSelected(true);
			checkBox.setDisable(false);
			btnHotApprove.setDisable(false);
		} else if (hasCanHotApprove) {
			checkBox.setSelected(false);
			checkBox.setDisable(false);
			btnHotApprove.setDisable(false);
		} else {
			checkBox.setSelected(false);
			checkBox.setDisable(true);
			btnHotApprove.setDisable(true);
		}
		checkBox.selectedProperty().addListener(getLstnCheckbox());
	}

	@FXML
	private void hotkeyApprove() {
		// The button path uses `getApproveList`, which leaves out mail instructions and does not
		// check the hot-approve flag, unlike the F2 path.
		hotkeyApprove(getApproveList());
	}

	protected List<Instruction> getApproveList() {
		// Read from the model's full list, so selected instructions hidden by the current filter
		// are included.
		return model.getList().getList().stream()
				.filter(item -> item.isIsApproveStep() && item.isSelected() && !item.isMail())
				.collect(Collectors.toList());
	}

	/**
	 * 批量审批
	 */
	protected void hotkeyApprove(List<Instruction> instructions) {
		// An empty list only shows a warning; no dialog opens.
		if (instructions.isEmpty()) {
			alert.alert(AlertType.WARNING, "没有可以批量审批的指令");
			return;
		}
		
		
		// OK is relabelled as approve and NO as reject. Any other button, such as closing the
		// dialog, leaves every instruction untouched.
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

    private void batchReject(List<Instruction> instructionsCanBeApproved) {
        // A result with at least one failure is shown as an error alert; otherwise it is shown as
        // information. Both carry the model's summary text.
        Result res = model.batchReject(instructionsCanBeApproved);
    	if (res.failed>0) {
        	alert.alert(AlertType.ERROR, res.getDesc("驳回"));
    	} else {
        	alert.alert(AlertType.INFORMATION, res.getDesc("驳回"));
		}
    }

	private void batchApprove(List<Instruction> instructionsCanBeApproved) {
		// Follows the same rule as `batchReject`: any failed count above zero turns the summary
		// into an error alert.
		Result res = model.batchApprove(instructionsCanBeApproved);
		if (res.failed>0) {
        	alert.alert(AlertType.ERROR, res.getDesc("审批"));
    	} else {
        	alert.alert(AlertType.INFORMATION, res.getDesc("审批"));
		}

	}

	@Focus
    public void onFocus() {
    }
    
    /**
     * Order matters here. `doSet` loads the fair-trade switch, listeners are attached before the
     * first query so its change is seen, and `checkAuth` must run before rows are built so action
     * 22 buttons honour the right. The account combo exists before the first filter pass, and the
     * settings-refresh subscription runs `doSet` again later.
     */
    @FXML
    public void initialize(){
        doSet();
        listener();
        createTable();
        refresh();
        onFocus();
		checkAuth();
        initCmbAccnt();
        getLstnSearch().invalidated(null);
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
    }
    
	/**
	 * Label of the first combo item. `extend` treats it as "no account filter".
	 */
	private static final String ALL = "全部";

    // 初始化账户列表
    private void initCmbAccnt() {
    	// Each fund account becomes one item, "investId__accountName". `extend` splits on the
    	// double underscore to recover the invest id.
    	ObservableList<String> listAccnt = FxUtils.newArrayList();
    	listAccnt.add(ALL);
        //获取组合账户资料
		fundService.getAllFundAccountList().forEach(fund -> {
			listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
		});
        
		cmbAccnt.setItems(listAccnt);
		cmbAccnt.getSelectionModel().select(ALL);
		
        // Changing the account only re-filters; it does not query the model again.
        cmbAccnt.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> {
        		lstnSearch.invalidated(null);
		});
    }
    
    @PreDestroy
    protected void close(){
        // Only the model and search-text listeners are detached here.
        model.changedProperty().removeListener(getLstnModel());
        searchText.textProperty().removeListener(getLstnSearch());
    }
    
    protected  InvalidationListener getLstnModel(){
        return lstnModel;
    }
    
    protected  InvalidationListener getLstnSearch(){
        return lstnSearch;
    }

    /**
     * The header checkbox listener is added here as well as inside `handleCheckBox`. Both go
     * through `getLstnCheckbox`, so the same listener object is removed and added again.
     */
    protected void listener(){
        model.changedProperty().addListener(getLstnModel());
        searchText.textProperty().addListener(getLstnSearch());
        checkBox.selectedProperty().addListener(getLstnCheckbox());
        checkboxFinished.selectedProperty().addListener(getLstnSearch());
    }

	protected void initHotkey() {
		// `setOnKeyPressed` replaces any key handler already on the table. Only `checkAuth` calls
		// this, and only when the hot-approve right is granted.
		tableInstruction.setOnKeyPressed(handlerHotkeyTrigger);
	}

    @FXML
    public void refresh(){
        model.query();
    }
    
    @FXML
    public void copy(){
        // Copies the table, header row included, through the shared table utility.
        TableUtils.copyContentWithHead(tableInstruction);
    }
    
    @FXML
    public void exportExcel(){
        // An export failure is logged and shown to the user; it is not rethrown.
        try{
            ExcelUtils.writeExcel(tableInstruction,"指令查询");
        }catch(Exception e){
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, "导出EXCEL异常" + e);
        }
    }
    
	protected void createTable() {
		colSelected.setGraphic(checkBox);
		// Selection is bound to the instruction's own property, so ticking a row writes straight
		// into the instruction. The table is made editable so the checkbox cells accept clicks.
		colSelected.setCellValueFactory(data -> data.getValue().selectedProperty());
		colSelected.setCellFactory(column -> new MxCheckBoxTableCellIns());
		colSelected.setSortable(false);
		colSelected.getTableView().setEditable(true);

		colInsId.setCellValueFactory(data -> data.getValue().idProperty());
		colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
		colBelongTo.setCellFactory(column -> new InstructionQueryPartBelongToCell(this));
		colInsType.setCellValueFactory(data -> data.getValue().exTypeProperty());
		colInsStatus.setCellValueFactory(data -> data.getValue().oprAndStatusProperty());
		colInsProgress.setCellValueFactory(data -> data.getValue().ratioProperty());
		colInsProgress.setCellFactory(column -> new DoubleTableCell());
		colOrdRatio.setCellValueFactory(data -> data.getValue().ordRatioProperty());
		colOrdRatio.setCellFactory(column -> new DoubleTableCell());
		colInsPrice.setCellValueFactory(data -> data.getValue().insPriceProperty());
		colInsOption.setCellValueFactory(data -> data.getValue().actionListProperty());
		colInsOption.setCellFactory(cellFactory);
		colInsDetail.setCellFactory(detailCellFactory);
		colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colInsEndTime.setCellValueFactory(data -> data.getValue().insEndTimeProperty());
		colSecId.setCellValueFactory(data -> data.getValue().securityCodeProperty());
		colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketNameProperty());
		colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
		colQty.setCellFactory(cell -> new NumberTableCell());
		// The amount is read from the instruction's resource object, so `getResource()` must not
		// be null for any row that is shown.
		colOrdAmt.setCellValueFactory(data -> data.getValue().getResource().ordAmtProperty());
		colOrdAmt.setCellFactory(column -> new PriceCell());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSide.setCellFactory(cell -> new InstructionSideCell());
		colInsInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		colInsInfo.setCellFactory(column -> new InstructionQueryPartErrInfoCell(this));
		colCumAmount.setCellValueFactory(data -> data.getValue().tradeAmountProperty());
		colCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell());
		colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colOrderAmount.setCellFactory(cell -> new DoubleTableCell());
		colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		colAvgPx.setCellFactory(cell -> new AvgPriceCell());
		colExpiredDate.setCellValueFactory(data -> data.getValue().expireDateProperty());
		// The table shows `mxList`'s list, which the listeners refill. Filtering therefore never
		// touches the model's own list.
		tableInstruction.setItems(mxList.getList());
		tableInstruction.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableInstruction);
		tableDoubleClickHandler();
	}

    /**
	 * 
	 * 判断公平交易的条件： 1.已开启公平交易开关[取用户偏好配置]; 3.选中列表勾选的品种不为1;
	 * 
	 */
	private boolean fairTradeEvent(Instruction instruction) {
		// Returns true when a fair-trade dialog was shown, whatever the user chose, so the caller
		// skips the normal order path. It returns false when no dialog applies.
		if (instruction == null) {
			return false;
		}
		
		// Scans only the visible rows. Each row's available quantity is refreshed first; a refresh
		// failure is logged and the row is still tested with its old values.
		List<Instruction> fairTradeList = new ArrayList<>();
		String portfName = instruction.getPortfolioName();
		boolean isDiffPortf = false;

		for (Instruction inst : this.mxList.getList()) {
			try {
				// 查询最新预占数据
				this.model.udpateAvailableOrderQty(inst);
			} catch (MException ex) {
				logger.error("指令更新资源失败", ex);
			}

			// 品种一致，标的一致，方向一致，投资状态为待执行|执行中，双击时自动查证券资源可执行数量字段availOrderQty，
			// 如值大于0则放入公平交易队列中进行指令排序计算。
			if ("投组指令".equals(inst.getExType())
					&& inst.getSecurityCode().equals(instruction.getSecurityCode())
					&& inst.getOrderObj().equals(instruction.getOrderObj())
					&& inst.getMarket().equals(instruction.getMarket())
					&& inst.getSide().equals(instruction.getSide())
					&& ("待执行".equals(inst.getStatus().getValue())
							|| "执行中".equals(inst.getStatus().getValue()))
					&& inst.getIsOrderStep() && inst.getResource().getAvailOrderQty() > 0) {

				// 填充公平交易下预处理的建议数量与价格
				inst.setOrderQty(inst.getTotalExpectationQty());
				// Matching rows are changed in place: order quantity is set to the total expected
				// quantity and price to the advised price, even when no dialog ends up shown.
				inst.setOrderPrice(inst.getOrderAdvice().getPrice());
				fairTradeList.add(inst);
			}
		}
		// 判断是否存在不同组合的指令
		for (Instruction fairInst : fairTradeList) {
			// If any matched instruction belongs to another portfolio than the clicked one, the
			// group spans portfolios.
			if (!portfName.equals(fairInst.getPortfolioName())) {
				isDiffPortf = true;
			}
		}

		// Example: clicked instruction A in portfolio P1 and instruction B in P2 both match on
		// security, market, side and status, and both have available quantity above zero. With the
		// switch on, the list holds 2 entries, A is among them, and the portfolios differ, so the
		// dialog opens.
		if (fairTradeList.size() > 1 && isFairStatus() && fairTradeList.contains(instruction)
				&& isDiffPortf && instruction.getIsOrderStep()) {

			FairTradeDialog obj = of.create(FairTradeDialog.class);
			obj.setDataList(fairTradeList);

			MxDialog dialog = df.create(obj, "公平交易");
			dialog.setBtnText(ButtonType.OK, "执行指令");

			ButtonType bt = dialog.launch();
			if (bt.equals(ButtonType.OK)) {

				// 执行指令下达逻辑:计算变更后的资源占用后执行
				for (Instruction inst : obj.getInstList()) {
					try {
						// Each chosen instruction first has its fair-trade order computed and is
						// then executed with its postil. A failure alerts with that instruction's
						// id and moves on to the next.
						model.fairTradeOrderSingle(inst);
						model.execute(inst, MxDict.WORKFLOW_EXECUTE, inst.getPostil());
					} catch (MException e) {
						logger.error(e, e);
						alert.alert(AlertType.ERROR, "指令" + inst.getId() + "执行失败：" + e.getMessage());
					}
				}

				return true;
			}

			return true;
		}

		return false;
	}
    
    /**
	 * 指令面板双击处理逻辑
	 * 
	 * 如需发起公平交易则进入判断，否则发起委托事件
	 */
	protected void tableDoubleClickHandler() {
		
		this.tableInstruction.addEventHandler(
				MouseEvent.MOUSE_CLICKED, (event) -> {
					// On a double click with no row selected, `fairTradeEvent` returns false and
					// `sendEvent` returns at once on the null instruction.
					if(event.getClickCount() == DOUBLE_CLICK_COUNT) {// 声明次数
						
						Instruction instruction = this.tableInstruction.getSelectionModel().getSelectedItem();
						
						if (!fairTradeEvent(instruction)) {
							
							sendEvent(instruction);
						}
					}
					
					// After any click, focus is handed back to `p` on a later pulse if neither it
					// nor the table holds focus.
					if (!p.isFocused() && !tableInstruction.isFocused()) {
						Platform.runLater(() -> p.requestFocus());
					}
				});
	}
    @Override
    protected void afterTableRestore(){
        // Runs after the base class restores the saved table state. It appends the id column to
        // the sort order in descending order and sorts.
        super.afterTableRestore();
        // 设置默认排序列为指令编号（降序）
        colInsId.setSortType(TableColumn.SortType.DESCENDING);
        tableInstruction.getSortOrder().add(colInsId);
        tableInstruction.sort();
    }
    
/** 操作内容按照交易员所具有的权限显示**/
    protected List<Button> getActions(Instruction instruction) {
    	List<Button> actions = new ArrayList<>();
    	// An instruction with no transfer info gets no buttons.
    	if (instruction.getTransferInfo() != null) {
    		ArrayList<ActionInfo> arrayList = new ArrayList<>();
    		// The action list is copied while holding the instruction's lock, so the buttons are
    		// built from a snapshot without keeping the lock.
    		instruction.getLock().lock();
    		try{
    			arrayList.addAll(instruction.getTransferInfo().getActionInfoList());
    		}finally{
    			instruction.getLock().unlock();
    		}
    		for (ActionInfo action : arrayList) {
    			Button btn = new Button(action.getActionName());
    			btn.setMinWidth(100.0);
    			btn.getStyleClass().add("btnOperation");
    			switch (action.getActionId()) {
    			case 2: // 审核
    				btn.setOnAction(event->audit(instruction, action.getActionId()));
    				break;
    			case 3: // 审核
    				btn.setOnAction(event->audit(instruction, action.getActionId()));
    				break;
    			case 4: //驳回
    				btn.setOnAction(event->reject(instruction, action.getActionId()));
    				break;
    			case 5: //委托
    				btn.setOnAction(event->entrust(instruction, action.getActionId()));
                    break;              
    			case 6: //指令撤销
    				btn.setOnAction(event->cancel(instruction, action.getActionId()));
    				break;
    			case 10: //交易阅知
    				btn.setOnAction(event->reviewed(instruction, action.getActionId()));
    				break;
    			case 9: //交易执行
    				btn.setOnAction(event->tradeExecute(instruction, action.getActionId()));
    				break;  
    			case 8: //交易撤销
    				btn.setOnAction(event->tradeCancel(instruction, action.getActionId()));
    				break;
                case 13: // 申请撤销
                    btn.setOnAction(event->applyCancel(instruction, action.getActionId()));
                    break;
                case 14: // 审批撤销
                    btn.setOnAction(event->approveCancel(instruction, action.getActionId()));
                    break;
                case 22: // 全部委托撤单
                    btn.setOnAction(event-> orderCancel(instruction, action.getActionId()));
                    break;
    			// An action id not handled above gets no button, because `continue` skips the add
    			// below.
    			default:
    				continue;
    			}
    			// Action 22 is added only when `cancelAllOrder` is true; every other handled id is
    			// always added.
    			if (cancelAllOrder || 22 != action.getActionId()) {
    				actions.add(btn);
    			}
    		}
    		return actions;
    	} else {
    		return actions;
    	}
    }
    
    /**
     * 全部委托撤单
     * @param instruction
     * @param actionId
     */
    protected void orderCancel(Instruction instruction, Integer actionId) {
    	// The row is selected before the confirmation, so the user sees which instruction is
    	// meant. Declining stops here. This path never cancels the resource (false).
    	selectRow(instruction);
        if (alert.alert(AlertType.CONFIRMATION, "是否发起指令编号" + instruction.getId() + " " + instruction.getOrderObj() + "的委托全部撤单", "全部撤单") == false) {
            return;
        }
        cancelResourceAndOrder(instruction, actionId, false);
    }
    /**
     * 申请撤销
     * @param instruction
     * @param actionId 
     */
    protected void applyCancel(Instruction instruction, int actionId) {
        logger.info("指令申请撤销|" + instruction.getId());
        if(!alert.alert(AlertType.CONFIRMATION, "是否申请撤销指令")){
            return;
        }
        try {
            // Sent with an empty postil. A failure is logged and shown with the exception text.
            model.applyCancel(instruction, actionId , "");
        } catch (MException e) {
            logger.error("instruction applyCancel failed " + instruction.getId(), e);
            alert.alert(AlertType.ERROR, "申请撤销出错，" +  e);
        }
    }
    protected void approveCancel(Instruction instruction, int actionId) {
        if (alert.alert(AlertType.CONFIRMATION, "是否撤销", "指令撤销") == false) {
            return;
        }
        logger.info("指令审批撤销|" + instruction.getId());
        // A failure of the instruction cancel is only logged. The order cancel below still runs,
        // with the resource left in place.
        try {
			// 发起撤单
			this.model.cancel(instruction, actionId, "");
		} catch (Exception | MException e) {
			logger.error("管理端指令撤销失败", e);
		}
        
        cancelResourceAndOrder(instruction, actionId, false);
        
    }
    /**
     * 交易阅知
     * @param instruction
     * @param actionId
     */
    protected void reviewed(Instruction instruction,int actionId) {
        try {
            // The postil typed in the dialog is sent only on OK. A model failure is only logged;
            // the user sees no alert.
            InstructionPostilDialog obj = of.create(InstructionPostilDialog.class);
            MxDialog dialog = df.create(obj, "指令阅知");
            ButtonType bt=dialog.launch();
            if(bt.equals(ButtonType.OK)){
                model.reviewed(instruction, actionId,obj.getPostil());
            }
        } catch (MException e) {
            logger.error("instruction review failed " + instruction.getId(), e);
        }
    }
    
    /**
     * 交易执行
     * @param instruction
     * @param actionId
     */
    protected void tradeExecute(Instruction instruction,int actionId) {
        // Shares the order path, fair-trade check included.
        entrust(instruction, actionId);
    }
    
    /**
     * 交易撤销
     * @param instruction
     * @param actionId
     */
    protected void tradeCancel(Instruction instruction,int actionId) {
    	selectRow(instruction);
        if (alert.alert(AlertType.CONFIRMATION, "是否撤销", "指令撤销") == false) {
            return;
        }
        
        // Unlike `orderCancel` above, this passes true, so the resource is cancelled along with
        // the orders.
        cancelResourceAndOrder(instruction, actionId, true);
    }
    
    private void cancelResourceAndOrder(Instruction instruction,int actionId, boolean cancelResource) {
    	// Dispatches on the raw instruction type. Type values not listed fall to `default`, and
    	// nothing is cancelled or marked dirty for them.
    	switch (instruction.getType().getRaw())
		{
		case "2":
		case "3":
			// For security type "OIS" no order or algo is cancelled. The resource is released only
			// when asked, and the instruction is still marked dirty.
			if (instruction.getSecurityType().equals("OIS")) {
				// 资源撤单
				if (cancelResource) {
					resourceCancel(instruction);
				}
				
				model.addToDirty(instruction);
			} else {
				// Algo orders are cancelled before the instruction's own orders, and only when the
				// instruction can be modified.
				if (instruction.isCanModify()) {
					cancelAlgo(instruction);
				}
				orderCancel(instruction, cancelResource);
				model.addToDirty(instruction);
			}
			
			break;
		case "4":
		case "5":
			if (instruction.isCanModify()) {
				cancelAlgo(instruction);
			}
			basketCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			break;
		// Here the algo cancel runs unconditionally; `cancelAlgo` itself returns early for some
		// statuses.
		case "8":
		case "9":
			cancelAlgo(instruction);
			orderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			break;
		case "12":
		case "13":
		case "16":
		case "17":
			// Plan orders are matched by the instruction id held in their algo reference, not
			// through the instruction object.
			cancelBasketAlgo(instruction.getId());
			orderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			
			break;
		case "32":
			blockOrderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			break;
		case "34":
			blockOrderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			break;
		case "64":
			futuresOrderCancel(instruction, cancelResource);
			model.addToDirty(instruction);
			break;
		default:
			break;
		}
    }
    
    /**
     * 计划订单撤单
     * @param instructionId
     */
    private void cancelBasketAlgo(String instructionId) {
    	// The mise model is queried first so the list copied below is current. The copy lets
    	// cancels run without iterating the model's own list.
    	algoTradeModel.miseModel.query();
    	ArrayList<AlgoBaseOrder> algoList = new ArrayList<>();
    	algoList.addAll(algoTradeModel.getMiseList());
    	for (AlgoBaseOrder baseOrder : algoList) {
			// Only plan orders whose reference equals the instruction id and whose raw status is
			// "0" or "1" are cancelled. Each failure is logged and the loop goes on.
			if (baseOrder.getAlgoParam().getReference().equals(instructionId)
					&& (baseOrder.getStatus().getRaw().equals("0") || baseOrder.getStatus().getRaw().equals("1"))) {
				try {
					miseMng.miseCancelOrder(baseOrder.getSubAcct(), baseOrder.getBaseId());
				} catch (MException e) {
					logger.error(e,e);
				}
			}
		}
    }
    
    /***
	 * @category 指令的算法委托撤单
	 * @param instruction
	 */
	private void cancelAlgo(Instruction instruction) {
		// Instructions whose raw status is "5", "6" or "8" skip both cancel passes.
		switch (instruction.getStatus().getRaw()) {
		case "5":
		case "6":
		case "8":
			return;
		default:
			break;
		}
		
		// The first pass cancels matching orders from the freshly queried algo order list.
		algoTradeModel.query();
		ArrayList<AlgoBaseOrder> listApama = new ArrayList<>();
		listApama.addAll(algoTradeModel.getOrderList());

		for (AlgoBaseOrder baseOrder : listApama) {
			if (baseOrder.getAlgoParam().getReference().equals(instruction.getId())
					&& (baseOrder.getStatus().getRaw().equals("0")
							|| baseOrder.getStatus().getRaw().equals("1"))) {
				try {
					algoTradeModel.cancelOrder(baseOrder);
				} catch (MException e) {
					logger.error(e,e);
				}
			}
		}
		
		// The second pass queries base orders for this instruction and cancels those that match
		// its id with status "0" or "1" through the mise manager. Failure of the query itself
		// skips this pass; each cancel failure is only logged.
		List<AlgoBaseOrder> listMise = new LinkedList<AlgoBaseOrder>();
		try {
			listMise.addAll(algoTradeModel.queryBaseOrder(instruction));
			
			for (AlgoBaseOrder baseOrder : listMise) {
				if (baseOrder.getInstructionId().equals(instruction.getId())
						&& (baseOrder.getStatus().getRaw().equals("0") || baseOrder.getStatus().getRaw().equals("1"))) {
					try {
						miseMng.miseCancelOrder(baseOrder.getSubAcct(), baseOrder.getBaseId());
					} catch (MException e) {
						logger.error(e,e);
					}
				}
			}
		} catch (MException e1) {
			logger.error(e1,e1);
		}
	}
    
    /**
     * A failure shows a generic error alert, and the exception goes to the log only.
     */
    private void resourceCancel(Instruction instruction) {
		try {
			// 资源撤单
		    model.cancelResource(instruction);
		    alert.alert(AlertType.INFORMATION,"撤单已提交");
        } catch (MException e) {
            alert.alert(AlertType.ERROR, "指令撤销失败");
            logger.error(instruction.getId() + "指令撤销失败", e);
        }
    }
    
    /**
     * 委托撤单
     */
    private void orderCancel(Instruction instruction, boolean cancelResource) {
    	try {
			// 委托撤单
    		MEvent event = model.orderCancel(instruction, cancelResource);
            alert.alert(AlertType.INFORMATION, "撤单已提交");
            if (event.getInt(MxDict.SUC_COUNT) == 0) {
                model.addToDirty(instruction);
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, "指令撤销失败");
            logger.error(instruction.getId() + "指令撤销失败", e);
        }
	}
    
    /**
     * 大宗委托撤单
     */
    private void blockOrderCancel(Instruction instruction, boolean cancelResource) {
        // Unlike the order cancel, this always marks the instruction dirty after a successful
        // call.
        try {
			// 委托撤单
    		model.blockOrderCancel(instruction, cancelResource);
            alert.alert(AlertType.INFORMATION, "撤单已提交");
            model.addToDirty(instruction);
        } catch (MException e) {
            alert.alert(AlertType.ERROR, "指令撤销失败");
            logger.error(instruction.getId() + "指令撤销失败", e);
        }
	}

	private void futuresOrderCancel(Instruction instruction,
			boolean cancelResource) {
		try {
			// Follows the same success-count rule as `orderCancel`, using the futures cancel call
			// instead.
			MEvent event = model.futuresOrderCancel(instruction, cancelResource);
			alert.alert(AlertType.INFORMATION, "撤单已提交");
			if (event.getInt(MxDict.SUC_COUNT) == 0) {
				model.addToDirty(instruction);
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "指令撤销失败");
			logger.error(instruction.getId() + "指令撤销失败", e);
		}
	}
    
    /**
     * This method does not mark the instruction dirty; the caller does that after it returns.
     */
    private void basketCancel(Instruction instruction, boolean cancelResource) {
    	try {
			// 篮子委托撤单
    		model.basketCancel(instruction, cancelResource);
            alert.alert(AlertType.INFORMATION, "撤单已提交");
        } catch (MException e) {
            alert.alert(AlertType.ERROR, "篮子指令撤销失败");
            logger.error(instruction.getId() + "篮子指令撤销失败", e);
        }
	}
    
    private void adjustCancel(Instruction instruction) {
		try {
			// 委托撤单
		    model.adjustCancel(instruction);
            alert.alert(AlertType.INFORMATION, "撤单已提交");
            model.addToDirty(instruction);
        } catch (MException e) {
            alert.alert(AlertType.ERROR, "指令撤销失败:"+e.getMessage());
            logger.error(instruction.getId() + "指令撤销失败", e);
        }
	}

	/**
     * 委托
     * @param instruction
     * @param actionId
     */
    protected void entrust(Instruction instruction, int actionId) {
    	// 联动公平交易
    	if (!fairTradeEvent(instruction)) {
    		// The row is selected only when no fair-trade dialog took over.
    		selectRow(instruction);
    		sendEvent(instruction);
    	}
    }
    /**
     * 委托（篮子)
     * @param instruction
     * @param actionId
     */
    protected void entrustBasket(Instruction instruction, int actionId) {
        selectRow(instruction);
        // Only raw type "4" takes the basket path; every other type, "12" included, goes through
        // `sendEvent`.
        if("4".equals(instruction.getType().getRaw())) {
            sendBasketEvent(instruction);
        }else {
            sendEvent(instruction);
        }
    }
    /**
     * 发起委托时间 篮子算法
     * @param instruction
     */
    protected void sendBasketEvent(Instruction instruction) {
        if (instruction == null) {
            return;
        }
        // An instruction that is neither in an order step nor an approve step is refused with a
        // warning.
        if (instruction.getIsOrderStep() == false && instruction.isIsApproveStep() == false ) {
            alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态或指令剩余可执行数量");
            return;
        }
        MEvent eCall = new MEvent();
     // 双击时刷新预占资源
    	if (instruction.getIsOrderStep() && (instruction.isRegular() || instruction.isAlgo() || instruction.isBlock() || instruction.isFutures())) {
			try {
				this.model.udpateAvailableOrderQty(instruction);
			} catch (MException e) {
				// 资源更新出错
				alert.alert(AlertType.ERROR, "更新资源详情出错");
				logger.error("更新资源详情出错", e);

				return;
			}
		}

        MPart newPart = null;
        // Types "4" and "12" open the basket execution or approval part, after loading basket
        // items. A missing basket advice stops with an error.
        if(StringUtils.belongto(instruction.getType().getRaw(), new String[] {"4", "12"})) {//篮子算法指令
            if(instruction.getIsOrderStep()){//执行阶段
                newPart = eps.findPart(MxConf.INSTRUCTION_SHORTCUT_BASKET_EXCUTION_PART);
            }else if(instruction.isIsApproveStep()){//审批阶段
				newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_APPROVE_PART);
            }else {
                return;
            }
            if(instruction.getBasketOrderAdvice() == null) {
                alert.alert(AlertType.ERROR, "篮子指令信息为空");
                return;
            }
            queryBasketItems(instruction);
            eps.showPart(newPart, PartState.ACTIVATE);
        }

        // The panel event is sent for any type that gets this far, including types that opened no
        // part above.
        eCall.put("instruction",instruction);
        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL,eCall);

    }
    /**
     * 发起委托事件
     * @param instruction
     */
    protected void sendEvent(Instruction instruction) {
        if (instruction == null) {
            return;
        }
        
        // Parts whose grandparent id matches this value take a separate route: they open the ZY
        // part and post the instruction as the event object under their own topic. The resource
        // update and step checks below are skipped.
        if ("CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCTION-CREATER-QUERY-ZY"
				.equals(p.getParent().getParent().getId().toUpperCase())) {
			MPart newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_AUTOTROPHY_PART_ZY);
			eps.showPart(newPart, PartState.ACTIVATE);

			MEvent eCall = new MEvent();
			eCall.setObj(instruction);
			es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL_ZY, eCall);
			return;
		}
        
        // 双击指令查询的指令时，更新资源的占用数量
        model.updateResource(instruction);
        if (instruction.getIsOrderStep() == false && instruction.isIsApproveStep() == false ) {
            alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态或指令剩余可执行数量");
            return;
        }
        
        MPart newPart = null;
        MEvent eCall = new MEvent();
     // 双击时刷新预占资源
    	if (instruction.getIsOrderStep() && (instruction.isRegular() || instruction.isAlgo() || instruction.isBlock() || instruction.isFutures())) {
			try {
				this.model.udpateAvailableOrderQty(instruction);
			} catch (MException e) {
				// 资源更新出错
				alert.alert(AlertType.ERROR, "更新资源详情出错");
				logger.error("更新资源详情出错", e);

				return;
			}
		}
    	
        
        // Type "2" is split in order: security type "OIS" first, then advice side 84, then market.
        // SHSC or SZSC get their own parts; other markets use the regular parts. For side 84, both
        // steps open the same part.
        if("2".equals(instruction.getType().getRaw()) && instruction.getSecurityType().equals("OIS")){
            if(instruction.getIsOrderStep()){//执行阶段
                newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_EXCUTION_PART);
            }else if(instruction.isIsApproveStep()){//审批阶段
                newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_APPROVE_PART);
            }else {
                return;
            }
            eps.showPart(newPart, PartState.ACTIVATE);
        }
        else if("2".equals(instruction.getType().getRaw()) && instruction.getOrderAdvice().getSide()==84){
            if(instruction.getIsOrderStep()){//执行阶段
                newPart = eps.findPart(MxConf.RATIONED_INSTRUCTION_APPROVE_PART);
            }else if(instruction.isIsApproveStep()){//审批阶段
                newPart = eps.findPart(MxConf.RATIONED_INSTRUCTION_APPROVE_PART);
            }else {
                return;
            }
            eps.showPart(newPart, PartState.ACTIVATE);
        } else if("2".equals(instruction.getType().getRaw())){//投资指令
            boolean isHk = StringUtils.belongto(instruction.getMarket(), new String[] {"SHSC", "SZSC"});
            if(isHk ){
                if(instruction.getIsOrderStep()){//执行阶段
                    newPart = eps.findPart(MxConf.HKWOLUN_INSTRUCTION_EXCUTION_PART);
                }else if(instruction.isIsApproveStep()){//审批阶段
                    newPart = eps.findPart(MxConf.HKWOLUN_INSTRUCTION_APPROVE_PART);
                }else {
                    return;
                }
            }else{
                if(instruction.getIsOrderStep()){//执行阶段
                    newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_EXCUTION_PART);
                }else if(instruction.isIsApproveStep()){//审批阶段
                    newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_APPROVE_PART);
                }else {
                    return;
                }
            }
            eps.showPart(newPart, PartState.ACTIVATE);
        }
        
        // The type tests below are separate ifs, but each tests a different raw type value, so at
        // most one part-opening block runs per call.
        if ("8".equals(instruction.getType().getRaw())) {//算法指令
            boolean isHk = StringUtils.belongto(instruction.getMarket(), new String[] {"SHSC", "SZSC"});
            if(isHk ){
                if(instruction.getIsOrderStep()){//执行阶段
                    newPart = eps.findPart(MxConf.HKWOLUN_INSTRUCTION_EXCUTION_PART);
                }else if(instruction.isIsApproveStep()){//审批阶段
                    newPart = eps.findPart(MxConf.HKWOLUN_INSTRUCTION_APPROVE_PART);
                }else {
                    return;
                }
            }else{
                if(instruction.getIsOrderStep()){//执行阶段
                    newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_EXCUTION_PART);
                }else if(instruction.isIsApproveStep()){//审批阶段
                    newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_APPROVE_PART);
                }else {
                    return;
                }
            }
            eps.showPart(newPart, PartState.ACTIVATE);
        }


        // Type "3" with advice side 200 opens a part chosen by literal id. Next, "OIS" securities
        // open their own pair of parts.
        if ("3".equals(instruction.getType().getRaw()) && 200 == instruction.getOrderAdvice().getSide()) {
        	String partId = null;
        	
        	if (instruction.getIsOrderStep()) {
	           partId = "cms.tmx.instructions.cp.portfolio.convertible.exec";
	        } else if (instruction.isIsApproveStep()) {
	            partId = "cms.tmx.instructions.cp.portfolio.convertible.pass";
	        } else {
	            return;
	        }
        	
        	newPart = eps.findPart(partId);
        	eps.showPart(newPart, PartState.ACTIVATE);
		} else if("3".equals(instruction.getType().getRaw()) && instruction.getSecurityType().equals("OIS")){
            if(instruction.getIsOrderStep()){//执行阶段
                newPart = eps.findPart(MxConf.NEWSTOCK_PORTFOLIO_INSTRUCTION_EXCUTION_PART);
            }else if(instruction.isIsApproveStep()){//审批阶段
                newPart = eps.findPart(MxConf.NEWSTOCK_PORTFOLIO_INSTRUCTION_APPROVE_PART);
            }else {
                return;
            }
            eps.showPart(newPart, PartState.ACTIVATE);
        } else if("3".equals(instruction.getType().getRaw())){//投组指令
            boolean isHk = StringUtils.belongto(instruction.getMarket(), new String[] {"SHSC", "SZSC"});
            // For other type "3" instructions, a mail workflow opens the mail approval part
            // whatever the step. Otherwise the market and the step choose among the four portfolio
            // parts.
            boolean isMail = instruction.getDescId() == WorkflowTemplete.MAIL.getId();

            String partId = null;
            if (isMail && !isHk) {
				partId = "cms.tmx.instructions.part.portfolio.approve.mail";
			} else if (isMail && isHk) {
				partId = "cms.tmx.instructions.part.portfolio.hkwolun.approve.mail";
			} else if (instruction.getIsOrderStep()) {//执行阶段
                partId = isHk ? "cms.tmx.instructions.part.portfolio.hkwolun.execution" : "cms.tmx.instructions.part.portfolio.execution";
            } else if (instruction.isIsApproveStep()) {//审批阶段
                partId = isHk ? "cms.tmx.instructions.part.portfolio.hkwolun.approve" : "cms.tmx.instructions.part.portfolio.approve";
            } else {
                return;
            }
            newPart = eps.findPart(partId);
            eps.showPart(newPart, PartState.ACTIVATE);
        }
        // For types "5" and "13", a mail instruction in an approve step opens the mail approval
        // part before the step tests are made.
        if (StringUtils.belongto(instruction.getType().getRaw(), new String[] {"5", "13"})) {
            if (instruction.isMail() && instruction.isIsApproveStep()) {// 邮件审批
                newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_APPROVE_MAIL_PART);
            } else if (instruction.getIsOrderStep()) {//执行阶段
                newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_EXCUTION_PART);
            }else if(instruction.isIsApproveStep()){//审批阶段
				newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_APPROVE_PART);
            } else {
                return;
            }
            // Basket items are loaded before the part is shown, so the part finds them on the
            // model. A missing basket advice aborts with an error and sends no event.
            if(instruction.getBasketOrderAdvice() == null) {
                alert.alert(AlertType.ERROR, "篮子指令信息为空");
                return;
            }
            queryBasketItems(instruction);
            eps.showPart(newPart, PartState.ACTIVATE);
        }
        if(StringUtils.belongto(instruction.getType().getRaw(), new String[] {"4", "12"})) {//篮子算法指令
        	if(instruction.getIsOrderStep()){//执行阶段
        		newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_EXCUTION_PART);
        	}else if(instruction.isIsApproveStep()){//审批阶段
        		newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_APPROVE_PART);
        	}else {
        		return;
        	}
        	if(instruction.getBasketOrderAdvice() == null) {
        		alert.alert(AlertType.ERROR, "篮子指令信息为空");
        		return;
        	}
        	queryBasketItems(instruction);
        	eps.showPart(newPart, PartState.ACTIVATE);
        }

        // Type "9" reuses the portfolio execution and approval part ids chosen by market.
        if ("9".equals(instruction.getType().getRaw())) {
            boolean isHk = StringUtils.belongto(instruction.getMarket(), new String[] {"SHSC", "SZSC"});
            String partId = null;
            if (instruction.getIsOrderStep()) {//执行阶段
                partId = isHk ? "cms.tmx.instructions.part.portfolio.hkwolun.execution" : "cms.tmx.instructions.part.portfolio.execution";
            } else if (instruction.isIsApproveStep()) {//审批阶段
                partId = isHk ? "cms.tmx.instructions.part.portfolio.hkwolun.approve" : "cms.tmx.instructions.part.portfolio.approve";
            } else {
                return;
            }
            newPart = eps.findPart(partId);
            eps.showPart(newPart, PartState.ACTIVATE);
        }

        // 期货指令判断
		if ("64".equals(instruction.getType().getRaw())) {
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.FUTURE_INSTRUCTIONS_PART_EXECUTION);
			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(MxConf.FUTURE_INSTRUCTIONS_PART_APPROVE);
			} else {
				return;
			}
			eps.showPart(newPart, PartState.ACTIVATE);
		}
        
        // 大宗指令判断
		if ("32".equals(instruction.getType().getRaw())) {
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.BLOCK_INSTRUCTION_EXCUTION_PART);
			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(MxConf.BLOCK_INSTRUCTION_APPROVE_PART);
			} else {
				return;
			}
			eps.showPart(newPart, PartState.ACTIVATE);
		}
		if ("34".equals(instruction.getType().getRaw())) {
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.FIXED_INCOME_INSTRUCTION_EXCUTION_PART);
			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(MxConf.FIXED_INCOME_INSTRUCTION_APPROVE_PART);
			} else {
				return;
			}
			eps.showPart(newPart, PartState.ACTIVATE);
		}

        // ccs调仓指令
        if ("16".equals(instruction.getType().getRaw())) {
            if (instruction.getIsOrderStep()) {
                newPart = eps.findPart(MxConf.ADJUST_INSTRUCTION_EXECTION_PART);
            } else if(instruction.isIsApproveStep()) {
                newPart = eps.findPart(MxConf.ADJUST_INSTRUCTION_APPROVE_PART);
            }else {
                return;
            }
            // Adjustment types "16" and "17" need an adjust advice. Their items are loaded before
            // the part is shown, and a missing advice aborts without an event.
            if(instruction.getAdjustPosAdvice() == null) {
                this.alert.alert(AlertType.ERROR, "调仓指令信息为空");
                return;
            }
            queryAdjItems(instruction);
            eps.showPart(newPart, PartState.ACTIVATE);
        }

        // 投组业务调仓指令
        if ("17".equals(instruction.getType().getRaw())) {
            if (instruction.getIsOrderStep()) {
                newPart = eps.findPart(MxConf.PTFADJUST_INSTRUCTION_EXECTION_PART);
            } else if(instruction.isIsApproveStep()) {
                newPart = eps.findPart(MxConf.PTFADJUST_INSTRUCTION_APPROVE_PART);
            }else {
                return;
            }
            if(instruction.getAdjustPosAdvice() == null) {
                this.alert.alert(AlertType.ERROR, "调仓指令信息为空");
                return;
            }
            queryAdjItems(instruction);
            eps.showPart(newPart, PartState.ACTIVATE);
        }

		// Reached only if no branch returned. The instruction is posted under the key
		// "instruction" for whichever part is active.
		eCall.put("instruction", instruction);
		es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
	}
    /**
     * 是否篮子
     * @param instruction
     * @return
     */
    protected boolean isBasket(Instruction instruction) {
        // Raw types "4", "5", "12" and "13" count as baskets; every other value does not.
        switch(instruction.getType().getRaw()) {
            case "4":
            case "5":
            case "12":
            case "13":
                return true;
            default:
                return false;
        }
    }
    /**
     * 查询篮子指令资源详细
     * @param instruction
     */
    protected void queryBasketItems(Instruction instruction) {
        try {
            // A load failure is reported on the FX thread, and the caller goes on with whatever
            // items the model has.
            model.queryBasketItems(instruction);
        } catch (MException e) {
            Platform.runLater( () -> {
                alert.alert(AlertType.ERROR, "查询篮子指令资源详细信息失败：" + e.getMessage());
                logger.error("查询篮子指令资源详细信息失败：" + e.getMessage(), e);
            });
        }
    }
    /**
     * 查询调仓指令
     * @param instruction
     */
    protected void queryAdjItems(Instruction instruction) {
        try {

            // Same failure handling as `queryBasketItems`: the error is shown on a later FX pulse
            // and not rethrown.
            model.queryAdjItems(instruction);
        } catch (MException e) {
            Platform.runLater( () -> {
                alert.alert(AlertType.ERROR, "查询调仓指令资源详细信息失败：" + e.getMessage());
                logger.error("查询调仓指令资源详细信息失败：" + e.getMessage(), e);
            });
        }
    }
    /**
     * 驳回
     * @param instruction
     * @param actionId
     */
    protected void reject(Instruction instruction, int actionId) {
        selectRow(instruction);
        try {
            InstructionPostilDialog obj = of.create(InstructionPostilDialog.class);
            MxDialog dialog = df.create(obj, "指令驳回");
            ButtonType bt=dialog.launch();
            // The model is called only on OK, with the typed postil. A failure is logged and no
            // alert is shown.
            if(bt.equals(ButtonType.OK)){
                model.reject(instruction, actionId,obj.getPostil());
            }
        } catch (MException e) {
            logger.error(instruction.getId() + "驳回失败", e);
        }
    }
    /**
     * 审核
     * @param instruction
     * @param actionId
     */
    protected void audit(Instruction instruction, int actionId) {
    	selectRow(instruction);
        InstructionAuditDialog obj = of.create(InstructionAuditDialog.class);
        MxDialog dialog = df.create(obj, "指令审批");
        // The dialog's own OK and Cancel buttons are hidden and handed to the audit content, which
        // decides when to use them. The approval call runs only when the dialog returns OK.
        dialog.getButton(ButtonType.OK).setVisible(false);
        dialog.getButton(ButtonType.CANCEL).setVisible(false);
        obj.setOk(dialog.getButton(ButtonType.OK));
        obj.setCancel(dialog.getButton(ButtonType.CANCEL));
        obj.setInstruction(instruction);
        ButtonType bt=dialog.launch();
        if(bt.equals(ButtonType.OK)){
            try {
                model.approve(instruction, actionId,obj.getPostil());
            } catch (MException e) {
                alert.alert(AlertType.ERROR, "审批失败");
            }
        }
    }

    protected void selectRow(Instruction instruction) {
        tableInstruction.getSelectionModel().select(instruction);
    }
    /**
     * 指令撤销
     * @param instruction
     * @param actionId
     */
    protected void cancel(Instruction instruction,int actionId) {
        // The confirmation comes before the model call. Declining does nothing, and a model
        // failure is logged and alerted.
        selectRow(instruction);
        try {
            if (alert.alert(AlertType.CONFIRMATION, "是否撤销", "指令撤销")==true) {
                model.cancel(instruction, actionId,"");
            }
            
        } catch (MException e) {
            logger.error(instruction.getId() + "指令撤销失败", e);
            alert.alert(AlertType.ERROR, "指令撤销失败");
        }
    }
    
   

    
    /**
     * 设置操作内容
     * @param instruction
     * @return
     */
    protected ReadOnlyObjectWrapper<Object> setDetail(Instruction instruction) {
        // The box's `toString` returns the button label, so its string form reads "详情" instead of
        // the default node description.
        HBox box = new HBox() {
            @Override
            public String toString() {
                return "详情";
            }
        };
        box.setSpacing(10) ;
        box.setAlignment(Pos.CENTER);
        Button detail = new Button("详情");
        detail.getStyleClass().add("btnOperation");
        detail.setOnAction(event->showDetail(instruction));
        box.getChildren().addAll(detail);
        return new ReadOnlyObjectWrapper<Object>(box);
    }
    
    
    /**
     * 展示详情
     * @param instruction
     */
    protected void showDetail(Instruction instruction) {
    	selectRow(instruction);
        logger.info("instruction showDetail指令详情"+instruction.getId()+"|"+instruction.getStatus()+"|"+instruction.getResource().getId());
        // Basket instructions that have a basket advice load their items before the dialog opens,
        // so the details can show them.
        if(isBasket(instruction) && instruction.getBasketOrderAdvice() != null){
            queryBasketItems(instruction);
        }
        InstructDialog obj = of.create(InstructDialog.class);
        obj.setInstruction(instruction);
        // The dialog receives the grandparent id of `p` in upper case, and type 1.
        obj.setInstructionPartId(p.getParent().getParent().getId().toUpperCase());
        obj.setType(1); 
        MxDialog dialog = df.create(obj, "指令详情" + instruction.getId());
        dialog.launch();
    }
    
	@Override
	protected URL getFXMLLocation() {
		// When the base class finds no FXML, the file is looked up next to `load`'s class, named
		// after this class's superclass. For a subclass `FooPart extends InstructionQueryPart`,
		// that is "InstructionQueryPart.fxml".
		URL url = super.getFXMLLocation();

        if (url == null) {
            url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
	}
	
	protected void checkAuth() {
		// The grandparent id of `p` picks the right keys. Ids not listed keep both keys as empty
		// strings.
		String parentId = p.getParent().getParent().getId().toUpperCase();

		String hotkeyLabel = "";
		String cancelAllOrd = "";
		switch (parentId) {
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCT-QUERY":
			hotkeyLabel = "cms.tmx.instructions.part.regular.instruct.query_hotkey_approve";
			cancelAllOrd = "cms.tmx.instructions.part.regular.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-CCS-ADJ-INSTRUCTION-QUERY":
			hotkeyLabel = "cms.tmx.instructions.part.ccs.adj.instruction.query_hotkey_approve";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORT-ADJ-INSTRUCTION-QUERY":
			hotkeyLabel = "cms.tmx.instructions.part.port.adj.instruction.query_hotkey_approve";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-BASKET-INSTRUCTION-QUERY":
			hotkeyLabel = "cms.tmx.instructions.part.basket.instruction.query_hotkey_approve";
			cancelAllOrd = "cms.tmx.instructions.part.basket.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY":
			hotkeyLabel = "cms.tmx.instructions.part.portfolio.instruct.query.hotkey.approve";
			cancelAllOrd = "cms.tmx.instructions.part.portfolio.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-INSTRUCTION-QUERY":
			hotkeyLabel = "cms.tmx.instructions.part.portfolio.basket.instruction.query_hotkey_approve";
			cancelAllOrd = "cms.tmx.instructions.part.portfolio.basket.unfinished.query_cancel";
			break;
		case "CMS-TMX-BLOCK-PART-INSTRUCT-QUERY":
            hotkeyLabel = "cms.tmx.block.part.instruct.query_hotkey_approve";
            break;
		case "CMS-TMX-FUTURE-INSTRUCTIONS-PART-INSTRUCT-QUERY":
			hotkeyLabel = "cms.tmx.future.instructions.part.instruct.query_hotkey_approve";
			break;
		default:
			break;
		}

		// F2 approval is wired only when the rights check on the hot-key label passes.
		if (hotkeyLabel != null && rightsModel.registerCheck(lbApprHotkey, new String[] { hotkeyLabel })) {
			initHotkey();
		}

		if (cancelAllOrd != null) {
			// `getActions` later reads this result to decide whether the action 22 button appears.
			cancelAllOrder = rightsModel.registerCheck(new String[] { cancelAllOrd });
		}
	}

    
    /**
     * `handleCheckBox` and `listener` both fetch the header listener here, so they add and remove
     * whatever this returns.
     */
    public ChangeListener<? super Boolean> getLstnCheckbox() {
        return lstnCheckbox;
    }
    

    public void setLstnCheckbox(ChangeListener<? super Boolean> lstnCheckbox) {
        this.lstnCheckbox = lstnCheckbox;
    }
    
    /**
     * Subscribed in `initialize` to the settings-refresh topic, so the fair-trade switch is
     * re-read when settings change.
     */
    private MEventHandler reload = event -> doSet();
    
    public void doSet() {
		// 设置订阅数据的开关
		if (funcPanelType != null && menuId != null) {

			BaseSettings settings;
			try {
				// Only a `CcsTradeSettings` result changes the switch: it is on when the
				// event-bargain value is "1". Any other settings type, or a load failure (which is
				// logged), leaves the switch as it was.
				settings = usMng.getSettingsDetail(funcPanelType, menuId);

				if (settings instanceof CcsTradeSettings) {
					setFairStatus(CcsTradeSettings.class.cast(settings).getEventBargain().equals("1") ? true : false);
				}
			} catch (MException e) {

				logger.error("加载用户设置数据失败,设置公平交易开关失败",e);
			}
			
		}
	}

    public boolean isFairStatus() {
		return fairStatus;
	}

	public void setFairStatus(boolean fairStatus) {
		this.fairStatus = fairStatus;
	}
    
    protected class PriceCell extends DoubleTableCell<Instruction> {
        /**
         * Default of 3 decimals. A found reference item overrides it, and the field keeps the last
         * value found for this cell across updates.
         */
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
                // For SHSC and SZSC, the reference key is the security type with the market
                // appended. For example, type "X" on "SHSC" looks up "XSHSC"; other markets use
                // the bare type.
                if("SHSC".equals(posi.getMarket()) || "SZSC".equals(posi.getMarket())){
                    refItem = refMng.getItem(posi.getSecurityType()+posi.getMarket(), posi.getMarket(), posi.getSecurityCode());
                }else {
                    refItem = refMng.getItem(posi.getSecurityType(), posi.getMarket(), posi.getSecurityCode());
                }
                if(refItem!=null) {
                    scale = refItem.getScale();
                }
                // A zero amount is left blank instead of printing zeros.
                if(item.doubleValue() == 0) {
                    setText(null);
                } else {
                    setText(StringUtils.toStr(item.doubleValue(), scale));
                }
            }
        }
    }
    private class AvgPriceCell extends DoubleTableCell<Instruction> {
        /**
         * Average price is always shown with 4 decimals, and zero is left blank.
         */
        int scale = 4;
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                if(item.doubleValue() == 0) {
                    setText(null);
                }else {
                    setText(StringUtils.toStr(item.doubleValue(), scale));
                }
            }
        }
    }
    private class MxCheckBoxTableCellIns extends CheckBoxTableCell <Instruction,Boolean> {

        /**
         * Pseudo class that lets the stylesheet colour rows whose checkbox is ticked.
         */
        private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
        private CheckBox checkbox;

        public MxCheckBoxTableCellIns() {
        }
        
        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty){
                try {
                    // 通过反射获取父类中的复选框
                    Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkbox = (CheckBox) field.get(this);
                    // 接收行的选择事件，设置行的伪类状态
                    if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
                        checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> {
                            // The row is looked up when the change fires, so the style follows the
                            // row the cell holds at that time.
                            getTableRow().pseudoClassStateChanged(MXSELECTED, now);
                        });
                    }
                    if (getTableRow() != null && getTableRow().getItem() != null) {
                        Instruction ins = Instruction.class.cast(getTableRow().getItem());
                        // 添加单击事件，标记为手动选择
                        if (checkbox.getProperties().putIfAbsent("mselectedClick", Boolean.TRUE) == null) {
                            // The row item is read at click time and marked as manually selected,
                            // so a reused cell marks the instruction it shows now.
                            checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                                if (getTableRow() != null && getTableRow().getItem() != null) {
                                	Instruction inst = Instruction.class.cast(getTableRow().getItem());
                                	inst.setApprManualSelected(true);
                                }
                            });
                        }
                        // 不能审批的设为不可用
                        disableProperty().bind(ins.isApproveStepProperty().not());
                        
                        // 选中的背景变化用伪类实现
                        getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else{
                setText(null);
                setGraphic(null);
            }
        }
    }
}

/*
 * Drives a JavaFX screen for market-making strategies on treasury-futures contracts. The model's
 * strategy list is filtered through the predicate pd into mlist, and mlist backs the table.
 * Listeners on the model, the reference data, the search field and the contract combo rebuild that
 * view; UI work is posted to the FX thread and blocking model calls go to the injected executor.
 * Users check rows to add, copy, remove, start or stop strategies, edit spreads inline, and drag
 * rows to reorder them. That row order can be saved to a per-user properties file and restored
 * from it. A subscribed event cancels orders that belong to unknown strategies or to strategies in
 * status "2".
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.entity.web.settings.FuturePriceMaxDiff;
import cms.tmx.futures.models.FutureMarketMakingModel;
import cms.tmx.futures.models.FutureMktMakingSettingsModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.query.current.models.FutureCancelFactory;
import cms.tmx.query.current.views.FutureCancelConfirmDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Also serves as the StrategyControl for this table: the accessors near the end hand its
 * factories, alert, model, logger and table to the shared strategy logic.
 */
public class FutureMarketMakingPart extends MxPart implements StrategyControl{
//--- data model
	private MxList<FutureStrategy> mlist= new MxList<FutureStrategy>();
	
	/**
	 * Source of every strategy; the table only ever shows the subset that pd accepts.
	 */
	@Inject protected FutureMarketMakingModel model;
	/**
	 * Holds "全部" followed by the sorted treasury contract codes, and drives filtering through pd.
	 */
	@FXML private ComboBox<String> cmbCode;
	@Inject @Named(MxDict.CORE_EVENT) private MEvent eCore;
//----- UI controls 

	@FXML private Button btnAdd,  btnRemove, btnStart, btnStop;
	/**
	 * Rows come from mlist, but drag-and-drop, copy insertion and resumeSort rearrange the table's
	 * items directly.
	 */
	@FXML private TableView<FutureStrategy> tableStrategy;
	/**
	 * Bound to each strategy's selected flag; this check flag, not the table's selection model,
	 * decides which rows the buttons act on.
	 */
	@FXML private TableColumn<FutureStrategy, Boolean> selected;
	@FXML private TableColumn<FutureStrategy, Number> basePrice;
	@FXML private TableColumn<FutureStrategy, String> errorMsg;
	@FXML private TableColumn<FutureStrategy, Object> operate;  
	@FXML private TableColumn<FutureStrategy, MxNode> status;
	
	@FXML private TableColumn<FutureStrategy, Number> dealLimit;
	@FXML private TableColumn<FutureStrategy, Number> baseSpread;
	@FXML private TableColumn<FutureStrategy, Number> askSpread;
	@FXML private TableColumn<FutureStrategy, Number> bidSpread;
	@FXML private TableColumn<FutureStrategy, Number> hedgeSpreadBuy, hedgeSpreadSell;
	@FXML private TableColumn<FutureStrategy, String> contextId;
	@FXML private TableColumn<FutureStrategy, String> security;
	@FXML private TableColumn<FutureStrategy, MxNode> tacticsType;
	@FXML private TableColumn<FutureStrategy, String> name;
	@FXML private TableColumn<FutureStrategy, String> investorId;
	@FXML private TableColumn<FutureStrategy, String> investorSecId;
	@FXML private TableColumn<FutureStrategy, Number> filledQty;
	@FXML private TableColumn<FutureStrategy, Number> spreadSum;
	@FXML private TableColumn<FutureStrategy, Number> bidQty;
	@FXML private TableColumn<FutureStrategy, Number> askQty;
	@FXML private TableColumn<FutureStrategy, String> hedgeContract;
	@FXML private TextField searchText;


	
	/**
	 * Creates the dialog controllers for add, copy-cancel confirmation and the strategy library.
	 */
	@Inject private  MObjFactory of;
	@Inject private DialogFactory df;

	
	@Inject private MxAlert alert;
	@Inject private IRefDataMng ref;
	/**
	 * Provides the pre-cancel popup setting, order amounts and the actual cancel call used by
	 * handler and createDialog.
	 */
	@Inject private CtpUnfinishedOrderModel ctpModel;
	@Inject private FutureCancelFactory cf;
	@Inject private UserPreOrderTips setTips;
	@FXML private Label lbTips;
	@FXML private Label lbCount;
	@Inject private ExecutorService exe;
	/**
	 * Supplies the max-spread settings list read by getPriceMaxDiff.
	 */
	@Inject private FutureMktMakingSettingsModel settings;

	/**
	 * Keeps only strategies flagged in execution, then matches them against the combo choice and
	 * the search text. The security is suffixed with "全部" so that the "全部" choice is contained in
	 * every code, e.g. "T2309" becomes "T2309全部" and matches both "全部" and "T2309". The search
	 * text must then appear in that code or in the upper-cased name.
	 */
	private Predicate<FutureStrategy> pd=t -> {
		if(!t.isInExe()) return false;
		String code= t.getSecurity().toUpperCase()+"全部";
		String name= t.getName().toUpperCase();
		String txt= searchText.getText().toUpperCase();
		String cmb= cmbCode.getSelectionModel().getSelectedItem();
		// With no combo selection every in-execution strategy passes, and the search text is not
		// checked at all.
		if(cmb==null) {
			return true;
		}	
		if(!code.contains(cmb)) return false;
		if(!code.contains(txt)&&!name.contains(txt)) return false;
		return true;
	};
	/**
	 * Re-evaluates the button states whenever any row's check box changes; initialize and
	 * lstnModel attach it to every visible strategy.
	 */
	private ChangeListener<? super Boolean> selectedLis= (ob,old,now) -> {
		checkBtnStatus();
	};
	/**
	 * Rebuilds the view after a model change on the FX thread. When the model holds exactly one
	 * more strategy than the view, it treats the change as a single addition and selects the new
	 * row. The new row is taken to be the last one in mlist.
	 */
	private InvalidationListener lstnModel= ob -> {
		Platform.runLater(() ->{
			long start=System.currentTimeMillis();
		if(mlist.getList().size()==model.getList().size()-1) {
			mlist.update(model.getList(), pd);
			FutureStrategy copy=model.getCopyStrategy();
			int last= mlist.getList().size()-1;
			// For a copy, the new row is moved to just after its source, e.g. with 5 rows and the
			// copied row at index 2, the row at index 5 moves to index 3.
			if(copy!=null) {
				FutureStrategy strategyNew= mlist.getList().get(last);

				int insertIndex= tableStrategy.getItems().indexOf(copy)+1;

				tableStrategy.getItems().remove(last);
				tableStrategy.getItems().add(insertIndex,strategyNew);
				tableStrategy.getSelectionModel().select(strategyNew);
			}else {
				tableStrategy.getSelectionModel().select(last);
			}
			
		}else {
			mlist.update(model.getList(), pd);
		}
	
		checkBtnStatus();
		tableStrategy.refresh();
		tableStrategy.layout();
		// Removing before adding keeps exactly one selectedLis per strategy, however many times
		// this listener runs.
		for(FutureStrategy strategy: mlist.getList()) {
			strategy.selectedProperty().removeListener(selectedLis);
			strategy.selectedProperty().addListener(selectedLis);
		}
		logger.error("国债期货界面刷新时间"+(System.currentTimeMillis()-start)+"毫秒");
	});
			
	};
	/**
	 * Status or selection changes only need the buttons re-evaluated, not the rows rebuilt.
	 */
	private InvalidationListener listenerStatusChangedAndSelected= ob -> {
		Platform.runLater(() ->{
			long start=System.currentTimeMillis();
			checkBtnStatus();
			logger.debug("checkBtnStatus时间"+(System.currentTimeMillis()-start)+"毫秒");
		});
	};
	
	/**
	 * A pure status change only repaints the rows so StatusCell recolours them; the filtered list
	 * is left as it is.
	 */
	private InvalidationListener listenerStatusChanged= ob -> {
				Platform.runLater(() -> {
				tableStrategy.refresh();
				tableStrategy.layout();
		});
	};
	
	@Inject private MScheduler scheduler;
	/**
	 * Shared by the search field and the combo. The scheduler runs the refilter, which re-applies
	 * pd to the whole model list and sorts by security code.
	 */
	private InvalidationListener lstnSearch= ob -> {
		scheduler.schedule(event -> {
			long start=System.currentTimeMillis();
			mlist.filter(model.getList(), pd);
			mlist.getList().sort((o1,o2) -> o1.getSecurity().compareTo(o2.getSecurity()));
			checkBtnStatus();
			Platform.runLater(() -> p.layout());
			logger.error("国债期货策略过滤: "
					+(System.currentTimeMillis()-start)+ "毫秒");
		});	
	
	};
//	reloads the strategies and the contract list when the reference data changes
	private InvalidationListener listener= ob -> {
		refresh();
		ObservableList<String> code= FxUtils.newList();
		code.add("全部");
		code.addAll(getNationalDebtCode(ref.getItems("FUT")));
		Platform.runLater(() -> {
			cmbCode.setItems(code);
			cmbCode.setValue("全部");
		});
	};
	
	Map<String,FuturePriceMaxDiff> map= new HashMap<String,FuturePriceMaxDiff>();

	
	/**
	 * Receives order lists on the stopped-cancel topic and cancels some of them. An order is kept
	 * only when its exec mode id is non-zero and its strategy is either unknown to the model or in
	 * status "2". Nothing happens when no order qualifies; otherwise the optional confirmation,
	 * the cancel and the result alert all run on the FX thread.
	 */
	protected MEventHandler handler= event -> {
		Object object=event.getObj();
		if(! (object instanceof List<?>)) return;
		List<?> list= (List<?>) event.getObj();
		List<CtpOrder> orderList= new LinkedList<CtpOrder>();
		for(Object obj  : list) {
			if(obj instanceof CtpOrder) {
				CtpOrder ctpOrder= CtpOrder.class.cast(obj);
				if(ctpOrder.getExecModeId()==0) continue;
				FutureStrategy strategy= model.getFutureStrategy(String.valueOf(ctpOrder.getExecModeId()));
				if(strategy==null) {
					orderList.add(ctpOrder);
				}else {
					if(strategy.getStatus().getRaw().equals("2")) {
						orderList.add(ctpOrder);
					}
				}
			}
		}	
		if(orderList.size()<1) return;
		Platform.runLater(() -> {
			// createDialog returns true when the user does not press OK, which aborts the cancel.
			if(ctpModel.isPopBeforeCancel()) {
				if(createDialog(orderList)) return;
			}

			if(orderList.size()<1) {
				alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
				return;
			}
			MEvent mEvent=ctpModel.cancel(orderList);
			// The result popup is suppressed when the user's cancel-order tip preference is set.
			alert.check(  !setTips.getCancelOrderTips(), AlertType.INFORMATION, "撤单提交成功："+mEvent.getInt(MxDict.SUC_COUNT)+"笔"+
					"\n"+"失败："+mEvent.getInt(MxDict.FAIL_COUNT)+"笔");
		});
	};
	/**
	 * Loaded lazily by resumeSort or saveSort from initTableProp and then reused; it maps each
	 * contextId to a saved row position.
	 */
	private MProps initProp;

	private String baseDir;

	/**
	 * Modifier state tracked by the key handlers in setKey and read by its click handler.
	 */
	private boolean ctrlPressed= false; 
	private boolean shiftPressed= false;
	/**
	 * Anchor row for shift-range checking; it stays -1 until shift is pressed while a row is
	 * selected.
	 */
	private int lastIndex= -1;
	/**
	 * @return the sorted codes of the treasury futures (products TS, TF and T) among the given items
	 */
	public List<String> getNationalDebtCode(Collection<RefItem> items) {
		List<String> list= new ArrayList<String>();
		for(RefItem item: items) {
			// Only CtpRefItem entries carry a product id, so any other RefItem is skipped.
			if(item instanceof CtpRefItem) {
				CtpRefItem it=  CtpRefItem.class.cast(item);
				if(StringUtils.belongto(it.getProductId(),new String[]{"TS","TF","T"})) {
					list.add(it.getCode());
				}
			}
		}
		// Codes are sorted in natural String order, e.g. "T2312" sorts before "TF2312" because '2'
		// precedes 'F'.
		list.sort((o1,o2) -> o1.compareTo(o2));
		return list;
	}
	private void initCmbCode() {
		ObservableList<String> code= FxUtils.newList();
		code.add("全部");
		code.addAll(getNationalDebtCode(ref.getItems("FUT")));
		cmbCode.setItems(code);
		cmbCode.setValue("全部");
	}
	/**
	 * Wires the screen in this order: key handling, columns, combo contents, listeners, first
	 * query, bindings, row behaviour, event subscription. The combo is filled before lstnSearch is
	 * attached, so setting its first value does not schedule a filter.
	 */
	@FXML
	public void initialize() {
		setKey();
		createTable();
		initCmbCode();
		model.changedProperty().addListener(lstnModel);
		model.statusChangedAndSelectedProperty().addListener(listenerStatusChangedAndSelected);
		model.statusChangedProperty().addListener(listenerStatusChanged);
		// Both wrappers are weak; the lstnSearch field keeps the listener reachable for as long as
		// this part exists.
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
		cmbCode.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));
		ref.changedProperty().addListener(listener);
		refresh();
		// The tips label shows while any inline edit is open, because Edit cells set this shared
		// static flag.
		lbTips.visibleProperty().bind(FutureMarketMakingModel.isEditting);
		lbCount.textProperty().bind(FutureMarketMakingModel.refreshTime);
		tableStrategy.setRowFactory(tv -> {  
			TableRow<FutureStrategy> row= new TableRow<>();
			// A click on a non-empty row publishes that row's security on the
			// INPUT_CTP_MARKET_MAKING topic.
			row.setOnMouseClicked(event -> {
				if(row.getItem()==null) return;
				MEvent e= new MEvent();
				e.put("input_ctp_market_making", row.getItem().getSecurity());
				es.sendEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
			});
			// The dragboard carries only the contextId, and the drop handler resolves it back
			// through the model.
			row.setOnDragDetected(event -> {
				if(!row.isEmpty()) {
					Dragboard db= row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
					ClipboardContent cc= new ClipboardContent();
					cc.putString(row.getItem().getContextId());
					db.setContent(cc);
				}
			});
			
			row.setOnDragOver(event -> {
				Dragboard db= event.getDragboard();
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			});
			
			// Moves the dragged strategy to the drop row. A drop below the last row is clamped to
			// the end, e.g. 4 items dropped on row index 6 go to index 3. The drop is marked
			// complete even when the contextId is not found.
			row.setOnDragDropped(event -> {
				Dragboard db= event.getDragboard();
				String contextId= event.getDragboard().getString();
				FutureStrategy s= model.getFutureStrategy(contextId);
				
				if(s!=null) {
					int dropIndex= row.getIndex();
					if(dropIndex>=tableStrategy.getItems().size()) {
						dropIndex= tableStrategy.getItems().size()-1;
					}
					tableStrategy.getItems().remove(s);
					tableStrategy.getItems().add(dropIndex, s);
					tableStrategy.getSelectionModel().select(s);
				}
				
				event.setDropCompleted(true);
				event.consume();
			});
			
			return row;
		});
		es.subscribe(MxDict.INPUT_FUTURES_STOPPED_CANCEL_MARKET, handler);
	}
		
	/**
	 * Shows the cancel confirmation for the given orders and returns true when the user does not
	 * confirm. Each entry's quantity is the unfilled remainder, e.g. 10 ordered with 4 filled
	 * gives 6. Its amount comes from ctpModel at the order price.
	 */
	private boolean createDialog(List<CtpOrder> list) {
		FutureCancelConfirmDialog cancelDialog= of.create(FutureCancelConfirmDialog.class);
		List<FutureCancelEntrust> enList= new LinkedList<>();
		for(CtpOrder order: list) {
			FutureCancelEntrust entrust= cf.createSingle(order.getExtAccntId(), order.getExtSecAccntId());
			entrust.setSec(order.getInstrument().getSecId());
			entrust.setSecName(order.getInstrument().getSymbol());
			entrust.setAcc(order.getInvestorId());
			entrust.setSecAcc(order.getInverstorSecId());
			entrust.setSecType(order.getInstrument().getSecType());
			entrust.setMarket(order.getInstrument().getMarket().getRaw());
			entrust.setOrderType(order.getOrdType());
			entrust.setSide(order.getSide());
			entrust.setQuantity(order.getOrderQty()-order.getCumQty());
			entrust.setPrice(order.getPrice());
			entrust.setAmt(ctpModel.getAmt(order,order.getOcFlag().getRaw(),entrust.getPrice(), entrust.getQuantity()));
			// An order id equal to "" leaves the tip as null.
			entrust.setTip("".equals(order.getOrderId())? null: "委托编号："+order.getOrderId());
			enList.add(entrust);
		}	
		cancelDialog.setList(enList);
		cancelDialog.setDialogType("撤单");
		MxDialog dialog= df.create(cancelDialog,"撤单确认");
		if(dialog.launch() != ButtonType.OK) {
			return true;
		}
		return false;
	}
	
	/**
	 * Restores the saved row order. Each strategy takes its stored position; one with no stored
	 * position gets 999, which sorts it after the saved ones, and that value is written back.
	 * Equal indices keep their relative order because List.sort is stable.
	 */
	@FXML
	private void resumeSort() {
		try {
			if(this.initProp==null) {
				initProp=this.initTableProp();
			}
			for(int i=0;i<mlist.getList().size();i++) {
				FutureStrategy futureStrategy= mlist.getList().get(i);
				int index= initProp.getInt(futureStrategy.getContextId(),999);
				futureStrategy.setIndex(initProp.getInt(futureStrategy.getContextId(),999));
				initProp.setValue(futureStrategy.getContextId(), index);
			}
			mlist.getList().sort((o1,o2) -> {
				if(o1.getIndex()>o2.getIndex()) return 1;
				else if(o1.getIndex()<o2.getIndex())return -1;
				else return 0;
			});
		 // Re-attaching the list resets any order that drag-and-drop made directly in the table's
		 // items.
		 Platform.runLater(() -> {
			 tableStrategy.setItems(mlist.getList());
			 tableStrategy.refresh();
			 tableStrategy.layout();

		 });
		} catch (IOException e) {
			logger.error(e,e);
		}
	}
	/**
	 * Stores each visible strategy's current position in mlist under its contextId. This writes
	 * the in-memory properties through MProps.setValue.
	 */
	@FXML
	private void saveSort() {
		try {
			if(this.initProp==null) {
				initProp=this.initTableProp();
			}
			for(int i=0;i<mlist.getList().size();i++) {
				FutureStrategy futureStrategy= mlist.getList().get(i);
				futureStrategy.setIndex(i);
				initProp.setValue(futureStrategy.getContextId(), i);
			}
		} catch (IOException e) {
			logger.error(e,e);
		}
		alert.alert(AlertType.INFORMATION, "保存成功");
	}
	/**
	 * Resolves the working directory's data/<user id>/<class name>.properties file. It creates the
	 * folder and an empty file when they are missing, then loads it. The user id comes from the
	 * core event, so each user keeps a separate order file.
	 */
	private MProps initTableProp() throws IOException {
        baseDir= Paths.get(System.getProperty("user.dir"), "data").toString();
        MProps mProps= new MProps();
        Path dataPath=
                Paths.get(
                        baseDir + File.separator + eCore.getStr(MxDict.USER_ID),
                        this.getClass().getName() + ".properties");
        File file= dataPath.toFile();
        File parentFile= file.getParentFile();
        if(!parentFile.exists()) {
        	parentFile.mkdirs();
        }
        if(!file.exists()) {
            File newFile=
                    new File(
                            baseDir + File.separator + eCore.getStr(MxDict.USER_ID),
                            this.getClass().getName() + ".properties");     	
            newFile.createNewFile();
        }
        mProps.load(file);
       return mProps;
	}
	/**
	 * Clears the copy source first so that lstnModel selects the appended row instead of moving
	 * it.
	 */
	@FXML
	public void add() {
		AddStrategyDialog strategyDialog= of.create(AddStrategyDialog.class);
		MxDialog dialog= df.create(strategyDialog,"新增策略");
		model.setCopyStrategy(null);
		dialog.launch();
		ButtonType result= ButtonType.OK;
	}
	
	/**
	 * Records the selected row as the copy source; lstnModel later places the new strategy right
	 * after it. It then calls the copyNew(FutureStrategy) overload, which gets null when no row is
	 * selected.
	 */
	@FXML
	public void copyNew() {
		FutureStrategy strategy= tableStrategy.getSelectionModel().getSelectedItem();
		model.setCopyStrategy(strategy);
		copyNew(strategy);
	}
	
	/**
	 * Clearing the static editing flag hides the tips label.
	 */
	@FXML
	public void autoRefresh() {
		FutureMarketMakingModel.isEditting.setValue(false);
	}
	/**
	 * Removal is all-or-nothing on status: if any checked strategy is in status "1" or "3", an
	 * error is shown and nothing is removed. Otherwise each checked strategy is sent to the model
	 * as a copy with in-execution cleared, which pd then filters out of the view.
	 */
	@FXML
	public void remove() {
		for(FutureStrategy strategy: tableStrategy.getItems()) {
			if(!strategy.isSelected()) continue;
			if(strategy.getStatus().getRaw().equals("1")||strategy.getStatus().getRaw().equals("3")) {
				alert.alert(AlertType.ERROR, "请先停止执行中或暂停的策略");
				return;
			}
		}
		boolean bDel= alert.check(false, AlertType.CONFIRMATION, "确认移除勾选的策略？");
		if(!bDel) return;
		for(Iterator<FutureStrategy> iterator= tableStrategy.getItems().iterator();iterator.hasNext();)  {	
			FutureStrategy strategy= iterator.next();
			
			if(!strategy.isSelected()) continue;
			try {
				// A copy is sent so the row object is not changed when the model rejects the
				// update; each failure is alerted and the loop goes on.
				FutureStrategy changed= new FutureStrategy();
				changed.update(strategy);
				changed.setInExe(false);
				model.updateStrategy(changed);
			} catch (MException e) {
				alert.alert(AlertType.ERROR, e.getMessage());
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Starts every checked strategy not already in status "1". The start runs on the executor, so
	 * the FX thread is not blocked, and failures per contextId are gathered into one alert. A
	 * hedge query is posted afterwards whether or not the start failed.
	 */
	@FXML
	public void execute() {
		List<String> listId= new ArrayList<>();
		for(FutureStrategy strategy: tableStrategy.getItems()) {
			if(strategy.isSelected()&&!strategy.getStatus().getRaw().equals("1")) {
				listId.add(strategy.getContextId());
			}
		}
		exe.execute(() -> {

				try {
					Map<String, String> failed = model.startStrategy(listId);
					if(failed.keySet().size()>0) {
						StringBuilder str= new StringBuilder();
						str.append("执行失败"+failed.keySet().size()+"笔\n");
						for(String s: failed.keySet()) {
							str.append(s+":"+failed.get(s)+"\n");
						}
						Platform.runLater(()-> alert.alert(AlertType.ERROR, str.toString()));
					} 
				} catch (MException e) {
					Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
					e.printStackTrace();
				}	
				es.postEvent(MxTopic.TOPIC_QUERY_HEDGE, null);

		});

	}
	
	/**
	 * Stops the checked strategies in status "1" or "3". Unlike execute, the model call runs on
	 * the calling FX thread.
	 */
	@FXML
	public void stop() {
		List<String> listId= new ArrayList<>();
		for(FutureStrategy strategy: tableStrategy.getItems()) {
			if(!strategy.isSelected()) continue;
			if(strategy.getStatus().getRaw().equals("1")|| strategy.getStatus().getRaw().equals("3")) {
				listId.add(strategy.getContextId());
			}
		}
		try {
			Map<String, String> failed = model.stopStrategy(listId);
			if(failed.keySet().size()>0) {
				StringBuilder str= new StringBuilder();
				str.append("停止失败"+failed.keySet().size()+"笔\n");
				for(String s: failed.keySet()) {
					str.append(s+":"+failed.get(s)+"\n");
				}
				alert.alert(AlertType.ERROR, str.toString());
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog's button is passed to the library controller before launch; the list is
	 * re-queried once the dialog closes.
	 */
	@FXML
	public void strategyLib() {
		FutureStrategyLibraryDialog lib= of.create(FutureStrategyLibraryDialog.class);
		MxDialog dialog= df.create(lib,"策略库");
		lib.button=dialog.getButton(lib.buttonType); 
	       
		dialog.launch();
		refresh();
	}


	/**
	 * Detaches the listeners registered in initialize and drops the event subscription.
	 */
	@PreDestroy
	public void close() {
		model.changedProperty().removeListener(lstnModel);
		model.statusChangedAndSelectedProperty().removeListener(listenerStatusChangedAndSelected);
		model.statusChangedProperty().removeListener(listenerStatusChanged);
		searchText.textProperty().removeListener(lstnSearch);
		ref.changedProperty().removeListener(listener);
		es.unSubscribe(MxDict.INPUT_FUTURES_STOPPED_CANCEL_MARKET, handler);
	}

//----- private
	
	private void setKey() {
		tableStrategy.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode()==KeyCode.CONTROL) {
				ctrlPressed= true;
			}
			if(event.getCode()==KeyCode.SHIFT) {
				shiftPressed= true;
				// The anchor is the row selected when Shift goes down, not the last row clicked.
				FutureStrategy strategy= tableStrategy.getSelectionModel().getSelectedItem();
				if(strategy!=null) {
					lastIndex= tableStrategy.getItems().indexOf(strategy);
				}
				
			}
		});
		tableStrategy.addEventHandler(KeyEvent.KEY_RELEASED, event ->{
			if(event.getCode()==KeyCode.CONTROL) {
				ctrlPressed= false;
			}
			if(event.getCode()==KeyCode.SHIFT) {
				shiftPressed= false;
			}
		});
		tableStrategy.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			FutureStrategy strategy= tableStrategy.getSelectionModel().getSelectedItem();
			if(strategy==null) return;
			boolean isSelect= strategy.isSelected();

			
			if(ctrlPressed) {
				strategy.setSelected(!isSelect);
			}else {
				tableStrategy.getItems().forEach(item -> {
					if(item.equals(strategy)) {
						item.setSelected(true);
					}else {
						item.setSelected(false);
					}
				});
			}
			if(shiftPressed) {
				// Without an anchor the range step is skipped, leaving only the single-row result.
				if(lastIndex==-1) return;
				int index= tableStrategy.getItems().indexOf(strategy);
				if(index>lastIndex) {
					for(int i=lastIndex;i<=index;i++) {
						tableStrategy.getItems().get(i).setSelected(true);
					}
				}else {
					for(int i=index; i<=lastIndex;i++) {
						tableStrategy.getItems().get(i).setSelected(true);
					}
				}
			}
		});
	}

	/**
	 * Binds each column to its strategy property and installs the custom cells. The header check
	 * box sets every visible row's check flag to its own state.
	 */
	private void createTable() {
		tableStrategy.setPlaceholder(new Label());
		CheckBox checkBox= new CheckBox();
		selected.setGraphic(checkBox);
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob,old,now) -> {
			tableStrategy.getItems().forEach(item -> item.setSelected(now));
		});
		TableUtils.isCheckBox(selected);
		contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
		security.setCellValueFactory(cell -> cell.getValue().securityProperty());
		tacticsType.setCellValueFactory(cell ->cell.getValue().tacticsTypeProperty());
		name.setCellValueFactory(cell -> cell.getValue().nameProperty());
		basePrice.setCellValueFactory(data ->data.getValue().basePriceProperty());
		investorId.setCellValueFactory(cell -> cell.getValue().investorIdProperty());
		investorSecId.setCellValueFactory(cell -> cell.getValue().investorSecIdProperty());

		status.setCellValueFactory(data ->data.getValue().statusProperty());
		status.setCellFactory(column -> new StatusCell());

		errorMsg.setCellValueFactory(cell -> cell.getValue().errorMsgProperty());
		
		dealLimit.setCellValueFactory(cell ->cell.getValue().dealLimitProperty());
		filledQty.setCellValueFactory(cell ->cell.getValue().filledQtyProperty());
		baseSpread.setCellValueFactory(cell -> cell.getValue().baseSpreadProperty());
		spreadSum.setCellValueFactory(cell -> cell.getValue().spreadSumProperty());
		bidSpread.setCellValueFactory(cell -> cell.getValue().bidSpreadProperty());
		askSpread.setCellValueFactory(cell -> cell.getValue().askSpreadProperty());
		bidQty.setCellValueFactory(cell -> cell.getValue().bidQtyProperty());
		askQty.setCellValueFactory(cell -> cell.getValue().askQtyProperty());
		hedgeContract.setCellValueFactory(cell -> cell.getValue().hedgeContractProperty());
		contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
		hedgeSpreadBuy.setCellValueFactory(cell -> cell.getValue().hedgeSpreadBuyProperty());
		hedgeSpreadSell.setCellValueFactory(cell -> cell.getValue().hedgeSpreadSellProperty());
		
		
		dealLimit.setCellFactory(column -> new DealLimitTableCell());
    	baseSpread.setCellFactory(column -> new BaseSpreadTableCell());
    	askSpread.setCellFactory(column -> new PriceSellDiff());
    	bidSpread.setCellFactory(column -> new PriceBuyDiff());
    	hedgeSpreadBuy.setCellFactory(column -> new HedgeSpreadBuyTableCell());
    	hedgeSpreadSell.setCellFactory(column -> new HedgeSpreadSellTableCell());
    	selected.setCellValueFactory(data -> {
    		return data.getValue().selectedProperty();
    	});
    	// operate cells take their value from setOperate for the row's strategy.
    	operate.setCellValueFactory(data ->setOperate(data.getValue()));
    	mlist.getList().sort((o1,o2) -> o1.getSecurity().compareTo(o2.getSecurity()));
		// The table holds mlist's list itself, so refilters and sorts on mlist show up in the
		// table without resetting items.
		tableStrategy.setItems(mlist.getList());
		
	}

	/**
	 * Maximum allowed spread for the contract taken from the settings
	 * @param ref
	 * @return the limit, or Double.MAX_VALUE when no limit applies
	 */
	private double getPriceMaxDiff(CtpRefItem ref) {
		// Finds the strategy's price limit. The product's entry is used unless it is missing or
		// its enable value is 3; then the "DEFAULT" entry is tried under the same rule. A main
		// contract (getMainContract()==1) uses the dominant value, any other the non-prime value.
		// Example: T disabled and DEFAULT enabled with dominant 0.05 gives 0.05 for a main
		// contract. The map is rebuilt on every call, so settings changes apply at once.
		if(ref==null ) return Double.MAX_VALUE;
		Map<String,FuturePriceMaxDiff> map= new HashMap<String,FuturePriceMaxDiff>();
		for(FuturePriceMaxDiff future: settings.getMaxDifPriceSettingList()) {
			map.put(future.getType(),future);
		}
		int mainContract= ref.getMainContract();
		FuturePriceMaxDiff future= map.get(ref.getProductId());
		
		if(future==null||future.getEnable()==3) {
			future= map.get("DEFAULT");
		}
		
		if(future!=null && future.getEnable()!=3) {
			return (mainContract==1)?future.getDominantContract():future.getNonPrimeContract(); 
		}
		return Double.MAX_VALUE;
	
	}
	
	/**
	 * Enables the buttons according to the states of the checked strategies.
	 */
	private void checkBtnStatus() {
		System.err.println("checkBtnStatus runned");
		btnRemove.setDisable(true);
		btnStart.setDisable(true);
		btnStop.setDisable(true);
		int selectedNum= 0;
		int runningNum= 0;
		int pausingNum= 0;
		for(FutureStrategy strategy: tableStrategy.getItems()) {
			if(!strategy.isSelected()) continue;
			selectedNum++;
			switch(strategy.getStatus().getRaw()) {
				case "1":
					runningNum++;
					break;
				case "3":
					pausingNum++;
					break;
				default:
			}
		}
		if(selectedNum>0) {
			btnRemove.setDisable(false);
		}
		if(selectedNum-runningNum>0) {
			btnStart.setDisable(false);
		}
		if(runningNum>0||pausingNum>0) {
			btnStop.setDisable(false);
		}
	}
	
	/**
	 * Shows a base price computed from the strategy's custom formula to three decimals. LFP is
	 * rewritten into the row's own last fill price, e.g. "LFP+0.01" on T2309 becomes
	 * "[T2309].LAST_FILL_PRICE+0.01".
	 */
	class PriceCell<T> extends TableCell<FutureStrategy, T>{
		@Override
		public void updateItem(T item,boolean empty) {
			long start= System.currentTimeMillis();
			super.updateItem(item, empty);
			if(getTableRow()!=null) {
				FutureStrategy strategy= getTableRow().getItem();
				if(strategy==null) return;
				double price= formula.getPriceByFormula(strategy.getRefPriceCustom().replaceAll("LFP", "["+strategy.getSecurity()+"].LAST_FILL_PRICE"));
				setText(String.format("%.3f", price));
			}
			logger.debug("计算基准价格时间："+(System.currentTimeMillis()-start));
		}
	}
	
	/**
	 * Base for the numeric cells edited inline. startEdit takes a snapshot of the row, and the
	 * subclasses' updateItem writes each committed value back into the row's strategy. loseFocus
	 * then validates, rebuilds the price formulas and pushes the change to the model, stopping and
	 * restarting a strategy in status "1" or "3".
	 */
	private class Edit extends EditTableCell<FutureStrategy> {
		
		protected FutureStrategy beforeModify= new FutureStrategy();
		Edit() {
			// The default display format is three decimals; DealLimitTableCell overrides it.
			super(3);
			setFormat("%.3f");
		}
		@Override
		public void startEdit() {

			FutureMarketMakingModel.isEditting.set(true);
			super.startEdit();
			// Snapshot taken after super.startEdit; modified compares against it to decide whether
			// an update is needed.
			beforeModify.update(getTableRow().getItem());
		}
		
		protected boolean check(FutureStrategy strategy) {
			return true;
		};
		/**
		 * Only the formula strings and the numeric spread and limit fields count as changes; the
		 * comparison is exact.
		 */
		protected boolean modified(FutureStrategy strategy) { 
			if(!beforeModify.getRefPriceCustom().equals(strategy.getRefPriceCustom())) return true;
			if(beforeModify.getBaseSpread()!=strategy.getBaseSpread()) return true;
			if(beforeModify.getDealLimit()!=strategy.getDealLimit()) return true;
			if(beforeModify.getBidSpread()!=strategy.getBidSpread()) return true;
			if(beforeModify.getAskSpread()!=strategy.getAskSpread()) return true;
			if(!beforeModify.getHedgePriceCustomBuy().equals(strategy.getHedgePriceCustomBuy())) return true;
			if(!beforeModify.getHedgePriceCustomSell().equals(strategy.getHedgePriceCustomSell())) return true;
			return false;
		}
		
		@Override
		protected void loseFocus() {
			super.loseFocus();
			FutureStrategy strategyRow=getTableRow().getItem();
			FutureStrategy strategy= new FutureStrategy();
			strategy.update(strategyRow);
			
			System.err.println("limit 1 : "+strategy.getDealLimit());
			// A failed check re-queries the model and ends the edit without sending anything.
			if(!check(strategy)) {
				FutureMarketMakingModel.isEditting.set(false);
				try {
					model.query("strategy.exe");
				} catch (InvalidProtocolBufferException | MException e) {
					e.printStackTrace();
				}
				return;
			}
			
			System.err.println("limit 2 : "+strategy.getDealLimit());
			// Strategies of tactics type "6" keep their formula strings unchanged.
			if(!strategy.getTacticsType().getRaw().equals("6")) {
				// Keeps the text up to and including the first '.' and appends the base price type
				// and the signed spread. For example "[T2309].X" with base type "Y" and spread
				// 0.005 becomes "[T2309].Y+0.005".
				int index= strategy.getRefPriceCustom().indexOf('.');
				String custom=strategy.getRefPriceCustom().substring(0, index+1)+strategy.getBasePriceType()+addPositive(strategy.getBaseSpread());		
				strategy.setRefPriceCustom(custom);
				if(!strategy.getHedgeContract().isEmpty()) {
					String priceBuy= "["+strategy.getHedgeContract()+"]."+strategy.getPriceBuyType()+addPositive(strategy.getHedgeSpreadBuy());
					String priceSell="["+strategy.getHedgeContract()+"]."+strategy.getPriceSellType()+addPositive(strategy.getHedgeSpreadSell());
					// An LFP price type is rewritten to the strategy's own security's last fill
					// price, not the hedge contract's.
					if(strategy.getPriceBuyType().equals("LFP")) {
						priceBuy="["+strategy.getSecurity()+"].LAST_FILL_PRICE"+ addPositive(strategy.getHedgeSpreadBuy());
					}
					if(strategy.getPriceSellType().equals("LFP")) {
						priceSell="["+strategy.getSecurity()+"].LAST_FILL_PRICE"+ addPositive(strategy.getHedgeSpreadSell());
					}
					strategy.setHedgePriceCustomSell(priceSell);
					strategy.setHedgePriceCustomBuy(priceBuy);
				}
			}
			
			if(!modified(strategy)) {
				FutureMarketMakingModel.isEditting.set(false);
				return;
			}
			System.err.println("limit 3 : "+strategy.getDealLimit());
			boolean isRunning= false;
			List<String> list= new ArrayList<>();
			// A strategy in status "1" or "3" is stopped first, then updated and restarted on the
			// executor. The update waits about 3 s and the restart about 2 more, and the editing
			// flag stays set until that finishes.
			if(strategy.getStatus().getRaw().equals("1")||strategy.getStatus().getRaw().equals("3")) {		
				isRunning= true;
				list.add(strategy.getContextId());
				try {
					Map<String,String> failed=model.stopStrategy(list);
					if(failed.keySet().size()>0) {
						StringBuilder str= new StringBuilder();
						str.append("停止失败"+failed.keySet().size()+"笔\n");
						for(String s: failed.keySet()) {
							str.append(s+":"+failed.get(s)+"\n");
						}
						alert.alert(AlertType.ERROR, str.toString());
					}
				} catch (MException e) {
					e.printStackTrace();
					alert.alert(AlertType.ERROR,e.getMessage());
				} 
			}
			System.err.println("limit 4 : "+strategy.getDealLimit());
			if(isRunning){
				exe.execute(() ->{
					try {
					System.err.println("limit 5:" + strategy.getDealLimit());
					Thread.sleep(3010);
					System.err.println("limit 6:" + strategy.getDealLimit());

						// If the update fails, the restart is skipped and only the error is shown.
						model.updateStrategy(strategy);		
					} catch (MException | InterruptedException e) {
						e.printStackTrace();
						Platform.runLater(() -> FutureMarketMakingModel.isEditting.set(false));
						Platform.runLater(() ->alert.alert(AlertType.ERROR, "修改失败： "+e.getMessage()));
						return;
					} 
					try {

						Thread.sleep(2010);
						 Map<String,String> fl = model.startStrategy(list);
						if(fl.keySet().size()>0) {
							StringBuilder st= new StringBuilder();
							st.append("执行失败"+fl.keySet().size()+"笔\n");
							for(String s: fl.keySet()) {
								st.append(s+":"+fl.get(s)+"\n");
							}
							Platform.runLater(()-> alert.alert(AlertType.ERROR, st.toString()));
						} 
						Platform.runLater(() -> FutureMarketMakingModel.isEditting.set(false));
					} catch (MException | InterruptedException e) {
						e.printStackTrace();
						Platform.runLater(() -> FutureMarketMakingModel.isEditting.set(false));
						Platform.runLater(() ->alert.alert(AlertType.ERROR, "执行失败： "+e.getMessage()));					
					}
				});
		
			}else {
				// Only in this branch is the update made synchronously on the FX thread.
				FutureMarketMakingModel.isEditting.set(false);
				try {
					model.updateStrategy(strategy);
				} catch (MException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					alert.alert(AlertType.ERROR, e.getMessage());
				}
			}
		}
		
		/**
		 * Signs a spread for appending to a formula: 0.5 gives "+0.5", -0.5 gives "-0.5", and zero
		 * adds nothing.
		 */
		private  String addPositive(double d) {
			if(d>0) {
				return '+'+String.valueOf(d);
			}else if(d==0){
				return "";
			}else {
				return String.valueOf(d);
			}
		}
	}

	
	/**
	 * Shows the limit as a whole number; intValue truncates, so 12.7 is stored as 12.
	 */
	private class DealLimitTableCell extends Edit{
		
		DealLimitTableCell() {
			super();
			setFormat("%.0f");
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				FutureStrategy strategy= getTableRow().getItem();
				strategy.setDealLimit(item.intValue());
				setText(String.valueOf(strategy.getDealLimit()));
			}
		}
	}
	/**
	 * Unlike the bid and ask cells, negative base spreads are accepted.
	 */
	private class BaseSpreadTableCell extends Edit {
		
		public BaseSpreadTableCell() {
			super();
			canNegtive=true;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				FutureStrategy strategy= getTableRow().getItem();
				strategy.setBaseSpread(item.doubleValue());
				setText(String.valueOf(strategy.getBaseSpread()));
			}
		}
	}
	
	private class PriceBuyDiff extends  Edit {

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				FutureStrategy strategy= getTableRow().getItem();
				strategy.setBidSpread(item.doubleValue());
				setText(String.valueOf(strategy.getBidSpread()));
			}
		}
		/**
		 * Rejects a bid spread above the contract limit. If bid plus ask exceeds the limit, the
		 * ask is cut to make the sum equal it, e.g. limit 0.05, bid 0.03, ask 0.04 gives ask 0.02.
		 * The stored sum is rounded to three decimals.
		 */
		@Override
		protected boolean check(FutureStrategy strategy) {
			// A non-CTP or missing ref item gives a null item, and then getPriceMaxDiff allows any
			// spread.
			RefItem refItem= ref.getItem(strategy.getMarket(), strategy.getSecurity());
			CtpRefItem item=null;
			if(refItem instanceof CtpRefItem) {
				item  = (CtpRefItem) refItem;
			}
			double maxDiff= getPriceMaxDiff(item);
			if(strategy.getBidSpread()>maxDiff) {
				Platform.runLater(() ->alert.alert(AlertType.ERROR, "买价点差超出了设置的最大价差"+maxDiff));
				return false;
			}
			if(strategy.getBidSpread()+strategy.getAskSpread()>maxDiff) {
				strategy.setAskSpread(maxDiff-strategy.getBidSpread());
			}
			strategy.setSpreadSum(Double.valueOf(String.format("%.3f", strategy.getBidSpread()+strategy.getAskSpread())));
			return true;
		}
	}
	private class PriceSellDiff extends Edit {

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				FutureStrategy strategy= getTableRow().getItem();
				strategy.setAskSpread(item.doubleValue());
				setText(String.valueOf(strategy.getAskSpread()));
			}
		}
		
		/**
		 * Mirrors PriceBuyDiff with the sides swapped: the ask is limited, and the bid is trimmed
		 * when the sum exceeds the limit.
		 */
		@Override
		protected boolean check(FutureStrategy strategy) {
			RefItem refItem= ref.getItem(strategy.getMarket(), strategy.getSecurity());
			CtpRefItem item=null;
			if(refItem instanceof CtpRefItem) {
				item  = (CtpRefItem) refItem;
			}
			double maxDiff= getPriceMaxDiff(item);
			if(strategy.getAskSpread()>maxDiff) {
				Platform.runLater(() ->alert.alert(AlertType.ERROR, "卖价点差超出了设置的最大价差"+maxDiff));
				return false;
			}
			if(strategy.getBidSpread()+strategy.getAskSpread()>maxDiff) {
				strategy.setBidSpread(maxDiff-strategy.getAskSpread());
			}
			strategy.setSpreadSum(Double.valueOf(String.format("%.3f", strategy.getBidSpread()+strategy.getAskSpread())));
			return true;
		}
	}

	/**
	 * Hedge buy spreads may be negative; the value is appended to the hedge buy formula in
	 * loseFocus.
	 */
	private class HedgeSpreadBuyTableCell extends Edit {
		
		public HedgeSpreadBuyTableCell() {
			super();
			canNegtive=true;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				FutureStrategy strategy= getTableRow().getItem();
				strategy.setHedgeSpreadBuy(item.doubleValue());

				setText(String.valueOf(strategy.getHedgeSpreadBuy()));
			}
		}
	}
	
	/**
	 * Hedge sell spreads may be negative; the value is appended to the hedge sell formula in
	 * loseFocus.
	 */
	private class HedgeSpreadSellTableCell extends Edit {
		
		public HedgeSpreadSellTableCell() {
			super();
			canNegtive=true;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				FutureStrategy strategy= getTableRow().getItem();
				strategy.setHedgeSpreadSell(item.doubleValue());
				setText(String.valueOf(strategy.getHedgeSpreadSell()));
			}
		}
	}
	
	/**
	 * Displays the status text in one reused label; status "1" is styled with makeFall and "2"
	 * with makeRise.
	 */
	private class StatusCell extends TableCell<FutureStrategy, MxNode> {
		private Label label= new Label();
		
		private StatusCell() {
			label.getStyleClass().add("priceTag");
		}
		
		@Override
		public void updateItem(MxNode value, boolean empty) {
			if(empty) {
				setGraphic(null);
			}else {
				label.setText(value.getValue());
				switch(value.getRaw()) {
					case "1":
						CssUtils.makeFall(label);
						break;
					case "2":
						CssUtils.makeRise(label);
						break;
					default: 
						
				}
				setGraphic(label);
			}
		}
	}

	@Override
	public MObjFactory getObjFactory() {
		return of;
	}
	@Override
	public DialogFactory getDialogFactory() {
		return df;
	}
	@Override
	public MxAlert getAlert() {
		return alert;
	}
	@Override
	public FutureMarketMakingModel getModel() {
		return model;
	}

	/**
	 * The logger is named after StrategyControl, so this screen's log lines share that category.
	 */
	private static final Logger logger= LogManager.getLogger(StrategyControl.class.getName());

	@Override
	public Logger getLogger() {
		return logger;
	}
	@Override
	public boolean isLibPane() {
		return false;
	}
	@Override
	public TableView<FutureStrategy> getTable() {
		return tableStrategy;
	}
	
	/**
	 * Queries the model for executing strategies on the executor; a failure is logged and alerted
	 * on the FX thread.
	 */
	@FXML
	public void refresh() {
		exe.execute(() ->{
		
			try {
				this.getModel().query("strategy.exe");
			} catch (InvalidProtocolBufferException | MException e) {
				logger.error(e,e);
				Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			}
		});
	}
	/**
	 * Evaluates the price formula strings for PriceCell.
	 */
	@Inject
	private FormulaUtils formula;
}

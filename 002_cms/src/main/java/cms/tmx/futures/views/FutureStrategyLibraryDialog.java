/*
 * Shows the futures strategy library in a searchable table and lets the user add, copy, delete,
 * import, export and tick strategies to send to execution. Data loads off the FX thread through
 * refresh(), which asks the model to query "strategy.lib". The model's change notification then
 * triggers lstnModel on the FX thread, which rebuilds mlist and the table rows from the model's
 * library. Selecting a row publishes its security as an event. Listeners registered in
 * initialize() are removed again in close().
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.entity.trade.FutureStrategySerialize;
import cms.tmx.futures.models.FutureMarketMakingModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves as the library pane: isLibPane() returns true, and the StrategyControl getters expose
 * this dialog's model, factories, alert and table.
 */
public class FutureStrategyLibraryDialog extends DialogObj 
	implements StrategyControl {

	
	
	private static final Logger logger = LogManager.getLogger(FutureMarketMakingPart.class);
	
	@Inject protected FutureMarketMakingModel model;
	
	private MxList<FutureStrategy> mlist = new MxList<>();

	@FXML private Button btnAdd;
	@FXML private Button btnDel;
	
	@FXML private TableView<FutureStrategy> tableStrategy;
	
	@FXML private TextField txtSearch;
	
	@FXML private TableColumn<FutureStrategy, Boolean> selected;
	@FXML private TableColumn<FutureStrategy, Object> operate;
	@FXML private TableColumn<FutureStrategy, Number> dealLimit;
	@FXML private TableColumn<FutureStrategy, Number> baseSpread;
	@FXML private TableColumn<FutureStrategy, Number> spreadSum;
	@FXML private TableColumn<FutureStrategy, Number> bidSpread;
	@FXML private TableColumn<FutureStrategy, Number> askSpread;
	
	@FXML private TableColumn<FutureStrategy, Number> hedgeSpreadBuy;
	@FXML private TableColumn<FutureStrategy, Number> hedgeSpreadSell;
	@FXML private TableColumn<FutureStrategy, String> contextId;
	@FXML private TableColumn<FutureStrategy, String> security;
	@FXML private TableColumn<FutureStrategy, MxNode> tacticsType;
	@FXML private TableColumn<FutureStrategy, String> name;
	@FXML private TableColumn<FutureStrategy, String> investorId;
	@FXML private TableColumn<FutureStrategy, String> investorSecId;
	@FXML private TableColumn<FutureStrategy, Number> bidQty;
	@FXML private TableColumn<FutureStrategy, Number> askQty;
	@FXML private TableColumn<FutureStrategy, String> hedgeContract;
	
	
	
	@Inject private MObjFactory of;
	@Inject private DialogFactory df;
	@Inject private MxAlert alert;
	@Inject private IRefDataMng ref;
	@Inject private ExecutorService exe;

	
	//条件
	private Predicate<FutureStrategy> pd = data -> {
		// The search text is trimmed and upper-cased, and rows match on security or name without
		// regard to case. Empty text matches every row because contains("") is true, so "rb"
		// matches security "rb2405".
		String text = txtSearch.getText().trim().toUpperCase();
		if(!data.getSecurity().toUpperCase().contains(text) &&
				!data.getName().toUpperCase().contains(text)) {
			return false;
		}
		return true;
	};
	
	//策略库model监听
	private InvalidationListener lstnModel = ob->Platform.runLater(()->{
		//过滤并且更新模型的元素
		if(mlist.getList().size() == model.getMlistStrategyLib().size() - 1) {
			// The shown list being exactly one shorter than the library is treated as a single
			// added strategy, which after update is expected in the last position. For example, 5
			// shown rows and 6 in the library take this branch.
			mlist.update(model.getMlistStrategyLib(), pd);
			//新增节点
			FutureStrategy copy = model.getCopyStrategy();
			// Index of the newly appended row after the update.
			int last = mlist.getList().size() - 1;
			if(copy != null) {
				FutureStrategy strategyNew = mlist.getList().get(last);
				// A copied strategy is moved to sit just below its source: with the source at
				// index 2 and the new row at 7, the row is removed from 7 and inserted at 3. If
				// the source is no longer among the items, indexOf gives -1 and the row goes to
				// the top.
				int insertIndex = tableStrategy.getItems().indexOf(copy) + 1;

				tableStrategy.getItems().remove(last);
				tableStrategy.getItems().add(insertIndex, strategyNew);
				tableStrategy.getSelectionModel().select(strategyNew);
			}else {
				// A plain add has no copy source, so the appended last row is selected.
				tableStrategy.getSelectionModel().select(last);
			}
		}else {
			// Any other change, such as a delete or a reload, just re-filters the list without
			// moving the selection.
			mlist.update(model.getMlistStrategyLib(), pd);
		}
		// Rows may have changed, so the execute button's enabled state is recomputed.
		checkBtnStatus();
		tableStrategy.refresh();
	});
	

	
	//搜索过滤
	private InvalidationListener listenerSearch = ob -> Platform.runLater(()->
		mlist.filter(model.getMlistStrategyLib(), pd));
	
	
	//刷新列表
	private InvalidationListener listener = ob -> refresh();
    
	@Inject protected MEventService es;	
	@FXML
    public void initialize() {
	    // Builds the columns and binds the table to mlist before any listener can fire.
	    createTable();
		// These three listeners are removed in close(), and must stay paired with it.
		model.changedLibProperty().addListener(lstnModel);
		txtSearch.textProperty().addListener(listenerSearch);
		ref.changedProperty().addListener(listener);
		
		// Each new selection sends the strategy's security under the INPUT_CTP_MARKET_MAKING
		// topic. A null selection, as when the selection is cleared, sends nothing.
		tableStrategy.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> {
			FutureStrategy selectedStrategy = (FutureStrategy) now;
			if(selectedStrategy == null) {
				return;
			}
			MEvent event = new MEvent();
			event.put("input_ctp_market_making", selectedStrategy.getSecurity());
			es.sendEvent(MxTopic.INPUT_CTP_MARKET_MAKING, event);
		});
    
	    // Starts the first asynchronous load. Rows appear once the model notifies lstnModel.
	    refresh();
	  
	}
	
	
	
	/*****************dialog interface**********************************/
	
	/**
	 * 自定义按钮
	 */
	public ButtonType buttonType = new ButtonType("添加到执行面板", ButtonBar.ButtonData.OK_DONE);
	public Button button;
	Gson gson = new Gson();
	public ButtonType[] getTypes() { 
		return new ButtonType[] {buttonType,ButtonType.CANCEL}; 
	}

	/**
	 * 自定义按钮事件
	 */
	public void onFinished(ButtonType bt) {
		// Only the custom "add to execution panel" button acts. Cancel does nothing.
		if(bt == buttonType) {
			for (FutureStrategy strategy : tableStrategy.getItems()) {		
				if(strategy.isSelected() && !strategy.isInExe()) {
					try {
						// Sends a new object filled from the row with inExe set, so this method
						// never flips the row's own flag. An MException on one row shows an alert,
						// and the remaining rows are still processed.
						FutureStrategy s = new FutureStrategy();
						s.update(strategy);
						s.setInExe(true);
						model.updateStrategy(s);
					} catch (MException e) {
						alert.alert(Alert.AlertType.ERROR, e.getMessage());
						e.printStackTrace();
					}			
				}
			}
		}	   
	}
	
	
	
	//添加策略
	@FXML
	public void add() {		
		// Clearing the copy source makes lstnModel treat the result as a plain add and select the
		// last row.
		AddStrategyDialog obj = of.create(AddStrategyDialog.class);
	    obj.inExe = false;
	    model.setCopyStrategy(null);
	    MxDialog dialog = df.create(obj, "新增策略");			
 	    dialog.launch();
	}
	
	//复制新增策略
	@FXML
	public void copyNew() {
		// The selection is recorded as the copy source first, so lstnModel can place the new row
		// right after it. With nothing selected, null is recorded and the result behaves like a
		// plain add.
		FutureStrategy strategy = tableStrategy.getSelectionModel().getSelectedItem();
		this.model.setCopyStrategy(strategy);
		copyNew(strategy);
	}
	
	
	//导出策略
	@FXML
	public void exportStrategy() {
		FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("rd files (*.txt)", ".txt");
        chooser.getExtensionFilters().add(filter);
        chooser.setInitialFileName("strategy");
		// A cancelled save dialog returns null, and then nothing is written.
		File file = chooser.showSaveDialog(null);
		try {
			if(file != null) {
				LinkedList<FutureStrategySerialize> list = new LinkedList<FutureStrategySerialize>();
				// Exports the whole model library, not only the filtered rows, as a Gson JSON
				// array of FutureStrategySerialize.
				for (FutureStrategy strategy : this.model.getMlistStrategyLib()) {
					FutureStrategySerialize strategy2 = new FutureStrategySerialize();
					strategy2.update(strategy);
					list.add(strategy2);
				}
				FileOutputStream fileStream = new FileOutputStream(file);
				String json =  gson.toJson(list);
				// getBytes() uses the platform default charset, and import decodes with that same
				// default.
				byte[] array = json.getBytes();
				fileStream.write(array);
				fileStream.close();
			}	
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}
	
	
	//导入策略
	@FXML
	public void importStrategy() {
		FileChooser chooser = new FileChooser();
	    File file = chooser.showOpenDialog(null);
		try {
			if(file != null) {		
				LinkedList<FutureStrategySerialize> strategyList = new LinkedList<FutureStrategySerialize>();
				FileInputStream fileStream = new FileInputStream(file);					
				// The whole file is read into a buffer sized by available(), using one read call.
				byte[] array = new byte[fileStream.available()];
				fileStream.read(array);
				String json = new String(array);
				strategyList = (LinkedList<FutureStrategySerialize>) gson.fromJson(json, new  TypeToken<LinkedList<FutureStrategySerialize>>(){}.getType());
				for (FutureStrategySerialize strategy : strategyList) {
					try {
						// Trims both custom hedge price expressions and turns each "LFP" into a
						// reference to the strategy's own last fill price. For security "IF2406",
						// "LFP+2" becomes "[IF2406].LAST_FILL_PRICE+2".
						strategy.setHedgePriceCustomSell(
								strategy.getHedgePriceCustomSell()
								.trim()
								.replaceAll("LFP","["+strategy.getSecurity()+"].LAST_FILL_PRICE"));
						strategy.setHedgePriceCustomBuy(strategy.getHedgePriceCustomBuy()
								.trim()
								.replaceAll("LFP","["+strategy.getSecurity()+"].LAST_FILL_PRICE"));
						// Strategies are added one at a time. An MException is only logged, and
						// the remaining strategies are still imported.
						model.addStrategy(strategy);
					} catch (MException e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
				}
				fileStream.close();
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
			logger.error(e1.getMessage());
		}
		
		// Reloads the library even when the file dialog was cancelled.
		refresh();
	}
	
	//删除策略
	@FXML
	public void delete() {
		for (FutureStrategy strategy : tableStrategy.getItems()) {
			if(!strategy.isSelected()) {
				continue;
			}		
		}
		// Declining the confirmation leaves everything unchanged.
		boolean bDel =  alert.check(false, Alert.AlertType.CONFIRMATION, "确认删除勾选的策略？");
		if(!bDel) {
			return;
		}
		// Deleting while iterating the table items works here because lstnModel defers its list
		// update with Platform.runLater. Each failure shows its own alert, and the loop continues.
		for (FutureStrategy strategy : tableStrategy.getItems()) {
			if(strategy.isSelected()) {
				try {
					model.delStrategy(strategy.getContextId());
				} catch (MException e) {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		refresh();
	}
	
	@PreDestroy
	public void close() {
		// Detaches the model, reference-data and search listeners registered in initialize().
		model.changedLibProperty().removeListener(lstnModel);
		ref.changedProperty().removeListener(listener);
		txtSearch.textProperty().removeListener(listenerSearch);
	}
	

	
	
	private void createTable() {
		// An empty Label as placeholder keeps an empty table blank instead of showing the default
		// text.
		tableStrategy.setPlaceholder(new Label());
		
		//全选
		CheckBox checkBox = new CheckBox();
		selected.setGraphic(checkBox);
		// The header checkbox ticks or unticks only the rows currently shown, so filtered-out
		// strategies keep their state.
		checkBox.selectedProperty().addListener((ChangeListener)(ob,old,now)->{
			//全选
			tableStrategy.getItems().forEach(item->item.setSelected((boolean)now));
		});
		TableUtils.isCheckBox(selected);
			
		contextId.setCellValueFactory(cell->cell.getValue().contextIdProperty());
		security.setCellValueFactory(cell->cell.getValue().securityProperty());
		tacticsType.setCellValueFactory(cell->cell.getValue().tacticsTypeProperty());
		name.setCellValueFactory(cell->cell.getValue().nameProperty());
		investorId.setCellValueFactory(cell->cell.getValue().investorIdProperty());
		investorSecId.setCellValueFactory(cell->cell.getValue().investorSecIdProperty());
		dealLimit.setCellValueFactory(cell->cell.getValue().dealLimitProperty());
		baseSpread.setCellValueFactory(cell->cell.getValue().baseSpreadProperty());
		spreadSum.setCellValueFactory(cell->cell.getValue().spreadSumProperty());
		bidSpread.setCellValueFactory(cell->cell.getValue().bidSpreadProperty());
		askSpread.setCellValueFactory(cell->cell.getValue().askSpreadProperty());
		bidQty.setCellValueFactory(cell->cell.getValue().bidQtyProperty());
		askQty.setCellValueFactory(cell->cell.getValue().askQtyProperty());
		hedgeContract.setCellValueFactory(cell->cell.getValue().hedgeContractProperty());
		contextId.setCellValueFactory(cell->cell.getValue().contextIdProperty());
		//对冲价差
		hedgeSpreadBuy.setCellValueFactory(cell->cell.getValue().hedgeSpreadBuyProperty());
		hedgeSpreadSell.setCellValueFactory(cell->cell.getValue().hedgeSpreadSellProperty());
		// Every tick change re-runs checkBtnStatus, so the execute button follows the ticks.
		selected.setCellValueFactory(cell->{
			BooleanProperty bp = cell.getValue().selectedProperty();
			bp.addListener((ChangeListener) (ob,old,now)->{
				checkBtnStatus();
			});
			return bp;
		});
		operate.setCellValueFactory(cell->setOperate(cell.getValue()));
		// The table shares mlist's list, so mlist.update and mlist.filter change the visible rows
		// directly.
		tableStrategy.setItems(mlist.getList());
	}

	private void checkBtnStatus() {
		// The button is enabled only when at least one ticked row is not yet in execution. With
		// two ticked rows that are both already in execution, it stays disabled.
		button.setDisable(true);
		int selectedNum = 0;
		
		for (FutureStrategy strategy : tableStrategy.getItems()) {
			if(strategy.isSelected() && !strategy.isInExe()) {
				selectedNum++;
			}
		}		
		if(selectedNum > 0) {
			button.setDisable(false);
		}
	}

	@Override
	public MObjFactory getObjFactory() {
		return this.of;
	}

	@Override
	public DialogFactory getDialogFactory() {
		return this.df;
	}

	@Override
	public MxAlert getAlert() {
		return this.alert;
	}

	@Override
	public FutureMarketMakingModel getModel() {
		return this.model;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public boolean isLibPane() {
		return true;
	}

	@Override
	public TableView<FutureStrategy> getTable() {
		return tableStrategy;
	}


	@FXML
	public void refresh() {
		// The query runs on the executor to keep the FX thread free. Results arrive through the
		// model's change property rather than a return value.
		exe.execute(()->{
			try {
				this.getModel().query("strategy.lib");
			} catch (InvalidProtocolBufferException | MException e) {
				logger.error(e, e);
				// Errors are logged on the worker thread, and the alert is shown back on the FX
				// thread.
				Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
		
	}
	
	
}

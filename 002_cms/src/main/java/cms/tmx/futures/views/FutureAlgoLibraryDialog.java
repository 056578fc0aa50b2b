/*
 * Runs a dialog over a library of futures algo strategies. The library is shown in a table
 * filtered by a search box, with add, copy, delete, JSON export and import, and a button that
 * sends checked strategies to execution. initialize wires the listeners, then refresh queries the
 * model on the executor. When the model's library property changes, lstnModel rebuilds the
 * filtered rows on the FX thread and positions the newest one. Row checkboxes drive
 * checkBtnStatus, which enables the action button. close removes the listeners that initialize
 * added to the model, the reference data and the search field.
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
import cms.tmx.entity.trade.FutureAlgo;
import cms.tmx.entity.trade.FutureAlgoSerialize;
import cms.tmx.futures.models.FutureAlgoModel;
import cms.tmx.javafx.MxList;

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

public class FutureAlgoLibraryDialog extends DialogObj implements IFutureAlgoPart {

	private static final Logger logger = LogManager
			.getLogger(FutureAlgoLibraryDialog.class);

	@Inject
	protected FutureAlgoModel model;
	/**
	 * Filtered view of the model's library; its list is the table's item list, so updating it
	 * changes the rows directly.
	 */
	private MxList<FutureAlgo> mlist = new MxList<>();

	@FXML
	private Button btnAdd;
	@FXML
	private Button btnDel;
	@FXML
	private TableView<FutureAlgo> tableStrategy;
	@FXML
	private TextField txtSearch;
	@FXML
	private TableColumn<FutureAlgo, Boolean> selected;
	@FXML
	private TableColumn<FutureAlgo, Object> operate;

	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert alert;
	@Inject
	private IRefDataMng ref;
	@Inject
	private ExecutorService exe;

	/**
	 * Case-insensitive substring match on security or name; an empty box keeps every row, since
	 * any string contains the empty string.
	 */
	private Predicate<FutureAlgo> pd = (data) -> {
		String text = txtSearch.getText().trim().toUpperCase();

		if (data.getSecurity().toUpperCase().contains(text)
				|| data.getName().toUpperCase().contains(text)) {
			return true;
		}

		return false;
	};

	@FXML
	public void initialize() {
		// 创建表格列
		createTable();

		// table刷新
		model.changedLibProperty().addListener(lstnModel);

		// 搜索过滤
		txtSearch.textProperty().addListener(listenerSearch);

		// 对标品种数据改变监听
		ref.changedProperty().addListener(listener);

		// 选中策略时，广播其代码
		tableStrategy.getSelectionModel().selectedItemProperty()
				.addListener((ob, old, now) -> {
					// A cleared selection broadcasts nothing; otherwise the chosen strategy's
					// security code goes out on the INPUT_CTP_MARKET_MAKING topic.
					if (now == null) {
						return;
					}
					FutureAlgo strategy = now;

					MEvent event = new MEvent();
					event.put("input_ctp_market_making",
							strategy.getSecurity());
					es.sendEvent(MxTopic.INPUT_CTP_MARKET_MAKING, event);
				});
		refresh();
	}

	/**
	 * 按钮
	 */
	public ButtonType[] getTypes() {
		return new ButtonType[] { buttonType, ButtonType.CANCEL };
	}

	/**
	 * 按钮动作执行
	 */
	public void onFinished(ButtonType bt) {
		// Only the custom buttonType acts. Each checked strategy not yet in execution is copied,
		// flagged in-execution and sent to the model, leaving the row object unchanged; a failure
		// alerts and the loop continues.
		if (bt == buttonType) {
			for (FutureAlgo strategy : tableStrategy.getItems()) {
				if (strategy.isSelected() && !strategy.isInExe()) {
					try {
						FutureAlgo s = new FutureAlgo();
						s.update(strategy);
						s.setInExe(true);
						this.model.updateStrategy(s);
					} catch (MException e) {
						this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}

	@FXML
	public void add() {
		AddAlgoDialog obj = of
				.create(AddAlgoDialog.class);
		obj.inExe = false;
		// With no copy source, lstnModel selects the appended row at the end instead of moving it.
		model.setCopyStrategy(null);
		
		MxDialog dialog = df.create(obj, "新增策略");
		dialog.launch();
	}

	@FXML
	public void copyNew() {
		FutureAlgo strategy = tableStrategy.getSelectionModel()
				.getSelectedItem();
		// The selected row, or null if none, becomes the copy source that lstnModel places the new
		// strategy after.
		model.setCopyStrategy(strategy);
		copyNew(strategy);
	}

	@FXML
	public void exportStrategy() {
		FileChooser chooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
				"rd files (*.txt)", "*.txt");
		chooser.getExtensionFilters().add(filter);
		chooser.setInitialFileName("FutureAlgo");
		File file = chooser.showSaveDialog(null);

		try {
			if (file != null) {
				// Exports the whole library, not just the filtered rows, as one JSON array encoded
				// in the platform default charset; a cancelled chooser writes nothing.
				LinkedList<FutureAlgoSerialize> list = new LinkedList<FutureAlgoSerialize>();
				for (FutureAlgo strategy : model.getMlistStrategyLib()) {
					FutureAlgoSerialize strategy2 = new FutureAlgoSerialize();
					strategy2.update(strategy);
					list.add(strategy2);
				}
				FileOutputStream fileStream = new FileOutputStream(file);
				String json = gson.toJson(list);
				byte[] array = json.getBytes();
				fileStream.write(array);
				fileStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}

	@FXML
	public void importStrategy() {
		FileChooser chooser = new FileChooser();
		File file = chooser.showOpenDialog(null);

		try {
			if (file != null) {
				// Each serialized entry becomes a new FutureAlgo forced out of execution before it
				// is added; a failing add is logged and skipped.
				LinkedList<FutureAlgoSerialize> strategyList = new LinkedList<>();
				FileInputStream fileStream = new FileInputStream(file);
				byte[] array = new byte[fileStream.available()];
				fileStream.read(array);
				String json = new String(array);
				strategyList = gson.fromJson(json,
						new TypeToken<LinkedList<FutureAlgoSerialize>>() {
						}.getType());
				for (FutureAlgoSerialize strategy : strategyList) {
					try {
						FutureAlgo algo = new FutureAlgo();
						algo.update(strategy);
						algo.setInExe(false);
						this.model.addStrategy(algo);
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
		// Re-queries even when the chooser was cancelled or reading failed.
		refresh();
	}

	@FXML
	public void delete() {
		boolean bDel = alert.check(false, Alert.AlertType.CONFIRMATION, "确认删除勾选的策略？");
		if (!bDel) {
			return;
		}

		// Checked rows are deleted by context id whether or not they are in execution; an error
		// alerts and the loop goes on.
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (strategy.isSelected()) {
				try {
					this.model.delStrategy(strategy.getContextId());
				} catch (MException e) {
					this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		refresh();
	}

	@PreDestroy
	public void close() {
		model.changedLibProperty().removeListener(lstnModel);
		ref.changedProperty().removeListener(listener);
		txtSearch.textProperty().removeListener(listenerSearch);
	}

	private void createTable() {
		TableUtils.initValueFactory(tableStrategy);
		tableStrategy.setPlaceholder(new Label());

		CheckBox checkBox = new CheckBox();
		selected.setGraphic(checkBox);
		// The header checkbox copies its state to every current row, and the row listeners then
		// re-run checkBtnStatus.
		checkBox.selectedProperty()
				.addListener(
						(ob, old, now) -> tableStrategy
								.getItems()
								.forEach(item -> item.setSelected(now)));
		TableUtils.isCheckBox(selected);
		// The cell value is the row's own selectedProperty, so ticking a cell writes straight to
		// the strategy.
		selected.setCellValueFactory(data -> {
			BooleanProperty bp = data.getValue().selectedProperty();
			bp.addListener((ob, old, now) -> {
				checkBtnStatus();
			});
			return bp;
		});
		operate.setCellValueFactory(data -> {
			return setOperate(data.getValue());
		});
		tableStrategy.setItems(mlist.getList());
	}

	/**
	 * Enabled only when at least one checked row is not in execution; two checked rows both in
	 * execution leave it disabled.
	 */
	private void checkBtnStatus() {
		button.setDisable(true);
		int selectedNum = 0;
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (!strategy.isSelected()) {
				continue;
			} else if (strategy.isInExe()) {
				continue;
			}
			selectedNum++;
		}
		if (selectedNum > 0) {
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
	public FutureAlgoModel getModel() {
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
	public TableView<FutureAlgo> getTable() {
		return this.tableStrategy;
	}

	private InvalidationListener lstnModel = (ob) -> Platform.runLater(() -> {
		// A view exactly one row shorter than the library counts as a single addition, and the new
		// row sits last after the update. With a copy source it moves to just after the source and
		// is selected; otherwise the last row is selected. For example, with 4 rows shown, 5 in
		// the library and the source at index 1, the new row moves from index 4 to 2. If the
		// source is gone, indexOf gives -1 and the row goes to index 0.
		if (mlist.getList().size() == model.getMlistStrategyLib().size() - 1) {
			mlist.update(model.getMlistStrategyLib(), pd);
			FutureAlgo copy = model.getCopyStrategy();
			int last = mlist.getList().size() - 1;
			if (copy != null) {
				FutureAlgo strategyNew = mlist.getList().get(last);
				int insertIndex = tableStrategy.getItems().indexOf(copy) + 1;
				tableStrategy.getItems().remove(last);
				tableStrategy.getItems().add(insertIndex, strategyNew);
				tableStrategy.getSelectionModel().select(strategyNew);
			} else {
				tableStrategy.getSelectionModel().select(last);
			}
		} else {
			// Any other size difference just rebuilds the filtered rows.
			mlist.update(model.getMlistStrategyLib(), pd);
		}

		checkBtnStatus();
		tableStrategy.refresh();
	});

	private InvalidationListener listenerSearch = (ob) -> Platform.runLater(() -> {
		mlist.filter(model.getMlistStrategyLib(), pd);
	});

	private InvalidationListener listener = (ob) -> refresh();

	@FXML
	public void refresh() {
		// The query runs on the injected executor, off the FX thread; an error is logged there and
		// the alert is shown back on the FX thread.
		exe.execute(() -> {
			try {
				getModel().query(

						"strategy.lib");

			} catch (InvalidProtocolBufferException | MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	@Inject
	protected MEventService es;
	/**
	 * onFinished compares by identity, so getTypes must return this same instance.
	 */
	public ButtonType buttonType = new ButtonType("添加到执行面板", ButtonBar.ButtonData.OK_DONE);
	public Button button;
	Gson gson = new Gson();
}

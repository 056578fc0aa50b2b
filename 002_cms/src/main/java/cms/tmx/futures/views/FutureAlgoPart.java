/*
 * Shows a table of futures algo strategies from FutureAlgoModel, filtered by a code combo box and
 * search text, and lets the user check rows and add, copy, remove, start, stop and resume them.
 * The model's change properties drive listeners that rebuild the filtered list, recompute which
 * buttons are enabled and repaint the table on the FX thread. Queries and starts run on the
 * injected executor, while stop and resume call the model on the calling thread. Row order can be
 * changed by drag and drop and saved to, or restored from, a per-user properties file.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.FutureAlgo;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.entity.web.settings.FuturePriceMaxDiff;
import cms.tmx.futures.models.FutureAlgoModel;
import cms.tmx.futures.models.FutureMarketMakingModel;
import cms.tmx.futures.models.FutureMktMakingSettingsModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.query.current.models.FutureCancelFactory;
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

public class FutureAlgoPart extends MxPart implements IFutureAlgoPart {
	
	

	/**
	 * Filtered view of the model's strategies; createTable and resumeSort hand its list to the
	 * table as the table's items, so edits to the table's items also edit this list.
	 */
	private MxList<FutureAlgo> mlist = new MxList<FutureAlgo>();

	@Inject
	protected FutureAlgoModel model;

	@FXML
	private ComboBox<String> cmbCode;

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@FXML
	private Button btnAdd;
	@FXML
	private Button btnRemove;
	@FXML
	private Button btnStart;
	@FXML
	private Button btnStop;
	@FXML
	private Button btnResume;

	@FXML
	private TableView<FutureAlgo> tableStrategy;

	@FXML
	private TableColumn<FutureAlgo, Boolean> selected;
	@FXML
	private TableColumn<FutureAlgo, Object> operate;
	@FXML
	private TableColumn<FutureAlgo, MxNode> status;

	@FXML
	private TextField searchText;

	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert alert;

	@Inject
	private IRefDataMng ref;

	@Inject
	private CtpUnfinishedOrderModel ctpModel;

	@Inject
	private FutureCancelFactory cf;

	@Inject
	private UserPreOrderTips setTips;

	@FXML
	private Label lbCount;

	@Inject
	private ExecutorService exe;

	@Inject
	private FutureMktMakingSettingsModel settings;

	/**
	 * A row is shown only while isInExe is true. The combo's "全部" entry is appended to the code so
	 * that choosing it matches every row, while a chosen contract code must appear in the
	 * security. The search text must then appear in the security or the name, compared in upper
	 * case. With no combo selection the row passes without checking the search text.
	 */
	private Predicate<FutureAlgo> pd = t -> {
		if (!t.isInExe()) {
			return false;
		}
		String code = new StringBuilder(t.getSecurity().toUpperCase()).append("全部").toString();
		String name = t.getName().toUpperCase();
		String txt = searchText.getText().toUpperCase();
		String cmb = cmbCode.getSelectionModel().getSelectedItem();

		if (cmb == null) {
			return true;
		}
		if (!code.contains(cmb)) {
			return false;
		} else if (!code.contains(txt) && !name.contains(txt)) {
			return false;
		} else {
			return true;
		}
	};

	private ChangeListener<? super Boolean> selectedLis = (ob, old, now) -> {
		checkBtnStatus();
	};

	/**
	 * Rebuilds the view when the model changes and, if exactly one row was added, selects it;
	 * other changes only re-filter.
	 */
	private InvalidationListener lstnModel = ob -> {
		Platform.runLater(() -> {
			long start = System.currentTimeMillis();

			// Example: the table holds 5 rows and the model now has 6, so the new strategy is
			// taken to be the last row after update.
			if (mlist.getList().size() == model.getList().size() - 1) {// 新增一行数据
				mlist.update(model.getList(), pd);
				FutureAlgo copy = model.getCopyStrategy();
				int last = mlist.getList().size() - 1;
				// With a copy source at index 2, the new row is taken from index 5 and reinserted
				// at index 3, just below its source.
				if (copy != null) {// 表示复制新增数据，数据将放到复制数据的下方
					// 找到新增的数据
					FutureAlgo strategyNew = mlist.getList().get(last);
					int insertIndex = tableStrategy.getItems().indexOf(copy) + 1;
					tableStrategy.getItems().remove(last);
					tableStrategy.getItems().add(insertIndex, strategyNew);
					tableStrategy.getSelectionModel().select(strategyNew);
				} else {
					tableStrategy.getSelectionModel().select(last);// 选择新增元素
				}
			} else {
				mlist.update(model.getList(), pd);
			}
			checkBtnStatus();
			tableStrategy.refresh();

			// Removing before adding keeps at most one selectedLis per strategy, even for rows
			// that were already listened to on an earlier refresh.
			for (FutureAlgo strategy : mlist.getList()) {
				strategy.selectedProperty().removeListener(selectedLis);
				strategy.selectedProperty().addListener(selectedLis);
			}
			logger.error(new StringBuilder("国债期货界面刷新时间").append(System.currentTimeMillis() - start).append("毫秒")
					.toString());

		});
	};

	/**
	 * Reacts only to status or checkbox changes, so it refreshes the button states without
	 * re-filtering the list.
	 */
	private InvalidationListener listenerStatusChangedAndSelected = ob -> {
		Platform.runLater(() -> {
			long start = System.currentTimeMillis();
			// 刷新按钮
			checkBtnStatus();
			logger.debug(new StringBuilder("checkBtnStatus时间").append(System.currentTimeMillis() - start).append("毫秒")
					.toString());
		});
	};
	private InvalidationListener listenerStatusChanged = ob -> {
		Platform.runLater(() -> {
			tableStrategy.refresh();
		});
	};

	@Inject
	private MScheduler scheduler;

	/**
	 * Re-filters through the scheduler, then sorts by security and requests a layout on the FX
	 * thread.
	 */
	private InvalidationListener lstnSearch = ob -> {

		scheduler.schedule(event -> {
			long start = System.currentTimeMillis();
			mlist.filter(model.getList(), pd);
			mlist.getList().sort(
					(FutureAlgo o1, FutureAlgo o2) -> o1.getSecurity().compareTo(o2.getSecurity()));
			checkBtnStatus();
			Platform.runLater(() -> p.layout());
			logger.error(new StringBuilder("国债期货策略过滤: ").append(System.currentTimeMillis() - start).append("毫秒")
					.toString());
		});
	};

	/**
	 * Fires when reference data changes: the strategies are re-queried and the code choices are
	 * rebuilt and reset to "全部" on the FX thread.
	 */
	private InvalidationListener listener = ob -> {
		refresh();
		ObservableList<String> code = FxUtils.newList();
		code.add("全部");
		code.addAll(getNationalDebtCode(ref.getItems("FUT")));
		Platform.runLater(() -> {
			cmbCode.setItems(code);
			cmbCode.setValue("全部");
		});

	};

	Map<String, FuturePriceMaxDiff> map = new HashMap<String, FuturePriceMaxDiff>();

	/**
	 * Loaded lazily by resumeSort or saveSort, on the first call of either.
	 */
	private MProps initProp;// 表格策略顺序保存

	private String baseDir;

	/**
	 * Both flags follow key presses inside the table and are read by the mouse-click handler in
	 * setKey.
	 */
	private boolean ctrlPressed = false;

	private boolean shiftPressed = false;

	/**
	 * Anchor row for shift-click range checking; -1 means no anchor has been recorded yet.
	 */
	private int lastIndex = -1;

	/**
	 * Keeps the codes of CtpRefItem entries whose product id StringUtils.belongto accepts against
	 * TS, TF and T, then sorts them in ascending string order; other item types are skipped.
	 */
	public List<String> getNationalDebtCode(Collection<RefItem> items) {
		List<String> list = new ArrayList<String>();
		for (RefItem item : items) {
			if (item instanceof CtpRefItem) {
				CtpRefItem it = CtpRefItem.class.cast(item);
				if (StringUtils.belongto(it.getProductId(), "TS", "TF", "T")) {
					list.add(it.getCode());
				}
			}
		}
		list.sort((String o1, String o2) -> o1.compareTo(o2));
		return list;
	}

	// 公式计算
	@Inject
	private FormulaUtils formula;

	private static final Logger logger = LogManager.getLogger(StrategyControl.class);

	/**
	 * Same list as the reference-data listener builds, but set directly, because initialize
	 * already runs on the FX thread.
	 */
	private void initCmbCode() {
		ObservableList<String> code = FxUtils.newList();
		code.add("全部");
		code.addAll(getNationalDebtCode(ref.getItems("FUT")));
		cmbCode.setItems(code);
		cmbCode.setValue("全部");
	}

	@FXML
	public void initialize() {
		// The key handlers and table columns are set up before the listeners below, which refresh
		// the table and read its items.
		setKey();
		createTable();
		initCmbCode();

		model.changedProperty().addListener(lstnModel);
		model.statusChangedAndSelectedProperty().addListener(listenerStatusChangedAndSelected);
		model.statusChangedProperty().addListener(listenerStatusChanged);
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
		CssUtils.addStyleClass(btnResume, "btnGreen");
		cmbCode.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));

		ref.changedProperty().addListener(listener);
		refresh();
		lbCount.textProperty().bind(FutureMarketMakingModel.refreshTime);
		tableStrategy.setRowFactory(tv -> {
			TableRow<FutureAlgo> row = new TableRow<FutureAlgo>();
			// A click on a filled row publishes the row's security under
			// MxTopic.INPUT_CTP_MARKET_MAKING; clicks on empty rows are ignored.
			row.setOnMouseClicked(event -> {
				if (row.getItem() == null)
					return;
				MEvent e = new MEvent();
				e.put("input_ctp_market_making", row.getItem().getSecurity());
				es.sendEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
			});
			// The drag carries only the strategy's context id, which the drop handler resolves
			// back to a strategy through the model.
			row.setOnDragDetected(event -> {
				if (!row.isEmpty()) {
					Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
					ClipboardContent cc = new ClipboardContent();
					cc.putString(row.getItem().getContextId());
					db.setContent(cc);
				}
			});

			row.setOnDragOver(event -> {
				@SuppressWarnings("unused")
				Dragboard db = event.getDragboard();
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			});

			// Moves the dragged strategy to the row it was dropped on; nothing moves if the id is
			// not found in the model, but the drop is still marked complete.
			row.setOnDragDropped(event -> {
				@SuppressWarnings("unused")
				Dragboard db = event.getDragboard();
				String contextId = event.getDragboard().getString();
				FutureAlgo s = model.getFutureStrategy(contextId);
				if (s != null) {
					int dropIndex;
					dropIndex = row.getIndex();
					// Dropping on an empty row beyond the data is clamped to the last index: with
					// 4 rows, a drop at index 6 becomes index 3.
					if (dropIndex >= tableStrategy.getItems().size()) {
						dropIndex = tableStrategy.getItems().size() - 1;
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

	}

	/**
	 * Restores the saved order: each row takes the index stored under its context id, or 999 if
	 * none is stored, so unsaved rows sort after saved ones. The index is written back to the
	 * properties and the list is sorted ascending.
	 */
	@FXML
	private void resumeSort() {
		try {
			if (initProp == null) {
				initProp = initTableProp();
			}
			for (int i = 0; i < mlist.getList().size(); i++) {
				FutureAlgo futureStrategy = mlist.getList().get(i);
				int index = initProp.getInt(futureStrategy.getContextId(), 999);
				futureStrategy.setIndex(initProp.getInt(futureStrategy.getContextId(), 999));
				initProp.setValue(futureStrategy.getContextId(), index);
			}

			mlist.getList().sort((FutureAlgo o1, FutureAlgo o2) -> {
				if (o1.getIndex() > o2.getIndex()) {
					return 1;
				} else if (o1.getIndex() < o2.getIndex()) {
					return -1;
				} else {
					return 0;
				}
			});

			Platform.runLater(() -> {
				tableStrategy.setItems(mlist.getList());
				tableStrategy.refresh();
			});

		} catch (IOException e) {
			logger.error(e, e);
		}
	}

	/**
	 * Records each row's current position as its index, both on the strategy and in the properties
	 * keyed by context id.
	 */
	@FXML
	private void saveSort() {
		try {
			if (initProp == null) {
				initProp = initTableProp();
			}
			for (int i = 0; i < mlist.getList().size(); i++) {
				FutureAlgo futureStrategy = mlist.getList().get(i);
				futureStrategy.setIndex(i);
				initProp.setValue(futureStrategy.getContextId(), i);
			}
		} catch (IOException e) {
			logger.error(e, e);
		}
		this.alert.alert(AlertType.INFORMATION, "保存成功");
	}

	/**
	 * The file is <user.dir>/data/<user id>/<this class name>.properties; missing directories and
	 * an empty file are created first, so load always has a file to read.
	 */
	private MProps initTableProp() throws IOException {
		baseDir = Paths.get(System.getProperty("user.dir"), "data").toString();
		MProps mProps = new MProps();
		Path dataPath = Paths.get(new StringBuilder(baseDir).append(File.separator).append(eCore.getStr(MxDict.USER_ID))
				.toString(), new StringBuilder(getClass().getName()).append(".properties").toString());
		File file = dataPath.toFile();
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!file.exists()) {
			new File(new StringBuilder(baseDir).append(File.separator).append(eCore.getStr(MxDict.USER_ID)).toString(),
					new StringBuilder(getClass().getName()).append(".properties").toString()).createNewFile();
		}
		mProps.load(file);
		return mProps;
	}

	/**
	 * The copy source is cleared before the dialog opens, so lstnModel selects the appended row
	 * instead of moving it under an old copy source.
	 */
	@FXML
	public void add() {
		AddAlgoDialog obj = of.create(AddAlgoDialog.class);
		MxDialog dialog = df.create(obj, "新增策略");
		model.setCopyStrategy(null);
		dialog.launch();
		ButtonType type = ButtonType.OK;
	}

	/**
	 * Records the selected row as the copy source that lstnModel uses to place the new row, then
	 * hands it to the one-argument copyNew.
	 */
	@FXML
	public void copyNew() {
		FutureAlgo strategy = tableStrategy.getSelectionModel().getSelectedItem();
		model.setCopyStrategy(strategy);
		copyNew(strategy);
	}

	/**
	 * The whole removal is refused if any checked row has status "1" or "3", before the
	 * confirmation is shown.
	 */
	@FXML
	public void remove() {
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (strategy.isSelected()) {
				if (strategy.getStatus().getRaw().equals("1")
						|| strategy.getStatus().getRaw().equals("3")) {
					this.alert.alert(AlertType.ERROR, "请先停止执行中或暂停的策略");
					return;
				}
			}
		}
		boolean bDel = this.alert.check(false, AlertType.CONFIRMATION, "确认移除勾选的策略？");
		if (!bDel) {
			return;
		}
		// Each checked row is sent to the model as a copy with inExe set to false, which makes pd
		// drop it from the view. A failure on one row shows its message and the loop goes on with
		// the next.
		for (FutureAlgo selectedStrategy : tableStrategy.getItems()) {
			if (selectedStrategy.isSelected()) {
				try {
					FutureAlgo s = new FutureAlgo();
					s.update(selectedStrategy);
					s.setInExe(false);
					model.updateStrategy(s);
				} catch (MException e) {
					this.alert.alert(AlertType.ERROR, e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects checked rows whose status is not "1" and starts them on the executor, so the FX
	 * thread is not blocked. Failures come back as id-to-reason entries and are shown on the FX
	 * thread as a count line followed by one "id:reason" line each.
	 */
	@FXML
	public void execute() {
		List<String> listId = new ArrayList<String>();
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (strategy.isSelected() && !strategy.getStatus().getRaw().equals("1")) {
				listId.add(strategy.getContextId());
			}
		}
		exe.execute(() -> {
			try {
				Map<String, String> failed = model.startStrategy(listId);
				if (failed.keySet().size() > 0) {
					StringBuilder str = new StringBuilder();
					str.append(new StringBuilder("执行失败").append(failed.keySet().size()).append("笔\n").toString());
					for (String s : failed.keySet()) {
						str.append(new StringBuilder(s).append(":").append(failed.get(s)).append("\n").toString());
					}
					Platform.runLater(() -> this.alert.alert(AlertType.ERROR, str.toString()));
				}
			} catch (MException e) {
				Platform.runLater(() -> this.alert.alert(AlertType.ERROR, e.getMessage()));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Stops checked rows with status "1" or "3"; unlike execute, the model call and the error
	 * alert run on the calling thread.
	 */
	@FXML
	public void stop() {
		List<String> listId = new ArrayList<String>();
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (strategy.isSelected() && (strategy.getStatus().getRaw().equals("1") || strategy
					.getStatus().getRaw().equals("3"))) {
				listId.add(strategy.getContextId());
			}
		}
		try {
			Map<String, String> failed = model.stopStrategy(listId);
			if (failed.keySet().size() > 0) {
				StringBuilder str = new StringBuilder();
				str.append(new StringBuilder("停止失败").append(failed.keySet().size()).append("笔\n").toString());
				for (String s : failed.keySet()) {
					str.append(new StringBuilder(s).append(":").append(failed.get(s)).append("\n").toString());
				}
				this.alert.alert(AlertType.ERROR, str.toString());
			}
		} catch (MException e) {
			this.alert.alert(AlertType.ERROR, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Only checked rows with status "2" are passed to resumeStrategy; failures are reported in the
	 * same format as in stop.
	 */
	@FXML
	private void resume() {
		List<String> listId = new ArrayList<String>();
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (strategy.isSelected() && strategy.getStatus().getRaw().equals("2")) {
				listId.add(strategy.getContextId());
			}
		}
		try {
			Map<String, String> failed = model.resumeStrategy(listId);
			if (failed.keySet().size() > 0) {
				StringBuilder str = new StringBuilder();
				str.append(new StringBuilder("恢复失败").append(failed.keySet().size()).append("笔\n").toString());
				for (String s : failed.keySet()) {
					str.append(new StringBuilder(s).append(":").append(failed.get(s)).append("\n").toString());
				}
				this.alert.alert(AlertType.ERROR, str.toString());
			}
		} catch (MException e) {
			this.alert.alert(AlertType.ERROR, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The dialog's button for lib.buttonType is given to the library dialog before launch, and the
	 * strategies are re-queried once launch returns.
	 */
	@FXML
	public void strategyLib() {
		FutureAlgoLibraryDialog lib = of.create(FutureAlgoLibraryDialog.class);
		MxDialog dialog = df.create(lib, "策略库");
		lib.button = dialog.getButton(lib.buttonType);
		dialog.launch();
		refresh();
	}

	/**
	 * Detaches the model, search and reference-data listeners when the part is destroyed.
	 */
	@PreDestroy
	public void close() {
		model.changedProperty().removeListener(lstnModel);
		model.statusChangedAndSelectedProperty().removeListener(listenerStatusChangedAndSelected);
		model.statusChangedProperty().removeListener(listenerStatusChanged);
		searchText.textProperty().removeListener(lstnSearch);
		ref.changedProperty().removeListener(listener);
	}

	/**
	 * Clicks in the table drive the checkboxes: a plain click checks only the clicked row, a
	 * ctrl-click toggles it, and a shift-click also checks every row between the anchor and the
	 * clicked row.
	 */
	private void setKey() {
		tableStrategy.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.CONTROL) {
				ctrlPressed = true;
			}
			if (event.getCode() == KeyCode.SHIFT) {
				shiftPressed = true;
				// The row selected when shift goes down becomes the anchor for the range.
				FutureAlgo strategy = tableStrategy.getSelectionModel().getSelectedItem();
				if (strategy != null)
					lastIndex = tableStrategy.getItems().indexOf(strategy);
			}
		});
		tableStrategy.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			if (event.getCode() == KeyCode.CONTROL) {
				ctrlPressed = false;
			}
			if (event.getCode() == KeyCode.SHIFT) {
				shiftPressed = false;
			}
		});

		tableStrategy.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			FutureAlgo strategy = tableStrategy.getSelectionModel().getSelectedItem();
			if (strategy != null) {
				boolean isSelect = strategy.isSelected();
				if (ctrlPressed) {
					strategy.setSelected(!isSelect);
				} else {
					tableStrategy.getItems().forEach(item -> {
						if (item.equals(strategy)) {
							item.setSelected(true);
						} else {
							item.setSelected(false);
						}
					});
				}
				if (shiftPressed) {
					if (lastIndex == -1) {
						return;
					}
					// Example: anchor 2 and click on row 5 check rows 2 to 5; a click on row 0
					// checks rows 0 to 2. Both ends are included.
					int index = tableStrategy.getItems().indexOf(strategy);
					if (index > lastIndex) {
						for (int i = lastIndex; i <= index; i++) {
							tableStrategy.getItems().get(i).setSelected(true);
						}
					} else {
						for (int i = index; i <= lastIndex; i++) {
							tableStrategy.getItems().get(i).setSelected(true);
						}
					}
				}
			}
		});
	}

	/**
	 * The header checkbox sets every visible row's checkbox to its own state. Status cells use
	 * StatusCell, and the operate column takes its value from setOperate.
	 */
	private void createTable() {
		TableUtils.initValueFactory(tableStrategy);
		tableStrategy.setPlaceholder(new Label());

		CheckBox checkBox = new CheckBox();
		selected.setGraphic(checkBox);
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			tableStrategy.getItems().forEach(item -> {
				item.setSelected(now);
			});
		});
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		operate.setCellValueFactory(data -> setOperate(data.getValue()));

		status.setCellFactory(cell -> new StatusCell());
		mlist.getList().sort((FutureAlgo o1, FutureAlgo o2) -> o1.getSecurity().compareTo(o2.getSecurity()));
		tableStrategy.setItems(mlist.getList());

	}

	/**
	 * Shows the result of the strategy's custom reference-price formula, formatted to three
	 * decimals.
	 */
	class PriceCell<T> extends TableCell<FutureStrategy, T> {

		@Override
		public void updateItem(T item, boolean empty) {

			long start = System.currentTimeMillis();
			super.updateItem(item, empty);
			if (getTableRow() != null) {
				FutureStrategy strategy = getTableRow().getItem();
				if (strategy == null) {
					return;
				}
				// Each LFP token becomes [security].LAST_FILL_PRICE before evaluation; for
				// security ABC, "LFP+0.5" becomes "[ABC].LAST_FILL_PRICE+0.5", and a result of
				// 101.23456 is shown as 101.235.
				double price = formula.getPriceByFormula(strategy.getRefPriceCustom()
						.replaceAll("LFP", new StringBuilder("[").append(strategy.getSecurity()).append("]").append(".")
								.append("LAST_FILL_PRICE").toString()));

				setText(String.format("%.3f", price));
			}

			logger.debug(new StringBuilder("计算基准价格时间：").append(System.currentTimeMillis() - start).toString());
		}
	}

	/**
	 * Looks up the max price difference for a contract: first the setting whose type equals the
	 * product id, then the "DEFAULT" setting if that one is missing or has enable 3.
	 * Double.MAX_VALUE is returned when there is no reference item or neither setting applies.
	 */
	private double getPriceMaxDiff(CtpRefItem ref) {

		if (ref == null) {
			return Double.MAX_VALUE;
		}
		Map<String, FuturePriceMaxDiff> map = new HashMap<String, FuturePriceMaxDiff>();

		for (FuturePriceMaxDiff future : settings.getMaxDifPriceSettingList()) {
			map.put(future.getType(), future);
		}
		int mainContract = ref.getMainContract();

		FuturePriceMaxDiff future = map.get(ref.getProductId());

		if (future == null || future.getEnable() == 3) {
			future = map.get("DEFAULT");
		}
		if (future == null || future.getEnable() == 3) {
			return Double.MAX_VALUE;

		}

		// A main-contract flag of 1 selects the dominant-contract limit; any other value selects
		// the non-prime limit.
		return mainContract == 1 ? future.getDominantContract() : future.getNonPrimeContract();

	}

	/**
	 * Every button starts disabled and is enabled from counts over the checked rows. Example:
	 * three checked rows with statuses "1", "2" and "3" enable Remove, Start (3 - 1 = 2), Stop and
	 * Resume.
	 */
	private void checkBtnStatus() {
		System.err.println("checkBtnStatus runned");
		btnRemove.setDisable(true);
		btnStart.setDisable(true);
		btnStop.setDisable(true);
		btnResume.setDisable(true);
		int selectedNum = 0;
		int runningNum = 0;
		int pausingNum = 0;
		int stoppedNum = 0;
		for (FutureAlgo strategy : tableStrategy.getItems()) {
			if (strategy.isSelected()) {
				selectedNum++;
				switch (strategy.getStatus().getRaw()) {
				case "1":// 开始执行
					runningNum++;
					break;
				case "2":// 停止
					stoppedNum++;
					break;
				case "3":// 暂停
					pausingNum++;
					break;
				default:
					break;
				}
			}
		}
		if (selectedNum > 0) {
			btnRemove.setDisable(false);
		}
		if (selectedNum - runningNum > 0) {
			btnStart.setDisable(false);
		}
		if (runningNum > 0 || pausingNum > 0) {
			btnStop.setDisable(false);
		}
		if (stoppedNum > 0) {
			btnResume.setDisable(false);
		}
	}

	/**
	 * The accessors below satisfy IFutureAlgoPart and give code outside this class the same
	 * factories, alert, model, logger and table that this part uses; isLibPane reports false.
	 */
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
		return false;
	}

	@Override
	public TableView<FutureAlgo> getTable() {
		return this.tableStrategy;
	}

	/**
	 * Queries "strategy.exe" on the executor; the model then fires changedProperty, which
	 * lstnModel uses to rebuild the table. Errors are logged and shown on the FX thread.
	 */
	@FXML
	public void refresh() {
		exe.execute(() -> {
			try {
				getModel().query("strategy.exe");
			} catch (InvalidProtocolBufferException | MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					this.alert.alert(AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	/**
	 * One label is created per cell and reused on every update; status "1" styles it with
	 * makeFall, "2" with makeRise, and other codes apply neither.
	 */
	private class StatusCell extends TableCell<FutureAlgo, MxNode> {
		private Label label = new Label();

		private StatusCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			// Empty cells drop the graphic and return before value is read.
			if (empty) {
				setGraphic(null);
				return;
			}
			label.setText(value.getValue());
			switch (value.getRaw()) {
			case "1":
				CssUtils.makeFall(label);
				break;
			case "2":
				CssUtils.makeRise(label);
				break;
			default:
				break;
			}
			setGraphic(label);

		}
	}

}

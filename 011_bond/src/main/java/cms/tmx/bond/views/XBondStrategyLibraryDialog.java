/*
 * Shows strategy templates from XBondStrategyModel in a table, filtered by a search box, and lets
 * the user add, copy, delete, import, export and move checked templates to the execution panel.
 * refresh() asks the model to query the library; the model's change property then fires lstnModel,
 * which rebuilds mlist through the pd filter, and the table displays mlist's list directly. Row
 * checkboxes drive checkBtnStatus, which enables or disables the public button field. That field
 * has to be assigned before any model change or checkbox toggle, and close() detaches what
 * initialize() attached.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondStrategyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.entity.trade.XBondStrategySerialize;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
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

public class XBondStrategyLibraryDialog extends DialogObj implements IXBondStrategy{

	private final static Logger logger = LogManager.getLogger(XBondStrategyLibraryDialog.class);
	@Inject
	protected XBondStrategyModel model;
	private MxList<XBondStrategy> mlist = new MxList<>();

	@FXML
	private Button btnAdd, btnDel;
	@FXML
	private TableView<XBondStrategy> tableStrategy;
	@FXML
	private TextField txtSearch;
	@FXML
	private TableColumn<XBondStrategy, Boolean> selected;
	@FXML
	private TableColumn<XBondStrategy, Object> operate;
	@FXML
	private TableColumn<XBondStrategy, Number> dealLimit;
	@FXML
	private TableColumn<XBondStrategy, String> contextId;
	@FXML
	private TableColumn<XBondStrategy, String> securityId;
	@FXML
	private TableColumn<XBondStrategy, String> securityName;
	@FXML
	private TableColumn<XBondStrategy, MxNode> tacticsType;
	@FXML
	private TableColumn<XBondStrategy, String> name;

	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert alert;
	@Inject
	private IRefDataMng ref;

	/**
	 * 根据合约 名称搜索
	 */
	private Predicate<XBondStrategy> pd = data -> {
		// Matching is a case-insensitive substring test on security id or name, so " ab " becomes
		// "AB" and matches id "XAB1"; an empty box matches every row because contains("") is true.
		String text = txtSearch.getText().trim().toUpperCase();
		if (!data.getSecurityId().toUpperCase().contains(text) && !data.getName().toUpperCase().contains(text))
			return false;

		return true;
	};

	/**
	 * 监听model
	 */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		// Exactly one more model entry than filtered rows is taken as a single new strategy. The
		// comparison uses the filtered list against the full list, so a search text that hides
		// rows changes which branch runs.
		if (mlist.getList().size() == model.getList().size() - 1) {
			mlist.update(model.getList(), pd);
			XBondStrategy copy = model.getCopyStrategy();
			int last = mlist.getList().size() - 1;
			if (copy != null) {
				XBondStrategy strategyNew = mlist.getList().get(last);
				// 复制生成的strategy在原来的strategy的下方
				int insertIndex = tableStrategy.getItems().indexOf(copy) + 1;
				// insertIndex is computed before the removal; the source sits above the last row,
				// so removing the last row does not shift it.
				tableStrategy.getItems().remove(last);
				tableStrategy.getItems().add(insertIndex, strategyNew);
				tableStrategy.getSelectionModel().select(strategyNew);
			} else {
				// With no copy source, the newly appended row at the end is selected.
				tableStrategy.getSelectionModel().select(last);
			}
		} else {
			mlist.update(model.getList(), pd);
		}
		// Rows may have been added or removed, so the button state is recounted.
		checkBtnStatus();
		tableStrategy.refresh();

	});

	/**
	 * 
	 * 合约 名称 搜索
	 * 
	 * 监听搜索 变化
	 */
	private InvalidationListener listenerSearch = ob -> Platform.runLater(() -> {

		// The filter is rerun against the full model list on every text change, deferred to the
		// JavaFX thread.
		mlist.filter(model.getList(), pd);

	});

	/**
	 * Reference data changes trigger a fresh library query.
	 */
	private InvalidationListener listener = ob -> refresh();

	@Inject
	protected MEventService es;

	@FXML
	public void initialize() {
		// The table is bound to mlist before the listeners are attached, so the first refresh's
		// model change fills it.
		createTable();
		model.changedProperty().addListener(lstnModel);
		txtSearch.textProperty().addListener(listenerSearch);
		ref.changedProperty().addListener(listener);
		refresh();
	}

	/**
	 * Custom confirm button; onFinished acts only when this one closed the dialog.
	 */
	public ButtonType buttonType = new ButtonType("添加到执行面板", ButtonBar.ButtonData.OK_DONE);

	public ButtonType[] getTypes() {
		return new ButtonType[] { buttonType, ButtonType.CANCEL };
	}

	public Button button;

	public void onFinished(ButtonType bt) {
		if (bt != buttonType)
			return;
		// 添加到执行面板
		StringBuilder builder = new StringBuilder();
		// Only visible rows that are both checked and templates are copied as non-templates and
		// passed to updateStrategy. A failure is recorded by context id, and the loop continues
		// with the next row.
		for (XBondStrategy strategy : tableStrategy.getItems()) {
			if (strategy.isSelected() && strategy.isTemplate()) {
				try {
					XBondStrategy s = new XBondStrategy();
					s.update(strategy);
					s.setTemplate(false);
					model.updateStrategy(s);
				} catch (MException e) {
					builder.append(strategy.getContextId() + e.getMessage() + "\n");
				}
			}
		}
		if (!builder.toString().isEmpty()) {
			logger.error("xbond library 添加失败 {}", builder.toString());
			alert.alert(Alert.AlertType.ERROR, builder.toString());
		}
	}

	@FXML
	public void add() {
		AddXBondStrategyDialog obj = of.create(AddXBondStrategyDialog.class);
		obj.template = true;
		// Clearing the copy source makes lstnModel select the new last row instead of placing it
		// under a source.
		model.setCopyStrategy(null);
		MxDialog dialog = df.create(obj, "新增策略");
		obj.setDialog(dialog);
		if (dialog.launch() == ButtonType.OK) {
			refresh();
		}
	}

	@FXML
	public void copyNew() {
		// The selected row is stored as the copy source so that lstnModel can position the
		// resulting strategy beneath it.
		XBondStrategy strategy = tableStrategy.getSelectionModel().getSelectedItem();
		model.setCopyStrategy(strategy);
		copyNew(strategy);
	}

	Gson gson = new Gson();

	@FXML
	public void exportStrategy() {
		FileChooser chooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("rd files (*.txt)", ".txt");
		chooser.getExtensionFilters().add(filter);
		chooser.setInitialFileName("XBondStrategy");
		File file = chooser.showSaveDialog(null);
		try {
			if (file != null) {
				// Every model strategy is exported, including rows hidden by the search, as a JSON
				// array of XBondStrategySerialize. The text is encoded with the platform default
				// charset, and import decodes with the same default.
				LinkedList<XBondStrategySerialize> list = new LinkedList<XBondStrategySerialize>();
				for (XBondStrategy strategy : model.getList()) {
					XBondStrategySerialize strategy2 = new XBondStrategySerialize();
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
			logger.error(e.getMessage());
		}
	}

	@FXML
	public void importStrategy() {
		FileChooser chooser = new FileChooser();
		File file = chooser.showOpenDialog(null);
		try {
			if (file != null) {
				LinkedList<XBondStrategySerialize> strategyList = new LinkedList<XBondStrategySerialize>();
				FileInputStream fileStream = new FileInputStream(file);
				// The buffer is sized from available() and filled by a single read.
				byte[] array = new byte[fileStream.available()];
				fileStream.read(array);
				String json = new String(array);
				strategyList = gson.fromJson(json, new TypeToken<LinkedList<XBondStrategySerialize>>() {
				}.getType());
				// Entries are added one by one; a rejected entry is logged and the remaining
				// entries are still imported.
				for (XBondStrategySerialize strategy : strategyList) {
					try {
						model.addStrategy(strategy);
					} catch (MException e) {
						logger.error(e.getMessage());
					}
				}
				fileStream.close();
			}
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}
		// Runs even when the chooser was cancelled or reading failed.
		refresh();
	}

	@FXML
	public void delete() {
		for (XBondStrategy strategy : tableStrategy.getItems()) {
			if (!strategy.isSelected()) {
				continue;
			}
		}
		// Nothing is deleted unless the user confirms.
		boolean bDel = alert.check(false, Alert.AlertType.CONFIRMATION, "确认删除勾选的策略？");
		if (!bDel)
			return;

		StringBuilder builder = new StringBuilder();
		// Each checked visible row is deleted by market and context id. Failures are collected and
		// then shown together in one error alert.
		for (XBondStrategy strategy : tableStrategy.getItems()) {
			if (strategy.isSelected()) {
				try {
					model.delStrategy(strategy.getMarket(), strategy.getContextId());
				} catch (MException e) {
					builder.append(strategy.getContextId() + e.getMessage() + "\n");
					logger.error(e);
				}
			}
		}
		if (!builder.toString().isEmpty())
			alert.alert(Alert.AlertType.ERROR, builder.toString());
		refresh();
	}

	@PreDestroy
	public void close() {
		// Detaches the three listeners added in initialize, so the model and reference data stop
		// calling back into this dialog.
		model.changedProperty().removeListener(lstnModel);
		ref.changedProperty().removeListener(listener);
		txtSearch.textProperty().removeListener(listenerSearch);
	}

	private void createTable() {
		tableStrategy.setPlaceholder(new Label());
		// 勾选框功能实现
		CheckBox checkBox = new CheckBox();
		// The header checkbox sets the selected flag on every row currently in the table.
		selected.setGraphic(checkBox);
		checkBox.selectedProperty()
				.addListener((ChangeListener<Boolean>) (ob, old, now) -> tableStrategy.getItems().forEach(item -> item.setSelected(now)));
		selected.setSortable(false);
		TableUtils.isCheckBox(selected);
		contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
		securityId.setCellValueFactory(cell -> cell.getValue().securityIdProperty());
		securityName.setCellValueFactory(cell -> cell.getValue().securityNameProperty());
		tacticsType.setCellValueFactory(cell -> cell.getValue().typeProperty());
		name.setCellValueFactory(cell -> cell.getValue().nameProperty());
		dealLimit.setCellValueFactory(cell -> cell.getValue().dealLimitProperty());
		contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
		// Each row's selected property gets a listener, so toggling any row's checkbox recomputes
		// the button state.
		selected.setCellValueFactory(data -> {
			BooleanProperty bp = data.getValue().selectedProperty();
			bp.addListener((ChangeListener<Boolean>) (ob, old, now) -> checkBtnStatus());
			return bp;
		});

		operate.setCellValueFactory(data -> setOperate(data.getValue()));
		// The table shows mlist's own list, so mlist.update and mlist.filter change the rows
		// without further calls.
		tableStrategy.setItems(mlist.getList());
	}

	private void checkBtnStatus() {
		// 根据是否勾选情况改变按钮状态
		button.setDisable(true);
		int selectedNum = 0;
		for (XBondStrategy strategy : tableStrategy.getItems()) {
			if (strategy.isSelected() && strategy.isTemplate())
				selectedNum++;
		}
		if (selectedNum > 0) {
			button.setDisable(false);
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
	public XBondStrategyModel getModel() {
		return model;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public boolean isLibPane() {
		// A true value makes refresh query library templates rather than execution-panel
		// strategies.
		return true;
	}

	@Override
	public TableView<XBondStrategy> getTable() {
		return tableStrategy;
	}

	@Override
	@FXML
	public void refresh() {
		getModel().query(isLibPane());
	}
}
